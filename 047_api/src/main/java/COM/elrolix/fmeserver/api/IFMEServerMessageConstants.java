/*
 * Declares fixed strings and two int values as compile-time constants, with no methods and no
 * mutable state. The request-type values are uppercase tokens grouped by a leading word such as
 * TM_, REP_, SEC_, SCHEDULE_ or AUTOMATION_, and their parameter keys are lowercase or camelCase
 * strings declared beside them. Some constants are built to combine with others: kMsgDelimiter is
 * a single NUL character, kReqKeyValueDelimeter is "=", and prefixes such as kAPIVersionPrefix
 * already end in "=". Further blocks hold response values, error-message prefixes, and the XML
 * element and attribute names, the last grouped under comments naming the type each belongs to.
 * Several values recur under different constant names, so a received string on its own cannot
 * always say which constant produced it.
 */
package COM.elrolix.fmeserver.api;

/**
 * Has no methods, so every member is a field and is implicitly public, static and final whatever
 * modifiers are written, and a class that implements the interface can use the names unqualified.
 * Each value is a literal or a constant expression, so the compiler copies it into every class
 * that reads it; changing a value here has no effect on callers that are already compiled until
 * they are rebuilt too.
 */
public interface IFMEServerMessageConstants {

    //----------------------------------
    // Message constants
    //----------------------------------

    public static final String kMsgDelimiter = "\0";

    /**
     * 128*1024 is a constant int expression folded at compile time to 131072 (2 to the 17th), far
     * inside int range, so it cannot overflow. Cutting n units into pieces of this size gives
     * ceil(n / 131072) pieces: 300000 units make two full pieces of 131072 and a last piece of
     * 37856.
     */
    public static final int FILE_TRANSFER_CHUNK_SIZE = 128*1024;

    /**
     * A pattern in the letter syntax of java.text.SimpleDateFormat and
     * java.time.format.DateTimeFormatter: yyyy year, MM month (upper case, since lower-case mm is
     * minutes), dd day, HH hour 0 to 23, mm minutes, ss seconds. It has no zone, offset or
     * fraction of a second, so the formatter's time zone decides which instant a text means, and
     * sub-second parts are lost. The fields are zero-padded and run from largest to smallest, so
     * for four-digit years sorting the texts as strings also sorts them by time.
     */
    public static final String kFMESchedulerDateTimeFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * Eleven characters ending in the same "=" as kReqKeyValueDelimeter. Joining it to the int
     * below gives "APIVERSION=1", and because both operands are constants that concatenation is
     * itself a compile-time constant. Removing the first 11 characters of such a text leaves "1"
     * again.
     */
    public static final String kAPIVersionPrefix = "APIVERSION=";
    /**
     * An int, not a String, so text built from it goes through string conversion. Comparing it
     * with a received value needs parsing first, for example Integer.parseInt("1") ==
     * kAPIVersionLatestValue.
     */
    public static final int kAPIVersionLatestValue = 1;

    //----------------------------------
    // Request types
    //----------------------------------

    public static final String kReqTypeServerSessionInit = "SERVER_SESSION_INIT";
    /**
     * This first request block has no group prefix, unlike the TM_, REP_, SEC_ and later blocks. A
     * dispatcher that routes by prefix therefore has to test these four tokens by exact value.
     */
    public static final String kReqTypeGetMode = "GET_MODE";   
    /**
     * Holds the same text as kReqTypeSubscriberShutdown and kReqTypePublisherShutdown. Java
     * interns identical string literals, so all three fields refer to one String object; neither
     * equals nor == can tell which constant was meant, and only the channel or context of the
     * message can.
     */
    public static final String kReqTypeShutdown = "SHUTDOWN";    
    public static final String kReqTypeServerSessionGetProperty = "SERVER_SESSION_GET_PROP";
    /**
     * The key that goes with SERVER_SESSION_GET_PROP above. It is camelCase, like most request
     * keys, while the request-type values are upper case with underscores.
     */
    public static final String kReqKeyServerSessionPropName = "sessionPropName";
    /**
     * All lower case. kReqKeyAutomationUserNameFilter is "userName" and
     * kReqKeyConfigurationUserName is "configurationUserName"; String.equals is case-sensitive, so
     * these are three different keys.
     */
    public static final String kReqKeyUserName = "username";

    /**
     * These three job tokens also have no group prefix, while the job-list and engine requests
     * from kReqTypeNotifyWhenFinished down all begin with "TM_".
     */
    public static final String kReqTypeJobRequest = "JOB_REQUEST";
    public static final String kReqTypeGetJobResultString = "GET_JOB_RESULT_STRING";
    public static final String kReqTypeAbortJobRequest = "ABORT_JOB_REQUEST";
    /**
     * The constant name and the value use different words (NotifyWhenFinished against
     * TM_NOTIFY_JOB_FINISHED). Code that maps a received token back to a constant has to compare
     * values, because it cannot derive the value from the name.
     */
    public static final String kReqTypeNotifyWhenFinished = "TM_NOTIFY_JOB_FINISHED";
    /**
     * TM_GET_JOBS, TM_GET_JOB and TM_GET_JOB_METRICS all begin with "TM_GET_JOB". A startsWith
     * test on that shortest token would also accept the other two, so only whole-string equality
     * separates the three.
     */
    public static final String kReqTypeGetJobs = "TM_GET_JOBS";
    /**
     * Unlike its count request TM_GET_NUMSCHEDULEDJOBS, this value has no GET_ after the prefix.
     */
    public static final String kReqTypeGetScheduledJobs = "TM_SCHEDULED_JOBS";
    public static final String kReqTypeAbortJobs = "TM_ABORT_JOBS";
    public static final String kReqTypeDeleteJobs = "TM_DELETE_JOBS";
    public static final String kReqTypeGetFMEEngines = "TM_GET_FMEENGINES";
    public static final String kReqTypeGetJob = "TM_GET_JOB";
    public static final String kReqTypeGetJobMetrics = "TM_GET_JOB_METRICS";
    public static final String kReqTypeResubmitJob = "TM_RESUBMIT_JOB";
    /**
     * Count requests put NUM directly after GET_ with no underscore: TM_GET_JOBS pairs with
     * TM_GET_NUMJOBS and TM_GET_FMEENGINES with TM_GET_NUMFMEENGINES. The same shape recurs in the
     * REP_, SEC_ and NM_ blocks.
     */
    public static final String kReqTypeGetNumJobs = "TM_GET_NUMJOBS";
    public static final String kReqTypeGetNumScheduledJobs = "TM_GET_NUMSCHEDULEDJOBS";
    public static final String kReqTypeGetNumFMEEngines = "TM_GET_NUMFMEENGINES";
    /**
     * Restart and refresh are separate tokens that differ only in the verb, so a handler keyed on
     * one never receives the other.
     */
    public static final String kReqTypeRestartFMEEngines = "TM_RESTART_FMEENGINES";
    public static final String kReqTypeRefreshFMEEngines = "TM_REFRESH_FMEENGINES";
    /**
     * The queue-node requests share the stem QUEUE_NODE, except kReqTypeGetQueueNodes, whose
     * plural QUEUE_NODES makes it differ from TM_GET_QUEUE_NODE_BY_NAME after the first ten
     * letters of the stem.
     */
    public static final String kReqTypeAddQueueNode = "TM_ADD_QUEUE_NODE";
    public static final String kReqTypeTestQueueNode = "TM_TEST_QUEUE_NODE";
    public static final String kReqTypeUpdateQueueNode = "TM_UPDATE_QUEUE_NODE";
    public static final String kReqTypeRemoveQueueNode = "TM_REMOVE_QUEUE_NODE";
    public static final String kReqTypeGetActiveQueueNode = "TM_GET_ACTIVE_QUEUE_NODE";
    public static final String kReqTypeGetQueueNodeByName = "TM_GET_QUEUE_NODE_BY_NAME";
    public static final String kReqTypeGetQueueNodes = "TM_GET_QUEUE_NODES";
    /**
     * LEADERENGINEMGR and ENGINEMGR_NODES are spelled without separators inside the words, so a
     * search for "ENGINE_MGR" finds neither.
     */
    public static final String kReqTypeGetLeaderEngineManagerNode = "TM_GET_LEADERENGINEMGR_NODE";
    public static final String kReqTypeGetEngineManagerNodes = "TM_GET_ENGINEMGR_NODES";
    /**
     * An existence check with the verb after the noun (TM_QUEUE_NODE_EXISTS). Other blocks write
     * existence tokens as REP_SERVICEEXISTS, SEC_USERACCOUNT_EXISTS or PROJ_EXISTSPROJECT, so
     * there is no single suffix that finds every such request.
     */
    public static final String kReqTypeQueueNodeExists = "TM_QUEUE_NODE_EXISTS";
    /**
     * The pause request and its query are two tokens; the matching request key is kReqKeyPause,
     * the lower-case "pause".
     */
    public static final String kReqTypePause = "TM_PAUSE";
    public static final String kReqTypeGetIsPaused = "TM_GET_ISPAUSED";
    public static final String kReqTypeGetHealthStatus = "TM_GETHEALTHSTATUS";
    /**
     * The text "type" is also the value of kReqKeyCleanupTaskType. One key=value parameter list
     * cannot hold both meanings at once, because the second entry would carry the same key.
     */
    public static final String kReqKeyHealthCheckType = "type";

    /**
     * LOG_ requests. LOG_GET_FILE is a prefix of LOG_GET_FILEINFO, so matching must compare whole
     * strings, and LOG_FILEEXISTS has no underscore before EXISTS.
     */
    public static final String kReqTypeLogFileExists = "LOG_FILEEXISTS";
    public static final String kReqTypeGetLogFileInfo = "LOG_GET_FILEINFO";
    public static final String kReqTypeGetLogFile = "LOG_GET_FILE";
    /**
     * The only LOG_ token that deletes. It acts on many files, as the plural DELETE_FILES shows,
     * unlike LOG_GET_FILE.
     */
    public static final String kReqTypeLogDeleteFiles = "LOG_DELETE_FILES";

    /**
     * Every request from here through kReqTypeGetServiceSummaries begins with "REP_"; it covers
     * services, repositories, items, favourites, item resources, workspace services and the view
     * requests.
     */
    public static final String kReqTypeServiceExists = "REP_SERVICEEXISTS";
    public static final String kReqTypeGetServices = "REP_GET_SERVICES";
    /**
     * REP_GET_SERVICE is a prefix of both REP_GET_SERVICES and REP_GET_SERVICESUMMARIES, so a
     * prefix test on it accepts three requests.
     */
    public static final String kReqTypeGetService = "REP_GET_SERVICE";
    public static final String kReqTypeAddService = "REP_ADD_SERVICE";
    public static final String kReqTypeUpdateService = "REP_UPDATE_SERVICE";
    public static final String kReqTypeRemoveService = "REP_REMOVE_SERVICE";

    /**
     * The singular REP_GET_REPOSITORY is not a prefix of the plural REP_GET_REPOSITORIES, because
     * the two part at Y and I; only the count requests put NUM in front of the noun.
     */
    public static final String kReqTypeRepositoryExists = "REP_REPOSITORYEXISTS";
    public static final String kReqTypeGetRepositories = "REP_GET_REPOSITORIES";
    public static final String kReqTypeGetRepository = "REP_GET_REPOSITORY";
    public static final String kReqTypeGetNumRepositories = "REP_GET_NUMREPOSITORIES";
    public static final String kReqTypeAddRepository = "REP_ADD_REPOSITORY";
    public static final String kReqTypeUpdateRepository = "REP_UPDATE_REPOSITORY";
    public static final String kReqTypeRemoveRepository = "REP_REMOVE_REPOSITORY";
    /**
     * By-user variants add "_BYUSER" with an underscore to the plain list or count token, as
     * REP_GET_REPOSITORIES becomes REP_GET_REPOSITORIES_BYUSER.
     */
    public static final String kReqTypeGetRepositoriesByUser = "REP_GET_REPOSITORIES_BYUSER";
    public static final String kReqTypeGetNumRepositoriesByUser = "REP_GET_NUMREPOSITORIES_BYUSER";
    /**
     * Resets per-item job metrics. The XML names kXmlItem_AvgElapsedTime through
     * kXmlItem_TotalRuns hold the same kind of figures, and the scheduler has its own reset token,
     * SCHEDULE_RESET_JOBMETRICS.
     */
    public static final String kReqTypeRepResetItemJobMetrics = "REP_RESET_ITEMJOBMETRICS";

    /**
     * REP_ITEMEXISTS puts EXISTS straight after the noun, unlike the SEC_ block's "_EXISTS"
     * suffix.
     */
    public static final String kReqTypeItemExists = "REP_ITEMEXISTS";
    /**
     * REP_GET_ITEM begins six other values: REP_GET_ITEMTHUMBNAIL, REP_GET_ITEMRESOURCE,
     * REP_GET_ITEMRESOURCESVIEW, REP_GET_ITEMRESOURCEVIEW, REP_GET_ITEMVIEW and
     * REP_GET_ITEMSUMMARIES. Only exact equality picks this one.
     */
    public static final String kReqTypeGetItem = "REP_GET_ITEM";
    public static final String kReqTypeAddItem = "REP_ADD_ITEM";
    public static final String kReqTypeUpdateItem = "REP_UPDATE_ITEM";
    public static final String kReqTypeRemoveItem = "REP_REMOVE_ITEM";
    /**
     * Thumbnails have separate get and update tokens; the request key for the image is
     * kReqKeyItemThumbnail, "thumbnail", the same text as kReqKeyAutomationThumbnail.
     */
    public static final String kReqTypeGetItemThumbnail = "REP_GET_ITEMTHUMBNAIL";
    public static final String kReqTypeUpdateItemThumbnail = "REP_UPDATE_ITEMTHUMBNAIL";
 
    /**
     * Add and remove write FAVORITE_ITEM with an underscore, while the four list and count tokens
     * below write FAVORITEITEMSUMMARIES as one word.
     */
    public static final String kReqTypeAddFavoriteItem = "REP_ADD_FAVORITE_ITEM";
    public static final String kReqTypeRemoveFavoriteItem = "REP_REMOVE_FAVORITE_ITEM";
    public static final String kReqTypeGetFavoriteItemSummariesByUser = "REP_GET_FAVORITEITEMSUMMARIES_BYUSER";
    public static final String kReqTypeGetNumFavoriteItemSummariesByUser = "REP_GET_NUMFAVORITEITEMSUMMARIES_BYUSER";
    /**
     * BYREPUSER marks the variant keyed by both repository and user, next to the plain BYUSER form
     * above.
     */
    public static final String kReqTypeGetFavoriteItemSummariesByRepUser = "REP_GET_FAVORITEITEMSUMMARIES_BYREPUSER";
    public static final String kReqTypeGetNumFavoriteItemSummariesByRepUser = "REP_GET_NUMFAVORITEITEMSUMMARIES_BYREPUSER";

    /**
     * Item-resource tokens join ITEMRESOURCE as one word, so REP_ITEMRESOURCEEXISTS and
     * REP_ITEMEXISTS differ only by RESOURCE in the middle.
     */
    public static final String kReqTypeItemResourceExists = "REP_ITEMRESOURCEEXISTS";
    public static final String kReqTypeGetItemResource = "REP_GET_ITEMRESOURCE";
    public static final String kReqTypeAddItemResource = "REP_ADD_ITEMRESOURCE";
    public static final String kReqTypeUpdateItemResource = "REP_UPDATE_ITEMRESOURCE";
    public static final String kReqTypeRemoveItemResource = "REP_REMOVE_ITEMRESOURCE";
 
    public static final String kReqTypeWorkspaceServiceExists = "REP_WORKSPACESERVICEEXISTS";
    /**
     * The constant name ends in View but the value does not contain VIEW
     * (REP_GET_WORKSPACESERVICES), unlike the view tokens further down.
     */
    public static final String kReqTypeGetWorkspaceServicesView = "REP_GET_WORKSPACESERVICES";
    public static final String kReqTypeRegisterWorkspaceService = "REP_REGISTER_WORKSPACESERVICE";
    public static final String kReqTypeDeregisterWorkspaceService = "REP_DEREGISTER_WORKSPACESERVICE";
    /**
     * Four update tokens differ only in the word before PROPERTYACCESSOR. The key block below
     * declares the ID keys workspaceID, featureTypeID, datasetID and serviceID next to
     * propertyAccessorObject.
     */
    public static final String kReqTypeUpdateWorkspacePropertyAccessor = "REP_UPDATE_WORKSPACEPROPERTYACCESSOR";
    public static final String kReqTypeUpdateFeatureTypePropertyAccessor = "REP_UPDATE_FEATURETYPEPROPERTYACCESSOR";
    public static final String kReqTypeUpdateDatasetPropertyAccessor = "REP_UPDATE_DATASETPROPERTYACCESSOR";
    public static final String kReqTypeUpdateServicePropertyAccessor = "REP_UPDATE_SERVICEPROPERTYACCESSOR";

    /**
     * The plural and singular summary views part at SUMMARIES against SUMMARY, so neither value is
     * a prefix of the other.
     */
    public static final String kReqTypeGetWorkspaceSummariesView = "REP_GET_WORKSPACESUMMARIESVIEW";
    public static final String kReqTypeGetWorkspaceSummaryView = "REP_GET_WORKSPACESUMMARYVIEW";
    /**
     * Plural and singular differ by the single letter S (WORKSPACESVIEW against WORKSPACEVIEW);
     * the custom-format, custom-transformer, template and item-resource view pairs below follow
     * the same pattern.
     */
    public static final String kReqTypeGetWorkspacesView = "REP_GET_WORKSPACESVIEW";
    public static final String kReqTypeGetWorkspaceView = "REP_GET_WORKSPACEVIEW";

    public static final String kReqTypeGetCustomFormatsView = "REP_GET_CUSTOMFORMATSVIEW";
    public static final String kReqTypeGetCustomFormatView = "REP_GET_CUSTOMFORMATVIEW";
    public static final String kReqTypeGetCustomTransformersView = "REP_GET_CUSTOMTRANSFORMERSVIEW";
    public static final String kReqTypeGetCustomTransformerView = "REP_GET_CUSTOMTRANSFORMERVIEW";

    public static final String kReqTypeGetTemplatesView = "REP_GET_TEMPLATESVIEW";
    public static final String kReqTypeGetTemplateView = "REP_GET_TEMPLATEVIEW";

    public static final String kReqTypeGetItemResourcesView = "REP_GET_ITEMRESOURCESVIEW";
    public static final String kReqTypeGetItemResourceView = "REP_GET_ITEMRESOURCEVIEW";
    public static final String kReqTypeGetItemView = "REP_GET_ITEMVIEW";
    /**
     * Registration tokens drop underscores inside the phrase: REP_GET_REGISTEREDITEMS,
     * REP_ITEMREGISTERED, REP_REGISTERITEM and REP_DEREGISTERITEM.
     */
    public static final String kReqTypeGetRegisteredItems = "REP_GET_REGISTEREDITEMS";
    public static final String kReqTypeIsItemRegistered = "REP_ITEMREGISTERED";
    public static final String kReqTypeRegisterItem = "REP_REGISTERITEM";
    public static final String kReqTypeDeregisterItem = "REP_DEREGISTERITEM";
    public static final String kReqTypeGetItemSummaries = "REP_GET_ITEMSUMMARIES";
    public static final String kReqTypeGetNumItemSummaries = "REP_GET_NUMITEMSUMMARIES";
    /**
     * Recent-workspace requests by user, with their count form putting NUM in front as elsewhere.
     */
    public static final String kReqTypeGetRecentWorkspaceSummariesByUser = "REP_GET_RECENTWORKSPACESUMMARIES_BYUSER";
    public static final String kReqTypeGetNumRecentWorkspaceSummariesByUser = "REP_GET_NUMRECENTWORKSPACESUMMARIES_BYUSER";
    public static final String kReqTypeGetServiceSummaries = "REP_GET_SERVICESUMMARIES";
    /**
     * Limit keys are camelCase and named after the object limited; the later groups use
     * repositoryLimit, userAccountLimit, taskLimit and so on, while the automation, server-app and
     * tag groups use the bare "limit".
     */
    public static final String kReqKeyRepositoryLimit = "repositoryLimit";
    public static final String kReqKeyItemSummaryLimit = "itemSummaryLimit";
  
