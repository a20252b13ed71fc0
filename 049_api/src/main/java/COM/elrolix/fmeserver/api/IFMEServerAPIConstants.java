/*
 * Holds the string constants for keyword keys, their allowed values, categories,
 * dependency-analysis root and dependency types, job sections, app filters and product types. It
 * also holds a job-status enum whose two predicates sort each status into finished or failed. As
 * interface fields these are implicitly public static final, and any class that implements the
 * interface can use them by simple name. Several constants in different groups share the same
 * text, such as "SUCCESS", "FAILED", "CATEGORY", "SCHEDULE", "WORKSPACE", "AUTOMATION", "TRUE" and
 * "FALSE". Code that gets back only the string cannot tell which constant produced it.
 */
package COM.elrolix.fmeserver.api;

/*
 * An interface holding various constants for the API
 */
public interface IFMEServerAPIConstants {
    /** Keyword and the allowed values */
    public static final String kKeywordNodeFilter                       = "NODE_FILTER";
    public static final String kKeywordEnableFilter                     = "ENABLE_FILTER";
    public static final String kKeywordWorkspaceName                    = "WORKSPACE_NAME";
    public static final String kKeywordChannelReadBufferSize            = "CHANNEL_READ_BUFFER_SIZE";
    public static final String kKeywordClientID                         = "CLIENT_ID";
    public static final String kKeywordClientLocale                     = "CLIENT_LOCALE";
    public static final String kKeywordPortPool                         = "FME_SERVER_PORT_POOL";
    public static final String kKeywordLoginSysEvent                    = "LOGIN_SYS_EVENT";

    /**
     * "ALL", "ENABLED" and "DISABLED" are the values grouped with the filter keywords just above,
     * under the block's Keyword-and-allowed-values heading.
     */
    public static final String kValueAll                                = "ALL";
    public static final String kValueEnabled                            = "ENABLED";
    public static final String kValueDisabled                           = "DISABLED";
    public static final String kValueRegistered                         = "REGISTERED";
    /**
     * Same text as kSuccess and kFailed in the job-section group, so a plain string comparison
     * treats these pairs as equal.
     */
    public static final String kValueSuccess                            = "SUCCESS";
    public static final String kValueFailed                             = "FAILED";

    /**
     * The Category constants are a separate naming group from the Keyword constants; their texts
     * carry no KEYWORD_ prefix.
     */
    public static final String kCategoryKeywordSuffix                   = "KEYWORD_SUFFIX";
    public static final String kCategoryMetafileParameter               = "METAFILE_PARAMETER";
    public static final String kCategoryDatasetType                     = "DATASET_TYPE";
    public static final String kCategoryFanoutGroup                     = "FANOUT_GROUP";
    public static final String kCategoryDefaultDatasetPath              = "DEFAULT_DATASET_PATH";
    public static final String kCategoryDefaultOverride                 = "DEFAULT_OVERRIDE";
    public static final String kCategoryDatasetDescription              = "DATASET_DESCRIPTION";


    /**
     * Every job filter key's text starts with JOB_, so these keys stay distinct from the generic
     * LIMIT, IDS and MAX_AGE_SECONDS keys further down.
     */
    public static final String kKeywordJobLimit                         = "JOB_LIMIT";
    public static final String kKeywordJobSort                          = "JOB_SORT";
    public static final String kKeywordJobIDs                           = "JOB_IDS";
    public static final String kKeywordJobCategory                      = "JOB_CATEGORY";
    /**
     * Minimum and maximum are separate keys, so a range is given as two map entries.
     */
    public static final String kKeywordJobIDMin                         = "JOB_ID_MIN";
    public static final String kKeywordJobIDMax                         = "JOB_ID_MAX";
    /**
     * The key's own text states the unit as seconds.
     */
    public static final String kKeywordJobMaxAgeSeconds                 = "JOB_MAX_AGE_SECONDS";
    public static final String kKeywordJobUser                          = "JOB_USER";
    public static final String kKeywordJobUserID                        = "JOB_USER_ID";
    public static final String kKeywordJobExcludePubParams              = "JOB_EXCLUDE_PUB_PARAMS";
    public static final String kKeywordJobStatus                        = "JOB_STATUS";
    public static final String kKeywordJobEngine                        = "JOB_ENGINE";
    public static final String kKeywordJobRepository                    = "JOB_REPOSITORY";
    public static final String kKeywordJobWorkspace                     = "JOB_WORKSPACE";
    public static final String kKeywordJobSourceType                    = "JOB_SOURCE_TYPE";
    public static final String kKeywordJobSourceName                    = "JOB_SOURCE_NAME";
    public static final String kKeywordJobSourceID                      = "JOB_SOURCE_ID";
    public static final String kKeywordEngineMaxQueuedNotifyRequests    = "ENGINE_MAX_QUEUED_NOTIFY_REQUESTS";

