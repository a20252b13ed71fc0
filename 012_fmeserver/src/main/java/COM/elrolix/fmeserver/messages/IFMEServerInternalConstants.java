/*
 * Holds the server's shared constants: a job-abort message prefix, numeric sentinels and defaults,
 * Git ref names, a three-state delivery enum, codes for kinds of log configuration entries, and a
 * long run of integer resource IDs grouped by the component named in each block's heading. Nothing
 * here executes. Every field in an interface is implicitly public, static and final, so other
 * classes read the values through the interface name or by implementing it. Each field is a
 * primitive or String set by a constant expression, so the compiler copies its value into every
 * class that reads it, and a changed value reaches those classes only when they are recompiled.
 * The resource ID groups interleave within shared numeric ranges and are often not declared in
 * numeric order, so a new ID has to be checked against the whole file, not just its own block.
 */
package COM.elrolix.fmeserver.messages;

/**
 * Defines constants used internally within FME Server
 */
public interface IFMEServerInternalConstants
{
	/**
	 * Seven characters, ending in the same colon that kQSAreYouThereMsgDelimiter holds, so the
	 * prefix carries its own separator. A startsWith test against it matches "231047:Job stopped"
	 * but not "2310470:Job stopped", because the colon must follow the sixth digit.
	 * substring(kJM_jobAbortedPrefix.length()) then strips exactly seven characters and leaves
	 * "Job stopped". The digits are part of the literal and are compared as text, not parsed as a
	 * number.
	 */
	public final static String kJM_jobAbortedPrefix = "231047:";

	/**
	 * Because the enum is nested in an interface, it is implicitly public and static, so it is
	 * named IFMEServerInternalConstants.DeliveryStatus, or by its simple name inside implementing
	 * classes. Java assigns ordinals in declaration order: UNDELIVERED is 0, DELIVERED is 1 and
	 * DELIVERY_FAILED is 2. Anything that stores ordinal() or name() depends on this order and
	 * spelling. valueOf("DELIVERED") returns the constant, while valueOf("delivered") throws
	 * IllegalArgumentException because matching is exact.
	 */
	public enum DeliveryStatus {
		/**
		 * First in values() and ordinal 0. A DeliveryStatus field that is never assigned starts
		 * out null, not UNDELIVERED, so code reading such a field sees null rather than this
		 * state.
		 */
		UNDELIVERED,
		/**
		 * compareTo orders constants by ordinal, so DELIVERED sorts after UNDELIVERED and before
		 * DELIVERY_FAILED. That ordering comes only from declaration position, and moving a line
		 * changes it.
		 */
		DELIVERED,
		/**
		 * The semicolon ends the constant list. It is optional while no fields, constructors or
		 * methods follow, but adding any of them after the constants requires it.
		 */
		DELIVERY_FAILED;
	}

	// the return value when there is an error during job processing
	public static final long kRetValJobProcessingError = -1L;

	// the return value when a job processing is paused, that is leave it in the queue
	public static final long kRetValJobProcessingPaused = -2L;

	// the delimiter that separates the fields in a message
	public static final String kQSAreYouThereMsgDelimiter = ":";

	// default max failed request retries before marking the request as completely failed
	public static final int kQSDefaultMaxFailedRequestRetries = 3;

	// default port on which the Process Monitor is listening for Admin requests
	// (such as "Are you there?")
	public static final int kQSDefaultProcessMonitorAdminPort = 7500;

	// base name for the properties file associated with the resource bundle
	public static final String kFMEServerResourceBundle = "fmeserver";

	// Calling getContainingQueue with this value fetches the system queue
	public static final String kSystemQueueTag = "";

    // Prefix (e.g. "user:" or "role:") used to distinguish between Users and Roles
    public static final String kUserRolePrefix = "user:";

    /**
     * A bare directory name with no separator, so it locates nothing until it is resolved against
     * a working tree: new File(root, kGitRepository) with root /data/repo gives /data/repo/.git.
     * The leading dot makes it a hidden entry on Unix-like systems, so listings that skip
     * dot-files leave it out.
     */
    public static final String kGitRepository = ".git";
    /**
     * A full ref name in Git's refs/heads/ namespace for local branches, so it names the branch
     * master rather than a commit. Resolving it yields whatever commit the branch points to at
     * that moment.
     */
    public static final String kGitRefMaster = "refs/heads/master";
    /**
     * A refspec of the form source:destination, with both sides equal to kGitRefMaster but written
     * as a separate literal. Changing kGitRefMaster leaves this value untouched, so the two must
     * be edited together. With no leading plus sign, Git does not force the destination ref, so an
     * update that is not a fast-forward is rejected rather than overwriting the branch.
     */
    public static final String kGitRemoteRefSpec = "refs/heads/master:refs/heads/master";

    /** Values returned from ResamLogConfig's getConfigurationDataType method. */
    public static final int kResLogConfigBlankLine = 0;
    /**
     * Content kinds take the small positive codes 1 and 2, next to the blank-line code 0 declared
     * above, so a switch on the returned type can give each kind its own case. An int outside -1
     * to 2 matches none of these names and would reach only a default branch.
     */
    public static final int kResLogConfigSimpleString = 1;
    /**
     * The highest code in this group. Codes 1 and 2 are the only positive ones, so a test such as
     * type > 0 selects both content kinds at once.
     */
    public static final int kResLogConfigNameValuePair = 2;
    /**
     * The only negative code, declared last though numerically lowest. With type > 0, a throwable
     * (-1) is excluded along with a blank line (0), while type >= 0 keeps the blank line and still
     * excludes this one.
     */
    public static final int kResLogConfigThrowable = -1;

    /** Standard beginning of SQL exception message */
    public static final String kFMESQLExceptionPrefix = "SQLException: ";

    /** Used by ServerMain: */
    public static final String kMissingCmdLineArgs = "Not enough command line arguments";
    /**
     * The angle-bracket placeholder is literal text and is printed as is. This string and
     * kMissingCmdLineArgs are fixed English literals. They are separate from kResUsageMessage
     * (401701) and kResMissingCmdLineArgs (401702) in the ServerControl block, which are numbers
     * rather than text.
     */
    public static final String kUsageMessage = "Usage is: FME Server <configFilePath>";

	/** Resource IDs for config file parsing (starting at 401800): */
    public static final int kResConfigLocale = 401812;
    /**
     * The four parameter-section headers take the contiguous values 401902 to 401905. The group's
     * smallest value is 401805 (kResConfigParamMissing) and its largest is 402674, so the block is
     * neither a single run nor in declaration order.
     */
    public static final int kResConfigServerParamsHeader = 401902;
    public static final int kResConfigTransformationManagerParamsHeader = 401903;
    public static final int kResConfigRequestHandlerParamsHeader = 401904;
    public static final int kResConfigFmeInstanceParamsHeader = 401905;
    /**
     * The footer 401811 is one below kResConfigLocale (401812), even though it is declared after
     * the 40190x headers.
     */
    public static final int kResConfigInitParamsFooter = 401811;
    /**
     * 401893 sits among other groups' values: 401889 and 401897 both belong to ServerInit. Only
     * the full file shows which neighbouring numbers are free.
     */
    public static final int kResConfigMissingRequestJobID = 401893;
    /**
     * 402673 and 402674 lie inside 402614 to 402683, the span the TransformationRequestManager
     * block uses. A new ID there has to skip these two even though they are declared here.
     */
    public static final int kResConfigParamInvalidType = 402673;
    public static final int kResConfigUnsupportedAPIVersion = 402674;
    /**
     * Each parameter check has a plain form and a using-default form with unrelated numbers:
     * missing is 401805 with default 401881, and numeric value is 401806 with default 401925.
     * Neither form can be found from the other by adding a fixed offset.
     */
    public static final int kResConfigParamMissing = 401805;
    public static final int kResConfigParamMissingUsingDefault = 401881;
    public static final int kResConfigParamNumericValue = 401806;
    public static final int kResConfigParamNumericValueUsingDefault = 401925;
    /**
     * 401882 falls between the using-default ID 401881 above and kResSetupCommsException (401883)
     * in the RequestHandlerThread block, so values from different groups sit one apart here.
     */
    public static final int kResConfigBadConfigParamPortPoolString = 401882;
    public static final int kResConfigBadParamString = 401922;
    public static final int kResConfigDraDatabaseLoadNotSupported = 401923;
	/**
	 * 401932 to 401934 cover the unauthorized request and the two login outcomes as one contiguous
	 * run. These three drop the kResConfig prefix even though they are declared in this block, so
	 * a search by that prefix will not find them.
	 */
	public static final int kResUnauthorizedRequest = 401932;
    public static final int kResSuccessfulLogin = 401933;
    public static final int kResFailedLogin = 401934;
    /**
     * 401941 sits just after 401936 to 401940, which belong to the FME Engines block.
     */
    public static final int kResMessageDump = 401941;
    