    /**
     * Every request from here to kReqTypeSetUserUIConfig begins with "SEC_". Existence checks in
     * this block end in "_EXISTS" with an underscore.
     */
    public static final String kReqTypeUserAccountExists = "SEC_USERACCOUNT_EXISTS";
    public static final String kReqTypeUserRoleExists = "SEC_USERROLE_EXISTS";
    public static final String kReqTypeApplicationResourceExists = "SEC_APPRESOURCE_EXISTS";
    public static final String kReqTypeUserTokenExists = "SEC_USERTOKEN_EXISTS";
    /**
     * The constant names say Category but the values say APPRESCATEGORY; the matching key
     * kReqKeyCategoryName is "appResCategoryName".
     */
    public static final String kReqTypeCategoryExists = "SEC_APPRESCATEGORY_EXISTS";
    /**
     * SEC_GET_USERACCOUNT is a prefix of SEC_GET_USERACCOUNT_BY_ID, SEC_GET_USERACCOUNTS and
     * SEC_GET_USERACCOUNTSUMMARIES, so all four need exact comparison.
     */
    public static final String kReqTypeGetUserAccount = "SEC_GET_USERACCOUNT";
    public static final String kReqTypeGetUserAccountByID = "SEC_GET_USERACCOUNT_BY_ID";
    /**
     * SEC_GET_USERROLE likewise begins SEC_GET_USERROLES and SEC_GET_USERROLESUMMARIES.
     */
    public static final String kReqTypeGetUserRole = "SEC_GET_USERROLE";
    public static final String kReqTypeGetApplicationResource = "SEC_GET_APPRESOURCE";
    public static final String kReqTypeGetCategory = "SEC_GET_APPRESCATEGORY";
    public static final String kReqTypeGetUserAccounts = "SEC_GET_USERACCOUNTS";
    public static final String kReqTypeGetUserAccountSummaries = "SEC_GET_USERACCOUNTSUMMARIES";
    public static final String kReqTypeGetUserRoles = "SEC_GET_USERROLES";
    public static final String kReqTypeGetUserRoleSummaries = "SEC_GET_USERROLESUMMARIES";
    public static final String kReqTypeGetApplicationResources = "SEC_GET_APPRESOURCES";
    public static final String kReqTypeGetNumApplicationResources = "SEC_GET_NUMAPPRESOURCES";
    /**
     * Accessible and token variants exist for both resources (ACCESSIBLERESOURCES, TOKENRESOURCES)
     * and categories (ACCESSIBLECATEGORIES, TOKENCATEGORIES).
     */
    public static final String kReqTypeGetAccessibleResources = "SEC_GET_ACCESSIBLERESOURCES";
    public static final String kReqTypeGetTokenResources = "SEC_GET_TOKENRESOURCES";
    public static final String kReqTypeGetUserToken = "SEC_GET_USERTOKEN";
    public static final String kReqTypeGetUserTokens = "SEC_GET_USERTOKENS";
    public static final String kReqTypeGetNumUserTokens = "SEC_GET_NUMUSERTOKENS";
    public static final String kReqTypeGetCategories = "SEC_GET_APPRESCATEGORIES";
    public static final String kReqTypeGetAccessibleCategories = "SEC_GET_ACCESSIBLECATEGORIES";
    public static final String kReqTypeGetTokenCategories = "SEC_GET_TOKENCATEGORIES";
    /**
     * SEC_GET_APPRESOURCEDEPS is a prefix of the "_UPDATED" variant on the next line.
     */
    public static final String kReqTypeGetAppResourceDependencies = "SEC_GET_APPRESOURCEDEPS";
    public static final String kReqTypeGetAppResourceDependenciesUpdated = "SEC_GET_APPRESOURCEDEPS_UPDATED";
    public static final String kReqTypeAddUserAccount = "SEC_ADD_USERACCOUNT";
    public static final String kReqTypeAddUserRole = "SEC_ADD_USERROLE";
    public static final String kReqTypeAddApplicationResource = "SEC_ADD_APPRESOURCE";
    public static final String kReqTypeAddUserToken = "SEC_ADD_USERTOKEN";
    public static final String kReqTypeAddCategory = "SEC_ADD_APPRESCATEGORY";
    public static final String kReqTypeUpdateUserAccount = "SEC_UPDATE_USERACCOUNT";
    public static final String kReqTypeUpdateUserRole = "SEC_UPDATE_USERROLE";
    public static final String kReqTypeUpdateApplicationResource = "SEC_UPDATE_APPRESOURCE";
    public static final String kReqTypeUpdateUserToken = "SEC_UPDATE_USERTOKEN";
    public static final String kReqTypeUpdateCategory = "SEC_UPDATE_APPRESCATEGORY";
    /**
     * Token categories and token resources have update and remove tokens but no add or get tokens
     * of their own in this block.
     */
    public static final String kReqTypeUpdateTokenCategory = "SEC_UPDATE_TOKENCATEGORY";
    public static final String kReqTypeUpdateTokenResource = "SEC_UPDATE_TOKENRESOURCE";
    public static final String kReqTypeRemoveUserAccount = "SEC_REMOVE_USERACCOUNT";
    public static final String kReqTypeRemoveUserRole = "SEC_REMOVE_USERROLE";
    public static final String kReqTypeRemoveApplicationResource = "SEC_REMOVE_APPRESOURCE";
    public static final String kReqTypeRemoveUserToken = "SEC_REMOVE_USERTOKEN";
    public static final String kReqTypeRemoveCategory = "SEC_REMOVE_APPRESCATEGORY";
    public static final String kReqTypeRemoveTokenCategory = "SEC_REMOVE_TOKENCATEGORY";
    public static final String kReqTypeRemoveTokenResource = "SEC_REMOVE_TOKENRESOURCE";
    /**
     * PERMISSIONS and PERMITTED share the stem PERMI, so only whole-value matching separates them.
     */
    public static final String kReqTypeGetPermissions = "SEC_GET_PERMISSIONS";
    public static final String kReqTypeGetPermitted = "SEC_GET_PERMITTED";
    public static final String kReqTypeUpdateUserAccountPassword = "SEC_UPDATE_USERACCOUNT_PASSWORD";
    public static final String kReqTypeUpdateUserAccountEmail = "SEC_UPDATE_USERACCOUNT_EMAIL";
    /**
     * The constant name says ResetAccountPassword but the value is SEC_UPDATE_RESETPASSWORD. It is
     * a different request from kReqTypeResetPassword, whose value is PASSWORDRESET_RESET.
     */
    public static final String kReqTypeResetAccountPassword = "SEC_UPDATE_RESETPASSWORD";
    public static final String kReqTypeGetNumUserAccounts = "SEC_GET_NUMUSERACCOUNTS";
    public static final String kReqTypeGetNumUserRoles = "SEC_GET_NUMUSERROLES";
    public static final String kReqTypeGetNumCategories = "SEC_GET_NUMAPPRESCATEGORIES";
    /**
     * Superuser and server-time queries sit in the SEC_ group although neither names a stored
     * object.
     */
    public static final String kReqTypeIsSuperUser = "SEC_IS_SUPERUSER";
    public static final String kReqTypeGetServerTime = "SEC_GET_SERVER_TIME";
    /**
     * All LDAP tokens begin "SEC_LDAP_". The constant names use Create, Retrieve and Delete where
     * the values say ADD, GET and REMOVE, so searching by name and by value gives different hits.
     */
    public static final String kReqTypeCreateLdapServer = "SEC_LDAP_ADD_SERVER";
    public static final String kReqTypeRetrieveLdapServers = "SEC_LDAP_GET_SERVERS";
    /**
     * SEC_LDAP_GET_SERVER is a prefix of SEC_LDAP_GET_SERVERS and of SEC_LDAP_GET_SERVER_STATUS.
     */
    public static final String kReqTypeRetrieveLdapServer = "SEC_LDAP_GET_SERVER";
    public static final String kReqTypeLdapServerExists = "SEC_LDAP_SERVER_EXISTS";
    public static final String kReqTypeUpdateLdapServer = "SEC_LDAP_UPDATE_SERVER";
    public static final String kReqTypeDeleteLdapServer = "SEC_LDAP_REMOVE_SERVER";
    /**
     * SEC_LDAP_SYNCHRONIZE is a prefix of SEC_LDAP_SYNCHRONIZE_ROLES.
     */
    public static final String kReqTypeLdapSynchronize = "SEC_LDAP_SYNCHRONIZE";
    public static final String kReqTypeLdapGetServerStatus = "SEC_LDAP_GET_SERVER_STATUS";
    public static final String kReqTypeLdapGetUsers = "SEC_LDAP_GET_USERS";
    /**
     * SEC_LDAP_GET_USER begins SEC_LDAP_GET_USERS, and SEC_LDAP_GET_ROLE two lines down begins
     * SEC_LDAP_GET_ROLES.
     */
    public static final String kReqTypeLdapGetUser = "SEC_LDAP_GET_USER";
    public static final String kReqTypeLdapGetRoles = "SEC_LDAP_GET_ROLES";
    public static final String kReqTypeLdapGetRole = "SEC_LDAP_GET_ROLE";
    public static final String kReqTypeImportLdapUser = "SEC_LDAP_IMPORT_USER";
    public static final String kReqTypeGetLinkedLdapUser = "SEC_LDAP_GET_LINK_USER";
    public static final String kReqTypeImportLdapRole = "SEC_LDAP_IMPORT_ROLE";
    public static final String kReqTypeGetLinkedLdapRole = "SEC_LDAP_GET_LINK_ROLE";
    /**
     * Sits under the SEC_LDAP_ prefix even though the constant name does not mention LDAP.
     */
    public static final String kReqTypeIsSingleSignOnEnabled = "SEC_LDAP_IS_SINGLE_SIGN_ON_ENABLED";
    public static final String kReqTypeLdapUpdateAuthenticationIds = "SEC_LDAP_UPDATE_AUTH_IDS";
    public static final String kReqTypeLdapSynchronizeRoles = "SEC_LDAP_SYNCHRONIZE_ROLES";
    public static final String kReqTypeUpdateUserAccountIsEnabled = "SEC_UPDATE_USERACCOUNT_IS_ENABLED";
    /**
     * The single-account and all-accounts forms differ only by the S in USERACCOUNT against
     * USERACCOUNTS.
     */
    public static final String kReqTypeUpdateUserAccountPasswordChangeNeeded = "SEC_UPDATE_USERACCOUNT_PASSWORD_CHANGE_NEEDED";
    public static final String kReqTypeUpdateUserAccountsPasswordChangeNeeded = "SEC_UPDATE_USERACCOUNTS_PASSWORD_CHANGE_NEEDED";
    public static final String kReqTypeUpdateUserTokenIsEnabled = "SEC_UPDATE_USERTOKEN_IS_ENABLED";
    /**
     * Disables login session tokens; nothing else in this block names session tokens.
     */
    public static final String kReqTypeDisableLoginSessionTokens = "SEC_DISABLE_LOGIN_SESSION_TOKENS";
	/**
	 * The UI-config get, add and set tokens go with kReqKeyUIConfig, "uiConfig"; the XML attribute
	 * kXmlUserUIConfig_UIConfig is the lower-case "uiconfig", a different string under
	 * case-sensitive matching.
	 */
	public static final String kReqTypeGetUserUIConfig = "SEC_GET_USER_UI_CONFIG";
	public static final String kReqTypeAddUserUIConfig = "SEC_ADD_USER_UI_CONFIG";
	public static final String kReqTypeSetUserUIConfig = "SEC_SET_USER_UI_CONFIG";
    /**
     * "userAccountName" is a prefix of "userAccountNameCaseInsensitive", so a parser that matches
     * keys by startsWith would confuse them.
     */
    public static final String kReqKeyUserAccountName = "userAccountName";
    public static final String kReqKeyUserAccountNameCaseInsensitive = "userAccountNameCaseInsensitive";
    public static final String kReqKeyUserAccountOwner = "userAccountOwner";
    /**
     * "userAccountPassword" is likewise a prefix of "userAccountPasswordNew". Both differ from
     * kReqKeyUserPassword ("userPassword") in the parameter-key block.
     */
    public static final String kReqKeyUserAccountPassword = "userAccountPassword";
    public static final String kReqKeyUserAccountPasswordNew = "userAccountPasswordNew";
    public static final String kReqKeyUserAccountEmail = "userAccountEmail";
	/**
	 * Key for the password-change-needed flag used with the
	 * SEC_UPDATE_USERACCOUNT_PASSWORD_CHANGE_NEEDED requests; its XML counterpart is
	 * is_passwordchangeneeded.
	 */
	public static final String kReqKeyUserPasswordChangeNeeded = "userPasswordChangeNeeded";
	public static final String kReqKeyUserRoleName = "userRoleName";
	public static final String kReqKeyApplicationResourceName = "appResourceName";
	public static final String kReqKeyCategoryName = "appResCategoryName";
	public static final String kReqKeyUserAccountIsEnabled = "userAccountIsEnabled";
	/**
	 * Token keys all start "userToken", so a prefix test on "userToken" matches every one of them,
	 * including kReqKeyUserToken itself.
	 */
	public static final String kReqKeyUserTokenName = "userTokenName";
	public static final String kReqKeyUserTokenIsEnabled = "userTokenIsEnabled";
	public static final String kReqKeyUserTokenPrefix = "userTokenPrefix";
	public static final String kReqKeyUserTokenExempt = "userTokenExempt";
	/**
	 * "permissionName" further down is a prefix of "permissionNames" here.
	 */
	public static final String kReqKeyPermissionNames = "permissionNames";
	public static final String kReqKeyRolePermissions = "rolePermissions";
	public static final String kReqKeyUserAccountObject = "userAccountObject";
	public static final String kReqKeyUserRoleObject = "userRoleObject";
	/**
	 * The value abbreviates the constant name to "userRoleAllCatPerms".
	 */
	public static final String kReqKeyUserAllCategoryPermissions = "userRoleAllCatPerms";
	public static final String kReqKeyApplicationResourceObject = "appResourceObject";
	public static final String kReqKeyUserTokenObject = "userTokenObject";
	public static final String kReqKeyCategoryObject = "appResCategoryObject";
	public static final String kReqKeyUserAccountLimit = "userAccountLimit";
	public static final String kReqKeyUserRoleLimit = "userRoleLimit";
	public static final String kReqKeyApplicationResourceLimit = "appResourceLimit";
	/**
	 * The only offset key in this block; other groups pair their limits with the bare "offset".
	 */
	public static final String kReqKeyApplicationResourceOffset = "appResourceOffset";
	public static final String kReqKeyApplicationResourceCategoryLimit = "appResCategoryLimit";
	public static final String kReqKeyApplicationResourceCategory = "appResCategory";
	public static final String kReqKeyUserTokenLimit = "userTokenLimit";
	/**
	 * Type, expired and sort keys for token lists, all with the "userToken" prefix.
	 */
	public static final String kReqKeyUserTokenType = "userTokenType";
	public static final String kReqKeyUserTokenExpired = "userTokenExpired";
	public static final String kReqKeyUserTokenSort = "userTokenSort";
	/**
	 * Permission type and name keys.
	 */
	public static final String kReqKeyPermissionType = "permissionType";
	public static final String kReqKeyPermissionName = "permissionName";
	/**
	 * "ldapServer" is a prefix of "ldapServerName". The filter-limit key below is "ldapLimit", not
	 * "ldapFilterLimit".
	 */
	public static final String kReqKeyLdapServerName = "ldapServerName";
	public static final String kReqKeyLdapServer = "ldapServer";
	public static final String kReqKeyLdapFilter = "ldapFilter";
	public static final String kReqKeyLdapFilterLimit = "ldapLimit";
	/**
	 * The distinguished-name key is the short "ldapDn".
	 */
	public static final String kReqKeyLdapDistinguishedName = "ldapDn";
	public static final String kReqKeyUIConfig = "uiConfig";
    
	/**
	 * All scheduler tokens begin "SCHEDULE_". SCHEDULE_GET_TASK is a prefix of SCHEDULE_GET_TASKS,
	 * SCHEDULE_GET_TASKS_BYOWNER and SCHEDULE_GET_TASK_CATEGORIES.
	 */
	public static final String kReqTypeScheduleGetTaskCategories = "SCHEDULE_GET_TASK_CATEGORIES";
	public static final String kReqTypeScheduleGetNumTaskCategories = "SCHEDULE_GET_NUM_TASK_CATEGORIES";
	public static final String kReqTypeScheduleGetTask = "SCHEDULE_GET_TASK";
	public static final String kReqTypeScheduleRemoveTask = "SCHEDULE_REMOVE_TASK";
	/**
	 * SCHEDULE_TASK is a prefix of SCHEDULE_TASK_EXISTS.
	 */
	public static final String kReqTypeScheduleTask = "SCHEDULE_TASK";
	public static final String kReqTypeScheduleTaskExists = "SCHEDULE_TASK_EXISTS";
	public static final String kReqTypeScheduleUpdateTask = "SCHEDULE_UPDATE_TASK";
	public static final String kReqTypeScheduleGetTasks = "SCHEDULE_GET_TASKS";
	public static final String kReqTypeScheduleGetNumTasks = "SCHEDULE_GET_NUMTASKS";
	public static final String kReqTypeScheduleGetTasksByOwner = "SCHEDULE_GET_TASKS_BYOWNER";
	public static final String kReqTypeScheduleGetNumTasksByOwner = "SCHEDULE_GET_NUMTASKS_BYOWNER";
	/**
	 * Triggers a schedule directly; the automation group has its own AUTOMATION_TRIGGER_SCHEDULE
	 * with a different value.
	 */
	public static final String kReqTypeScheduleTriggerSchedule = "SCHEDULE_TRIGGER_SCHEDULE";
	public static final String kReqTypeScheduleResetJobMetrics = "SCHEDULE_RESET_JOBMETRICS";
	/**
	 * The monthly load, interval load and interval task tokens go with the calendar and start/end
	 * keys at the end of this block.
	 */
	public static final String kReqTypeScheduleGetMonthlyLoad = "SCHEDULE_GET_MONTHLY_LOAD";
	public static final String kReqTypeScheduleGetIntervalLoad = "SCHEDULE_GET_INTERVAL_LOAD";
	public static final String kReqTypeScheduleGetIntervalTasks = "SCHEDULE_GET_INTERVAL_TASKS";
	/**
	 * "taskcategory" and "taskname" are all lower case, while "taskObject" below is camelCase.
	 */
	public static final String kReqKeyScheduleTaskCategory = "taskcategory";
	public static final String kReqKeyScheduleTaskName = "taskname";
	public static final String kReqKeyScheduleTaskObject = "taskObject";
	public static final String kReqKeyTaskLimit = "taskLimit";
	public static final String kReqKeyTaskCategoryLimit = "taskCategoryLimit";
	public static final String kReqKeyScheduleFilter = "scheduleFilter";
	public static final String kReqKeyScheduleExcludeRequest = "scheduleExcludeRequest";
	public static final String kReqKeyScheduleSort = "scheduleSort";
	/**
	 * These keys carry no schedule prefix in their values ("calendarYear", "interval" and so on),
	 * so they share a namespace with every other key in a request.
	 */
	public static final String kReqKeyScheduleCalendarYear = "calendarYear";
	public static final String kReqKeyScheduleCalendarMonth = "calendarMonth";
	public static final String kReqKeyScheduleStartDateTime = "startDateTime";
	public static final String kReqKeyScheduleEndDateTime = "endDateTime";
	public static final String kReqKeyScheduleInterval = "interval";
	public static final String kReqKeyScheduleCalendarOffset = "calendarOffset";

	/**
	 * The system-event tokens begin "SE_". "SEC_..." values do not begin with "SE_", because their
	 * third character is C, so a prefix test on "SE_" leaves the SEC_ group out.
	 */
	public static final String kReqTypeSystemEventSubmit = "SE_SUBMIT";
	public static final String kReqTypeSystemEventIsEnabled = "SE_GET_ISENABLED";
	public static final String kReqTypeGetSystemEventConfigs = "SE_GET_SYSEVENTCONFIGS";
	public static final String kReqTypeGetNumSystemEventConfigs = "SE_GET_NUMSYSEVENTCONFIGS";
	public static final String kReqTypeGetSystemEventConfig = "SE_GET_SYSTEMEVENTCONFIG";
	public static final String kReqTypeGetSystemEventSchemas = "SE_GET_SYSEVENTSCHEMAS";
	public static final String kReqTypeGetNumSystemEventSchemas = "SE_GET_NUMSYSEVENTSCHEMAS";
	public static final String kReqTypeGetSystemEventSchema = "SE_GET_SYSEVENTSCHEMA";
	/**
	 * The count token spells SYSEVENTSCONFIGPARAMSCHEMAS with an extra S, so it cannot be formed
	 * by inserting NUM into SE_GET_SYSEVENTCONFIGPARAMSCHEMAS.
	 */
	public static final String kReqTypeGetSystemEventConfigParamSchemas = "SE_GET_SYSEVENTCONFIGPARAMSCHEMAS";
	public static final String kReqTypeGetNumSystemEventConfigParamSchemas = "SE_GET_NUMSYSEVENTSCONFIGPARAMSCHEMAS";
	public static final String kReqTypeGetSystemEventConfigParamSchema = "SE_GET_SYSEVENTCONFIGPARAMSCHEMA";
	/**
	 * Completed-event list, count and delete. The IDs and max-age-in-seconds keys below go with
	 * these, in the same shape as the job keys jobIDs and jobMaxAgeSeconds.
	 */
	public static final String kReqTypeGetCompletedSystemEvents = "SE_GET_COMPLETEDSYSEVENTS";
	public static final String kReqTypeGetNumCompletedSystemEvents = "SE_GET_NUMCOMPLETEDSYSEVENTS";
	public static final String kReqTypeDeleteCompletedSystemEvents = "SE_DELETE_COMPLETEDSYSEVENTS";
	/**
	 * Enable and disable are separate tokens rather than one token with a flag key.
	 */
	public static final String kReqTypeSystemEventEnable = "SE_ENABLE_SYSTEMEVENT";
	public static final String kReqTypeSystemEventDisable = "SE_DISABLE_SYSTEMEVENT";
	public static final String kReqTypeUpdateSystemEventConfig = "SE_UPDATE_SYSEVENTCONFIG";
	public static final String kReqTypeSetupSystemEventConfig = "SE_SETUP_SYSEVENTCONFIG";
	public static final String kReqKeySystemEventObject = "syseventObject";
	public static final String kReqKeySystemEventName = "syseventName";
	public static final String kReqKeySystemEventLimit = "syseventLimit";
	public static final String kReqKeySystemEventIDs = "syseventIDs";
	public static final String kReqKeySystemEventMaxAgeSeconds = "syseventMaxAgeSeconds";
	public static final String kReqKeySystemEventConfigObject = "syseventConfigObject";
	public static final String kReqKeySystemEventFilterName = "syseventFilterName";

	/**
	 * All notification tokens begin "NM_". NM_GET_TOPIC is a prefix of NM_GET_TOPICS and
	 * NM_GET_TOPICS_BYOWNER.
	 */
	public static final String kReqTypeNotificationPublish = "NM_PUBLISH";
	public static final String kReqTypeTopicExists = "NM_TOPIC_EXISTS";
	public static final String kReqTypeGetTopics = "NM_GET_TOPICS";
	public static final String kReqTypeGetNumTopics = "NM_GET_NUMTOPICS";
	public static final String kReqTypeGetTopic = "NM_GET_TOPIC";
	public static final String kReqTypeAddTopic = "NM_ADD_TOPIC";
	public static final String kReqTypeUpdateTopic = "NM_UPDATE_TOPIC";
	public static final String kReqTypeRemoveTopic = "NM_REMOVE_TOPIC";
	public static final String kReqTypeGetTopicsByOwner = "NM_GET_TOPICS_BYOWNER";
	public static final String kReqTypeGetNumTopicsByOwner = "NM_GET_NUMTOPICS_BYOWNER";
	/**
	 * Aggregator add, remove-all and count tokens share the request key kReqKeyAggregator,
	 * "aggregator".
	 */
	public static final String kReqTypeAddAggregator = "NM_ADD_AGGREGATOR";
	public static final String kReqTypeRemoveAggregators = "NM_REMOVE_AGGREGATORS";
	public static final String kReqTypeGetAggregatorCount = "NM_GET_AGGREGATOR_COUNT";
	public static final String kReqKeyAggregator = "aggregator";
	
