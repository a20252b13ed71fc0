/*
 * Gathers the shared settings of the node service and node manager: numeric defaults, negative
 * sentinel values, dash-prefixed directive strings, and upper-case keys for configuration entries
 * and command names. As interface fields, every value is implicitly public, static and final, so
 * implementing classes read them unqualified.
 */
package COM.elrolix.fmeserver;

/**
 * This interface contains constants that are used for the FME Server node service and node manager.
 */
public interface IFMEServerNodeConstants {

    int kNodeVersion = 1;

    /**
     * Process-output logging defaults differ by kind: off for the general case and on for engines.
     */
    boolean kSNDefaultLogProcessOutput = false;
    boolean kSNDefaultEngineLogProcessOutput = true;

    /**
     * This constant, kSNUndefinedMonitorPort and kStopTimeoutWait all hold -1, so code must tell
     * them apart by which setting it reads, not by value.
     */
    int kSNDefaultContinualAttemptsValue = -1;
    int kSNDefaultEngineContinualAttemptsValue = 60;

    int kSNDefaultMaxNumStartAttempts = 20;

    int kSNDefaultWaitForStartupTimeout = 0;

    int kSNUndefinedMonitorPort = -1;

    /**
     * The two return-value sentinels are adjacent, at -1000 and -1001, and must stay distinct from
     * each other.
     */
    int kSNIgnoreNoRestartReturnValue = -1000;

    int kSNAlwaysNoRestartReturnValue = -1001;

    String kSNFMEInstanceName = "-FME_INSTANCE_NAME";

    String kSNServerClassPath = "-FMESERVER_CLASSPATH";

    String kPWMonitorPortDirective = "-MONITOR_PORT";

    String kSNSystemCommandKeyword = "SYSTEM";

    String kSNEngineCommandKeyword = "ENGINE";

    String kPWStartCmdNamePrefix = "START_";

    String kPWStopCmdNamePrefix = "STOP_";

    String kPWParamsCmdNamePrefix = "PARAMS_";

    String kConfigFileLogConfigPath = "LOG_CONFIG_PATH";

    String kConfigFileLogFileName = "LOG_FILE_NAME";

    String kClientRequestPortConfigName = "NODE_ADMIN_PORT";

    String kConfigFileNodeName = "NODE_NAME";

    String kConfigFileNodeDescription = "NODE_DESCRIPTION";

    String kConfigFileNodeHost = "NODE_HOST";

    String kConfigFileNodeEngineAdminPort = "NODE_ENGINE_ADMIN_PORT";

    String kConfigFileNodeCoreAdminPort = "NODE_CORE_ADMIN_PORT";

    String kConfigFileNodeOverwrite = "NODE_OVERWRITE";

    String kPWRootPathDirective = "ROOT_PATH";

    String kPWAbortOnAnyStartupFailure = "ABORT_ON_ANY_STARTUP_FAILURE";

    String kPWRestartWindow = "RESTART_WINDOW";

    String kPWEnableShutdownHookDirective = "ENABLE_SHUTDOWN_HOOK";

    String kPWTemplateStartEngine = "TEMPLATE_START_ENGINE";

    String kPWTemplateStopEngine = "TEMPLATE_STOP_ENGINE";

    String kPWTemplateParamsEngine = "TEMPLATE_PARAMS_ENGINE";

    String kProcessExecParamStartCmd = "FME_START_CMD";

    String kProcessExecParamStopCmd = "FME_STOP_CMD";

    String kPWFailoverEngineAutoConnect = "FAILOVER_ENGINE_AUTOCONNECT";

    int kDefaultStartOrder = 100;

    int kDefaultStopOrder = 100;

    int kStopTimeoutWait = -1;
}
