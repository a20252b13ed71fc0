/*
 * Collects the constant values that the server code shares: string prefixes and separators,
 * parameter and service names, Git ref names, a few numeric codes, and a long list of int message
 * IDs grouped under component headings. Every field is set from a literal or from other fields
 * here, and an interface field is always public, static and final. Nothing here holds changing
 * state or needs any order of calls. Several strings are built to be joined to, or matched
 * against, one another. The block at the end gives second names to many of the same message
 * numbers.
 */
package COM.elrolix.fmeserver.messages;

/**
 * Constants specific to the FMEServer project.
 */
public interface IFMEServerInternalConstants {

	/**
	 * The colon is part of the constant, so text built as this prefix plus more already has its
	 * separator. "231047:" + "x" gives "231047:x".
	 */
	static final String kJM_jobAbortedPrefix = "231047:";

	// Return values indicating that the job did not run because of a
	// processing error or because job processing is paused.
	static final long kRetValJobProcessingError = -1;
	/**
	 * Both job-processing codes are negative and differ from each other. A caller can tell a
	 * processing error (-1) from paused processing (-2) by value alone. If one of them changes,
	 * keep them distinct.
	 */
	static final long kRetValJobProcessingPaused = -2;

	// Delimiter of the QS Are You There message.
	static final String kQSAreYouThereMsgDelimiter = ":";

	// Default admin port of the process monitor.
	static final int kQSDefaultProcessMonitorAdminPort = 7500;

	// The FME_SERVER resource bundle name without the '.properties' suffix.
	static final String kFMEServerResourceBundle = "fmeserver";

	// Name prefix of the request handler threads.
	static final String kFMEServerRequestHandlerThreadName = "requesthandler";

	// The system queue tag.
	static final String kSystemQueueTag = "";
	// The default queue tag.
	static final String kDefaultQueueTag = "Default";
	// The default queue priority.
	static final int kDefaultQueuePriority = 6;

	// Prefix of internal user role names.
	// The user role named 'user' is referred to internally as 'user:user'.
	static final String kUserRolePrefix = "user:";

	// Prefix of internal user token names.
	// The user token named 'token' is referred to internally as
	// 'token:token'.
	static final String kTokenRolePrefix = "token:";

	// Job parameters carrying the user and role security information.
	static final String kSecurityRolesPubParam = "FME_SECURITY_ROLES";
	/**
	 * Neither this name nor kSecurityRolesPubParam is a prefix of the other. Both start with
	 * FME_SECURITY_ and then differ, USER against ROLES, so a startsWith test on one never matches
	 * the other. String.equals is case-sensitive, so a lower-case fme_security_user would not
	 * match either constant.
	 */
	static final String kSecurityUserPubParam = "FME_SECURITY_USER";

	// Job properties holding the runtime user and user id.
	static final String kRuntimeUser = "FME_SERVER_RUNTIME_USER";
	/**
	 * "FME_SERVER_RUNTIME_USER" is a leading prefix of this key. A startsWith test against
	 * kRuntimeUser therefore also matches "FME_SERVER_RUNTIME_USER_ID", so compare these two names
	 * exactly.
	 */
	static final String kRuntimeUserID = "FME_SERVER_RUNTIME_USER_ID";

	// Service names.
	static final String kDataDownloadService = "fmedatadownload";
	/**
	 * Shares the leading text fmedata with kDataDownloadService, so a startsWith("fmedata") test
	 * matches both names. Only a full comparison tells the download and streaming services apart.
	 */
	static final String kDataStreamingService = "fmedatastreaming";
	/**
	 * All five service names are lower case with no separators. String.equals compares case, so a
	 * request carrying FMEJobSubmitter matches none of them unless the text is lowered first.
	 */
	static final String kJobSubmitterService = "fmejobsubmitter";
	static final String kKMLNetworkLinkService = "fmekmllink";
	/**
	 * Each of the five names begins with fme, so a test on that prefix alone cannot pick one
	 * service. This one is the shortest at ten characters, fmekmllink. The other four are 15 or 16
	 * characters long.
	 */
	static final String kNotificationService = "fmenotification";

	// Suffix of user property data files.
	static final String kPropDataSuffix = "_FMEUSERPROPDATA";

	// Characters and paths used by the Version Control classes.
	static final String kGitRepository = ".git";
	/**
	 * This is the full ref name, not the short branch name. "master" on its own will not compare
	 * equal to "refs/heads/master".
	 */
	static final String kGitRefMaster = "refs/heads/master";
	/**
	 * This is a Git refspec in source:destination form, built from the ref above on both sides:
	 * "refs/heads/master:refs/heads/master". It has no leading '+', so Git refuses a
	 * non-fast-forward update through it instead of forcing one.
	 */
	static final String kGitRemoteRefSpec = kGitRefMaster + ":" + kGitRefMaster;
	/**
	 * "HEAD" is Git's symbolic ref name, spelled in upper case. It is distinct from the branch ref
	 * above.
	 */
	static final String kGitHeadRef = "HEAD";

	// Internal names of the system email topic and subscription
	static final String kSystemEmailTopic = "systemTopic.SystemEmail";
	/**
	 * Uses the same "SystemEmail" suffix as the topic name above with a different leading part.
	 * Neither name is a prefix of the other.
	 */
	static final String kSystemEmailSubscription = "systemSubscription.SystemEmail";

	// result item types in the fmeserver.properties file
	// blank line
	static final int kResLogConfigBlankLine = 0;
	// name=value pair
	static final int kResLogConfigNameValuePair = 2;
	// throwable
	static final int kResLogConfigThrowable = -1;

	// Strings for generating the FMESQLException messages
	static final String kFMESQLExceptionPrefix = "SQLException: ";

	/**
	 * A fixed English literal, not one of the numeric resource IDs below.
	 */
	static final String kMissingCmdLineArgs = "Not enough command line arguments";
	/**
	 * The usage text names one argument, the config file path.
	 */
	static final String kUsageMessage = "Usage is: FME Server <configFilePath>";

	// Maximum number of password history records
	static final int kPasswordHistoryMaxRecords = 10;

	// sub section in the config file.
	static final String kEngineSubSectionDV = "DV_SERVICE";
	/**
	 * Both sub-section names are upper case with underscores, while the workspace name a few lines
	 * below is camel case with a file extension. String.equals compares every character and its
	 * case, so a lookup written for one style will not match the other.
	 */
	static final String kEngineSubSectionAutomationLogs = "DOWNLOAD_AUTOMATION_LOGS";

	// Default Internal Repository
	static final String kInternalRepository = "Internal-4f281d882ec3";
	/**
	 * The value keeps its .fmw extension, so a comparison against the bare name
	 * downloadAutomationLogs fails unless the extension is added. The literal is 26 characters
	 * long, and the last four are the extension.
	 */
	static final String kInternalAutomationLogWorkspace = "downloadAutomationLogs.fmw";

	// RESOURCE ID's
	static final int kResConfigLocale = 401812;

	/**
	 * Every field in this interface is a compile-time constant, so javac copies the value into
	 * each class that uses it. A renumbered ID takes effect only in classes that are rebuilt, and
	 * a stale class keeps sending the old number. The IDs 401902 to 401905 are the four
	 * parameter-section headers.
	 */
	static final int kResConfigServerParamsHeader = 401902;
	static final int kResConfigTransformationManagerParamsHeader = 401903;
	static final int kResConfigRequestHandlerParamsHeader = 401904;
	static final int kResConfigFmeInstanceParamsHeader = 401905;

	/**
	 * This footer (401811) is numbered below all four headers above (401902 to 401905), so numeric
	 * order does not follow header/footer order.
	 */
	static final int kResConfigInitParamsFooter = 401811;

	/**
	 * 401893 is declared with the config messages but sits among numbers declared under later
	 * headings. Examples are kResSetupCommsException at 401883 and kResErrorDuringJobRequest at
	 * 401897. The heading above therefore does not mark a numeric range.
	 */
	static final int kResConfigMissingRequestJobID = 401893;

	/**
	 * 402673 and 402674 fall inside the 4026xx engine-manager run further down, although they sit
	 * with the config IDs here.
	 */
	static final int kResConfigParamInvalidType = 402673;
	static final int kResConfigUnsupportedAPIVersion = 402674;
	/**
	 * Missing and numeric-value messages each come in a plain form and a UsingDefault form, but
	 * the two numbers are not a fixed distance apart. 401805 pairs with 401881, which is 76
	 * higher, and 401806 pairs with 401925, which is 119 higher. Code cannot derive one from the
	 * other by arithmetic and has to name both constants.
	 */
	static final int kResConfigParamMissing = 401805;
	static final int kResConfigParamMissingUsingDefault = 401881;
	static final int kResConfigParamNumericValue = 401806;
	static final int kResConfigParamNumericValueUsingDefault = 401925;
	/**
	 * kResSubscriberConfigBadConfigParamPortPoolString differs from this name only by the
	 * Subscriber part and holds a different value, 407030. A call site has to use the exact name
	 * it means, because the two numbers are unrelated.
	 */
	static final int kResConfigBadConfigParamPortPoolString = 401882;
	static final int kResConfigBadParamString = 401922;
	/**
	 * This header, 401923, lies outside the four-header run 401902 to 401905, directly after
	 * kResConfigBadParamString at 401922. Code that walks 401902 to 401905 as the full set of
	 * config headers never reaches it.
	 */
	static final int kResConfigNodeParamsHeader = 401923;

	// Session Properties User messages
	static final int kResUnauthorizedNotSuperuser = 401931;
	static final int kResUnauthorizedRequest = 401932;
	static final int kResSuccessfulLogin = 401933;
	static final int kResFailedLogin = 401934;
	static final int kResUnauthorizedNamedConnection = 401935;

	/**
	 * 401941 is the one number in 401936 to 401942 that the engine group does not hold. The engine
	 * IDs cover 401936 to 401940 and 401942, so this dump message sits in a hole of their run.
	 */
	static final int kResMessageDump = 401941;

	// Node
	static final int kResNodeInitParamsHeader = 393510;
	/**
	 * Unlike the config header and footer, the Node pair takes adjacent numbers. The header is
	 * 393510 and the footer is one above it at 393511.
	 */
	static final int kResNodeInitParamsFooter = 393511;
	/**
	 * No constant here takes 393512 to 393515, the four numbers between the Node footer and this
	 * startup message.
	 */
	static final int kResNodeStarting = 393516;
	static final int kResUsingConfig = 393517;

	// Shutdown Hook
	static final int kResNodeShutdownHookEnabled = 393526;
	/**
	 * The enabled and disabled hook messages are adjacent, 393526 and 393527. No constant here
	 * takes 393518 to 393525 below them, or 393528 and 393529 above them.
	 */
	static final int kResNodeShutdownHookDisabled = 393527;

	static final int kResNodeInitiatingProcessStartUp = 393530;
	/**
	 * No constant here takes 393531 to 393533, so the two startup messages on either side of that
	 * gap, 393530 and 393534, are four apart.
	 */
	static final int kResNodeStartupComplete = 393534;
	/**
	 * Nothing here takes 393535 to 393544, so the three shutdown messages at 393545 to 393547
	 * start a new stretch of the Node numbers.
	 */
	static final int kResNodeShutdownOnStartupFailure = 393545;
	static final int kResNodeShutdownOnSdShutdown = 393546;
	static final int kResNodeInvalidShutdownRequest = 393547;

	/**
	 * 393548 to 393550 are free in this interface. The restart messages start at 393551 and run
	 * five consecutive numbers to 393555.
	 */
	static final int kResNodeIgnoringProcessReturnValues = 393551;
	static final int kResNodeAlwaysNoRestart = 393552;
	static final int kResNodeNoRestartValue = 393553;
	static final int kResNodeMaxStartAttemptsValue = 393554;
	static final int kResNodeRestartUnlimited = 393555;
	/**
	 * 393633 lies outside the 393551 to 393555 run beside it. 393634
	 * (kResNodeContinualRestartInSeconds) comes right after it.
	 */
	static final int kResNodeContinualAttemptsValue = 393633;

	/**
	 * 393500 is the lowest Node ID, below the 393510 header, though it is declared after the
	 * restart IDs.
	 */
	static final int kResNodeRawStartupCommand = 393500;

	/**
	 * The startup arguments, 393556, carry on from kResNodeRestartUnlimited at 393555 rather than
	 * from kResNodeRawStartupCommand at 393500 declared just above. Neighbouring declarations here
	 * do not imply neighbouring numbers.
	 */
	static final int kResNodeStartupCommandArgs = 393556;
	static final int kResNodeCommandFailed = 393557;

	static final int kResNodeCommencingProcessStartup = 393558;
	/**
	 * 393559 is free in this interface. The IDs jump from the commencing message at 393558 to this
	 * close-failed message at 393560.
	 */
	static final int kResNodeCloseStdoutFailed = 393560;

	/**
	 * Every number from 393561 to 393570 is taken, covering these shutdown, restart, listener and
	 * stream-close messages in declaration order.
	 */
	static final int kResNodeShuttingDownProcess = 393561;
	static final int kResNodeUnexpectedRestart = 393562;
	static final int kResNodeProcessTerminatedHint = 393563;
	static final int kResNodeProcessMaxRestartAttempts = 393564;
	static final int kResNodeProcessNoRestart = 393565;
	static final int kResNodeProcessWaitingForListener = 393566;
	static final int kResNodeProcessClosingStdout = 393567;
	static final int kResNodeProcessClosedStdout = 393568;
	/**
	 * The close messages alternate stream and state: closing stdout 393567, closed stdout 393568,
	 * closing stderr 393569, closed stderr 393570. Each closed ID is its closing ID plus one.
	 */
	static final int kResNodeProcessClosingStderr = 393569;
	static final int kResNodeProcessClosedStderr = 393570;
	/**
	 * 393571 is free. The three shutdown-command messages take 393572 to 393574.
	 */
	static final int kResNodeRunningShutdownCommand = 393572;
	static final int kResNodeShutdownCommandFailed = 393573;
	static final int kResNodeShutdownCommandInterrupted = 393574;

	/**
	 * Nothing in this interface takes 393575 to 393604, so these three wait messages at 393605 to
	 * 393607 begin a separate stretch of the Node group.
	 */
	static final int kResNodeWillTimeout = 393605;
	static final int kResNodeWillWaitIndefinitely = 393606;
	static final int kResNodeWillWaitSpecifically = 393607;

	/**
	 * Follows kResNodeContinualAttemptsValue (393633) numerically, not the 393605 to 393607 wait
	 * IDs above it.
	 */
	static final int kResNodeContinualRestartInSeconds = 393634;

	/**
	 * 393635 and 393636 come right after kResNodeContinualRestartInSeconds at 393634. From 393633
	 * onward the numbers have no gap until 393638.
	 */
	static final int kResNodeInvalidConfigValue = 393635;
	static final int kResNodeMissingParamValue = 393636;

	static final int kResNodeUndeterminedNumNodes = 393637;
	/**
	 * 393638 is free, between kResNodeUndeterminedNumNodes at 393637 and this fallback message at
	 * 393639.
	 */
	static final int kResNodeManagedFallback = 393639;
	static final int kResNodeNotAdded = 393640;
	static final int kResNodeUnsupportedRequest = 393641;
	/**
	 * 393642 is free, between kResNodeUnsupportedRequest at 393641 and this started message at
	 * 393643.
	 */
	static final int kResNodeProcessStarted = 393643;
	static final int kResNodeProcessAssumeStarted = 393644;
	static final int kResNodeUnableRetrieveNodeID = 393645;
	static final int kResNodeProcessConfigNotExistStarting = 393646;
	static final int kResNodeUnableDetermineStartupStatus = 393647;
	static final int kResNodeStartupStatusReceived = 393648;
	static final int kResNodeProcessFailedCompleteStartup = 393649;
	static final int kResNodeNotReceiveStartupStatus = 393650;
	static final int kResNodeInvalidNodeFilterValue = 393651;
	static final int kResNodeUnableRetrieveDeploymentID = 393652;
	static final int kResNodeProcessConfigAlreadyExists = 393653;
	static final int kResNodeInitializingProcess = 393654;
	/**
	 * 393655 is free. This restart message follows kResNodeInitializingProcess at 393654 with one
	 * number skipped.
	 */
	static final int kResNodeExpectedRestart = 393656;

	// Java, OS and user environment details
	static final int kResNodeJavaVMSpecName = 393657;
	static final int kResNodeJavaVMSpecVersion = 393658;
	static final int kResNodeJavaVMImplName = 393659;
	static final int kResNodeJavaVMImplVersion = 393660;
	static final int kResNodeJavaAPISpecName = 393661;
	static final int kResNodeJavaAPISpecVersion = 393662;
	static final int kResNodeJavaAPIImplVersion = 393663;
	static final int kResNodeJavaClassFileFormatVersion = 393664;
	static final int kResNodeJavaClasspath = 393665;
	static final int kResNodeJavaInstallDir = 393666;
	static final int kResNodeJavaLibPath = 393667;
	static final int kResNodeOSName = 393668;
	static final int kResNodeOSArchitecture = 393669;
	static final int kResNodeOSVersion = 393670;
	static final int kResNodeUserName = 393671;
	static final int kResNodeUserHomeDir = 393672;
	static final int kResNodeUserWorkingDir = 393673;
	static final int kResNodeDefaultLocaleLanguage = 393674;
	static final int kResNodeDefaultLocaleCountry = 393675;
	static final int kResNodeDefaultTimeZone = 393676;
	static final int kResNodeDefaultLocalCharEncoding = 393677;

	static final int kResNodeUpdatingExpiryDate = 393678;

	static final int kResNodeRestoreRunningJob = 393679;

	/**
	 * The core-selection messages take eight consecutive numbers, 393680 to 393687, directly after
	 * kResNodeDefaultCoreCurrentCore's predecessor at 393679.
	 */
	static final int kResNodeDefaultCoreCurrentCore = 393680;
	static final int kResNodeCheckDefaultCoreOnline = 393681;
	static final int kResNodeDefaultCoreBackOnline = 393682;
	static final int kResNodeQueryAvailableCore = 393683;
	static final int kResNodeDefaultCoreFound = 393684;
	static final int kResNodeNoAlternativeCore = 393685;
	static final int kResNodeAlternativeCore = 393686;
	static final int kResNodeConnectToCore = 393687;

	/**
	 * The queue-password messages take 393688 to 393692 in a row, straight after the last core
	 * message at 393687.
	 */
	static final int kResNodeQueueStopCommandAddedPassword = 393688;
	static final int kResNodeConfiguringQueuePassword = 393689;
	static final int kResNodeFailedConfigureQueuePasswordRetry = 393690;
	static final int kResNodeErrorConfigureQueuePassword = 393691;
	static final int kResNodeConfiguredQueuePassword = 393692;

	static final int kResNodeReportToLocalhostProcessMonitor = 393693;

	/**
	 * The shutdown messages 393694 to 393699 run without a gap into 393700 to 393703 below, so
	 * this part of the Node group has no free number.
	 */
	static final int kResNodeShutdownInterrupted = 393694;
	static final int kResNodeForcibleShutdown = 393695;
	static final int kResNodeUnableShutdown = 393696;
	static final int kResNodeStrongestShutdown = 393697;
	static final int kResNodeKillCommandMissingPID = 393698;
	static final int kResNodeStandardShutdown = 393699;

	static final int kResNodeMissingProcessConfig = 393700;
	static final int kResNodeSuccessfullyShutdown = 393701;
	static final int kResNodeRetryingDBConnect = 393702;
	static final int kResNodeDBConnectMaxRetryExceeded = 393703;

	static final int kResNodeSkipShutdown = 393704;
	static final int kResNodeProcessConfigNotExistRestarting = 393705;
	static final int kResNodeMissingNode = 393706;

	static final int kResNodeLockIllegalProperties = 393707;

	/**
	 * The health messages 393708 and 393709 sit between the lock message at 393707 and the restore
	 * pair at 393710 and 393711.
	 */
	static final int kResNodeHealthIllegalProperties = 393708;
	static final int kResNodeHealthExpired = 393709;

	static final int kResNodeRestoringJobToQueue = 393710;
	static final int kResNodeRestoredJobToQueue = 393711;

	/**
	 * This name has no Node part although it sits under the Node heading. Its number, 393712,
	 * continues the Node run directly after kResNodeRestoredJobToQueue at 393711.
	 */
	static final int kResResubmittingJob = 393712;
	static final int kResResubmittingJobAddingToQueue = 393713;
	static final int kResResubmittingJobAddedToQueue = 393714;
	/**
	 * Every number from 393656 up to this one, 393715, is taken. Between 393633 and here the only
	 * free numbers are 393638, 393642 and 393655. A new Node message needs 393716 or one of those,
	 * checked against the whole interface, because Java does not stop two constants from holding
	 * the same value.
	 */
	static final int kResJobNotRunningIgnoreResubmit = 393715;