	/**
	 * Subscriptions travel under the word CONFIG: NM_CONFIG_EXISTS, NM_GET_CONFIGS, and the keys
	 * configName, configLimit and configObject. A text search for "SUBSCRIPTION" in message values
	 * finds only subscriptionStatusRequestId.
	 */
	public static final String kReqTypeSubscriptionExists = "NM_CONFIG_EXISTS";
	public static final String kReqTypeGetSubscriptions = "NM_GET_CONFIGS";
	public static final String kReqTypeGetNumSubscriptions = "NM_GET_NUMCONFIGS";
	/**
	 * NM_GET_CONFIG is a prefix of NM_GET_CONFIGS, NM_GET_CONFIGS_BYOWNER and
	 * NM_GET_CONFIGS_BYSUBSCRIBER.
	 */
	public static final String kReqTypeGetSubscription = "NM_GET_CONFIG";
	public static final String kReqTypeAddSubscription = "NM_ADD_CONFIG";
	public static final String kReqTypeUpdateSubscription = "NM_UPDATE_CONFIG";
	public static final String kReqTypeRemoveSubscription = "NM_REMOVE_CONFIG";
	public static final String kReqTypeTestSubscription = "NM_TEST_CONFIG";
	/**
	 * The poll request goes with kReqKeySubscriptionStatusRequestId; the publication and
	 * automation groups have their own poll tokens and request-id keys.
	 */
	public static final String kReqTypePollSubscriptionStatus = "NM_POLL_CONFIG_STATUS";
	public static final String kReqTypeGetSubscriptionsByOwner = "NM_GET_CONFIGS_BYOWNER";
	public static final String kReqTypeGetNumSubscriptionsByOwner = "NM_GET_NUMCONFIGS_BYOWNER";
	public static final String kReqTypeGetSubscriptionsBySubscriber = "NM_GET_CONFIGS_BYSUBSCRIBER";
	public static final String kReqTypeGetNumSubscriptionsBySubscriber = "NM_GET_NUMCONFIGS_BYSUBSCRIBER";
	
	public static final String kReqTypeSubscriberExists = "NM_SUBSCRIBER_EXISTS";
	public static final String kReqTypeGetSubscribers = "NM_GET_SUBSCRIBERS";
	public static final String kReqTypeGetNumSubscribers = "NM_GET_NUMSUBSCRIBERS";
	/**
	 * NM_GET_SUBSCRIBER is a prefix of NM_GET_SUBSCRIBERS.
	 */
	public static final String kReqTypeGetSubscriber = "NM_GET_SUBSCRIBER";
	public static final String kReqTypeAddSubscriber = "NM_ADD_SUBSCRIBER";
	public static final String kReqTypeUpdateSubscriber = "NM_UPDATE_SUBSCRIBER";
	public static final String kReqTypeRemoveSubscriber = "NM_REMOVE_SUBSCRIBER";
	
	public static final String kReqKeyNotificationObject = "notificationObject";
	public static final String kReqKeyTopicName = "topicName";
	public static final String kReqKeyTopicLimit = "topicLimit";
	public static final String kReqKeyTopicObject = "topicObject";
	/**
	 * The subscription keys use "config" in their values, matching the NM_ tokens above rather
	 * than the constant names.
	 */
	public static final String kReqKeySubscriptionName = "configName";
	public static final String kReqKeySubscriptionLimit = "configLimit";
	public static final String kReqKeySubscriptionObject = "configObject";
	public static final String kReqKeySubscriberName = "subscriberName";
	public static final String kReqKeySubscriberLimit = "subscriberLimit";
	public static final String kReqKeySubscriberObject = "subscriberObject";
	public static final String kReqKeySubscriptionStatusRequestId = "subscriptionStatusRequestId";
	
	/**
	 * These control tokens have no group prefix. REGISTRATION, SHUTDOWN, STARTUP and TEST are the
	 * same text as the publisher tokens further down, and SHUTDOWN is also kReqTypeShutdown, so a
	 * receiver must know its channel to read them.
	 */
	public static final String kReqTypeSubscriberRegistration = "REGISTRATION";
	public static final String kReqTypeSubscriberShutdown = "SHUTDOWN";
	public static final String kReqTypeSubscriberStartup = "STARTUP";
	public static final String kReqTypeSubscriberNotification = "NOTIFICATION";
	public static final String kReqTypeSubscriberTest = "TEST";
	public static final String kReqTypeSubscriberRefreshProxyConfig = "REFRESH_PROXYCONFIG";
	public static final String kReqTypeSubscriberRestart = "RESTART";
	/**
	 * "registrationObject" is the same text as kReqKeyPublisherRegistrationObject.
	 */
	public static final String kReqKeySubscriberRegistrationObject = "registrationObject";
	
	/**
	 * Publication tokens begin "RM_" and use PUBLISHERCONFIG in their values, not PUBLICATION.
	 */
	public static final String kReqTypePublicationExists = "RM_PUBLISHERCONFIG_EXISTS";
	public static final String kReqTypeGetPublications = "RM_GET_PUBLISHERERCONFIGS";
	public static final String kReqTypeGetNumPublications = "RM_GET_NUMPUBLISHERCONFIGS";
	/**
	 * RM_GET_PUBLISHERCONFIG is a prefix of RM_GET_PUBLISHERCONFIG_STATUS, so the two need exact
	 * comparison.
	 */
	public static final String kReqTypeGetPublication = "RM_GET_PUBLISHERCONFIG";
	public static final String kReqTypeAddPublication = "RM_ADD_PUBLISHERCONFIG";
	public static final String kReqTypeUpdatePublication = "RM_UPDATE_PUBLISHERCONFIG";
	public static final String kReqTypeRemovePublication = "RM_REMOVE_PUBLISHERCONFIG";
	public static final String kReqTypeTestPublication = "RM_TEST_PUBLISHERCONFIG";
	/**
	 * Poll and get of status are separate tokens; the poll form goes with
	 * publicationStatusRequestId.
	 */
	public static final String kReqTypePollPublicationStatus = "RM_POLL_PUBLISHERCONFIG_STATUS";
	public static final String kReqTypeGetPublicationsByOwner = "RM_GET_PUBLISHERERCONFIGS_BYOWNER";
	public static final String kReqTypeGetNumPublicationsByOwner = "RM_GET_NUMPUBLISHERCONFIGS_BYOWNER";
	public static final String kReqTypeGetPublicationStatus = "RM_GET_PUBLISHERCONFIG_STATUS";
	public static final String kReqTypeEnablePublication = "RM_ENABLE_PUBLISHERCONFIG";
	/**
	 * ADDTODB comes before PUBLISHERCONFIG, unlike RM_ADD_PUBLISHERCONFIG, so neither value is a
	 * prefix of the other.
	 */
	public static final String kReqTypeAddPublicationToDB = "RM_ADDTODB_PUBLISHERCONFIG";
	
	public static final String kReqTypePublisherExists = "RM_PUBLISHER_EXISTS";
	public static final String kReqTypeGetPublishers = "RM_GET_PUBLISHERS";
	public static final String kReqTypeGetNumPublishers = "RM_GET_NUMPUBLISHERS";
	/**
	 * RM_GET_PUBLISHER is a prefix of RM_GET_PUBLISHERS, RM_GET_PUBLISHERCONFIG,
	 * RM_GET_PUBLISHERCONFIG_STATUS and both RM_GET_PUBLISHERERCONFIGS forms, so only equality
	 * selects it.
	 */
	public static final String kReqTypeGetPublisher = "RM_GET_PUBLISHER";
	public static final String kReqTypeAddPublisher = "RM_ADD_PUBLISHER";
	public static final String kReqTypeUpdatePublisher = "RM_UPDATE_PUBLISHER";
	public static final String kReqTypeRemovePublisher = "RM_REMOVE_PUBLISHER";
	
	/**
	 * The relay token goes with kReqKeyRelayObject, "relayObject".
	 */
	public static final String kReqTypeRelayMessage = "RM_RELAY_MESSAGE";
	
	public static final String kReqKeyPublisherName = "publisherName";
	public static final String kReqKeyPublisherLimit = "publisherLimit";
	public static final String kReqKeyPublisherObject = "publisherObject";
	/**
	 * Publication keys use "publisherConfig" in their values, matching the RM_ token wording.
	 */
	public static final String kReqKeyPublicationName = "publisherConfigName";
	public static final String kReqKeyPublicationLimit = "publisherConfigLimit";
	public static final String kReqKeyPublicationObject = "publisherConfigObject";
	public static final String kReqKeyPublicationStatusRequestId = "publicationStatusRequestId";
	public static final String kReqKeyRelayObject = "relayObject";
	
	/**
	 * Publisher control tokens have no prefix. ADD, REMOVE, ENABLE, DISABLE and STATUS are bare
	 * words and RELAY, CONFIGURE, TEST, STARTUP and SHUTDOWN repeat across channels, so whole-word
	 * comparison on a known channel is needed.
	 */
	public static final String kReqTypePublisherRegistration = "REGISTRATION";
	public static final String kReqTypePublisherShutdown = "SHUTDOWN";
	public static final String kReqTypePublisherStartup = "STARTUP";
	public static final String kReqTypePublisherConfigure = "CONFIGURE";
	public static final String kReqTypePublisherRelay = "RELAY";
	public static final String kReqTypePublisherTest = "TEST";
	public static final String kReqTypePublisherAddPublication = "ADD";
	public static final String kReqTypePublisherRemovePublication = "REMOVE";
	public static final String kReqTypePublisherDisable = "DISABLE";
	public static final String kReqTypePublisherEnable = "ENABLE";
	public static final String kReqTypePublisherStatus = "STATUS";
	public static final String kReqKeyPublisherRegistrationObject = "registrationObject";

	/**
	 * Configuration migration tokens begin "CONFIG_MIG_". They share "CONFIG_" with the
	 * CONFIG_MNG_ group, while CONFIGCTRL_ values do not start with "CONFIG_" at all.
	 */
	public static final String kReqTypeConfigMigrationImportPackageAsync = "CONFIG_MIG_IMPORT_PACKAGE_ASYNC";
	public static final String kReqTypeConfigMigrationExportPackageAsync = "CONFIG_MIG_EXPORT_PACKAGE_ASYNC";
	public static final String kReqTypeConfigMigrationGetRunningJobs = "CONFIG_MIG_GET_RUNNING_JOBS";
	public static final String kReqTypeConfigMigrationGetJobs = "CONFIG_MIG_GET_JOBS";
	/**
	 * CONFIG_MIG_GET_JOB_BY_ID and CONFIG_MIG_GET_JOBS part at JOB_ against JOBS, so neither is a
	 * prefix of the other; the delete pair below is built the same way.
	 */
	public static final String kReqTypeConfigMigrationGetJobById = "CONFIG_MIG_GET_JOB_BY_ID";
	public static final String kReqTypeConfigMigrationDeleteCompletedJobs = "CONFIG_MIG_DELETE_COMPLETED_JOBS";
	public static final String kReqTypeConfigMigrationDeleteCompletedJobById = "CONFIG_MIG_DELETE_COMPLETED_JOB_BY_ID";
	public static final String kReqTypeConfigMigrationGetJobLogFileById = "CONFIG_MIG_GET_JOB_LOG_FILE_BY_ID";
	/**
	 * The CRC-checking key here is one of six such flags with distinct values: item, resource,
	 * log, configuration, key file and project icon.
	 */
	public static final String kReqKeyConfigurationFileCRCCheckingEnabled = "configurationFileCRCCheckingEnabled";	
	public static final String kReqKeyConfigurationFilter = "configurationFilter";
	public static final String kReqKeyConfigurationImportMode = "configurationImportMode";
	public static final String kReqKeyConfigurationProjectImportMode = "configurationProjectImportMode";
	public static final String kReqKeyConfigurationPauseNotifications = "configurationPauseNotifications";
	public static final String kReqKeyConfigurationSharedResource = "configurationSharedResource";
	/**
	 * Path and file-name keys for the migration package; the shared-resource key above names where
	 * the package is kept.
	 */
	public static final String kReqKeyConfigurationPath = "configurationPath";
	public static final String kReqKeyConfigurationNMDirectives = "configurationNMDirectives";
	public static final String kReqKeyConfigurationRecordResourceLocation = "configurationRecordResourceLocation";
	public static final String kReqKeyConfigurationFileName = "configurationFileName";	
	public static final String kReqKeyConfigurationContentType = "configurationContentType";	
	/**
	 * Flags that change what an export includes.
	 */
	public static final String kReqKeyConfigurationExcludeSensitiveInfo = "configurationExcludeSensitiveInfo";	
	public static final String kReqKeyConfigurationDisableProjectItems = "configurationDisableProjectItems";	
	public static final String kReqKeyConfigurationUserName = "configurationUserName";	
	public static final String kReqKeyConfigurationLicenseFileType = "configurationLicenseFileType";	

	/**
	 * Encryption tokens begin "ENCRYPT_". CHANGE_TOSYSTEMMODE joins TO and SYSTEMMODE without an
	 * underscore.
	 */
	public static final String kReqTypeEncryptGetInfo = "ENCRYPT_GET_INFO";
	public static final String kReqTypeEncryptGetKeyInfos = "ENCRYPT_GET_KEYINFOS";
	public static final String kReqTypeEncryptDownloadKeyFile = "ENCRYPT_DOWNLOAD_KEYFILE";
	public static final String kReqTypeEncryptUploadKeyFile = "ENCRYPT_UPLOAD_KEYFILE";
	public static final String kReqTypeEncryptGenerateKey = "ENCRYPT_GENERATE_KEY";
	public static final String kReqTypeEncryptChangeToSystemMode = "ENCRYPT_CHANGE_TOSYSTEMMODE";
	public static final String kReqTypeEncryptGetStatus = "ENCRYPT_GET_STATUS";
	/**
	 * The key-file CRC flag for ENCRYPT_UPLOAD_KEYFILE, following the same naming as the other CRC
	 * keys.
	 */
	public static final String kReqKeyKeyFileCRCCheckingEnabled = "keyFileCRCCheckingEnabled";	
	
	/**
	 * Licensing tokens begin "LIC_". CLIENTLICENSING_ values further down do not begin with
	 * "LIC_", so the two groups do not overlap under a prefix test.
	 */
	public static final String kReqTypeLicensingInstallLicenseFile = "LIC_INSTALL_LICENSE_FILE";
	public static final String kReqTypeLicensingGetLicenseFileCapabilities = "LIC_GET_LICENSE_FILE_CAPABILITIES";
	/**
	 * Install and status from the license server are two tokens; the refresh and PAYG status
	 * tokens below follow the same shape.
	 */
	public static final String kReqTypeLicensingInstallLicenseFileFromLicenseServer = "LIC_INSTALL_LICENSE_FILE_FROM_LICENSESERVER";
	public static final String kReqTypeLicensingGetLicenseRequestStatusFromLicenseServer = "LIC_GET_LICENSE_STATUS_FROM_LICENSESERVER";
	public static final String kReqTypeLicensingGenerateLicenseRequest = "LIC_GENERATE_LICENSE_REQUEST";
	public static final String kReqTypeLicensingGetMachineKey = "LIC_GET_MACHINE_KEY";
	public static final String kReqTypeLicensingGetMachineUuid = "LIC_GET_MACHINE_UUID";
	public static final String kReqTypeLicensingRefreshLicenseFileFromLicenseServer = "LIC_REFRESH_LICENSE_FILE_FROM_LICENSESERVER";
	public static final String kReqTypeLicensingGetLicenseRefreshStatusFromLicenseServer = "LIC_REFRESH_GET_STATUS_FROM_LICENSESERVER";
	public static final String kReqTypeLicensingGetPAYGRequestStatusFromLicenseServer = "LIC_PAYGREQUEST_GET_STATUS_FROM_LICENSESERVER";
	public static final String kReqTypeLicensingGetLicenseStatus = "LIC_GET_LICENSE_STATUS";
	public static final String kReqTypeLicensingIsLicenseManagementEnabled = "LIC_IS_LICENSE_MANAGEMENT_ENABLED";
	public static final String kReqTypeLicensingReloadLicense = "LIC_RELOAD_LICENSE";	
	/**
	 * Expiry and low-credit tokens carry SYS_EVENT in the LIC_ group, not the SE_ prefix.
	 */
	public static final String kReqTypeLicensingSysEventExpiry = "LIC_SYS_EVENT_EXPIRY";	
	public static final String kReqTypeLicensingSysEventLowCredit = "LIC_SYS_EVENT_LOWCREDIT";
	/**
	 * Dynamic-engine credit, config and usage-file tokens are also under LIC_.
	 */
	public static final String kReqTypeGetDynamicEngineCredit = "LIC_GET_DYNAMICENGINE_CREDIT";
	public static final String kReqTypeGetDynamicEngineConfig = "LIC_GET_DYNAMICENGINE_CONFIG";
	public static final String kReqTypeGetDynamicEngineUsageFile = "LIC_GET_DYNAMICENGINE_USAGEFILE";
	
	/**
	 * "category" is the same text as kReqKeyCleanupTaskCategory, and "email" equals the XML
	 * attribute kXmlUserAccount_Email, although that one names an attribute, not a request key.
	 */
	public static final String kReqKeyLicensingCategory = "category";
	public static final String kReqKeyLicensingSalesSource = "salesSource";
	public static final String kReqKeyLicensingFirstName = "firstName";
	public static final String kReqKeyLicensingLastName = "lastName";
	public static final String kReqKeyLicensingEmail = "email";
	public static final String kReqKeyLicensingSerialNumber = "serialNumber";
	public static final String kReqKeyLicensingCompany = "company";
	public static final String kReqKeyLicensingIndustry = "industry";
	public static final String kReqKeyLicensingSubscribeToUpdates = "subscribeToUpdates";
	/**
	 * The server URI and public IP keys complete the license request fields above.
	 */
	public static final String kReqKeyLicensingFmeServerUri = "fmeServerUri";
	public static final String kReqKeyLicensingPublicIp = "publicIp";
	
	/**
	 * Configuration-management tokens begin "CONFIG_MNG_". CONFIG_MNG_BROADCAST_CHECK does not
	 * start with "BROADCAST_", so the BROADCAST_ group below does not include it.
	 */
	public static final String kReqTypeConfigUpdatePublicHostname = "CONFIG_MNG_UPDATE_PUBLIC_HOSTNAME";	
	public static final String kReqTypeConfigInstallDefaultComponents = "CONFIG_MNG_INSTALL_DEFAULT_COMPONENTS";	
	/**
	 * Get and update of a single property go with the keys configurationPropName and
	 * configurationPropValue below.
	 */
	public static final String kReqTypeConfigGetConfigProperty = "CONFIG_MNG_GET_CONFIGPROP";	
	public static final String kReqTypeConfigUpdateConfigProperty = "CONFIG_MNG_UPDATE_CONFIGPROP";	
	/**
	 * System email has get, update, test and is-defined tokens; the XML element is
	 * kXmlSystemEmail_Element.
	 */
	public static final String kReqTypeConfigGetSystemEmailProperties = "CONFIG_MNG_GET_SYS_EMAIL_PROPS";	
	public static final String kReqTypeConfigUpdateSystemEmailProperties = "CONFIG_MNG_UPDATE_SYS_EMAIL_PROPS";	
	public static final String kReqTypeConfigTestSystemEmailProperties = "CONFIG_MNG_TEST_SYS_EMAIL_PROPS";	
	public static final String kReqTypeConfigIsSystemEmailDefined = "CONFIG_MNG_IS_SYS_EMAIL_DEFINED";	
	/**
	 * Proxy settings split into config get and update, an enabled flag update and an enabled
	 * query; the keys are configurationIsProxyEnabled and configurationProxyConfig.
	 */
	public static final String kReqTypeConfigGetProxyConfig = "CONFIG_MNG_GET_PROXY_CONFIG";	
	public static final String kReqTypeConfigUpdateProxyEnabled = "CONFIG_MNG_UPDATE_PROXY_ENABLED";	
	public static final String kReqTypeConfigIsProxyEnabled = "CONFIG_MNG_IS_PROXY_ENABLED";	
	public static final String kReqTypeConfigUpdateProxyConfig = "CONFIG_MNG_UPDATE_PROXY_CONFIG";	
	/**
	 * Password-expiration get and update use kReqKeyConfigurationPasswordExpirationConfig.
	 */
	public static final String kReqTypeConfigGetPasswordExpirationConfig = "CONFIG_MNG_GET_PASSWORD_EXPIRATION_CONFIG";	
	public static final String kReqTypeConfigUpdatePasswordExpirationConfig = "CONFIG_MNG_UPDATE_PASSWORD_EXPIRATION_CONFIG";	
	public static final String kReqTypeConfigBroadcastCheck = "CONFIG_MNG_BROADCAST_CHECK";	
	public static final String kReqKeyConfigurationHostname = "configurationHostname";
	public static final String kReqKeyConfigurationConfigPropName = "configurationPropName";
	public static final String kReqKeyConfigurationConfigPropValue = "configurationPropValue";
	public static final String kReqKeyConfigurationSystemEmail = "configurationSystemEmail";
	public static final String kReqKeyConfigurationIsProxyEnabled = "configurationIsProxyEnabled";
	public static final String kReqKeyConfigurationProxyConfig = "configurationProxyConfig";
	public static final String kReqKeyConfigurationPasswordExpirationConfig = "configurationPasswordExpirationConfig";
	/**
	 * Build string, build number and platform keys carry the "configuration" prefix like the rest
	 * of this group.
	 */
	public static final String kReqKeyConfigurationBuildString = "configurationBuildString";
	public static final String kReqKeyConfigurationBuildNumber = "configurationBuildNumber";
	public static final String kReqKeyConfigurationPlatform = "configurationPlatform";
	
