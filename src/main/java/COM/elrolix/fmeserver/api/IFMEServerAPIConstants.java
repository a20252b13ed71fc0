/*
 * Defines shared string constants, grouped by comments into keywords and values, and a job-status
 * enum whose isFinished method sorts states into finished and unfinished. Every field in an
 * interface is implicitly public static final, and these are compile-time String constants, so the
 * compiler copies each literal into the classes that read it. Changing a value therefore takes
 * effect only after that dependent code is recompiled. Several constants in different groups hold
 * the same literal, so comparing strings cannot tell which constant was meant.
 */
package COM.elrolix.fmeserver.api;

/**
 * Constants relevant to the API
 */
public interface IFMEServerAPIConstants {

	// common keywords
	//
	String kKeywordNodeFilter = "NODE_FILTER";
	String kKeywordEnableFilter = "ENABLE_FILTER";
	String kKeywordWorkspaceName = "WORKSPACE_NAME";
	String kKeywordChannelReadBufferSize = "CHANNEL_READ_BUFFER_SIZE";
	String kKeywordClientID = "CLIENT_ID";
	String kKeywordClientLocale = "CLIENT_LOCALE";
	String kKeywordPortPool = "FME_SERVER_PORT_POOL";
	String kKeywordLoginSysEvent = "LOGIN_SYS_EVENT";

	// common values
	//
	String kValueAll = "ALL";
	String kValueEnabled = "ENABLED";
	String kValueDisabled = "DISABLED";
	String kValueRegistered = "REGISTERED";
	/**
	 * kValueSuccess and kValueFailed carry the same literals as kSuccess and kFailed further down,
	 * so String.equals treats the members of each pair as interchangeable.
	 */
	String kValueSuccess = "SUCCESS";
	String kValueFailed = "FAILED";

	// Dataset Category
	//
	String kCategoryKeywordSuffix = "KEYWORD_SUFFIX";
	String kCategoryMetafileParameter = "METAFILE_PARAMETER";
	String kCategoryDatasetType = "DATASET_TYPE";
	String kCategoryFanoutGroup = "FANOUT_GROUP";
	String kCategoryDefaultDatasetPath = "DEFAULT_DATASET_PATH";
	String kCategoryDefaultOverride = "DEFAULT_OVERRIDE";
	String kCategoryDatasetDescription = "DATASET_DESCRIPTION";

	// Job Category
	//
	String kKeywordJobLimit = "JOB_LIMIT";
	String kKeywordJobSort = "JOB_SORT";
	String kKeywordJobIDs = "JOB_IDS";
	String kKeywordJobCategory = "JOB_CATEGORY";
	String kKeywordJobMaxAgeSeconds = "JOB_MAX_AGE_SECONDS";
	String kKeywordJobUser = "JOB_USER";
	String kKeywordJobExcludePubParams = "JOB_EXCLUDE_PUB_PARAMS";
	String kKeywordJobStatus = "JOB_STATUS";
	String kKeywordJobEngine = "JOB_ENGINE";
	String kKeywordJobRepository = "JOB_REPOSITORY";
	String kKeywordJobWorkspace = "JOB_WORKSPACE";
	String kKeywordJobSourceType = "JOB_SOURCE_TYPE";
	String kKeywordJobSourceID = "JOB_SOURCE_ID";

	// Schedule Category
	//
	String kKeywordSchedule = "SCHEDULE";
	String kKeywordScheduleCategory = "SCHEDULE_CATEGORY";
	String kKeywordScheduleOwner = "SCHEDULE_OWNER";
	String kKeywordScheduleExcludeRequest = "SCHEDULE_EXCLUDE_TRANSFORMATION_REQ";
	String kKeywordScheduleSort = "SCHEDULE_SORT";
	
	// Log Category
	//
	String kKeywordLogMaxAgeSeconds = "LOG_MAX_AGE_SECONDS";
	String kKeywordLogErrorFilter = "LOG_ERROR";
	String kKeywordLogWarnFilter = "LOG_WARN";
	String kKeywordLogInformFilter = "LOG_INFORM";

	// Token Category
	//
	String kKeywordUserAccountLimit = "USERACCOUNT_LIMIT";
	String kKeywordUserRoleLimit = "USERROLE_LIMIT";
	String kKeywordApplicationResourceCategoryLimit = "APPRESCATEGORY_LIMIT";
	String kKeywordUserTokenLimit = "USERTOKEN_LIMIT";
	String kKeywordUserTokenType = "USERTOKEN_TYPE";
	String kKeywordUserTokenExpired = "USERTOKEN_EXPIRED";
	/**
	 * TRUE and FALSE are plain strings here, not booleans, and String.equals is case-sensitive, so
	 * "true" would not match. kValueProjectIncludeItems and kValueProjectNotIncludeItems repeat
	 * these same two literals.
	 */
	String kValueUserTokenExpired = "TRUE";
	String kValueUserTokenNotExpired = "FALSE";
	String kKeywordUserTokenSort = "USERTOKEN_SORT";

	// ApplicationResource Category
	//
	String kKeywordApplicationResourceCategory = "CATEGORY";
	String kKeywordApplicationResourceRole = "ROLE";
	String kKeywordApplicationResourceName = "RESOURCE_NAME";
	String kKeywordUser = "USER";
	String kKeywordResourcePaths = "RESOURCE_PATHS";
	
	// Published Parameter
	//
	String kKeywordPubParmNameHost = "PUBLISHED_PARAMETER_NAME_HOST";
	String kKeywordPubParmNamePort = "PUBLISHED_PARAMETER_NAME_PORT";
	
	// Client
	//
	String kKeywordClientAddress = "CLIENT_ADDRESS";
	
