/*
 * Shared constants for the server node: a protocol version, default values, directive strings,
 * command keywords and name prefixes, config file key names, process-exec parameter names and
 * default start and stop orders. An interface holds them so that a class can implement it and use
 * the names without qualifying them.
 */
package COM.elrolix.fmeserver;

/**
 * The constants defined here are used by the FME Server node.
 */
public interface IFMEServerNodeConstants
{
   //
   // Protocol:
   //

   int kNodeVersion = 1;


   //
   // Other:
   //

   // Default values:
   boolean kSNDefaultLogProcessOutput = false;
   /**
    * Defaults come in pairs: one general value and one prefixed with Engine, and for output
    * logging and continual attempts the two values differ.
    */
   boolean kSNDefaultEngineLogProcessOutput = true;
   int kSNDefaultContinualAttemptsValue = -1;
   int kSNDefaultEngineContinualAttemptsValue = 60;
   int kSNDefaultMaxNumStartAttempts = 20;
   int kSNDefaultWaitForStartupTimeout = 0;
   int kSNUndefinedMonitorPort = -1;
   int kSNIgnoreNoRestartReturnValue = -1000;
   int kSNAlwaysNoRestartReturnValue = -1001;

   // System ServerNode-specific directives
   String kSNFMEInstanceName = "-FME_INSTANCE_NAME";
   /**
    * Directive strings in this group start with a dash, while the config key names further down do
    * not.
    */
   String kSNServerClassPath = "-FMESERVER_CLASSPATH";
   
   // Process Watcher-specific directives
   String kPWMonitorPortDirective = "-MONITOR_PORT";
   String kInitialStartDirective = "-INITIAL_START";
   
   String kSNSystemCommandKeyword = "SYSTEM";
   String kSNEngineCommandKeyword = "ENGINE";
   
   String kPWStartCmdNamePrefix = "START_";
   String kPWStopCmdNamePrefix = "STOP_";
   String kPWParamsCmdNamePrefix = "PARAMS_";
   
   /**
    * Same text as the key that FMEServerWatcher.init reads for the log config path. The watcher
    * reads its log file name from a separate key.
    */
   String kConfigFileLogConfigPath = "LOG_CONFIG_PATH";
   String kConfigFileLogFileName = "LOG_FILE_NAME";
   
   String kClientRequestPortConfigName = "NODE_ADMIN_PORT";
   String kConfigFileNodeName = "NODE_NAME";
   String kConfigFileNodeDescription = "NODE_DESCRIPTION";
   String kConfigFileNodeHost = "NODE_HOST";
   String kConfigFileNodeEngineAdminPort = "NODE_ENGINE_ADMIN_PORT";
   String kConfigFileNodeCoreAdminPort = "NODE_CORE_ADMIN_PORT";
   String kConfigFileNodeOverwrite = "NODE_OVERWRITE";
   String kConfigFileQueuePassword = "QUEUE_PASSWORD";
   
   String kPWRootPathDirective = "ROOT_PATH";
   String kPWAbortOnAnyStartupFailure = "ABORT_ON_ANY_STARTUP_FAILURE";
   String kPWRestartWindow = "RESTART_WINDOW";
   
   String kPWEnableShutdownHookDirective = "ENABLE_SHUTDOWN_HOOK";

   String kPWTemplateStartEngine = "TEMPLATE_START_ENGINE";
   String kPWTemplateStopEngine = "TEMPLATE_STOP_ENGINE";
   String kPWTemplateParamsEngine = "TEMPLATE_PARAMS_ENGINE";

   // FMEProcessExec parameter names
   String kProcessExecParamStartCmd = "FME_START_CMD";
   String kProcessExecParamStopCmd = "FME_STOP_CMD";
   String kProcessExecParamCoreHostName = "FME_CORE_HOST_NAME";

   // Default values for start and stop order
   int kDefaultStartOrder = 100;
   int kDefaultStopOrder = 100;

   /**
    * Negative, like the undefined port and the two restart return values above, so it cannot be
    * mistaken for a real wait time.
    */
   int kStopTimeoutWait = -1;
}