	// FMEEngine
	static final int kResFmeEngineOpenFMEServerSSCFailed = 401841;
	static final int kResFmeEngineTransactionPortBound = 401842;
	static final int kResFmeEngineMsgDecodeError = 401843;
	static final int kResFmeEngineReadError = 401844;
	static final int kResFmeEngineMsgEncodeError = 401845;
	static final int kResFmeEngineWriteError = 401846;
	static final int kResFmeEngineRegistrationError = 401847;
	/**
	 * No constant here takes 401848 or 401849, and 401850 is kResUnhandledException in the
	 * Communication group. The engine run resumes at 401851 after a three-number break.
	 */
	static final int kResFmeEngineAcceptTransactionError = 401851;
	static final int kResFmeEngineSetCharsetException = 401852;
	static final int kResFmeEngineResponseLengthInvalid = 401853;
	static final int kResFmeEngineNoLengthReturned = 401854;
	static final int kResFmeEngineNameReadError = 401855;
	/**
	 * No constant here takes 401856 to 401863, and 401865 to 401867 belong to the Communication
	 * group. The engine IDs around this one are therefore scattered rather than one block.
	 */
	static final int kResFmeEngineConnectionAccepted = 401864;
	/**
	 * 401912 breaks the ascending order of this run. The neighbours are 401864 before and 401868
	 * after.
	 */
	static final int kResFmeEngineRegisterWithServerFailed = 401912;
	static final int kResFmeEngineSendingRequest = 401868;
	static final int kResFmeEngineSendingRTCRequest = 401869;
	static final int kResFmeEngineSendRequestFailed = 401870;
	static final int kResFmeEngineWaitForResult = 401871;
	static final int kResFmeEngineWaitForResultFailed = 401872;
	static final int kResFmeEngineMaxResultFailuresReached = 401873;
	static final int kResFmeEngineMaxResultSuccessesReached = 401874;
	static final int kResFmeEngineRestartFailed = 401875;
	static final int kResFmeEngineNoRestartAcknowledgement = 401876;
	/**
	 * No constant here takes 401878. 401879, 401881, 401882 and 401883 are held by other groups.
	 * The run ending here at 401877 can grow in place only to 401878. 401880 is also free but is
	 * not next to the run.
	 */
	static final int kResFmeEngineBadRestartAcknowledgement = 401877;
	/**
	 * 401924 is also out of sequence here. It sits between the config IDs 401923 and 401925.
	 */
	static final int kResFmeEngineConnectionLost = 401924;
	/**
	 * 401930 comes just below the session-message IDs 401931 to 401935.
	 */
	static final int kResFmeEngineRestartTryFailed = 401930;
	/**
	 * 401936 to 401940 follow on from the session run 401931 to 401935 declared elsewhere.
	 */
	static final int kResFmeEngineDisconnected = 401936;
	/**
	 * With the next three lines this fills 401937 to 401940. Each of the four numbers also has a
	 * second name in the closing block, from INFO_ENGINE_CONNECTED_401937 to
	 * INFO_ENGINE_REGISTERED_401940, so a value test matches either name.
	 */
	static final int kResFmeEngineInitializing = 401937;
	static final int kResFmeEngineInitializeFailed = 401938;
	static final int kResFmeEngineRegisterFailed = 401939;
	static final int kResFmeEngineRegisterFinished = 401940;
	/**
	 * The utility-engine message 401942 comes after kResMessageDump (401941), which is declared in
	 * another group.
	 */
	static final int kResFmeUtilityEngineRegisterFinished = 401942;
	static final int kResFmeEngineRegistering = 401950;
	/**
	 * 401951 is free, between kResFmeEngineRegistering at 401950 and this length-read message at
	 * 401952.
	 */
	static final int kResFmeEngineNonBlockingMsgLengthRead = 401952;
	static final int kResFmeEngineMaxNonBlockingMsgLengthReadAttempts = 401953;
	/**
	 * 401954 is free. The accept pair at 401955 and 401956 has the same shape as the length-read
	 * pair at 401952 and 401953: the action first, and its Max...Attempts message one above it.
	 */
	static final int kResFmeEngineNonBlockingAccept = 401955;
	static final int kResFmeEngineMaxNonBlockingAcceptAttempts = 401956;
	/**
	 * 401957 to 401959 come after the 401952 to 401956 run. 401960 to 401972 go to the licensing
	 * group.
	 */
	static final int kResFmeEngineFailedToResubmitJob = 401957;
	static final int kResFmeEngineReadingRequestRuntimeException = 401958;
	static final int kResFmeEngineCountExceededAllowed = 401959;
	/**
	 * The sub-engine IDs begin at 401973, straight after the last licensing ID 401972.
	 */
	static final int kResFmeEngineUnableToStartSubEngine = 401973;
	static final int kResFmeEngineUnableToStopSubEngine = 401974;
	static final int kResFmeEngineCheckSecurityClusterFailed = 401975;
	static final int kResFmeEngineStartingSubEngine = 401976;
	static final int kResFmeEngineStoppingSubEngine = 401977;
	static final int kResFmeSubEngineDescription = 401978;
	static final int kResFmeEngineNoEnginesAllowed = 401979;
	static final int kResFmeChildEngineMissingContext = 401980;
	static final int kResFmeChildEngineAlreadyRegistered = 401981;
	static final int kResFmeChildEngineDepthExceededAllowed = 401982;
	static final int kResFmeEngineSocketKeepAlive = 401983;
	static final int kResFmePerformingSoftRestart = 401984;
	static final int kResFmeEngineRegisterFailedJobRouter = 401985;
	static final int kResFmeEngineRemoveChildQueueError = 401986;
	static final int kResFmeEngineJobQueueRegistered = 401987;
	/**
	 * 401988 is free, so the soft and hard restart messages, 401984 and this one at 401989, are
	 * five apart. kResFmePerformingSoftShutdown and kResFmePerformingHardShutdown, by contrast,
	 * are adjacent at 402013 and 402014.
	 */
	static final int kResFmePerformingHardRestart = 401989;
	static final int kResFmeGetEngineCountError = 401990;
	static final int kResFmeUpdateEngineCountError = 401991;
	static final int kResFmeEngineRestoreRunningJob = 401992;
	static final int kResFmeEngineNoMsgReturned = 401993;
	/**
	 * This pair runs in the opposite order to the length-read and accept pairs above. The
	 * Max...Attempts message comes first at 401994, and the plain read message follows at 401995.
	 */
	static final int kResFmeEngineMaxNonBlockingMsgReadAttempts = 401994;
	static final int kResFmeEngineNonBlockingMsgRead = 401995;
	static final int kResFmeEngineResponse = 401996;
	static final int kResFmeEnginePythonMismatch = 401997;
	static final int kResFmeEngineInsufficientCredits = 401998;
	static final int kResFmeEngineGetEncKeyFromCacheError = 401999;
	/**
	 * From here the engine IDs move into 402000 to 402033, a separate run from the 4018xx and
	 * 4019xx IDs above.
	 */
	static final int kResFmeEnginePackageInstallRequiresRestart = 402000;
	static final int kResFmeEngineRegistrationFailedDBInsert = 402001;
	static final int kResFmeEngineFailedDisconnect = 402002;
	static final int kResFmeEngineChildEnginePastMaxRetries = 402003;
	static final int kResFmeEngineInstallPackageError = 402004;
	static final int kResFmeEngineErrorConvertNextWorkspace = 402005;
	static final int kResFmeEnginePackageInstallResponse = 402006;
	static final int kResFmeEngineErrorSendJsonRequest = 402007;
	static final int kResFmeEngineJsonRequestPart = 402008;
	static final int kResFmeEngineUnableToStopSubEngineOnRegister = 402009;
	static final int kResFmeEngineWaitingForJsonCommandResponse = 402010;
	static final int kResFmeEngineJobMissingContext = 402011;
	static final int kResFmeEngineSubEngineAlreadyStarted = 402012;
	static final int kResFmePerformingSoftShutdown = 402013;
	static final int kResFmePerformingHardShutdown = 402014;
	/**
	 * This utility-engine message, 402015, is a separate constant from
	 * kResFmeUtilityEngineRegisterFinished at 401942. The two names differ, and so do their
	 * values.
	 */
	static final int kResFmeUtilityEngineRegistered = 402015;
	static final int kResFmeEngineInstallPackage = 402016;
	static final int kResFmeEngineGenerateDVWorkspace = 402017;
	static final int kResFmeEngineSendingDVGenerateRequest = 402018;
	static final int kResFmeEngineSendDVGenerateRequestFailed = 402019;
	static final int kResFmeEngineWaitForDVGenerateResult = 402020;
	static final int kResFmeEngineUtilityWaitForResultFailed = 402021;
	static final int kResFmeEngineUtilityResultInvalidJson = 402022;
	static final int kResFmeEngineDVGenerateFailed = 402023;
	static final int kResFmeEngineGenerateDVWorkspaceSuccess = 402024;
	static final int kResFmeEngineGenerateDVWorkspaceError = 402025;
	/**
	 * Spelled with FMEEngine in upper case, unlike the FmeEngine of its neighbours. Java names are
	 * case-sensitive, so it must be referenced exactly as kResFMEEngineCouldNotResetBlockingMode.
	 */
	static final int kResFMEEngineCouldNotResetBlockingMode = 402026;
	static final int kResFmeEngineUtilityRunWorkspace = 402027;
	static final int kResFmeEngineUtilitySendingRunWorkspaceRequest = 402028;
	static final int kResFmeEngineUtilitySendRequestFailed = 402029;
	static final int kResFmeEngineUtilityRunWorkspaceError = 402030;
	static final int kResFmeEngineUtilityWaitForResult = 402031;
	static final int kResFmeEngineUtilityTimeoutExceeded = 402032;
	/**
	 * Every number from 402000 to 402033 is taken in this run. This last one also has the name
	 * ERR_UTILITY_REQUEST_NOT_FOUND_402033 in the closing block.
	 */
	static final int kResFmeEngineUtilityCannotFindTaskRequestID = 402033;

	// FMEEngineManager
	static final int kResTMgrErrorHandlingFailedJob = 402614;
	static final int kResTMgrFailedJobResubmit = 402615;
	/**
	 * 402682 is the highest ID in the 4026xx engine-manager run, though it is declared third. The
	 * next free numbers around it are 402675 to 402681, counting only this interface.
	 */
	static final int kResTMgrFailedJobAborted = 402682;
	static final int kResTMgrNullResponseString = 402616;
	/**
	 * No constant here takes 402617 to 402620, so the three response messages start at 402621 and
	 * run to 402623.
	 */
	static final int kResTMgrProcessFMEResponseFailed = 402621;
	static final int kResTMgrProcessFMEResponseJobFailure = 402622;
	static final int kResTMgrProcessFMEResponseJobSuccess = 402623;
	/**
	 * 402667 and 402668 continue straight on from 402666 at the end of this group.
	 */
	static final int kResTMgrJobAbortedQueued = 402667;
	/**
	 * Three names share 402668: this constant and, in the closing block,
	 * INFO_JOB_CANCELLED_BY_USER_402668 and INFO_UTILITY_CANCELLED_BY_USER_402668. They are one
	 * int, so code that receives the value cannot tell which name the sender used.
	 */
	static final int kResTMgrJobAbortedRunning = 402668;

	/**
	 * 402624 to 402640 are unused in this interface between the response IDs above and here.
	 */
	static final int kResTMgrUnsupportedSchedulerMethod = 402641;
	static final int kResTMgrUnableGetUrlPrefix = 402642;
	static final int kResTMgrAbortJobsRequiresCategory = 402643;
	static final int kResTMgrUpdatingConfiguration = 402644;
	/**
	 * The configuration pair 402644 and 402645 ends this stretch. 402644 also has the name
	 * INFO_FMETRANSFORMATIONMANAGER_CONFIGURATION_SENT_402644 in the closing block.
	 */
	static final int kResTMgrUnexpectedConfigurationKey = 402645;
	/**
	 * No constant here takes 402646 to 402650, so this message at 402651 starts the second
	 * stretch, which runs without a gap to 402668. The name has no TMgr part, and the number also
	 * carries the name INFO_JOB_CANNOT_BE_FOUND_402651 in the closing block.
	 */
	static final int kResUnableGetNumJobs = 402651;
	static final int kResNoJobStatusSpecified = 402652;
	static final int kResNoJobRepositorySpecified = 402653;
	static final int kResGenericMsgForJob = 402654;
	static final int kResNoJobSourceTypeSpecified = 402655;
	static final int kResTMgrFailedJobDelayedResubmit = 402656;
	static final int kResTMgrFailedRetrieveDelayedJob = 402657;
	static final int kResTMgrAbortJobsInvalidCategory = 402658;
	static final int kResFailedParsingJobLog = 402659;
	/**
	 * Also named ERR_JOB_ID_RANGE_INVALID_402660 in the closing block. Either name works as a
	 * switch case label, but Java rejects the two together in one switch because their values are
	 * equal.
	 */
	static final int kResInvalidIdMinMax = 402660;
	/**
	 * 402661 and the next line's 402662 also have names in the closing block:
	 * INFO_ENGINE_RE_REGISTERED_UPDATING_QUEUES_402661 and
	 * ERROR_UPDATING_QUEUES_FOR_ENGINE_402662.
	 */
	static final int kResTMgrEngineRefresh = 402661;
	static final int kResTMgrEngineRefreshFail = 402662;
	static final int kResTMgrEngineSelfRefresh = 402663;
	/**
	 * This number and the next two, 402664 to 402666, each have a second name in the closing
	 * block. They run from INFO_COULD_NOT_FIND_JOB_402664 to INFO_COULD_NOT_CANCEL_JOB_402666.
	 */
	static final int kResTMgrJobCannotBeAborted = 402664;
	static final int kResTMgrSendAbortRunningJobToAnotherHost = 402665;
	static final int kResTMgrQueuedJobSkippedForAbortRunningJobs = 402666;

	// FMEEngineQueue
	static final int kResQueueUnableDetermineUniqueJobID = 402901;
	/**
	 * The queue run is 402901 to 402951. 402913, 402914, 402924 and 402933 to 402935 are skipped.
	 */
	static final int kResQueueFailedToConnect = 402902;
	static final int kResQueueMoveJobCancelled = 402903;
	static final int kResQueueInvalidNumberFormat = 402904;
	static final int kResQueueStartJobRestore = 402905;
	static final int kResQueueFinishedJobRestore = 402906;
	static final int kResQueueLimitExceededJobsCancelled = 402907;
	static final int kResQueueJobsRestored = 402908;
	static final int kResQueueJobsCancelled = 402909;
	static final int kResQueueCannotGetActiveQueue = 402910;
	static final int kResQueueConnecting = 402911;
	static final int kResQueueDuplicateJobError = 402912;

	/**
	 * 402913 and 402914 are skipped before this one.
	 */
	static final int kResQueueJobRestoredToQueue = 402915;

	static final int kResQueueRequestAddQueueError = 402916;
	static final int kResQueueJobAddQueueError = 402917;
	static final int kResQueueCancelAllJobsQueueError = 402918;
	static final int kResQueueJobRemoveQueueError = 402919;
	static final int kResQueueRemoveQueuesQueueError = 402920;
	static final int kResQueueLoadAllQueuesError = 402921;
	static final int kResQueueGetInitStatusError = 402922;
	static final int kResQueueSetInitStatusError = 402923;

	static final int kResQueueSetEngineTagsError = 402925;
	static final int kResQueueAddEngineTagsError = 402926;
	static final int kResQueueRemoveEnginesTagsError = 402927;
	static final int kResQueueRemoveEngineTagError = 402928;
	static final int kResQueueGetEngineTagsError = 402929;
	static final int kResQueueGetAllTagsError = 402930;
	static final int kResQueueSetTagError = 402931;
	static final int kResQueueRemoveTagError = 402932;

	/**
	 * After the skip at 402933 to 402935, every number from 402936 to 402951 is taken.
	 */
	static final int kResQueueAddJobStatError = 402936;
	static final int kResQueueGetJobStatError = 402937;
	static final int kResQueueGetJobStatNumberFormatEx = 402938;
	static final int kResQueueGetAllEngineNames = 402939;
	static final int kResQueueFailToGetJobCommand = 402940;
	static final int kResQueueNotSameHost = 402941;
	/**
	 * The use and not-use pull messages are adjacent, 402942 and 402943.
	 */
	static final int kResQueueUseThreadPullJobs = 402942;
	static final int kResQueueNotUseThreadPullJobs = 402943;
	/**
	 * This name and the next two do not start with kResQueue like their neighbours, but they still
	 * take 402944 to 402946 in the queue run.
	 */
	static final int kResDuplicateJobIDPulled = 402944;
	static final int kResMovingJobsRestoredToQueue = 402945;
	static final int kResRestoringPulledJobExpiredEngineManagerToQueue = 402946;
	static final int kResQueueUnknownUtilityRequest = 402947;
	static final int kResQueueUnknownUtilityResponse = 402948;
	static final int kResQueueUnsupportedRequest = 402949;
	static final int kResQueueRetrieveTimeError = 402950;
	/**
	 * 402951 closes the queue run, and no constant here takes 402952.
	 */
	static final int kResQueueJobResultContainsNullByte = 402951;

	// ACLSecurityDispatcher
	static final int kResSecInvalidArgs = 403201;
	/**
	 * No constant here takes 403203 to 403210, so the security-manager IDs start at 403211, eight
	 * numbers after this one.
	 */
	static final int kResSecNotEnabled = 403202;

	// ACLSecurityManager
	static final int kResSecUserAccountExists = 403211;
	/**
	 * 403215 is skipped after 403214.
	 */
	static final int kResSecUserRoleExists = 403212;
	static final int kResSecAppResourceExists = 403213;
	static final int kResSecUserAccountNotExist = 403214;

	static final int kResSecUnableUpdateUserAccountWithName = 403216;

	static final int kResSecUserRoleNotExist = 403217;
	static final int kResSecSpecifiedUserRoleNotExist = 403218;
	static final int kResSecUnableUpdateUserRoleWithName = 403219;
	static final int kResSecAppResourceNotExist = 403220;
	/**
	 * 403221 is free, between kResSecAppResourceNotExist at 403220 and this update message at
	 * 403222.
	 */
	static final int kResSecUnableUpdateAppResourceWithName = 403222;

	/**
	 * 403223 and 403224 are free. The four user-token messages then take 403225 to 403228 in a
	 * row.
	 */
	static final int kResSecUnableFetchUserToken = 403225;
	static final int kResSecUnableAddUserToken = 403226;
	static final int kResSecUnableUpdateUserToken = 403227;
	static final int kResSecUnableRemoveUserToken = 403228;
	static final int kResSecCategoryNotExist = 403229;
	/**
	 * The security manager IDs jump here from the 4032xx run to 404167.
	 */
	static final int kResUnableGetNumUserAccounts = 404167;
	static final int kResUnableGetNumUserRoles = 404168;
	/**
	 * 404169 and 404170 are free, between the user-role count at 404168 and this category message
	 * at 404171.
	 */
	static final int kResSecCategoryExists = 404171;
	static final int kResSecUnableUpdateCategory = 404172;
	static final int kResUnableGetNumCategories = 404173;
	static final int kResSecUnknownPermissionType = 404174;
	/**
	 * No constant here takes 404175 to 404178. The permission messages resume at 404179.
	 */
	static final int kResSecPermissionExists = 404179;
	static final int kResSecActionExists = 404180;
	static final int kResSecPermissionNotExist = 404181;
	static final int kResSecLdapServerExists = 404182;
	static final int kResSecLdapServerNotFound = 404183;
	static final int kResSecLdapUserNotFound = 404184;
	static final int kResSecLdapRoleNotFound = 404185;
	/**
	 * 404186 is free, between kResSecLdapRoleNotFound at 404185 and this attribute message at
	 * 404187.
	 */
	static final int kResSecLdapAttributeMissing = 404187;
	static final int kResSecUserAccountLinkExists = 404188;
	static final int kResSecUserRoleLinkExists = 404189;
	static final int kResSecLdapSyncIntervalIncorrect = 404190;
	static final int kResSecLdapStartScheduledSync = 404191;
	static final int kResSecLdapSyncError = 404192;
	/**
	 * 404193 is free, between kResSecLdapSyncError at 404192 and this link message at 404194.
	 */
	static final int kResSecUserAccountLinkNotExist = 404194;
	static final int kResSecUserRoleLinkNotExist = 404195;
	static final int kResSecCurrentAccountCannotBeModified = 404196;
	/**
	 * 404197 is free, between kResSecCurrentAccountCannotBeModified at 404196 and this message at
	 * 404198.
	 */
	static final int kResSecRoleCannotBeRemoved = 404198;
	static final int kResSecUserAccountRemoveOwnerNotExist = 404199;
	static final int kResSecUserAccountPasswordCannotBeUpdated = 404200;
	/**
	 * The singular and plural forms are separate constants one apart, 404201 and 404202, and the
	 * role pair repeats this at 404207 and 404208. The trailing s in the name is the only thing
	 * that tells each pair apart.
	 */
	static final int kResSecLdapCannotDeleteServerWithUser = 404201;
	static final int kResSecLdapCannotDeleteServerWithUsers = 404202;
	static final int kResSecLdapUpdateError = 404203;
	/**
	 * 404204 is free, between kResSecLdapUpdateError at 404203 and this message at 404205.
	 */
	static final int kResSecLdapUserNotCreated = 404205;
	static final int kResSecLdapImportedUserAccounts = 404206;
	static final int kResSecLdapCannotDeleteServerWithRole = 404207;
	static final int kResSecLdapCannotDeleteServerWithRoles = 404208;
	static final int kResSecUserAccountEmailCannotBeUpdated = 404209;
	static final int kResUnableGetEmailFromUsername = 404210;
	static final int kResSecLdapScheduledSyncError = 404211;
	static final int kResSecUserAccountExistsCaseInsensitive = 404212;
	static final int kResSecCannotEnableUserAccountExistingCaseInsensitive = 404213;
	static final int kResSecImportDisableUserExistingCaseInsensitive = 404214;
	/**
	 * 404215 is free, between kResSecImportDisableUserExistingCaseInsensitive at 404214 and this
	 * token message at 404216.
	 */
	static final int kResSecUnableRemoveAllUserTokens = 404216;
	static final int kResSecUnableRemoveUserTokenByName = 404217;
	static final int kResSecUserTokenExists = 404218;
	static final int kResSecUserTokenNotFound = 404219;
	/**
	 * Named without the Sec part, but 404220 sits inside the same security run, next to the token
	 * messages at 404216 to 404219.
	 */
	static final int kResUnableGetNumUserTokens = 404220;
	static final int kResSecTokenNotRestricted = 404221;
	static final int kResSecTokenMissingExpiration = 404222;
	static final int kResSecPasswordExpiryNotEnabled = 404223;
	static final int kResSecEmptyPasswordNotAllowed = 404224;
	/**
	 * The two UI-configuration messages, 404225 and 404226, are numbered inside the security run
	 * although their names have no Sec part.
	 */
	static final int kResErrorUpdatingUIConfig = 404225;
	static final int kResCannotFindUIConfigKey = 404226;
	static final int kResCannotOperateOnActiveDirectoryUser = 404227;
	static final int kResSecActionNotExist = 404228;
	static final int kResSecCannotGetNumAppResourcesByCategory = 404229;
	static final int kResSecCurrentAccountPasswordChangeNeededCannotBeModified = 404230;
	/**
	 * The invalid-id messages for accounts, roles and tokens take 404231, 404233 and 404234.
	 * 404232 between them is the current-password message, so the three do not form one contiguous
	 * block.
	 */
	static final int kResUserAccountInvalidId = 404231;
	static final int kResUserAccountCurrentPasswordIncorrect = 404232;
	static final int kResUserRoleInvalidId = 404233;
	static final int kResUserTokenInvalidId = 404234;
	static final int kResUserInternalRoleUnprocessable = 404235;
	static final int kResUserTokenOwnerNotExist = 404236;
	/**
	 * The kResAzure and kResDirectory messages carry the same run on from 404237 to 404251 without
	 * a gap.
	 */
	static final int kResAzureTenantInvalidId = 404237;
	static final int kResAzureSyncIntervalIncorrect = 404238;
	static final int kResAzureScheduledSyncError = 404239;
	static final int kResAzureSyncError = 404240;
	static final int kResAzureStartScheduledSync = 404241;
	static final int kResAzureTenantDoesNotExist = 404242;
	static final int kResAzureSynchronizingRole = 404243;
	static final int kResAzureAccessTokenError = 404244;
	static final int kResAzureInvalidNameUsingNewName = 404245;
	static final int kResAzureUserNotCreated = 404246;
	static final int kResDirectoryPrimaryTenantDoesNotExist = 404247;
	static final int kResDirectoryTenantMissingPermissions = 404248;
	static final int kResDirectoryObjectNotFound = 404249;
	static final int kResDirectoryGraphError = 404250;
	static final int kResAzureRemoveSyncTaskError = 404251;
	static final int kResAutomationAppInvalidId = 404252;
	static final int kResSAMLConfigInvalidId = 404253;
	static final int kResPasswordIneligibleForReuse = 404254;
	static final int kResLdapServerInvalidId = 404255;
	/**
	 * Every number from 404216 to this one, 404256, is taken, so the next free number above the
	 * security-manager run is 404257.
	 */
	static final int kResDaysUntilPasswordExpirationInvalid = 404256;

	// ACLRepositoryDispatcher
	static final int kResRepNotEnabled = 403401;
	/**
	 * 403403 is unused between 403402 and 403404.
	 */
	static final int kResRepUnsupportedCmd = 403402;
	static final int kResRepInvalidArgGetServicesMethod = 403404;
	static final int kResRepServiceJsonPropertiesFileNotExist = 403405;
	static final int kResRepServiceNotExist = 403406;
	static final int kResRepCannotAddServiceProperties = 403407;
	static final int kResRepUnableUpdateServiceWithName = 403408;
	/**
	 * No constant here takes 403409 to 403413, so this not-exist message at 403414 stands apart
	 * from the service messages at 403404 to 403408.
	 */
	static final int kResRepNotExist = 403414;
	/**
	 * 403415 to 403418 are free. The add and update invalid-argument messages take 403419 and
	 * 403420.
	 */
	static final int kResRepInvalidArgAddItemMethod = 403419;
	static final int kResRepInvalidArgUpdateItemMethod = 403420;
	/**
	 * No constant here takes 403421 to 403426. The item-resource add and update messages take
	 * 403427 and 403428, the same adjacent order as 403419 and 403420 above.
	 */
	static final int kResRepInvalidArgAddItemResourceMethod = 403427;
	static final int kResRepInvalidArgUpdateItemResourceMethod = 403428;
	/**
	 * From here the get-method invalid-argument messages take odd numbers two apart: 403431,
	 * 403433, 403435 and 403437. 403432, 403434, 403436 and 403438 are free.
	 */
	static final int kResRepInvalidArgGetWorkspaceSumViewMethod = 403431;
	static final int kResRepInvalidArgGetWorkspacesMethod = 403433;
	static final int kResRepInvalidArgGetCustomFormatsMethod = 403435;
	static final int kResRepInvalidArgGetCustomTransformersMethod = 403437;
	static final int kResRepItemNotExist = 403439;
	/**
	 * 403440 breaks the odd-number step and sits one above kResRepItemNotExist at 403439.
	 */
	static final int kResRepInvalidArgGetItemResourcesViewMethod = 403440;
	/**
	 * No constant here takes 403441 to 403448. From here to 403456 the IDs come in pairs, with the
	 * already-exists message on an odd number and the does-not-exist message one higher. The pairs
	 * cover workspaces, custom formats, custom transforms and item resources.
	 */
	static final int kResRepWorkspaceAlreadyExists = 403449;
	static final int kResRepWorkspaceDoesNotExist = 403450;
	static final int kResRepCustomFormatAlreadyExists = 403451;
	static final int kResRepCustomFormatDoesNotExist = 403452;
	static final int kResRepCustomTransformAlreadyExists = 403453;
	static final int kResRepCustomTransformDoesNotExist = 403454;
	static final int kResRepItemResourceAlreadyExists = 403455;
	static final int kResRepItemResourceDoesNotExist = 403456;
	/**
	 * No constant here takes 403457 to 403461 or 403463 to 403471, so this message at 403462
	 * stands alone. It is a separate constant from kResRepWorkspaceDoesNotExist at 403450.
	 */
	static final int kResRepWorkspaceNotExist = 403462;
	/**
	 * The template pair repeats the odd-then-even pattern, with exists at 403472 and
	 * does-not-exist at 403473.
	 */
	static final int kResRepTemplateAlreadyExists = 403472;
	static final int kResRepTemplateDoesNotExist = 403473;
	static final int kResRepInvalidArgGetTemplatesMethod = 403474;
	/**
	 * 403475 to 403477 are free. From 403478 to 403488 every number is taken.
	 */
	static final int kResRepExist = 403478;
	static final int kResRepContainsInvalidCharacter = 403479;
	static final int kResRepUnableGetNumberRepositories = 403480;
	static final int kResRepItemPropertyNotExists = 403481;
	static final int kResRepItemPropertyAlreadyExists = 403482;
	static final int kResRepServiceAlreadyExists = 403483;
	static final int kResRepFailedToPublish = 403484;
	static final int kResRepFailedToDecrypt = 403485;
	static final int kResRepInvalidRepoName = 403486;
	static final int kResRepInvalidItemName = 403487;
	static final int kResRepInvalidItemResName = 403488;
	/**
	 * 403489 is free, between kResRepInvalidItemResName at 403488 and this message at 403490.
	 */
	static final int kResRepItemAlreadyExist = 403490;
	static final int kResLocalizedServiceConfigFound = 403491;
	static final int kResRepStartsWithInvalidCharacter = 403492;
	static final int kResRepAddRepoCannotUpdateJobRouting = 403493;
	static final int kResRepRemoveRepoCannotUpdateJobRouting = 403494;
	static final int kResRepositoryMgrForProjInitOK = 403495;
	static final int kResRepItemResourceRefreshError = 403496;
	static final int kResRepMissingDataset = 403497;
	/**
	 * 403498 is free, between kResRepMissingDataset at 403497 and this parameter message. From
	 * 403499 the run continues without a gap to 403507.
	 */
	static final int kResRepItemParameterNotExists = 403499;
	static final int kResRepMalformedWorkspaceId = 403500;
	static final int kResRepUnsupportedRequest = 403501;
	static final int kResRepErrorParsingWorkspaceFile = 403502;
	static final int kResRepErrorLogMessageParsingWorkspaceFile = 403503;
	static final int kResRepWorkspaceWithARWriterNotExist = 403504;
	static final int kResServiceUrlsNotUpdated = 403505;
	static final int kResRepPublishDVWorkspaceNoDatasetInfo = 403506;
	/**
	 * 403507 is the last ID in the repository run.
	 */
	static final int kResRepUnableGetNumWorkspaces = 403507;