    public static final String kKeywordSchedule                         = "SCHEDULE";
    public static final String kKeywordScheduleCategory                 = "SCHEDULE_CATEGORY";
    public static final String kKeywordScheduleOwner                    = "SCHEDULE_OWNER";
    public static final String kKeywordScheduleIncludeAutomations       = "SCHEDULE_INCLUDE_AUTOMATIONS";
    /**
     * The stored text, SCHEDULE_EXCLUDE_TRANSFORMATION_REQ, is longer than the constant name
     * suggests, so use the constant rather than a string built from the name.
     */
    public static final String kKeywordScheduleExcludeRequest           = "SCHEDULE_EXCLUDE_TRANSFORMATION_REQ";
    public static final String kKeywordScheduleSort                     = "SCHEDULE_SORT";

    public static final String kKeywordLogMaxAgeSeconds                 = "LOG_MAX_AGE_SECONDS";
    public static final String kKeywordUserAccountLimit                 = "USERACCOUNT_LIMIT";
    public static final String kKeywordUserRoleLimit                    = "USERROLE_LIMIT";
    public static final String kKeywordApplicationResourceCategoryLimit = "APPRESCATEGORY_LIMIT";
    public static final String kKeywordUserTokenLimit                   = "USERTOKEN_LIMIT";
    public static final String kKeywordUserTokenType                    = "USERTOKEN_TYPE";
    public static final String kKeywordUserTokenExpired                 = "USERTOKEN_EXPIRED";
    /**
     * Expired state is passed as the strings "TRUE" and "FALSE", not as booleans.
     * kValueProjectIncludeItems and kValueProjectNotIncludeItems use the same two strings.
     */
    public static final String kValueUserTokenExpired                   = "TRUE";
    public static final String kValueUserTokenNotExpired               = "FALSE";
    public static final String kKeywordUserTokenSort                    = "USERTOKEN_SORT";
    /**
     * "CATEGORY" is also the text of kValueCategoryPermission, so this key and that
     * permission-type value compare equal.
     */
    public static final String kKeywordApplicationResourceCategory      = "CATEGORY";
    public static final String kKeywordApplicationResourceRole          = "ROLE";
    public static final String kKeywordApplicationResourceName          = "RESOURCE_NAME";
    public static final String kKeywordUser                             = "USER";
    public static final String kKeywordResourcePaths                    = "RESOURCE_PATHS";
    public static final String kKeywordPubParmNameHost                  = "PUBLISHED_PARAMETER_NAME_HOST";
    public static final String kKeywordPubParmNamePort                  = "PUBLISHED_PARAMETER_NAME_PORT";
    public static final String kKeywordClientAddress                    = "CLIENT_ADDRESS";
    public static final String kKeywordTaskLimit                        = "TASK_LIMIT";
    public static final String kKeywordTaskCategoryLimit                = "TASK_CATEGORY_LIMIT";
    public static final String kKeywordPermissionType                   = "PERMISSION_TYPE";
    /**
     * These two strings are the values grouped with kKeywordPermissionType just above.
     */
    public static final String kValueCategoryPermission                 = "CATEGORY";
    public static final String kValueResourcePermission                 = "RESOURCE";
    public static final String kKeywordSessionPropIsAlive               = "SESSION_PROP_ISALIVE";
    public static final String kKeywordSessionPropBuildVersion          = "SESSION_PROP_SERVERBUILDVERSION";
    public static final String kKeywordSessionPropLocale                = "SESSION_PROP_SERVERLOCALE";
    public static final String kKeywordSessionPropClientLocale          = "SESSION_PROP_CIENTLOCALE";
    public static final String kKeywordSessionPropPorts                 = "SESSION_PROP_PORTS";
    public static final String kKeywordItemType                         = "ITEM_TYPE";
    /**
     * Unlike the scoped keys, these four carry no domain prefix in their text.
     */
    public static final String kKeywordIDs                              = "IDS";
    public static final String kKeywordLimit                            = "LIMIT";
    public static final String kKeywordMaxAgeSeconds                    = "MAX_AGE_SECONDS";
    public static final String kKeywordFilterName                       = "FILTER_NAME";