	/**
	 * Shared-resource tokens begin "SR_". SR_GET_SHAREDRESOURCE is a prefix of
	 * SR_GET_SHAREDRESOURCES and both BYUSER forms.
	 */
	public static final String kReqTypeGetSharedResources = "SR_GET_SHAREDRESOURCES";
	public static final String kReqTypeGetNumSharedResources = "SR_GET_NUMSHAREDRESOURCES";
	public static final String kReqTypeGetSharedResourcesByUser = "SR_GET_SHAREDRESOURCES_BYUSER";
	public static final String kReqTypeGetNumSharedResourcesByUser = "SR_GET_NUMSHAREDRESOURCES_BYUSER";
	public static final String kReqTypeGetSharedResource = "SR_GET_SHAREDRESOURCE";
	/**
	 * SR_EXISTS is a prefix of SR_EXISTS_SR.
	 */
	public static final String kReqTypeSharedResourceExists = "SR_EXISTS";
	/**
	 * SR_DOWNLOAD begins SR_DOWNLOAD_URL, which in turn begins SR_DOWNLOAD_URL_PARAMS; the upload
	 * tokens nest the same way.
	 */
	public static final String kReqTypeSharedResourceDownload = "SR_DOWNLOAD";
	public static final String kReqTypeSharedResourceUpload = "SR_UPLOAD";
	public static final String kReqTypeSharedResourceDownloadUrl = "SR_DOWNLOAD_URL";
	public static final String kReqTypeSharedResourceUploadUrl = "SR_UPLOAD_URL";
	public static final String kReqTypeSharedResourceDownloadUrlParams = "SR_DOWNLOAD_URL_PARAMS";
	public static final String kReqTypeSharedResourceUploadUrlParams = "SR_UPLOAD_URL_PARAMS";
	public static final String kReqTypeTestSharedResource = "SR_TEST_SHAREDRESOURCE";
	public static final String kReqTypeSharedResourceCopy = "SR_COPY";
	public static final String kReqTypeSharedResourceMove = "SR_MOVE";
	/**
	 * SR_GET begins every SR_GET_ token, including SR_GET_SRTYPES, so a dispatcher must test the
	 * longer tokens or use exact equality.
	 */
	public static final String kReqTypeSharedResourceGet = "SR_GET";
	public static final String kReqTypeSharedResourceList = "SR_LIST";
	public static final String kReqTypeSharedResourceMake = "SR_MAKE";
	public static final String kReqTypeSharedResourceDelete = "SR_DELETE";
	/**
	 * SR_SR_COPY and SR_SR_MOVE begin "SR_" but not "SR_COPY" or "SR_MOVE".
	 */
	public static final String kReqTypeSharedResourceToSharedResourceCopy = "SR_SR_COPY";
	public static final String kReqTypeSharedResourceToSharedResourceMove = "SR_SR_MOVE";
	public static final String kReqTypeSharedResourceGetTypes = "SR_GET_SRTYPES";
	/**
	 * Tokens ending in _SR act on the shared-resource definition; the shorter ones above act on
	 * paths inside it and take the path keys below.
	 */
	public static final String kReqTypeSharedResourceExistsSharedResource = "SR_EXISTS_SR";
	public static final String kReqTypeSharedResourceAddSharedResource = "SR_ADD_SR";
	public static final String kReqTypeSharedResourceUpdateSharedResource = "SR_UPDATE_SR";
	public static final String kReqTypeSharedResourceRemoveSharedResource = "SR_REMOVE_SR";
	
	public static final String kReqKeySharedResourceName = "srName";
	/**
	 * Source and destination name and path keys go with the copy and move tokens; "srRecursive"
	 * and "srDecrypt" are flags.
	 */
	public static final String kReqKeySharedResourceSrcName = "srSrcName";
	public static final String kReqKeySharedResourceDestName = "srDestName";
	public static final String kReqKeySharedResourcePath = "srPath";
	public static final String kReqKeySharedResourceSrcPath = "srSrcPath";
	public static final String kReqKeySharedResourceDestPath = "srDestPath";
	public static final String kReqKeySharedResourceRecursive = "srRecursive";
	public static final String kReqKeySharedResourceObject = "srObject";
	public static final String kReqKeySharedResourceParameters = "srParams";
	public static final String kReqKeySharedResourceLimit = "srLimit";
	public static final String kReqKeySharedResourceDecrypt = "srDecrypt";

	/**
	 * Node tokens begin "NODE_" with no underscore inside the phrase after it. NODE_GETNODEINFO is
	 * a prefix of NODE_GETNODEINFOS.
	 */
	public static final String kReqTypeNodeExists = "NODE_EXISTS";
	public static final String kReqTypeGetDeploymentInfo = "NODE_GETDEPLOYMENTINFO";
	public static final String kReqTypeGetNodeInfos = "NODE_GETNODEINFOS";
	public static final String kReqTypeGetNumNodes = "NODE_GETNUMNODES";
	public static final String kReqTypeGetNodeInfo = "NODE_GETNODEINFO";
	public static final String kReqTypeAddNode = "NODE_ADDNODE";
	public static final String kReqTypeRemoveNode = "NODE_REMOVENODE";
	/**
	 * Registration query, register and deregister; kReqValueRegistered, "Registered", is declared
	 * further down.
	 */
	public static final String kReqTypeIsNodeRegistered = "NODE_ISREGISTERED";
	public static final String kReqTypeRegisterNode = "NODE_REGISTER";
	public static final String kReqTypeDeregisterNode = "NODE_DEREGISTER";
	public static final String kReqKeyNodeName = "nodeName";
	public static final String kReqKeyNodeInfoObject = "nodeInfoObject";
	
	/**
	 * NODE_GETPROCESSCONFIG (below) begins NODE_GETPROCESSCONFIGTEMPLATE,
	 * NODE_GETPROCESSCONFIGTEMPLATES, NODE_GETPROCESSCONFIGSBYTYPE and NODE_GETPROCESSCONFIGS.
	 */
	public static final String kReqTypeNodeGetProcessConfigTemplate = "NODE_GETPROCESSCONFIGTEMPLATE";	
	public static final String kReqTypeNodeGetProcessConfigTemplates = "NODE_GETPROCESSCONFIGTEMPLATES";	
	public static final String kReqTypeNodeProcessConfigExists = "NODE_PROCESSCONFIGEXISTS";
	public static final String kReqTypeNodeAddProcessConfig = "NODE_ADDPROCESSCONFIG";
	/**
	 * NODE_REMOVEPROCESSCONFIG is a prefix of NODE_REMOVEPROCESSCONFIGBYTYPE and
	 * NODE_REMOVEPROCESSCONFIGS. The by-type remove keeps CONFIG singular, while the by-type get
	 * uses CONFIGS.
	 */
	public static final String kReqTypeNodeRemoveProcessConfig = "NODE_REMOVEPROCESSCONFIG";	
	public static final String kReqTypeNodeRemoveProcessConfigsByType = "NODE_REMOVEPROCESSCONFIGBYTYPE";
	public static final String kReqTypeNodeRemoveProcessConfigs = "NODE_REMOVEPROCESSCONFIGS";
	public static final String kReqTypeNodeGetProcessConfig = "NODE_GETPROCESSCONFIG";
	public static final String kReqTypeNodeGetProcessConfigsByType = "NODE_GETPROCESSCONFIGSBYTYPE";
	public static final String kReqTypeNodeGetProcessConfigs = "NODE_GETPROCESSCONFIGS";
	public static final String kReqTypeNodeStartProcessesByType = "NODE_STARTPROCESSESBYTYPE";
	/**
	 * NODE_STARTPROCESS is a prefix of NODE_STARTPROCESSES and NODE_STARTPROCESSESBYTYPE; the stop
	 * tokens nest the same way.
	 */
	public static final String kReqTypeNodeStartProcesses = "NODE_STARTPROCESSES";
	public static final String kReqTypeNodeStopProcessesByType = "NODE_STOPPROCESSESBYTYPE";
	public static final String kReqTypeNodeStopProcesses = "NODE_STOPPROCESSES";
	/**
	 * NODE_GETPROCESSINFO begins both the by-type and plural info tokens.
	 */
	public static final String kReqTypeNodeGetProcessInfo = "NODE_GETPROCESSINFO";
	public static final String kReqTypeNodeGetProcessInfosByType = "NODE_GETPROCESSINFOSBYTYPE";
	public static final String kReqTypeNodeGetProcessInfos = "NODE_GETPROCESSINFOS";
	public static final String kReqTypeNodeStartProcess = "NODE_STARTPROCESS";
	/**
	 * Volatile processes have their own start and stop tokens, apart from the plain start, stop,
	 * destroy and restart tokens.
	 */
	public static final String kReqTypeNodeStartVolatileProcess = "NODE_STARTVOLATILEPROCESS";
	public static final String kReqTypeNodeStopVolatileProcess = "NODE_STOPVOLATILEPROCESS";
	public static final String kReqTypeNodeStopProcess = "NODE_STOPPROCESS";
	public static final String kReqTypeNodeDestroyProcess = "NODE_DESTROYPROCESS";
	public static final String kReqTypeNodeRestartProcess = "NODE_RESTARTPROCESS";
	
	/**
	 * Process name, PID and type keys; "processConfigObject" and "nodeFilter" follow.
	 */
	public static final String kReqKeyNodeProcessName = "processName";
	public static final String kReqKeyNodeProcessPID = "processPID";
	public static final String kReqKeyNodeProcessType = "processType";
	public static final String kReqKeyProcessConfigObject = "processConfigObject";	
	public static final String kReqKeyNodeFilter = "nodeFilter";
	
	/**
	 * Capitalised "Registered"; under case-sensitive comparison "registered" would not match.
	 */
	public static final String kReqValueRegistered = "Registered";
	
	/**
	 * Cleanup tokens begin "CU_". CU_GETTASK is a prefix of CU_GETTASKS.
	 */
	public static final String kReqTypeCleanupGetTask = "CU_GETTASK";	
	public static final String kReqTypeCleanupTaskExists = "CU_TASKEXISTS";	
	public static final String kReqTypeCleanupGetTasks = "CU_GETTASKS";
	public static final String kReqTypeCleanupAddTask = "CU_ADDTASK";	
	public static final String kReqTypeCleanupUpdateTask = "CU_UPDATETASK";		
	public static final String kReqTypeCleanupRemoveTask = "CU_REMOVETASK";
	/**
	 * Running a cleanup and a resource check are two tokens, apart from the task and config
	 * management around them.
	 */
	public static final String kReqTypeCleanupDoCleanup = "CU_DOCLEANUP";
	public static final String kReqTypeCleanupDoResourceCheck = "CU_DORESOURCECHECK";	
	public static final String kReqTypeCleanupGetCleanupConfig = "CU_GETCLEANUPCONFIG";	
	public static final String kReqTypeCleanupUpdateCleanupConfig = "CU_UPDATECLEANUPCONFIG";	
	public static final String kReqTypeCleanupResetCleanupConfig = "CU_RESETCLEANUPCONFIG";
	
	/**
	 * "category", "name" and "type" are bare generic words, the same text as
	 * kReqKeyLicensingCategory, kReqKeyAutomationName and kReqKeyHealthCheckType, while the object
	 * keys here use "cu".
	 */
	public static final String kReqKeyCleanupTaskCategory = "category";
	public static final String kReqKeyCleanupTaskName = "name";
	public static final String kReqKeyCleanupTaskObject = "cuTaskObject";
	public static final String kReqKeyCleanupConfigObject = "cuConfigObject";
	public static final String kReqKeyCleanupTaskType = "type";
	
	/**
	 * Named-connection tokens begin "NC_". Here the verb comes last (NC_NAMES_GET), unlike most
	 * other groups, which put it first.
	 */
	public static final String kReqTypeNCGetNames = "NC_NAMES_GET";	
	public static final String kReqTypeNCGetNamedConnections = "NC_NAMEDCONNECTIONS_GET";
	/**
	 * NC_NAMEDCONNECTION_GET is a prefix of NC_NAMEDCONNECTION_GET_ROLES and
	 * NC_NAMEDCONNECTION_GET_NONCE, but not of the plural NC_NAMEDCONNECTIONS_GET.
	 */
	public static final String kReqTypeNCGetNamedConnection = "NC_NAMEDCONNECTION_GET";	
	public static final String kReqTypeNCGetNamedConnectionByRoles = "NC_NAMEDCONNECTION_GET_ROLES";	
	public static final String kReqTypeNCGetNamedConnectionByNonce = "NC_NAMEDCONNECTION_GET_NONCE";
	public static final String kReqTypeNCAddNamedConnection = "NC_NAMEDCONNECTION_ADD";
	public static final String kReqTypeNCUpdateNamedConnection = "NC_NAMEDCONNECTION_UPDATE";
	public static final String kReqTypeNCRemoveNamedConnection = "NC_NAMEDCONNECTION_REMOVE";
	public static final String kReqTypeNCExistsNamedConnection = "NC_NAMEDCONNECTION_EXISTS";
	public static final String kReqTypeNCGetNamedConnectionSchema = "NC_NAMEDCONNECTIONSCHEMA_GET";
	public static final String kReqTypeNCGetNamedConnectionSchemas = "NC_NAMEDCONNECTIONSCHEMAS_GET";
	public static final String kReqTypeNCGetNamedConnectionFamilyNames = "NC_NAMEDCONNECTIONFAMILYNAMES_GET";
	/**
	 * NC_NAMEDCONNECTIONS_GET is a prefix of the web-service get, list and names tokens, and
	 * NC_NAMEDCONNECTIONS_GET_WEBSERVICE is itself a prefix of the plural and NAMES forms.
	 */
	public static final String kReqTypeNCGetWebService = "NC_NAMEDCONNECTIONS_GET_WEBSERVICE";
	public static final String kReqTypeNCGetWebServices = "NC_NAMEDCONNECTIONS_GET_WEBSERVICES";
	public static final String kReqTypeNCSaveWebService = "NC_NAMEDCONNECTIONS_SAVE_WEBSERVICE";
	public static final String kReqTypeNCDeleteWebService = "NC_NAMEDCONNECTIONS_DELETE_WEBSERVICE";
	public static final String kReqTypeNCGetWebServiceNames = "NC_NAMEDCONNECTIONS_GET_WEBSERVICENAMES";
	public static final String kReqTypeNCRefreshAuthorizationInfo = "NC_NAMEDCONNECTIONS_REFRESH_AUTHORIZATION_INFO";
	public static final String kReqTypeNCExistsWebService = "NC_NAMEDCONNECTIONS_EXISTS_WEBSERVICE";
	public static final String kReqTypeNCGetAccessTokenByCode = "NC_NAMEDCONNECTIONS_GETACCESSTOKEN_BYCODE";
	/**
	 * The OAuth v1 service token values begin "NC_OAUTHV1SERVICE_", which does not start with the
	 * "NC_OAUTHV1_" used by the service-info tokens further down.
	 */
	public static final String kReqTypeNCOAuthV1ServiceGetRequestToken = "NC_OAUTHV1SERVICE_GET_REQUESTTOKEN";
	public static final String kReqTypeNCOAuthV1ServiceGetAccessToken = "NC_OAUTHV1SERVICE_GET_ACCESSTOKEN";
	/**
	 * Named-connection keys are all lower case. "nctype" begins "nctypelist", "ncwstype" begins
	 * "ncwstypelist", and "ncwsrequesttoken" begins "ncwsrequesttokensecret".
	 */
	public static final String kReqKeyNamedConnectionType = "nctype";
	public static final String kReqKeyNamedConnectionTypeList = "nctypelist";
	public static final String kReqKeyNamedConnectionName = "ncname";
	public static final String kReqKeyNamedConnectionNonce = "ncnonce";
	public static final String kReqKeyNamedConnectionFamily = "ncfamily";
	public static final String kReqKeyNamedConnectionObject = "ncobject";
	public static final String kReqKeyNamedConnectionWebServiceType = "ncwstype";
	public static final String kReqKeyNamedConnectionWebServiceTypeList = "ncwstypelist";
	public static final String kReqKeyNamedConnectionWebServiceObject = "ncwsobject";
	public static final String kReqKeyNamedConnectionWebServiceName = "ncwsname";
	/**
	 * The original web-service name key sits next to the current-name key "ncwsname", so a request
	 * can carry both an old and a new name.
	 */
	public static final String kReqKeyNamedConnectionOriginalWebServiceName = "ncwsorigname";
	public static final String kReqKeyNamedConnectionAuthCode = "ncauthcode";
	public static final String kReqKeyNamedConnectionWebServiceRequestToken = "ncwsrequesttoken";
	public static final String kReqKeyNamedConnectionWebServiceRequestTokenSecret = "ncwsrequesttokensecret";
	public static final String kReqKeyNamedConnectionWebServiceVerifier = "ncwsverifier";
	public static final String kReqKeyNamedConnectionRoles = "ncroles";
	
	/**
	 * Project tokens begin "PROJ_". PROJ_GETNUMPROJECTS is a prefix of PROJ_GETNUMPROJECTSBYOWNER.
	 */
	public static final String kReqTypeProjGetNumProjects = "PROJ_GETNUMPROJECTS";	
	public static final String kReqTypeProjGetNumProjectsByOwner = "PROJ_GETNUMPROJECTSBYOWNER";
	public static final String kReqTypeProjGetProjects = "PROJ_GETPROJECTS";
	public static final String kReqTypeProjGetProjectsByOwner = "PROJ_GETPROJECTSBYOWNER";	
	/**
	 * PROJ_GETPROJECT begins PROJ_GETPROJECTS, PROJ_GETPROJECTSBYOWNER and PROJ_GETPROJECTICON.
	 */
	public static final String kReqTypeProjGetProject = "PROJ_GETPROJECT";	
	public static final String kReqTypeProjAddProject = "PROJ_ADDPROJECT";	
	public static final String kReqTypeProjUpdateProject = "PROJ_UPDATEPROJECT";
	public static final String kReqTypeProjRemoveProject = "PROJ_REMOVEPROJECT";
	public static final String kReqTypeProjExistsProject = "PROJ_EXISTSPROJECT";
	public static final String kReqTypeProjGetRecentProjectsByUser = "PROJ_GETRECENTPROJECTSBYUSER";
	public static final String kReqTypeProjGetNumRecentProjectsByUser = "PROJ_GETNUMRECENTPROJECTSBYUSER";
	public static final String kReqTypeProjTestProject = "PROJ_TESTPROJECT";
	/**
	 * Icon get, update and remove; the upload check key is projectIconCRCCheckingEnabled.
	 */
	public static final String kReqTypeProjGetProjectIcon = "PROJ_GETPROJECTICON";
	public static final String kReqTypeProjUpdateProjectIcon = "PROJ_UPDATEPROJECTICON";
	public static final String kReqTypeProjRemoveProjectIcon = "PROJ_REMOVEPROJECTICON";
	public static final String kReqTypeProjGetDependencies = "PROJ_GETDEPENDENCIES";
	public static final String kReqKeyProjectLimit = "projectLimit";
	public static final String kReqKeyProjectObject = "projectObject";
	public static final String kReqKeyProjectName = "projectName";
	/**
	 * Flags that decide whether a project's items are included or deleted along with it.
	 */
	public static final String kReqKeyProjectIncludeItems = "projectIncludeItems";
	public static final String kReqKeyProjectDeleteItems = "projectDeleteItems";
	public static final String kReqKeyProjectIconCRCCheckingEnabled = "projectIconCRCCheckingEnabled";
	/**
	 * Item type, name and scope keys have the same words as the XML attributes itemtype, itemname
	 * and itemscope, but in camelCase.
	 */
	public static final String kReqKeyProjectItemType = "projectItemType";
	public static final String kReqKeyProjectItemName = "projectItemName";
	public static final String kReqKeyProjectItemScope = "projectItemScope";
	
	/**
	 * Job-router tag tokens begin "JR_". Their keys (tagObject, tagName, canRemoveStreamTag,
	 * assignRepoEngineToDefaultTag, limit, offset, engineName) sit in the parameter-key block.
	 */
	public static final String kReqTypeJRAddTag = "JR_ADDTAG";	
	public static final String kReqTypeJRUpdateTag = "JR_UPDATETAG";	
	public static final String kReqTypeJRRemoveTag = "JR_REMOVETAG";
	public static final String kReqTypeJRTagExists = "JR_TAGEXISTS";
	public static final String kReqTypeJRGetTag = "JR_GETTAG";
	public static final String kReqTypeJRGetAllTags = "JR_GETALLTAGS";
	public static final String kReqTypeJRGetAllTagSummaries = "JR_GETALLTAGSUMMARIES";
	public static final String kReqTypeJRGetNumTags = "JR_GETNUMTAGS";
	public static final String kReqTypeJRGetDefaultTag = "JR_GETDEFAULTTAG";
	public static final String kReqTypeJRRefresh = "JR_REFRESH";
	/**
	 * The exclusive engine assignment is a single token; the engine is named through
	 * kReqKeyEngineName.
	 */
	public static final String kReqTypeJRAssignEngineExclusivelyToTag = "JR_ASSIGNENGINEEXCLUSIVETOTAG";
	
	/**
	 * Version-control tokens begin "VERSIONCONTROL_". VERSIONCONTROL_GET is a prefix of
	 * GETCOMMITS, GETNUMCOMMITS and GETITEM.
	 */
	public static final String kReqTypeVersionControlGet = "VERSIONCONTROL_GET";	
	public static final String kReqTypeVersionControlUpdate = "VERSIONCONTROL_UPDATE";	
	public static final String kReqTypeVersionControlEnable = "VERSIONCONTROL_ENABLE";
	public static final String kReqTypeVersionControlRemove = "VERSIONCONTROL_REMOVE";
	public static final String kReqTypeVersionControlGetCommits = "VERSIONCONTROL_GETCOMMITS";
	public static final String kReqTypeVersionControlGetNumCommits = "VERSIONCONTROL_GETNUMCOMMITS";
	/**
	 * Push and fetch go with kReqKeyRefUpdateIsForced, whose value is the shorter
	 * "refUpdateForced".
	 */
	public static final String kReqTypeVersionControlPushCommits = "VERSIONCONTROL_PUSHCOMMITS";
	public static final String kReqTypeVersionControlFetchCommits = "VERSIONCONTROL_FETCHCOMMITS";
	public static final String kReqTypeVersionControlGetItem = "VERSIONCONTROL_GETITEM";
	/**
	 * Commit of one item uses commitRepository, commitRepositoryItem and commitMessage;
	 * "commitRepository" is a prefix of "commitRepositoryItem".
	 */
	public static final String kReqTypeVersionControlCommitItem = "VERSIONCONTROL_COMMITITEM";
	public static final String kReqKeyVersionControlObject = "versionControlObject";
	public static final String kReqKeyCommitLimit = "commitLimit";
	public static final String kReqKeyCommitRepository = "commitRepository";
	public static final String kReqKeyCommitRepositoryItem = "commitRepositoryItem";
	public static final String kReqKeyCommitSha = "commitSha";
	public static final String kReqKeyVersionControlIsEnabled = "versionControlIsEnabled";
	public static final String kReqKeyRefUpdateIsForced = "refUpdateForced";
	public static final String kReqKeyCommitMessage = "commitMessage";
	