	// FileSystemRepositoryManager
	static final int kResRepFileSysHomeNotDirectory = 404401;
	static final int kResRepFileSysUnknownItemType = 404402;
	static final int kResRepFileSysNotAbleReceiveItem = 404403;
	static final int kResRepFileSysNotAbleReceiveResource = 404404;
	/**
	 * The names change from kResRepFileSys to kResFileSys here, but the numbers keep going from
	 * 404405 to 404408. The file-system group is one run of eight.
	 */
	static final int kResFileSysCouldNotDelete = 404405;
	static final int kResFileSysClosingFileStreamError = 404406;
	static final int kResFileSysClosingChannelError = 404407;
	static final int kResFileSysCouldNotMoveFileError = 404408;

	// TransactionManager
	static final int kResTxMgrUnableToInitialize = 404607;
	/**
	 * 404608, 404609, 404611 and 404612 are unused in this run.
	 */
	static final int kResTxMgrTranslationSubmitted = 404610;
	/**
	 * Also named INFO_USER_CANCELLED_JOB_404613 in the closing block. The child-job message on the
	 * next line is also named INFO_PARENT_JOB_ABORTED_404614.
	 */
	static final int kResTxMgrJobCancelled = 404613;
	static final int kResTxMgrJobChildJobCancelled = 404614;
	static final int kResTxMgrInvalidArguments = 404615;
	static final int kResTxMgrUnsupportedCommand = 404616;
	/**
	 * No constant here takes 404617 to 404621. From 404622 every number up to 404642 is taken.
	 */
	static final int kResTxMgrExceededTTC = 404622;
	static final int kResTxMgrExceededTTL = 404623;
	static final int kResTxMgrUnableToEncrypt = 404624;
	static final int kResTxMgrQueueNodeExist = 404625;
	static final int kResTxMgrQueueNodeNotExist = 404626;
	static final int kResTxMgrUnableGetNumberQueueNodes = 404627;
	/**
	 * Also named WARN_UNABLE_TO_CANCEL_JOB_404628 in the closing block. Both names hold one int.
	 */
	static final int kResTxMgrAlreadyRemovedFromJobRouter = 404628;
	static final int kResTxMgrHostNotSpecified = 404629;
	static final int kResTxMgrIllegalPort = 404630;
	static final int kResTxMgrUnknownHost = 404631;
	static final int kResTxMgrInvalidPort = 404632;
	/**
	 * 404633 to 404636 each have a second name in the closing block, from
	 * INFO_WAITING_ON_ENGINE_MANAGER_TO_INITIALIZE_404633 to WARN_JOB_QUEUED_WITH_PRIORITY_404636.
	 */
	static final int kResTxMgrEngineMgrInitializing = 404633;
	static final int kResTxMgrEngineMgrInitialized = 404634;
	static final int kResTxMgrEngineMgrInitFailed = 404635;
	static final int kResTxMgrJobPriorityNoLongerSupported = 404636;
	/**
	 * 404637 to 404639 likewise have closing-block names: INFO_NODE_NOT_READY_404637,
	 * INFO_FAILED_LIVENESS_CHECK_404638 and ERROR_FAILED_TO_PING_CORE_404639. 404640 and 404641
	 * below have none.
	 */
	static final int kResTxMgrNotReady = 404637;
	static final int kResTxMgrComponentUnavailable = 404638;
	static final int kResTxMgrHealthStatusUnavailable = 404639;
	static final int kResTxMgrHealthCheckError = 404640;
	static final int kResTxMgrJobCrash = 404641;
	/**
	 * Also named INFO_HEALTH_CHECK_DISABLED_404642 in the closing block. This is the highest
	 * number in the TransactionManager run.
	 */
	static final int kResTxMgrHealthCheckDisabled = 404642;

	// Login
	static final int kResCannotCreateLoginContext = 405001;
	static final int kResAuthenticationFailed = 405002;
	static final int kResLogoutFailed = 405003;
	/**
	 * 405004 is free, between kResLogoutFailed at 405003 and this message at 405005.
	 */
	static final int kResCannotLoginWithInternalSuperUser = 405005;
	/**
	 * Declared without modifiers, but every interface field is public, static and final.
	 * MSG_405001 is therefore a compile-time constant equal to kResCannotCreateLoginContext. The
	 * next three MSG_ names match the next three kRes names the same way.
	 */
	int MSG_405001 = 405001;
	int MSG_405002 = 405002;
	int MSG_405003 = 405003;
	/**
	 * Java rejects two case labels with the same value in one switch. A switch over message IDs
	 * can use MSG_405005 or kResCannotLoginWithInternalSuperUser, but not both.
	 */
	int MSG_405005 = 405005;

	// Init
	static final int kResRepMgrInitFailed = 405401;
	/**
	 * 405402 is free. Here the failed message, 405403, comes before the OK message, 405404. Most
	 * other init pairs in this group put OK first and Failed one higher, for example 405407 and
	 * 405408, so adding one does not always find an ID's partner.
	 */
	static final int kResTxMgrInitFailed = 405403;
	static final int kResTxMgrInitOK = 405404;
	/**
	 * 405405 and 405406 are free, between kResTxMgrInitOK at 405404 and this provider message at
	 * 405407.
	 */
	static final int kResAuthenticationProviderInitOK = 405407;
	static final int kResAuthenticationProviderInitFailed = 405408;
	static final int kResAuthorizationProviderInitOK = 405409;
	/**
	 * 405410 is free, between kResAuthorizationProviderInitOK at 405409 and the log-manager pair
	 * at 405411 and 405412.
	 */
	static final int kResLogMgrInitOK = 405411;
	static final int kResLogMgrInitFailed = 405412;
	/**
	 * 405413 is free. The scheduler OK message at 405414 has no Failed partner at 405415, because
	 * that number is kResRepositoryDispatcherInitOK.
	 */
	static final int kResSchedMgrInitOK = 405414;
	static final int kResRepositoryDispatcherInitOK = 405415;
	static final int kResRepositoryDispatcherInitFailed = 405416;
	static final int kResSecurityDispatcherInitOK = 405417;
	static final int kResSecurityDispatcherInitFailed = 405418;
	static final int kResMgrInitOK = 405419;
	static final int kResMgrInitFailed = 405420;
	static final int kResNameConnectionDispatcherInitOK = 405421;
	static final int kResNameConnectionDispatcherInitFailed = 405422;
	/**
	 * The startup messages take 405423 to 405430 in a row, between the dispatcher pair ending at
	 * 405422 and the licensing pair starting at 405431.
	 */
	static final int kResServerStartupEventSent = 405423;
	static final int kResServerStartupThreadStarted = 405424;
	static final int kResServerStartupUnableToGetStatus = 405425;
	static final int kResServerStartupReady = 405426;
	static final int kResServerStartUnableToConnectToProcess = 405427;
	static final int kResServerStartConnectToProcess = 405428;
	static final int kResServerStartConnectToProcessFail = 405429;
	static final int kResServerStartupThreadFinished = 405430;
	static final int kResLicensingDispatcherInitOK = 405431;
	static final int kResLicensingDispatcherInitFailed = 405432;
	static final int kResTxDispatcherInitOK = 405433;
	static final int kResTxDispatcherInitFailed = 405434;
	static final int kResInvalidVersionInfo = 405435;
	/**
	 * The PAYG pair at 405436 and 405437 starts on an even number. The odd-OK pattern of the
	 * dispatcher pairs around it therefore does not hold here.
	 */
	static final int kResPAYGLicenseMgrInitOK = 405436;
	static final int kResPAYGLicenseMgrInitFailed = 405437;
	static final int kResPAYGOfflineLicenseConfig = 405438;
	static final int kResActivePeriodDispatcherInitOK = 405439;
	static final int kResActivePeriodDispatcherInitFailed = 405440;
	static final int kResPackageDispatcherInitOK = 405441;
	static final int kResPackageDispatcherInitFailed = 405442;

	// SDLoggerProxy
	static final int kResMsgLogInitFailed = 401803;

	// FMEServer
	static final int kResInvalidRootPath = 401808;
	/**
	 * 401807 is free. These two path messages sit just above the config messages at 401805 and
	 * 401806.
	 */
	static final int kResInvalidServerPath = 401809;
	/**
	 * The server run 401825 to 401828 is spread over this group, with 401926, 401810 and 401906
	 * declared between its members.
	 */
	static final int kResServerInitFailed = 401825;
	/**
	 * 401926 belongs among the 40192x config IDs by number, not the 401825 to 401828 server run
	 * beside it.
	 */
	static final int kResServerVersionInfo = 401926;
	static final int kResServerStartup = 401826;
	static final int kResServerRunning = 401827;

	/**
	 * 401810 is lower than all of the 401825 to 401828 server IDs above it.
	 */
	static final int kResRequestHandlerInitFailed = 401810;
	/**
	 * 401906 follows the four config headers 401902 to 401905 by number.
	 */
	static final int kResRequestHandlerThreadStarted = 401906;
	static final int kResServerShutdown = 401828;

	// Communication
	static final int kResSetupCommsException = 401883;
	static final int kResOpenSelectorFailed = 401829;
	static final int kResOpenSSCFailed = 401830;
	static final int kResAcceptedClientConnection = 401831;
	static final int kResAcceptClientConnectionFailed = 401832;
	/**
	 * 401833 is free, between kResAcceptClientConnectionFailed at 401832 and this decode message
	 * at 401834.
	 */
	static final int kResClientRequestDecodeError = 401834;
	static final int kResClientRequestIOException = 401835;
	static final int kResInvalidMsgSize = 401836;
	static final int kResIOExceptionEngineRegistration = 401837;

	/**
	 * These three take 401865 to 401867, inside the engine numbering between
	 * kResFmeEngineConnectionAccepted and kResFmeEngineSendingRequest.
	 */
	static final int kResResponseMsgEncodeError = 401865;
	static final int kResResponseMsgWriteError = 401866;
	static final int kResProcessMonitorConnectionLost = 401867;

	/**
	 * 401850 sits between the 40184x engine IDs and 401851.
	 */
	static final int kResUnhandledException = 401850;

	/**
	 * Also named ERR_VALIDATE_TRANSLATION_REQUEST_PROTOCOL_401897 in the closing block, with the
	 * same value.
	 */
	static final int kResErrorDuringJobRequest = 401897;
	static final int kResInvalidRequestType = 401879;
	/**
	 * 401898 is free, between kResErrorDuringJobRequest at 401897 and this message at 401899.
	 */
	static final int kResIncompleteFMEServerClientRequest = 401899;
	/**
	 * 401943 is free. This message takes 401944, and 401945 to 401947 follow on the next lines.
	 */
	static final int kResSessionPropDoesNotExist = 401944;
	static final int kResInvalidLogPath = 401945;
	static final int kResRequestHandlerTerminated = 401946;
	static final int kResErrorJobsPaused = 401947;

	// Debug logging
	static final int kResDebugLoggingEnabled = 401948;
	/**
	 * The debug pair 401948 and 401949 fills the two numbers between kResErrorJobsPaused at 401947
	 * and kResFmeEngineRegistering at 401950.
	 */
	static final int kResDebugLoggingDisabled = 401949;

	// LicensingManager
	static final int kResLicensingInitOK = 401960;
	static final int kResLicensingInitFailed = 401961;
	static final int kResFailedLicenseFileLoad = 401962;
	static final int kResSucceededLicenseFileLoad = 401963;

	static final int kResCrcSecurityBadCrcCode = 401964;
	static final int kResCrcSecurityNoLicenseType = 401965;
	static final int kResCrcSecurityNoMachineCode = 401966;
	static final int kResCrcSecurityNoExpiryDate = 401967;
	static final int kResCrcSecurityFileNotFound = 401968;
	static final int kResCrcSecurityIncompleteFile = 401969;
	static final int kResSecurityNotLicensed = 401970;
	static final int kResSecurityExpired = 401971;
	static final int kResLicensingReportEngines = 401972;

	/**
	 * 401928 and 401929 fill the gap between 401926 and 401930.
	 */
	static final int kResInvalidJobQueue = 401928;
	/**
	 * 401929 is one below kResFmeEngineRestartTryFailed at 401930, and 401927 below it is free.
	 */
	static final int kResServerShutdownInitiated = 401929;

	// Request handling
	static final int kResRequestHandlerUnhandledException = 406001;
	/**
	 * 406002 and 406003 are free, between kResRequestHandlerUnhandledException at 406001 and this
	 * message at 406004.
	 */
	static final int kResReadingRequestRuntimeException = 406004;
	static final int kResIOExceptionSubscriberRegistration = 406005;
	static final int kResIOExceptionPublisherRegistration = 406006;
	static final int kResRejectedExecutionException = 406007;

	// ClientRequestHandler
	static final int kResRequestHandlerStartup = 402201;
	/**
	 * 402201 and 402202 are the only 4022xx numbers in this interface.
	 */
	static final int kResRequestHandlerShutdown = 402202;

	// Job results
	static final int kResJobPulledFromResultQueue = 406202;
	/**
	 * 406201 is free. The job-result messages take 406202 to 406205.
	 */
	static final int kResFailedToWriteResponse = 406203;
	static final int kResUnableDeliverResults = 406204;
	static final int kResInsufficientJobInfo = 406205;

	// Scheduler
	static final int kResInternalSchedulerError = 406401;
	static final int kResUnsupportedSchedulerRequest = 406402;
	static final int kResInternalSchedulerStarting = 406403;
	static final int kResInternalSchedulerStarted = 406404;
	static final int kResInternalSchedulerShuttingDown = 406405;
	static final int kResInternalSchedulerShutdown = 406406;
	/**
	 * 406407 is unused between 406406 and 406408.
	 */
	static final int kResUnableGetNumberTasks = 406408;
	static final int kResSubmittingJob = 406409;
	static final int kResJobSubmitted = 406410;
	static final int kResJobSubmissionFailed = 406411;
	/**
	 * 406412 is free, between kResJobSubmissionFailed at 406411 and this message at 406413.
	 */
	static final int kResDisablingScheduledTask = 406413;
	static final int kResSchedulingCronTask = 406414;
	static final int kResSchedulingDateIntervalTask = 406415;
	static final int kResSchedulingTask = 406416;
	static final int kResSchedulerShutdown = 406417;
	static final int kResScheduleTaskExists = 406418;
	static final int kResScheduleTaskInvalidTime = 406419;
	static final int kResScheduleTaskDoestNotExist = 406420;
	/**
	 * 406421 and 406422 are unused here.
	 */
	static final int kResScheduleDispatcherInitFailed = 406423;
	static final int kResUnableToEncryptScheduleProp = 406424;
	static final int kResScheduleFailedToRemoveTask = 406425;
	static final int kResScheduleFailedToRemoveTaskSecurity = 406426;
	static final int kResJobSubmissionGenError = 406427;
	static final int kResInitDbStorage = 406428;
	static final int kResInvalidCronExpression = 406429;
	static final int kResRemovingScheduleTask = 406430;
	static final int kResRemovingAllScheduleTasks = 406431;
	static final int kResTriggerMisfired = 406432;
	static final int kResSchedulerInitFailed = 406433;
	static final int kResSchedulerInStandbyMode = 406434;
	static final int kResUnableLoadSchedulerProps = 406435;
	static final int kResSchedulerPropertiesHeader = 406436;
	static final int kResSchedulerInvalidDbType = 406437;
	static final int kResUnableGetNumTaskCategories = 406438;
	static final int kResErrorWhileTriggering = 406439;
	static final int kResScheduledJobSkipped = 406440;
	static final int kResErrorIncludeAutomationFilter = 406441;
	static final int kResSchedMissingRunRepoPermission = 406442;
	static final int kResScheduleInvalidStartEndRange = 406443;
	static final int kResScheduleInvalidInterval = 406444;
	static final int kResScheduleInvalidTaskLimit = 406445;
	static final int kResScheduleTriggerFired = 406446;
	/**
	 * Every number from 406423 to this one, 406447, is taken.
	 */
	static final int kResScheduleTaskInvalidId = 406447;

	// Subscribers and notifications
	static final int kResConfigSubscriberParamsHeader = 407001;
	/**
	 * 407002 is unused after the 407001 header.
	 */
	static final int kResRegistrationReadError = 407003;
	static final int kResAcceptRegistrationError = 407004;
	static final int kResAcceptedRegistrationConnect = 407005;
	static final int kResProcessOpenSSCFailed = 407006;
	static final int kResTransactionPortBound = 407007;
	static final int kResRegistrationError = 407008;
	static final int kResRegistrationAcknowledged = 407009;
	static final int kResSetCharsetException = 407010;
	/**
	 * 407011 is free, between kResSetCharsetException at 407010 and this message at 407012.
	 */
	static final int kResAcceptTransactionError = 407012;
	static final int kResMsgEncodeError = 407013;
	static final int kResResponseLengthInvalid = 407014;
	static final int kResNoLengthReturned = 407015;
	static final int kResMsgDecodeError = 407016;
	static final int kResReadError = 407017;
	static final int kResProcessReadingRequestRuntimeException = 407018;
	static final int kResDisconnected = 407019;
	static final int kResSendingRequest = 407020;
	static final int kResSubscriberRequest = 407021;
	static final int kResSendRequestFailed = 407022;
	static final int kResWaitForResult = 407023;
	static final int kResWaitForResultFailed = 407024;
	static final int kResSubscriberConfigParamMissing = 407025;
	static final int kResSubscriberConfigParamNumericValue = 407026;
	static final int kResSubscriberThreadStarted = 407027;
	static final int kResStoppedOldThread = 407028;
	/**
	 * Here the using-default form is four above the plain form, 407025 and 407029. The config pair
	 * 401805 and 401881 is 76 apart, so no fixed offset links a message to its using-default form.
	 */
	static final int kResSubscriberConfigParamMissingUsingDefault = 407029;
	static final int kResSubscriberConfigBadConfigParamPortPoolString = 407030;

	/**
	 * 407031, 407032 and 407034 are unused before this.
	 */
	static final int kResUnableGetNumTopics = 407033;
	static final int kResTopicNotExist = 407035;
	static final int kResUnableUpdateTopicWithName = 407036;
	/**
	 * No constant here takes 407037 to 407041, so the configuration messages start at 407042 after
	 * the topic messages.
	 */
	static final int kResConfigNotExist = 407042;
	static final int kResUnableGetNumConfigs = 407043;
	/**
	 * 407044 and 407045 are free, between the configuration count at 407043 and this update
	 * message at 407046.
	 */
	static final int kResUnableUpdateConfigWithName = 407046;
	/**
	 * No constant here takes 407047 to 407050, so the subscriber messages start at 407051.
	 */
	static final int kResUnableGetNumSubscribers = 407051;
	/**
	 * 407052 and 407053 are free, between the subscriber count at 407051 and this message at
	 * 407054.
	 */
	static final int kResSubscriberNotExist = 407054;
	static final int kResUnableUpdateSubscriberWithName = 407055;
	/**
	 * 407056 to 407058 are free, between kResUnableUpdateSubscriberWithName at 407055 and this
	 * message at 407059.
	 */
	static final int kResSubscriberConfigNotExist = 407059;

	/**
	 * 407060 and 407061 are free, so this message at 407062 follows a two-number break.
	 */
	static final int kResAttemptingRegistrationConnect = 407062;
	/**
	 * 407063 is free, between the registration-connect message at 407062 and this one at 407064.
	 */
	static final int kResPluginIncompleteResponse = 407064;
	static final int kResPluginResponse = 407065;
	static final int kResAcceptAttemptsExceeded = 407066;
	static final int kResSubscriberMaxNotificationSuccessesReached = 407067;
	static final int kResSubscriberMaxNotificationFailuresReached = 407068;
	static final int kResConfigNotificationManagerParamsHeader = 407069;
	/**
	 * 407070 and 407071 are free, between the notification-manager header at 407069 and this init
	 * message at 407072.
	 */
	static final int kResSubscriberManagerInitFailed = 407072;
	static final int kResNotificationManagerInitFailed = 407073;
	static final int kResNotificationDispatcherInitFailed = 407074;
	static final int kResSubscriberProcessNotFoundPartial = 407075;
	/**
	 * 407076 is free. The stop and start messages for the subscriber processes are adjacent at
	 * 407077 and 407078.
	 */
	static final int kResSubscriberProcessesStopFailed = 407077;
	static final int kResSubscriberProcessesStartFailed = 407078;
	static final int kResUnableToEncryptSubscriptionProp = 407079;
	/**
	 * The topic and subscription already-exists messages are adjacent, 407080 and 407081.
	 */
	static final int kResTopicAlreadyExists = 407080;
	static final int kResSubscriptionAlreadyExists = 407081;

	static final int kResLocalizedSubscriberConfigFound = 407082;
	static final int kResLocalizedNotificationConfigFound = 407083;

	/**
	 * 407084 and 407085 are free. Add and remove publication take 407086 and 407087.
	 */
	static final int kResAddPublication = 407086;
	static final int kResRemovePublication = 407087;

	/**
	 * 407088 to 407090 are free. Disable and enable take 407091 and 407092.
	 */
	static final int kResDisablePublications = 407091;
	static final int kResEnablePublications = 407092;

	static final int kResPublisherShutdown = 407093;
	/**
	 * 407094 is free, between kResPublisherShutdown at 407093 and this refresh message at 407095.
	 */
	static final int kResRefreshProxyConfig = 407095;

	/**
	 * This OK message is 407096, 22 above kResNotificationDispatcherInitFailed at 407074.
	 */
	static final int kResNotificationDispatcherInitOK = 407096;
	static final int kResNotificationMgrForProjInitOK = 407097;

	static final int kResErrorSendingNotification = 407098;
	static final int kResErrorInvalidNotification = 407099;
	/**
	 * 407100 is the highest number in this group.
	 */
	static final int kResNotificationRequestNotFound = 407100;