	// Task
	//
	String kKeywordTaskLimit = "TASK_LIMIT";
	String kKeywordTaskCategoryLimit = "TASK_CATEGORY_LIMIT";

	// Permission Type
	//
	String kKeywordPermissionType = "PERMISSION_TYPE";
	String kValueCategoryPermission = "CATEGORY";
	String kValueResourcePermission = "RESOURCE";

	// Session Category
	//
	String kKeywordSessionPropIsAlive = "SESSION_PROP_ISALIVE";
	String kKeywordSessionPropBuildVersion = "SESSION_PROP_SERVERBUILDVERSION";
	String kKeywordSessionPropLocale = "SESSION_PROP_SERVERLOCALE";
	String kKeywordSessionPropClientLocale = "SESSION_PROP_CIENTLOCALE";
	String kKeywordSessionPropPorts = "SESSION_PROP_PORTS";

	// query keywords in dependencyByItem
	//
	String kKeywordItemType = "ITEM_TYPE";
	String kKeywordItemVersion = "ITEM_VERSION";

	// query keywords in HubDatabase
	//
	String kKeywordIDs = "IDS";
	String kKeywordLimit = "LIMIT";
	// queryOption keywords in hubDatabase
	String kKeywordMaxAgeSeconds = "MAX_AGE_SECONDS";

	// query keywords in Messaging
	//
	String kKeywordFilterName = "FILTER_NAME";
	String kKeywordTopicLimit = "TOPIC_LIMIT";
	String kKeywordConfigLimit = "CONFIG_LIMIT";
	String kKeywordSubscriberLimit = "SUBSCRIBER_LIMIT";
	String kKeywordPublisherLimit = "PUBLISHER_LIMIT";
	String kKeywordPublisherConfigLimit = "PUBLISHER_CONFIG_LIMIT";

	// query keywords in SharedResource
	//
	String kKeywordSharedResourceLimit = "SHAREDRESOURCE_LIMIT";

	// query keywords in Repository
	//
	String kKeywordRepositoryLimit = "REPOSITORY_LIMIT";
	String kKeywordItemSummaryLimit = "ITEMSUMMARY_LIMIT";

	// query keywords in Project
	//
	String kKeywordProjectLimit = "PROJECT_LIMIT";
	String kKeywordProjectIncludeItems = "PROJECT_INCLUDE_ITEMS";
	String kValueProjectIncludeItems = "TRUE";
	String kValueProjectNotIncludeItems = "FALSE";

	// query keywords in Tag
	//
	String kKeywordJRTagLimit = "TAG_LIMIT";
	String kKeywordJRTagRepository = "TAG_REPOSITORY";
	String kKeywordJRTagEngine = "TAG_ENGINE";

	// query keywords in SSOAuthentication
	//
	String kKeywordSsoAuthData = "SSO_AUTH_DATA";

	// query keywords in Commit
	//
	String kKeywordCommitLimit = "COMMIT_LIMIT";
	String kKeywordCommitRepository = "COMMIT_REPOSITORY";
	String kKeywordCommitRepositoryItem = "COMMIT_REPOSITORY_ITEM";

	// query keywords in Migration Task
	//
	String kKeywordMigTaskUser = "MIG_TASK_USER";
	String kKeywordMigTaskContentType = "MIG_TASK_CONTENT_TYPE";

	// dependencyType filter values in HubDatabase dependByItem
	//
	String kRootTypeAutomation = "AUTOMATION";
	/**
	 * kRootTypeSchedule has the same literal, SCHEDULE, as kKeywordSchedule in the schedule group.
	 */
	String kRootTypeSchedule = "SCHEDULE";
	String kDependencyTypeTopic = "TOPIC";
	String kDependencyTypeWorkspace = "WORKSPACE";
	String kDependencyTypeSharedResourcePath = "SHAREDRESOURCEPATH";

	// noderun-status and job-status values
	//
	String kRunning = "RUNNING";
	String kQueued = "QUEUED";
	String kSuccess = "SUCCESS";
	String kFailed = "FAILED";
	String kCompleted = "COMPLETED";
	String kPulled = "PULLED";
	/**
	 * kQueuedOrPulled is its own literal and is not built from kQueued or kPulled, so nothing in
	 * this interface makes it match either of those strings.
	 */
	String kQueuedOrPulled = "QUEUED_OR_PULLED";

	// Item types
	//
	String kAutomations = "AUTOMATIONS";
	String kWorkspaceSubscriptions = "WORKSPACE_SUBSCRIPTIONS";
	String kSchedules = "SCHEDULES";
	String kServerApps = "SERVER_APPS";

	/**
	 * Declaration order fixes ordinal() and compareTo, so inserting or reordering constants
	 * changes those results. valueOf accepts only these exact upper-case names and throws
	 * IllegalArgumentException for any other string.
	 */
	public enum FMEServerJobStatus {
		SUBMITTED,
		QUEUED,
		DELAYED,
		PAUSED,
		IN_PROCESS,
		DELETED,
		ABORTED,
		SUCCESS,
		FME_FAILURE,
		JOB_FAILURE,
		PULLED;

		/**
		 * Returns true only for SUCCESS, ABORTED, FME_FAILURE and JOB_FAILURE. DELETED and PULLED
		 * return false, just like SUBMITTED or IN_PROCESS, so any new status meant to count as
		 * finished has to be added to this chain explicitly. For example, QUEUED.isFinished() is
		 * false and JOB_FAILURE.isFinished() is true.
		 */
		public boolean isFinished() {
			return this == SUCCESS ||
					this == ABORTED ||
					this == FME_FAILURE ||
					this == JOB_FAILURE;
		}
	}
}