	/**
	 * Password-reset tokens begin "PASSWORDRESET_". PASSWORD_RULE_ values do not start with
	 * "PASSWORDRESET_", although both start with "PASSWORD".
	 */
	public static final String kReqTypePasswordResetEnable = "PASSWORDRESET_ENABLE";	
	public static final String kReqTypePasswordResetEmail = "PASSWORDRESET_EMAIL";	
	public static final String kReqTypeResetPassword = "PASSWORDRESET_RESET";	
	public static final String kReqTypeIsPasswordResetEnabled = "PASSWORDRESET_IS_ENABLED";
	public static final String kReqTypeGetPasswordReset = "PASSWORDRESET_GET";
	public static final String kReqTypeUpdatePasswordReset = "PASSWORDRESET_UPDATE";
	public static final String kReqKeyPasswordResetIsEnabled = "passwordResetIsEnabled";
	public static final String kReqKeyPasswordResetObject = "passwordResetObject";
	
	/**
	 * Password-rule info get, update and enable; the XML attributes for rules are in upper case.
	 */
	public static final String kReqTypePasswordRuleGetInfo = "PASSWORD_RULE_GET_INFO";	
	public static final String kReqTypePasswordRuleInfoUpdate = "PASSWORD_RULE_UPDATE";	
	public static final String kReqTypePasswordRuleEnable = "PASSWORD_RULE_ENABLE";	
	public static final String kReqKeyPasswordRuleIsEnabled = "passwordRuleIsEnabled";
	public static final String kReqKeyPasswordRuleInfoObject = "passwordRuleInfoObject";
	
 	/**
 	 * Automation tokens begin "AUTOMATION_". AUTOMATION_GET is a prefix of about a dozen of them
 	 * (GET_NODES, GET_LIST, GET_STATUS, GET_LOG and others), so this group needs exact matching.
 	 */
 	public static final String kReqTypeGetAutomationNodes = "AUTOMATION_GET_NODES";	
	public static final String kReqTypeGetAutomationLinks = "AUTOMATION_GET_LINKS";
	public static final String kReqTypeGetAutomationGlobals = "AUTOMATION_GET_GLOBALS";
	public static final String kReqTypeCommitAutomation = "AUTOMATION_COMMIT";
	public static final String kReqTypeCreateAutomation = "AUTOMATION_CREATE";
	/**
	 * AUTOMATION_GET_LIST is a prefix of AUTOMATION_GET_LIST_COUNT.
	 */
	public static final String kReqTypeGetAutomations = "AUTOMATION_GET_LIST";	
	public static final String kReqTypeGetNumAutomations = "AUTOMATION_GET_LIST_COUNT";
	public static final String kReqTypeGetAutomation = "AUTOMATION_GET";
	public static final String kReqTypeGetAutomationExists = "AUTOMATION_EXISTS";
	public static final String kReqTypeUpdateAutomation = "AUTOMATION_UPDATE";
	public static final String kReqTypeRemoveAutomation = "AUTOMATION_REMOVE";
	public static final String kReqTypeEnableAutomation = "AUTOMATION_ENABLE";
	/**
	 * Status has get, poll and set forms; polling goes with kReqKeyAutomationStatusRequestId, the
	 * generic "requestId".
	 */
	public static final String kReqTypeGetAutomationStatus = "AUTOMATION_GET_STATUS";
	public static final String kReqTypePollAutomationStatus = "AUTOMATION_POLL_STATUS";
	public static final String kReqTypeSetAutomationStatus = "AUTOMATION_SET_STATUS";
	public static final String kReqTypeGetAutomationGetMessageSchema = "AUTOMATION_GET_MESSAGE_SCHEMA";
	public static final String kReqTypeGetAutomationThumbnail = "AUTOMATION_GET_THUMBNAIL";	
	public static final String kReqTypeUpdateAutomationThumbnail = "AUTOMATION_UPDATE_THUMBNAIL";
	/**
	 * Tag add, list and remove use kReqKeyAutomationTag, "tag", the same text as kReqKeyTag.
	 */
	public static final String kReqTypeAddAutomationTag = "AUTOMATION_ADD_TAG";
	public static final String kReqTypeGetAutomationTags = "AUTOMATION_GET_TAGS";
	public static final String kReqTypeRemoveAutomationTag = "AUTOMATION_REMOVE_TAG";
	public static final String kReqTypeValidateAutomationNode = "AUTOMATION_VALIDATE_NODE";
	public static final String kReqTypePollAutomationNodeStatus = "AUTOMATION_POLL_NODE_STATUS";
	/**
	 * Log read, event IDs, log-file generation and log clearing; the clear value ends in LOG_FILE,
	 * not LOG.
	 */
	public static final String kReqTypeGetAutomationLog = "AUTOMATION_GET_LOG";
	public static final String kReqTypeGetAutomationEventIds = "AUTOMATION_GET_EVENT_IDS";
	public static final String kReqTypeGenerateAutomationLogFile = "AUTOMATION_GENERATE_LOG_FILE";
	public static final String kReqTypeClearAutomationLog = "AUTOMATION_CLEAR_LOG_FILE";
	/**
	 * This trigger's value does not share the AUTOMATION_TRIGGER_ stem of the webhook, manual and
	 * schedule triggers below, so a prefix test on that stem leaves it out.
	 */
	public static final String kReqTypeTriggerAutomationTopic = "AUTOMATION_SEND_CONTENT_ROUTER_NOTIFICATION";
	public static final String kReqTypeTriggerAutomationWebhook = "AUTOMATION_TRIGGER_WEBHOOK";
	public static final String kReqTypeTriggerAutomationManual = "AUTOMATION_TRIGGER_MANUAL";
	public static final String kReqTypeTriggerAutomationSchedule = "AUTOMATION_TRIGGER_SCHEDULE";
	public static final String kReqTypeGetAutomationMetrics = "AUTOMATION_GET_METRICS";

	/**
	 * The automation keys are short generic words. "node" begins "nodes" and "tag" begins "tags",
	 * and "name", "offset", "limit" and "tag" repeat values from other groups.
	 */
	public static final String kReqKeyAutomationId = "id";
	public static final String kReqKeyAutomationNodes = "nodes";
	public static final String kReqKeyAutomationNode = "node";
	public static final String kReqKeyAutomationLinks = "links";	
	public static final String kReqKeyAutomationGlobals = "globals";
	public static final String kReqKeyAutomationName = "name";	
	public static final String kReqKeyAutomationTags = "tags";
	public static final String kReqKeyAutomationEnabled = "enabled";
	public static final String kReqKeyAutomation = "automation";
	public static final String kReqKeyAutomationStatusRequestId = "requestId";
	public static final String kReqKeyAutomationThumbnail = "thumbnail";
	public static final String kReqKeyAutomationTag = "tag";
	public static final String kReqKeyAutomationOffset = "offset";
	public static final String kReqKeyAutomationLimit = "limit";
	public static final String kReqKeyAutomationEventId = "eventId";
	public static final String kReqKeyAutomationLogSeverity = "logSeverity";
	public static final String kReqKeyAutomationLogSort = "logSort";
	/**
	 * A flag key for log reads, next to the severity and sort keys.
	 */
	public static final String kReqKeyAutomationLogSinceEnable = "logSinceEnable";
	public static final String kReqKeyNodeId = "nodeId";
	/**
	 * Ownership, running and user-name filters; "userName" differs from kReqKeyUserName's
	 * "username" by case.
	 */
	public static final String kReqKeyAutomationOwnershipFilter = "ownership";
	public static final String kReqKeyAutomationRunningFilter = "running";
	public static final String kReqKeyAutomationUserNameFilter = "userName";
	/**
	 * Route name and content keys go with the topic trigger above.
	 */
	public static final String kReqKeyAutomationRouteName = "routeName";
	public static final String kReqKeyAutomationRouteContent = "routeContent";
	public static final String kReqKeyAutomationMessage = "message";
	
	/**
	 * OAuth v1 service-info tokens begin "NC_OAUTHV1_". The two delete tokens share
	 * "NC_OAUTHV1_DELETESERVICEINFO_" and differ only in TOKEN against EXPIRATION.
	 */
	public static final String kReqTypeOAuthV1GetServiceInfo = "NC_OAUTHV1_GETSERVICEINFO";	
	public static final String kReqTypeOAuthV1AddServiceInfo = "NC_OAUTHV1_ADDSERVICEINFO";
	public static final String kReqTypeOAuthV1UpdateServiceInfo = "NC_OAUTHV1_UPDATESERVICEINFO";
	public static final String kReqTypeOAuthV1DeleteServiceInfoByToken = "NC_OAUTHV1_DELETESERVICEINFO_TOKEN";
	public static final String kReqTypeOAuthV1DeleteServiceInfoByExpiration = "NC_OAUTHV1_DELETESERVICEINFO_EXPIRATION";
	public static final String kReqKeyOAuthV1ServiceInfoObject = "oauthV1ServiceInfoObject";
	/**
	 * "requestToken" is camelCase, while the named-connection equivalent
	 * kReqKeyNamedConnectionWebServiceRequestToken is "ncwsrequesttoken".
	 */
	public static final String kReqKeyOAuthV1RequestToken = "requestToken";
	public static final String kReqKeyOAuthV1Expiration = "expiration";
	
	/**
	 * Server-app tokens begin "APP_", which also begins every APP_SUITE_ token; a prefix test on
	 * "APP_" sends suite requests the same way.
	 */
	public static final String kReqTypeGetNumServerApps = "APP_GET_LIST_COUNT";	
	public static final String kReqTypeGetServerApps = "APP_GET_LIST";	
	public static final String kReqTypeCreateServerApp = "APP_CREATE";
	public static final String kReqTypeUpdateServerApp = "APP_UPDATE";
	/**
	 * APP_GET is a prefix of APP_GET_LIST, APP_GET_LIST_COUNT, APP_GET_CI_DECRYPT_TOKEN,
	 * APP_GETICONMETADATA and APP_GETFILE.
	 */
	public static final String kReqTypeGetServerApp = "APP_GET";
	public static final String kReqTypeGetServerAppCaseInsensitiveDecryptToken = "APP_GET_CI_DECRYPT_TOKEN";
	public static final String kReqTypeIsPermittedToRunServerApp = "APP_RUNPERMITTED";
	public static final String kReqTypeRemoveServerApp = "APP_REMOVE";
	public static final String kReqTypeExistsServerApp = "APP_EXISTS";
	/**
	 * A name-validity check for a new app, apart from APP_EXISTS.
	 */
	public static final String kReqTypeCheckNewServerAppNameValid = "APP_CHECKNEWNAME";
	public static final String kReqTypeGetServerAppIconMetadata = "APP_GETICONMETADATA";
	/**
	 * App file get, update and remove use kReqKeyServerAppFileType to say which file.
	 */
	public static final String kReqTypeGetServerAppFile = "APP_GETFILE";
	public static final String kReqTypeUpdateServerAppFile = "APP_UPDATEFILE";
	public static final String kReqTypeRemoveServerAppFile = "APP_REMOVEFILE";
	/**
	 * Changes the owner through kReqKeyServerAppOwner.
	 */
	public static final String kReqTypeUpdateServerAppOwner = "APP_UPDATEOWNER";
	
	/**
	 * Suite tokens begin "APP_SUITE_". APP_SUITE_GET below is a prefix of the list, count,
	 * case-insensitive, icon-metadata and file get tokens.
	 */
	public static final String kReqTypeGetNumServerAppSuites = "APP_SUITE_GET_LIST_COUNT";	
	public static final String kReqTypeGetServerAppSuites = "APP_SUITE_GET_LIST";	
	public static final String kReqTypeCreateServerAppSuite = "APP_SUITE_CREATE";
	public static final String kReqTypeUpdateServerAppSuite = "APP_SUITE_UPDATE";
	public static final String kReqTypeGetServerAppSuite = "APP_SUITE_GET";
	public static final String kReqTypeGetServerAppSuiteCaseInsensitive = "APP_SUITE_GET_CI";
	public static final String kReqTypeIsPermittedToRunServerAppSuite = "APP_SUITE_RUNPERMITTED";
	public static final String kReqTypeRemoveServerAppSuite = "APP_SUITE_REMOVE";
	public static final String kReqTypeExistsServerAppSuite = "APP_SUITE_EXISTS";
	public static final String kReqTypeGetServerAppSuiteIconMetadata = "APP_SUITE_GETICONMETADATA";
	public static final String kReqTypeGetServerAppSuiteFile = "APP_SUITE_GETFILE";
	public static final String kReqTypeUpdateServerAppSuiteFile = "APP_SUITE_UPDATEFILE";
	public static final String kReqTypeRemoveServerAppSuiteFile = "APP_SUITE_REMOVEFILE";
	/**
	 * Link files have their own APP_SUITE_LINK_ tokens, so APP_SUITE_GETFILE and
	 * APP_SUITE_LINK_GETFILE are different requests.
	 */
	public static final String kReqTypeGetServerAppSuiteLinkFile = "APP_SUITE_LINK_GETFILE";
	public static final String kReqTypeUpdateServerAppSuiteLinkFile = "APP_SUITE_LINK_UPDATEFILE";
	public static final String kReqTypeRemoveServerAppSuiteLinkFile = "APP_SUITE_LINK_REMOVEFILE";
	
	public static final String kReqKeyServerAppObject = "serverAppObject";
	public static final String kReqKeyServerAppName = "serverAppName";
	public static final String kReqKeyServerAppOwner = "serverAppOwner";
	/**
	 * "offset" and "limit" are the same text for apps, suites, automations and job-router tags.
	 */
	public static final String kReqKeyServerAppOffset = "offset";
	public static final String kReqKeyServerAppLimit = "limit";
	public static final String kReqKeyServerAppFileType = "serverAppFileType";
	
	public static final String kReqKeyServerAppSuiteObject = "serverAppSuiteObject";
	public static final String kReqKeyServerAppSuiteName = "serverAppSuiteName";
	/**
	 * The link ID key goes with the link-file tokens; the link-file type key is separate from the
	 * suite file type key.
	 */
	public static final String kReqKeyServerAppSuiteLinkID = "serverAppSuiteLinkID";
	public static final String kReqKeyServerAppSuiteFileType = "serverAppSuiteFileType";
	public static final String kReqKeyServerAppSuiteLinkFileType = "serverAppSuiteLinkFileType";
	public static final String kReqKeyServerAppSuiteOffset = "offset";
	public static final String kReqKeyServerAppSuiteLimit = "limit";
	public static final String kReqKeyServerAppSuiteSharedResource = "serverAppSuiteSharedResource";
	public static final String kReqKeyServerAppSuitePath = "serverAppSuitePath";

	/**
	 * Stream tokens begin "STREAM_". STREAM_REBALANCE is a prefix of STREAM_REBALANCE_IS_RUNNING.
	 */
	public static final String kReqTypeRebalanceAllStreams = "STREAM_REBALANCE";	
	public static final String kReqTypeAreStreamsRebalancing = "STREAM_REBALANCE_IS_RUNNING";
	public static final String kReqTypeInstallRebalanceTask = "STREAM_INSTALL_REBALANCE_TASK";
	public static final String kReqTypeStreamsList = "STREAM_LIST";	
	/**
	 * Stream list, get, create, update and remove.
	 */
	public static final String kReqTypeGetStream = "STREAM_GET";
	public static final String kReqTypeCreateStream = "STREAM_CREATE";
	public static final String kReqTypeUpdateStream = "STREAM_UPDATE";
	public static final String kReqTypeRemoveStream = "STREAM_REMOVE";
	
	public static final String kReqTypeBroadcastGetMessages = "BROADCAST_GET_MESSAGES";	
	/**
	 * BROADCAST_GET_MESSAGE is a prefix of BROADCAST_GET_MESSAGES.
	 */
	public static final String kReqTypeBroadcastGetMessage = "BROADCAST_GET_MESSAGE";
	public static final String kReqTypeBroadcastCreateMessage = "BROADCAST_CREATE_MESSAGE";
	public static final String kReqTypeBroadcastUpdateMessage = "BROADCAST_UPDATE_MESSAGE";
	public static final String kReqTypeBroadcastDeleteMessage = "BROADCAST_DELETE_MESSAGE";
	
	/**
	 * Client-licensing tokens begin "CLIENTLICENSING_". CLIENTLICENSING_GET_SESSION begins
	 * CLIENTLICENSING_GET_SESSIONS.
	 */
	public static final String kReqTypeClientLicensingGetBaseCapability = "CLIENTLICENSING_GET_BASECAPABILITY";	
	public static final String kReqTypeClientLicensingGetCapabilities = "CLIENTLICENSING_GET_CAPABILITIES";
	/**
	 * Checkout and checkin are separate tokens.
	 */
	public static final String kReqTypeClientLicensingCheckout = "CLIENTLICENSING_CHECKOUT";
	public static final String kReqTypeClientLicensingCheckin = "CLIENTLICENSING_CHECKIN";
	public static final String kReqTypeClientLicensingGetStatus = "CLIENTLICENSING_GET_STATUS";
	public static final String kReqTypeClientLicensingGetSessions = "CLIENTLICENSING_GET_SESSIONS";
	public static final String kReqTypeClientLicensingGetSession = "CLIENTLICENSING_GET_SESSION";
	public static final String kReqTypeClientLicensingUpdateSession = "CLIENTLICENSING_UPDATE_SESSION";

	/**
	 * Two metrics queries, job count per interval and job average.
	 */
	public static final String kReqTypeMetricsGetJobCountInterval = "METRICS_GET_JOBCOUNTINTERVAL";
	public static final String kReqTypeMetricsGetJobAvg = "METRICS_GET_JOBAVG";
	
	/**
	 * Configuration-control tokens begin "CONFIGCTRL_". CONFIGCTRL_GET_JOBRULE is a prefix of
	 * CONFIGCTRL_GET_JOBRULES.
	 */
	public static final String kReqTypeConfigCtrlGetJobRules = "CONFIGCTRL_GET_JOBRULES";
	public static final String kReqTypeConfigCtrlGetJobRule = "CONFIGCTRL_GET_JOBRULE";
	public static final String kReqTypeConfigCtrlCreateJobRule = "CONFIGCTRL_CREATE_JOBRULE";
	/**
	 * CONFIGCTRL_UPDATE_JOBRULE begins the _ORDERID and _ISENABLED variants, so exact comparison
	 * is needed.
	 */
	public static final String kReqTypeConfigCtrlUpdateJobRule = "CONFIGCTRL_UPDATE_JOBRULE";
	public static final String kReqTypeConfigCtrlDeleteJobRule = "CONFIGCTRL_DELETE_JOBRULE";
	public static final String kReqTypeConfigCtrlUpdateJobRuleOrderId = "CONFIGCTRL_UPDATE_JOBRULE_ORDERID";
	public static final String kReqTypeConfigCtrlUpdateJobRuleIsEnabled = "CONFIGCTRL_UPDATE_JOBRULE_ISENABLED";
	public static final String kReqTypeConfigCtrlGetEngineRules = "CONFIGCTRL_GET_ENGINERULES";
	/**
	 * CONFIGCTRL_GET_ENGINERULE is a prefix of CONFIGCTRL_GET_ENGINERULES and
	 * CONFIGCTRL_GET_ENGINERULEPROPS.
	 */
	public static final String kReqTypeConfigCtrlGetEngineRule = "CONFIGCTRL_GET_ENGINERULE";
	public static final String kReqTypeConfigCtrlCreateEngineRule = "CONFIGCTRL_CREATE_ENGINERULE";
	public static final String kReqTypeConfigCtrlUpdateEngineRule = "CONFIGCTRL_UPDATE_ENGINERULE";
	public static final String kReqTypeConfigCtrlDeleteEngineRule = "CONFIGCTRL_DELETE_ENGINERULE";
	public static final String kReqTypeConfigCtrlUpdateEngineRuleIsEnabled = "CONFIGCTRL_UPDATE_ENGINERULE_ISENABLED";
	public static final String kReqTypeConfigCtrlGetEngineRuleProps = "CONFIGCTRL_GET_ENGINERULEPROPS";
	/**
	 * Engine-rule properties have create and delete tokens but no update token.
	 */
	public static final String kReqTypeConfigCtrlCreateEngineRuleProp = "CONFIGCTRL_CREATE_ENGINERULEPROP";
	public static final String kReqTypeConfigCtrlDeleteEngineRuleProp = "CONFIGCTRL_DELETE_ENGINERULEPROP";

	    
    //----------------------------------
	// Request parameter keys
	//----------------------------------

	public static final String kReqKeyValueDelimeter    = "=";

    /**
     * Each key in this block joins its value through the "=" delimiter declared just above:
     * "userID" + "=" + value. A value that itself contains "=" comes back whole only if the text
     * is split at the first "=".
     */
    public static final String kReqKeyUserID            = "userID";
    /**
     * "userPassword" and "userToken" are separate from the SEC_ keys userAccountPassword and
     * userTokenName.
     */
    public static final String kReqKeyUserPassword      = "userPassword";
    public static final String kReqKeyUserToken         = "userToken";
    /**
     * Client address, single-sign-on data, login event and identity object keys.
     */
    public static final String kReqKeyClientAddress     = "clientAddress";
    public static final String kReqKeySsoAuthData       = "ssoAuthData";
    public static final String kReqKeyLoginSysEvent     = "loginSysEvent";
    public static final String kReqKeyIdentityObject    = "identityObject";
    /**
     * "clientID" differs from the XML attribute kXmlApplicationResource_ClientID, "clientid", by
     * case.
     */
    public static final String kReqKeyClientID          = "clientID";
    public static final String kReqKeyKeyword           = "keyword";
    public static final String kReqKeyRequest           = "request";