	// ActiveDirectoryClient information
	static final int kResADConnectingToServer = 408001;
	/**
	 * The directory-client run starts at 408001. 408005, 408006, 408018 to 408026, 408059 and
	 * 408063 are unused in it.
	 */
	static final int kResADConnected = 408002;
	static final int kResADFailedToConnect = 408003;
	static final int kResADDefaultNamingContext = 408004;
	static final int kResADAuthenticatingUser = 408007;
	static final int kResADAuthenticationSucceeded = 408008;
	static final int kResADFailedToAuthenticate = 408009;
	static final int kResADExceptionThrown = 408010;
	/**
	 * The kResLM names share one run with the kResAD names: 408011 to 408016 here, 408041 further
	 * on, and 408090 to 408096 near the end.
	 */
	static final int kResLMAuthenticatingUser = 408011;
	static final int kResLMAuthenticationSucceeded = 408012;
	static final int kResLMFailedToAuthenticate = 408013;
	static final int kResLMAddedPrincipal = 408014;
	static final int kResLMAddedPublicCredentials = 408015;
	static final int kResLMAuthenticatingToken = 408016;
	static final int kResADNoServersSpecified = 408017;
	static final int kResADUsingSslSocket = 408027;
	static final int kResADFailedToInitializeSslSocket = 408028;
	static final int kResADSupportedSaslMechanism = 408029;
	static final int kResADNoSaslMechanismSpecified = 408030;
	static final int kResADSaslMechanismNotSupportedByServer = 408031;
	static final int kResADUsingSasl = 408032;
	static final int kResADConnectingToServerUsingDns = 408033;
	static final int kResADUnspecifiedKdcAddress = 408034;
	static final int kResADUnspecifiedRealm = 408035;
	static final int kResADInvalidSaslConfiguration = 408036;
	static final int kResADUsingConnectedAddressForKdcAddress = 408037;
	static final int kResADUsingConnectedAddressForRealm = 408038;
	static final int kResADAuthenticatingUserUsingSasl = 408039;
	static final int kResADNotUsingSasl = 408040;
	static final int kResLMAuthenticatingSsoCredential = 408041;
	static final int kResADInvalidSsoConfiguration = 408042;
	static final int kResADUsingSso = 408043;
	static final int kResADNotUsingSso = 408044;
	static final int kResADSsoFailedToProvideServerCredential = 408045;
	static final int kResADSsoFailedToCreateSpnegoOid = 408046;
	static final int kResADSsoNtlmsspTokenDetected = 408047;
	static final int kResADSsoGssDefectiveToken = 408048;
	static final int kResADSsoCreatingServerCredential = 408049;
	static final int kResADSsoCreatedServerCredential = 408050;
	static final int kResADSsoFailedToPreauthenticate = 408051;
	static final int kResADSsoFailedToCreateServerCredential = 408052;
	static final int kResADSsoGssFailure = 408053;
	static final int kResADSsoUsedWhenDisabled = 408054;
	static final int kResADSsoInvalidClientToken = 408055;
	static final int kResADSsoAuthenticationInProgress = 408056;
	static final int kResADSsoEstablishedContext = 408057;
	static final int kResADSsoFailedToEstablishContext = 408058;
	static final int kResADConnectionPoolConnected = 408060;
	static final int kResADFindingServersUsingDns = 408061;
	static final int kResADFoundServersUsingDns = 408062;
	static final int kResADSkippingVerifySslCertificates = 408064;
	static final int kResADActiveDirectoryDetected = 408065;
	static final int kResADUsingNameAttribute = 408066;
	static final int kResADUsingFullNameAttribute = 408067;
	static final int kResADUsingGroupAttribute = 408068;
	/**
	 * The kResLdap names at 408069 to 408072 are numbered inside the same run as the kResAD names
	 * around them.
	 */
	static final int kResLdapGeneralError = 408069;
	/**
	 * The trailing digits are part of the constant name as declared. The value is still the next
	 * number in the run, 408070.
	 */
	static final int kResLdapConnectError_91 = 408070;
	static final int kResLdapInvalidCredentials_49 = 408071;
	static final int kResLdapNotReady = 408072;
	static final int kResADUsingEmailAttribute = 408073;
	static final int kResADPerformGroupSearch = 408074;
	static final int kResADSucceededGroupSearch = 408075;
	static final int kResADPerformUserSearch = 408076;
	static final int kResADSucceededUserSearch = 408077;
	static final int kResADRefreshing = 408078;
	static final int kResADFinishedRefresh = 408079;
	static final int kResADPerformUserLookup = 408080;
	static final int kResADPerformGroupLookup = 408081;
	static final int kResADPerformSearchWithFilter = 408082;
	static final int kResADPerformSearchWithNoFilter = 408083;
	static final int kResADSynchronizingRole = 408084;
	static final int kResADPerformSearchWithAnrFilter = 408085;
	/**
	 * Spelled kResAd with a lower-case d, unlike the kResAD names above. Java names are
	 * case-sensitive, so the four kResAd names at 408086 to 408089 must be referenced with that
	 * spelling.
	 */
	static final int kResAdPerformSearchWithRanges = 408086;
	static final int kResAdErrorDuringSearchWithRanges = 408087;
	static final int kResAdUpdatingLdapAuthenticationId = 408088;
	static final int kResAdInvalidSyntaxForRedundantServers = 408089;
	static final int kResLMLoginFailed = 408090;
	static final int kResLMAccountDisabled = 408091;
	static final int kResLMTokenDisabled = 408092;
	static final int kResLMUserPasswordUpgraded = 408093;
	static final int kResLMPasswordExpired = 408094;
	static final int kResLMPasswordModifiedDateNotRetrieved = 408095;
	static final int kResLMPasswordChangeNeeded = 408096;

	// ActiveDirectoryClientManager related IDs
	static final int kResADDetectedDnChange = 408097;
	/**
	 * The ActiveDirectoryClientManager messages carry on from 408096 with no break. The two
	 * headings share one run that ends at 408104.
	 */
	static final int kResADCannotFindDn = 408098;
	static final int kResADUsingUserClass = 408099;
	static final int kResADUsingGroupClass = 408100;
	static final int kResADUsingMemberOfAttribute = 408101;
	static final int kResADQueriedRootDse = 408102;
	/**
	 * This message sits inside the same 4081xx run, at 408103, although its name has no AD part.
	 */
	static final int kResUnableToEncryptAzureSecret = 408103;
	static final int kResADUsingSimpleSearch = 408104;

	// Publishers and relay
	static final int kResUnableGetNumPublishers = 408201;
	static final int kResPublisherNotExist = 408202;
	static final int kResUnableUpdatePublisherWithName = 408203;
	static final int kResPublisherConfigNotExist = 408204;

	/**
	 * 408205 and 408211 are unused in the publisher run.
	 */
	static final int kResDuplicatePublicationPropValue = 408206;
	/**
	 * The three init-failed messages take 408207 to 408209, while the two OK messages take 408219
	 * and 408220 at the end of the group.
	 */
	static final int kResPublisherManagerInitFailed = 408207;
	static final int kResRelayManagerInitFailed = 408208;
	static final int kResRelayDispatcherInitFailed = 408209;
	static final int kResPublisherProcessNotFoundPartial = 408210;
	static final int kResPublisherProcessesStopFailed = 408212;
	static final int kResPublisherProcessesStartFailed = 408213;
	static final int kResUnableToEncryptPublicationProp = 408214;
	static final int kResPublicationAlreadyExists = 408215;

	static final int kResLocalizedPublisherConfigFound = 408216;

	static final int kResPublisherNodeStartAllPublishers = 408217;
	static final int kResPublisherNodeStopAllPublishers = 408218;
	static final int kResRelayDispatcherInitOK = 408219;
	static final int kResRelayMgrForProjInitOK = 408220;

	// Result IDs for the MigrationManager
	static final int kResMigMissingServerVersionInfo = 408401;
	static final int kResMigImportingPackage = 408402;
	static final int kResMigManagerInitFailed = 408403;
	static final int kResMigManagerUnsupportedRequest = 408404;
	static final int kResMigLoadedUpgraderFile = 408405;
	static final int kResMigPackageMissingSchemaVersion = 408406;
	static final int kResMigUnableToUpgradeToLatest = 408407;
	static final int kResMigExportingPackage = 408408;
	static final int kResMigJobNotExist = 408409;
	static final int kResMigErrorNotSuperuser = 408410;

	/**
	 * The config IDs 408411 and 408413 share the 4084xx run with the migration IDs around them.
	 */
	static final int kResConfInitFailed = 408411;
	static final int kResMigUnableToDecodeFilterString = 408412;
	static final int kResConfDispatcherInitFailed = 408413;

	// CONF Service
	static final int kResConfFmeServerMissingFile = 408414;
	static final int kResConfFmeServerUnableWriteFile = 408415;
	/**
	 * The CONF Service messages take 408414 to 408416, and the migration messages resume at
	 * 408417.
	 */
	static final int kResConfInvalidServiceURL = 408416;

	static final int kResMigSharedResourceDoesNotExist = 408417;
	/**
	 * 408418 and 408419 are unused between 408417 and 408420.
	 */
	static final int kResMigShutdownWaitingForJob = 408420;
	static final int kResMigJobAlreadyRunning = 408421;
	static final int kResMigErrorWhileRunningJob = 408422;
	static final int kResMigFailedToSendNotification = 408423;
	static final int kResMigSuccessfullyImportedPackage = 408424;
	static final int kResMigSuccessfullyExportedPackage = 408425;
	static final int kResMigInvalidSharedResourcePath = 408426;
	static final int kResMigMissingSharedResourceFile = 408427;
	static final int kResConfInstallerInitFailed = 408428;
	/**
	 * 408429 is unused between 408428 and 408430.
	 */
	static final int kResMigInvalidSharedResource = 408430;
	static final int kResMigUserNotAllowedPauseNotifications = 408431;

	static final int kResMigJobLogNotExist = 408432;
	static final int kResMigCannotDeleteJobNotComplete = 408433;

	static final int kResMigSystemBackup = 408434;
	static final int kResMigSystemRestore = 408435;
	static final int kResMigProjectExport = 408436;
	static final int kResMigProjectImport = 408437;
	static final int kResMigJobNotCompleteByNode = 408438;
	static final int kResMigNodeFailedToCompleteJob = 408439;
	static final int kResMigNodeExpired = 408440;
	/**
	 * 408441 is a conf number placed among the migration messages 408438 to 408443.
	 */
	static final int kResConfPropNotExist = 408441;
	static final int kResMigNodeFailedToCompleteEncChangeOp = 408442;
	static final int kResMigEncKeyChangeAlreadyRunning = 408443;

	/**
	 * 408444 and 408445 are conf messages again. kResConfManagerInitFailed at 408444 and
	 * kResConfInitFailed at 408411 are separate numbers.
	 */
	static final int kResConfManagerInitFailed = 408444;
	static final int kResConfSystemEmailPropertiesNotExist = 408445;
	static final int kResMigUnableToExtractImportPackage = 408446;

	// Migration Mgr
	static final int kResMigHandlerInitFailed = 408447;
	static final int kResMigHandlerInitOK = 408448;
	static final int kResMigManagerInitOK = 408449;
	/**
	 * kResConfDispatcherInitOK at 408450 and kResConfDispatcherInitFailed at 408413 are 37 apart.
	 */
	static final int kResConfDispatcherInitOK = 408450;

	static final int kResMigLogCouldNotParsePackage = 408451;
	static final int kResMigImportNotFound = 408452;
	static final int kResMigActionSkippedDryRun = 408453;
	static final int kResMigCouldNotDeletePackage = 408454;
	static final int kResMigErrorDeletingPackage = 408455;
	static final int kResMigItemNotSelected = 408456;
	static final int kResMigItemTypeNotSelectable = 408457;
	static final int kResMigItemTypeInvalid = 408458;
	/**
	 * 408459 closes this run. Every number from 408430 to here is taken.
	 */
	static final int kResMigImportRequestInvalid = 408459;

	// Result IDs for the ConnectionServer
	static final int kResWSListenPort = 408501;

	// ConnectionServer Messaging channel
	static final int kResWSDownstreamException = 408505;
	/**
	 * 408502 to 408504 are unused between the listen port ID and 408505.
	 */
	static final int kResWSChannelOpen = 408506;
	static final int kResWSCloseStream = 408507;
	static final int kResWSRemoveChannelFromStream = 408508;
	static final int kResWSMessageRecv = 408509;
	static final int kResWSUnsupportedReq = 408510;
	static final int kResWSChannelClosed = 408511;
	static final int kResWSOpenChannelAddNewStream = 408512;
	static final int kResWSOpenChannelAddExistStream = 408513;
	static final int kResWSOpenChannelAlreadyInStream = 408514;
	/**
	 * The four open-channel messages take 408512 to 408515 in a row.
	 */
	static final int kResWSOpenChannelMissingStreamID = 408515;

	/**
	 * 408516 is unused here.
	 */
	static final int kResWSSendSuccessful = 408517;
	static final int kResWSSendMsgMissing = 408518;
	static final int kResWSSendChannelIgnored = 408519;

	/**
	 * 408520 and 408521 are unused here.
	 */
	static final int kResWSConfigSSLContext = 408522;
	static final int kResWSSuspendWriting = 408523;

	// Result IDs for shared resources
	static final int kResMPUnsupportedSharedResourceRequest = 408601;
	static final int kResMPConfiguredFileSharedResource = 408602;
	static final int kResMPIllegalPath = 408603;
	static final int kResMPException = 408604;
	static final int kResMPSrcDestException = 408605;
	static final int kResMPListException = 408606;
	static final int kResMPGetFileInfoException = 408607;
	static final int kResMPCopyException = 408608;
	static final int kResMPMoveException = 408609;
	static final int kResMPMakeException = 408610;
	static final int kResMPDeleteException = 408611;
	static final int kResMPInitFailed = 408612;
	static final int kResMPBetweenSRError = 408613;
	static final int kResMPConfiguredS3SharedResource = 408614;
	static final int kResMPUploadFileException = 408615;
	static final int kResMPDoesNotExist = 408616;
	static final int kResMPDownloadFileException = 408617;
	static final int kResMPGenerateUrlFileResourceException = 408618;
	static final int kResMPGenerateUrlFolderException = 408619;
	static final int kResMPUnableToLoadAllConfigResources = 408620;
	static final int kResMPDeleteRootException = 408621;
	static final int kResMPInvalidDestSubFolder = 408622;
	/**
	 * This name and the next have no MP part, but they still take 408623 and 408624 inside the
	 * shared-resource run.
	 */
	static final int kResUnableToEncryptMPProp = 408623;
	static final int kResUnableAccessFile = 408624;
	static final int kResMPModifyFileConnException = 408625;
	static final int kResMPInvalidNetworkFolder = 408626;
	static final int kResMPUnknownType = 408627;
	static final int kResMPAlreadyExist = 408628;
	static final int kResMPUnableUpdateSR = 408629;
	static final int kResMPCannotGetNumSR = 408630;
	static final int kResMPPathNotExist = 408631;
	static final int kResMPPathNotVerified = 408632;
	static final int kResMPNotUpdatable = 408633;
	static final int kResMPInvalidSrcSubFolder = 408634;
	static final int kResMPDisabledType = 408635;
	/**
	 * Every number from 408601 to this one, 408636, is taken.
	 */
	static final int kResMPUnableActionSR = 408636;

	/**
	 * The S3 IDs start at 408651, leaving 408637 to 408650 unused after the shared-resource run.
	 */
	static final int kResS3DownloadFailed = 408651;
	static final int kResS3UploadFailed = 408652;
	static final int kResS3CopyFailed = 408653;
	static final int kResS3MoveFailed = 408654;
	static final int kResS3DeleteFailed = 408655;
	static final int kResS3InvalidKey = 408656;
	static final int kResS3MakeFailed = 408657;
	static final int kResS3GetFailed = 408658;
	static final int kResS3ListFailed = 408659;
	static final int kResS3GenerateUrlMissingParam = 408660;
	static final int kResS3GenerateUrlExpiryDescription = 408661;
	static final int kResS3GenerateUrlContentTypeDescription = 408662;
	/**
	 * The S3 messages take every number from 408651 to 408663.
	 */
	static final int kResS3MissingCredentials = 408663;

	// Result IDs for the Cleanup Manager
	static final int kResStartResourceCheck = 408801;
	static final int kResFinishResourceCheck = 408802;
	static final int kResStartTriggerCleanup = 408803;
	static final int kResStartNormalCleanup = 408804;
	static final int kResFinishNormalCleanup = 408805;

	static final int kResWarnAlarmNotification = 408806;
	static final int kResCriticalAlarmNotification = 408807;
	static final int kResAlarmTriggeredAND = 408808;
	static final int kResAlarmTriggeredOR = 408809;
	static final int kResSkippedSource = 408810;
	static final int kResDectectedFree = 408811;

	/**
	 * 408812 is unused between 408811 and 408813.
	 */
	static final int kResUnknownCleanupTaskType = 408813;
	/**
	 * No kRes name takes 408814 or 408815, but the closing block declares
	 * succ_fmeCleanupWorkderDisabled_408814 and succ_fmeCleanupResourceCheckerDisabled_408815. A
	 * new kRes constant on either number would share its value with those names.
	 */
	static final int kResCleanupDispatcherInitFailed = 408816;
	static final int kResCleanupMgrInitOK = 408817;

	static final int kResCUMgrDeleteFileTaskStarting = 408818;
	static final int kResCUMgrDeleteFileTaskFinished = 408819;
	static final int kResCUMgrTaskSkipped = 408820;
	static final int kResCUMgrDeleteJobTaskStarting = 408821;
	static final int kResCUMgrDeleteJobTaskFinished = 408822;
	/**
	 * 408823 is unused before this.
	 */
	static final int kResCUMgrInvalidTaskIntervalSetting = 408824;
	static final int kResCUMgrInvalidWatchIntervalSetting = 408825;

	/**
	 * 408826 and 408827 are unused before this.
	 */
	static final int kResCUMgrDeleteFileTaskSkippedGeneral = 408828;
	static final int kResCUMgrTaskExists = 408829;
	static final int kResCUMgrTaskNotExists = 408830;
	static final int kResFailedToNotify = 408831;
	static final int kResFinishTriggerCleanup = 408832;

	/**
	 * 408833 and 408834 are unused before this.
	 */
	static final int kResCUMgrStartScheduledCleanup = 408835;
	static final int kResCUMgrStartScheduledResourceCheck = 408836;
	static final int kResCUMgrScheduledTaskError = 408837;
	static final int kResCUMgrDeleteExpiredTokenTaskStarting = 408838;
	static final int kResCUMgrDeleteExpiredTokenTaskFinished = 408839;
	/**
	 * 408840 is unused between the token-task pair and this pair.
	 */
	static final int kResCUMgrDeleteSystemEventHistoryTaskStarting = 408841;
	static final int kResCUMgrDeleteSystemEventHistoryTaskFinished = 408842;
	static final int kResCUMgrDeleteAutomationLogsTaskStarting = 408843;
	static final int kResCUMgrDeleteAutomationLogsTaskFinished = 408844;
	static final int kResCUMgrDeleteExpiredClientSessionTaskStarting = 408845;
	static final int kResCUMgrDeleteExpiredClientSessionTaskFinished = 408846;

	/**
	 * 408847 is the highest number in the cleanup group.
	 */
	static final int kResCUMgrCleanupConfigNotFound = 408847;

	// Result IDs for named connections
	static final int kResNamedConnectionMgrInitFailed = 408902;
	/**
	 * 408901 is unused. The run starts at 408902, declared just above.
	 */
	static final int kResNamedConnectionMgrConfigPropMissing = 408903;
	static final int kResNamedConnectionMgrForProjInitOK = 408904;
	static final int kResNamedConnectionMgrRetrievingAccessToken = 408905;
	static final int kResNamedConnectionMgrRefreshAuthInfo = 408906;
	static final int kResNamedConnectionMgrParseWebServiceGuiLineFailure = 408907;
	static final int kResNamedConnectionMgrLoadDbConnTypeInfoFailed = 408908;
	static final int kResNamedConnectionMgrDbConnTypeFolderNotExist = 408909;
	/**
	 * Every number from 408902 to 408910 is taken.
	 */
	static final int kResNamedConnectionMgrDbConnTypeInit = 408910;

	// LicenseMgr
	static final int kResLicMgrLicenseRequestInitialized = 409001;
	static final int kResLicMgrLicenseRequestSuccessFinished = 409002;
	/**
	 * 409003 is unused between 409002 and 409004.
	 */
	static final int kResLicMgrGetConnectionInfoFileNotFoundFailure = 409004;
	static final int kResLicMgrLicenseRequestInfoParseFailure = 409005;
	static final int kResLicMgrLicenseRequestInfoFetchFailure = 409006;
	static final int kResLicMgrUnableSetRegion = 409007;
	/**
	 * 409008 is unused before this.
	 */
	static final int kResLicMgrFetchingLicense = 409009;
	static final int kResLicMgrLicenseNotYetAvailable = 409010;
	static final int kResLicMgrLicenseInstalled = 409011;
	static final int kResLicMgrResponseError = 409012;

	static final int kResLicMgrFetchLicConnectionDetails = 409013;
	static final int kResLicMgrFetchLicRequestCode = 409014;
	static final int kResLicMgrGeneratingLicRequest = 409015;
	static final int kResLicMgrSubmittingLicRequest = 409016;
	static final int kResLicMgrFetchLicFile = 409017;
	static final int kResLicMgrLicenseRequestFailed = 409018;

	static final int kResLicMgrFetchStatusFile = 409019;
	static final int kResLicMgrStatusNotYetAvailable = 409020;
	static final int kResLicMgrFetchingStatus = 409021;
	static final int kResLicMgrStatusRequestTimedOut = 409022;

	static final int kResLicMgrUnsupportedRequest = 409023;
	static final int kResLicMgrInitFailed = 409024;
	static final int kResLicMgrReloaded = 409025;
	static final int kResLicMgrCannotGetCoreNodesForReload = 409026;
	static final int kResLicMgrReloadingLicenseOnCoreNode = 409027;
	static final int kResLicMgrErrorReloadLicenseOnCoreNode = 409028;
	static final int kResLicMgrErrorUnableToAcquireLock = 409029;

	static final int kResLicMgrCheckingLicExpiry = 409030;
	static final int kResLicMgrLicenseAboutToExpire = 409031;
	static final int kResLicMgrCannotGetLicExpSysEvent = 409032;

	static final int kResLicMgrLicenseHasExpired = 409033;

	/**
	 * The PAYG messages are not a fixed offset from their non-PAYG counterparts. Fetching
	 * connection details is 409013 and 409034, 21 apart, and generating the request is 409015 and
	 * 409035, 20 apart. Each PAYG ID must be named directly.
	 */
	static final int kResLicMgrPAYGFetchLicConnectionDetails = 409034;
	static final int kResLicMgrPAYGGeneratingLicRequest = 409035;
	static final int kResLicMgrPAYGSubmittingLicRequest = 409036;
	static final int kResLicMgrPAYGFetchStatusFile = 409037;
	static final int kResLicMgrPAYGLicenseRequestSuccessFinished = 409038;
	static final int kResLicMgrPAYGLicenseRequestFailFinished = 409039;
	static final int kResLicMgrPAYGFallbackToCachedResponse = 409040;
	static final int kResLicMgrPAYGFetchingStatus = 409041;
	static final int kResLicMgrPAYGLicenseRequestInitialized = 409042;
	static final int kResLicMgrPAYGSubmittedLicRequest = 409043;
	static final int kResLicMgrPAYGStatusNotYetAvailable = 409044;
	static final int kResLicMgrPAYGCreditsAvailable = 409045;
	static final int kResLicMgrPAYGLicenseDisabledSummary = 409046;
	static final int kResLicMgrPAYGClientInfo = 409047;
	static final int kResLicMgrPAYGLicenseRequestNotInitiated = 409048;
	static final int kResLicMgrPAYGFailedToSendRequest = 409049;
	static final int kResLicMgrPAYGDisablingLicense = 409050;
	static final int kResLicMgrPAYGExceededMaxNumLicenseUpdateError = 409051;

	static final int kResLicMgrCheckingLicLowCredit = 409052;
	static final int kResLicMgrLicCreditsHasRunOut = 409053;
	static final int kResLicMgrLicCreditsRunningLow = 409054;
	static final int kResLicMgrLicenseRefreshNoFileFound = 409055;
	static final int kResLicMgrLicenseRefreshFileFound = 409056;
	static final int kResLicMgrFileDeleteError = 409057;
	static final int kResLicMgrFileRenameError = 409058;

	static final int kResLicMgrPAYGInternetConnectionRequired = 409059;
	static final int kResLicMgrPAYGInitSupport = 409060;
	static final int kResLicMgrPAYGInitFinished = 409061;

	static final int kResLicMgrLicCreditsRunningLowLessThanOneHour = 409062;
	static final int kResLicMgrPAYGLicenseStatusSuccess = 409063;
	static final int kResLicMgrPAYGLicenseConfig = 409064;
	static final int kResLicMgrPAYGLicenseHasExpired = 409065;
	static final int kResLicMgrPAYGLicenseAboutToExpire = 409066;
	static final int kResLicMgrPAYGInvalidLicense = 409067;
	static final int kResLicMgrPAYGUploadedInvalidLicense = 409068;
	static final int kResLicMgrPAYGNoLicenseChanges = 409069;
	static final int kResLicMgrPAYGLicenseReloading = 409070;
	static final int kResLicMgrPAYGLicenseEnabled = 409071;
	static final int kResLicMgrPAYGLicenseSettingsUpdating = 409072;
	static final int kResLicMgrPAYGLicenseDisabledInvalidStandardLic = 409073;

	static final int kResLicMgrBeginAutoLicenseRefresh = 409074;
	static final int kResLicMgrFinishedAutoLicenseRefresh = 409075;

	/**
	 * Every number from 409009 up to this one, 409076, is taken.
	 */
	static final int kResLicMgrGeneralUnsupportedRequest = 409076;