    /** Resource IDs for Process Monitor (starting at 393500): */
    public static final int kResNodeInitParamsHeader = 393510;
    /**
     * The footer 393511 is one above the header 393510 declared just before it, so the two take
     * adjacent numbers.
     */
    public static final int kResNodeInitParamsFooter = 393511;
    public static final int kResNodeStarting = 393516;
    public static final int kResUsingConfig = 393517;
    public static final int kResNodeInvalidSDInstallDir = 393519;
    public static final int kResMissingParam = 393520;
    public static final int kResNodeShutdownHookEnabled = 393526;
    public static final int kResNodeShutdownHookDisabled = 393527;
    public static final int kResNodeInitiatingProcessStartUp = 393530;
    public static final int kResNodeStartupComplete = 393534;
    /**
     * 393581 is declared between 393534 and 393542, breaking the rising order of its neighbours.
     * When choosing a new value, scan by number rather than by position in the file.
     */
    public static final int kResNodeActivatedProcessDefCreatedFromConfigFile = 393581;
    public static final int kResNodeShutdownOnClientRequest = 393542;
    public static final int kResNodeShutdownOnServiceRequest = 393544;
    public static final int kResNodeShutdownOnStartupFailure = 393545;
    public static final int kResNodeShutdownOnSdShutdown = 393546;
    public static final int kResNodeInvalidShutdownRequest = 393547;
    /**
     * 393590, and 393604 on the next line, jump ahead of the 39355x values that follow, so
     * declaration order here is not numeric order.
     */
    public static final int kResNodeShutdownOnProcessStateRestoreFailure = 393590;
    public static final int kResNodeEngineStartupFailedNotInstalled = 393604;
    public static final int kResNodeIgnoringProcessReturnValues = 393551;
    public static final int kResNodeAlwaysNoRestart = 393552;
    public static final int kResNodeNoRestartValue = 393553;
    public static final int kResNodeMaxStartAttemptsValue = 393554;
    public static final int kResNodeRestartUnlimited = 393555;
    /**
     * 393633 is declared among the 39355x values. Its companion kResNodeContinualRestartInSeconds
     * is 393634, one higher, though it is declared 26 lines further down.
     */
    public static final int kResNodeContinualAttemptsValue = 393633;
    /**
     * 393500 is the block's smallest value and the number its heading gives as the start, yet it
     * is declared mid-block rather than first.
     */
    public static final int kResNodeRawStartupCommand = 393500;
    public static final int kResNodeStartupCommandArgs = 393556;
    public static final int kResNodeCommandFailed = 393557;
    public static final int kResNodeCommencingProcessStartup = 393558;
    public static final int kResNodeCloseStdinFailed = 393559;
    public static final int kResNodeCloseStdoutFailed = 393560;
    public static final int kResNodeShuttingDownProcess = 393561;
    public static final int kResNodeUnexpectedRestart = 393562;
    public static final int kResNodeProcessTerminatedHint = 393563;
    public static final int kResNodeProcessMaxRestartAttempts = 393564;
    public static final int kResNodeProcessNoRestart = 393565;
    public static final int kResNodeProcessWaitingForListener = 393566;
    public static final int kResNodeProcessClosingStdout = 393567;
    public static final int kResNodeProcessClosedStdout = 393568;
    public static final int kResNodeProcessClosingStderr = 393569;
    public static final int kResNodeProcessClosedStderr = 393570;
    public static final int kResNodeRunningShutdownCommand = 393572;
    public static final int kResNodeShutdownCommandFailed = 393573;
    public static final int kResNodeShutdownCommandInterrupted = 393574;
    public static final int kResNodeProcessFailedToStart = 393575;
    public static final int kResNodeConnectingEngineToFailoverServer = 393577;
    public static final int kResNodeConnectingEngineToPrimaryServer = 393578;
    /**
     * 393605 to 393607 give the timeout, indefinite-wait and specific-wait cases consecutive
     * values, continuing on from 393604 above.
     */
    public static final int kResNodeWillTimeout = 393605;
    public static final int kResNodeWillWaitIndefinitely = 393606;
    public static final int kResNodeWillWaitSpecifically = 393607;
    /**
     * From 393634 through 393656 the values rise by exactly one per line, so this stretch, unlike
     * the top of the block, can be read in numeric order.
     */
    public static final int kResNodeContinualRestartInSeconds = 393634;
    public static final int kResNodeInvalidConfigValue = 393635;
    public static final int kResNodeMissingParamValue = 393636;
    public static final int kResNodeUndeterminedNumNodes = 393637;
    public static final int kResNodeUndeterminedDeploymentID = 393638;
    public static final int kResNodeManagedFallback = 393639;
    public static final int kResNodeNotAdded = 393640;
    public static final int kResNodeUnsupportedRequest = 393641;
	public static final int kResNodeUndeterminedPrimaryHost = 393642;
	public static final int kResNodeProcessStarted = 393643;
	public static final int kResNodeProcessAssumeStarted = 393644;
	public static final int kResNodeUnableRetrieveNodeID = 393645;
	public static final int kResNodeProcessConfigNotExistStarting = 393646;
	public static final int kResNodeUnableDetermineStartupStatus = 393647;
	public static final int kResNodeStartupStatusReceived = 393648;
	public static final int kResNodeProcessFailedCompleteStartup = 393649;
	public static final int kResNodeNotReceiveStartupStatus = 393650;
	public static final int kResNodeInvalidNodeFilterValue = 393651;
	public static final int kResNodeUnableRetrieveDeploymentID = 393652;
	public static final int kResNodeProcessConfigAlreadyExists = 393653;
	public static final int kResNodeInitializingProcess = 393654;
	/**
	 * Declared among the kResNode IDs but without the Node part of the prefix, and spelled
	 * Timedout, so references must use this exact name.
	 */
	public static final int kResMonitorPortWaitTimedout = 393655;
	public static final int kResNodeExpectedRestart = 393656;

    /**
     * The twenty-one IDs from here to 393677 run one per line with no values skipped, each naming
     * a JVM, operating system, user, locale or time zone property. They continue straight on from
     * 393656 above.
     */
    public static final int kResNodeJavaVMSpecName = 393657;
    public static final int kResNodeJavaVMSpecVersion = 393658;
    public static final int kResNodeJavaVMImplName = 393659;
    public static final int kResNodeJavaVMImplVersion = 393660;
    public static final int kResNodeJavaAPISpecName = 393661;
    public static final int kResNodeJavaAPISpecVersion = 393662;
    public static final int kResNodeJavaAPIImplVersion = 393663;
    public static final int kResNodeJavaClassFileFormatVersion = 393664;
    public static final int kResNodeJavaClasspath = 393665;
    public static final int kResNodeJavaInstallDir = 393666;
    public static final int kResNodeJavaLibPath = 393667;
    public static final int kResNodeOSName = 393668;
    public static final int kResNodeOSArchitecture = 393669;
    public static final int kResNodeOSVersion = 393670;
    public static final int kResNodeUserName = 393671;
    public static final int kResNodeUserHomeDir = 393672;
    public static final int kResNodeUserWorkingDir = 393673;
    public static final int kResNodeDefaultLocaleLanguage = 393674;
    public static final int kResNodeDefaultLocaleCountry = 393675;
    public static final int kResNodeDefaultTimeZone = 393676;
    /**
     * 393677 is the highest value in the Process Monitor block. Nothing else in this file uses the
     * 3935xx or 3936xx range.
     */
    public static final int kResNodeDefaultLocalCharEncoding = 393677;
    
    /** Resource IDs for FME Engines (starting at 401800): */
    public static final int kResFmeEngineOpenFMEServerSSCFailed = 401841;
    /**
     * The FME Engines IDs share the 4018xx to 4019xx range with the config, ServerInit and
     * RequestHandlerThread groups and interleave with them. This run starts at 401841, above the
     * 40182x and 40183x values those groups use.
     */
    public static final int kResFmeEngineTransactionPortBound = 401842;
    public static final int kResFmeEngineMsgDecodeError = 401843;
    public static final int kResFmeEngineReadError = 401844;
    public static final int kResFmeEngineMsgEncodeError = 401845;
    public static final int kResFmeEngineWriteError = 401846;
    public static final int kResFmeEngineRegistrationError = 401847;
    public static final int kResFmeEngineRegistrationAcknowledged = 401848;
    public static final int kResFmeEngineAcceptRegistrationError = 401849;
    /**
     * 401851 follows 401849 because 401850 is kResUnhandledException in the ServerInit block, a
     * direct case of the groups interleaving.
     */
    public static final int kResFmeEngineAcceptTransactionError = 401851;
    public static final int kResFmeEngineSetCharsetException = 401852;
    public static final int kResFmeEngineResponseLengthInvalid = 401853;
    public static final int kResFmeEngineNoLengthReturned = 401854;
    public static final int kResFmeEngineNameReadError = 401855;
    public static final int kResFmeEngineAcceptedRegistrationConnect = 401856;
    public static final int kResFmeEngineRegistrationResponse = 401857;
    /**
     * 401859 follows 401857, and no name in this file takes 401858, so that value is free.
     */
    public static final int kResFmeEngineSendingAreYouThere = 401859;
    public static final int kResFmeEngineSendAreYouThereFailed = 401860;
    public static final int kResFmeEngineNoAreYouThereResponse = 401861;
    /**
     * The _1 and _2 suffixes are part of the names only. The two IDs are the distinct values
     * 401862 and 401863, and callers pick one by name.
     */
    public static final int kResFmeEngineInvalidAreYouThereResponse_1 = 401862;
    public static final int kResFmeEngineInvalidAreYouThereResponse_2 = 401863;
    public static final int kResFmeEngineConnectionAccepted = 401864;
    /**
     * 401912 is declared between 401864 and 401868, far from its neighbours. The values 401865 to
     * 401867 in between are used by the RequestHandlerThread block.
     */
    public static final int kResFmeEngineRegisterWithServerFailed = 401912;
    public static final int kResFmeEngineSendingRequest = 401868;
    public static final int kResFmeEngineSendingRTCRequest = 401869;
    public static final int kResFmeEngineSendRequestFailed = 401870;
    public static final int kResFmeEngineWaitForResult = 401871;
    public static final int kResFmeEngineWaitForResultFailed = 401872;
    public static final int kResFmeEngineMaxResultFailuresReached = 401873;
    public static final int kResFmeEngineMaxResultSuccessesReached = 401874;
    public static final int kResFmeEngineRestartFailed = 401875;
    public static final int kResFmeEngineNoRestartAcknowledgement = 401876;
    public static final int kResFmeEngineBadRestartAcknowledgement = 401877;
    /**
     * The Simple variants, 401920 and 401921 on the next line, are separate IDs from
     * kResFmeEngineConnectionAccepted (401864) and kResFmeEngineRegisterWithServerFailed (401912).
     * Each pair differs in name only by the suffix.
     */
    public static final int kResFmeEngineConnectionAcceptedSimple = 401920;
    public static final int kResFmeEngineRegisterServerFailedSimple = 401921;
    public static final int kResFmeEngineConnectionLost = 401924;
    public static final int kResFmeEngineRestarted = 401929;
    public static final int kResFmeEngineRestartTryFailed = 401930;
    public static final int kResFmeEngineDisconnected = 401936;
    public static final int kResFmeEngineInitializing = 401937;
    public static final int kResFmeEngineInitializeFailed = 401938;
    public static final int kResFmeEngineRegisterFailed = 401939;
    public static final int kResFmeEngineRegisterFinished = 401940;
    public static final int kResFmeEngineRegistering = 401950;
    /**
     * 401952 to 401956 pair each non-blocking step with a max-attempts ID: length read is 401952
     * with 401953, and accept is 401955 with 401956. The registration channel close takes 401954,
     * between them.
     */
    public static final int kResFmeEngineNonBlockingMsgLengthRead = 401952;
    public static final int kResFmeEngineMaxNonBlockingMsgLengthReadAttempts = 401953;
    public static final int kResFmeEngineSendCloseRegistrationChannel = 401954;
    public static final int kResFmeEngineNonBlockingAccept = 401955;
    public static final int kResFmeEngineMaxNonBlockingAcceptAttempts = 401956;
    public static final int kResFmeEngineFailedToResubmitJob = 401957;
    public static final int kResFmeEngineReadingRequestRuntimeException = 401958;
    public static final int kResFmeEngineCountExceededAllowed = 401959;
    /**
     * 401973 follows 401959 because 401960 to 401972 are the licensing and CRC IDs of the
     * ServerInit block. The sub-engine and child-engine IDs continue from here.
     */
    public static final int kResFmeEngineUnableToStartSubEngine = 401973;
    public static final int kResFmeEngineUnableToStopSubEngine = 401974;
    public static final int kResFmeEngineCheckSecurityClusterFailed = 401975;
    public static final int kResFmeEngineStartingSubEngine = 401976;
    public static final int kResFmeEngineStoppingSubEngine = 401977;
    public static final int kResFmeSubEngineDescription = 401978;
    public static final int kResFmeEngineNoEnginesAllowed = 401979;
    public static final int kResFmeChildEngineMissingContext = 401980;
    public static final int kResFmeChildEngineAlreadyRegistered = 401981;
    public static final int kResFmeChildEngineDepthExceededAllowed = 401982;
    public static final int kResFmeEngineSocketKeepAlive = 401983;
    /**
     * 401984 is the highest value among the groups sharing the 4018xx to 4019xx range, so a value
     * above it in that range collides with no name in this file.
     */
    public static final int kResFmePerformingSoftRestart = 401984;
    