    /**
     * "jobID" is a prefix of "jobIDs", so a key parser that matches by startsWith would confuse
     * them.
     */
    public static final String kReqKeyJobID             = "jobID";
    public static final String kReqKeyJobLimit          = "jobLimit";
    public static final String kReqKeyJobSort           = "jobSort";
    public static final String kReqKeyJobIDs            = "jobIDs";
    /**
     * Max-age keys end in "MaxAgeSeconds" for jobs, files and system events.
     */
    public static final String kReqKeyJobMaxAgeSeconds  = "jobMaxAgeSeconds";
    public static final String kReqKeyJobCategory       = "jobCategory";
    public static final String kReqKeyJobExcludePubParams = "jobExcludePubParams";
    public static final String kReqKeyJobFilter         = "jobFilter";
    /**
     * Abort reason and wait duration keys for job requests.
     */
    public static final String kReqKeyJobAbortReason    = "jobAbortReason";
    public static final String kReqKeyJobWaitDuration   = "jobWaitDuration";
    public static final String kReqKeyDescription       = "description";
    /**
     * Requester host and result port are separate keys.
     */
    public static final String kReqKeyPriority          = "priority";
    public static final String kReqKeyRequesterHost     = "requesterHost";
    public static final String kReqKeyRequesterResultPort = "requesterResultPort";
    public static final String kReqKeyReturnJobResult   = "returnJobResult";
    public static final String kReqKeyNotificationMsg   = "notificationMsg";
    public static final String kReqKeyTag               = "tag";
    /**
     * "ttl", "ttc" and "rtc" are three-letter keys with distinct values.
     */
    public static final String kReqKeyTTL               = "ttl";
    public static final String kReqKeyTTC               = "ttc";
    public static final String kReqKeyRTC               = "rtc";
    public static final String kReqKeyEnableFilter      = "enableFilter";
    /**
     * Service and repository name and object keys.
     */
    public static final String kReqKeyServiceName       = "serviceName";
    public static final String kReqKeyServiceObject     = "serviceObject";
    public static final String kReqKeyRepositoryName    = "repositoryName";
    public static final String kReqKeyRepositoryObject  = "repositoryObject";
    /**
     * Item type, version, name and CRC flag keys.
     */
    public static final String kReqKeyItemType          = "itemType";
    public static final String kReqKeyItemVersion       = "itemVersion";
    public static final String kReqKeyItemName          = "itemName";
    public static final String kReqKeyItemFileCRCCheckingEnabled = "itemFileCRCCheckingEnabled";
    /**
     * "resourceName" is used by item resources; the CRC flag follows the same naming as the item
     * one.
     */
    public static final String kReqKeyResourceName      = "resourceName";
    public static final String kReqKeyResourceFileCRCCheckingEnabled = "resourceFileCRCCheckingEnabled";
    /**
     * Name keys for workspaces, custom formats, custom transformers and templates.
     */
    public static final String kReqKeyWorkspaceName     = "workspaceName";
    public static final String kReqKeyCustomFormatName  = "customFormatName";
    public static final String kReqKeyCustomTransformerName = "customTransformerName";
    public static final String kReqKeyTemplateName      = "templateName";
    /**
     * The four ID keys pair with the four UPDATE_*PROPERTYACCESSOR tokens by the word they share.
     */
    public static final String kReqKeyWorkspaceID       = "workspaceID";
    public static final String kReqKeyFeatureTypeID     = "featureTypeID";
    public static final String kReqKeyDatasetID         = "datasetID";
    public static final String kReqKeyServiceID         = "serviceID";
    public static final String kReqKeyPropertyAccessorObject = "propertyAccessorObject";
    /**
     * Unlike every other key, these two already end with the delimiter, so appending a value
     * directly gives "fileLength=131072"; adding kReqKeyValueDelimeter as well would produce
     * "fileLength==131072".
     */
    public static final String kReqKeyFileLength        = "fileLength=";
    public static final String kReqKeyFileCRC           = "fileCRC=";
    /**
     * CRC flag for log files, one of the six distinct CRC-checking keys.
     */
    public static final String kReqKeyLogFileCRCCheckingEnabled = "logFileCRCCheckingEnabled";
    public static final String kReqKeyFileMaxAgeSeconds = "fileMaxAgeSeconds";
    public static final String kReqKeyPause             = "pause";

    /**
     * Result mode, dataset keywords and dataset path keys.
     */
    public static final String kReqKeyResultMode      = "resultMode";
    public static final String kReqKeyResultDatasetKeywords = "resultDatasetKeywords";
    public static final String kReqKeyDatasetPaths      = "datasetPaths";
    /**
     * "expiry" and "contentType"; the migration group's content type key is the different
     * "configurationContentType".
     */
    public static final String kReqKeyExpiry = "expiry";
    public static final String kReqKeyContentType = "contentType";

    public static final String kReqKeyTagObject = "tagObject";
    public static final String kReqKeyTagName = "tagName";
    /**
     * Stream-tag removal and default-tag assignment flags for the JR_ tokens.
     */
    public static final String kReqKeyCanRemoveStreamTag = "canRemoveStreamTag";
    public static final String kReqKeyAssignRepoEngineToDefaultTag = "assignRepoEngineToDefaultTag";
    public static final String kReqKeyJRTagLimit = "limit";
    public static final String kReqKeyJRTagOffset = "offset";
    public static final String kReqKeyEngineName = "engineName";

    /**
     * "migJobID" is a prefix of "migJobIDs".
     */
    public static final String kReqKeyMigJobID = "migJobID";
    public static final String kReqKeyMigJobIDs = "migJobIDs";

    /**
     * The constant names say QueueNodeObject and QueueNodeName but the values are "queueNode" and
     * "queueName".
     */
    public static final String kReqKeyQueueNodeObject = "queueNode";
    public static final String kReqKeyQueueNodeName = "queueName";
    /**
     * "ownerId" differs from the XML attribute "ownerid" by case.
     */
    public static final String kReqKeyOwnerId = "ownerId";

    /**
     * Source type and ID keys; "thumbnail" is the same text as kReqKeyAutomationThumbnail.
     */
    public static final String kReqKeySourceType = "sourceType";
    public static final String kReqKeySourceID = "sourceID";
    public static final String kReqKeyItemThumbnail = "thumbnail";
    
    //----------------------------------
    // String property constants
    //----------------------------------
 
    public static final String kPropServerSessionInit_Identity    = "IDENTITY";
    /**
     * Upper-case property names. SECURITY_ENABLED and SECURITY_PUBPARM match the XML attributes
     * below only if case is ignored, and "IDENTITY" equals kXmlIdentity_Element.
     */
    public static final String kPropServerSessionInit_SecurityEnabled    = "SECURITY_ENABLED";
    public static final String kPropServerSessionInit_SecurityPubParm    = "SECURITY_PUBPARM";
    
    //----------------------------------
    // XML property constants
    //----------------------------------

    public static final String kXmlServerSessionInit_SecurityEnabled = 
                                                    "security_enabled";
    /**
     * Lower-case counterparts of the string properties above; XML names are case-sensitive, so
     * these are different names from SECURITY_ENABLED and SECURITY_PUBPARM.
     */
    public static final String kXmlServerSessionInit_SecurityPubParm    = 
                                                    "security_pubparm";
        
    //----------------------------------
    // Server response values
    //----------------------------------

    public static final String kReqValueAll     = "All";
    /**
     * "All", "Enabled" and "Disabled" are capitalised; they do not equal the lower-case "enabled"
     * attribute values elsewhere under String.equals.
     */
    public static final String kReqValueEnabled = "Enabled";
    public static final String kReqValueDisabled= "Disabled";

    /**
     * These match Boolean.toString output. Boolean.parseBoolean accepts "true" in any case and
     * returns false for anything else, so parsing an "ERROR" reply as a boolean yields false
     * without an exception.
     */
    public static final String kResponseIsFalse                 = "false";
    public static final String kResponseIsTrue                  = "true";
    /**
     * Upper-case "ERROR" and "SUCCESS" differ from the lower-case "true" and "false".
     */
    public static final String kResponseIsError                 = "ERROR";
    /**
     * Each error prefix ends in ": " and none begins another, so startsWith tests can run in any
     * order. "Authentication Error: " is 22 characters, so substring(22) of a matching reply
     * leaves the message text.
     */
    public static final String kResponseAuthenticationErrorPrefix = 
        "Authentication Error: ";
    /**
     * "Authorization Error: " is 21 characters and parts from the authentication prefix at the
     * fifth character.
     */
    public static final String kResponseAuthorizationErrorPrefix = 
        "Authorization Error: ";
    public static final String kResponseCommunicationErrorPrefix = 
        "Communication Error: ";    
    /**
     * The passive-core prefix is 28 characters long.
     */
    public static final String kResponsePassiveCoreRequestErrorPrefix = 
        "Passive Core Request Error: ";    
    /**
     * "Password Expired Error: " (24 characters) and "Password Change Needed Error: " (30
     * characters) share only "Password ", so neither begins the other.
     */
    public static final String kResponsePasswordExpiredErrorPrefix = 
        "Password Expired Error: ";    
    public static final String kResponsePasswordChangeNeededErrorPrefix = 
        "Password Change Needed Error: ";    
    public static final String kResponseIsSuccess               = "SUCCESS";
    /**
     * Lower-case with underscores, unlike the upper-case SUCCESS and ERROR.
     */
    public static final String kResponseReadyToTransfer         = "ready_to_transfer";

    //----------------------------------
    // XML elements and attributes
    //----------------------------------

    // FMEService

    public static final String kXmlService_Element                      = "SERVICE";
    /**
     * From here on each group has an upper-case element name, on the first line under its comment,
     * followed by attribute names, mostly lower case. XML names are case-sensitive, so the case of
     * each value is significant.
     */
    public static final String kXmlService_ID                           = "service_id";
    public static final String kXmlService_Name                         = "name";
    public static final String kXmlService_DisplayName                  = "display_name";
    public static final String kXmlService_Description                  = "description";
    public static final String kXmlService_URLPattern                   = "url_pattern";
    public static final String kXmlService_IsEnabled                    = "is_enabled";
    /**
     * Four registration flags abbreviate to "reg"; the custom-transformer one says
     * "customtransform", not "customtransformer".
     */
    public static final String kXmlService_IsWorkspaceRegistrationAllowed   
                                                                        = "is_workspace_reg_allowed";
    public static final String kXmlService_IsCustomFormatRegistrationAllowed   
                                                                        = "is_customformat_reg_allowed";
    public static final String kXmlService_IsCustomTransformRegistrationAllowed   
                                                                        = "is_customtransform_reg_allowed";
    public static final String kXmlService_IsTemplateRegistrationAllowed   
                                                                        = "is_template_reg_allowed";
    /**
     * "owner", "ownerid" and "isshareable" recur unchanged in the repository, task, topic,
     * subscription, publication, shared resource, project, server app and suite groups.
     */
    public static final String kXmlService_Owner                        = "owner";
    public static final String kXmlService_OwnerID                      = "ownerid";
    public static final String kXmlService_IsShareable                  = "isshareable";
     
    // FMEServiceSummary
    public static final String kXmlServiceSummary_Element               = "SERVICE_SUMMARY";
    /**
     * Summaries reuse the service's "name" and "display_name" attributes.
     */
    public static final String kXmlServiceSummary_Name                  = "name";
    public static final String kXmlServiceSummary_DisplayName           = "display_name";
     
    // FMEItem
    public static final String kXmlItem_Element                         = "ITEM";
    /**
     * Item attributes are lower case without separators except "repository_name" and the camelCase
     * averages at the end of the group.
     */
    public static final String kXmlItem_RepositoryName                  = "repository_name";
    public static final String kXmlItem_Name                            = "name";
    public static final String kXmlItem_Title                           = "title";
    public static final String kXmlItem_Description                     = "description";
    /**
     * "filesize" is also kXmlResource_FileSize.
     */
    public static final String kXmlItem_FileSize                        = "filesize";
    public static final String kXmlItem_Category                        = "category";
    public static final String kXmlItem_Requirements                    = "requirements";
    public static final String kXmlItem_RequirementsKeyword             = "requirementskeyword";
    public static final String kXmlItem_Usage                           = "usage";
    public static final String kXmlItem_History                         = "history";
    /**
     * Last save date, last save build and build number.
     */
    public static final String kXmlItem_LastSaveDate                    = "lastsavedate";
    public static final String kXmlItem_LastSaveBuild                   = "lastsavebuild";
    public static final String kXmlItem_BuildNumber                     = "buildnumber";
    public static final String kXmlItem_LegalTermsConditions            = "legaltermsconditions";
    public static final String kXmlItem_Version                         = "version";
    /**
     * "guid" and "priorguids".
     */
    public static final String kXmlItem_Guid                            = "guid";
    public static final String kXmlItem_PriorGuids                      = "priorguids";
    public static final String kXmlItem_IsDeprecated                    = "isdeprecated";
    public static final String kXmlItem_UserName                        = "username";
    public static final String kXmlItem_LastSaveUserID                  = "lastsaveuserid";
    public static final String kXmlItem_LastPublishDate                 = "lastpublishdate";
    /**
     * camelCase metric names that the transformation task config constants below reuse by
     * reference.
     */
    public static final String kXmlItem_AvgElapsedTime                  = "avgElapsedTime";
    public static final String kXmlItem_AvgCpuTime                      = "avgCpuTime";
    public static final String kXmlItem_AvgPeakMemUsage                 = "avgPeakMemUsage";
    public static final String kXmlItem_TotalRuns                       = "totalRuns";

    //FMEWorkspaceSummary
    public static final String kXmlWorkspaceSummary_Element              = "WORKSPACE_SUMMARY";
    /**
     * Workspace summaries add only the enabled flag to the item attributes.
     */
    public static final String kXmlWorkspaceSummary_IsEnabled            = "is_enabled";

    //FMEWorkspaceService
    public static final String kXmlWorkspaceService_Element             = "WORKSPACE_SERVICE";

    //FMEAttribute
    public static final String kXmlAttribute_Element                    = "ATTRIBUTE";
    /**
     * Attribute definitions carry decimals, type, width and name. "width" also appears as
     * kXmlImageMetadata_Width.
     */
    public static final String kXmlAttribute_Decimals                   = "decimals";
    public static final String kXmlAttribute_FMEType                    = "fme_type";
    public static final String kXmlAttribute_Width                      = "width";
    public static final String kXmlAttribute_Name                       = "name";

    //FMEDataset
    public static final String kXmlDataset_Element                      = "DATASET";
    /**
     * Dataset attributes; "is_source" separates readers from writers in one list.
     */
    public static final String kXmlDataset_ID                           = "dataset_id";
    public static final String kXmlDataset_Format                       = "format";
    public static final String kXmlDataset_Location                     = "location";
    public static final String kXmlDataset_Name                         = "name";
    public static final String kXmlDataset_IsSource                     = "is_source";

    //FMEFeatureType
    public static final String kXmlFeatureType_Element                  = "FEATURE_TYPE";
    /**
     * Feature type ID, name and description.
     */
    public static final String kXmlFeatureType_ID                       = "feature_type_id";
    public static final String kXmlFeatureType_Name                     = "name";
    public static final String kXmlFeatureType_Description              
                                                                        = "description";

    //FMEParameter
    public static final String kXmlParameter_Element                    = "PARAMETER";
    /**
     * Parameter attributes. The option-type strings below are upper case and, apart from DEFAULT,
     * all end in "_CONFIG".
     */
    public static final String kXmlParameter_Name                       = "name";
    public static final String kXmlParameter_Description                
                                                                        = "description";
    public static final String kXmlParameter_DefaultVal                 = "default_val";
    public static final String kXmlParameter_ParamType                  = "param_type";
    public static final String kXmlParameter_OptionsType                = "options_type";
    public static final String kXmlParameter_Options                    = "options";
    /**
     * The optional flag and the GUI line attribute.
     */
    public static final String kXmlParameter_IsOptional                 
                                                                        = "is_optional";
    public static final String kXmlParameter_GuiLine                    
                                                                        = "gui_line";

    /**
     * DEFAULT is the only option-type value without the "_CONFIG" ending.
     */
    public static final String kParameterOptionTypeValue_Default =
                                                      "DEFAULT";
    /**
     * "QUOTED_SINGLECHOICE_CONFIG" ends with "SINGLECHOICE_CONFIG", so an endsWith or contains
     * test matches both; exact equality is needed.
     */
    public static final String kParameterOptionTypeValue_SingleChoiceConfig =
                                                      "SINGLECHOICE_CONFIG";
    public static final String kParameterOptionTypeValue_MultiChoiceConfig =
                                                      "MULTICHOICE_CONFIG";
    public static final String kParameterOptionTypeValue_FileFilterConfig =
                                                      "FILEFILTER_CONFIG";
    public static final String kParameterOptionTypeValue_OAUTHConfig =
                                                      "OAUTH_CONFIG";							  
    /**
     * "DBNAMEDCONNECTION_CONFIG" likewise ends with "NAMEDCONNECTION_CONFIG".
     */
    public static final String kParameterOptionTypeValue_DBNamedConnectionConfig =
                                                      "DBNAMEDCONNECTION_CONFIG";
    public static final String kParameterOptionTypeValue_NamedConnectionConfig =
                                                      "NAMEDCONNECTION_CONFIG";
    public static final String kParameterOptionTypeValue_UrlConfig =
                                                      "URL_CONFIG";
    /**
     * MULTIDIRECTORY and MULTICHOICE share only the stem MULTI.
     */
    public static final String kParameterOptionTypeValue_MultiDirectoryConfig =
                                                      "MULTIDIRECTORY_CONFIG";
    public static final String kParameterOptionTypeValue_DynamicSelectConfig =
                                                      "DYNAMICSELECT_CONFIG";
    public static final String kParameterOptionTypeValue_GuiLineTableConfig =
                                                      "GUILINETABLE_CONFIG";
    public static final String kParameterOptionTypeValue_JsonConfig =
                                                      "JSON_CONFIG";
    public static final String kParameterOptionTypeValue_QuotedSingleChoiceConfig =
                                                      "QUOTED_SINGLECHOICE_CONFIG";
    public static final String kParameterOptionTypeValue_WebFileConfig =
                                                      "WEBFILE_CONFIG";
    public static final String kParameterOptionTypeValue_EncodingConfig =
                                                      "ENCODING_CONFIG";
    public static final String kParameterOptionTypeValue_NewAttrConfig =
                                                      "NEW_ATTR_CONFIG";
    public static final String kParameterOptionTypeValue_AttrListConfig =
                                                      "ATTRLIST_CONFIG";
    /**
     * Both coordinate-system values end in "COORDSYS_CONFIG" and differ only in the word before
     * it.
     */
    public static final String kParameterOptionTypeValue_ProjCoordsysConfig =
                                                      "PROJCOORDSYS_CONFIG";
    public static final String kParameterOptionTypeValue_CSMapCoordsysConfig =
                                                      "CSMAPCOORDSYS_CONFIG";
    public static final String kParameterOptionTypeValue_GeometryPickConfig =
                                                      "GEOMETRYPICK_CONFIG";
    public static final String kParameterOptionTypeValue_ColorConfig =
                                                      "COLOR_CONFIG";													  
													  

    /**
     * The two parameter-type values share the "LOOKUP_" stem.
     */
    public static final String kParameterType_LookupChoice =
                                                      "LOOKUP_CHOICE";
    public static final String kParameterType_LookupListBox =
                                                      "LOOKUP_LISTBOX";

    //FMEPropertyAccessor
    public static final String kXmlPropAccessor_Element                 = 
                                                      "PROPERTY_ACCESSOR";

    //FMEProperty
    public static final String kXmlPropMgr_Element                      = "PROPERTY";
    /**
     * Property category, name and value attributes.
     */
    public static final String kXmlPropMgr_Category                 = "category";
    public static final String kXmlPropMgr_Name                         = "name";
    public static final String kXmlPropMgr_Value                        = "value";
    /**
     * "ATTRIBUTES" is the plural element and "ATTRIBUTE" the singular; the singular is the same
     * text as kXmlAttribute_Element.
     */
    public static final String kXmlPropAttributes_Element               = "ATTRIBUTES";
    public static final String kXmlPropAttribute_Element                = "ATTRIBUTE";
    public static final String kXmlPropAttribute_Name                   = "name";
    public static final String kXmlPropAttribute_Value                  = "value";

    //FMEWorkspace
    public static final String kXmlWorkspace_Element                    = "WORKSPACE_DEFINITIONS";
    /**
     * Workspace ID and enabled flag; the workspace element is "WORKSPACE_DEFINITIONS", not
     * kConfWorkspace's "WORKSPACE".
     */
    public static final String kXmlWorkspace_ID                         = "workspace_id";
    public static final String kXmlWorkspace_IsEnabled                  = "is_enabled";
    
    // FMECustomFormat
    public static final String kXmlCustomFormat_Element                 = "CUSTOMFORMAT";

    // FMECustomTransformer
    public static final String kXmlCustomTransformer_Element            = "CUSTOMTRANSFORMER";

    // FMETemplate
    public static final String kXmlTemplate_Element                     = "TEMPLATE";

    // FMERepositoryResource
    public static final String kXmlResource_Element                     = "RESOURCE";
    /**
     * Resource name, description and file size.
     */
    public static final String kXmlResource_Name                        = "name";
    public static final String kXmlResource_Description                 = "description";
    public static final String kXmlResource_FileSize                    = "filesize";

    //FMERepository
    public static final String kXmlRepository_Element                   = "REPOSITORY";
    /**
     * Repository attributes; the element name is the same text as kConfRepository.
     */
    public static final String kXmlRepository_Name                      = "name";
    public static final String kXmlRepository_Description               = "description";
    public static final String kXmlRepository_Owner                     = "owner";
    public static final String kXmlRepository_OwnerID                   = "ownerid";
    public static final String kXmlRepository_IsShareable               = "isshareable";