	// Result IDs from 409101 - 409199 used by ProjectMgr
	static final int kResProjUnableGetNumberProjects = 409101;
	/**
	 * The stated range is 409101 to 409199. The IDs used run from 409101 to 409154, so 409155 to
	 * 409199 are unassigned in this interface.
	 */
	static final int kResProjExist = 409102;
	static final int kResProjDispatcherInitFailed = 409103;
	static final int kResProjManagerInitFailed = 409104;
	static final int kResProjManagerUnsupportedRequest = 409105;
	static final int kResProjNotExist = 409106;
	static final int kResProjRepoItemUnknownType = 409107;
	static final int kResProjCircularDependency = 409108;
	static final int kResProjSubscriptionNotExist = 409109;
	static final int kResProjPublicationNotExist = 409110;
	static final int kResProjCleanupTaskNotExist = 409111;
	static final int kResProjNamedConnNotExist = 409112;
	static final int kResProjInvalidFolderSharedResNotMigratable = 409113;
	static final int kResProjSharedResPathNotFolder = 409114;
	static final int kResProjCannotFindSharedResPath = 409115;
	static final int kResProjItemDuplicated = 409116;
	static final int kResProjUserAccountNotExist = 409117;
	static final int kResProjNameMustBeSupplied = 409118;
	static final int kResProjItemNotAccessible = 409119;
	static final int kResProjItemTypeNotAccessible = 409120;
	/**
	 * 409121 is free, between kResProjItemTypeNotAccessible at 409120 and this message at 409122.
	 */
	static final int kResProjNotAccessible = 409122;
	static final int kResProjInvalidSharedResConnType = 409123;
	static final int kResProjUserAccountRequireSuperUser = 409124;
	static final int kResProjUserRoleNotExist = 409125;
	static final int kResProjUserRoleRequireSuperUser = 409126;
	static final int kResProjCannotContainSuperUserRole = 409127;
	static final int kResProjCannotContainItself = 409128;
	static final int kResProjAutomationNotExist = 409129;
	static final int kResProjInvalidFmeHubPublisherUid = 409130;
	static final int kResProjInvalidProjectUid = 409131;
	static final int kResProjIconNotExist = 409132;
	static final int kResProjIconTooLarge = 409133;
	static final int kResProjIconNotSquare = 409134;
	static final int kResProjIconTooSmall = 409135;
	static final int kResProjIconInvalidImage = 409136;
	static final int kResProjDispatcherInitOK = 409137;
	static final int kResProjInvalidUserTokenType = 409138;
	static final int kResProjUserTokenNotExist = 409139;
	static final int kResProjUserTokenRequireSuperUser = 409140;

	/**
	 * These two init IDs share the ProjectMgr run, at 409141 and 409142.
	 */
	static final int kResCommHelperForProjInitOK = 409141;
	static final int kResFileSystemForProjInitOK = 409142;

	static final int kResProjStreamNotExist = 409143;
	static final int kResProjInvalidFolderSharedResNotMigratableUpdatable = 409144;
	static final int kResProjInvalidSharedResNotUpdatable = 409145;
	static final int kResProjAutomationAppNotExist = 409146;
	/**
	 * This name and the next use Project in full, while the rest of the group uses Proj.
	 * kResProjectDoesNotExist at 409148 is a different constant from kResProjNotExist at 409106.
	 */
	static final int kResProjectInvalidID = 409147;
	static final int kResProjectDoesNotExist = 409148;
	static final int kResProjInvalidVersion = 409149;
	static final int kResProjPackageNotExist = 409150;
	static final int kResProjDeploymentParameterNotExist = 409151;
	static final int kResProjARAppNotExist = 409152;
	static final int kResProjRepoItemNotAccessible = 409153;
	static final int kResProjSharedResourcePathNotAccessible = 409154;

	// Result IDs from 409201 - 409299 used by JobRouterMgr
	static final int kResJRTagExists = 409201;
	/**
	 * 409202, 409204, 409205, 409209, 409211 and 409212 are unused in the 409201 to 409299 range.
	 */
	static final int kResJRTagNotExist = 409203;
	static final int kResJRUnableToGetNumTags = 409206;
	static final int kResJRErrorGettingTag = 409207;
	static final int kResJRReposAlreadyAssignedTag = 409208;
	static final int kResJRUnsupportedCmd = 409210;
	static final int kResJRRefresh = 409213;
	static final int kResJRRemoveDefaultTag = 409214;
	static final int kResJRIllegalQueuePriority = 409215;
	static final int kResJRManagerInitOK = 409216;
	static final int kResJRCantDeleteStreamTag = 409217;
	static final int kResJRStreamTagNoRepos = 409218;
	static final int kResJRErrorGettingTagById = 409219;

	/**
	 * The two rule kinds use parallel blocks of four, and each engine-assignment message is the
	 * matching job-route message plus 4. 409220 pairs with 409224, 409221 with 409225, and so on
	 * to 409223 and 409227.
	 */
	static final int kResJRJobRouteRuleEvalResultError = 409220;
	static final int kResJRJobRouteRuleEvalScriptException = 409221;
	static final int kResJRJobRouteRuleEvalJSONException = 409222;
	static final int kResJRJobRouteRuleUnknownType = 409223;
	static final int kResJREngineAssignRuleEvalResultError = 409224;
	static final int kResJREngineAssignRuleEvalScriptException = 409225;
	static final int kResJREngineAssignRuleEvalJSONException = 409226;
	static final int kResJREngineAssignRuleUnknownType = 409227;

	/**
	 * The exists and not-exist messages alternate: job-route first at 409228 and 409229, then
	 * engine-assignment at 409230 and 409231.
	 */
	static final int kResJRJobRouteRuleExists = 409228;
	static final int kResJRJobRouteRuleNotExist = 409229;
	static final int kResJREngineAssignRuleExists = 409230;
	static final int kResJREngineAssignRuleNotExist = 409231;

	static final int kResJREngineNameInvalid = 409232;
	static final int kResJRInvalidQueuePropertyEngineAssignmentRule = 409233;
	static final int kResJREngineAssignRulePropertyExists = 409234;

	/**
	 * The script-engine pair keeps the same order, with job-route at 409235 and engine-assignment
	 * at 409236.
	 */
	static final int kResJRJobRouteCannotGetScriptEngine = 409235;
	static final int kResJREngineAssignCannotGetScriptEngine = 409236;

	// Result IDs from 409301 - 409399 used by VersionControlMgr
	static final int kResVCDispatcherInitFailed = 409301;
	/**
	 * 409307 is the only number skipped in 409301 to 409318.
	 */
	static final int kResVCManagerInitFailed = 409302;
	static final int kResVCManagerUnsupportedRequest = 409303;
	static final int kResVCRemoteNotExist = 409304;
	static final int kResVCPushRejected = 409305;
	/**
	 * The _NonFastForward form is one above the plain push message, 409305 and 409306. The fetch
	 * pair below keeps the same order at 409314 and 409315.
	 */
	static final int kResVCPushRejected_NonFastForward = 409306;
	static final int kResVCInvalidCommitSha = 409308;
	static final int kResVCCouldNotCommitItem = 409309;
	static final int kResVCCouldNotRetrieveItem = 409310;
	static final int kResVCMustSpecifyRepository = 409311;
	static final int kResVCHeadNotResolved = 409312;
	static final int kResVersionControlNotEnabled = 409313;
	static final int kResVCFetchRejected = 409314;
	static final int kResVCFetchRejected_NonFastForward = 409315;
	static final int kResVCCommitUpToDate = 409316;
	static final int kResVCUnableToGetNumCommits = 409317;
	/**
	 * The OK message at 409318 is the highest number in this group, 17 above
	 * kResVCDispatcherInitFailed at 409301.
	 */
	static final int kResVCDispatcherInitOK = 409318;

	// Result IDs from 409401 - 409499 used by EncryptionMgr
	static final int kResEncMgrConfigPropMissing = 409401;
	static final int kResEncMgrKeyFileDirMissing = 409402;
	static final int kResEncMgrInitializing = 409403;
	static final int kResEncMgrInitSuccessful = 409404;
	static final int kResEncMgrDownloadingKeyFile = 409405;
	static final int kResEncMgrKeyFileNotExist = 409406;
	static final int kResEncMgrUploadingKeyFile = 409407;
	static final int kResEncMgrInvalidKeyFile = 409408;
	static final int kResEncMgrExistKeyFileDetected = 409409;
	static final int kResEncMgrNoExistKeyFileDetected = 409410;
	static final int kResEncMgrMergingKeys = 409411;
	static final int kResEncMgrDetectedExistKey = 409412;
	static final int kResEncMgrAddedKey = 409413;
	static final int kResEncMgrDuplicateKey = 409414;
	static final int kResEncMgrKeysMergedSuccessfully = 409415;
	static final int kResEncMgrKeyFileSuccessfullyUploaded = 409416;
	static final int kResEncMgrStartingRecrypt = 409417;
	static final int kResEncMgrRecryptComplete = 409418;
	static final int kResEncMgrGenNewKeyFile = 409419;
	static final int kResEncMgrKeyFileGenerated = 409420;
	static final int kResEncMgrChangeSystemMode = 409421;
	static final int kResEncMgrChangedToSystemMode = 409422;
	static final int kResEncMgrAlreadySystemMode = 409423;
	static final int kResEncMgrInitializingKeyAccess = 409424;
	/**
	 * 409425 is unused between 409424 and 409426.
	 */
	static final int kResEncMgrRecryptStarting = 409426;
	static final int kResEncMgrDBRecryptScanFinished = 409427;
	static final int kResEncMgrConnectionRecryptScanFinished = 409428;
	static final int kResEncMgrDBRecryptFinished = 409429;
	static final int kResEncMgrConnectionRecryptFinished = 409430;
	static final int kResEncMgrDBRecryptValidation = 409431;
	static final int kResEncMgrConnectionRecryptValidation = 409432;
	static final int kResEncMgrCompactingKeyFile = 409433;
	static final int kResEncMgrRecryptSucceeded = 409434;
	static final int kResEncMgrRecryptFailed = 409435;
	/**
	 * 409436 is unused between 409435 and 409437.
	 */
	static final int kResEncMgrInitFailed = 409437;
	static final int kResEncMgrUnsupportedRequest = 409438;
	static final int kResEncMgrCannotChangeKeyMigRunning = 409439;
	static final int kResEncMgrCannotChangeKeyWhileKeyChangeRunning = 409440;
	static final int kResEncMgrCannotAcquireLockChangeKey = 409441;
	static final int kResEncMgrAcquireLockInterrupted = 409442;
	static final int kResEncMgrCannotCompleteChangeKeyFromAnotherHost = 409443;
	static final int kResEncMgrChangeKeyCompleted = 409444;
	static final int kResEncMgrChangeKeyStarted = 409445;
	static final int kResEncMgrChangeKeyNotLocked = 409446;
	static final int kResEncMgrChangeKeyLockedByAnotherHost = 409447;

	static final int kResEncMgrInitOK = 409448;
	static final int kResEncMgrKeyFileNotExistLoadDefaultKeys = 409449;
	/**
	 * 409450 is the highest encryption message. Apart from 409425 and 409436, every number from
	 * 409401 to here is taken.
	 */
	static final int kResEncMgrLoadKeyFile = 409450;

	// Result IDs used by MigrationMgr logging
	static final int kResMigLogSharedResourceDirNotFound = 409501;
	static final int kResMigLogInvalidItemType = 409502;
	static final int kResMigLogUnzippingPackage = 409503;
	static final int kResMigLogUpgradingPackage = 409504;
	static final int kResMigLogImportingPackage = 409505;
	static final int kResMigLogImportConfigItemMissingFile = 409506;
	static final int kResMigLogPackageMissingSchemaVersion = 409507;
	static final int kResMigLogUpgradeApplyingTransformation = 409508;
	static final int kResMigLogUpgradeUnableToMoveFile = 409509;
	static final int kResMigLogUnableToUpgradeToLatest = 409510;
	static final int kResMigLogExportingPackage = 409511;
	static final int kResMigLogZippingPackage = 409512;
	static final int kResMigLogMissingSubscriberProtocol = 409513;
	static final int kResMigLogMissingPublisherProtocol = 409514;
	static final int kResMigLogMissingSecurityObjectPolicyCategory = 409515;
	static final int kResMigLogIncompatibleServerVersion = 409516;
	static final int kResMigLogSuccessfullyImportedPackage = 409517;
	static final int kResMigLogSharedResourceNotFound = 409518;
	static final int kResMigLogSuccessfullyExportedPackage = 409519;
	static final int kResMigLogGettingPackageFromSharedResource = 409520;
	static final int kResMigLogUploadingPackageToSharedResource = 409521;
	static final int kResMigLogInvalidSharedResourcePath = 409522;
	static final int kResMigLogImportEncKeyNotSupported = 409523;
	static final int kResMigLogExportEncFailed = 409524;
	static final int kResMigLogImportConnectionOwnerDoesNotExist = 409525;
	static final int kResMigLogCannotImportNamedConnections = 409526;
	static final int kResMigLogCannotExportNamedConnections = 409527;
	static final int kResMigLogCannotCreateRepoItemRes = 409528;
	static final int kResMigLogRepoItemMissingService = 409529;
	static final int kResMigLogCannotImportExportArchiveCleanupTask = 409530;
	static final int kResMigLogImportServiceOwnerDoesNotExist = 409531;
	static final int kResMigLogImportRepositoryOwnerDoesNotExist = 409532;
	static final int kResMigLogImportTopicOwnerDoesNotExist = 409533;
	static final int kResMigLogImportAppResOwnerDoesNotExist = 409534;
	static final int kResMigLogImportRepoItemLastUpdateUserDoesNotExist = 409535;
	static final int kResMigLogImportSharedResourceOwnerDoesNotExist = 409536;
	static final int kResMigLogImportProjectLastUpdateUserDoesNotExist = 409537;
	static final int kResMigLogImportProjectOwnerDoesNotExist = 409538;
	static final int kResMigLogImportScheduleTaskOwnerDoesNotExist = 409539;
	static final int kResMigLogImportScheduleTaskLastUpdateUserDoesNotExist = 409540;
	static final int kResMigLogExportSharedResourceNotMigratable = 409541;
	static final int kResMigLogImportSubscriptionOwnerDoesNotExist = 409542;
	static final int kResMigLogImportPublicationOwnerDoesNotExist = 409543;
	static final int kResMigLogImportPublicationAssignTopicNotExist = 409544;
	static final int kResMigLogImportPublicationSuccessTopicNotExist = 409545;
	static final int kResMigLogImportPublicationFailureTopicNotExist = 409546;
	static final int kResMigLogImportSubscriptionAssignTopicNotExist = 409547;
	static final int kResMigLogImportSubscriptionSuccessTopicNotExist = 409548;
	static final int kResMigLogImportSubscriptionFailureTopicNotExist = 409549;
	static final int kResMigLogImportNotAllowed = 409550;
	static final int kResMigLogImportSecurityNotSuperuser = 409551;
	static final int kResMigLogImportNoPermissionAddService = 409552;
	static final int kResMigLogImportNoPermissionAddUpdateRepository = 409553;
	static final int kResMigLogImportNoPermissionPublishRepository = 409554;
	static final int kResMigLogImportNoPermissionAddTopic = 409555;
	static final int kResMigLogImportNoPermissionUpdateTopic = 409556;
	static final int kResMigLogImportNoPermissionAddSubscription = 409557;
	static final int kResMigLogImportNoPermissionUpdateSubscription = 409558;
	static final int kResMigLogImportNoPermissionAddPublication = 409559;
	static final int kResMigLogImportNoPermissionUpdatePublication = 409560;
	static final int kResMigLogImportNoPermissionAddScheduleTask = 409561;
	static final int kResMigLogImportNoPermissionUpdateScheduleTask = 409562;
	static final int kResMigLogImportNoPermissionAddResource = 409563;
	static final int kResMigLogImportNoPermissionUploadResource = 409564;
	static final int kResMigLogImportNoPermissionAddUpdateWebService = 409565;
	static final int kResMigLogImportNoPermissionAddConnection = 409566;
	static final int kResMigLogImportNoPermissionUpdateConnection = 409567;
	static final int kResMigLogImportNoPermissionFavoriteWorkspace = 409568;
	static final int kResMigLogImportNoPermissionManageCleanup = 409569;
	static final int kResMigLogImportNoPermissionAddProject = 409570;
	static final int kResMigLogImportNoPermissionUpdateProject = 409571;
	/**
	 * 409572 is unused before this.
	 */
	static final int kResMigLogError = 409573;
	/**
	 * The exporting messages take 409574 to 409596 in a row.
	 */
	static final int kResMigLogExportingScheduleTask = 409574;
	static final int kResMigLogExportingTopic = 409575;
	static final int kResMigLogExportingSubscription = 409576;
	static final int kResMigLogExportingPublication = 409577;
	static final int kResMigLogExportingService = 409578;
	static final int kResMigLogExportingRepository = 409579;
	static final int kResMigLogExportingWorkspace = 409580;
	static final int kResMigLogExportingTemplate = 409581;
	static final int kResMigLogExportingCustomTransformer = 409582;
	static final int kResMigLogExportingCustomFormat = 409583;
	static final int kResMigLogExportingRole = 409584;
	static final int kResMigLogExportingUser = 409585;
	static final int kResMigLogExportingUserToken = 409586;
	static final int kResMigLogExportingSecurityCategory = 409587;
	static final int kResMigLogExportingSecurityCategoryPermissions = 409588;
	static final int kResMigLogExportingSharedResource = 409589;
	static final int kResMigLogExportingSharedResourceFolder = 409590;
	static final int kResMigLogExportingAllNamedConnections = 409591;
	static final int kResMigLogExportingNamedConnections = 409592;
	static final int kResMigLogExportingUserFavorites = 409593;
	static final int kResMigLogExportingCleanupTask = 409594;
	static final int kResMigLogExportingJobRouterTag = 409595;
	static final int kResMigLogExportingProject = 409596;
	static final int kResMigLogCleanTempFolder = 409597;
	static final int kResMigLogPausingNotifier = 409598;
	static final int kResMigLogPausingRelayer = 409599;
	static final int kResMigLogResumingNotifier = 409600;
	static final int kResMigLogResumingRelayer = 409601;
	static final int kResMigLogAddingLdapServer = 409602;
	static final int kResMigLogUpdatingLdapServer = 409603;
	static final int kResMigLogAddingRole = 409604;
	static final int kResMigLogAddingRoleLdapLink = 409605;
	static final int kResMigLogUpdatingRole = 409606;
	static final int kResMigLogRemovingRoleLdapLink = 409607;
	static final int kResMigLogUpdatingRoleLdapLink = 409608;
	static final int kResMigLogBuildingLdapServer = 409609;
	static final int kResMigLogBuildingRole = 409610;
	static final int kResMigLogBuildingUser = 409611;
	static final int kResMigLogAddingUser = 409612;
	static final int kResMigLogAddingUserLdapLink = 409613;
	static final int kResMigLogUpdatingUser = 409614;
	static final int kResMigLogRemovingUserLdapLink = 409615;
	static final int kResMigLogUpdatingUserLdapLink = 409616;
	static final int kResMigLogBuildingUserToken = 409617;
	static final int kResMigLogAddingUserToken = 409618;
	static final int kResMigLogUpdatingUserToken = 409619;
	static final int kResMigLogSkippingImportLdapServer = 409620;
	static final int kResMigLogSkippingImportRole = 409621;
	static final int kResMigLogSkippingImportUserAlreadyExists = 409622;
	static final int kResMigLogSkippingImportUserToken = 409623;
	static final int kResMigLogBuildingService = 409624;
	static final int kResMigLogAddingService = 409625;
	static final int kResMigLogSkippingImportService = 409626;
	/**
	 * For repositories the order is building, adding, updating, skipping, at 409627 to 409630. The
	 * same four steps follow for repository items (409631 to 409634), topics (409638 to 409641)
	 * and subscriptions (409642 to 409645). Automations use a different order, skipping first at
	 * 409729, so the step cannot be read from the offset.
	 */
	static final int kResMigLogBuildingRepository = 409627;
	static final int kResMigLogAddingRepository = 409628;
	static final int kResMigLogUpdatingRepository = 409629;
	static final int kResMigLogSkippingImportRepository = 409630;
	static final int kResMigLogBuildingRepositoryItem = 409631;
	static final int kResMigLogAddingRepositoryItem = 409632;
	static final int kResMigLogUpdatingRepositoryItem = 409633;
	static final int kResMigLogSkippingImportRepositoryItem = 409634;
	static final int kResMigLogAddingRepositoryItemResource = 409635;
	static final int kResMigLogUpdatingRepositoryItemResource = 409636;
	static final int kResMigLogRegisteringRepositoryItemService = 409637;
	static final int kResMigLogBuildingTopic = 409638;
	static final int kResMigLogAddingTopic = 409639;
	static final int kResMigLogUpdatingTopic = 409640;
	static final int kResMigLogSkippingImportTopic = 409641;
	static final int kResMigLogBuildingSubscription = 409642;
	static final int kResMigLogAddingSubscription = 409643;
	static final int kResMigLogUpdatingSubscription = 409644;
	static final int kResMigLogSkippingImportSubscription = 409645;
	/**
	 * The three topic links for subscriptions follow in assign, success, failure order at 409646
	 * to 409648. Publications repeat that order at 409653 to 409655.
	 */
	static final int kResMigLogAddingSubscriptionAssignTopic = 409646;
	static final int kResMigLogAddingSubscriptionSuccessTopic = 409647;
	static final int kResMigLogAddingSubscriptionFailureTopic = 409648;
	static final int kResMigLogBuildingPublication = 409649;
	static final int kResMigLogAddingPublication = 409650;
	static final int kResMigLogUpdatingPublication = 409651;
	static final int kResMigLogSkippingImportPublication = 409652;
	static final int kResMigLogAddingPublicationAssignTopic = 409653;
	static final int kResMigLogAddingPublicationSuccessTopic = 409654;
	static final int kResMigLogAddingPublicationFailureTopic = 409655;
	static final int kResMigLogBuildingScheduleTask = 409656;
	static final int kResMigLogAddingScheduleTask = 409657;
	static final int kResMigLogUpdatingScheduleTask = 409658;
	static final int kResMigLogSkippingImportScheduleTask = 409659;
	static final int kResMigLogBuildingSharedResource = 409660;
	static final int kResMigLogAddingSharedResource = 409661;
	static final int kResMigLogUpdatingSharedResource = 409662;
	static final int kResMigLogSkippingImportSharedResource = 409663;
	static final int kResMigLogSkippingUpdateSharedResourceNotUpdatable = 409664;
	static final int kResMigLogImportingSharedResourceFolder = 409665;
	static final int kResMigLogBuildingNamedConnectionsAndWebServices = 409666;
	static final int kResMigLogImportingWebService = 409667;
	static final int kResMigLogSkippingImportWebService = 409668;
	static final int kResMigLogImportingNamedConnection = 409669;
	static final int kResMigLogSkippingImportNamedConnection = 409670;
	static final int kResMigLogAddingUserFavoriteRepositoryItem = 409671;
	static final int kResMigLogBuildingCleanupConfigSettings = 409672;
	static final int kResMigLogUpdatingCleanupConfigSettings = 409673;
	static final int kResMigLogSkippingImportCleanupConfigSettings = 409674;
	static final int kResMigLogBuildingCleanupTask = 409675;
	static final int kResMigLogAddingCleanupTask = 409676;
	static final int kResMigLogUpdatingCleanupTask = 409677;
	static final int kResMigLogSkippingImportCleanupTask = 409678;
	static final int kResMigLogBuildingJobRouterTag = 409679;
	static final int kResMigLogAddingJobRouterTag = 409680;
	static final int kResMigLogUpdatingJobRouterTag = 409681;
	static final int kResMigLogSkippingImportJobRouterTag = 409682;

	/**
	 * 409683 is free, between kResMigLogSkippingImportJobRouterTag at 409682 and this message at
	 * 409684.
	 */
	static final int kResMigLogSkippingSetDefaultJobRouterTag = 409684;

	static final int kResMigLogBuildingProject = 409685;
	static final int kResMigLogAddingProject = 409686;
	static final int kResMigLogUpdatingProject = 409687;
	static final int kResMigLogSkippingImportProject = 409688;
	static final int kResMigLogImportingChildProject = 409689;
	static final int kResMigLogAddingSecurityAppResource = 409690;
	static final int kResMigLogUpdatingSecurityAppResource = 409691;

	/**
	 * 409692 is unused before this.
	 */
	static final int kResMigLogRefreshRelayer = 409693;

	/**
	 * 409694 to 409697 are unused before this.
	 */
	static final int kResMigLogRefreshJobRouter = 409698;
	static final int kResMigLogExportingAppResourcePermissions = 409699;
	static final int kResMigLogSecurityGrantingPermission = 409700;
	static final int kResMigLogSecurityRemovingPermission = 409701;
	static final int kResMigLogExportingSecurityCategoryPermissionsForRole = 409702;
	static final int kResMigLogExportingAppResourcePermissionsForRole = 409703;
	static final int kResMigLogExcludeDbConnSensitiveData = 409704;
	static final int kResMigLogImportDisableProjectItems = 409705;
	static final int kResMigLogExcludeProperty = 409706;
	static final int kResMigLogExcludeParameter = 409707;
	static final int kResMigLogExcludeAccountPassword = 409708;