    /** Resource IDs for TransformationRequestManager (starting at 402600): */
    public static final int kResTMgrErrorHandlingFailedJob = 402614;
    /**
     * Failed-job handling is split across distant values. Error is 402614 and resubmitted is
     * 402615 here, while aborted and no-retry-attempts on the next two lines take 402682 and
     * 402683, the largest values in this block.
     */
    public static final int kResTMgrFailedJobResubmitted = 402615;
    public static final int kResTMgrFailedJobAborted = 402682;
    public static final int kResTMgrFailedJobNoRetryAttempts = 402683;
    public static final int kResTMgrNullResponseString = 402616;
    public static final int kResTMgrProcessFMEResponseFailed = 402621;
    public static final int kResTMgrProcessFMEResponseSuccessful = 402623;
    public static final int kResTMgrJobAborted = 402667;
    /**
     * Pause 402653 and resume 402654 are adjacent values, declared after 402667 though numerically
     * lower.
     */
    public static final int kResTMgrRequestQueuePaused = 402653;
    public static final int kResTMgrRequestQueueResumed = 402654;
    /**
     * 402640 to 402645 run one per line to the end of the block. Because this group spans 402614
     * to 402683 overall, it surrounds the config block's 402673 and 402674.
     */
    public static final int kResTMgrShutdown = 402640;
    public static final int kResTMgrUnsupportedSchedulerMethod = 402641;
    public static final int kResTMgrUnableGetUrlPrefix = 402642;
    public static final int kResTMgrAbortUserJobsRequiresCategory = 402643;
    public static final int kResTMgrUpdatingConfiguration = 402644;
    public static final int kResTMgrUnexpectedConfigurationKey = 402645;

    /** Resource IDs for QueuedRequest (starting at 402901): */
    public static final int kResQueueUnableDetermineUniqueJobID = 402904;
    /**
     * 404163, 404164 and 404166 use the kResUnableGetNum naming without a Queue prefix. No name in
     * this file takes 404165, and the same pattern continues at 404167 in the SecurityManager
     * block.
     */
    public static final int kResUnableGetNumQueuedJobs = 404163;
    public static final int kResUnableGetNumRunningJobs = 404164;
    public static final int kResUnableGetNumCompletedJobs = 404166;

    /** Resource IDs for SecurityManager (starting at 403201): */
    public static final int kResSecInvalidArgs = 403201;
    /**
     * The early security IDs run from 403201 to 403229 one per line, except that no name takes
     * 403203 or 403207. The block then jumps to 404167 partway down.
     */
    public static final int kResSecNotEnabled = 403202;
    public static final int kResSecUnableFetchUserAccount = 403204;
    public static final int kResSecUnableFetchUserRole = 403205;
    public static final int kResSecUnableFetchAppResource = 403206;
    public static final int kResSecUnableFetchUserAccounts = 403208;
    public static final int kResSecUnableFetchUserRoles = 403209;
    public static final int kResSecUnableFetchAppResources = 403210;
    public static final int kResSecUserAccountExists = 403211;
    public static final int kResSecUserRoleExists = 403212;
    public static final int kResSecAppResourceExists = 403213;
    public static final int kResSecUserAccountNotExist = 403214;
    public static final int kResSecUnableUpdateUserAccount = 403215;
    public static final int kResSecUnableUpdateUserAccountWithName = 403216;
    public static final int kResSecUserRoleNotExist = 403217;
    public static final int kResSecUnableUpdateUserRole = 403218;
    public static final int kResSecUnableUpdateUserRoleWithName = 403219;
    public static final int kResSecAppResourceNotExist = 403220;
    public static final int kResSecUnableUpdateAppResource = 403221;
    public static final int kResSecUnableUpdateAppResouceWithName = 403222;
    public static final int kResSecUnableGetAssignedUserRoles = 403223;
    public static final int kResSecUnableGetAssignedUserAccounts = 403224;
    public static final int kResSecUnableFetchUserToken = 403225;
    public static final int kResSecUnableAddUserToken = 403226;
    public static final int kResSecUnableUpdateUserToken = 403227;
    public static final int kResSecUnableRemoveUserToken = 403228;
    public static final int kResSecCategoryNotExist = 403229;
    /**
     * 404167 to 404169 follow straight on from the QueuedRequest counters 404163 to 404166 and
     * share their kResUnableGetNum naming, though they count security objects.
     */
    public static final int kResUnableGetNumUserAccounts = 404167;
    public static final int kResUnableGetNumUserRoles = 404168;
    public static final int kResUnableGetNumAppResources = 404169;
    /**
     * From 404170 the kResSec prefix returns, and values rise one per line through 404196.
     */
    public static final int kResSecUnableFetchCategory = 404170;
    public static final int kResSecCategoryExists = 404171;
    public static final int kResSecUnableUpdateCategory = 404172;
    public static final int kResUnableGetNumCategories = 404173;
    public static final int kResSecUnknownPermissionType = 404174;
    public static final int kResSecUnableFetchPermissions = 404175;
    public static final int kResSecUnableRemoveCategoryAssignedRoles = 404176;
    public static final int kResSecUnableAddCategoryAssignedRole = 404177;
    public static final int kResSecUnableAddAppResourceAssignedRole = 404178;
    public static final int kResSecPermissionExists = 404179;
    public static final int kResSecActionExists = 404180;
    public static final int kResSecPermissionNotExist = 404181;
    public static final int kResSecLdapServerExists = 404182;
    public static final int kResSecLdapServerNotFound = 404183;
    public static final int kResSecLdapUserNotFound = 404184;
    public static final int kResSecLdapRoleNotFound = 404185;
    public static final int kResSecLdapInitializationFailed = 404186;
    public static final int kResSecLdapAttributeMissing = 404187;
    public static final int kResSecUserAccountLinkExists = 404188;
    public static final int kResSecUserRoleLinkExists = 404189;
	/**
	 * Tab indentation starts here. It changes nothing about the values, which keep rising by one.
	 */
	public static final int kResSecLdapSyncIntervalIncorrect = 404190;
	public static final int kResSecLdapStartScheduledSync = 404191;
	public static final int kResSecLdapSyncError = 404192;
	public static final int kResSecLdapMgrInitFailed = 404193;
	public static final int kResSecUserAccountLinkNotExist = 404194;
	public static final int kResSecUserRoleLinkNotExist = 404195;
	public static final int kResSecCurrentAccountCannotBeModified = 404196;
	/**
	 * 404198 follows 404196; no name in this file takes 404197.
	 */
	public static final int kResSecRoleCannotBeRemoved = 404198;
	public static final int kResSecUserAccountRemoveOwnerNotExist = 404199;
	public static final int kResSecUserAccountPasswordCannotBeUpdated = 404200;
	/**
	 * Deleting an LDAP server has singular and plural forms in two separate pairs: user 404201 and
	 * users 404202 here, and role 404207 and roles 404208 at the end of the block.
	 */
	public static final int kResSecLdapCannotDeleteServerWithUser = 404201;
	public static final int kResSecLdapCannotDeleteServerWithUsers = 404202;
	public static final int kResSecLdapUpdateError = 404203;
	public static final int kResSecLdapConnRefresh = 404204;
	public static final int kResSecLdapUserNotCreated = 404205;
	public static final int kResSecLdapImportedUserAccounts = 404206;
	public static final int kResSecLdapCannotDeleteServerWithRole = 404207;
	/**
	 * 404208 is the highest SecurityManager value. The next number used in the file, 404401,
	 * starts the FileSystemManager block.
	 */
	public static final int kResSecLdapCannotDeleteServerWithRoles = 404208;