    /**
     * Each limit key is scoped by its prefix, such as TOPIC_, CONFIG_ or REPOSITORY_, so a limit
     * for one listing does not collide with another in the same map.
     */
    public static final String kKeywordTopicLimit                       = "TOPIC_LIMIT";
    public static final String kKeywordConfigLimit                      = "CONFIG_LIMIT";
    public static final String kKeywordSubscriberLimit                  = "SUBSCRIBER_LIMIT";
    public static final String kKeywordPublisherLimit                   = "PUBLISHER_LIMIT";
    public static final String kKeywordPublisherConfigLimit             = "PUBLISHER_CONFIG_LIMIT";
    public static final String kKeywordSharedResourceLimit              = "SHAREDRESOURCE_LIMIT";
    public static final String kKeywordRepositoryLimit                  = "REPOSITORY_LIMIT";
    public static final String kKeywordItemSummaryLimit                 = "ITEMSUMMARY_LIMIT";

    public static final String kKeywordProjectLimit                     = "PROJECT_LIMIT";
    public static final String kKeywordProjectIncludeItems              = "PROJECT_INCLUDE_ITEMS";
    /**
     * Same "TRUE"/"FALSE" texts as the user-token expired values.
     */
    public static final String kValueProjectIncludeItems                = "TRUE";
    public static final String kValueProjectNotIncludeItems             = "FALSE";

    public static final String kKeywordSsoAuthData                      = "SSO_AUTH_DATA";

    public static final String kKeywordCommitLimit                      = "COMMIT_LIMIT";
    public static final String kKeywordCommitRepository                 = "COMMIT_REPOSITORY";
    public static final String kKeywordCommitRepositoryItem             = "COMMIT_REPOSITORY_ITEM";
    public static final String kKeywordMigTaskUser                      = "MIG_TASK_USER";
    public static final String kKeywordMigTaskContentType               = "MIG_TASK_CONTENT_TYPE";

    /**
     * "PUBLISHED" and "PRIVATE" are the two parameter visibility keys.
     */
    public static final String kKeywordPublishedParameter               = "PUBLISHED";
    public static final String kKeywordPrivateParameter                 = "PRIVATE";

    /**
     * The texts REST_SERVICE and DV_SERVICE are shorter than the constant names.
     */
    public static final String kKeywordSubSectionREST                   = "REST_SERVICE";
    public static final String kKeywordSubSectionDataVirtualization     = "DV_SERVICE";


    /** Types of Root Item for performing dependency analysis */

    public static final String kRootTypeAutomation              = "AUTOMATION";
    /**
     * "SCHEDULE" is also the text of kKeywordSchedule, and kRootTypeAutomation matches
     * kDependencyTypeAutomation.
     */
    public static final String kRootTypeSchedule                = "SCHEDULE";
    public static final String kRootTypeApp                     = "APP";
    public static final String kRootTypeAppSuite                = "APPSUITE";
    /**
     * Root types use APP-first texts, "APPAUTOMATION" and "APPAR". The dependency types for
     * similar names use "AUTOMATIONAPP" and "ARAPP", so the two groups' strings are not
     * interchangeable.
     */
    public static final String kRootTypeAppAutomation           = "APPAUTOMATION";
    public static final String kRootTypeAppAR                   = "APPAR";
    public static final String kRootTypeStream                  = "STREAM";
    /**
     * "WORKSPACE" is shared with kDependencyTypeWorkspace and kKeywordWorkspaceName's value is
     * different, so only the root and dependency workspace constants compare equal.
     */
    public static final String kRootTypeWorkspace               = "WORKSPACE";