	static final int kResMigLogExcludeAccountToken = 409709;
	static final int kResMigLogModUserDisabled = 409710;

	static final int kResMigLogModScheduleTaskDisabled = 409711;
	static final int kResMigLogModCleanupTaskDisabled = 409712;

	static final int kResMigLogExportingMetadataForFmeHub = 409713;
	static final int kResMigLogExcludeWebConnSensitiveData = 409714;
	static final int kResMigLogNamedConnectionsAndWebServicesHasSensitiveDataRemoved = 409715;

	static final int kResMigLogSkippingImportPasswordResetSettings = 409716;

	static final int kResMigLogSkippingImportVersionControlSettings = 409717;
	static final int kResMigLogAddedRoleWithInvalidChars = 409718;
	/**
	 * 409719 is unused before this.
	 */
	static final int kResMigLogImportPasswordResetSettingsNotUpdate = 409720;
	static final int kResMigLogImportVersionControlSettingsNotUpdate = 409721;
	static final int kResMigLogImportPasswordResetSettings = 409722;
	static final int kResMigLogImportVersionControlSettings = 409723;
	static final int kResMigLogSkippingImportSharedResourceUnsupportedType = 409724;
	static final int kResMigLogExportingAutomation = 409725;
	static final int kResMigLogExcludeAutomationParameter = 409726;
	static final int kResMigLogImportNoPermissionAddAutomation = 409727;
	static final int kResMigLogImportNoPermissionUpdateAutomation = 409728;
	static final int kResMigLogSkippingImportAutomation = 409729;
	static final int kResMigLogBuildingAutomation = 409730;
	static final int kResMigLogAddingAutomation = 409731;
	static final int kResMigLogUpdatingAutomation = 409732;
	static final int kResMigLogImportAutomationOwnerDoesNotExist = 409733;
	static final int kResMigLogAddingAutomationNodesAndLinks = 409734;
	static final int kResMigLogImportPasswordRules = 409735;
	static final int kResMigLogSkippingImportPasswordRules = 409736;
	static final int kResMigLogExportPasswordRules = 409737;

	static final int kResMigLogExportUserConfig = 409738;
	static final int kResMigLogSkippingImportUserConfigNoUser = 409739;
	static final int kResMigLogSkippingImportUserConfigNotUpdate = 409740;
	static final int kResMigLogImportUserConfig = 409741;

	static final int kResMigLogExportSystemEmail = 409742;
	static final int kResMigLogImportSystemEmail = 409743;
	static final int kResMigLogSkippingImportSystemEmail = 409744;

	static final int kResMigLogExportingSystemEventConfig = 409745;
	static final int kResMigLogBuildingSystemEventConfig = 409746;
	static final int kResMigLogImportingSystemEventConfig = 409747;
	static final int kResMigLogSkippingImportSystemEventConfigNotUpdate = 409748;
	static final int kResMigLogSkippingImportSystemEventConfigMissing = 409749;
	static final int kResMigLogStartingAutomation = 409750;

	static final int kResMigLogImportPasswordRulesSettingsNotUpdate = 409751;
	static final int kResMigLogImportSystemEmailSettingsNotUpdate = 409752;

	static final int kResMigLogModUserTokenDisabled = 409753;
	static final int kResMigLogStoppingAutomation = 409754;

	static final int kResMigLogSkippingImportUserTokenNoUser = 409755;
	static final int kResMigLogPwResetEmailSettingsMigratedToSysEmail = 409756;
	static final int kResMigLogPwResetEmailSettingsNotMigrated = 409757;
	static final int kResMigLogPwResetEmailSettings = 409758;

	// Migration Resource IDs for ServerApps
	static final int kResMigLogExportingServerApp = 409759;
	/**
	 * The server-app messages run exporting, skipping, building, adding and updating at 409759 to
	 * 409763. Server-app suites repeat that order at 409783 to 409787.
	 */
	static final int kResMigLogSkippingImportServerApp = 409760;
	static final int kResMigLogBuildingServerApp = 409761;
	static final int kResMigLogAddingServerApp = 409762;
	static final int kResMigLogUpdatingServerApp = 409763;
	static final int kResMigLogImportServerAppOwnerDoesNotExist = 409764;
	static final int kResMigLogImportNoPermissionAddServerApp = 409765;
	static final int kResMigLogImportNoPermissionUpdateServerApp = 409766;
	static final int kResMigLogSkippingImportServerAppChangeOwner = 409767;
	static final int kResMigLogSkippingImportGCMSub = 409768;
	static final int kResMigLogResetGCMAutomationNodeSub = 409769;
	static final int kResMigLogRemoveGCMSubFromProject = 409770;
	static final int kResMigLogExportPasswordExpirationConfig = 409771;
	static final int kResMigLogImportPasswordExpirationConfig = 409772;
	static final int kResMigLogSkippingImportPasswordExpirationConfigNotUpdate = 409773;
	static final int kResMigLogImportPasswordExpirationConfigNotUpdate = 409774;
	static final int kResMigLogFetchLdapIds = 409775;
	static final int kResMigLogImportNoPermissionAddUpdateUserAccount = 409776;
	static final int kResMigLogImportNoPermissionAddUpdateUserToken = 409777;
	static final int kResMigLogImportNoPermissionAddUpdateRole = 409778;

	static final int kResMigLogExcludeParameterServerApp = 409779;
	static final int kResMigLogSkippingImportAPNSub = 409780;
	static final int kResMigLogResetAPNAutomationNodeSub = 409781;
	static final int kResMigLogRemoveAPNSubFromProject = 409782;

	// Migration Resource IDs for ServerAppSuites
	static final int kResMigLogExportingServerAppSuite = 409783;
	static final int kResMigLogSkippingImportServerAppSuite = 409784;
	static final int kResMigLogBuildingServerAppSuite = 409785;
	static final int kResMigLogAddingServerAppSuite = 409786;
	static final int kResMigLogUpdatingServerAppSuite = 409787;
	static final int kResMigLogImportServerAppSuiteOwnerDoesNotExist = 409788;
	static final int kRestMigLogExportItemResourceNotFound = 409789;
	static final int kResMigLogImportNoPermissionAddServerAppSuite = 409790;
	static final int kResMigLogImportNoPermissionUpdateServerAppSuite = 409791;
	static final int kResMigLogImportSkippingUserExisting = 409792;

	static final int kResMigLogImportNoPermissionAddStream = 409793;
	static final int kResMigLogImportNoPermissionUpdateStream = 409794;
	static final int kResMigLogSkippingImportStream = 409795;
	static final int kResMigLogBuildingStream = 409796;
	static final int kResMigLogAddingStream = 409797;
	static final int kResMigLogUpdatingStream = 409798;
	static final int kResMigLogImportStreamOwnerDoesNotExist = 409799;
	/**
	 * 411314 belongs to the 4113xx stream run. It fills the gap between kResStreamDeleteError
	 * (411313) and kResStreamNotFound (411315), not the 4097xx to 4098xx migration run declared
	 * around it. Check both places before taking a new 4113xx number.
	 */
	static final int kResStreamInvalidId = 411314;
	/**
	 * Resumes the migration run at 409800, straight after 409799.
	 */
	static final int kResMigLogExportingStream = 409800;
	static final int kResMigLogSkipExportingEngineResourcePackagesFolder = 409801;
	static final int kResMigLogImportServerAppLastUpdatedUserDoesNotExist = 409802;
	static final int kResMigLogImportServerAppSuiteLastUpdatedUserDoesNotExist = 409803;
	static final int kResMigLogSkippingImportUserTokenNoUserName = 409804;
	static final int kResMigLogImportSkippingRoleExisting = 409805;
	static final int kResMigLogImportSkippingUserTokenExistsNoMatchingID = 409806;

	static final int kResMigLogExportingJobRoutingRule = 409807;
	static final int kResMigLogExportingEngineAssignRule = 409808;
	/**
	 * The engine-assignment steps at 409813 to 409816 follow the same skipping, building, adding,
	 * updating order as the job-routing steps at 409809 to 409812.
	 */
	static final int kResMigLogSkippingImportJobRoutingRule = 409809;
	static final int kResMigLogBuildingJobRoutingRule = 409810;
	static final int kResMigLogAddingJobRoutingRule = 409811;
	static final int kResMigLogUpdatingJobRoutingRule = 409812;
	static final int kResMigLogSkippingImportEngineAssignmentRule = 409813;
	static final int kResMigLogBuildingEngineAssignmentRule = 409814;
	static final int kResMigLogAddingEngineAssignmentRule = 409815;
	static final int kResMigLogUpdatingEngineAssignmentRule = 409816;
	static final int kResMigLogOverwriteDefaultTagImporting2020AndEarlier = 409817;

	/**
	 * The rule-property messages take 409818 to 409820 in exporting, building, adding order. No
	 * updating or skipping step is numbered beside them.
	 */
	static final int kResMigLogExportingEngineAssignRuleProperty = 409818;
	static final int kResMigLogBuildingEngineAssignmentRuleProperty = 409819;
	static final int kResMigLogAddingEngineAssignmentRuleProperty = 409820;

	static final int kResMigLogImportNoPermissionUpdateResource = 409821;

	/**
	 * The Azure tenant steps take 409822 to 409825 in building, adding, updating, skipping order.
	 * The six link messages after them alternate role and user.
	 */
	static final int kResMigLogBuildingAzureTenant = 409822;
	static final int kResMigLogAddingAzureTenant = 409823;
	static final int kResMigLogUpdatingAzureTenant = 409824;
	static final int kResMigLogSkippingImportAzureTenant = 409825;
	static final int kResMigLogRemovingRoleAzureLink = 409826;
	static final int kResMigLogRemovingUserAzureLink = 409827;
	static final int kResMigLogAddingRoleAzureLink = 409828;
	static final int kResMigLogAddingUserAzureLink = 409829;
	static final int kResMigLogUpdatingRoleAzureLink = 409830;
	static final int kResMigLogUpdatingUserAzureLink = 409831;

	// Migration Resource IDs for Server Automation Apps
	static final int kResMigLogExportingServerAutomationApp = 409832;
	static final int kResMigLogSkippingImportServerAutomationApp = 409833;
	static final int kResMigLogBuildingServerAutomationApp = 409834;
	static final int kResMigLogImportServerAutomationAppOwnerDoesNotExist = 409835;
	static final int kResMigLogImportServerAutomationAppLastUpdatedUserDoesNotExist = 409836;
	static final int kResMigLogUpdatingServerAutomationApp = 409837;
	static final int kResMigLogAddingServerAutomationApp = 409838;
	static final int kResMigLogImportNoPermissionUpdateServerAutomationApp = 409839;
	static final int kResMigLogImportNoPermissionAddServerAutomationApp = 409840;
	static final int kResMigLogExcludeParameterServerAutomationApp = 409841;

	static final int kRestMigLogExportSAMLMetadataNotFound = 409842;
	static final int kResMigLogSkippingImportSAMLConfig = 409843;
	static final int kResMigLogBuildingSAMLConfig = 409844;
	static final int kResMigLogUpdatingSAMLConfig = 409845;
	static final int kResMigLogAddingSAMLConfig = 409846;
	/**
	 * 409847 is unused before this.
	 */
	static final int kResMigLogExportEnginesConfig = 409848;
	/**
	 * The queue-count triple runs import, skipping, not-update at 409849 to 409851. The job-retry
	 * triple at 409974 to 409976 uses the same order.
	 */
	static final int kResMigLogImportMaxQueueCount = 409849;
	static final int kResMigLogSkippingImportMaxQueueCount = 409850;
	static final int kResMigLogImportMaxQueueCountNotUpdate = 409851;

	static final int kResMigLogExportingLdapServer = 409852;
	static final int kResMigLogExportingAzureTenant = 409853;
	static final int kResMigLogExportingSAMLConfig = 409854;

	static final int kResMigLogRefreshFMEEngines = 409855;
	static final int kResMigLogRefreshFMEEnginesError = 409856;

	static final int kResMigLogExportPasswordReuseCheckConfig = 409857;
	static final int kResMigLogImportPasswordReuseCheckConfig = 409858;
	static final int kResMigLogImportPasswordReuseCheckConfigNotUpdate = 409859;
	static final int kResMigLogSkippingImportPasswordReuseCheckConfigNotUpdate = 409860;
	static final int kResMigLogImportSkippingServerAppNameConflict = 409861;
	static final int kResMigLogImportSkippingServerAppSuiteNameConflict = 409862;
	static final int kResMigLogExtractEngineRulePropertyError = 409863;
	static final int kResMigLogImportSkippingPasswordHistoryUserExisting = 409864;
	static final int kResMigLogAddingPasswordHistory = 409865;
	static final int kResMigLogExportingPasswordHistory = 409866;
	static final int kResMigLogExcludePasswordHistory = 409867;
	static final int kResMigLogRemoveNotExistItemFromProject = 409868;
	static final int kResMigLogImportSkippingServerAutomationAppNameConflict = 409869;

	// (ERRORS) CONFLICT NAME Resource IDs
	static final int kResMigLogImportDetectRoleNameConflict = 409870;
	/**
	 * The name-conflict detection messages take 409870 to 409882 in a row.
	 */
	static final int kResMigLogImportDetectAccountNameConflict = 409871;
	static final int kResMigLogImportDetectTokenNameConflict = 409872;
	static final int kResMigLogImportSkippingRoleWithDiffTypeExisting = 409873;
	static final int kResMigLogImportSkippingUserWithDiffTypeExisting = 409874;
	static final int kResMigLogImportSkippingPasswordHistoryUserWithDiffTypeExisting = 409875;
	static final int kResMigLogImportDetectServerAppNameConflict = 409876;
	static final int kResMigLogImportDetectServerAppSuiteNameConflict = 409877;
	static final int kResMigLogImportDetectServerAutomationAppNameConflict = 409878;
	static final int kResMigLogImportDetectScheduleTaskNameConflict = 409879;
	static final int kResMigLogImportDetectLdapServerNameConflict = 409880;
	static final int kResMigLogImportDetectProjectNameConflict = 409881;
	static final int kResMigLogImportAutomationInvalidNameUsingNewName = 409882;

	static final int kResMigLogExportingActivePeriod = 409883;
	static final int kResMigLogBuildingActivePeriod = 409884;
	static final int kResMigLogSkippingImportActivePeriod = 409885;
	static final int kResMigLogAddingActivePeriod = 409886;
	static final int kResMigLogUpdatingActivePeriod = 409887;
	static final int kResMigLogSkippedPackageFiles = 409888;
	static final int kResMigLogModStreamDisabled = 409889;

	static final int kResMigLogSkippingImportDeploymentParameter = 409890;
	static final int kResMigLogAddingDeploymentParameter = 409891;
	static final int kResMigLogUpdatingDeploymentParameter = 409892;
	static final int kResMigLogImportDeploymentParameterOwnerDoesNotExist = 409893;
	static final int kResMigLogImportSkipWebServiceInvalidData = 409894;

	// MIGRATION IMPORT ITEM CONFLICT NAME & OWNER
	static final int kResMigLogImportRoleWithNameConflict = 409895;
	static final int kResMigLogImportUserWithNameConflict = 409896;
	static final int kResMigLogImportUnableToAddEnginePackageProjectItem = 409897;

	// MIGRATION IMPORT ITEM CONFLICT OWNERS
	static final int kResMigLogImportScheduleOwnerConflict = 409898;
	/**
	 * The owner-conflict messages take every number from 409898 to 409919.
	 */
	static final int kResMigLogImportScheduleLastUpdateUserConflict = 409899;
	static final int kResMigLogImportPublicationOwnerConflict = 409900;
	static final int kResMigLogImportTopicOwnerConflict = 409901;
	static final int kResMigLogImportSubscriptionOwnerConflict = 409902;
	static final int kResMigLogImportRepositoryOwnerConflict = 409903;
	static final int kResMigLogImportRepoItemLastUpdateUserConflict = 409904;
	static final int kResMigLogImportSharedResourceOwnerConflict = 409905;
	static final int kResMigLogImportConnectionOwnerConflict = 409906;
	static final int kResMigLogImportAutomationOwnerConflict = 409907;
	static final int kResMigLogImportWorkspaceAppOwnerConflict = 409908;
	static final int kResMigLogImportWorkspaceAppLastUpdateUserConflict = 409909;
	static final int kResMigLogImportGalleryAppOwnerConflict = 409910;
	static final int kResMigLogImportGalleryAppLastUpdateUserConflict = 409911;
	static final int kResMigLogImportAutomationAppOwnerConflict = 409912;
	static final int kResMigLogImportAutomationAppLastUpdateUserConflict = 409913;
	static final int kResMigLogImportStreamOwnerConflict = 409914;
	static final int kResMigLogImportProjectOwnerConflict = 409915;
	static final int kResMigLogImportProjectLastUpdateUserConflict = 409916;
	static final int kResMigLogImportAppResOwnerConflict = 409917;
	static final int kResMigLogImportServiceOwnerConflict = 409918;
	static final int kResMigLogImportDeploymentParameterOwnerConflict = 409919;
	static final int kResMigLogImportAdjustedPasswordExpiration = 409920;
	static final int kResMigLogImportProjectWithNameConflict = 409921;
	static final int kResMigLogImportNoPermissionUpdateDeploymentParameter = 409922;
	static final int kResMigLogImportNoPermissionAddDeploymentParameter = 409923;
	static final int kResMigLogImportNoPermissionUploadPackage = 409924;
	static final int kResMigLogImportRemoveCreateSharedResPermFmeauthor = 409925;

	static final int kResMigLogImportSkippingJsonWorkspace = 409926;
	static final int kResMigLogTopLevelProjectNotFound = 409927;
	static final int kResMigLogImportTokenOwnerDoesNotExist = 409928;
	static final int kResMigLogImportTokenOwnerConflict = 409929;
	static final int kResMigLogExcludeServerAppTokenValue = 409930;
	static final int kResMigLogExcludeAutomationAppTokenValue = 409931;
	static final int kResMigLogQuickImportWithSelectedItems = 409932;
	static final int kResMigLogInternalRoleNotSelected = 409933;

	static final int kResMigLogExportingServerARApp = 409934;
	static final int kResMigLogSkippingImportServerARApp = 409935;

	static final int kResMigLogImportSkippingARAppNameConflict = 409936;
	static final int kResMigLogImportARAppOwnerDoesNotExist = 409937;
	static final int kResMigLogBuildingARApp = 409938;

	static final int kResMigLogImportARAppOwnerConflict = 409939;
	static final int kResMigLogImportARAppLastUpdatedUserDoesNotExist = 409940;
	static final int kResMigLogImportARAppLastUpdateUserConflict = 409941;
	static final int kResMigLogUpdatingServerARApp = 409942;
	static final int kResMigLogAddingServerARApp = 409943;
	static final int kResMigLogImportNoPermissionUpdateServerARApp = 409944;
	static final int kResMigLogImportNoPermissionAddServerARApp = 409945;

	static final int kResMigLogImportDetectServerARAppNameConflict = 409946;

	static final int kResMigLogExcludeAutomationManualParameter = 409947;

	/**
	 * 409948 is unused before this.
	 */
	static final int kResMigLogImportNoPermissionAddUpdateDatabaseType = 409949;
	static final int kResMigLogImportingDatabaseType = 409950;
	static final int kResMigLogSkippingImportDatabaseType = 409951;
	static final int kResMigLogUnknownImportItemType = 409952;
	static final int kResMigLogSkippingImportUser = 409953;
	static final int kResMigLogFallbackOwnerNotFound = 409954;
	static final int kResMigLogProjectHasNoID = 409955;
	static final int kResMigLogExcludeServerARAppTokenValue = 409956;
	static final int kResMigLogSkippingExportConnection = 409957;
	static final int kResMigLogSkippingExportDeploymentParameter = 409958;
	static final int kResMigLogSkippingExportUser = 409959;
	static final int kResMigLogSkippingExportToken = 409960;

	static final int kResMigLogSkippingExportResourceConnection = 409961;
	static final int kResMigLogExportFilterSet = 409962;
	static final int kResMigLogInvalidTokenRoleName = 409963;
	static final int kResMigLogSkippingItemExport = 409964;
	/**
	 * 409965 lies inside the 4099xx migration-log run, between 409964 and 409966.
	 */
	static final int kResSaslMechanismUnsupported = 409965;

	// Migration resource IDs for DV APIs
	static final int kResMigLogExportingDVApi = 409966;
	static final int kResMigLogBuildingDVApi = 409967;
	static final int kResMigLogAddingDVApi = 409968;
	static final int kResMigLogUpdatingDVApi = 409969;
	static final int kResMigLogImportDVApiOwnerDoesNotExist = 409970;
	static final int kResMigLogImportDVApiOwnerConflict = 409971;
	static final int kResMigLogSkippingImportDVApi = 409972;
	static final int kResMigLogImportDetectDVApiNamespaceConflict = 409973;

	static final int kResMigLogImportMaxJobRetries = 409974;
	static final int kResMigLogSkippingImportMaxJobRetries = 409975;
	static final int kResMigLogImportMaxJobRetriesNotUpdate = 409976;

	static final int kResMigLogExportDataCollectionConfig = 409977;
	static final int kResMigLogImportDataCollectionSettings = 409978;
	static final int kResMigLogImportDataCollectionSettingsNotUpdate = 409979;
	static final int kResMigLogSkippingImportDataCollectionSettings = 409980;

	static final int kResMigLogExportingRemoteEngineService = 409981;
	static final int kResMigLogSkippingImportRemoteEngineService = 409982;
	static final int kResMigLogBuildingRemoteEngineService = 409983;
	static final int kResMigLogAddingRemoteEngineService = 409984;
	static final int kResMigLogUpdatingRemoteEngineService = 409985;
	static final int kResMigLogRemovingRemoteEngineServiceUrl = 409986;

	static final int kResMigLogExportUsageStatisticsConfig = 409987;
	/**
	 * 409988 is the last migration-log number. No constant here takes 409989 to 409999 or 410000.
	 */
	static final int kResMigLogImportUsageStatisticsID = 409988;

	// Password Reset Mgr info
	static final int kResPRFeatureNotEnabled = 410001;
	/**
	 * 410002 is unused between 410001 and 410003.
	 */
	static final int kResPRResetFailed = 410003;
	static final int kResPRManagerUnsupportedRequest = 410004;
	static final int kResPRInvalidPassword = 410005;
	static final int kResPREmail = 410006;
	static final int kResPRActiveDirectoryEmail = 410007;
	static final int kResPREmailSent = 410008;
	static final int kResPREmailFailed = 410009;
	static final int kResPRInvalidUsername = 410010;
	static final int kResPRDispatcherInitFailed = 410011;
	/**
	 * 410012 is unused before this.
	 */
	static final int kResPRInvalidResetToken = 410013;
	/**
	 * The OK message is 410014, three above the init-failed message at 410011.
	 */
	static final int kResPRDispatcherInitOK = 410014;
	static final int kResPRCannotHaveSamePassword = 410015;
	static final int kResPRPasswordCannotReset = 410016;
	static final int kResPRInvalidCredentials = 410017;
	static final int kResPRSuccessfulReset = 410018;
	static final int kResPRFailedReset = 410019;

	// Result IDs for AutomationMgr
	static final int kResAutomationNotFound = 410103;
	/**
	 * 410101, 410102, 410106, 410114 and 410117 are unused in this run.
	 */
	static final int kResAutomationUnsupportedRequest = 410104;
	static final int kResAutomationAddProject = 410105;
	static final int kResAutomationMissingPortName = 410107;
	static final int kResAutomationAddPublication = 410108;
	static final int kResAutomationAddTopicFromTrigger = 410109;
	static final int kResAutomationAddSubscription = 410110;
	static final int kResAutomationCannotEditEnabled = 410111;
	static final int kResAutomationAssemblyFailed = 410112;
	static final int kResAutomationDisassemblyFailed = 410113;

	static final int kResAutomationBeginAssembly = 410115;
	static final int kResAutomationFinishAssembly = 410116;

	static final int kResAutomationNoComponentsFound = 410118;
	static final int kResAutomationAddSchedule = 410119;
	static final int kResAutomationUnknownScheduleType = 410120;
	static final int kResAutomationAddWorkspaceSubscription = 410121;
	static final int kResAutomationFailedAtComponent = 410122;
	static final int kResAutomationInvalidId = 410123;