	/** Resource IDs for RepositoryManager (starting at 403401): */
    public static final int kResRepNotEnabled = 403401;
    /**
     * Repository IDs rise one per line from 403401 through 403429, with names mostly in the
     * InvalidArg...Method and Unable... forms.
     */
    public static final int kResRepUnsupportedCmd = 403402;
    public static final int kResRepUnableFetchService = 403403;
    public static final int kResRepInvalidArgGetServicesMethod = 403404;
    public static final int kResRepUnableFetchServices = 403405;
    public static final int kResRepServiceNotExist = 403406;
    public static final int kResRepUnableUpdateService = 403407;
    public static final int kResRepUnableUpdateServiceWithName = 403408;
    public static final int kResRepUnableCheckRepExists = 403409;
    public static final int kResRepUnableFetchAllReps = 403410;
    public static final int kResRepUnableFetchRep = 403411;
    public static final int kResRepUnableFetchAllItems = 403412;
    public static final int kResRepUnableGetRepID = 403413;
    public static final int kResRepNotExist = 403414;
    public static final int kResRepInvalidArgItemExistsMethod = 403415;
    public static final int kResRepUnableCheckItemExists = 403416;
    public static final int kResRepInvalidArgGetItemMethod = 403417;
    public static final int kResRepUnableGetItem = 403418;
    public static final int kResRepInvalidArgAddItemMethod = 403419;
    public static final int kResRepInvalidArgUpdateItemMethod = 403420;
    public static final int kResRepInvalidArgRemoveItemMethod = 403421;
    public static final int kResRepUnableRemoveItem = 403422;
    public static final int kResRepInvalidArgItemResourceExistsMethod = 403423;
    public static final int kResRepUnableCheckItemResourceExists = 403424;
    public static final int kResRepInvalidArgGetItemResourceMethod = 403425;
    public static final int kResRepUnableGetItemResource = 403426;
    public static final int kResRepInvalidArgAddItemResourceMethod = 403427;
    public static final int kResRepInvalidArgUpdateItemResourceMethod = 403428;
    public static final int kResRepInvalidArgRemoveItemResourceMethod = 403429;
    /**
     * 403431 follows 403429; no name takes 403430.
     */
    public static final int kResRepInvalidArgGetWorkspaceSumViewMethod = 403431;
    public static final int kResRepUnableFetchWorkspaceSummaries = 403432;
    public static final int kResRepInvalidArgGetWorkspacesMethod = 403433;
    public static final int kResRepUnableFetchWorkspaces = 403434;
    public static final int kResRepInvalidArgGetCustomFormatsMethod = 403435;
    public static final int kResRepUnableFetchCustomFormats = 403436;
    public static final int kResRepInvalidArgGetCustomTransformersMethod = 403437;
    /**
     * 403439 follows 403437, so 403438 is not taken.
     */
    public static final int kResRepItemNotExist = 403439;
    public static final int kResRepInvalidArgGetItemResourcesViewMethod = 403440;
    public static final int kResRepUnableFetchItemResources = 403441;
    public static final int kResRepUnableFetchWorkspaceView = 403442;
    public static final int kResRepUnableFetchCustomFormat = 403443;
    public static final int kResRepUnableFetchCustomTransform = 403444;
    public static final int kResRepInvalidArgGetItemResourceViewMethod = 403445;
    public static final int kResRepUnableFetchItemResource = 403446;
    public static final int kResRepInvalidArgGetWorkspaceServicesMethod = 403447;
    public static final int kResRepUnableFetchWorkspaceServices = 403448;
    public static final int kResRepWorkspaceAlreadyExists = 403449;
    /**
     * Near-duplicate names map to different numbers: kResRepWorkspaceDoesNotExist is 403450, while
     * kResRepWorkspaceNotExist is 403462. The custom format, custom transform and template IDs
     * have the same DoesNotExist/NotExist split, so copy the exact name.
     */
    public static final int kResRepWorkspaceDoesNotExist = 403450;
    public static final int kResRepCustomFormatAlreadyExists = 403451;
    public static final int kResRepCustomFormatDoesNotExist = 403452;
    public static final int kResRepCustomTransformAlreadyExists = 403453;
    public static final int kResRepCustomTransformDoesNotExist = 403454;
    public static final int kResRepItemResourceAlreadyExists = 403455;
    public static final int kResRepItemResourceDoesNotExist = 403456;
    /**
     * 403460 follows 403456, so 403457 to 403459 are not taken. The same happens at 403463, and at
     * 403466 and 403467, a few lines below.
     */
    public static final int kResRepUnableFetchWorkspaceService = 403460;
    public static final int kResRepUnableGetWorkspaceServiceUserPropExists = 403461;
    public static final int kResRepWorkspaceNotExist = 403462;
    public static final int kResRepUnableRegisterWorkspaceService = 403464;
    public static final int kResRepUnableDeregisterWorkspaceService = 403465;
    public static final int kResRepUnableFetchWorkspace = 403468;
    public static final int kResRepUnableFetchWorkspaceSummaryView = 403469;
    public static final int kResRepCustomFormatNotExist = 403470;
    public static final int kResRepCustomTransformNotExist = 403471;
    public static final int kResRepTemplateAlreadyExists = 403472;
    public static final int kResRepTemplateDoesNotExist = 403473;
    public static final int kResRepInvalidArgGetTemplatesMethod = 403474;
    public static final int kResRepUnableFetchTemplates = 403475;
    public static final int kResRepUnableFetchTemplate = 403476;
    public static final int kResRepTemplateNotExist = 403477;
    public static final int kResRepExist = 403478;
    public static final int kResRepContainsInvalidCharacter = 403479;
    public static final int kResRepUnableGetNumberRepositories = 403480;
    public static final int kResRepItemPropertyNotExists = 403481;
    public static final int kResRepItemPropertyAlreadyExists = 403482;
    public static final int kResRepServiceAlreadyExists = 403483;
	public static final int kResRepFailedToPublish = 403484;
	public static final int kResRepFailedToDecrypt = 403485;
	public static final int kResRepInvalidRepoName = 403486;
	public static final int kResRepInvalidItemName = 403487;
	public static final int kResRepInvalidItemResName = 403488;
	/**
	 * Declared in the repository range at 403489, though the name lacks the Rep part of the
	 * prefix, as does 403491 two lines down.
	 */
	public static final int kResFavoriteItemExist = 403489;
	/**
	 * 403490 differs from kResRepItemResourceAlreadyExists (403455) and kResRepExist (403478).
	 * Exist and Exists vary between names, so spellings must be copied exactly.
	 */
	public static final int kResRepItemAlreadyExist = 403490;
	public static final int kResLocalizedServiceConfigFound = 403491;
	
	/** Resource IDs for FileSystemManager (starting at 404401). **/
	public static final int kResRepFileSysHomeNotDirectory = 404401;
	/**
	 * The FileSystemManager IDs run one per line from 404401 to 404410. The two kResNotifFileSys
	 * names at the end share the range despite their different prefix.
	 */
	public static final int kResRepFileSysUnknownItemType = 404402;
	public static final int kResRepFileSysNotAbleReceiveItem = 404403;
	public static final int kResRepFileSysNotAbleReceiveResource = 404404;
	public static final int kResFileSysCouldNotDelete = 404405;
	public static final int kResFileSysClosingFileStreamError = 404406;
	public static final int kResFileSysClosingChannelError = 404407;
	public static final int kResFileSysCouldNotMoveFileError = 404408;
	public static final int kResNotifFileSysHomeNotDirectory = 404409;
	public static final int kResNotifFileSysCouldNotReceiveSubFile = 404410;
	
	/**
	 * This unheaded run of transaction-manager IDs covers 404607 to 404624. No name takes 404608,
	 * 404609 or 404617.
	 */
	public static final int kResTxMgrUnableToInitialize = 404607;
	public static final int kResTxMgrTranslationSubmitted = 404610;
	public static final int kResTxMgrExceptionPullingResult = 404611;
	public static final int kResTxMgrExceptionSettingDeliveryStatus = 404612;
	public static final int kResTxMgrJobCancelled = 404613;
	public static final int kResTxMgrUserCancelledFromQueue = 404614;
	public static final int kResTxMgrInvalidArguments = 404615;
	public static final int kResTxMgrUnsupportedCommand = 404616;
	public static final int kResTxMgrSuccess = 404618;
	public static final int kResTxMgrFMEFailure = 404619;
	public static final int kResTxMgrJobFailure = 404620;
	public static final int kResTxMgrUnknownFailure = 404621;
	public static final int kResTxMgrShuttingDown = 404622;
	public static final int kResTxMgrExceededTTL = 404623;
	public static final int kResTxMgrUnableToEncrypt = 404624;
	
	/**
	 * 405001 to 405004 run one per line, outside the ranges of every other group.
	 */
	public static final int kResCannotCreateLoginContext = 405001;
	public static final int kResAuthenticationFailed = 405002;
	public static final int kResLogoutFailed = 405003;
	public static final int kResSingleSignOnNotAvailable = 405004;
	
	/**
	 * 405201 to 405206 run one per line.
	 */
	public static final int kResAttemptFindAuthorizationModule = 405201;
	public static final int kResAuthorizationModule = 405202;
	public static final int kResFoundAuthorizationModule = 405203;
	public static final int kResCannotFindAuthorizationModule = 405204;
	public static final int kResAttemptLoadFirstAuthorizationModule = 405205;
	public static final int kResNotAuthorizationModulesFound = 405206;
	
	/**
	 * 405401 to 405422 give each component an InitFailed ID and an InitOK ID, but the order within
	 * a pair varies. Here 405401 is failure and 405402 success, while for the authentication
	 * provider 405407 is success and 405408 failure, so the parity of a number says nothing about
	 * the outcome.
	 */
	public static final int kResRepMgrInitFailed = 405401;
	public static final int kResRepMgrInitOK = 405402;
	public static final int kResTxMgrInitFailed = 405403;
	public static final int kResTxMgrInitOK = 405404;
	public static final int kResSecMgrInitFailed = 405405;
	public static final int kResSecMgrInitOK = 405406;
	public static final int kResAuthenticationProviderInitOK = 405407;
	public static final int kResAuthenticationProviderInitFailed = 405408;
	public static final int kResAuthorizationProviderInitOK = 405409;
	public static final int kResAuthorizationProviderInitFailed = 405410;
	public static final int kResLogMgrInitOK = 405411;
	public static final int kResLogMgrInitFailed = 405412;
	/**
	 * The scheduler pair returns to failure-first order at 405413 and 405414, after the log
	 * manager's success-first pair at 405411 and 405412.
	 */
	public static final int kResSchedMgrInitFailed = 405413;
	public static final int kResSchedMgrInitOK = 405414;
	public static final int kResRepositoryDispatcherInitOK = 405415;
	public static final int kResRepositoryDispatcherInitFailed = 405416;
	public static final int kResSecurityDispatcherInitOK = 405417;
	public static final int kResSecurityDispatcherInitFailed = 405418;
	public static final int kResMgrInitOK = 405419;
	public static final int kResMgrInitFailed = 405420;
	public static final int kResNameConnectionDispatcherInitOK = 405421;
	public static final int kResNameConnectionDispatcherInitFailed = 405422;
	
	/** Resource IDs for ServerControl **/
	public static final int kResUsageMessage = 401701;
	/**
	 * 401701 and 401702 are the only values in the 4017xx range, below every group that shares
	 * 4018xx.
	 */
	public static final int kResMissingCmdLineArgs = 401702;
	
    /** Resource IDs for ServerInit (starting at 401800): */
    public static final int kResBadMaxLogfileLines = 401801;
    public static final int kResBadMaxLogfileAge = 401802;
    public static final int kResMsgLogInitFailed = 401803;
    /**
     * 401833 sits between kResAcceptClientConnectionFailed (401832) and
     * kResClientRequestDecodeError (401834) of the RequestHandlerThread block.
     */
    public static final int kResBadDebugLevel = 401833;
    /**
     * 401808 and 401809 are declared after 401833 though they are far lower, so this block follows
     * no numeric order.
     */
    public static final int kResInvalidRootPath = 401808;
    public static final int kResInvalidServerPath = 401809;
    public static final int kResServerInitFailed = 401825;
	/**
	 * 401926 is tab-indented and declared between 401825 and 401826, far from both. Numerically it
	 * follows the config block's 401925.
	 */
	public static final int kResServerVersionInfo = 401926;
    public static final int kResServerStartup = 401826;
    public static final int kResServerRunning = 401827;
    public static final int kResRequestHandlerInitFailed = 401810;
    public static final int kResRequestHandlerThreadStarted = 401906;
    public static final int kResServerShutdown = 401828;
    public static final int kResUnhandledException = 401850;
    public static final int kResErrorDuringJobRequest = 401897;
    public static final int kResInvalidRequestType = 401879;
    public static final int kResIncompleteFMEServerClientRequest = 401899;
    public static final int kResRemovedDisconnectedFMEInstances = 401889;
    public static final int kResStoppedOldFMEInstanceThread = 401928;
    public static final int kResAppDescriptorCore = 401942;
    public static final int kResSessionPropDoesNotExist = 401944;
    public static final int kResInvalidLogPath = 401945;
    public static final int kResRequestHandlerTerminated = 401946;
    public static final int kResErrorJobsPaused = 401947;
    public static final int kResDebugLoggingEnabled = 401948;
    public static final int kResDebugLoggingDisabled = 401949;
	/**
	 * The thirteen licensing and CRC IDs from 401960 to 401972 run one per line and sit directly
	 * between the FME Engines values 401959 and 401973.
	 */
	public static final int kResLicensingInitOK = 401960;
	public static final int kResLicensingInitFailed = 401961;
	public static final int kResFailedLicenseFileLoad = 401962;
	public static final int kResSucceededLicenseFileLoad = 401963;
	public static final int kResCrcSecurityBadCrcCode = 401964;
	public static final int kResCrcSecurityNoLicenseType = 401965;
	public static final int kResCrcSecurityNoMachineCode = 401966;
	public static final int kResCrcSecurityNoExpiryDate = 401967;
	public static final int kResCrcSecurityFileNotFound = 401968;
	public static final int kResCrcSecurityIncompleteFile = 401969;
	public static final int kResSecurityNotLicensed = 401970;
	public static final int kResSecurityExpired = 401971;
	/**
	 * 401972 is the last of ServerInit's IDs; 401973 is the next FME Engines value.
	 */
	public static final int kResLicensingReportEngines = 401972;
    