    //FMEJobRouterTag
    public static final String kXmlJobRouterTag_Element                   = "JOBROUTERTAG";
    /**
     * Tag attributes. The element names come in plural and singular pairs (ASSIGNEDREPOSITORIES
     * and ASSIGNEDREPOSITORY, ASSIGNEDENGINES and ASSIGNEDENGINE), each with a lower-case
     * attribute.
     */
    public static final String kXmlJobRouterTag_Name                      = "name";
    public static final String kXmlJobRouterTag_Description               = "description";
    public static final String kXmlJobRouterTag_IsDefault                 = "isdefault";
    public static final String kXmlJobRouterTag_Priority                  = "priority";
    public static final String kXmlJobRouterTag_Type                      = "type";
    public static final String kXmlJobRouterTag_AssignedRepositoriesElement   = "ASSIGNEDREPOSITORIES";
    public static final String kXmlJobRouterTag_AssignedRepositoryElement     = "ASSIGNEDREPOSITORY";
    public static final String kXmlJobRouterTag_RepositoryName                = "repository";
    public static final String kXmlJobRouterTag_AssignedEnginesElement        = "ASSIGNEDENGINES";
    public static final String kXmlJobRouterTag_AssignedEngineElement         = "ASSIGNEDENGINE";
    public static final String kXmlJobRouterTag_EngineName                    = "engine";
	
	//FMEJobRoutingRule
    public static final String kXmlJobRoutingRule_Name = "name";
	/**
	 * Routing rules carry "queue" and "orderid", which engine-assignment rules below do not.
	 */
	public static final String kXmlJobRoutingRule_Type = "type";
	public static final String kXmlJobRoutingRule_Queue = "queue";
    public static final String kXmlJobRoutingRule_Rule = "rule";
	public static final String kXmlJobRoutingRule_OrderID = "orderid";
	public static final String kXmlJobRoutingRule_Enabled = "enabled";

	//FMEEngineAssignRule
    public static final String kXmlEngineAssignRule_Name = "name";
	/**
	 * Engine-assignment rules have name, type, rule and enabled attributes only.
	 */
	public static final String kXmlEngineAssignRule_Type = "type";
    public static final String kXmlEngineAssignRule_Rule = "rule";
	public static final String kXmlEngineAssignRule_Enabled = "enabled";

    //FME Directives Requests
    public static final String kXmlRequest_Parameter                    = 
        "-XML_PARAMETER";
    /**
     * "TRANSFORMATION_REQUEST" is the same text as kXmlXFormRequest_Element, and the two element
     * names below repeat in that group.
     */
    public static final String kXmlRequest_TransformationRequest        = 
        "TRANSFORMATION_REQUEST";
    public static final String kXmlRequest_PublishedParameter           = 
        "PUBLISHED_PARAMETER";
    public static final String kXmlRequest_FMEDirective                 = 
        "FME_DIRECTIVE";
    /**
     * The directive and parameter elements use "name" as their attribute.
     */
    public static final String kXmlRequest_AttributeName                = "name";        
    /**
     * "--" begins with "-", so any text starting with the published-parameter prefix also starts
     * with the directive prefix; "--X".startsWith("-") is true, and a check must test "--" first
     * to keep the two apart. "-XML_PARAMETER" also starts with "-".
     */
    public static final String kPublishedParameterPrefix                = "--";
    public static final String kFMEDirectivePrefix                      = "-";

    // XML TRANSFORMATION_REQUEST end tags
    public static final String kXMLTransformationRequestEndTag1 =
                               "</TRANSFORMATION_REQUEST>";    
    /**
     * The three end markers are the closing tag and two empty-element spellings that differ only
     * by the space before "/>". A literal search finds only the exact spelling, so a check for the
     * end of a request has to try all three.
     */
    public static final String kXMLTransformationRequestEndTag2 =
                               "<TRANSFORMATION_REQUEST/>";
    public static final String kXMLTransformationRequestEndTag3 =
                               "<TRANSFORMATION_REQUEST />";

    // XFormRequests
    public static final String kXmlXFormRequest_Element                    = 
        "TRANSFORMATION_REQUEST";
    /**
     * Subsection and workspace path attributes.
     */
    public static final String kXmlXFormRequest_Subsection                 = "subsection";
    public static final String kXmlXFormRequest_WorkspacePath              = "workspacepath";
    public static final String kXmlXFormRequest_PublishedParameter_Element = "PUBLISHED_PARAMETER";
    public static final String kXmlXFormRequest_FMEDirective_Element       = "FME_DIRECTIVE";
    /**
     * Published parameters and three kinds of directive each have their own element, all taking
     * the name and value attributes below.
     */
    public static final String kXmlXFormRequest_TMDirective_Element        = "TM_DIRECTIVE";
    public static final String kXmlXFormRequest_NMDirective_Element        = "NM_DIRECTIVE";
    public static final String kXmlXFormRequest_Name                       = "name";
    public static final String kXmlXFormRequest_Value                      = "value";

    // FMEJob
    public static final String kXmlJob_Element                          = "JOB";
    public static final String kXmlJob_ID                               = "job_id";
    /**
     * Date attributes all begin "date_".
     */
    public static final String kXmlJob_DateDelivered                    = "date_delivered";
    public static final String kXmlJob_DateFinished                     = "date_finished";
    public static final String kXmlJob_DateQueued                       = "date_queued";
    public static final String kXmlJob_DateStarted                      = "date_started";
    public static final String kXmlJob_DateSubmitted                    = "date_submitted";
    public static final String kXmlJob_DateRequestedRun                 = "date_requested_run";
    public static final String kXmlJob_Description                      = "description";
    /**
     * Job status attribute.
     */
    public static final String kXmlJob_JobStatus                        = "job_status";
    /**
     * Engine name, host and engine-manager host attributes.
     */
    public static final String kXmlJob_FMEEngineName                    = "fmeengine_name";
    public static final String kXmlJob_FMEEngineHost                    = "fmeengine_host";
    public static final String kXmlJob_FMEEngineMgrHost                 = "fmeenginemgr_host";
    public static final String kXmlJob_UserName                         = "username";    
    public static final String kXmlJob_RepositoryName                   = "repository_name";
    public static final String kXmlJob_WorkspaceName                    = "workspace_name";
    /**
     * Source type, ID and name attributes.
     */
    public static final String kXmlJob_SourceType                       = "source_type";
    public static final String kXmlJob_SourceID                         = "source_id";
    public static final String kXmlJob_SourceName                       = "source_name";
    /**
     * Per-job figures use camelCase (elapsedTime, cpuTime, peakMemUsage) without the "avg" prefix
     * of the item averages.
     */
    public static final String kXmlJob_ElapsedTime                      = "elapsedTime";
    public static final String kXmlJob_CPUTime                          = "cpuTime";
    public static final String kXmlJob_PeakMemUsage                     = "peakMemUsage";
    /**
     * Line, warning and error counts use "num_".
     */
    public static final String kXmlJob_NumLines                         = "num_lines";
    public static final String kXmlJob_NumWarnings                      = "num_warnings";
    public static final String kXmlJob_NumErrors                        = "num_errors";

    // FME Transformation Result
    public static final String kXmlXFormResult_Element                 
                                                                        = "TRANSFORMATION_RESULT";
    /**
     * "PROPERTY" is the same text as kXmlPropMgr_Element.
     */
    public static final String kXmlXFormResult_PropElement              = "PROPERTY";
    public static final String kXmlXFormResult_PropName                 = "name";
    public static final String kXmlXFormResult_PropValue                = "value";

    //FMEEngine
    public static final String kXmlFMEEngine_Element                    = "FMEENGINE";
    /**
     * Engine attributes; "engMgrNode_name" mixes camelCase and an underscore.
     */
    public static final String kXmlFMEEngine_CurrentJobID               = "current_job_id";
    public static final String kXmlFMEEngine_EngineMgrNodeName          = "engMgrNode_name";
    public static final String kXmlFMEEngine_FMEHostName                = "fmehost_name";
    public static final String kXmlFMEEngine_FMEInstanceName            = "fmeinstance_name";
    public static final String kXmlFMEEngine_FMEPlatform                = "fme_platform";
    public static final String kXmlFMEEngine_FMEBuildNumber             = "fmebuild_number";
    /**
     * Transaction port, result counts and maximum-result attributes.
     */
    public static final String kXmlFMEEngine_TransactionPort            = "tx_port";    
    public static final String kXmlFMEEngine_ResultSuccessCount         = "result_success_count";    
    public static final String kXmlFMEEngine_ResultFailureCount         = "result_failure_count";    
    public static final String kXmlFMEEngine_MaxTransactionResultSuccess= "max_tx_result_success";    
    public static final String kXmlFMEEngine_MaxTransactionResultFailure= "max_tx_result_failure";    
    public static final String kXmlFMEEngine_FMEEngineType              = "engine_type";    
    /**
     * Queues, streams and registration properties each use a plural element, a singular element
     * and an attribute; the singular element and the attribute differ only in case (QUEUE and
     * queue, STREAM and stream).
     */
    public static final String kXmlFMEEngine_QueuesElement                    = "QUEUES";
    public static final String kXmlFMEEngine_QueueElement                     = "QUEUE";
    public static final String kXmlFMEEngine_QueueName                        = "queue";
	public static final String kXmlFMEEngine_StreamsElement                   = "STREAMS";
    public static final String kXmlFMEEngine_StreamElement                    = "STREAM";
    public static final String kXmlFMEEngine_StreamName                       = "stream";
    public static final String kXmlFMEEngine_RegistrationPropsElement         = "REGPROPS";
    public static final String kXmlFMEEngine_RegistrationPropElement          = "REGPROP";
    public static final String kXmlFMEEngine_RegistrationPropName             = "regprop";

    // FMESecurityIdentity
    public static final String kXmlIdentity_Element                     = "IDENTITY";
    /**
     * Identity attributes, with ROLES holding ROLE elements named by "name".
     */
    public static final String kXmlIdentity_ID                          = "id";
    public static final String kXmlIdentity_RolesElement                = "ROLES";
    public static final String kXmlIdentity_RoleElement                 = "ROLE";
    public static final String kXmlIdentity_Name                        = "name";
    public static final String kXmlIdentity_Token                       = "token";    
    public static final String kXmlIdentity_AccountID                   = "account_id";    
    /**
     * Authenticated flag.
     */
    public static final String kXmlIdentity_IsAuthenticated             = "is_authenticated";    
    
    // FMESecuritySsoIdentity
    public static final String kXmlSsoIdentity_Element                  = "SSO_IDENTITY";
    /**
     * SSO identity state and auth-data attributes.
     */
    public static final String kXmlSsoIdentity_State                    = "state";
    public static final String kXmlSsoIdentity_AuthData                 = "auth_data";
    
    // FMESecurityUserAccount
    public static final String kXmlUserAccount_Element                  = "USERACCOUNT";
    /**
     * User account attributes; "userpassword" and "uid" sit beside the ID and name.
     */
    public static final String kXmlUserAccount_ID                       = "id";
    public static final String kXmlUserAccount_UserName                 = "username";
    public static final String kXmlUserAccount_UserPassword             = "userpassword";
    public static final String kXmlUserAccount_Uid                      = "uid";
    public static final String kXmlUserAccount_Version                  = "version";
    public static final String kXmlUserAccount_FullName                 = "fullname";
    public static final String kXmlUserAccount_Email                    = "email";
    /**
     * Password-modified flag and date.
     */
    public static final String kXmlUserAccount_UserPasswordModified     = "userpasswordmodified";
    public static final String kXmlUserAccount_UserPasswordModifiedDate = "userpasswordmodifieddate";
    /**
     * Expired, change-needed, enabled and sharing flags.
     */
    public static final String kXmlUserAccount_IsPasswordExpired        = "is_passwordexpired";
    public static final String kXmlUserAccount_IsPasswordChangeNeeded   = "is_passwordchangeneeded";
    public static final String kXmlUserAccount_IsEnabled                = "is_enabled";
    public static final String kXmlUserAccount_IsSharingEnabled         = "is_sharingenabled";
    public static final String kXmlUserAccount_Type                     = "type";
    /**
     * ASSIGNEDROLES, ROLE and name are the same three strings as in the application resource and
     * category groups.
     */
    public static final String kXmlUserAccount_AssignedRolesElement     = "ASSIGNEDROLES";
    public static final String kXmlUserAccount_RoleElement              = "ROLE";
    public static final String kXmlUserAccount_RoleName                 = "name";

    // FMESecurityUserRole
    public static final String kXmlUserRole_Element                     = "USERROLE";
    /**
     * The child element "USERACCOUNT" is the same text as the user account element itself.
     */
    public static final String kXmlUserRole_ID                          = "id";
    public static final String kXmlUserRole_Name                        = "name";
    public static final String kXmlUserRole_AssignedUserAccountsElement  = "ASSIGNEDUSERACCOUNTS";
    public static final String kXmlUserRole_UserAccountElement          = "USERACCOUNT";
    public static final String kXmlUserRole_UserAccountName             = "name";
    public static final String kXmlUserRole_Type                        = "type";
    /**
     * Internal-role flag.
     */
    public static final String kXmlUserRole_IsInternal                  = "isinternal";

    // FMESecurityApplicationResource
    public static final String kXmlApplicationResource_Element                  = "APPRESOURCE";
    /**
     * Resource attributes; "clientid" differs by case from the request key "clientID".
     */
    public static final String kXmlApplicationResource_Name                     = "name";
    public static final String kXmlApplicationResource_DisplayName              = "displayname";
    public static final String kXmlApplicationResource_ClientID                 = "clientid";
    public static final String kXmlApplicationResource_Category                 = "category";
    public static final String kXmlApplicationResource_Owner                    = "owner";
    public static final String kXmlApplicationResource_OwnerID                  = "ownerid";
    public static final String kXmlApplicationResource_AssignedRolesElement     = "ASSIGNEDROLES";
    public static final String kXmlApplicationResource_RoleElement              = "ROLE";
    public static final String kXmlApplicationResource_RoleName                 = "name";
    /**
     * "PERMISSION" is the same text as kXmlPermission_Element.
     */
    public static final String kXmlApplicationResource_AssignedPermissionsElement   
                                                                                = "ASSIGNEDPERMISSIONS";
    public static final String kXmlApplicationResource_PermissionElement        = "PERMISSION";
    public static final String kXmlApplicationResource_PermissionName           = "name";

    // FMELogFileInfo
    public static final String kXmlLogFileInfo_Element                  = "LOGFILEINFO";
    /**
     * "size" is also kXmlFileInfo_Size.
     */
    public static final String kXmlLogFileInfo_Size                     = "size";

    // FMESecurityToken
    public static final String kXmlUserToken_Element                    = "USERTOKEN";
    /**
     * Token attributes; the element is "USERTOKEN", while the ID attribute is "tokenid".
     */
    public static final String kXmlToken_ID                             = "tokenid";
    public static final String kXmlToken_User                           = "user";
    public static final String kXmlToken_UserID                         = "userid";
    public static final String kXmlToken_Token                          = "token";
    public static final String kXmlToken_ClientAddress                  = "clientaddress";
    public static final String kXmlToken_ExpirationTimeout              = "expirationtimeout";
    /**
     * First, last and expiration dates.
     */
    public static final String kXmlToken_FirstTokenDate                 = "firsttokendate";
    public static final String kXmlToken_LastTokenDate                  = "lasttokendate";
    public static final String kXmlToken_ExpirationDate                 = "expirationdate";
    /**
     * Restricted and enabled flags.
     */
    public static final String kXmlToken_IsRestricted                   = "is_restricted";
    public static final String kXmlToken_IsEnabled                      = "is_enabled";
    public static final String kXmlToken_Name                           = "name";
    public static final String kXmlToken_Description                    = "description";
    public static final String kXmlToken_Type                           = "type";
  
    // FMESchedulerTask
    public static final String kXmlTask_Element                         = "TASK";
    /**
     * Task attributes; "isskipifjobrunning" differs from kConfSkipIfJobIsRunning's
     * "SKIP_IF_JOB_IS_RUNNING".
     */
    public static final String kXmlTask_IsEnabled                       = "is_enabled";
    public static final String kXmlTask_UserName                        = "username";    
    public static final String kXmlTask_LastSaveUserID                  = "lastsaveuserid";
    public static final String kXmlTask_Owner                           = "owner";
    public static final String kXmlTask_OwnerID                         = "ownerid";
    public static final String kXmlTask_IsShareable                     = "isshareable";
    public static final String kXmlTask_SkipIfJobRunning                = "isskipifjobrunning";
    
    // FMETaskConfig
    public static final String kXmlTaskConfig_Category                  = "category";
    /**
     * Task-config category, name and description.
     */
    public static final String kXmlTaskConfig_Name                      = "name";
    public static final String kXmlTaskConfig_Description               = "description";
    
    // FMETransformTaskConfig
    public static final String kXmlTransformationTaskConfig_Element     = "TRANSFORMATIONTASKCONFIG";    
    /**
     * These four alias the item metric constants, so each holds exactly the same string as its
     * kXmlItem_ counterpart, and changing a kXmlItem_ value changes both.
     */
    public static final String kXmlTransformationTaskConfig_AvgElapsedTime = kXmlItem_AvgElapsedTime;
    public static final String kXmlTransformationTaskConfig_AvgCpuTime  = kXmlItem_AvgCpuTime;
    public static final String kXmlTransformationTaskConfig_AvgPeakMemUsage = kXmlItem_AvgPeakMemUsage;
    public static final String kXmlTransformationTaskConfig_TotalRuns   = kXmlItem_TotalRuns;
    
    // FMENotificationTaskConfig
    public static final String kXmlNotificationTaskConfig_Element       = "NOTIFICATIONTASKCONFIG";    
    
    // FMESchedulerTrigger
    public static final String kXmlTrigger_StartTime                    = "starttime";
    /**
     * Start time, end time and type attributes shared by triggers.
     */
    public static final String kXmlTrigger_EndTime                      = "endtime";
    public static final String kXmlTrigger_Type                         = "type";
    
    // FMESchedulerDateIntervalTrigger
    public static final String kXmlDateIntervalTrigger_Element          = "DATEINTERVALTRIGGER";
    /**
     * Interval unit and repeat interval.
     */
    public static final String kXmlDateIntervalTrigger_IntervalUnit     = "intervalunit";
    public static final String kXmlDateIntervalTrigger_RepeatInterval   = "repeatinterval";
    
    // FMESchedulerCronTrigger
    public static final String kXmlCronTrigger_Element                  = "CRONTRIGGER";
    /**
     * Cron expression attribute.
     */
    public static final String kXmlCronTrigger_CronExpression           = "cronexpression";

    // FMECategory
    public static final String kXmlCategory_Element                     = "CATEGORY";
    public static final String kXmlCategory_Name                        = "name";
    /**
     * "dislayName" is the exact text in both this and kXmlPermission_DisplayName, so both element
     * kinds share one attribute name that differs from the "display_name" and "displayname" used
     * elsewhere.
     */
    public static final String kXmlCategory_DisplayName                 = "dislayName";
    /**
     * Available category and resource permission elements.
     */
    public static final String kXmlCategory_AvailableCategoryPermissionsElement 
                                                                        = "AVAILABLE_CATEGORY_PERMISSIONS";
    public static final String kXmlCategory_AvailableResourcePermissionsElement                                                                    
                                                                        = "AVAILABLE_RESOURCE_PERMISSIONS";
    /**
     * Assigned roles and permissions.
     */
    public static final String kXmlCategory_AssignedRolesElement        = "ASSIGNEDROLES";
    public static final String kXmlCategory_AssignedPermissionsElement  = "ASSIGNEDPERMISSIONS";

    // FMEPermission
    public static final String kXmlPermission_Element                   = "PERMISSION";
    public static final String kXmlPermission_Name                      = "name";
    public static final String kXmlPermission_DisplayName               = "dislayName";
    
    // FMENotificationTopic
    public static final String kXmlTopic_Element                        = "TOPIC";
    /**
     * Topic attributes, including the owner trio.
     */
    public static final String kXmlTopic_Name                           = "name";
    public static final String kXmlTopic_Description                    = "description";
    public static final String kXmlTopic_IsEnabled                      = "is_enabled";    
    public static final String kXmlTopic_Owner                          = "owner";
    public static final String kXmlTopic_OwnerID                        = "ownerid";
    public static final String kXmlTopic_IsShareable                    = "isshareable";
    
    // FMESubscriber
    public static final String kXmlSubscriber_Element                   = "SUBSCRIBER";
    /**
     * Subscriber name and display name.
     */
    public static final String kXmlSubscriber_Name                      = "name";
    public static final String kXmlSubscriber_DisplayName               = "display_name";
    
    // FMESubscription
    public static final String kXmlSubscription_Element                 = "CONFIGURATION";
    /**
     * Subscriptions use the element "CONFIGURATION".
     */
    public static final String kXmlSubscription_Name                    = "name";
    public static final String kXmlSubscription_SubscriberName          = "subscriber_name";
    public static final String kXmlSubscription_Owner                   = "owner";
    public static final String kXmlSubscription_OwnerID                 = "ownerid";
    public static final String kXmlSubscription_IsShareable             = "isshareable";
    /**
     * The topic-list element names here are the same strings as in the publication group, so only
     * the enclosing element tells the two kinds apart.
     */
    public static final String kXmlSubscription_AssignedTopicsElement   = "ASSIGNEDTOPICS";
    public static final String kXmlSubscription_AssignedTopicElement    = "ASSIGNEDTOPIC";
    public static final String kXmlSubscription_TopicName               = "topic";
    public static final String kXmlSubscription_SuccessTopicsElement    = "SUCCESSTOPICS";
    public static final String kXmlSubscription_SuccessTopicElement     = "SUCCESSTOPIC";
    public static final String kXmlSubscription_FailureTopicsElement    = "FAILURETOPICS";
    public static final String kXmlSubscription_FailureTopicElement     = "FAILURETOPIC";

    // FMEPublisher
    public static final String kXmlPublisher_Element                    = "PUBLISHER";
    /**
     * Publisher name and display name.
     */
    public static final String kXmlPublisher_Name                       = "name";
    public static final String kXmlPublisher_DisplayName                = "display_name";
    
    // FMEPublication
    public static final String kXmlPublication_Element                  = "PUBLISHERCONFIG";
    /**
     * Publications use the element "PUBLISHERCONFIG".
     */
    public static final String kXmlPublication_Name                     = "name";
    public static final String kXmlPublication_PublisherName            = "publisher_name";
    public static final String kXmlPublication_Owner                    = "owner";
    public static final String kXmlPublication_OwnerID                  = "ownerid";
    public static final String kXmlPublication_IsShareable              = "isshareable";
    public static final String kXmlPublication_AssignedTopicsElement    = "ASSIGNEDTOPICS";
    public static final String kXmlPublication_AssignedTopicElement     = "ASSIGNEDTOPIC";
    public static final String kXmlPublication_TopicName                = "topic";
    public static final String kXmlPublication_SuccessTopicsElement     = "SUCCESSTOPICS";
    public static final String kXmlPublication_SuccessTopicElement      = "SUCCESSTOPIC";
    public static final String kXmlPublication_FailureTopicsElement     = "FAILURETOPICS";
    public static final String kXmlPublication_FailureTopicElement      = "FAILURETOPIC";