	/**
	 * This name and kResAggregatorNotExist at 410130 have no Automation prefix, but both are
	 * numbered in the automation run.
	 */
	static final int kResUnableGetNumAutomations = 410124;
	static final int kResAutomationTagNameExists = 410125;
	static final int kResAutomationTagNameInvalid = 410126;
	static final int kResAutomationMissingTopics = 410127;
	static final int kResAutomationAddAggregator = 410128;
	static final int kResAutomationNodeValidationFailed = 410129;
	static final int kResAggregatorNotExist = 410130;
	static final int kResAutomationLogFileEmpty = 410131;
	static final int kResAutomationLogFileError = 410132;
	static final int kResUnableGetNumAutomationLogEntries = 410133;
	static final int kResAutomationLogEntryError = 410134;
	static final int kResAutomationAggregateTally = 410135;
	static final int kResAutomationAddUpdateSchemaAggregator = 410136;
	static final int kResAutomationAddEventRouterAggregator = 410137;
	static final int kResAutomationAddTopicFromAction = 410138;
	static final int kResAutomationMissingScheduleType = 410139;
	static final int kResAutomationMissingIntervalParameters = 410140;
	static final int kResAutomationMissingCronExpression = 410141;
	static final int kResAutomationMissingActionType = 410142;
	static final int kResAutomationMissingTriggerType = 410143;
	static final int kResAutomationTriggerFailed = 410144;
	static final int kResAutomationCannotTriggerDisabled = 410145;
	static final int kResAutomationMissingExecutePermissions = 410146;
	static final int kResAutomationEventRouterMissingTopics = 410147;
	static final int kResAutomationDispatcherInitOK = 410148;
	static final int kResAutomationRouteNotFound = 410149;
	static final int kResAutomationAddLogger = 410150;
	static final int kResAutomationMissingLogMessage = 410151;
	static final int kResAutomationAddFilter = 410152;
	static final int kResAutomationMissingFilterKey = 410153;
	static final int kResAutomationMissingFilterContains = 410154;
	static final int kResAutomationWebhookNotFound = 410155;
	static final int kResAutomationAddWebhook = 410156;
	static final int kResAutomationAddTemplateWorkspaceSubscription = 410157;
	static final int kResAutomationAddManual = 410158;
	static final int kResAutomationManualExists = 410159;
	static final int kResAutomationTriggerSuccessful = 410160;
	static final int kResAutomationManualNotFound = 410161;
	static final int kResAutomationMergeGroupSuccessTally = 410162;
	static final int kResAutomationMergeGroupFailureTally = 410163;
	static final int kResAutomationAddMergeGroup = 410164;
	static final int kResAutomationLogDownloadLimit = 410165;
	static final int kResAutomationInvalidPABMessage = 410166;

	static final int kResAutomationTriggeredByUser = 410167;
	static final int kResAutomationCannotRetrieveManualParameters = 410168;

	static final int kResAutomationUnableStop = 410169;
	static final int kResAutomationNameInvalid = 410170;

	static final int kResAutomationInvalidParameter = 410171;

	static final int kResAutomationDirToWatchCannotBeBlankOrHaveTraversal = 410172;

	static final int kResAutomationWillNotBeStarted = 410173;

	static final int kResAutomationDebugLogDeletion = 410174;
	static final int kResAutomationUpdateLogStatsError = 410175;
	static final int kResAutomationJobNotFound = 410176;

	/**
	 * Every number from 410118 to this one, 410177, is taken.
	 */
	static final int kResAutomationMissingDeploymentParameterReadPermissions = 410177;

	// Result IDs for event groups and keys
	static final int kResEventAsJson = 410501;
	static final int kResDirwatchGroup = 410502;
	static final int kResDropboxGroup = 410503;
	static final int kResFtpGroup = 410504;
	static final int kResS3Group = 410505;
	static final int kResEmailGroup = 410506;
	static final int kResSnsGroup = 410507;
	static final int kResEventGridGroup = 410508;
	static final int kResWebsocketGroup = 410509;
	static final int kResJmsGroup = 410510;
	static final int kResSqsGroup = 410511;
	static final int kResUdpGroup = 410512;
	/**
	 * 410513 is unused between kResUdpGroup (410512) and this.
	 */
	static final int kResSeRepositoryGroup = 410514;
	static final int kResSeAccountGroup = 410515;
	static final int kResSeLoginGroup = 410516;
	static final int kResSeSystemMigrationGroup = 410517;
	static final int kResSeProjectMigrationGroup = 410518;
	static final int kResSeDatabaseConnectionGroup = 410519;
	static final int kResJobGroup = 410520;

	static final int kResGeneralGroup = 410521;
	/**
	 * Group-name IDs (kRes…Group) and event-key IDs (kResEk…) share one ascending run. The general
	 * group 410521 comes just before the first key, 410522.
	 */
	static final int kResEkSource = 410522;
	static final int kResEkTime = 410523;
	static final int kResEkEventId = 410524;

	static final int kResEkWatchEvent = 410525;
	static final int kResEkWatchPath = 410526;
	static final int kResEkEmailSubject = 410527;
	static final int kResEkEmailFrom = 410528;
	static final int kResEkEmailTo = 410529;
	static final int kResEkEmailSent = 410530;
	static final int kResEkEmailReceived = 410531;
	static final int kResEkEmailBody = 410532;
	static final int kResEkEmailAttachment = 410533;
	static final int kResEkEmailContentType = 410534;
	static final int kResEkMessage = 410535;

	static final int kResEkJobId = 410536;
	static final int kResEkJobTimeSubmitted = 410537;
	static final int kResEkJobTimeStarted = 410538;
	static final int kResEkJobTimeFinished = 410539;

	static final int kResEkJobStatus = 410540;
	static final int kResEkJobStatusMessage = 410541;
	static final int kResEkJobRepository = 410542;
	static final int kResEkJobWorkspace = 410543;
	static final int kResEkJobLog = 410544;
	static final int kResEkDropboxUser = 410545;
	static final int kResEkFtpHost = 410546;
	static final int kResEkFtpUser = 410547;
	static final int kResEkS3Bucket = 410548;
	static final int kResEkSnsSubject = 410549;
	static final int kResEkEventGridSubject = 410550;
	static final int kResEkJmsMessageType = 410551;
	static final int kResEkSqsMd5 = 410552;
	static final int kResEkSqsMessageId = 410553;
	static final int kResEkSqsReceipt = 410554;
	static final int kResEkPerformedBy = 410555;
	static final int kResEkRepositoryEvent = 410556;
	static final int kResEkRepositoryPath = 410557;
	static final int kResEkAccountEvent = 410558;
	static final int kResEkAccountName = 410559;
	static final int kResEkAccountFullName = 410560;
	static final int kResEkAccountEmail = 410561;
	static final int kResEkAccountEnabled = 410562;
	static final int kResEkAccountSharingEnabled = 410563;
	static final int kResEkAccountRoles = 410564;
	static final int kResEkMigrationId = 410565;
	static final int kResEkMigrationStatus = 410566;
	static final int kResEkMigrationSettings = 410567;
	static final int kResEkDbConnEvent = 410568;
	static final int kResEkDbConnName = 410569;
	static final int kResEkDbConnType = 410570;
	static final int kResEkSystemEventTitle = 410571;
	static final int kResEkSystemEventDesc = 410572;

	/**
	 * 410573 to 410578 mix automation keys with more group IDs inside the same run.
	 */
	static final int kResAutomationName = 410573;
	static final int kResAutomationId = 410574;
	static final int kResEkMigrationProjectName = 410575;
	static final int kResSeLogGroup = 410576;
	static final int kResSeSystemStartupGroup = 410577;
	static final int kResSeLicenseExpiryGroup = 410578;

	static final int kResEkWatchRootName = 410579;
	static final int kResEkHttpStatusCode = 410580;
	static final int kResEkHttpHeaders = 410581;
	static final int kResEkHttpBody = 410582;
	static final int kResEkErrorType = 410583;
	static final int kResEkErrorMessage = 410584;
	static final int kResEkSnsMessageId = 410585;
	static final int kResEkAwsStatusCode = 410586;
	static final int kResEkAwsRequestId = 410587;
	static final int kResEkAwsErrorCode = 410588;
	static final int kResEkS3ETag = 410589;
	static final int kResEkDropboxRequestId = 410590;
	/**
	 * 410591 is unused before this.
	 */
	static final int kResHttpGroup = 410592;
	static final int kResSftpGroup = 410593;
	/**
	 * 410594 to 410596 are unused before this.
	 */
	static final int kResEkEmailAttachments = 410597;
	static final int kResEkRouteName = 410598;
	static final int kResEventGroup = 410599;
	static final int kResSeLicenseLowCreditGroup = 410600;
	static final int kResWebhookGroup = 410601;
	static final int kResErrorGroup = 410602;
	static final int kResDropboxErrorGroup = 410603;
	static final int kResHttpErrorGroup = 410604;
	static final int kResS3ErrorGroup = 410605;
	static final int kResSnsErrorGroup = 410606;
	static final int kResSqsErrorGroup = 410607;
	static final int kResManualGroup = 410608;
	/**
	 * The manual group at 410608 is followed at once by its key, 410609. The automation-app group
	 * at 410610 is followed by three keys at 410611 to 410613, so each group and its keys sit
	 * together here.
	 */
	static final int kResEkManualTriggerUser = 410609;
	static final int kResAutomationAppGroup = 410610;
	static final int kResEkAutomationAppName = 410611;
	static final int kResEkAutomationAppId = 410612;
	static final int kResEkAutomationAppRuntimeUser = 410613;
	static final int kResEkWebhookHeaders = 410614;
	static final int kResEkWebhookMethod = 410615;
	/**
	 * 410616 is the highest number in the event run.
	 */
	static final int kResSeClientVerifyGroup = 410616;

	// Result IDs for Post Install Mgr

	static final int kResPostInstallThreadStarted = 410201;
	/**
	 * The post-install run is declared out of numeric order. 410201, 410202, 410207, 410208,
	 * 410209, 410238, 410239 and 410249 appear here together.
	 */
	static final int kResPostInstallConnectionOnPort = 410202;
	static final int kResPostInstallErrorOccurred = 410207;
	static final int kResPostInstallUnableToConnect = 410208;
	static final int kResPostInstallDBConfigUpdated = 410209;
	/**
	 * 410238 and 410239 are numbered after the topic IDs 410233 to 410237 further down.
	 */
	static final int kResPostInstallUnableToRenewLock = 410238;
	static final int kResPostInstallInvalidDefaultOwner = 410239;
	/**
	 * 410249 comes after the system-event IDs 410246 to 410248 further down.
	 */
	static final int kResPostInstallThreadEnded = 410249;

	/**
	 * The subscriber messages take 410210 to 410213, carrying on from
	 * kResPostInstallDBConfigUpdated at 410209.
	 */
	static final int kResPostInstallUpdatingSubscriber = 410210;
	static final int kResPostInstallAddingSubscriber = 410211;
	static final int kResPostInstallTopicConfigFileFound = 410212;
	static final int kResPostInstallSubscriberFileFound = 410213;
	/**
	 * The four installer-success IDs form one run, each declared in a different group.
	 * Workspace/service is 410203, subscriber 410204, publisher 410205 and cleanup task 410206.
	 */
	static final int kResPostInstallSubscriberAdderSuccess = 410204;

	/**
	 * The publisher messages carry on at 410214 to 410216.
	 */
	static final int kResPostInstallUpdatedPublisher = 410214;
	static final int kResPostInstallAddedPublisher = 410215;
	static final int kResPostInstallPublisherFileFound = 410216;
	/**
	 * This is the publisher member, 410205, of the 410203 to 410206 success run.
	 */
	static final int kResPostInstallPublisherAdderSuccess = 410205;

	/**
	 * Every number from 410217 to 410227 is taken. The run spreads over this stretch and the line
	 * after kResPostInstallAddedARAppToWorkspace.
	 */
	static final int kResPostInstallDefaultComponents = 410217;
	static final int kResPostInstallServices = 410218;
	static final int kResPostInstallAddedService = 410219;
	static final int kResPostInstallUpdatedService = 410220;
	static final int kResPostInstallAddedRepository = 410221;
	static final int kResPostInstallAddingWorkspace = 410222;
	static final int kResPostInstallSetProperty = 410223;
	static final int kResPostInstallRegisterWorkspaceWithService = 410224;
	static final int kResPostInstallAddedResourceToWorkspace = 410225;
	static final int kResPostInstallAddedScheduleToWorkspace = 410226;
	/**
	 * 410203 is the lowest of the four installer-success IDs.
	 */
	static final int kResPostInstallWorkspaceServiceInstallerSuccess = 410203;
	/**
	 * 410265 is numbered after the encryption-key IDs 410263 and 410264, not beside the workspace
	 * IDs 410221 to 410227.
	 */
	static final int kResPostInstallAddedARAppToWorkspace = 410265;
	static final int kResPostInstallUnrecognizedDefinition = 410227;

	/**
	 * The cleanup-task messages take 410228 to 410232, with update before add for the file and
	 * history tasks. The client-session pair further down puts add first at 410259 and update at
	 * 410260.
	 */
	static final int kResPostInstallCheckCleanupTasks = 410228;
	static final int kResPostInstallUpdateFileDeleteTask = 410229;
	static final int kResPostInstallAddFileDeleteTask = 410230;
	static final int kResPostInstallUpdateHistoryDeleteTask = 410231;
	static final int kResPostInstallAddHistoryDeleteTask = 410232;
	/**
	 * 410244 and 410245 are numbered between the queue-node IDs 410241 to 410243 and 410246.
	 */
	static final int kResPostInstallUpdateExpiredTokenDeleteTask = 410244;
	static final int kResPostInstallAddExpiredTokenDeleteTask = 410245;
	/**
	 * This is the cleanup-task member, 410206, of the 410203 to 410206 success run.
	 */
	static final int kResPostInstallCleanupTaskAdderSuccess = 410206;
	/**
	 * 410259 and 410260 are numbered after the stream-rebalance IDs 410256 and 410258.
	 */
	static final int kResPostInstallAddExpiredClientSessionDeleteTask = 410259;
	static final int kResPostInstallUpdateExpiredClientSessionDeleteTask = 410260;

	static final int kResPostInstallUpdatedTopic = 410233;
	static final int kResPostInstallAddedTopic = 410234;
	static final int kResPostInstallAssignedTopic = 410235;
	static final int kResPostInstallUpdatedConfiguration = 410236;
	static final int kResPostInstallAddedConfiguration = 410237;

	/**
	 * Queue-node IDs take 410241 to 410243 inside the post-install run.
	 */
	static final int kResQueueNodeAddedQueueNode = 410241;
	/**
	 * 410240 is free, between kResPostInstallInvalidDefaultOwner at 410239 and the first
	 * queue-node message at 410241.
	 */
	static final int kResQueueNodeErrorOccurred = 410242;
	static final int kResQueueNodeConfigUpdated = 410243;

	static final int kResPostInstallSystemEventAdderSuccess = 410246;
	static final int kResPostInstallCheckSystemEvents = 410247;
	static final int kResPostInstallAddSystemEventConfig = 410248;
	/**
	 * 410250 to 410253 follow 410249 (kResPostInstallThreadEnded).
	 */
	static final int kResPostInstallUpdateSystemEventDeleteTask = 410250;
	static final int kResPostInstallAddSystemEventDeleteTask = 410251;
	static final int kResPostInstallUpdateAutomationLogsTask = 410252;
	static final int kResPostInstallAddAutomationLogsTask = 410253;

	/**
	 * 410254, 410255 and 410257 are unused in this interface.
	 */
	static final int kResPostInstallStreamRebalanceAdderSuccess = 410256;
	static final int kResPostInstallStreamRebalanceChecking = 410258;

	/**
	 * The SAML pair is 410261 and 410262, directly after the client-session delete pair.
	 */
	static final int kResPostInstallSAMLConfigAdderSuccess = 410261;
	static final int kResPostInstallConfigureSAML = 410262;

	static final int kResPostInstallEncryptionKeyGeneratorSuccess = 410263;
	static final int kResPostInstallGeneratingEncryptionKey = 410264;

	/**
	 * These two follow kResPostInstallAddedARAppToWorkspace at 410265, making 410263 to 410267 one
	 * unbroken stretch.
	 */
	static final int kResPostInstallInitializeDefaultTagStatisticsSuccess = 410266;
	static final int kResPostInstallInitializingDefaultTagStatistics = 410267;

	/**
	 * The password-rule IDs use the 4103xx run although they are declared under the post-install
	 * heading. 410301 and 410303 are unused.
	 */
	static final int kResPasswordRuleUnsupportedRequest = 410302;
	static final int kResPasswordRuleDispatcherInitOK = 410304;

	// Result IDs for System Event Mgr
	static final int kResSystemEventNotExist = 410401;
	static final int kResSystemEventGetNumConfigError = 410402;
	static final int kResSystemEventGetConfigNotFound = 410403;
	static final int kResSystemEventGetNumError = 410404;
	static final int kResSystemEventSubmitEventFailure = 410405;
	static final int kResSystemEventConfigPropertyAlreadyExists = 410406;
	static final int kResSystemEventScheduledLicExpCheck = 410407;
	static final int kResSystemEventScheduledLicLowCreditCheck = 410408;
	static final int kResSystemEventScheduledTaskError = 410409;
	/**
	 * From here each Title ID is odd and its Desc ID is Title + 1. For example, 410701 pairs with
	 * 410702, through 410749 with 410750. A new pair should start on the next odd number, 410751.
	 */
	static final int kResSystemEventWarnLogTitle = 410701;
	static final int kResSystemEventWarnLogDesc = 410702;
	static final int kResSystemEventErrorLogTitle = 410703;
	static final int kResSystemEventErrorLogDesc = 410704;
	static final int kResSystemEventRepoItemCreateTitle = 410705;
	static final int kResSystemEventRepoItemCreateDesc = 410706;
	static final int kResSystemEventRepoItemUpdateTitle = 410707;
	static final int kResSystemEventRepoItemUpdateDesc = 410708;
	static final int kResSystemEventRepoItemDeleteTitle = 410709;
	static final int kResSystemEventRepoItemDeleteDesc = 410710;
	static final int kResSystemEventRepoItemDownloadTitle = 410711;
	static final int kResSystemEventRepoItemDownloadDesc = 410712;
	static final int kResSystemEventRepoCreateTitle = 410713;
	static final int kResSystemEventRepoCreateDesc = 410714;
	static final int kResSystemEventRepoUpdateTitle = 410715;
	static final int kResSystemEventRepoUpdateDesc = 410716;
	static final int kResSystemEventRepoDeleteTitle = 410717;
	static final int kResSystemEventRepoDeleteDesc = 410718;
	static final int kResSystemEventServerStartupTitle = 410719;
	static final int kResSystemEventServerStartupDesc = 410720;
	static final int kResSystemEventLicenseExpiryTitle = 410721;
	static final int kResSystemEventLicenseExpiryDesc = 410722;
	static final int kResSystemEventUserCreateTitle = 410723;
	static final int kResSystemEventUserCreateDesc = 410724;
	static final int kResSystemEventUserUpdateTitle = 410725;
	static final int kResSystemEventUserUpdateDesc = 410726;
	static final int kResSystemEventUserDeleteTitle = 410727;
	static final int kResSystemEventUserDeleteDesc = 410728;
	static final int kResSystemEventLoginSuccessTitle = 410729;
	static final int kResSystemEventLoginSuccesDesc = 410730;
	static final int kResSystemEventLoginFailureTitle = 410731;
	static final int kResSystemEventLoginFailureDesc = 410732;
	static final int kResSystemEventSystemBackupTitle = 410733;
	static final int kResSystemEventSystemBackupDesc = 410734;
	static final int kResSystemEventSystemRestoreTitle = 410735;
	static final int kResSystemEventSystemRestoreDesc = 410736;
	static final int kResSystemEventProjectExportTitle = 410737;
	static final int kResSystemEventProjectExportDesc = 410738;
	static final int kResSystemEventProjectImportTitle = 410739;
	static final int kResSystemEventProjectImportDesc = 410740;
	static final int kResSystemEventDatabaseConnectionCreateTitle = 410741;
	static final int kResSystemEventDatabaseConnectionCreateDesc = 410742;
	static final int kResSystemEventDatabaseConnectionUpdateTitle = 410743;
	static final int kResSystemEventDatabaseConnectionUpdateDesc = 410744;
	static final int kResSystemEventDatabaseConnectionDeleteTitle = 410745;
	static final int kResSystemEventDatabaseConnectionDeleteDesc = 410746;
	static final int kResSystemEventLicenseLowCreditTitle = 410747;
	static final int kResSystemEventLicenseLowCreditDesc = 410748;
	static final int kResSystemEventClientVerifyFailureTitle = 410749;
	static final int kResSystemEventClientVerifyFailureDesc = 410750;

	// Result IDs for apps
	static final int kResAppsDispatcherInitFailed = 411000;
	/**
	 * The apps run starts at 411000, not 411001 like most of the other runs.
	 */
	static final int kResAppsManagerInitFailed = 411001;
	static final int kResAppsExist = 411002;
	static final int kResAppsNotExist = 411003;
	static final int kResUnableToEncryptAppParam = 411004;
	static final int kResAppIconNotExist = 411005;
	static final int kResAppManagerUnsupportedRequest = 411006;
	static final int kResUnableGetNumberApps = 411007;
	static final int kResAppHeadingImageNotExist = 411008;
	static final int kResAppIconTooLarge = 411009;
	static final int kResAppHeadingImageTooLarge = 411010;
	static final int kResAppsDispatcherInitOK = 411011;
	static final int kResAppsMgrForProjInitOK = 411012;
	static final int kResAppSuiteExist = 411013;
	static final int kResAppSuiteNotExist = 411014;
	static final int kResUnableGetNumberAppSuites = 411015;
	static final int kResAppSuiteIconNotExist = 411016;
	static final int kResAppSuiteIconTooLarge = 411017;
	static final int kResAppSuiteHeadingImageNotExist = 411018;
	static final int kResAppSuiteHeadingImageTooLarge = 411019;
	static final int kResAppSuiteBannerImageNotExist = 411020;
	static final int kResAppSuiteBannerImageTooLarge = 411021;
	static final int kResAppSuiteFooterImageNotExist = 411022;
	static final int kResAppSuiteFooterImageTooLarge = 411023;
	static final int kResAppSuiteLinkImageNotExist = 411024;
	static final int kResAppSuiteLinkImageTooLarge = 411025;

	static final int kResAppSuiteUnsupportedFileType = 411026;
	static final int kResAppSuiteUnsupportedLinkFileType = 411027;

	/**
	 * Each pair of app kinds has its own conflict message in both directions: app-suite against
	 * app is 411028, and app against app-suite is 411029. The later pairs for the
	 * kResAutomationApp and kResARApp names use the same two-direction form.
	 */
	static final int kResAppSuiteNameConflictWithApp = 411028;
	static final int kResAppNameConflictWithAppSuite = 411029;

	static final int kResAppSuiteLinksAppNotExist = 411030;

	static final int kResAppSuiteFooterBannerImageNotExist = 411031;
	static final int kResAppSuiteFooterBannerImageTooLarge = 411032;

	static final int kResAppBannerImageNotExist = 411033;
	static final int kResAppBannerImageTooLarge = 411034;
	static final int kResAppFooterImageNotExist = 411035;
	static final int kResAppFooterImageTooLarge = 411036;
	static final int kResAppFooterBannerImageNotExist = 411037;
	static final int kResAppFooterBannerImageTooLarge = 411038;
	static final int kResAppUnsupportedFileType = 411039;

	static final int kResAutomationAppNotExist = 411040;
	static final int kResUnableGetNumberAutomationApps = 411041;
	static final int kResAutomationAppIconNotExist = 411042;
	static final int kResAutomationAppIconTooLarge = 411043;
	static final int kResAutomationAppHeadingImageNotExist = 411044;
	static final int kResAutomationAppHeadingImageTooLarge = 411045;
	static final int kResAutomationAppBannerImageNotExist = 411046;
	static final int kResAutomationAppBannerImageTooLarge = 411047;
	static final int kResAutomationAppFooterImageNotExist = 411048;
	static final int kResAutomationAppFooterImageTooLarge = 411049;
	static final int kResAutomationAppFooterBannerImageNotExist = 411050;
	static final int kResAutomationAppFooterBannerImageTooLarge = 411051;

	static final int kResAutomationAppUnsupportedFileType = 411052;
	static final int kResAutomationAppExist = 411053;

	static final int kResAutomationAppNameConflictWithAppSuite = 411054;
	static final int kResAutomationAppNameConflictWithApp = 411055;

	static final int kResAutomationAppWithNameNotExist = 411056;
	static final int kResAppNameConflictWithAutomationApp = 411057;
	static final int kResAppSuiteNameConflictWithAutomationApp = 411058;

	static final int kResAutomationAppRuntimeTokenInvalid = 411059;

	static final int kResAppSuiteLinksAutomationAppNotExist = 411060;
	static final int kResAppInvalidId = 411061;
	static final int kResAppSuiteInvalidId = 411062;
	/**
	 * kResAppNotExist at 411063 and kResAppsNotExist at 411003 differ only by one letter and hold
	 * different values.
	 */
	static final int kResAppNotExist = 411063;

