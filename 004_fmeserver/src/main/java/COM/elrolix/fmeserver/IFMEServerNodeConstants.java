package COM.elrolix.fmeserver;

/**
 * Constants for the FMEServerNode.
 */
public interface IFMEServerNodeConstants
{
	public static final int	kNodeVersion = 1;

    public static final boolean kSNDefaultLogProcessOutput = false; // default is false

    public static final boolean kSNDefaultEngineLogProcessOutput = true; // default is true

    /**
     * The system default of -1 is a sentinel, unlike the engine default of 60; the two process
     * kinds use separate defaults.
     */
    public static final int kSNDefaultContinualAttemptsValue = -1;

    public static final int kSNDefaultEngineContinualAttemptsValue = 60;

    public static final int kSNDefaultMaxNumStartAttempts = 20;

    public static final int kSNDefaultWaitForStartupTimeout =  0;

    /**
     * -1 lies outside the TCP port range 0 to 65535, so it cannot be mistaken for a configured
     * monitor port.
     */
    public final static int kSNUndefinedMonitorPort = -1;

    /**
     * These two sentinels must stay distinct from each other and from the -1 defaults above.
     */
    public final static int kSNIgnoreNoRestartReturnValue = -1000;

    public final static int kSNAlwaysNoRestartReturnValue = -1001;

    /**
     * These directives carry a leading hyphen, unlike the configuration file property names below.
     */
    public final static String kSNFMEInstanceName = "-FME_INSTANCE_NAME";

    public final static String kSNServerClassPath = "-FMESERVER_CLASSPATH";

    public final static String kPWMonitorPortDirective = "-MONITOR_PORT";

    public final static String kInitialStartDirective = "-INITIAL_START";

    // configuration file properties:
    public final static String kSNSystemCommandKeyword = "SYSTEM";

    public final static String kSNEngineCommandKeyword = "ENGINE";

    /**
     * START_, STOP_ and PARAMS_ also appear inside the TEMPLATE_ section names below; keep them in
     * step if a prefix changes.
     */
    public final static String kPWStartCmdNamePrefix = "START_";

    public final static String kPWStopCmdNamePrefix = "STOP_";

    public final static String kPWParamsCmdNamePrefix = "PARAMS_";

    public static final String kConfigFileLogConfigPath = "LOG_CONFIG_PATH";

    public static final String kConfigFileLogFileName = "LOG_FILE_NAME";

    public static final String kConfigFileNodeName = "NODE_NAME";

    public static final String kConfigFileNodeDescription = "NODE_DESCRIPTION";

	public static final String kConfigFileNodeHost = "NODE_HOST";

    public static final String kConfigFileNodeEngineAdminPort = "NODE_ENGINE_ADMIN_PORT";

    public static final String kConfigFileNodeCoreAdminPort = "NODE_CORE_ADMIN_PORT";

    public static final String kConfigFileNodeOverwrite = "NODE_OVERWRITE";

    public static final String kConfigFileQueuePassword = "QUEUE_PASSWORD";

    public static final String kPWRootPathDirective = "ROOT_PATH";

    // if any process fails to start then abort any starting
    public static final String kPWAbortOnAnyStartupFailure = "ABORT_ON_ANY_STARTUP_FAILURE";

    // attempt to retry starting a process with X number of seconds based on
    // start command's fields 'nooftries' and 'retryinterval'
    public static final String kPWRestartWindow = "RESTART_WINDOW";

    // Define a shutdown hook to stop the processes that are started by the process watchdog
    public static final String kPWEnableShutdownHookDirective = "ENABLE_SHUTDOWN_HOOK";

	// base section names for templates
    public static final String kPWTemplateStartEngine = "TEMPLATE_START_ENGINE";

    public static final String kPWTemplateStopEngine = "TEMPLATE_STOP_ENGINE";

	public static final String kPWTemplateParamsEngine = "TEMPLATE_PARAMS_ENGINE";

	// can be used in templates as ProcessExecParameter
    public static final String kProcessExecParamStartCmd = "FME_START_CMD";

    public static final String kProcessExecParamStopCmd = "FME_STOP_CMD";

	public static final String kProcessExecParamCoreHostName = "FME_CORE_HOST_NAME";

    public static final int kDefaultStartOrder = 100;

    public static final int kDefaultStopOrder = 100;

    public static final int kStopTimeoutWait = -1;
}