    // FMESharedResource
    public static final String kXmlSharedResource_Element               = "SHAREDRESOURCE";
    /**
     * Shared-resource attributes; "ismigratable" and "isupdatable" are flags.
     */
    public static final String kXmlSharedResource_Name                  = "name";
    public static final String kXmlSharedResource_DisplayName           = "displayname";
    public static final String kXmlSharedResource_Description           = "description";
    public static final String kXmlSharedResource_IsMigratable          = "ismigratable";
    public static final String kXmlSharedResource_Type                  = "type";
    public static final String kXmlSharedResource_Owner                 = "owner";
    public static final String kXmlSharedResource_OwnerID               = "ownerid";
    public static final String kXmlSharedResource_IsShareable           = "isshareable";
    public static final String kXmlSharedResource_IsUpdatable           = "isupdatable";
    
    // FMESharedResourceType
    public static final String kXmlSharedResourceType_Element           = "SHAREDRESOURCETYPE";
    /**
     * Shared-resource type name and description.
     */
    public static final String kXmlSharedResourceType_Name              = "name";
    public static final String kXmlSharedResourceType_Description       = "description";

    // FMESharedResourceUrlParam
    public static final String kXmlSharedResourceUrlParam_Element       = "SHAREDRESOURCEURLPARAM";

    // File Info
    public static final String kXmlFileInfo_Element                     = "FILEINFO";
    /**
     * File type, size and date.
     */
    public static final String kXmlFileInfo_FileType                    = "filetype";    
    public static final String kXmlFileInfo_Size                        = "size";
    public static final String kXmlFileInfo_Date                        = "date";
 
    // File Path
    public static final String kXmlPath_Element                         = "PATH";
    /**
     * Name, directory path and absolute path.
     */
    public static final String kXmlPath_Name                            = "name";
    public static final String kXmlPath_DirPath                         = "dirpath";
    public static final String kXmlPath_AbsPath                         = "abspath";

    // FMEConfigurationFilter
    public static final String kXmlConfigurationFilter_Element          = "CONFIGURATIONFILTER";
    /**
     * Configuration filter name.
     */
    public static final String kXmlConfigurationFilter_Name             = "name";
   
    // FMECleanupConfig
    public static final String kXml_Element                                     = "CLEANUP_CONFIG";
    /**
     * The cleanup config names are camelCase; warning and critical each have a topic, a minimum
     * size in gigabytes, a minimum percentage and an op.
     */
    public static final String kXml_WatchInterval                               = "watchInterval";
    public static final String kXml_TaskInterval                                = "taskInterval";
    public static final String kXml_WarningNotificationTopic                    = "warningNotificationTopic";
    public static final String kXml_WarningMinDiskSizeGigabyte                  = "warningMinDiskSizeGigabyte";
    public static final String kXml_WarningMinDiskSizePercent                   = "warningMinDiskSizePercent";
    public static final String kXml_WarningOp                                   = "warningOp";
    public static final String kXml_CriticalNotificationTopic                   = "criticalNotificationTopic";
    public static final String kXml_CriticalMinDiskSizeGigabyte                 = "criticalMinDiskSizeGigabyte";
    public static final String kXml_CriticalMinDiskSizePercent                  = "criticalMinDiskSizePercent";
    public static final String kXml_CriticalOp                                  = "criticalOp";

    // FMECleanupTask
    public static final String kXmlCleanupTask_Category                         = "category";
    public static final String kXmlCleanupTask_Name                             = "name";
    public static final String kXmlCleanupTask_Description                      = "description";
    public static final String kXmlCleanupTask_IsEnabled                        = "is_enabled";

    // FMEArchiveFileTask
    public static final String kXmlArchiveFileTask_Element                      = "ARCHIVEFILETASK";
    /**
     * "compressFiles" also appears in the job-history archive task.
     */
    public static final String kXmlArchiveFileTask_CompressFiles                = "compressFiles";
    public static final String kXmlArchiveFileTask_FileFilter                   = "fileFilter";
    /**
     * "maxFileAge" is shared with the delete-file task.
     */
    public static final String kXmlArchiveFileTask_MaxFileAge                   = "maxFileAge";

    // FMEArchiveJobHistoryTask
    public static final String kXmlArchiveJobHistoryTask_Element                = "ARCHIVEJOBHISTORYTASK";
    public static final String kXmlArchiveJobHistoryTask_CompressFiles          = "compressFiles";
    /**
     * "maxJobAge" is shared with the delete-job-history task.
     */
    public static final String kXmlArchiveJobHistoryTask_MaxJobAge              = "maxJobAge";

    // FMEDeleteFileTask
    public static final String kXmlDeleteFileTask_Element                       = "DELETEFILETASK";
    /**
     * "srcLocator" is the source attribute of the delete-file task.
     */
    public static final String kXmlDeleteFileTask_SourceLocator                 = "srcLocator";
    public static final String kXmlDeleteFileTask_FileFilter                    = "fileFilter";
    public static final String kXmlDeleteFileTask_MaxFileAge                    = "maxFileAge";

    // FMEDeleteJobHistoryTask
    public static final String kXmlDeleteJobHistoryTask_Element                 = "DELETEJOBHISTORYTASK";
    public static final String kXmlDeleteJobHistoryTask_MaxJobAge               = "maxJobAge";

    // FMEDeleteExpiredTokenTask
    public static final String kXmlDeleteExpiredTokenTask_Element               = "DELETEEXPIREDTOKENTASK";
    /**
     * Max expired-token age.
     */
    public static final String kXmlDeleteExpiredTokenTask_MaxExpiredTokenAge    = "maxExpiredTokenAge";
        
    // FMEDeleteExpiredClientSessionTask
    public static final String kXmlDeleteExpiredClientSessionTask_Element       = "DELETEEXPIREDCLIENTSESSIONTASK";
    /**
     * Max expired client-session age.
     */
    public static final String kXmlDeleteExpiredClientSessionTask_MaxExpiredClientSessionAge 
                                                                                = "maxExpiredClientSessionAge";
    // FMEDeleteSystemEventTask
    public static final String kXmlDeleteSystemEventTask_Element                = "DELETESYSTEMEVENTTASK";
    /**
     * Max system-event age.
     */
    public static final String kXmlDeleteSystemEventTask_MaxSystemEventAge      = "maxSystemEventAge";

    // FMEDeleteAutomationLogsTask
    public static final String kXmlDeleteAutomationLogsTask_Element             = "DELETEAUTOMATIONLOGSTASK";
    /**
     * The automation-log task uses the bare "maxAge".
     */
    public static final String kXmlDeleteAutomationLogsTask_MaxAge              = "maxAge";

    // FMECleanupLocation
    public static final String kXmlCleanupLocation_Source_Element               = "CLEANUPLOCATION_SOURCE";
    /**
     * Source and destination elements share the "locationName" attribute.
     */
    public static final String kXmlCleanupLocation_Dest_Element                 = "CLEANUPLOCATION_DEST";
    public static final String kXmlCleanupLocation_FullPath                     = "locationName";

    // FMEFileSystemInfo
    public static final String kXmlFileSystemInfo_AbsPath                       = "absPath";
    /**
     * File-system info attributes in camelCase; this group declares no element name.
     */
    public static final String kXmlFileSystemInfo_TotalSpace                    = "totalSpace";
    public static final String kXmlFileSystemInfo_FreeSpace                     = "freeSpace";
    public static final String kXmlFileSystemInfo_UsableSpace                   = "usableSpace";

    // FMEProject
    public static final String kXmlProject_Element                      = "PROJECT";
    /**
     * Project attributes; "lastSaveDate" is camelCase, unlike item and app "lastsavedate".
     */
    public static final String kXmlProject_Name                         = "name";
    public static final String kXmlProject_Uid                          = "uid";
    public static final String kXmlProject_HubPublisherUid              = "hubpublisheruid";
    public static final String kXmlProject_Description                  = "description";
    public static final String kXmlProject_Readme                       = "readme";
    public static final String kXmlProject_Version                      = "version";
    public static final String kXmlProject_LastSaveDate                 = "lastSaveDate";
    public static final String kXmlProject_UserName                     = "username";
    public static final String kXmlProject_UserID                       = "userid";
    public static final String kXmlProject_Owner                        = "owner";
    public static final String kXmlProject_OwnerID                      = "ownerid";
    public static final String kXmlProject_IsShareable                  = "isshareable";
    public static final String kXmlProject_HasIcon                      = "hasicon";
    /**
     * "PROJECTITEM" and its three attributes are the same strings as in the dependency group
     * below.
     */
    public static final String kXmlProject_ItemElement                  = "PROJECTITEM";
    public static final String kXmlProject_ItemType                     = "itemtype";
    public static final String kXmlProject_ItemScope                    = "itemscope";
    public static final String kXmlProject_ItemName                     = "itemname";

    // FMEProjectDependency
    public static final String kXmlProjectDependency_ItemElement        = "PROJECTITEM";
    /**
     * These repeat the project item attribute names.
     */
    public static final String kXmlProjectDependency_ItemType           = "itemtype";
    public static final String kXmlProjectDependency_ItemScope          = "itemscope";
    public static final String kXmlProjectDependency_ItemName           = "itemname";

    // FMEProjectStatus
    public static final String kXmlProjectStatus_Element                = "PROJECTSTATUS";
    /**
     * Status success flag.
     */
    public static final String kXmlProjectStatus_IsSuccess              = "isSuccess";

    // FMEProjectStatusMessage
    public static final String kXmlProjectStatusMessage_Element         = "PROJECTSTATUSMESSAGE";
    /**
     * "message" is also kXmlCommit_Message and the automation request key.
     */
    public static final String kXmlProjectStatusMessage_Message         = "message";

    // FMEProjectDeleteResult
    public static final String kXmlProjectDeleteResult_Element          = "PROJECTDELETERESULT";
    /**
     * Deletion result flag.
     */
    public static final String kXmlProjectDeleteResult_IsDeleted        = "isDeleted";

    // FMEVersionControl
    public static final String kXmlVersionControl_Element               = "VERSIONCONTROL";
    /**
     * Remote URL, remote token and enabled flag.
     */
    public static final String kXmlVersionControl_RemoteUrl             = "remoteurl";
    public static final String kXmlVersionControl_RemoteToken           = "remotetoken";
    public static final String kXmlVersionControl_IsEnabled             = "isenabled";


    // FMECommit
    public static final String kXmlCommit_Element                       = "COMMIT";
    /**
     * Commit message, SHA, time, committer name and item name.
     */
    public static final String kXmlCommit_Message                       = "message";
    public static final String kXmlCommit_Sha                           = "sha";
    public static final String kXmlCommit_Time                          = "time";
    public static final String kXmlCommit_CommitterName                 = "committername";
    public static final String kXmlCommit_ItemName                      = "itemname";

    // FMEStringMap
    public static final String kXmlStringMap_Element                    = "STRINGMAP";
    /**
     * Each entry element is the container name plus "_ENTRY"; the map adds "key" next to "value".
     */
    public static final String kXmlStringMap_Entry_Element              = "STRINGMAP_ENTRY";
    public static final String kXmlStringMap_Key                        = "key";
    public static final String kXmlStringMap_Value                      = "value";

    // FMEStringList
    public static final String kXmlStringList_Element                   = "STRINGLIST";
    /**
     * The string and long lists both use "value".
     */
    public static final String kXmlStringList_Entry_Element             = "STRINGLIST_ENTRY";
    public static final String kXmlStringList_Value                     = "value";

    // FMELongList
    public static final String kXmlLongList_Element                     = "LONGLIST";
    public static final String kXmlLongList_Entry_Element               = "LONGLIST_ENTRY";
    public static final String kXmlLongList_Value                       = "value";

    // FMEPasswordReset
    public static final String kXmlPasswordReset_Element                = "PASSWORDRESET";
    /**
     * Reset enabled flag, public URL and email subject.
     */
    public static final String kXmlPasswordReset_IsEnabled              = "isenabled";
    public static final String kXmlPasswordReset_PublicUrl              = "publicurl";
    public static final String kXmlPasswordReset_EmailSubject           = "emailsubject";

    // FMEConf
    public static final String kConfRepository                          = "REPOSITORY";
    /**
     * Configuration names; "WORKSPACE" and "REPOSITORY" are plain upper-case words that equal
     * other element names.
     */
    public static final String kConfWorkspace                           = "WORKSPACE";
    public static final String kConfSourceDatasetPubParam               = "PUBLISHED_READER_OVERRIDE";
    public static final String kConfDestDatasetPubParam                 = "PUBLISHED_WRITER_FOR_NOTIFICATION";
    public static final String kConfSkipIfJobIsRunning                  = "SKIP_IF_JOB_IS_RUNNING";

    // FMEPasswordRule
	public static final String kXmlPasswordRule_Element                 = "PASSWORDRULE";
	/**
	 * Rule attributes are upper case, unlike most attribute names here.
	 */
	public static final String kXmlPasswordRule_RestrictionEnabled      = "RESTRICTION_ENABLED";
	public static final String kXmlPasswordRule_PasswordRuleMinLength      = "MIN_LENGTH";
	public static final String kXmlPasswordRule_PasswordRuleUppercase = "UPPERCASE";
	public static final String kXmlPasswordRule_PasswordRuleLowercase = "LOWERCASE";
	public static final String kXmlPasswordRule_PasswordRuleSpecialCharOrNum   = "SPECIAL_CHAR_OR_NUM";
	public static final String kXmlPasswordRule_PasswordRuleCanContainUsername    = "CAN_CONTAIN_USERNAME";

    // FMESecurityUserUIConfig
    public static final String kXmlUserUIConfig_UIConfig                = "uiconfig";

    // FMESystemEmail
    public static final String kXmlSystemEmail_Element                  = "SYSTEMEMAIL";

     // FMEHealthInfo
    public static final String kXmlHealthInfo_Element               = "HEALTHINFO";
    /**
     * Health flag and status.
     */
    public static final String kXmlHealthInfo_IsHealthy             = "ishealthy";
    public static final String kXmlHealthInfo_Status                = "status";

    // FMEJobMetrics
    public static final String kXmlJobMetrics_Element                   = "JOBMETRICS";
    /**
     * Job-metric element names and attribute names differ only in case (NUMQUEUEDJOBS and
     * numqueuedjobs), so they are distinct only under case-sensitive matching.
     */
    public static final String kXmlJobMetrics_NumCompletedJobs          = "numcompletedjobs";
    public static final String kXmlJobMetrics_NumRunningJobs            = "numrunningjobs";
    public static final String kXmlJobMetrics_NumQueuedJobs_Element     = "NUMQUEUEDJOBS";
    public static final String kXmlJobMetrics_NumRunningJobs_Element    = "NUMRUNNINGJOBS";
    public static final String kXmlJobMetrics_QueuedJobsTime_Element    = "QUEUEDJOBSTIME";
    public static final String kXmlJobMetrics_QueuedJobsTotalCPU_Element = "QUEUEDJOBSTOTALCPU";
    public static final String kXmlJobMetrics_QueuedJobsTotalElapsedTime_Element
                                                                        = "QUEUEDJOBSTOTALELAPSEDTIME";
    /**
     * Queue name and queued-job attributes.
     */
    public static final String kXmlJobMetrics_QueueName                  = "queuename";
    public static final String kXmlJobMetrics_NumQueuedJobs             = "numqueuedjobs";
    public static final String kXmlJobMetrics_QueuedJobsTime            = "queuedjobstime";
    public static final String kXmlJobMetrics_QueuedJobsTotalCPU        = "queuedjobstotalcpu";
    public static final String kXmlJobMetrics_QueuedJobsTotalElapsedTime    
                                                                        = "queuedjobstotalelapsedtime";

    // FMEServerApp
	public static final String kXmlServerApp_Element                    = "SERVERAPP";
	/**
	 * Server-app attributes.
	 */
	public static final String kXmlServerApp_Name                       = "name";
	public static final String kXmlServerApp_Description                = "description";
	public static final String kXmlServerApp_Repo                       = "repo";
	public static final String kXmlServerApp_Workspace                  = "workspace";
	public static final String kXmlServerApp_Service                    = "service";
	/**
	 * "token" and "tokenvalue" are separate attributes.
	 */
	public static final String kXmlServerApp_Token                      = "token";
	public static final String kXmlServerApp_TokenValue                 = "tokenvalue";
	public static final String kXmlServerApp_Expiration                 = "expiration";
	public static final String kXmlServerApp_Enabled                    = "enabled";
	/**
	 * Last save date, user and user ID.
	 */
	public static final String kXmlServerApp_LastSaveDate               = "lastsavedate";
	public static final String kXmlServerApp_LastSaveUser               = "lastsaveuser";
	public static final String kXmlServerApp_LastSaveUserID             = "lastsaveuserid";
	public static final String kXmlServerApp_Owner                      = "owner";
	public static final String kXmlServerApp_OwnerID                    = "ownerid";
	public static final String kXmlServerApp_IsShareable                = "isshareable";
	/**
	 * "reqAuth" and "runImmediately" are camelCase.
	 */
	public static final String kXmlServerApp_ReqAuth                    = "reqAuth";
	public static final String kXmlServerApp_RunImmediately             = "runImmediately";
	/**
	 * ROLE element with "authRole" attribute, the same pair as in the suite group.
	 */
	public static final String kXmlServerApp_RoleElement                = "ROLE";
	public static final String kXmlServerApp_AuthRole                   = "authRole";
	
	// FMEServerAppStyling
	public static final String kXmlServerAppStyling_Element                    = "APPSTYLING";
	/**
	 * App styling attributes, also used unchanged for suite styling.
	 */
	public static final String kXmlServerAppStyling_BackgroundColor            = "backgroundcolor";
	public static final String kXmlServerAppStyling_BrowserTitle               = "browsertitle";
	public static final String kXmlServerAppStyling_FooterText                 = "footertext";
	public static final String kXmlServerAppStyling_HasIcon                    = "hasicon";
	public static final String kXmlServerAppStyling_HasHeadingImage            = "hasheadingimage";
	public static final String kXmlServerAppStyling_HasBannerImage             = "hasbannerimage";
	public static final String kXmlServerAppStyling_HasFooterImage             = "hasfooterimage";
	public static final String kXmlServerAppStyling_HasFooterBannerImage       = "hasfooterbannerimage";

	// FMEServerAppParam
	public static final String kXmlServerAppParam_Element                  = "APPPARAM";
	/**
	 * Param name, value, show-in-app and default-value flags.
	 */
	public static final String kXmlServerAppParam_Name                     = "name";
	public static final String kXmlServerAppParam_Value                    = "value";
	public static final String kXmlServerAppParam_ShowInApp                = "showinapp";
	public static final String kXmlServerAppParam_UseDefaultValue          = "usedefaultvalue";
	
	// FMEServerAppSuite
	public static final String kXmlServerAppSuite_Element                  = "SERVERAPPSUITE";
	/**
	 * Suite attributes mirror the app's except for repo, workspace, service and token.
	 */
	public static final String kXmlServerAppSuite_Name                     = "name";
	public static final String kXmlServerAppSuite_Description              = "description";
	public static final String kXmlServerAppSuite_LastSaveDate             = "lastsavedate";
	public static final String kXmlServerAppSuite_LastSaveUser             = "lastsaveuser";
	public static final String kXmlServerAppSuite_LastSaveUserID           = "lastsaveuserid";
	public static final String kXmlServerAppSuite_Owner                    = "owner";
	public static final String kXmlServerAppSuite_OwnerID                  = "ownerid";
	public static final String kXmlServerAppSuite_IsShareable              = "isshareable";
	public static final String kXmlServerAppSuite_ReqAuth                  = "reqAuth";
	public static final String kXmlServerAppSuite_RoleElement              = "ROLE";
	public static final String kXmlServerAppSuite_AuthRole                 = "authRole";

	// FMEServerAppSuiteStyling
	public static final String kXmlServerAppSuiteStyling_Element                    = "APPSUITESTYLING";
	/**
	 * Suite styling repeats the app styling strings.
	 */
	public static final String kXmlServerAppSuiteStyling_BackgroundColor            = "backgroundcolor";
	public static final String kXmlServerAppSuiteStyling_BrowserTitle               = "browsertitle";
	public static final String kXmlServerAppSuiteStyling_HasIcon                    = "hasicon";
	public static final String kXmlServerAppSuiteStyling_HasHeadingImage            = "hasheadingimage";
	public static final String kXmlServerAppSuiteStyling_HasBannerImage             = "hasbannerimage";
	public static final String kXmlServerAppSuiteStyling_FooterText                 = "footertext";
	public static final String kXmlServerAppSuiteStyling_HasFooterImage             = "hasfooterimage";
	public static final String kXmlServerAppSuiteStyling_HasFooterBannerImage       = "hasfooterbannerimage";

	// FMEServerAppSuiteLink
	public static final String kXmlServerAppSuiteLink_Element                  = "APPSUITELINK";
	/**
	 * Link ID, tooltip, label, link, type, image flag and position.
	 */
	public static final String kXmlServerAppSuiteLink_ID                       = "id";
	public static final String kXmlServerAppSuiteLink_Tooltip                  = "tooltip";
	public static final String kXmlServerAppSuiteLink_Label                    = "label";
	public static final String kXmlServerAppSuiteLink_Link                     = "link";
	public static final String kXmlServerAppSuiteLink_Type                     = "type";
	public static final String kXmlServerAppSuiteLink_HasImage                 = "hasimage";
	public static final String kXmlServerAppSuiteLink_Position                 = "position";

    // FMEImageMetadata
    public static final String kXmlImageMetadata_Element                = "IMAGEMETADATA";
    /**
     * "width" and "height"; "width" is also kXmlAttribute_Width.
     */
    public static final String kXmlImageMetadata_Width                  = "width";
    public static final String kXmlImageMetadata_Height                 = "height";
}