	static final int kResARAppUnsupportedFileType = 411064;
	static final int kResARAppNameConflictWithAppSuite = 411065;
	static final int kResARAppsExist = 411066;
	static final int kResARAppNameConflictWithApp = 411067;
	static final int kResARAppNameConflictWithAutomationApp = 411068;
	static final int kResAppNameConflictWithARApp = 411069;
	static final int kResAutomationAppNameConflictWithARApp = 411070;
	static final int kResAppSuiteNameConflictWithARApp = 411071;
	static final int kResARAppIconTooLarge = 411072;
	static final int kResARAppBannerImageTooLarge = 411073;
	static final int kResARAppFooterImageTooLarge = 411074;
	static final int kResARAppFooterBannerImageTooLarge = 411075;
	static final int kResARAppHeadingImageTooLarge = 411076;
	static final int kResUnableToEncryptARAppParam = 411077;
	static final int kResARAppNotExist = 411078;
	/**
	 * Every number from 411000 to this one, 411079, is taken.
	 */
	static final int kResARAppInvalidId = 411079;

	// Result IDs 411100 to 411125
	static final int kResWatcherPing = 411101;
	/**
	 * The stated range is 411100 to 411125. Only 411101 to 411106 are used, which leaves 411107 to
	 * 411125 in this interface.
	 */
	static final int kResWatcherPingTimedOut = 411102;
	static final int kResWatcherDestroyProcess = 411103;
	static final int kResWatcherPingException = 411104;
	static final int kResWatcherDestroyException = 411105;
	static final int kResWatcherInterruptedException = 411106;

	// Result IDs 411200 to 411219
	static final int kResBroadcastChecking = 411201;
	/**
	 * The stated range is 411200 to 411219. Only 411201 to 411209 are used, which leaves 411210 to
	 * 411219 in this interface.
	 */
	static final int kResBroadcastRequestFailure = 411202;
	static final int kResBroadcastGetInfoFailure = 411203;
	static final int kResBroadcastInfoParseFailure = 411204;
	static final int kResBroadcastResponseError = 411205;
	static final int kResBroadcastCheckComplete = 411206;
	static final int kResBroadcastCheckEnabled = 411207;
	static final int kResBroadcastCheckDisabled = 411208;
	static final int kResBroadcastCheckScheduled = 411209;

	// Result IDs 411300 to 411399
	static final int kStreamTooFewJobs = 411301;
	/**
	 * The 4113xx stream run is 411301 to 411318. 411314 is declared with the migration IDs as
	 * kResStreamInvalidId, and 411317 is unused.
	 */
	static final int kStreamTooManyJobs = 411302;
	static final int kStreamSubmittingRequest = 411303;
	static final int kStreamJobCancelReasonJobOutOfDate = 411304;
	static final int kStreamErrorBalancing = 411305;
	static final int kStreamJobCancelReasonTooManyJobs = 411306;
	static final int kStreamRebalanceInProgress = 411307;
	static final int kStreamJobCancelReasonStreamDeleting = 411308;
	static final int kStreamRebalanceScheduleFailure = 411309;
	static final int kResStreamDispatcherInitOK = 411310;
	static final int kResStreamDispatcherInitFailed = 411311;
	static final int kResStreamRebalanceDatabaseError = 411312;
	static final int kResStreamDeleteError = 411313;
	/**
	 * 411314, between 411313 and this, is kResStreamInvalidId, declared elsewhere in this
	 * interface.
	 */
	static final int kResStreamNotFound = 411315;
	static final int kResUnableGetNumberStreams = 411316;
	static final int kStreamRebalanceRenewLockFailed = 411318;

	// Result IDs 411400 to 411499 for ActivePeriodMgr
	static final int kResActivePeriodErrorRefreshEnginesOnCoreNode = 411401;
	/**
	 * The stated range is 411400 to 411499. 411401 to 411403 are used.
	 */
	static final int kResActivePeriodNotFound = 411402;
	static final int kResActivePeriodRecurrenceSyntaxInvalid = 411403;

	// Result IDs 411500 to 411599 for DeploymentParameterMgr
	static final int kResDeploymentParameterNameConflict = 411501;
	/**
	 * The stated range is 411500 to 411599. 411501 to 411504 are used.
	 */
	static final int kResDeploymentParameterNotFound = 411502;
	static final int kResDeploymentParameterNameInvalid = 411503;
	static final int kResExportingDeploymentParameter = 411504;

	// Result IDs 411600 to 411699 RemoteEngineMgr
	static final int kResRemoteEngineNotFound = 411601;
	/**
	 * The stated range is 411600 to 411699. 411601 to 411673 are used without gaps.
	 */
	static final int kResRemoteEngineQueueAlreadyAssigned = 411602;
	static final int kResRemoteEngineLogStart = 411603;
	static final int kResRemoteEngineSubmittingJob = 411604;
	static final int kResRemoteEngineSubmittedJob = 411605;
	static final int kResRemoteEngineSubmittedJobSuccessful = 411606;
	/**
	 * The plain and Result forms are not in one fixed order. 411606 is plain and 411607 is Result,
	 * but 411609 is Result and 411610 plain, and 411611 is Result and 411612 plain.
	 */
	static final int kResRemoteEngineResultSubmittedJobSuccessful = 411607;
	static final int kResRemoteEngineJobSummary = 411608;
	static final int kResRemoteEngineResultFailedParseResponse = 411609;
	static final int kResRemoteEngineFailedParseResponse = 411610;
	static final int kResRemoteEngineResultFailedRemoteJobSubmit = 411611;
	static final int kResRemoteEngineFailedRemoteJobSubmit = 411612;
	static final int kResRemoteEngineFileUploadSucceed = 411613;
	static final int kResRemoteEngineFileUploadFail = 411614;
	static final int kResRemoteEngineGetTokenFail = 411615;
	static final int kResRemoteEngineSkipFileUpload = 411616;
	static final int kResRemoteEngineAddedWebService = 411617;
	static final int kResRemoteEngineFailedRemoteWebServiceRequest = 411618;
	static final int kResRemoteEngineUpdatedWebService = 411619;
	static final int kResRemoteEngineWebServiceExists = 411620;
	static final int kResRemoteEngineWebServiceNotExists = 411621;
	static final int kResRemoteEngineSubmitterFailedWebServiceExistRequest = 411622;
	static final int kResRemoteEngineSubmitterConnectionExists = 411623;
	static final int kResRemoteEngineSubmitterConnectionNotExists = 411624;
	static final int kResRemoteEngineConnectionRequestFailed = 411625;
	static final int kResRemoteEngineSubmitterFailedConnectionExistRequest = 411626;
	static final int kResRemoteEngineSubmitterAddedConnection = 411627;
	static final int kResRemoteEngineSubmitterUpdatedConnection = 411628;
	static final int kResRemoteEngineSubmitterGetConnectionError = 411629;
	static final int kResRemoteEngineSubmitterWebServiceTypeError = 411630;
	static final int kResRemoteEngineSubmitterGetWebServiceError = 411631;
	static final int kResRemoteEngineWorkspaceFilesAlreadyUploaded = 411632;
	static final int kResRemoteEngineWebServiceAlreadyUploaded = 411633;
	static final int kResRemoteEngineNamedConnectionAlreadyUploaded = 411634;
	static final int kResRemoteEngineUploadingWorkspaceFile = 411635;
	static final int kResRemoteEngineFetchRegistrationFailed = 411636;
	static final int kResRemoteEnginePackageRootPathNotFound = 411637;
	static final int kResRemoteEngineUploadingPackageFile = 411638;
	static final int kResRemoteEnginePackageAlreadyUploaded = 411639;
	static final int kResRemoteEngineUploadingFileParameterFile = 411640;
	static final int kResRemoteEngineConnectionStatusValid = 411641;
	static final int kResRemoteEngineConnectionStatusInvalid = 411642;
	static final int kResRemoteEngineConnectionStatusUnexpected = 411643;
	static final int kResRemoteEngineDisconnected = 411644;
	static final int kResRemoteEngineConnectionStatusUpdate = 411645;

	static final int kResRemoteEngineFailedInitialize = 411646;
	static final int kResRemoteEngineRegistering = 411647;
	static final int kResRemoteEngineRegistered = 411648;
	static final int kResRemoteEngineManagerUnableInitialize = 411649;
	static final int kResRemoteEngineRegistrationSuccessful = 411650;
	static final int kResRemoteEngineRegistrationAuthFailure = 411651;
	static final int kResRemoteEngineRegistrationFailure = 411652;
	static final int kResRemoteEngineRegistrationPreparing = 411653;
	static final int kResRemoteEngineInvalidHostType = 411654;
	static final int kResRemoteEngineEncryptionKeyUpdateRetry = 411655;
	static final int kResRemoteEngineEncryptionKeyUpdateFailure = 411656;
	static final int kResRemoteEngineLicensingFailure = 411657;
	static final int kResRemoteEngineRegistrationUpdateRetry = 411658;
	static final int kResRemoteEngineRegistrationCPUUsageEngineDisabled = 411659;
	static final int kResRemoteEngineNotificationsNumDelivered = 411660;
	/**
	 * The submitting and submitted notification messages come in three adjacent pairs, with
	 * submitting on the odd number: 411661 and 411662, 411663 and 411664, 411665 and 411666.
	 */
	static final int kResRemoteEngineSubmittingMergeBlockNotification = 411661;
	static final int kResRemoteEngineSubmittedMergeBlockNotification = 411662;
	static final int kResRemoteEngineSubmittingNotification = 411663;
	static final int kResRemoteEngineSubmittedNotification = 411664;
	static final int kResRemoteEngineSubmittingContentRouterNotification = 411665;
	static final int kResRemoteEngineSubmittedContentRouterNotification = 411666;
	static final int kResRemoteEngineJobNotFoundRunning = 411667;
	static final int kResRemoteEngineUnknownNotificationType = 411668;
	static final int kResRemoteEngineResubmittedJob = 411669;
	static final int kResRemoteEngineSkipDirUpload = 411670;
	static final int kResRemoteEngineSubmitterGetWebServiceParamsError = 411671;
	static final int kResRemoteEngineUploadingConnection = 411672;
	/**
	 * 411673 is the highest number in this group.
	 */
	static final int kResRemoteEngineUploadingWebService = 411673;

	// Result IDs 411700 to 411799 PackageMgr
	static final int kResPackageNotDowngraded = 411701;
	/**
	 * The kResMigLog… names at 411706 to 411709 and 411711 are numbered in this 4117xx package
	 * run, not the 4095xx to 4099xx migration-log run.
	 */
	static final int kResPackageManagerUnsupportedRequest = 411702;
	static final int kResPackageManagerMetadataNotExtracted = 411703;
	static final int kResExportingPackage = 411704;
	static final int kResPackageInvalidId = 411705;
	static final int kResMigLogSkippingImportPackage = 411706;
	static final int kResMigLogAddingPackage = 411707;
	static final int kResMigLogUpdatingPackage = 411708;
	static final int kResMigLogBuildingPackage = 411709;
	static final int kResPackageNotFound = 411710;
	static final int kResMigLogSkippingImportPackageVersion = 411711;
	/**
	 * These two names lack the Res part but still take 411712 and 411713 in the package run.
	 */
	static final int kPackageOldVersionNotDeleted = 411712;
	static final int kPackageOldVersionDeletionError = 411713;
	/**
	 * 411714 is the highest number in the package group.
	 */
	static final int kResPackageManagerInitFailed = 411714;

	// Result IDs for Data Virtualization 411900 to 411999
	static final int kResDataVirtualizationInvalidApiId = 411901;
	/**
	 * The stated range is 411900 to 411999. 411901 to 411906 are used.
	 */
	static final int kResDataVirtualizationNamespaceInUse = 411902;
	static final int kResDataVirtualizationApiNotExist = 411903;
	static final int kResDataVirtualizationInvalidApiTagId = 411904;
	static final int kResDataVirtualizationInvalidApiSchemaId = 411905;
	static final int kResDataVirtualizationInvalidApiEndpointId = 411906;

	/**
	 * 930998 lies outside the 411900 to 411999 range named above and outside every 4xxxxx run in
	 * this interface.
	 */
	static final int kResWebServicesInvalidGUILine = 930998;

	/**
	 * 931000 is 2 above 930998. 930999 is unused in this interface.
	 */
	static final int kResDatabaseTypeInstalledService = 931000;

	// Result IDs for Data Collection

	static final int kResPostInstallInitializeDataInitializer = 412001;
	/**
	 * The data-collection IDs run from 412001 to 412012 without gaps, numbered after the 4119xx
	 * run.
	 */
	static final int kResUsageDataScheduledWithInterval = 412002;
	static final int kResDataCollectionInitialized = 412003;
	static final int kResErrorGettingUsageStatsID = 412004;
	static final int kResErrorSendingUsageData = 412005;
	static final int kResErrorSendingUsageDataWithResponse = 412006;
	static final int kResUsageDataScheduleRunning = 412007;
	static final int kResUsageDataDisabled = 412008;
	static final int kResDataCollectionDispatcherInitOK = 412009;
	static final int kResDataCollectionDispatcherInitFailed = 412010;
	static final int kResErrorGettingUsageStatsAuth = 412011;
	static final int kResDataCollectionJobSnapshotsClearFailed = 412012;

	// Named message ids used by the server parts (the number is the message id)
	int INFO_FME_INSTANCE_PROPERTIES_401811 = 401811;
	/**
	 * Same value as kResConfigBadConfigParamPortPoolString. Interface fields are public, static
	 * and final even without modifiers, so this name and that one can be used in each other's
	 * place.
	 */
	int WARN_FME_SERVER_PROPERTY_VALUE_CORRECTED_401882 = 401882;
	int ERR_VALIDATE_TRANSLATION_REQUEST_PROTOCOL_401897 = 401897;
	/**
	 * Same value as kResConfigTransformationManagerParamsHeader, one of the four consecutive
	 * config headers.
	 */
	int INFO_INITIALIZATION_PROPERTIES_401903 = 401903;
	/**
	 * Same value as kResInvalidJobQueue.
	 */
	int ERR_UNABLE_TO_GET_JOB_QUEUE_401928 = 401928;
	/**
	 * Same value as kResFmeEngineRestartTryFailed.
	 */
	int WARN_ERROR_RESTART_ENGINE_401930 = 401930;
	/**
	 * Same value as kResUnauthorizedRequest in the session group.
	 */
	int ERR_USER_ACCOUNT_NOT_AUTHORIZED_ABORT_JOB_401932 = 401932;
	int INFO_ENGINE_CONNECTED_401937 = 401937;
	int ERR_UNABLE_TO_INITIALIZE_ENGINE_401938 = 401938;
	int ERR_UNABLE_TO_REGISTER_ENGINE_401939 = 401939;
	int INFO_ENGINE_REGISTERED_401940 = 401940;
	/**
	 * Same value as kResFmeUtilityEngineRegisterFinished. It is not the same as
	 * kResFmeUtilityEngineRegistered, which is 402015.
	 */
	int INFO_ENGINE_REGISTERED_AS_UTILITY_401942 = 401942;
	/**
	 * Same value as kResInvalidLogPath.
	 */
	int ERROR_FME_SERVER_LOG_PATH_DOES_NOT_EXIST_401945 = 401945;
	/**
	 * Same value as kResErrorJobsPaused.
	 */
	int ERR_NO_QUOTA_FOR_ANY_OPERATION_401947 = 401947;
	/**
	 * Same value as kResFmeEngineCountExceededAllowed.
	 */
	int ERR_MAX_ENGINES_EXCEEDED_STR_401959 = 401959;
	/**
	 * This name and the twelve after it cover 401960 to 401972, the same thirteen numbers as the
	 * licensing messages from kResLicensingInitOK to kResLicensingReportEngines. Every number in
	 * that run has two names.
	 */
	int INFO_WARNING_UPDATING_FROM_NEW_LICENCES_WERE_FOUND_401960 = 401960;
	int INFO_RELOADING_LICENSE_401961 = 401961;
	int WARN_ERR_LOADING_LICENSES_FROM_FILE_401962 = 401962;
	int INFO_LICENSES_FROM_FILE_HAVE_BEEN_LOADED_401963 = 401963;
	int ERR_LICENSING_INTERNAL_ERROR_401964 = 401964;
	int ERR_LICENSING_NO_FILE_FOUND_401965 = 401965;
	int ERR_LICENSING_NO_HASPKEY_FOUND_401966 = 401966;
	int ERR_LICENSING_EXPIRED_401967 = 401967;
	int ERR_LICENSING_FAILED_PARSING_401968 = 401968;
	int ERR_LICENSING_EXPIRED_OR_VERSION_401969 = 401969;
	int ERR_NO_LICENSING_FILES_401970 = 401970;
	int ERR_LICENSING_CORRUPT_OR_INVALID_401971 = 401971;
	int INFO_LICENSING_MAX_ENGINES_401972 = 401972;
	/**
	 * Same value as kResFmeEngineNoEnginesAllowed.
	 */
	int ERR_ENGINE_REGISTRATION_ENGINE_MANAGER_NOT_LICENSED_401979 = 401979;
	/**
	 * Same value as kResFmeEngineRegisterFailedJobRouter.
	 */
	int ERR_UNABLE_TO_ASSIGN_TAGS_TO_ENGINE_401985 = 401985;
	/**
	 * This name and the next share their values with kResFmeGetEngineCountError and
	 * kResFmeUpdateEngineCountError, 401990 and 401991.
	 */
	int ERR_FAILED_TO_GET_ENGINE_COUNT_401990 = 401990;
	int ERR_UPDATING_ENGINE_COUNT_IN_DB_401991 = 401991;
	/**
	 * This name and the next share their values with kResFmeEngineInsufficientCredits and
	 * kResFmeEngineGetEncKeyFromCacheError, 401998 and 401999.
	 */
	int ERROR_RUNNING_OUT_OF_CREDITS_BLOCKING_401998 = 401998;
	int ERROR_GETTING_THE_KEY_ACCESSOR_401999 = 401999;
	int ERR_UTILITY_REQUEST_NOT_FOUND_402033 = 402033;
	int INFO_FMETRANSFORMATIONMANAGER_CONFIGURATION_SENT_402644 = 402644;
	int INFO_JOB_CANNOT_BE_FOUND_402651 = 402651;
	int ERR_JOB_ID_RANGE_INVALID_402660 = 402660;
	int INFO_ENGINE_RE_REGISTERED_UPDATING_QUEUES_402661 = 402661;
	int ERROR_UPDATING_QUEUES_FOR_ENGINE_402662 = 402662;
	int INFO_COULD_NOT_FIND_JOB_402664 = 402664;
	int INFO_JOB_IS_RUNNING_ON_ANOTHER_CORE_402665 = 402665;
	int INFO_COULD_NOT_CANCEL_JOB_402666 = 402666;
	/**
	 * INFO_JOB_CANCELLED_BY_USER_402667 and the next name differ only in the trailing number. They
	 * hold different values: 402667, which is kResTMgrJobAbortedQueued, and 402668, which is
	 * kResTMgrJobAbortedRunning.
	 */
	int INFO_JOB_CANCELLED_BY_USER_402667 = 402667;
	int INFO_JOB_CANCELLED_BY_USER_402668 = 402668;
	/**
	 * Java rejects two case labels with the same value in one switch. No switch can list this name
	 * together with INFO_JOB_CANCELLED_BY_USER_402668 or with kResTMgrJobAbortedRunning.
	 */
	int INFO_UTILITY_CANCELLED_BY_USER_402668 = 402668;
	/**
	 * Same value as kResTxMgrUnableToInitialize.
	 */
	int FATAL_UNABLE_TO_INIT_ENGINE_MANAGER_404607 = 404607;
	/**
	 * Same value as kResTxMgrTranslationSubmitted.
	 */
	int INFO_JOB_QUEUED_3_404610 = 404610;
	int INFO_USER_CANCELLED_JOB_404613 = 404613;
	int INFO_PARENT_JOB_ABORTED_404614 = 404614;
	int WARN_UNABLE_TO_CANCEL_JOB_404628 = 404628;
	int INFO_WAITING_ON_ENGINE_MANAGER_TO_INITIALIZE_404633 = 404633;
	int INFO_ENGINE_MANAGER_HAS_BEEN_INITIALIZED_404634 = 404634;
	int WARN_FORCE_START_JOB_EVALUATION_THREAD_404635 = 404635;
	int WARN_JOB_QUEUED_WITH_PRIORITY_404636 = 404636;
	int INFO_NODE_NOT_READY_404637 = 404637;
	int INFO_FAILED_LIVENESS_CHECK_404638 = 404638;
	int ERROR_FAILED_TO_PING_CORE_404639 = 404639;
	int INFO_HEALTH_CHECK_DISABLED_404642 = 404642;
	/**
	 * Same value as kResPAYGOfflineLicenseConfig. INFO_PAYG_LICENSE_ENABLED_409071 further down
	 * starts with the same words but holds 409071, so the two names are not equal.
	 */
	int INFO_PAYG_LICENSE_ENABLED_405438 = 405438;
	/**
	 * This name and the next ten cover 408801 to 408811, the same numbers as the cleanup messages
	 * from kResStartResourceCheck to kResDectectedFree.
	 */
	int succ_fmeCleanupResourceCheckerStarted_408801 = 408801;
	int succ_fmeCleanupResourceCheckerConfigured_408802 = 408802;
	int succ_fmeCleanupAlarmWorkerStarted_408803 = 408803;
	int succ_fmeCleanupNormalWorkerStarted_408804 = 408804;
	int succ_fmeCleanupNormalWorkerEnded_408805 = 408805;
	int succ_fmeCleanupResourceCheckerWarn_408806 = 408806;
	int succ_fmeCleanupResourceCheckerCrit_408807 = 408807;
	int succ_fmeCleanupResourceCheckerAndTrue_408808 = 408808;
	int succ_fmeCleanupResourceCheckerOrTrue_408809 = 408809;
	int succ_fmeCleanupResourceCheckerNoDiskSpace_408810 = 408810;
	int succ_fmeCleanupResourceCheckerCheckFreeSpace_408811 = 408811;
	/**
	 * These are the only names in this interface for 408814 and the next line's 408815.
	 * kResUnknownCleanupTaskType at 408813 and kResCleanupDispatcherInitFailed at 408816 sit on
	 * either side of them.
	 */
	int succ_fmeCleanupWorkderDisabled_408814 = 408814;
	int succ_fmeCleanupResourceCheckerDisabled_408815 = 408815;
	/**
	 * This name and the next two share 408818 to 408820 with kResCUMgrDeleteFileTaskStarting,
	 * kResCUMgrDeleteFileTaskFinished and kResCUMgrTaskSkipped.
	 */
	int succ_fmeCleanupDeleteTask_408818 = 408818;
	int succ_fmeCleanupDeleteTaskCompletion_408819 = 408819;
	int succ_fmeCleanupDeleteTaskSkip_408820 = 408820;
	/**
	 * This name and the next share 408821 and 408822 with kResCUMgrDeleteJobTaskStarting and
	 * kResCUMgrDeleteJobTaskFinished.
	 */
	int succ_fmeCleanupJobHistoryDeleteTask_408821 = 408821;
	int succ_fmeCleanupJobHistoryDeleteTaskCompletion_408822 = 408822;
	/**
	 * 408823 has a name only here. No kRes constant in this interface takes it.
	 */
	int succ_fmeCleanupJobHistoryDeleteTaskSkip_408823 = 408823;
	/**
	 * Same value as kResCUMgrDeleteFileTaskSkippedGeneral.
	 */
	int succ_fmeSharedDriveCleanupFail_408828 = 408828;
	/**
	 * Same value as kResFailedToNotify.
	 */
	int errr_fmeCleanupNotificationSubmitFail_408831 = 408831;
	/**
	 * Same value as kResFinishTriggerCleanup.
	 */
	int succ_fmeCleanupAlarmWorkerEnded_408832 = 408832;
	/**
	 * This name and the next two share 408835 to 408837 with kResCUMgrStartScheduledCleanup,
	 * kResCUMgrStartScheduledResourceCheck and kResCUMgrScheduledTaskError.
	 */
	int INFO_408835 = 408835;
	int INFO_408836 = 408836;
	int ERROR_408837 = 408837;
	/**
	 * Same value as kResLicMgrPAYGInvalidLicense.
	 */
	int INFO_PAYG_LICENSE_VANISHED_409067 = 409067;
	/**
	 * Same value as kResLicMgrPAYGLicenseReloading.
	 */
	int INFO_DETECTED_PAYG_LICENSE_409070 = 409070;
	/**
	 * Same value as kResLicMgrPAYGLicenseEnabled. It differs from INFO_PAYG_LICENSE_ENABLED_405438
	 * only in the trailing number.
	 */
	int INFO_PAYG_LICENSE_ENABLED_409071 = 409071;
	/**
	 * Same value as kResLicMgrPAYGLicenseSettingsUpdating.
	 */
	int INFO_UPDATED_PAYG_LICENSE_409072 = 409072;
	/**
	 * Same value as kResLicMgrPAYGLicenseDisabledInvalidStandardLic, the last of the four PAYG
	 * numbers from 409070 to 409073 that also have names here.
	 */
	int INFO_PAYG_LICENSE_DISABLED_409073 = 409073;

}