    /** Resource IDs for DataResourceAccess (starting at 405601): */
    public static final int kResDRASelectionQuery = 405601;
    /**
     * 405601 and 405602 are the only values in the 4056xx range.
     */
    public static final int kResDRAFoundCriteria = 405602;

    /** Resource IDs for RequestHandler (starting at 406001): */
    public static final int kResRequestHandlerUnhandledException = 406001;
    /**
     * 406001 to 406004 run one per line. Some names echo other groups:
     * kResReadingRequestRuntimeException here and kResFmeEngineReadingRequestRuntimeException
     * (401958) are separate IDs.
     */
    public static final int kResClientConnectionLost = 406002;
    public static final int kResReadingRequestBody = 406003;
    public static final int kResReadingRequestRuntimeException = 406004;

    /** Resource IDs for RequestHandlerThread (starting at 402201): */
    public static final int kResRequestHandlerStartup = 402201;
    /**
     * Only the startup and shutdown IDs, 402201 and 402202, use the range the heading gives; the
     * rest of this block is in 4018xx.
     */
    public static final int kResRequestHandlerShutdown = 402202;
    /**
     * 401883 and the lines below fall among the config, ServerInit and FME Engines values; for
     * example, 401829 to 401832 sit just below ServerInit's 401833.
     */
    public static final int kResSetupCommsException = 401883;
    public static final int kResOpenSelectorFailed = 401829;
    public static final int kResOpenSSCFailed = 401830;
    public static final int kResAcceptedClientConnection = 401831;
    public static final int kResAcceptClientConnectionFailed = 401832;
    public static final int kResClientRequestDecodeError = 401834;
    public static final int kResClientRequestIOException = 401835;
    public static final int kResInvalidMsgSize = 401836;
    public static final int kResResponseMsgEncodeError = 401865;
    public static final int kResResponseMsgWriteError = 401866;
    public static final int kResProcessMonitorConnectionLost = 401867;

    /** Resource IDs for Job Result Deliverer (starting at 406201):*/
    public static final int kResResultDeliveryPortalStarted = 406201;
    /**
     * 406201 to 406205 run one per line.
     */
    public static final int kResJobPulledFromResultQueue = 406202;
    public static final int kResFailedToWriteResponse = 406203;
    public static final int kResUnableDeliverResults = 406204;
    public static final int kResInsufficientJobInfo = 406205;

    /** Resource IDs for SchedulerManager (starting at 406401):*/
    public static final int kResSchedulerNotEnabled = 406401;
    /**
     * Scheduler IDs rise one per line from 406401 to 406426, except that no name takes 406412.
     */
    public static final int kResUnsupportedSchedulerRequest = 406402;
    public static final int kResUnableGetOwnerID = 406403;
    public static final int kResUnableInitScheduleTasks = 406404;
    public static final int kResUnableGetTasks = 406405;
    public static final int kResUnableGetTask = 406406;
    public static final int kResUnableDetermineTaskExists = 406407;
    public static final int kResUnableGetNumberTasks = 406408;
    public static final int kResSubmittingJob = 406409;
    public static final int kResJobSubmitted = 406410;
    public static final int kResJobSubmissionFailed = 406411;
    /**
     * 406413 follows 406411 directly in the declarations, because 406412 is not taken.
     */
    public static final int kResDisablingScheduledTask = 406413;
    public static final int kResSchedulingCronTask = 406414;
    public static final int kResSchedulingDateIntervalTask = 406415;
    public static final int kResSchedulingTask = 406416;
    public static final int kResSchedulerShutdown = 406417;
    public static final int kResScheduleTaskExists = 406418;
    public static final int kResScheduleTaskInvalidTime = 406419;
    public static final int kResScheduleTaskDoestNotExist = 406420;
    public static final int kResUnableGetTaskCategories = 406421;
    public static final int kResUnableUpdateTaskOwner = 406422;
	public static final int kResScheduleDispatcherInitFailed = 406423;
	public static final int kResUnableToEncryptScheduleProp = 406424;
	public static final int kResScheduleFailedToRemoveTask = 406425;
	public static final int kResScheduleFailedToRemoveTaskSecurity = 406426;
	
	/** Resource IDs for SubscriberRegistrationPortal (starting at 407001):*/
	public static final int kResConfigSubscriberParamsHeader = 407001;
	/**
	 * 407001 to 407030 run one per line with nothing skipped. Many names mirror the FME Engines
	 * registration IDs, but the numbers are separate.
	 */
	public static final int kResSubscriberUnregistered = 407002;
	public static final int kResSubscriberRegistrationReadError = 407003;
	public static final int kResSubscriberAcceptRegistrationError = 407004;
	public static final int kResSubscriberAcceptedRegistrationConnect = 407005;
	public static final int kResSubscriberOpenSSCFailed = 407006;
	public static final int kResSubscriberTransactionPortBound = 407007;
	public static final int kResSubscriberRegistrationError = 407008;
	public static final int kResSubscriberRegistrationAcknowledged = 407009;
	public static final int kResSubscriberSetCharsetException = 407010;
	public static final int kResSubscriberRegistrationResponse = 407011;
	public static final int kResSubscriberAcceptTransactionError = 407012;
	public static final int kResSubscriberMsgEncodeError = 407013;
	public static final int kResSubscriberResponseLengthInvalid = 407014;
	public static final int kResSubscriberNoLengthReturned = 407015;
	public static final int kResSubscriberMsgDecodeError = 407016;
	public static final int kResSubscriberReadError = 407017;
	public static final int kResSubscriberReadingRequestRuntimeException = 407018;
	public static final int kResSubscriberDisconnected = 407019;
	public static final int kResSubscriberSendingRequest = 407020;
	public static final int kResSubscriberRequest = 407021;
	/**
	 * Named without the Subscriber part, yet 407022 lies in the subscriber portal range, so
	 * references must use this exact name.
	 */
	public static final int kResSendRequestFailed = 407022;
	public static final int kResSubscriberWaitForResult = 407023;
	public static final int kResSubscriberWaitForResultFailed = 407024;
	public static final int kResSubscriberConfigParamMissing = 407025;
	public static final int kResSubscriberConfigParamNumericValue = 407026;
	public static final int kResSubscriberThreadStarted = 407027;
	public static final int kResSubscriberStoppedOldThread = 407028;
	public static final int kResSubscriberConfigParamMissingUsingDefault = 407029;
	public static final int kResSubscriberConfigBadConfigParamPortPoolString = 407030;
	
	/** Resource IDs for SubscriberManager (starting at 407031):*/
	public static final int kResUnableDetermineTopicExists = 407031;
	/**
	 * The SubscriberManager IDs continue straight on from 407030, one per line through 407083, so
	 * the portal and manager groups together fill 407001 to 407083.
	 */
	public static final int kResUnableGetTopics = 407032;
	public static final int kResUnableGetNumTopics = 407033;
	public static final int kResUnableAddTopic = 407034;
	public static final int kResTopicNotExist = 407035;
	public static final int kResUnableUpdateTopicWithName = 407036;
	public static final int kResUnableUpdateTopic = 407037;
	public static final int kResUnableRemoveTopic = 407038;
	public static final int kResUnableDetermineConfigExists = 407039;
	public static final int kResUnableGetTopic = 407040;
	public static final int kResUnableGetConfigs = 407041;
	public static final int kResConfigNotExist = 407042;
	public static final int kResUnableGetNumConfigs = 407043;
	public static final int kResUnableGetConfig = 407044;
	public static final int kResUnableAddConfig = 407045;
	public static final int kResUnableUpdateConfigWithName = 407046;
	public static final int kResUnableUpdateConfig = 407047;
	public static final int kResUnableRemoveConfig = 407048;
	public static final int kResUnableDetermineSubscriberExists = 407049;
	public static final int kResUnableGetSubscribers = 407050;
	public static final int kResUnableGetNumSubscribers = 407051;
	public static final int kResUnableGetSubscriber = 407052;
	public static final int kResUnableAddSubscriber = 407053;
	public static final int kResSubscriberNotExist = 407054;
	public static final int kResUnableUpdateSubscriberWithName = 407055;
	public static final int kResUnableUpdateSubscriber = 407056;
	public static final int kResUnableRemoveSubscriber = 407057;
	public static final int kResUnableGetAllSubscriberConfigs = 407058;
	public static final int kResSubscriberConfigNotExist = 407059;
	public static final int kResUnableGetSubscriberConfig = 407060;
	public static final int kResNotifierInvalidArgs = 407061;
	public static final int kResSubscriberAttemptingRegistrationConnect = 407062;
	public static final int kResSubscriberNotRegistered = 407063;
	public static final int kResSubscriberIncompleteResponse = 407064;
	public static final int kResSubscriberResponse = 407065;
	public static final int kResSubscriberAcceptAttemptsExceeded = 407066;
	public static final int kResSubscriberMaxNotificationSuccessesReached = 407067;
	public static final int kResSubscriberMaxNotificationFailuresReached = 407068;
	/**
	 * A params header named for the notification manager, 407069, placed mid-range here rather
	 * than beside kResConfigSubscriberParamsHeader (407001) or the config block's 40190x headers.
	 */
	public static final int kResConfigNotificationManagerParamsHeader = 407069;
	public static final int kResUnableAddConfigAssignedTopic = 407070;
	public static final int kResUnableDetermineConfigAssignedTopicExists = 407071;
	public static final int kResSubscriberManagerInitFailed = 407072;
	public static final int kResNotificationManagerInitFailed = 407073;
	public static final int kResNotificationDispatcherInitFailed = 407074;
	public static final int kResSubscriberProcessNotFoundPartial = 407075;
	public static final int kResSubscriberProcessErrorPartial = 407076;
	public static final int kResSubscriberProcessesStopFailed = 407077;
	public static final int kResSubscriberProcessesStartFailed = 407078;
	public static final int kResUnableToEncryptSubscriptionProp = 407079;
	public static final int kResTopicAlreadyExists = 407080;
	public static final int kResSubscriptionAlreadyExists = 407081;
	public static final int kResLocalizedSubscriberConfigFound = 407082;
	/**
	 * 407083 ends this range; the next group starts at 408001.
	 */
	public static final int kResLocalizedNotificationConfigFound = 407083;
	
