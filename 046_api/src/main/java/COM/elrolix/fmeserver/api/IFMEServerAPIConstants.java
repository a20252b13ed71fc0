package COM.elrolix.fmeserver.api;

/**
 * A list of constants relevant to or used in the FME Server SOAP Web Service API.
 */
public interface IFMEServerAPIConstants
{
	// ============================================================
	// Keywords:
	// ============================================================
	/**
	 * Used for filtering search.  The node filter consists of a regex expression of the node address.
	 * <p>
	 * Default: undefined/none.
	 * <p>
	 * Used by:
	 * {@link FMEServerSession#getEngines}
	 */
	public static final String kKeywordNodeFilter = "NODE_FILTER"; //$NON-NLS-1$

	/**
	 * Used for filtering search.  
	 * <p>
	 * Value may be: {@link #kValueAll}, {@link #kValueEnabled}, or {@link #kValueDisabled}
	 * <p>
	 * Default: {@link #kValueEnabled}
	 * <p>
	 * Used by:
	 * {@link FMEServerSession#getEngines}
	 */
	public static final String kKeywordEnableFilter = "ENABLE_FILTER"; //$NON-NLS-1$

	/**
	 * Used for filtering search.
	 * <p>
	 * Value should be a string to indicate the workspace name to search on.  
	 * <p>
	 * If paired with {@link #kKeywordEnableFilter} with a value of {@link #kValueRegistered} then it will
	 * return a list of workspaces that are registered on an engine node. 
	 * <p>
	 * Default: Undefined.
	 * <p>
	 * Used by:
	 * {@link FMEServerSession#getLog}
	 * {@link FMEServerSession#getJobs}
	 * {@link FMEServerSession#getEngines}
	 */
	public static final String kKeywordWorkspaceName = "WORKSPACE_NAME"; //$NON-NLS-1$
	
	/**
	 * The SOAP response buffer size.  (Advanced settings) 
	 * <p>
	 * Default: 8192
	 */
	public static final String kKeywordChannelReadBufferSize = "CHANNEL_READ_BUFFER_SIZE"; //$NON-NLS-1$
	
	/**
	 * The FME Server job submission client id.  (Advanced settings)
	 * <p>
	 * Default: FMEServerJobSubmitterAPI
	 */
	public static final String kKeywordClientID = "CLIENT_ID"; //$NON-NLS-1$
	
	/**
	 * The FME Server job submission client locale.  (Advanced settings)
	 * <p>
	 * Default: English
	 */
	public static final String kKeywordClientLocale = "CLIENT_LOCALE"; //$NON-NLS-1$
	
	/**
	 * Used to create a pool of allowable port numbers to use invoking each FME Engine
	 * Used by:
	 * {@link FMEServerSessionFactory#initSessionProperties} 
	 */
	public static final String kKeywordPortPool = "FME_SERVER_PORT_POOL"; //$NON-NLS-1$
	
	/**
	 * Used internally
	 */
	public static final String kKeywordLoginSysEvent = "LOGIN_SYS_EVENT"; //$NON-NLS-1$
	
	// ============================================================
	// Keyword values:
	// ============================================================
	
	/**
	 * Used with {@link #kKeywordEnableFilter} to return engines that
	 * match all entries.
	 */
	public static final String kValueAll = "ALL"; //$NON-NLS-1$
	
	/**
	 * Used with {@link #kKeywordEnableFilter} to return engines that are
	 * enabled.
	 */
	public static final String kValueEnabled = "ENABLED"; //$NON-NLS-1$
	
	/**
	 * Used with {@link #kKeywordEnableFilter} to return engines that are
	 * disabled.
	 */
	public static final String kValueDisabled = "DISABLED"; //$NON-NLS-1$

	/**
	 * Used with {@link #kKeywordEnableFilter} to return engines that are
	 * enabled and have a registered workspace.

	 * Typically you should use this keyword with a workspace name.  (See {@link #kKeywordWorkspaceName}.
	 */
	public static final String kValueRegistered = "REGISTERED"; //$NON-NLS-1$

	/**
	 * Used with {@link #kKeywordJobStatus} to return the status that all your requests completed successfully.
	 */
	public static final String kValueSuccess = "SUCCESS"; //$NON-NLS-1$

	/**
	 * Used with {@link #kKeywordJobStatus} to return the status that all your requests completed unsuccessfully.
	 */
	public static final String kValueFailed = "FAILED"; //$NON-NLS-1$
	
	// ============================================================
	// Note in order to work with metafiles following keywords must
	// update DTDVersionUtils.validKeywordinMetaFile()
	// ============================================================
	
	/**
     * The <b>kCategoryKeywordSuffix</b> category identifier.
	 * Used for keyword categories including any user-generated keywords.
     */
    public static final String kCategoryKeywordSuffix      = "KEYWORD_SUFFIX"; //$NON-NLS-1$
	
