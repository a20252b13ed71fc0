package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessMonitorParams;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessType;
import COM.elrolix.fmeserver.api.management.distributed.IFMEProcessMonitorParams;

import java.util.StringTokenizer;

/**
 * Representation of the configuration for a FME Server Node process loaded from
 * a FME Server Node configuration file. FME Server Node process configurations are specified
 * within a FME Server Node configuration file. This is a helper class used
 * by the {@link COM.elrolix.fmeserver.FMEServerNodeManager FMEServerNodeManager} to hold
 * a representation of the loaded FME Server Node process configuration entry.
 *
 * @see COM.elrolix.fmeserver.api.management.distributed.IFMEProcessConfig
 */
public class FMEProcessConfigFileEntry implements IFMEServerNodeConstants
{
    private String startCommand_ = null;
    private String stopCommand_ = null;
    private FMEProcessType processType_ = null;
    private String processName_ = null;
    private IFMEProcessMonitorParams monitorParams_ = null;

    private static final String kPWLogKey        = "log";
    private static final String kPWAttemptsKey   = "attempts";
    private static final String kPWNoRestartKey  = "norestart";
    private static final String kPWWaitKey       = "wait";
    private static final String kPWContinualKey  = "continual";


    /**
     * Constructs a process configuration entry using the information specified in
     * a FME Server Node configuration file.
     *
     * @param startCmdKey the key used to start the process as specified in the FME Server Node configuration file.
     * @param startCmdValue the command used to start the process as specified in the FME Server Node configuration file
     * @param stopCmdValue the command used to stop the process as specified in the FME Server Node configuration file.
     * @param paramsCmdValue a list of parameters as specified in the FME Server Node configuration file.
     * @throws FMEServerException if the FME Server Node configuration file entry is malformed (unable to determine the
     * process name and/or type from the startCmdKey)
     */
    public FMEProcessConfigFileEntry(String startCmdKey, String startCmdValue,
                                     String stopCmdValue, String paramsCmdValue) throws FMEServerException
    {
        processName_ = fetchProcessConfigName(startCmdKey);
        processType_ = fetchProcessType(startCmdKey);

        startCommand_ = fetchStartCommand(startCmdValue);

        stopCommand_ = stopCmdValue != null ? stopCmdValue : "";
        monitorParams_ = fetchProcessMonitorParams(processType_, startCmdValue, paramsCmdValue);
    }


    /**
     * Constructs a process configuration entry using the information specified in
     * a FME Server Node configuration file.
     *
     * @param processName the name of the process as specified in the FME Server Node configuration file.
     * @param processType the type of process (engine or system process) as specified in the FME Server Node configuration file.
     * @param startCmdValue the command used to start the process as specified in the FME Server Node configuration file
     * @param stopCmdValue the command used to stop the process as specified in the FME Server Node configuration file.
     * @param paramsCmdValue a list of parameters as specified in the FME Server Node configuration file.
     */
    public FMEProcessConfigFileEntry(String processName, FMEProcessType processType, String startCmdValue,
                                     String stopCmdValue, String paramsCmdValue)
    {
        processName_ = processName;
        processType_ = processType;

        startCommand_ = fetchStartCommand(startCmdValue);

        stopCommand_ = stopCmdValue != null ? stopCmdValue : "";
        monitorParams_ = fetchProcessMonitorParams(processType_, startCmdValue, paramsCmdValue);
    }



    private IFMEProcessMonitorParams fetchProcessMonitorParams(FMEProcessType processType_, String startCmd, String paramsCmd) {
        // default values
        boolean logProcessOutput = processType_ == FMEProcessType.ENGINE  ? true : false;
        int maxNumStartAttempts = 20;
        int noRestartReturnValue = -1000;
        int monitorPort = -1;
        int waitForStartupTimeout = 0;
        int continualAttempts = processType_ == FMEProcessType.ENGINE  ? 60 : -1;


        // get monitor port, if specified
        if(startCmd != null && startCmd.contains("-MONITOR_PORT"))
        {
            String[] commandElements = startCmd.split("-MONITOR_PORT");

            if(commandElements.length == 2)
            {
                commandElements = commandElements[1].split(" ");

                if(commandElements.length >= 2)
                {
                    try
                    {
                        monitorPort = Integer.parseInt(commandElements[1]);
                    }
                    // invalid int, so just move on and let it default to -1
                    catch (NumberFormatException e){}
                }
            }
        }

        // get remaining parameters
        StringTokenizer paramToken = new StringTokenizer(paramsCmd, "|");
        while (paramToken.hasMoreTokens())
        {
            String[] paramKeyVal = paramToken.nextToken().split("=");
            if (paramKeyVal.length == 2)
            {
                try
                {
                    String key = paramKeyVal[0];
                    String val = paramKeyVal[1];

                    if (key.equals(kPWLogKey))
                    {
                        logProcessOutput = Boolean.parseBoolean(val);
                    }
                    else if (key.equals(kPWAttemptsKey))
                    {
                        maxNumStartAttempts = Integer.parseInt(val);
                    }
                    else if (key.equals(kPWNoRestartKey))
                    {
                        noRestartReturnValue = Integer.parseInt(val);
                    }
                    else if (key.equals(kPWWaitKey))
                    {
                        waitForStartupTimeout = Integer.parseInt(val);
                    }
                    else if (key.equals(kPWContinualKey))
                    {
                        continualAttempts = Integer.parseInt(val);
                    }
                }
                catch (Exception e)
                {
                    // just using default values, so nothing to do
                }
            }
        }

        return new FMEProcessMonitorParams(logProcessOutput, maxNumStartAttempts, noRestartReturnValue, monitorPort, waitForStartupTimeout, continualAttempts);
    }