	/**
	 * These unheaded directory and authentication IDs start at 408001. 408005 and 408006 are not
	 * taken, since the next declared value is 408007.
	 */
	public static final int kResADConnectingToServer = 408001;
	public static final int kResADConnected = 408002;
	public static final int kResADFailedToConnect = 408003;
	public static final int kResADDefaultNamingContext = 408004;
	public static final int kResADAuthenticatingUser = 408007;
	public static final int kResADAuthenticationSucceeded = 408008;
	public static final int kResADFailedToAuthenticate = 408009;
	public static final int kResADExceptionThrown = 408010;
	public static final int kResLMAuthenticatingUser = 408011;
	public static final int kResLMAuthenticationSucceeded = 408012;
	public static final int kResLMFailedToAuthenticate = 408013;
	public static final int kResLMAddedPrincipal = 408014;
	public static final int kResLMAddedPublicCredentials = 408015;
	public static final int kResLMAuthenticatingToken = 408016;
	/**
	 * 408017 is followed by 408027, so 408018 to 408026 are not taken.
	 */
	public static final int kResADNoServersSpecified = 408017;
	public static final int kResADUsingSslSocket = 408027;
	public static final int kResADFailedToInitializeSslSocket = 408028;
	public static final int kResADSupportedSaslMechanism = 408029;
	public static final int kResADNoSaslMechanismSpecified = 408030;
	public static final int kResADSaslMechanismNotSupportedByServer = 408031;
	public static final int kResADUsingSasl = 408032;
	public static final int kResADConnectingToServerUsingDns = 408033;
	public static final int kResADUnspecifiedKdcAddress = 408034;
	public static final int kResADUnspecifiedRealm = 408035;
	public static final int kResADInvalidSaslConfiguration = 408036;
	public static final int kResADUsingConnectedAddressForKdcAddress = 408037;
	public static final int kResADUsingConnectedAddressForRealm = 408038;
	public static final int kResADAuthenticatingUserUsingSasl = 408039;
	public static final int kResADNotUsingSasl = 408040;
	public static final int kResLMAuthenticatingSsoCredential = 408041;
	public static final int kResADInvalidSsoConfiguration = 408042;
	public static final int kResADUsingSso = 408043;
	public static final int kResADNotUsingSso = 408044;
	public static final int kResADSsoFailedToProvideServerCredential = 408045;
	public static final int kResADSsoFailedToCreateSpnegoOid = 408046;
	public static final int kResADSsoNtlmsspTokenDetected = 408047;
	public static final int kResADSsoGssDefectiveToken = 408048;
	public static final int kResADSsoCreatingServerCredential = 408049;
	public static final int kResADSsoCreatedServerCredential = 408050;
	public static final int kResADSsoFailedToPreauthenticate = 408051;
	public static final int kResADSsoFailedToCreateServerCredential = 408052;
	public static final int kResADSsoGssFailure = 408053;
	public static final int kResADSsoUsedWhenDisabled = 408054;
	public static final int kResADSsoInvalidClientToken = 408055;
	public static final int kResADSsoAuthenticationInProgress = 408056;
	public static final int kResADSsoEstablishedContext = 408057;
	public static final int kResADSsoFailedToEstablishContext = 408058;
	/**
	 * 408060 follows 408058, so 408059 is not taken; likewise 408064, two lines below, follows
	 * 408062, so 408063 is not taken.
	 */
	public static final int kResADConnectionPoolConnected = 408060;
	public static final int kResADFindingServersUsingDns = 408061;
	public static final int kResADFoundServersUsingDns = 408062;
	public static final int kResADSkippingVerifySslCertificates = 408064;
	public static final int kResADActiveDirectoryDetected = 408065;
	public static final int kResADUsingDefaultNameAttribute = 408066;
	public static final int kResADUsingDefaultFullNameAttribute = 408067;
	public static final int kResADUsingDefaultGroupAttribute = 408068;
	public static final int kResLdapGeneralError = 408069;
	/**
	 * The trailing _91 and the _49 on the next line are part of the identifiers only; the values
	 * are 408070 and 408071.
	 */
	public static final int kResLdapConnectError_91 = 408070;
	public static final int kResLdapInvalidCredentials_49 = 408071;
	public static final int kResLdapNotReady = 408072;
	public static final int kResADUsingDefaultEmailAttribute = 408073;
	public static final int kResADPerformGroupSearch = 408074;
	public static final int kResADSucceededGroupSearch = 408075;
	public static final int kResADPerformUserSearch = 408076;
	public static final int kResADSucceededUserSearch = 408077;
	public static final int kResADRefreshing = 408078;
	public static final int kResADFinishedRefresh = 408079;
	public static final int kResADPerformUserLookup = 408080;
	public static final int kResADPerformGroupLookup = 408081;
	public static final int kResADPerformSearchWithFilter = 408082;
	public static final int kResADPerformSearchWithNoFilter = 408083;
	public static final int kResADSynchronizingRole = 408084;
	public static final int kResADPerformSearchWithAnrFilter = 408085;
	/**
	 * Spelled kResAd with a lower-case d, unlike the kResAD names above. Java names are
	 * case-sensitive, so kResADPerformSearchWithRanges would not compile. The three kResAd IDs
	 * take 408086 to 408088.
	 */
	public static final int kResAdPerformSearchWithRanges = 408086;
	public static final int kResAdErrorDuringSearchWithRanges = 408087;
	/**
	 * 408088 is the last directory ID; the publisher IDs start at 408201.
	 */
	public static final int kResAdUpdatingLdapAuthenticationId = 408088;
	
	/**
	 * Publisher IDs run one per line from 408201 to 408216. Many mirror SubscriberManager names,
	 * such as kResPublisherProcessNotFoundPartial 408210 against
	 * kResSubscriberProcessNotFoundPartial 407075, but the numbers are unrelated.
	 */
	public static final int kResUnableGetNumPublishers = 408201;
	public static final int kResPublisherNotExist = 408202;
	public static final int kResUnableUpdatePublisherWithName = 408203;
	public static final int kResPublisherConfigNotExist = 408204;
	public static final int kResUnableAddPublisherConfigAssignedTopic = 408205;
	public static final int kResDuplicatePublicationPropValue = 408206;
	public static final int kResPublisherManagerInitFailed = 408207;
	public static final int kResRelayManagerInitFailed = 408208;
	public static final int kResRelayDispatcherInitFailed = 408209;
	public static final int kResPublisherProcessNotFoundPartial = 408210;
	public static final int kResPublisherProcessErrorPartial = 408211;
	public static final int kResPublisherProcessesStopFailed = 408212;
	public static final int kResPublisherProcessesStartFailed = 408213;
	public static final int kResUnableToEncryptPublicationProp = 408214;
	public static final int kResPublicationAlreadyExists = 408215;
	public static final int kResLocalizedPublisherConfigFound = 408216;
	
	/**
	 * 408301 to 408323 run one per line, mixing failover, cluster and session IDs in one range.
	 */
	public static final int kResFailoverInitializing = 408301;
	public static final int kResFailoverInitialized = 408302;
	public static final int kResFailoverMgmtHeader = 408303;
	public static final int kResFailoverMgmtDisabled = 408304;
	public static final int kResFailoverMgmtFooter = 408305;
	public static final int kResFailoverExecutingOp = 408306;
	public static final int kResFailoverHeartbeatDetected = 408307;
	public static final int kResFailoverHeartbeatNotDetected = 408308;
	public static final int kResFailoverExecutedOp = 408309;
	public static final int kResFailoverTakingOverJobs = 408310;
	public static final int kResFailoverTakingOverSchedules = 408311;
	public static final int kResFailoverNodeRejectRequest = 408312;
	/**
	 * The cluster registration IDs, 408313 to 408315, sit among the failover IDs rather than in a
	 * range of their own.
	 */
	public static final int kResClusterRegisterNode = 408313;
	public static final int kResClusterDetectedNodeReg = 408314;
	public static final int kResClusterRegisteredAsNode = 408315;
	public static final int kResFailoverTakingOverPublications = 408316;
	public static final int kResFailoverTakingOverSubscriptions = 408317;
	public static final int kResFailoverOpError = 408318;
	public static final int kResInitDeploymentSession = 408319;
	public static final int kResInitEngineNodeSession = 408320;
	public static final int kResStoppingEngineNodeProcesses = 408321;
	public static final int kResStartingEngineNodeProcesses = 408322;
	public static final int kResFailoverNodeRejectInternalRequest = 408323;
	