    /**
     * The <b>kCategoryMetafileParameter</b> category identifier.
     */
    public static final String kCategoryMetafileParameter  = "METAFILE_PARAMETER"; //$NON-NLS-1$
    
    /**
     * The <b>kCategoryDatasetType</b> category identifier.
     */
    public static final String kCategoryDatasetType        = "DATASET_TYPE"; //$NON-NLS-1$
    
    /**
     * The <b>kCategoryFanoutGroup</b> category identifier.
     */
    public static final String kCategoryFanoutGroup        = "FANOUT_GROUP"; //$NON-NLS-1$
    
    /**
     * The <b>kCategoryDefaultDatasetPath</b> category identifier.
     */
    public static final String kCategoryDefaultDatasetPath	= "DEFAULT_DATASET_PATH"; //$NON-NLS-1$
    
    /**
     * The <b>kCategoryDefaultOverride</b> category identifier.
     */
    public static final String kCategoryDefaultOverride	  = "DEFAULT_OVERRIDE"; //$NON-NLS-1$

    /**
     * The <b>kCategoryDatasetDescription</b> category identifier.
     */
    public static final String kCategoryDatasetDescription  = "DATASET_DESCRIPTION"; //$NON-NLS-1$
    
	// ============================================================
	// Keywords for JobHelper methods
	// ============================================================
    