    /*********************************************************************************************************************
     *********************************************************************************************************************
     * Helper methods to translate from the format in the FME Server Node config file to
     * the API representations.
     ********************************************************************************************************************/

    /**
     * Extract the process name from the FME Server Node configuration file command name.
     * For example, ENGINE_FME_Server_ENGINE_1 becomes FME_Server_ENGINE_1.
     *
     * @param commandName the FME Server Node configuration command name
     * @return the process name
     *
     * @throws  FMEServerException  if unable to determine the process name from the supplied command name
     */
    private String fetchProcessConfigName(String commandName) throws FMEServerException
    {
        String keyword = null;
        if (commandName.contains("ENGINE"))
        {
            keyword = "ENGINE";
        }
        else if (commandName.contains("SYSTEM"))
        {
            keyword = "SYSTEM";
        }
        else
        {
            throw new FMEServerException("Could not determine process name. Unsupported process configuration command: " + commandName);
        }

        try
        {
            String suffix = commandName.substring(commandName.indexOf(keyword) + keyword.length());
            if (suffix.startsWith("_"))
            {
                return suffix.substring(1);
            }
        }
        catch (IndexOutOfBoundsException e) {}

        throw new FMEServerException("Could not determine process name. Unsupported process configuration command: " + commandName);

    }



    /**
     * Extract the process type from the FME Server Node configuration file command name.
     * For example, ENGINE_FME_Server_ENGINE_1 becomes FMEProcessType.ENGINE.
     *
     * @param commandName the FME Server Node configuration command name
     * @return the process type
     *
     * @throws  FMEServerException  if unable to determine the process type from the supplied command name
     */
    private FMEProcessType fetchProcessType(String commandName) throws FMEServerException
    {
        FMEProcessType processType;

        if (commandName.contains("ENGINE"))   // this is an engine process config for FME Server
        {
            processType = FMEProcessType.ENGINE;
        }
        else if (commandName.contains("SYSTEM"))  // this is a system process config
        {
            processType = FMEProcessType.SYSTEM;
        }
        else
        {
            throw new FMEServerException("Could not determine process type. Unsupported process configuration command: " + commandName);
        }

        return processType;
    }



    /**
     * Extract the start command from the FME Server Node configuration file start command (ignores the monitor params).
     *
     * @param rawStartCommand the raw FME Server Node configuration file start command.
     * @return the start command only
     */
    private String fetchStartCommand(String rawStartCommand)
    {
        String startCommand = "";
        if(rawStartCommand != null)
        {
            if (rawStartCommand.indexOf('|') != -1)
            {
                startCommand = rawStartCommand.substring(0, rawStartCommand.indexOf('|'));
            }
            else
            {
                startCommand = rawStartCommand;
            }
        }
        return startCommand;
    }


    /**
     * Retrieves the type of process.
     *
     * @return the type of process
     */
    public FMEProcessType getProcessType()
    {
        return processType_;
    }


    /**
     * Retrieves the name of the process.
     *
     * @return the name of the process
     */
    public String getProcessName()
    {
        return processName_;
    }


    /**
     * Retrieves the command to start the process.
     *
     * @return the command to start the process
     */
    public String getStartCommand()
    {
        return startCommand_;
    }


    /**
     * Retrieves the command to stop the process.
     *
     * @return the command to stop the process
     */
    public String getStopCommand()
    {
        return stopCommand_;
    }


    /**
     * Retrieves the parameters to use when monitoring the process.
     *
     * @return the parameters to use when monitoring the process
     */
    public IFMEProcessMonitorParams getMonitorParams()
    {
        return monitorParams_;
    }
}