	/**
	 * Migration IDs fill 408401 to 408499 one per line with nothing skipped. Configuration IDs
	 * with the kResConf prefix are mixed in at 408424 to 408431 and at 408446.
	 */
	public static final int kResMigMissingServerVersionInfo = 408401;
	public static final int kResMigUpgradeDirectoryNotExist = 408402;
	public static final int kResMigInvalidItemType = 408403;
	public static final int kResMigReceivedPackage = 408404;
	public static final int kResMigUnzippingPackage = 408405;
	public static final int kResMigUpgradingPackage = 408406;
	public static final int kResMigImportingPackage = 408407;
	public static final int kResMigImportConfigItemMissingFile = 408408;
	public static final int kResMigManagerInitFailed = 408409;
	public static final int kResMigManagerUnsupportedRequest = 408410;
	public static final int kResMigLoadedUpgraderFile = 408411;
	public static final int kResMigPackageMissingSchemaVersion = 408412;
	public static final int kResMigUpgradeApplyingTransformation = 408413;
	public static final int kResMigUpgradeUnableToLoadTransformerFile = 408414;
	public static final int kResMigUnableToUpgradeToLatest = 408415;
	public static final int kResMigExportingPackage = 408416;
	public static final int kResMigZippingPackage = 408417;
	public static final int kResMigUnableResetCatalogCache = 408418;
	public static final int kResMigErrorNotSuperuser = 408419;
	public static final int kResMigMissingSubscriberProtocol = 408420;
	public static final int kResMigMissingPublisherProtocol = 408421;
	public static final int kResMigMissingSecurityObjectPolicyCategory = 408422;
	public static final int kResMigIncompatibleServerVersion = 408423;
	/**
	 * The kResConf run 408424 to 408431 sits inside the migration range, so migration numbering
	 * resumes at 408432 right after it.
	 */
	public static final int kResConfInitFailed = 408424;
	public static final int kResConfJamesMissingFile = 408425;
	public static final int kResConfJamesInvalidFile = 408426;
	public static final int kResConfJamesUnableWriteFile = 408427;
	public static final int kResConfDispatcherInitFailed = 408428;
	public static final int kResConfFmeServerMissingFile = 408429;
	public static final int kResConfFmeServerUnableWriteFile = 408430;
	public static final int kResConfInvalidServiceURL = 408431;
	public static final int kResMigSharedResourceDoesNotExist = 408432;
	public static final int kResMigJobQueueInitFailed = 408433;
	public static final int kResMigNotificationClientInitFailed = 408434;
	public static final int kResMigShutdownWaitingForJob = 408435;
	public static final int kResMigAsyncJobAlreadyRunning = 408436;
	public static final int kResMigErrorWhileRunningAsyncJob = 408437;
	public static final int kResMigFailedToSendNotification = 408438;
	public static final int kResMigSuccessfullyImportedPackage = 408439;
	public static final int kResMigSharedResourceNotFound = 408440;
	public static final int kResMigSuccessfullyExportedPackage = 408441;
	public static final int kResMigGettingPackageFromSharedResource = 408442;
	public static final int kResMigUploadingPackageToSharedResource = 408443;
	public static final int kResMigInvalidSharedResourcePath = 408444;
	public static final int kResMigMissingSharedResourceFile = 408445;
	/**
	 * A further kResConf ID, 408446, placed between the migration values 408445 and 408447.
	 */
	public static final int kResConfInstallerInitFailed = 408446;
	public static final int kResMigImportEncKeyNotSupported = 408447;
	public static final int kResMigExportEncFailed = 408448;
	/**
	 * 408449 ends the run of migration encryption IDs 408447 to 408449, whose names cover import,
	 * export and key refresh.
	 */
	public static final int kResMigRefreshEncKey = 408449;
	public static final int kResMigImportConnectionOwnerDoesNotExist = 408450;
	public static final int kResMigCannotImportNamedConnections = 408451;
	public static final int kResMigCannotExportNamedConnections = 408452;
	public static final int kResMigCannotCreateRepoItemRes = 408453;
	public static final int kResMigRepoItemMissingService = 408454;
	public static final int kResMigCannotImportExportArchiveCleanupTask = 408455;
	public static final int kResMigImportServiceOwnerDoesNotExist = 408456;
	public static final int kResMigImportRepositoryOwnerDoesNotExist = 408457;
	public static final int kResMigImportTopicOwnerDoesNotExist = 408458;
	public static final int kResMigImportAppResOwnerDoesNotExist = 408459;
	public static final int kResMigImportRepoItemLastUpdateUserDoesNotExist = 408460;
	public static final int kResMigImportSharedResourceOwnerDoesNotExist = 408461;
	public static final int kResMigImportProjectLastUpdateUserDoesNotExist = 408462;
	public static final int kResMigImportProjectOwnerDoesNotExist = 408463;
	public static final int kResMigImportScheduleTaskOwnerDoesNotExist = 408464;
	public static final int kResMigImportScheduleTaskLastUpdateUserDoesNotExist = 408465;
	public static final int kResMigExportSharedResourceNotMigratable = 408466;
	public static final int kResMigImportSubscriptionOwnerDoesNotExist = 408467;
	public static final int kResMigImportPublicationOwnerDoesNotExist = 408468;
	public static final int kResMigImportPublicationAssignTopicNotExist = 408469;
	public static final int kResMigImportPublicationSuccessTopicNotExist = 408470;
	public static final int kResMigImportPublicationFailureTopicNotExist = 408471;
	public static final int kResMigImportSubscriptionAssignTopicNotExist = 408472;
	public static final int kResMigImportSubscriptionSuccessTopicNotExist = 408473;
	public static final int kResMigImportSubscriptionFailureTopicNotExist = 408474;
	public static final int kResMigImportNowAllowed = 408475;
	public static final int kResMigImportSecurityNotSuperuser = 408476;
	/**
	 * The kResMigImportNoPermission IDs run from 408477 to 408496, one per line.
	 */
	public static final int kResMigImportNoPermissionAddService = 408477;
	public static final int kResMigImportNoPermissionAddUpdateRepository = 408478;
	public static final int kResMigImportNoPermissionPublishRepository = 408479;
	public static final int kResMigImportNoPermissionAddTopic = 408480;
	public static final int kResMigImportNoPermissionUpdateTopic = 408481;
	public static final int kResMigImportNoPermissionAddSubscription = 408482;
	public static final int kResMigImportNoPermissionUpdateSubscription = 408483;
	public static final int kResMigImportNoPermissionAddPublication = 408484;
	public static final int kResMigImportNoPermissionUpdatePublication = 408485;
	public static final int kResMigImportNoPermissionAddScheduleTask = 408486;
	public static final int kResMigImportNoPermissionUpdateScheduleTask = 408487;
	public static final int kResMigImportNoPermissionAddUpdateResource = 408488;
	public static final int kResMigImportNoPermissionUploadResource = 408489;
	public static final int kResMigImportNoPermissionAddUpdateWebService = 408490;
	public static final int kResMigImportNoPermissionAddConnection = 408491;
	public static final int kResMigImportNoPermissionUpdateConnection = 408492;
	public static final int kResMigImportNoPermissionFavoriteWorkspace = 408493;
	public static final int kResMigImportNoPermissionManageCleanup = 408494;
	public static final int kResMigImportNoPermissionAddProject = 408495;
	public static final int kResMigImportNoPermissionUpdateProject = 408496;
	public static final int kResMigInvalidSharedResource = 408497;
	public static final int kResMigUserNotAllowedPauseNotifications = 408498;
	/**
	 * 408499 takes the last value before the group at 408501, so 408500 is the only number left
	 * free below that group.
	 */
	public static final int kResMigNotImportVersionControlPermissions = 408499;
	
	/**
	 * 408501 begins this group. 408502 to 408504 are not taken, as the next line is 408505.
	 */
	public static final int kResWSListenPort = 408501;
	public static final int kResWSDownstreamException = 408505;
	public static final int kResWSChannelOpen = 408506;
	public static final int kResWSCloseStream = 408507;
	public static final int kResWSRemoveChannelFromStream = 408508;
	public static final int kResWSMessageRecv = 408509;
	public static final int kResWSUnsupportedReq = 408510;
	public static final int kResWSChannelClosed = 408511;
	public static final int kResWSOpenChannelAddNewStream = 408512;
	public static final int kResWSOpenChannelAddExistStream = 408513;
	public static final int kResWSOpenChannelAlreadyInStream = 408514;
	public static final int kResWSOpenChannelMissingStreamID = 408515;
	/**
	 * 408517 follows 408515, so 408516 is not taken.
	 */
	public static final int kResWSSendSuccessful = 408517;
	public static final int kResWSSendMsgMissing = 408518;
	public static final int kResWSSendChannelIgnored = 408519;
	/**
	 * 408522 follows 408519, so 408520 and 408521 are not taken.
	 */
	public static final int kResWSConfigSSLContext = 408522;
	public static final int kResWSSuspendWriting = 408523;
	
	/**
	 * 408601 to 408634 run one per line. Despite the MP prefix, the block includes
	 * kResUnableToEncryptMPProp and kResUnableAccessFile, which lack it.
	 */
	public static final int kResMPUnsupportedSharedResourceRequest = 408601;
	public static final int kResMPConfiguredFileSharedResource = 408602;
	public static final int kResMPIllegalPath = 408603;
	public static final int kResMPException = 408604;
	public static final int kResMPSrcDestException = 408605;
	public static final int kResMPListException = 408606;
	public static final int kResMPGetFileInfoException = 408607;
	public static final int kResMPCopyException = 408608;
	public static final int kResMPMoveException = 408609;
	public static final int kResMPMakeException = 408610;
	public static final int kResMPDeleteException = 408611;
	public static final int kResMPInitFailed = 408612;
	public static final int kResMPBetweenSRError = 408613;
	/**
	 * The configured-S3 ID stays in this range at 408614, separate from the kResS3 group that
	 * starts at 408651.
	 */
	public static final int kResMPConfiguredS3SharedResource = 408614;
	public static final int kResMPUploadFileException = 408615;
	public static final int kResMPDoesNotExist = 408616;
	public static final int kResMPDownloadFileException = 408617;
	public static final int kResMPGenerateUrlFileResourceException = 408618;
	public static final int kResMPGenerateUrlFolderException = 408619;
	public static final int kResMPUnableToLoadAllConfigResources = 408620;
	public static final int kResMPDeleteRootException = 408621;
	public static final int kResMPInvalidDestSubFolder = 408622;
	public static final int kResUnableToEncryptMPProp = 408623;
	public static final int kResUnableAccessFile = 408624;
	public static final int kResMPModifyFileConnException = 408625;
	public static final int kResMPInvalidNetworkFolder = 408626;
	public static final int kResMPUnknownType = 408627;
	public static final int kResMPAlreadyExist = 408628;
	public static final int kResMPUnableUpdateSR = 408629;
	public static final int kResMPCannotGetNumSR = 408630;
	public static final int kResMPPathNotExist = 408631;
	public static final int kResMPPathNotVerified = 408632;
	public static final int kResMPNotUpdatable = 408633;
	public static final int kResMPInvalidSrcSubFolder = 408634;
	
	/**
	 * 408651 to 408662 run one per line, so 408635 to 408650, between this group and the one
	 * above, are not taken.
	 */
	public static final int kResS3DownloadFailed = 408651;
	public static final int kResS3UploadFailed = 408652;
	public static final int kResS3CopyFailed = 408653;
	public static final int kResS3MoveFailed = 408654;
	public static final int kResS3DeleteFailed = 408655;
	public static final int kResS3InvalidKey = 408656;
	public static final int kResS3MakeFailed = 408657;
	public static final int kResS3GetFailed = 408658;
	public static final int kResS3ListFailed = 408659;
	public static final int kResS3GenerateUrlMissingParam = 408660;
	public static final int kResS3GenerateUrlExpiryDescription = 408661;
	public static final int kResS3GenerateUrlContentTypeDescription = 408662;
	
	/**
	 * 408701 to 408703 are the only values in the 4087xx range.
	 */
	public static final int kResLogsNotFoundDueToMisconfig = 408701;
	public static final int kResLogsFileFound = 408702;
	public static final int kResLogsFileNotFound = 408703;
	