    /**
	 * Used for fetching Jobs.
	 * <p>Value should be a string to specify  the number of jobs you would like to receive.</p> 
     * Used by:
     * {@link FMEServerSession#getJobs}
	 */
    public static final String kKeywordJobLimit = "JOB_LIMIT"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Jobs.
	 * <p>
     * Used by:
     * {@link FMEServerSession#getJobs}
     * <p>
     * Value should be a string to filter the jobs list by.
	 */
    public static final String kKeywordJobSort = "JOB_SORT"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Jobs.
	 * <p>Value should be a list of strings specifying the jobs ids you would like to receive.</p> 
	 * Used by:
	 * {@link FMEServerSession#getJobs}
	 */
    public static final String kKeywordJobIDs = "JOB_IDS"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Jobs.
	 * <p>
	 * Sets the job category used when searching for jobs
	 * <p>Value should be a strings category name.</p> 
	 * Used by:
	 * {@link FMEServerSession#getJobs}
	 */
    public static final String kKeywordJobCategory = "JOB_CATEGORY"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Jobs.
	 * <p>Value should be a string to search for jobs above the specified minimum job ID.</p> 
	 * Used by:
	 * {@link FMEServerSession#getJobs}
	 */
    public static final String kKeywordJobIDMin = "JOB_ID_MIN"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Jobs.
	 * <p>Value should be a string to search for jobs below the specified maximum job ID.</p> 
	 * Used by:
	 * {@link FMEServerSession#getJobs}
	 */
    public static final String kKeywordJobIDMax = "JOB_ID_MAX"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Jobs.
	 * <p>Value should be a long to specify the oldest age of a job.</p> 
	 * Used by:
	 * {@link FMEServerSession#getJobs}
	 */
    public static final String kKeywordJobMaxAgeSeconds = "JOB_MAX_AGE_SECONDS"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Jobs.
	 * <p>Value should be a string to search for jobs submitted by a certain user.</p> 
	 * Used by:
	 * {@link FMEServerSessionFactoryTestCase#getJobs}
	 */
    public static final String kKeywordJobUser = "JOB_USER"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Jobs.
	 * <p>Value should be a string to indicate if a job located in a category should include published parameters.</p> 
	 * Used by:
	 * {@link FMEServerSessionFactoryTestCase#getJobs}
	 */
    public static final String kKeywordJobExcludePubParams = "JOB_EXCLUDE_PUB_PARAMS"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Jobs.
	 * <p>Filter jobs returned based on job status.  Valid values are "RUNNING", "QUEUED," "SUCCESS", and "FAILED".</p>
	 * <p>When passing more than one value then you should use a space to separate values.</p>
	 * Example: "RUNNING QUEUED" 
	 * <p>Used by:
	 * {@link FMEServerSessionFactoryTestCase#getJobs}
	 */
    public static final String kKeywordJobStatus = "JOB_STATUS"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Jobs.
	 * <p>Value should be a string specifying FME engine that will be used to process the job</p>
	 * Used by:
	 * {@link FMEServerSessionFactoryTestCase#getJobs}
	 */
    public static final String kKeywordJobEngine = "JOB_ENGINE"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Jobs.
	 * <p>Value should be a string specifying repository name that will be used to process the job</p>
	 * Used by:
	 * {@link FMEServerSessionFactoryTestCase#getJobs}
	 */
    public static final String kKeywordJobRepository = "JOB_REPOSITORY"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Jobs.
	 * <p>Value should be a string specifying workspace name that will be used to process the job</p>
	 * Used by:
	 * {@link FMEServerSessionFactoryTestCase#getJobs}
	 */
    public static final String kKeywordJobWorkspace = "JOB_WORKSPACE"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Jobs.
	 * <p>Value should be a string specifying the type of source the job originates from.</p>
	 * Used by:
	 * {@link FMEServerSessionFactoryTestCase#getJobs}
	 */
    public static final String kKeywordJobSourceType = "JOB_SOURCE_TYPE"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Jobs.
	 * <p>Value should be a string specifying the IDs for the job source.</p>
	 * Used by:
	 * {@link FMEServerSessionFactoryTestCase#getJobs}
	 */
    public static final String kKeywordJobSourceID = "JOB_SOURCE_ID"; //$NON-NLS-1$
    
	// ============================================================
	// Keywords for Schedules helper methods
	// ============================================================
    
    /**
	 * Used for fetching Schedules
	 * <p>Value should be a string containing Schedule category if any</p>
	 * used by {@link FMEServerSession#getSchedules} and {@link FMEServerSession#getSchedule}
	 */
    public static final String kKeywordSchedule = "SCHEDULE"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Schedules
	 * <p>Value should be a string containing Schedule category if any</p>
	 * used by {@link FMEServerSession#getSchedules} and {@link FMEServerSession#getSchedule}
	 */
    public static final String kKeywordScheduleCategory = "SCHEDULE_CATEGORY"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Schedules
	 * <p>Value should be a string containing the Schedule Owner name if any</p>
	 * used by {@link FMEServerSession#getSchedules} and {@link FMEServerSession#getSchedule}
	 */
    public static final String kKeywordScheduleOwner = "SCHEDULE_OWNER"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Schedules
	 * <p>Value should be a string indicating whether Schedules contained in automations should be included</p>
	 * used by {@link FMEServerSession#getSchedules}
	 */
    public static final String kKeywordScheduleIncludeAutomations = "SCHEDULE_INCLUDE_AUTOMATIONS"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Schedules
	 * <p>Value should be a string indicating whether Schedules that are not transformation requests should
	 * be excluded from the returned list</p>
	 * used by {@link FMEServerSession#getSchedules}.
	 */
    public static final String kKeywordScheduleExcludeRequest = "SCHEDULE_EXCLUDE_TRANSFORMATION_REQ"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Schedules
	 * <p>Value should be a string to sort the list of Schedules</p>
     * used by {@link FMEServerSession#getSchedules}
     */
    public static final String kKeywordScheduleSort = "SCHEDULE_SORT"; //$NON-NLS-1$
    
    /**
     * Keywords that can be used for getting logs:
     * {@link FMEServerSession#getLog}
     *
     * NOTE: you may also use the {@link #kKeywordJobSourceType}, {@link #kKeywordJobSourceID} together
     */

    /**
	 * Used for fetching logs
	 * <p>Value should be a string specifying a time in seconds</p>
	 * Used by {@link FMEServerSession#getLog}
	 */
    public static final String kKeywordLogMaxAgeSeconds = "LOG_MAX_AGE_SECONDS"; //$NON-NLS-1$
	
    // ============================================================
	// Keywords for access control helper methods
	// ============================================================
    
    //Keywords for user methods:
    /**
     * <p>Value should be a string specifying the maximum number of user accounts returned</p>
     * Used by:
     * {@link FMEServerSession#getUserAccounts}
     */
    public static final String kKeywordUserAccountLimit = "USERACCOUNT_LIMIT"; //$NON-NLS-1$
    
    /**
     * <p>Value should be a string specifying the maximum number of roles returned</p>
     * Used by:
     * {@link FMEServerSession#getUserRoles}
     */
    public static final String kKeywordUserRoleLimit = "USERROLE_LIMIT"; //$NON-NLS-1$
    
    //Keywords for application resource categories:
    /**
     * <p>Value should be a string specifying the maximum number of web application resource categories returned</p>
     * Used by:
     * {@link FMEServerSession#getWebApplicationResourceCategories}
     */
    public static final String kKeywordApplicationResourceCategoryLimit = "APPRESCATEGORY_LIMIT"; //$NON-NLS-1$
    
    /**
     * <p>Value should be a string specifying the maximum number of user tokens returned</p>
     * Used by:
     * {@link FMEServerSession#getUserTokens}
     */
    public static final String kKeywordUserTokenLimit = "USERTOKEN_LIMIT"; //$NON-NLS-1$
    
    /**
     * <p>Value should be a string specifying the token types you would like to select.</p>
     * Example: "AUTO_PUSH_TOKEN" for token type value of auto push token
     * Used by:
     * {@link FMEServerSession#getUserTokens}
     */
    public static final String kKeywordUserTokenType = "USERTOKEN_TYPE"; //$NON-NLS-1$
    
    /**
     * <p>Value should be {@link #kValueUserTokenExpired} or {@link #kValueUserTokenNotExpired}
     * to select user tokens by whether they have expired.</p>
     */
    public static final String kKeywordUserTokenExpired = "USERTOKEN_EXPIRED"; //$NON-NLS-1$
    
    /**
     * <b>{@value}</b> should be combined with {@link #kKeywordUserTokenExpired} to select a list of expired user tokens
     */
    public static final String kValueUserTokenExpired = "TRUE"; //$NON-NLS-1$
    
    /**
     * <b>{@value}</b> should be combined with {@link #kKeywordUserTokenExpired} to select a list of non-expired user tokens
     */
    public static final String kValueUserTokenNotExpired = "FALSE"; //$NON-NLS-1$
    
    /**
     * <p>Value should be a string to sort the list of user tokens with.</p>
     * Used by:
     * {@link FMEServerSession#getUserTokens}
     */
    public static final String kKeywordUserTokenSort = "USERTOKEN_SORT"; //$NON-NLS-1$
    
    /**
	 * Used for Application Resources:
	 * <p>Value should be a string indicating which category the permission should be associated with</p>
	 * Used by:
	 * {@link FMEServerSession#getRolePermissions}
	 * {@link FMEServerSession#getRoleResourcePermissions}
	 * {@link FMEServerSession#getRoleCategoryPermissions}
	 * {@link FMEServerSession#getEffectiveUserPermissions}
	 * {@link FMEServerSession#addRolePermission}
	 * {@link FMEServerSession#removeRolePermission}
	 */
	public static final String kKeywordApplicationResourceCategory = "CATEGORY"; //$NON-NLS-1$
	
	/**
	 * Used for Application Resources:
	 * <p>Value should be a string indicating the name of the role</p>
	 * Used by:
	 * {@link FMEServerSession#getRolePermissions}
	 * {@link FMEServerSession#getRoleResourcePermissions}
	 * {@link FMEServerSession#getRoleCategoryPermissions}
	 * {@link FMEServerSession#getEffectiveUserPermissions}
	 * {@link FMEServerSession#addRolePermission}
	 * {@link FMEServerSession#removeRolePermission}
	 */
	public static final String kKeywordApplicationResourceRole = "ROLE"; //$NON-NLS-1$
	
	/**
	 * Used for Application Resources:
	 * <p>Value should be a string indicating the name of the resource</p>
	 * Used by:
	 * {@link FMEServerSession#getRolePermissions}
	 * {@link FMEServerSession#getRoleResourcePermissions}
	 * {@link FMEServerSession#getRoleCategoryPermissions}
	 * {@link FMEServerSession#getEffectiveUserPermissions}
	 * {@link FMEServerSession#addRolePermission}
	 * {@link FMEServerSession#removeRolePermission}
	 */
	public static final String kKeywordApplicationResourceName = "RESOURCE_NAME"; //$NON-NLS-1$
	
	/**
	 * Used for Effective User Permissions helper method:
	 * <p>Value should be a string indicating the user's name whom you would like to get their effective permissions for</p>
	 * Used
	 * {@link FMEServerSession#getEffectiveUserPermissions}
	 */
	public static final String kKeywordUser = "USER"; //$NON-NLS-1$
	
	/**
	 * Used for Effective User Permissions helper method:
	 * <p>Value should be a string indicating of the LDAP server that will be used to determine the role of the user.  (enterprise only)</p>
	 * Used
	 * {@link FMEServerSession#getEffectiveUserPermissions}
	 */
	public static final String kReqKeyLdapServerName = "ldapServerName"; //$NON-NLS-1$
	
	// ============================================================
	// Keywords for job submission helper methods
	// ============================================================
	
	/**
	 * Required
	 * Used for job submission methods:
	 * <p> Must be a list of strings specifying the path of the workspace you are submitting to run.</p> 
	 * Used by:
	 * {@link FMEServerSession#submitJob}
	 */
	public static final String kKeywordResourcePaths = "RESOURCE_PATHS"; //$NON-NLS-1$
	
	/**
	 * Required
	 * Used for job submission with published parameter
	 * <p>Name of the published parameter to the FME Engine node.  The value is the name used in the workspace 
	 * to identify the published parameter. </p> 
	 * Used by:
	 * {@link FMEServerSession#submitJob}
	 */
	public static final String kKeywordPubParmNameHost = "PUBLISHED_PARAMETER_NAME_HOST"; //$NON-NLS-1$
	
	/**
	 * Required
	 * Used for job submission with published parameter
	 * <p>Name of the published parameter to the FME Engine node.  The value is the name used in the workspace 
	 * to identify the published parameter. </p> 
	 * Used by:
	 * {@link FMEServerSession#submitJob}
	 */
	public static final String kKeywordPubParmNamePort = "PUBLISHED_PARAMETER_NAME_PORT"; //$NON-NLS-1$
	
	/**
     * Required
	 * <p>The Workspace User line that the web site uses.  The suffix should be identical to the one defined in the web.xml site of the server and the
	 * associated Windows Registry Key. </p>
     */
    public static final String kKeywordClientAddress = "CLIENT_ADDRESS"; //$NON-NLS-1$
	
	// ============================================================
	// Keywords for task helper methods
	// ============================================================
	
	/**
	 * <p>Value should be a string specifying the maximum number of tasks returned</p>
	 */
	public static final String kKeywordTaskLimit = "TASK_LIMIT"; //$NON-NLS-1$
	
	/**
	 * <p>Value should be a string specifying the maximum number of task categories returned</p>
	 */
	public static final String kKeywordTaskCategoryLimit = "TASK_CATEGORY_LIMIT"; //$NON-NLS-1$
	
	// ============================================================
	// Keywords for permission helper methods
	// ============================================================
	
	/**
	 * Used for filtering permissions.
	 * <p>Value should be a string to filter out a specific type of permission
	 * <p>Value may be: {@link #kValueCategoryPermission} or {@link #kValueResourcePermission}.
	 * Used by:
	 * {@link FMEServerSessionFactoryTestCase#getCategoryPermissions}.
	 */
    public static final String kKeywordPermissionType = "PERMISSION_TYPE"; //$NON-NLS-1$
    
    // ============================================================
	// Keyword values:
	// ============================================================
    /**
     * Used with {@link #kKeywordPermissionType} to return all category permissions
     */
    public static final String kValueCategoryPermission = "CATEGORY"; //$NON-NLS-1$
    
    /**
     * Used with {@link #kKeywordPermissionType} to return all specific resource permission
     */
    public static final String kValueResourcePermission = "RESOURCE"; //$NON-NLS-1$

    // ============================================================
	// Keywords for changing session properties
	// ============================================================
    
    /**
     * Used by;
     * {@link FMEServerSessionFactoryTestCase#getSessionProperties}.
     */
    public static final String kKeywordSessionPropIsAlive = "SESSION_PROP_ISALIVE"; //$NON-NLS-1$
    
    /**
     * Used by;
     * {@link FMEServerSessionFactoryTestCase#getSessionProperties}.
     */
	public static final String kKeywordSessionPropBuildVersion = "SESSION_PROP_SERVERBUILDVERSION"; //$NON-NLS-1$
	
	/**
     * Used by;
     * {@link FMEServerSessionFactoryTestCase#getSessionProperties}.
     */
	public static final String kKeywordSessionPropLocale = "SESSION_PROP_SERVERLOCALE"; //$NON-NLS-1$
	
    /**
     * Used by;
     * {@link FMEServerSessionFactoryTestCase#getSessionProperties}.
     */
	public static final String kKeywordSessionPropClientLocale = "SESSION_PROP_CIENTLOCALE"; //$NON-NLS-1$
	
    /**
     * Used by;
     * {@link FMEServerSessionFactoryTestCase#getSessionProperties}.
     */
	public static final String kKeywordSessionPropPorts = "SESSION_PROP_PORTS"; //$NON-NLS-1$
	
	// ============================================================
	// Keywords for Repositories helper methods
	// ============================================================
	
    /**
     * The type of item the user wants to match their search on
     */
    public static final String kKeywordItemType = "ITEM_TYPE"; //$NON-NLS-1$
    
    /**
     * The version of items
     */
    public static final String kKeywordItemVersion = "ITEM_VERSION"; //$NON-NLS-1$
	
	/**
	 * Used for fetching Repositories.
	 * <p>Value should be a string to specify  the items you would like to receive.</p> 
     * Used by:
     * {@link FMEServerSession#getRepositoryItems}
	 */
    public static final String kKeywordIDs = "IDS"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Repositories.
	 * <p>Value should be a string to specify  the number of repositories you would like to receive.</p> 
     * Used by:
     * {@link FMEServerSession#getRepositories}
	 */
    public static final String kKeywordLimit = "LIMIT"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Repositories.
	 * <p>Value should be a string to specify  the max age of items you would like to receive.</p> 
     * Used by:
     * {@link FMEServerSession#getRepositoryItems}
	 */
    public static final String kKeywordMaxAgeSeconds = "MAX_AGE_SECONDS";  //$NON-NLS-1$
    
    /**
	 * Used for fetching Filesys filters.
	 * <p>Value should be a string to specify  the filenames of the filters you would like to retrieve.</p>
     * Can use wildcard characters such as asterisk and question mark.
     * Used by:
     * {@link FMEServerSession#getFilesysFilters}
	 */
    public static final String kKeywordFilterName = "FILTER_NAME"; //$NON-NLS-1$
    
    // ============================================================
	// Keywords for Topic helper methods
	// ============================================================
    
    /**
	 * Used for fetching Topics
	 * <p>Value should be a string containing the limit on the number of topics you would like to receive.
	 * This limit applies to each type of requested topic structure (i.e. topics, subscribers, publishers, configs)
	 * used by {@link FMEServerSession#getTopics}
	 * <p>
	 * If the caller requests all four type of topic structures (ie: config, topics, subscribers, publishers) and
	 * chooses a limit of 10 topics, up to 40 topics may be returned. It is the caller's responsibility to find any duplicates.
	 */
    public static final String kKeywordTopicLimit = "TOPIC_LIMIT"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Topics
	 * <p>Value should be a string contain the limit on the number of topic configs you would like to receive.</p> 
	 * used by {@link FMEServerSession#getTopics}
	 */
    public static final String kKeywordConfigLimit = "CONFIG_LIMIT"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Topics
	 * <p>Value should be a string containing the limit on the number of topic subscribers you would like to receive.</p> 
	 * used by {@link FMEServerSession#getTopics}
	 */
    public static final String kKeywordSubscriberLimit = "SUBSCRIBER_LIMIT"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Topics
	 * <p>Value should be a string containing the limit on the number of publishers you would like to receive.</p> 
	 * used by {@link FMEServerSession#getTopics}
	 */
    public static final String kKeywordPublisherLimit = "PUBLISHER_LIMIT"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Topics
	 * <p>Value should be a string containing the limit on the number of config (from a publisher) you would like to receive.</p> 
	 * used by {@link FMEServerSession#getTopics}
	 */
    public static final String kKeywordPublisherConfigLimit = "PUBLISHER_CONFIG_LIMIT"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Shared Resources/Database Connections
	 * <p>Value should be a string containing the limit on the number of shared resources you would like to receive.</p> 
	 * used by {@link FMEServerSession#getSharedResources}
	 */
    public static final String kKeywordSharedResourceLimit = "SHAREDRESOURCE_LIMIT"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Repositories
	 * <p>Value should be a string containing the limit on the number of repositories you would like to receive.</p> 
	 * used by {@link FMEServerSession#getRepositories}
	 */
    public static final String kKeywordRepositoryLimit = "REPOSITORY_LIMIT"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Repositories
	 * <p>Value should be a string containing the limit on the number of repository itemsummaries you would like to receive.</p> 
	 * used by {@link FMEServerSession#getRepositoryItems}
	 */
    public static final String kKeywordItemSummaryLimit = "ITEMSUMMARY_LIMIT"; //$NON-NLS-1$

	// ============================================================
	// Keywords for Project helper methods
	// ============================================================
    
    /**
	 * Used for fetching Projects
	 * <p>Value should be a string containing the limit on the number of Projects you would like to receive.</p> 
	 * used by {@link FMEServerSession#getProjects}
	 */
    public static final String kKeywordProjectLimit = "PROJECT_LIMIT"; //$NON-NLS-1$
    
    /**
	 * Used for fetching Projects
	 * <p>Value should be a string containing whether to include items on teh Projects</p> 
	 * used by {@link FMEServerSession#getProjects}
	 */
    public static final String kKeywordProjectIncludeItems = "PROJECT_INCLUDE_ITEMS"; //$NON-NLS-1$
    
    /**
     * Value should be used for {@link #kKeywordProjectIncludeItems} to retrieve projects with its items
     */
    public static final String kValueProjectIncludeItems = "TRUE"; //$NON-NLS-1$
    
    /**
     * Value should be used for {@link #kKeywordProjectIncludeItems} to retrieve only projects (no items)
     */
    public static final String kValueProjectNotIncludeItems = "FALSE"; //$NON-NLS-1$

    /**
	 * Used for fetching Projects
	 * <p>Value should be a string containing the SSO auth data to send to the WorkBench SO App</p> 
	 * used by {@link FMEServerSession#getSsoWorkbenchConnectionInfo}
	 */
	public static final String kKeywordSsoAuthData = "SSO_AUTH_DATA"; //$NON-NLS-1$
	
	// ============================================================
	// Keywords for Repository helper methods
	// ============================================================
	
	/**
	 * Used to mean not limit on a repository item structure
	 */
	public static final String kKeywordCommitLimit = "COMMIT_LIMIT"; //$NON-NLS-1$
	
	/**
	 * Used to indicate the repository name for commit of type REPOSITORY
	 */
	public static final String kKeywordCommitRepository = "COMMIT_REPOSITORY"; //$NON-NLS-1$
	
	/**
	 * Used to indicate the repository name for commit of type REPOSITORYITEM
	 */
	public static final String kKeywordCommitRepositoryItem = "COMMIT_REPOSITORY_ITEM"; //$NON-NLS-1$
	
	/**
	 * Fields of an interface are implicitly public, static and final, and a String literal field
	 * is a compile-time constant. The compiler copies the value into every class that reads it, so
	 * changing a value here only reaches callers that are recompiled.
	 */
	public static final String kKeywordMigTaskUser = "MIG_TASK_USER"; //$NON-NLS-1$
	
	/**
	 * The value keeps the MIG_TASK_ prefix of the field above. The two keywords differ only after
	 * that prefix.
	 */
	public static final String kKeywordMigTaskContentType = "MIG_TASK_CONTENT_TYPE"; //$NON-NLS-1$
	
	/**
	 * The value is the bare word PUBLISHED, without the _PARAMETER part of the field name. Any
	 * text compared against it must use the bare word.
	 */
	public static final String kKeywordPublishedParameter = "PUBLISHED"; //$NON-NLS-1$
	/**
	 * The value is the bare word PRIVATE. It differs from the PUBLISHED value on the line above,
	 * so equals can tell the two apart.
	 */
	public static final String kKeywordPrivateParameter = "PRIVATE"; //$NON-NLS-1$
	
	/**
	 * The value REST_SERVICE is not shared with any other constant in this interface.
	 */
	public static final String kKeywordSubSectionREST = "REST_SERVICE"; //$NON-NLS-1$
	
	/**
	 * Root types used by dependency/usage methods
	 */
	public static final String kRootTypeAutomation = "AUTOMATION"; //$NON-NLS-1$
	
	/**
	 * The value SCHEDULE is identical to kKeywordSchedule. A comparison by equals cannot tell
	 * which constant produced it. A switch listing both constants as case labels would not compile
	 * because of the duplicate label.
	 */
	public static final String kRootTypeSchedule = "SCHEDULE"; //$NON-NLS-1$
	
	/**
	 * The value APP has no SERVER prefix. kServerApps is SERVER_APPS and kDependencyTypeServerApp
	 * is SERVERAPP, so these three strings never match one another.
	 */
	public static final String kRootTypeApp = "APP"; //$NON-NLS-1$
	
	/**
	 * The value APPSUITE has no underscore between its words. It does not start with the APP value
	 * plus an underscore.
	 */
	public static final String kRootTypeAppSuite = "APPSUITE"; //$NON-NLS-1$
	
    /**
     * The value STREAM is singular, while kServerStreams is STREAMS. The two strings are never
     * equal, even though both relate to streams by name.
     */
    public static final String kRootTypeStream = "STREAM"; //$NON-NLS-1$
    
    /**
     * The value WORKSPACE is identical to kDependencyTypeWorkspace. A root type and a dependency
     * type holding this value are indistinguishable by equals. Both constants cannot appear as
     * case labels in one switch.
     */
    public static final String kRootTypeWorkspace = "WORKSPACE"; //$NON-NLS-1$
    
	/**
	 * Dependency types used by dependency/usage methods
	 */
	public static final String kDependencyTypeTopic = "TOPIC"; //$NON-NLS-1$
	
	/**
	 * The value is the same WORKSPACE string as kRootTypeWorkspace. Code that receives it cannot
	 * tell from the string alone whether it names a root or a dependency.
	 */
	public static final String kDependencyTypeWorkspace = "WORKSPACE"; //$NON-NLS-1$
	
	/**
	 * The value SHAREDRESOURCEPATH has no underscores. kKeywordSharedResourceLimit uses
	 * SHAREDRESOURCE_LIMIT, so the two share only the SHAREDRESOURCE prefix.
	 */
	public static final String kDependencyTypeSharedResourcePath = "SHAREDRESOURCEPATH"; //$NON-NLS-1$
	
	/**
	 * The value USERACCOUNT is written without an underscore. The same spelling starts
	 * kKeywordUserAccountLimit, which is USERACCOUNT_LIMIT.
	 */
	public static final String kDependencyTypeUserAccount = "USERACCOUNT"; //$NON-NLS-1$
	
	/**
	 * The value USERTOKEN is written without an underscore. The same spelling starts
	 * kKeywordUserTokenLimit, kKeywordUserTokenType, kKeywordUserTokenExpired and
	 * kKeywordUserTokenSort.
	 */
	public static final String kDependencyTypeUserToken = "USERTOKEN"; //$NON-NLS-1$
	
	/**
	 * The value SERVERAPP is singular with no underscore. It never equals kServerApps, which is
	 * SERVER_APPS, or kRootTypeApp, which is APP.
	 */
	public static final String kDependencyTypeServerApp = "SERVERAPP"; //$NON-NLS-1$
	
	/**
	 * The value CONNECTION is not shared with any other constant in this interface.
	 */
	public static final String kDependencyTypeConnection = "CONNECTION"; //$NON-NLS-1$
	
	/**
	 * Used to indicate job status is running
	 * <br>Can be used with: {@link #kKeywordJobStatus}
	 */
	public static final String kRunning = "RUNNING"; //$NON-NLS-1$
	
	/**
	 * Used to indicate job status is queued
	 * <br>Can be used with: {@link #kKeywordJobStatus}
	 */
	public static final String kQueued = "QUEUED"; //$NON-NLS-1$
	
	/**
	 * Used to indicate job status is success
	 * <br>Can be used with: {@link #kKeywordJobStatus}
	 */
	public static final String kSuccess = "SUCCESS"; //$NON-NLS-1$
	
	/**
	 * Used to indicate job status is failed
	 * <br>Can be used with: {@link #kKeywordJobStatus}
	 */
	public static final String kFailed = "FAILED"; //$NON-NLS-1$
	
	/**
	 * Used to indicate job status is completed
	 * <br>Can be used with: {@link #kKeywordJobStatus}
	 */
	public static final String kCompleted = "COMPLETED"; //$NON-NLS-1$
	
	/**
	 * Used to indicate job status is pulled
	 * <br>Can be used with: {@link #kKeywordJobStatus}
	 */
	public static final String kPulled = "PULLED"; //$NON-NLS-1$
	
	/**
	 * Used to indicate job status is queued or pulled
	 * <br>Can be used with: {@link #kKeywordJobStatus}
	 */
	public static final String kQueuedOrPulled = "QUEUED_OR_PULLED"; //$NON-NLS-1$
	
	/**
	 * Used for filtering the logs by.
	 * <br>Can be used with: {@link #kKeywordJobSourceType}
	 */
	public static final String kCancelled = "CANCELLED"; //$NON-NLS-1$
	
	/**
	 * Used for filtering the logs by.
	 * <br>Can be used with: {@link #kKeywordJobSourceType}
	 */
	public static final String kAutomations = "AUTOMATIONS"; //$NON-NLS-1$
	
	/**
	 * Used for filtering the logs by.
	 * <br>Can be used with: {@link #kKeywordJobSourceType}
	 */
	public static final String kWorkspaceSubscriptions = "WORKSPACE_SUBSCRIPTIONS"; //$NON-NLS-1$
	
	/**
	 * Used for filtering the logs by.
	 * <br>Can be used with: {@link #kKeywordJobSourceType}
	 */
	public static final String kSchedules = "SCHEDULES"; //$NON-NLS-1$
	
	/**
	 * Used for filtering the logs by.
	 * <br>Can be used with: {@link #kKeywordJobSourceType}
	 */
	public static final String kServerApps = "SERVER_APPS"; //$NON-NLS-1$
	
	/**
	 * Used for filtering the logs by.
	 * <br>Can be used with: {@link #kKeywordJobSourceType}
	 */
	public static final String kServerStreams = "STREAMS"; //$NON-NLS-1$
	
	/**
	 * The value NONE is unique among the constants here. Nothing else in this interface refers to
	 * it, so it is not tied to any keyword above.
	 */
	public static final String kNone = "NONE"; //$NON-NLS-1$
	
	/**
	 * FME Server Job status enum.
	 * 
	 */
	public enum FMEServerJobStatus
	{
		/**
		 * 0: The job has been submitted to this instance of FME Server
		 */
		SUBMITTED,
		/**
		 * 1: The job has been submitted to an Engine and is currently queued
		 */
		QUEUED,
		/**
		 * 2: The job has been submitted to an Engine but is currently paused due to a delay flag
		 */
		DELAYED,
		/**
		 * 3: The job has been submitted to an Engine but is currently paused 
		 */
		PAUSED,
		/**
		 * 4: The job is currently running on an Engine
		 */
		IN_PROCESS,
		/**
		 * 5: The job was requested to be removed because the DELETE_JOB_SPEC_FILE system flag was enabled.  
		 * It's operation will not be saved to the job log.
		 */
		DELETED,
		/**
		 * 6: The job failed during the FME Server/FME process but has not been reported to the job log
		 */
		ABORTED,
		/**
		 * 7: The job completed successfully but has not been reported to the job log
		 */
		SUCCESS,
		/**
		 * 8: The job failed during the FME process but has not been reported to the job log
		 */
		FME_FAILURE,
		/**
		 * 9: The job failed during the FME Server process but has not been reported to the job log
		 */
		JOB_FAILURE,
		/**
		 * 10: The job status has been reported and it has been pulled only
		 */
		PULLED;
		
		/**
		 * Identify if job has finished (failed or successful).
		 * <br>
		 * Jobs that are SUBMITTED, QUEUED, DELAYED or IN_PROCESS are not considered finished.
		 * Additionally, if job has already been reported then PULL only means that job
		 * is not finished.
		 * @return true if job is finished.
		 */
		public boolean isFinished() 
		{
			// Only these four states count as finished. DELETED, PAUSED and PULLED return false,
			// as do SUBMITTED, QUEUED, DELAYED and IN_PROCESS. A new constant added to the enum
			// also returns false until it is listed here.
			return this == SUCCESS
				|| this == ABORTED
				|| this == FME_FAILURE
				|| this == JOB_FAILURE;
		}
	}
}
