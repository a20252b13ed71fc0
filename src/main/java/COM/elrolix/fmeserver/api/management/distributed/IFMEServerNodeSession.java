package COM.elrolix.fmeserver.api.management.distributed;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerBaseSession;

import java.util.List;

/**
 * The channel interface definition of the FMEServer node topic.
 */
public interface IFMEServerNodeSession extends IFMEServerBaseSession
{


    /**
     * Returns a process template for the given processType.
     * 
     * @param processType 
     *    The type of process for which to return a template.
     * 
     * @return 
     *    A process configuration template for the given type of process.
     * 
     * @throws FMEServerException
     */
    public IFMEProcessConfig getProcessConfigTemplate(final FMEProcessType processType) throws FMEServerException;

    /**
     * Returns a list of process configuration templates.
     * 
     * @return 
     *    A list of IFMEProcessConfig templates.
     * 
     * @throws FMEServerException
     */
    public List<IFMEProcessConfig> getProcessConfigTemplates() throws FMEServerException;

    /**
     * Returns whether or not a process config with the given name exists.
     * 
     * @param processName 
     *     The name of the process
     * 
     * @return 
     *    The existence of a process config with the given name on the node.
     * 
     * @throws FMEServerException
     */
    public boolean processConfigExists(final String processName) throws FMEServerException;

    /**
     * Adds a new process config to the node.
     * 
     * @param fmeProcessConfig 
     *    The process configuration to add
     * 
     * @throws FMEServerException
     */
    public void addProcessConfig(IFMEProcessConfig fmeProcessConfig) throws FMEServerException;

    /**
     * Removes the process config with the given process name.
     * 
     * @param processName 
     *    The name of the process to be removed.
     * 
     * @return 
     *    Whether removal was successful (true) or unsuccessful (false).
     * 
     * @throws FMEServerException 
     */
    public boolean removeProcessConfig(final String processName) throws FMEServerException;

    /** 
     * Removes all process configs with the given process type.
     * 
     * @param processType 
     *    The type of process 
     * 
     * @throws FMEServerException
     */
    public void removeProcessConfigsByType(final FMEProcessType processType) throws FMEServerException;

    /** 
     * Removes all process configs.
     * 
     * @throws FMEServerException
     */
    public void removeProcessConfigs() throws FMEServerException;

    /**
     * Retrieves an IFMEProcessConfig object that corresponds to the given process name.
     *
     * @param processName 
     *    The name of the process.
     * 
     * @return 
     *    An IFMEProcessConfig object that corresponds to the given processName.
     * 
     * @throws FMEServerException
     */
    public IFMEProcessConfig getProcessConfig(final String processName) throws FMEServerException;

    /**
     * Returns a list of process configs with the given process type.
     * 
     * @param processType 
     *    The type of process for which to search
     * 
     * @return 
     *    A list of process configs with the given process type.
     * 
     * @throws FMEServerException
     */
    public List<IFMEProcessConfig> getProcessConfigsByType(final FMEProcessType processType) throws FMEServerException;

    /**
     * Returns a list of all process configs.
     * 
     * @return  
     *    A list of all process configs.
     * 
     * @throws FMEServerException
     */
    public List<IFMEProcessConfig> getProcessConfigs() throws FMEServerException;

    /**
     * Starts a configured process.
     * 
     * @param processName 
     *    The name of the process to be started.
     * 
     * @throws FMEServerException
     */
    public void startProcess(final String processName) throws FMEServerException;

    /**
     * Starts a volatile process from the given configuration.
     * 
     * @param fmeProcessConfig 
     *    The FMEProcessConfig object for the process to be started.
     * 
     * @throws FMEServerException
     */
    public void startVolatileProcess(IFMEProcessConfig fmeProcessConfig) throws FMEServerException;

    /**
     * Stops a volatile process.
     * 
     * @param processName 
     *    The name of the process to be stopped.
     * 
     * @throws FMEServerException
     */
    public void stopVolatileProcess(final String processName) throws FMEServerException;

    /**
     * Starts all processes of the specified process type.
     * 
     * @param processType 
     *    The type of process to be started.
     * 
     * @throws FMEServerException
     */
    public void startProcessesByType(final FMEProcessType processType) throws FMEServerException;

    /**
     * Starts all processes.
     * 
     * @throws FMEServerException
     */
    public void startProcesses() throws FMEServerException;

    /**
     * Stops a process. 
     * 
     * @param processName 
     *    The name of the process to be stopped.
     *    
     * @throws FMEServerException
     */
    public void stopProcess(final String processName) throws FMEServerException;

    /**
     * Stops a process. If a PID is specified it will stop the 
     * process matching that PID.
     * 
     * @param processName
     *    The name of the process to be stopped
     * @param PID 
     *    The PID of the process to be stopped.
     *    
     * @throws FMEServerException
     */
    public void stopProcess(final String processName, final String PID) throws FMEServerException;

    /**
     * Destroy a process.
     * 
     * @param processName
     *    The name of the process to be destroyed.
     * @param PID 
     *    The PID of a specific instance to destroy.
     *    
     * @throws FMEServerException
     */
    public void destroyProcess(final String processName, final String PID) throws FMEServerException;

    /**
     * Restart a process.
     * 
     * @param processName
     *    The name of the process to be restarted.
     * @param PID 
     *    The PID of a specific instance to restart.
     *    
     * @throws FMEServerException
     */
    public void restartProcess(final String processName, final String PID) throws FMEServerException;

    /** 
     * Stops all processes of the specified processType.
     * 
     * @param processType 
     *    The type of process to be stopped.
     *    
     * @throws FMEServerException
     */
    public void stopProcessesByType(final FMEProcessType processType) throws FMEServerException;

    /** 
     * Stops all processes.
     * 
     * @throws FMEServerException
     */
    public void stopProcesses() throws FMEServerException;

    /**
     * Retrieves an IFMEProcessInfo object that corresponds to the given process 
     * name.
     * 
     * @param processName 
     *    The name of the process.
     * 
     * @return 
     *    An IFMEProcessInfo object that is associated with the given process name.
     * 
     * @throws FMEServerException
     */
    public IFMEProcessInfo getProcessInfo(final String processName) throws FMEServerException;

    /**
     * Returns a list of IFMEProcessInfo objects that have the given process type.
     * 
     * @param processType 
     *    The type of process associated with each IFMEProcessInfo object.
     * 
     * @return 
     *    A list of IFMEProcessInfo objects.
     * 
     * @throws FMEServerException
     */
    public List<IFMEProcessInfo> getProcessInfosByType(final FMEProcessType processType) throws FMEServerException;

    /**
     * Returns a list of IFMEProcessInfo objects that correspond to all processes 
     * for the entire node.
     * 
     * @return 
     *    A list of IFMEProcessInfo objects.
     * 
     * @throws FMEServerException
     */
    public List<IFMEProcessInfo> getProcessInfos() throws FMEServerException;
}
