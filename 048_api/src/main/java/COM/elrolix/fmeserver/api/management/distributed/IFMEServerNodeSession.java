package COM.elrolix.fmeserver.api.management.distributed;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerBaseSession;

import java.util.List;

/**
 * FMEServerNode interface.
 * This interface contains a set of methods concerned with managing a remote FME Server Node.
 */
public interface IFMEServerNodeSession extends IFMEServerBaseSession
{
    /**
     * Retrieves a specific process configuration template.
     * Similar to getProcessConfig, but this method returns a template process config object
     * where all the parameters are set and contain default values.
     * @param processType
     * @return A new Process Config object with default values.
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public IFMEProcessConfig getProcessConfigTemplate( FMEProcessType processType )
        throws FMEServerException;

    /**
     * Retrieves all the process configuration templates.
     * @return A list of all Process Config templates, with default values set.
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public List<IFMEProcessConfig> getProcessConfigTemplates()
        throws FMEServerException;

    /**
     * Checks if a process configuration exists.
     * @param processName
     * @return true if the process configuration exists, false otherwise.
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public boolean processConfigExists( String processName )
        throws FMEServerException;

    /**
     * Adds a new process configuration to the list of configurations.
     * @param processConfig
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public void addProcessConfig( IFMEProcessConfig processConfig )
        throws FMEServerException;

    /**
     * Removes the process configuration having the given name.
     * @param processName
     * @return true if successful, false otherwise.
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public boolean removeProcessConfig( String processName )
        throws FMEServerException;

    /**
     * Removes all process configurations having the given process type.
     * @param processType
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public void removeProcessConfigsByType( FMEProcessType processType )
        throws FMEServerException;

    /**
     * Removes all process configurations.
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public void removeProcessConfigs()
        throws FMEServerException;

    /**
     * Retrieves a specific process configuration.
     * @param processName
     * @return The process configuration having the given name.
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public IFMEProcessConfig getProcessConfig( String processName )
        throws FMEServerException;

    /**
     * Retrieves all process configurations having the given process type.
     * @param processType
     * @return A list of all process configurations having the given process type.
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public List<IFMEProcessConfig> getProcessConfigsByType( FMEProcessType processType )
        throws FMEServerException;

    /**
     * Retrieves all process configurations.
     * @return A list of all process configurations.
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public List<IFMEProcessConfig> getProcessConfigs()
        throws FMEServerException;

    /**
     * Configures and starts a new process, based on a predetermined process configuration.
     * @param processName
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public void startProcess( String processName )
        throws FMEServerException;

    /**
     * Configures and starts a new volatile process, based on the given process configuration.
     * @param config
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public void startVolatileProcess( IFMEProcessConfig config )
        throws FMEServerException;

    /**
     * Configures and starts all new processes that have the given process type, based on existing process configurations.
     * @param processType
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public void startProcessesByType( FMEProcessType processType )
        throws FMEServerException;

    /**
     * Configures and starts all new processes, based on existing process configurations.
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public void startProcesses()
        throws FMEServerException;

    /**
     * Stops the process that have the given process name.
     * @param processName
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public void stopProcess( String processName )
        throws FMEServerException;

    /**
     * Stops all the processes that have the given process type.
     * @param processType
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public void stopProcessesByType( FMEProcessType processType )
        throws FMEServerException;

    /**
     * Stops all the processes.
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public void stopProcesses()
        throws FMEServerException;

    /**
     * Returns the current state of a specific process.
     * @param processName
     * @return A new Process Info instance.
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public IFMEProcessInfo getProcessInfo( String processName )
        throws FMEServerException;

    /**
     * Returns the current state of all processes having the given process type.
     * @param processType The process type
     * @return A list of Process Info, one for each process having the given process type.
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public List<IFMEProcessInfo> getProcessInfosByType( FMEProcessType processType )
        throws FMEServerException;

    /**
     * Returns the current state of all processes.
     * @return A list of Process Info, one for each process.
     * @throws FMEServerException Thrown if an error occurred while processing the operation.
     */
    public List<IFMEProcessInfo> getProcessInfos()
        throws FMEServerException;

}