	/**
	 * Cleanup IDs run one per line from 408801 to 408832, mixing resource-check, alarm, cleanup
	 * task and notification IDs.
	 */
	public static final int kResStartResourceCheck = 408801;
	public static final int kResFinishResourceCheck = 408802;
	public static final int kResStartTriggerCleanup = 408803;
	public static final int kResStartNormalCleanup = 408804;
	public static final int kResFinishNormalCleanup = 408805;
	public static final int kResWarnAlarmNotification = 408806;
	public static final int kResCriticalAlarmNotification = 408807;
	public static final int kResAlarmTriggeredAND = 408808;
	public static final int kResAlarmTriggeredOR = 408809;
	public static final int kResSkippedSource = 408810;
	/**
	 * Spelled Dectected as shown. References must match that spelling, since no correctly spelled
	 * name exists here.
	 */
	public static final int kResDectectedFree = 408811;
	public static final int kResUnableGetNumCleanupTask = 408812;
	public static final int kResUnknownCleanupTaskType = 408813;
	public static final int kResCleanupWorkerDisabled = 408814;
	public static final int kResResourceCheckerDisabled = 408815;
	public static final int kResCleanupDispatcherInitFailed = 408816;
	public static final int kResCleanupMgrInitOK = 408817;
	public static final int kResCUMgrDeleteFileTaskStarting = 408818;
	public static final int kResCUMgrDeleteFileTaskFinished = 408819;
	public static final int kResCUMgrDeleteFileTaskSkipped = 408820;
	public static final int kResCUMgrDeleteJobTaskStarting = 408821;
	public static final int kResCUMgrDeleteJobTaskFinished = 408822;
	public static final int kResCUMgrDeleteJobTaskSkipped = 408823;
	public static final int kResCUMgrInvalidTaskIntervalSetting = 408824;
	public static final int kResCUMgrInvalidWatchIntervalSetting = 408825;
	public static final int kResCUMgrInvalidCleanupConfig = 408826;
	public static final int kResCleanupMgrInitFailed = 408827;
	public static final int kResCUMgrDeleteFileTaskSkippedGeneral = 408828;
	public static final int kResCUMgrTaskExists = 408829;
	public static final int kResCUMgrTaskNotExists = 408830;
	public static final int kResFailedToNotify = 408831;
	/**
	 * 408832 pairs by name with kResStartTriggerCleanup (408803), so the trigger start and finish
	 * IDs are far apart, while the normal cleanup pair is 408804 and 408805.
	 */
	public static final int kResFinishTriggerCleanup = 408832;
	
	/**
	 * 408901 to 408903 run one per line.
	 */
	public static final int kResNamedConnectionNotEnabled = 408901;
	public static final int kResNamedConnectionMgrInitFailed = 408902;
	public static final int kResNamedConnectionMgrConfigPropMissing = 408903;
	
	/** Resource IDs for LicenseManager (starting at 409001): */
	public static final int kResLicMgrLicenseRequestInitialized = 409001;
	/**
	 * License manager IDs run one per line from 409001 to 409024.
	 */
	public static final int kResLicMgrLicenseRequestSuccessFinished = 409002;
	public static final int kResLicMgrGetConnectionInfoFailure = 409003;
	public static final int kResLicMgrGetConnectionInfoFileNotFoundFailure = 409004;
	public static final int kResLicMgrLicenseRequestInfoParseFailure = 409005;
	public static final int kResLicMgrLicenseRequestInfoFetchFailure = 409006;
	public static final int kResLicMgrUnableSetRegion = 409007;
	public static final int kResLicMgrGetLicenseConnectionFailure = 409008;
	public static final int kResLicMgrFetchingLicense = 409009;
	public static final int kResLicMgrLicenseNotYetAvailable = 409010;
	public static final int kResLicMgrLicenseInstalled = 409011;
	public static final int kResLicMgrResponseError = 409012;
	public static final int kResLicMgrFetchLicConnectionDetails = 409013;
	public static final int kResLicMgrFetchLicRequestCode = 409014;
	public static final int kResLicMgrGeneratingLicRequest = 409015;
	public static final int kResLicMgrSubmittingLicRequest = 409016;
	public static final int kResLicMgrFetchLicFile = 409017;
	public static final int kResLicMgrLicenseRequestFailed = 409018;
	public static final int kResLicMgrFetchStatusFile = 409019;
	public static final int kResLicMgrStatusNotYetAvailable = 409020;
	public static final int kResLicMgrFetchingStatus = 409021;
	public static final int kResLicMgrStatusRequestTimedOut = 409022;
	public static final int kResLicMgrUnsupportedRequest = 409023;
	/**
	 * 409024 ends the license range; project IDs start at 409101.
	 */
	public static final int kResLicMgrInitFailed = 409024;
	
	/** Resource IDs for ProjectManager (starting at 409101): */
	public static final int kResProjUnableGetNumberProjects = 409101;
	/**
	 * Project IDs run one per line from 409101 to 409128.
	 */
	public static final int kResProjExist = 409102;
	public static final int kResProjDispatcherInitFailed = 409103;
	public static final int kResProjManagerInitFailed = 409104;
	public static final int kResProjManagerUnsupportedRequest = 409105;
	public static final int kResProjNotExist = 409106;
	public static final int kResProjRepoItemUnknownType = 409107;
	public static final int kResProjCircularDependency = 409108;
	public static final int kResProjSubscriptionNotExist = 409109;
	public static final int kResProjPublicationNotExist = 409110;
	public static final int kResProjCleanupTaskNotExist = 409111;
	public static final int kResProjNamedConnNotExist = 409112;
	public static final int kResProjInvalidFolderSharedResNotMigratable = 409113;
	public static final int kResProjSharedResPathNotFolder = 409114;
	public static final int kResProjCannotFindSharedResPath = 409115;
	public static final int kResProjItemDuplicated = 409116;
	public static final int kResProjUserAccountNotExist = 409117;
	public static final int kResProjNameMustBeSupplied = 409118;
	public static final int kResProjItemNotAccessible = 409119;
	public static final int kResProjItemTypeNotAccessible = 409120;
	public static final int kResProjItemAssignedTopicNotAccessible = 409121;
	public static final int kResProjNotAccessible = 409122;
	public static final int kResProjInvalidSharedResConnType = 409123;
	public static final int kResProjUserAccountRequireSuperUser = 409124;
	public static final int kResProjUserRoleNotExist = 409125;
	public static final int kResProjUserRoleRequireSuperUser = 409126;
	public static final int kResProjCannotContainSuperUserRole = 409127;
	/**
	 * 409128 ends the project range, and nothing is declared from 409129 to 409200.
	 */
	public static final int kResProjCannotContainItself = 409128;

	/** Resource IDs for RepositoryJobRouter (starting at 409201): */
	public static final int kResJRTagExists = 409201;
	/**
	 * 409201 to 409214 run one per line.
	 */
	public static final int kResJRTagAlreadyDefault = 409202;
	public static final int kResJRTagNotExist = 409203;
	public static final int kResJRDispatcherInitFailed = 409204;
	public static final int kResJRManagerInitFailed = 409205;
	public static final int kResJRUnableToGetNumTags = 409206;
	public static final int kResJRErrorGettingTag = 409207;
	public static final int kResJRReposAlreadyAssignedTag = 409208;
	public static final int kResJRUnableUpdateTag = 409209;
	public static final int kResJRUnsupportedCmd = 409210;
	public static final int kResJRUsingConfigFile = 409211;
	public static final int kResJRUsingDBConfig = 409212;
	public static final int kResJRRefresh = 409213;
	/**
	 * 409214 ends the job router range.
	 */
	public static final int kResJRRemoveDefaultTag = 409214;
	
	/** Resource IDs for VersionControl (starting at 409301): */
	public static final int kResVCDispatcherInitFailed = 409301;
	/**
	 * VersionControl IDs rise one per line from 409301, except that no name takes 409307, so
	 * kResVCInvalidCommitSha is 409308.
	 */
	public static final int kResVCManagerInitFailed = 409302;
	public static final int kResVCManagerUnsupportedRequest = 409303;
	public static final int kResVCRemoteNotExist = 409304;
	/**
	 * Push and fetch rejections each have a general ID and a non-fast-forward ID: push uses 409305
	 * and 409306, and fetch uses 409314 and 409315.
	 */
	public static final int kResVCPushRejected = 409305;
	public static final int kResVCPushRejected_NonFastForward = 409306;
	public static final int kResVCInvalidCommitSha = 409308;
	public static final int kResVCCouldNotCommitItem = 409309;
	public static final int kResVCCouldNotRetrieveItem = 409310;
	public static final int kResVCMustSpecifyRepository = 409311;
	public static final int kResVCHeadNotResolved = 409312;
	public static final int kResVCBetaFeatureNotEnabled = 409313;
	public static final int kResVCFetchRejected = 409314;
	/**
	 * 409315 ends this range; KeyAccess starts at 409401.
	 */
	public static final int kResVCFetchRejected_NonFastForward = 409315;
	
	/** Resource IDs for KeyAccess (starting at 409401): */
	public static final int kResEncMgrConfigPropMissing = 409401;
	/**
	 * KeyAccess IDs run one per line from 409401 to 409439, with nothing skipped.
	 */
	public static final int kResEncMgrKeyFileDirMissing = 409402;
	public static final int kResEncMgrInitializing = 409403;
	public static final int kResEncMgrInitSuccessful = 409404;
	public static final int kResEncMgrDownloadingKeyFile = 409405;
	public static final int kResEncMgrKeyFileNotExist = 409406;
	public static final int kResEncMgrUploadingKeyFile = 409407;
	public static final int kResEncMgrInvalidKeyFile = 409408;
	public static final int kResEncMgrExistKeyFileDetected = 409409;
	public static final int kResEncMgrNoExistKeyFileDetected = 409410;
	public static final int kResEncMgrMergingKeys = 409411;
	public static final int kResEncMgrDetectedExistKey = 409412;
	public static final int kResEncMgrAddedKey = 409413;
	public static final int kResEncMgrDuplicateKey = 409414;
	public static final int kResEncMgrKeysMergedSuccessfully = 409415;
	public static final int kResEncMgrKeyFileSuccessfullyUploaded = 409416;
	/**
	 * kResEncMgrStartingRecrypt (409417) and kResEncMgrRecryptStarting (409426) differ only in
	 * word order and are separate IDs. kResEncMgrRecryptComplete (409418) is likewise separate
	 * from the later RecryptSucceeded and RecryptFailed IDs.
	 */
	public static final int kResEncMgrStartingRecrypt = 409417;
	public static final int kResEncMgrRecryptComplete = 409418;
	public static final int kResEncMgrGenNewKeyFile = 409419;
	public static final int kResEncMgrKeyFileGenerated = 409420;
	public static final int kResEncMgrChangeSystemMode = 409421;
	public static final int kResEncMgrChangedToSystemMode = 409422;
	public static final int kResEncMgrAlreadySystemMode = 409423;
	public static final int kResEncMgrInitializingKeyAccess = 409424;
	public static final int kResEncMgrRefreshingSystem = 409425;
	public static final int kResEncMgrRecryptStarting = 409426;
	public static final int kResEncMgrDBRecryptScanFinished = 409427;
	public static final int kResEncMgrConnectionRecryptScanFinished = 409428;
	public static final int kResEncMgrDBRecryptFinished = 409429;
	public static final int kResEncMgrConnectionRecryptFinished = 409430;
	public static final int kResEncMgrDBRecryptValidation = 409431;
	public static final int kResEncMgrConnectionRecryptValidation = 409432;
	public static final int kResEncMgrCompactingKeyFile = 409433;
	public static final int kResEncMgrRecryptSucceeded = 409434;
	public static final int kResEncMgrRecryptFailed = 409435;
	public static final int kResEncMgrDispatcherInitFailed = 409436;
	public static final int kResEncMgrInitFailed = 409437;
	public static final int kResEncMgrUnsupportedRequest = 409438;
	/**
	 * 409439 is the highest value declared in the file, so a new KeyAccess ID can take 409440
	 * without clashing with any name here.
	 */
	public static final int kResEncMgrCannotChangeKeyMigRunning = 409439;
}