    /** Types of dependency in dependency analysis */

    public static final String kDependencyTypeTopic                     = "TOPIC";
    public static final String kDependencyTypeWorkspace                 = "WORKSPACE";
    public static final String kDependencyTypeSharedResourcePath        = "SHAREDRESOURCEPATH";
    public static final String kDependencyTypeUserAccount               = "USERACCOUNT";
    public static final String kDependencyTypeUserToken                 = "USERTOKEN";
    public static final String kDependencyTypeServerApp                 = "SERVERAPP";
    public static final String kDependencyTypeAutomation                = "AUTOMATION";
    /**
     * The text "AUTOMATIONAPP" reverses the word order of the root type "APPAUTOMATION".
     */
    public static final String kDependencyTypeServerAutomationApp       = "AUTOMATIONAPP";
    public static final String kDependencyTypeServerARApp               = "ARAPP";
    public static final String kDependencyTypeConnection                = "CONNECTION";
    public static final String kDependencyTypePackage                   = "PACKAGE";
    public static final String kDependencyTypeDeploymentParameter       = "DEPLOYMENTPARAMETER";

    /** Job Sections */

    public static final String kRunning                = "RUNNING";
    public static final String kQueued                 = "QUEUED";
    public static final String kSuccess                = "SUCCESS";
    public static final String kFailed                 = "FAILED";
    /**
     * "COMPLETED" has no single matching enum constant below; the enum groups SUCCESS and the
     * three failure states as finished.
     */
    public static final String kCompleted              = "COMPLETED";
    public static final String kPulled                 = "PULLED";
    /* get queued or pulled jobs */
    public static final String kQueuedOrPulled         = "QUEUED_OR_PULLED";
    /**
     * "CANCELLED" is a section string with no enum constant of that name; the enum has ABORTED
     * instead.
     */
    public static final String kCancelled              = "CANCELLED";

    /** AppManager Filtering */

    public static final String kAutomations            = "AUTOMATIONS";
    public static final String kWorkspaceSubscriptions = "WORKSPACE_SUBSCRIPTIONS";
    public static final String kSchedules              = "SCHEDULES";
    /**
     * The constant name says WorkspaceApps but the text is "SERVER_APPS", so match on the
     * constant, not on a string built from the name.
     */
    public static final String kWorkspaceApps          = "SERVER_APPS";
    public static final String kAutomationApps         = "AUTOMATION_APPS";
    public static final String kARApps                 = "AR_APPS";
    public static final String kStreams                = "STREAMS";
    /**
     * "NONE" sits in the same group as the filter names, as a value apart from the listed item
     * kinds.
     */
    public static final String kNone                   = "NONE";

    /** FlowProject Product Types */

    public static final String kFMEFlow                = "FMESERVER";
    public static final String kDataVirtualization     = "DATA_VIRTUALIZATION";


    /**
     * Declaration order fixes each constant's ordinal(), so adding a status mid-list shifts the
     * ordinal of every later one.
     */
    public static enum FMEServerJobStatus {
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
         * Finished means SUCCESS or any failed status. For example, JOB_FAILURE is not SUCCESS but
         * isFailed returns true, so the result is true. PULLED, PAUSED, DELETED and the queue
         * states all return false.
         */
        public boolean isFinished() {
            return this == SUCCESS || isFailed();
        }

        /**
         * Exactly three statuses count as failed: ABORTED, FME_FAILURE and JOB_FAILURE. DELETED
         * returns false here and therefore also from isFinished.
         */
        public boolean isFailed() {
            return this == ABORTED || this == FME_FAILURE || this == JOB_FAILURE;
        }

    }



}
