/*
 * Defines the shared text vocabulary of a request and response protocol. It covers request type
 * names, the keys that carry request arguments, marker strings found in responses, and the element
 * and attribute names of XML payloads. Nothing here runs: every member is a compile-time constant,
 * and all are Strings except two ints, the file-transfer chunk size and the latest API version
 * number. Both ends of an exchange agree only while they read the same constant, so editing a
 * value here changes what is produced and what is recognized wherever it is used. Banner comments
 * group the constants, and request types within a group mostly share an uppercase prefix.
 */
package COM.elrolix.fmeserver.api;

/**
 * Fields of an interface are implicitly public, static and final, so the written modifiers change
 * nothing, and any class that implements this interface can use every name unqualified. Each field
 * is a constant variable set from a literal, so javac copies its value into every class file that
 * reads it; an edited value reaches other compiled code only once that code is recompiled. The
 * chunk size of 131072 bytes is 128 × 1024. A 1,000,000-byte file therefore splits into seven full
 * chunks totalling 917504 bytes, plus an eighth chunk of 82496 bytes.
 */
public interface IFMEServerMessageConstants
{
// Message delimiter
public static final String kMsgDelimiter = "\0"; // zero terminated string

// The number of bytes in one chunk of file transfer
public static final int FILE_TRANSFER_CHUNK_SIZE = 131072;

// Message prefix specifying the API version used by the client.
public static final String kAPIVersionPrefix = "APIVERSION=";

// Value of the latest API in use
public static final int kAPIVersionLatestValue = 1;

///////////////////////////////////////////////////////////////////////
// CLIENT REQUEST
//
// REQUEST_TYPE=<request> //kMsgDelimiter
// REQUEST_VALUE=xxx
// // in the case of XML,
// // wrapped in a CDATA (for character content)
////////////////////////////////////////////////////////////////////////

public static final String kReqTypeServerSessionInit = "SERVER_SESSION_INIT";
/**
 * Under the layout the header above describes, this request would be written as
 * REQUEST_TYPE=GET_MODE and closed by kMsgDelimiter, a one-character String holding U+0000.
 * Standard UTF-8 encodes that character as the single byte 0x00, whereas DataOutputStream.writeUTF
 * uses modified UTF-8 and writes it as the two bytes 0xC0 0x80. Java string conversion makes
 * kAPIVersionPrefix + kAPIVersionLatestValue read APIVERSION=1, because the prefix already ends in
 * its own equals sign.
 */
public static final String kReqTypeGetMode = "GET_MODE";
/**
 * Equal by value to kReqTypeSubscriberShutdown and kReqTypePublisherShutdown, so String.equals on
 * the text alone cannot tell these three constants apart. Putting two of them as case labels in
 * one switch on a String fails to compile, because they are duplicate labels.
 */
public static final String kReqTypeShutdown = "SHUTDOWN";

public static final String kReqTypeServerSessionGetProperty = "SERVER_SESSION_GET_PROP";
/**
 * String.equals and HashMap lookups compare key text exactly, letter case included, so
 * sessionPropName and sessionpropname would count as two different keys.
 */
public static final String kReqKeyServerSessionPropName = "sessionPropName";
/**
 * The value username is all lowercase, unlike kReqKeyUserAccountName (userAccountName) and
 * kReqKeyUserID (userID). The XML attribute constants kXmlItem_UserName and kXmlJob_UserName carry
 * the same text, but they name attributes in XML payloads rather than request keys.
 */
public static final String kReqKeyUserName = "username";

/**
 * JOB_REQUEST has no group prefix, unlike the TM_ requests after it. The javadoc on
 * kReqKeySourceType and kReqKeySourceID refers to a message by this same name.
 */
public static final String kReqTypeJobRequest = "JOB_REQUEST";

public static final String kReqTypeGetJobResultString = "GET_JOB_RESULT_STRING";

/**
 * ABORT_JOB_REQUEST and ABORT_UTILITY_ENGINE_JOB_REQUEST both end in JOB_REQUEST and contain the
 * plain JOB_REQUEST value as a substring. Only an exact comparison tells the three apart;
 * endsWith("JOB_REQUEST") or contains("JOB_REQUEST") matches all of them.
 */
public static final String kReqTypeAbortJobRequest = "ABORT_JOB_REQUEST";

public static final String kReqTypeAbortUtilityEngineJobRequest = "ABORT_UTILITY_ENGINE_JOB_REQUEST";

/**
 * The name says NotifyWhenFinished, but the value reads TM_NOTIFY_JOB_FINISHED. Code compares the
 * value, and the javadoc on kReqKeyContentType names this same TM_NOTIFY_JOB_FINISHED text.
 */
public static final String kReqTypeNotifyWhenFinished =  "TM_NOTIFY_JOB_FINISHED";

/**
 * TM_GET_JOB, declared further down, is a prefix of both TM_GET_JOBS and TM_GET_JOB_METRICS, so
 * telling these three apart takes equals rather than startsWith.
 */
public static final String kReqTypeGetJobs = "TM_GET_JOBS";

/**
 * Unlike TM_GET_JOBS, this value has no GET_: it reads TM_SCHEDULED_JOBS. Its count counterpart,
 * TM_GET_NUMSCHEDULEDJOBS, does include GET_.
 */
public static final String kReqTypeGetScheduledJobs = "TM_SCHEDULED_JOBS";

/**
 * The plural key kReqKeyJobIDs (jobIDs) and the singular kReqKeyJobID (jobID) differ only by a
 * trailing s, so a prefix test for jobID also matches jobIDs.
 */
public static final String kReqTypeAbortJobs = "TM_ABORT_JOBS";

/**
 * The age key for deleting completed jobs, kReqKeyJobMaxAgeSeconds, counts seconds, so a one-week
 * cutoff is 7 × 24 × 3600 = 604800.
 */
public static final String kReqTypeDeleteJobs = "TM_DELETE_JOBS";

public static final String kReqTypeGetFMEEngines = "TM_GET_FMEENGINES";

public static final String kReqTypeGetJob = "TM_GET_JOB";

public static final String kReqTypeGetJobMetrics = "TM_GET_JOB_METRICS";

public static final String kReqTypeResubmitJob = "TM_RESUBMIT_JOB";

/**
 * Count requests here are built as GET_NUM followed by the plural noun with no underscore between
 * them, as in TM_GET_NUMJOBS beside TM_GET_JOBS. The same shape recurs in the REP_, SEC_ and NM_
 * groups, while the automation and app groups use _LIST_COUNT instead.
 */
public static final String kReqTypeGetNumJobs = "TM_GET_NUMJOBS";

public static final String kReqTypeGetNumScheduledJobs = "TM_GET_NUMSCHEDULEDJOBS";

public static final String  kReqTypeGetNumFMEEngines = "TM_GET_NUMFMEENGINES";

/**
 * TM_RESTART_FMEENGINES and TM_REFRESH_FMEENGINES differ only in their verb. Both end with the
 * same text as TM_GET_FMEENGINES, so endsWith on that ending matches all three.
 */
public static final String  kReqTypeRestartFMEEngines = "TM_RESTART_FMEENGINES";

public static final String  kReqTypeRefreshFMEEngines = "TM_REFRESH_FMEENGINES";

/**
 * The request keys named for queue nodes are kReqKeyQueueNodeObject, whose value is queueNode, and
 * kReqKeyQueueNodeName, whose value is queueName. Their names end in Object and Name, but their
 * values do not, so the name of a constant is no guide to its text.
 */
public static final String  kReqTypeAddQueueNode = "TM_ADD_QUEUE_NODE";

public static final String  kReqTypeTestQueueNode = "TM_TEST_QUEUE_NODE";

public static final String  kReqTypeUpdateQueueNode = "TM_UPDATE_QUEUE_NODE";

public static final String  kReqTypeRemoveQueueNode = "TM_REMOVE_QUEUE_NODE";

public static final String  kReqTypeGetActiveQueueNode = "TM_GET_ACTIVE_QUEUE_NODE";

/**
 * TM_GET_QUEUE_NODE_BY_NAME and TM_GET_QUEUE_NODES share the prefix TM_GET_QUEUE_NODE, which is
 * not itself a request type here, so a startsWith test on it would catch both.
 */
public static final String  kReqTypeGetQueueNodeByName = "TM_GET_QUEUE_NODE_BY_NAME";

public static final String  kReqTypeGetQueueNodes = "TM_GET_QUEUE_NODES";

public static final String  kReqTypeGetLeaderEngineManagerNode = "TM_GET_LEADERENGINEMGR_NODE";

public static final String  kReqTypeGetEngineManagerNodes = "TM_GET_ENGINEMGR_NODES";

/**
 * Where EXISTS sits in a value varies across this interface: it is last here, PROJ_EXISTSPROJECT
 * puts it first after the prefix, and SR_EXISTS_SR puts it in the middle. Existence requests
 * therefore cannot be recognized by the position of that word.
 */
public static final String  kReqTypeQueueNodeExists = "TM_QUEUE_NODE_EXISTS";

public static final String  kReqTypePause = "TM_PAUSE";

public static final String  kReqTypeGetIsPaused = "TM_GET_ISPAUSED";

/**
 * GET and HEALTHSTATUS are joined with no underscore, unlike TM_GET_ISPAUSED just above, so the
 * value must be matched exactly as written. The XML constants beginning with
 * kXmlHealthInfo_Element use HEALTHINFO, ishealthy and status.
 */
public static final String  kReqTypeGetHealthStatus = "TM_GETHEALTHSTATUS";

/**
 * The value type is shared with kReqKeyCleanupTaskType and with several XML attribute constants.
 * What type means therefore depends on which request carries it.
 */
public static final String  kReqKeyHealthCheckType = "type";

public static final String  kReqTypeRefreshFMERemoteEngines = "TM_REFRESH_FMEREMOTEENGINES";

/**
 * ACTIVEPERIOD_REFRESH and ACTIVEPERIOD_GET sit among the TM_ requests but lack the TM_ prefix, so
 * startsWith("TM_") does not match them. The XML constants beginning with kXmlActivePeriod_Element
 * use ACTIVEPERIOD as their element name.
 */
public static final String  kReqTypeRefreshActivePeriods = "ACTIVEPERIOD_REFRESH";

public static final String  kReqTypeGetActivePeriods = "ACTIVEPERIOD_GET";

/**
 * The LOG_ values fuse their words unevenly: LOG_FILEEXISTS has no underscore before EXISTS, while
 * LOG_GET_FILEINFO and LOG_DELETE_FILES separate the verb.
 */
public static final String  kReqTypeLogFileExists = "LOG_FILEEXISTS";

public static final String  kReqTypeGetLogFileInfo = "LOG_GET_FILEINFO";

/**
 * LOG_GET_FILE is a prefix of LOG_GET_FILEINFO, so only an exact match separates the request for a
 * file from the request for its info.
 */
public static final String  kReqTypeGetLogFile = "LOG_GET_FILE";

/**
 * The javadoc on kReqKeyFileMaxAgeSeconds ties it to deleting log files by age, in seconds. A
 * 30-day cutoff is 30 × 86400 = 2592000.
 */
public static final String  kReqTypeLogDeleteFiles = "LOG_DELETE_FILES";

/**
 * A long run of request types follows that all begin with REP_, from this one through
 * REP_GET_SERVICESUMMARIES. It covers services, repositories, items, item resources, favorites,
 * views and registration.
 */
public static final String kReqTypeServiceExists = "REP_SERVICEEXISTS";

public static final String kReqTypeGetServices = "REP_GET_SERVICES";

/**
 * REP_GET_SERVICE is a prefix of both REP_GET_SERVICES and REP_GET_SERVICESUMMARIES, so equals is
 * needed to pick out the single-service request.
 */
public static final String kReqTypeGetService = "REP_GET_SERVICE";

public static final String kReqTypeAddService = "REP_ADD_SERVICE";

/**
 * The name says JsonProperties, but the value ends in _PROPERTIES. The value begins with
 * REP_ADD_SERVICE, the request just above, so a startsWith test on that shorter value matches
 * both.
 */
public static final String kReqTypeAddServiceJsonProperties = "REP_ADD_SERVICE_PROPERTIES";

public static final String kReqTypeUpdateService = "REP_UPDATE_SERVICE";

public static final String kReqTypeRemoveService = "REP_REMOVE_SERVICE";

/**
 * REP_REPOSITORYEXISTS and REP_SERVICEEXISTS attach EXISTS to the noun with no underscore;
 * REP_ITEMEXISTS and REP_ITEMRESOURCEEXISTS below follow the same form.
 */
public static final String kReqTypeRepositoryExists = "REP_REPOSITORYEXISTS";

public static final String kReqTypeGetRepositories = "REP_GET_REPOSITORIES";

public static final String kReqTypeGetRepository = "REP_GET_REPOSITORY";

public static final String  kReqTypeGetNumRepositories = "REP_GET_NUMREPOSITORIES";

/**
 * The repository payload key is kReqKeyRepositoryObject, whose value is repositoryObject. The XML
 * constants beginning with kXmlRepository_Element describe a REPOSITORY element, and
 * kConfRepository holds that same REPOSITORY text.
 */
public static final String kReqTypeAddRepository = "REP_ADD_REPOSITORY";

public static final String kReqTypeUpdateRepository = "REP_UPDATE_REPOSITORY";

public static final String kReqTypeRemoveRepository = "REP_REMOVE_REPOSITORY";

/**
 * The BYUSER forms append _BYUSER to the plain list and count values, so each plain value is a
 * prefix of its BYUSER counterpart.
 */
public static final String  kReqTypeGetRepositoriesByUser = "REP_GET_REPOSITORIES_BYUSER";

public static final String  kReqTypeGetNumRepositoriesByUser = "REP_GET_NUMREPOSITORIES_BYUSER";

/**
 * The item XML attributes include run totals and averages such as totalRuns and avgElapsedTime.
 * The kXmlTransformationTaskConfig_ constants use the same attribute texts for schedule task
 * configs.
 */
public static final String  kReqTypeRepResetItemJobMetrics = "REP_RESET_ITEMJOBMETRICS";

public static final String kReqTypeItemExists = "REP_ITEMEXISTS";

/**
 * REP_GET_ITEM is a prefix of REP_GET_ITEMTHUMBNAIL, REP_GET_ITEMRESOURCE, REP_GET_ITEMSUMMARIES,
 * REP_GET_ITEMVIEW, REP_GET_ITEMRESOURCESVIEW and REP_GET_ITEMRESOURCEVIEW, so matching it needs
 * equals.
 */
public static final String kReqTypeGetItem = "REP_GET_ITEM";

public static final String kReqTypeAddItem = "REP_ADD_ITEM";

/**
 * The post-install variant begins with REP_ADD_ITEM, so startsWith on REP_ADD_ITEM matches it as
 * well.
 */
public static final String kReqTypeAddItemViaPostInstall = "REP_ADD_ITEM_POSTINSTALL";

public static final String kReqTypeUpdateItem = "REP_UPDATE_ITEM";

public static final String kReqTypeRemoveItem = "REP_REMOVE_ITEM";

/**
 * The request key kReqKeyItemThumbnail has the value thumbnail, the same text as
 * kReqKeyAutomationThumbnail.
 */
public static final String kReqTypeGetItemThumbnail = "REP_GET_ITEMTHUMBNAIL";

public static final String kReqTypeUpdateItemThumbnail = "REP_UPDATE_ITEMTHUMBNAIL";

/**
 * The add and remove values set FAVORITE between underscores, while the list and count values fuse
 * it into FAVORITEITEMSUMMARIES. The item XML attribute favoritedate, kXmlItem_FavoriteDate, is
 * the only favorite-related attribute declared here.
 */
public static final String kReqTypeAddFavoriteItem = "REP_ADD_FAVORITE_ITEM";

public static final String kReqTypeRemoveFavoriteItem = "REP_REMOVE_FAVORITE_ITEM";

/**
 * endsWith("_BYUSER") does not match the BYREPUSER values below, because REP sits between BY and
 * USER, so the two families stay apart under suffix tests.
 */
public static final String kReqTypeGetFavoriteItemSummariesByUser = "REP_GET_FAVORITEITEMSUMMARIES_BYUSER";

public static final String kReqTypeGetNumFavoriteItemSummariesByUser = "REP_GET_NUMFAVORITEITEMSUMMARIES_BYUSER";

public static final String kReqTypeGetFavoriteItemSummariesByRepUser = "REP_GET_FAVORITEITEMSUMMARIES_BYREPUSER";

public static final String kReqTypeGetNumFavoriteItemSummariesByRepUser = "REP_GET_NUMFAVORITEITEMSUMMARIES_BYREPUSER";

/**
 * The item resource values all contain ITEMRESOURCE. The related keys are kReqKeyResourceName
 * (resourceName) and kReqKeyResourceFileCRCCheckingEnabled.
 */
public static final String kReqTypeItemResourceExists = "REP_ITEMRESOURCEEXISTS";

public static final String kReqTypeGetItemResource = "REP_GET_ITEMRESOURCE";

public static final String kReqTypeAddItemResource = "REP_ADD_ITEMRESOURCE";

public static final String kReqTypeUpdateItemResource = "REP_UPDATE_ITEMRESOURCE";

public static final String kReqTypeRemoveItemResource = "REP_REMOVE_ITEMRESOURCE";

/**
 * The request values fuse WORKSPACESERVICE into one word, while kXmlWorkspaceService_Element
 * spells its element WORKSPACE_SERVICE with an underscore.
 */
public static final String kReqTypeWorkspaceServiceExists = "REP_WORKSPACESERVICEEXISTS";

/**
 * The name ends in View, but the value REP_GET_WORKSPACESERVICES carries no VIEW. In contrast, the
 * view requests from REP_GET_WORKSPACESUMMARIESVIEW onward do end in VIEW.
 */
public static final String kReqTypeGetWorkspaceServicesView = "REP_GET_WORKSPACESERVICES";

/**
 * REGISTER_WORKSPACESERVICE also occurs inside the deregister value, so contains or endsWith on it
 * matches both. The same holds for REP_REGISTERITEM inside REP_DEREGISTERITEM.
 */
public static final String kReqTypeRegisterWorkspaceService = "REP_REGISTER_WORKSPACESERVICE";

public static final String kReqTypeDeregisterWorkspaceService = "REP_DEREGISTER_WORKSPACESERVICE";

/**
 * The four property-accessor updates line up with the ID keys kReqKeyWorkspaceID,
 * kReqKeyFeatureTypeID, kReqKeyDatasetID and kReqKeyServiceID, whose javadoc speaks of updating
 * properties. The accessor payload key is kReqKeyPropertyAccessorObject, and its XML element text
 * is PROPERTY_ACCESSOR.
 */
public static final String  kReqTypeUpdateWorkspacePropertyAccessor = "REP_UPDATE_WORKSPACEPROPERTYACCESSOR";

public static final String  kReqTypeUpdateFeatureTypePropertyAccessor = "REP_UPDATE_FEATURETYPEPROPERTYACCESSOR";

public static final String  kReqTypeUpdateDatasetPropertyAccessor = "REP_UPDATE_DATASETPROPERTYACCESSOR";

public static final String  kReqTypeUpdateServicePropertyAccessor = "REP_UPDATE_SERVICEPROPERTYACCESSOR";

/**
 * The list and single forms of each view differ inside the word rather than by a suffix: SUMMARIES
 * against SUMMARY, WORKSPACES against WORKSPACE. Neither form is a prefix of the other, so
 * startsWith cannot confuse them.
 */
public static final String kReqTypeGetWorkspaceSummariesView = "REP_GET_WORKSPACESUMMARIESVIEW";

public static final String kReqTypeGetWorkspaceSummaryView = "REP_GET_WORKSPACESUMMARYVIEW";

public static final String kReqTypeGetWorkspacesView = "REP_GET_WORKSPACESVIEW";

public static final String kReqTypeGetWorkspaceView = "REP_GET_WORKSPACEVIEW";

/**
 * The custom format views pair with the XML element CUSTOMFORMAT and the request key
 * kReqKeyCustomFormatName, whose value is customFormatName.
 */
public static final String kReqTypeGetCustomFormatsView = "REP_GET_CUSTOMFORMATSVIEW";

public static final String kReqTypeGetCustomFormatView = "REP_GET_CUSTOMFORMATVIEW";

/**
 * The custom transformer views pair with the XML element CUSTOMTRANSFORMER and the key
 * kReqKeyCustomTransformerName.
 */
public static final String kReqTypeGetCustomTransformersView = "REP_GET_CUSTOMTRANSFORMERSVIEW";

public static final String kReqTypeGetCustomTransformerView = "REP_GET_CUSTOMTRANSFORMERVIEW";

/**
 * The template views pair with the XML element TEMPLATE, the key kReqKeyTemplateName, and the
 * service attribute is_template_reg_allowed.
 */
public static final String kReqTypeGetTemplatesView = "REP_GET_TEMPLATESVIEW";

public static final String kReqTypeGetTemplateView = "REP_GET_TEMPLATEVIEW";

public static final String kReqTypeGetItemResourcesView = "REP_GET_ITEMRESOURCESVIEW";

public static final String kReqTypeGetItemResourceView = "REP_GET_ITEMRESOURCEVIEW";

public static final String kReqTypeGetItemView = "REP_GET_ITEMVIEW";  // fetches workspace and custom formats

/**
 * REP_GET_REGISTEREDITEMS includes GET_, while REP_ITEMREGISTERED leaves it out.
 * kReqValueRegistered holds Registered in mixed case, which does not equal either uppercase text.
 */
public static final String kReqTypeGetRegisteredItems = "REP_GET_REGISTEREDITEMS";

public static final String kReqTypeIsItemRegistered = "REP_ITEMREGISTERED";

public static final String kReqTypeRegisterItem = "REP_REGISTERITEM";

public static final String kReqTypeDeregisterItem = "REP_DEREGISTERITEM";

public static final String  kReqTypeGetItemSummaries = "REP_GET_ITEMSUMMARIES";

public static final String  kReqTypeGetNumItemSummaries = "REP_GET_NUMITEMSUMMARIES";

public static final String kReqTypeGetRecentWorkspaceSummariesByUser = "REP_GET_RECENTWORKSPACESUMMARIES_BYUSER";

public static final String kReqTypeGetNumRecentWorkspaceSummariesByUser = "REP_GET_NUMRECENTWORKSPACESUMMARIES_BYUSER";

/**
 * The SERVICE_SUMMARY element constants use the name and display_name attribute texts, the same as
 * the full SERVICE element.
 */
public static final String kReqTypeGetServiceSummaries = "REP_GET_SERVICESUMMARIES";

/**
 * Key for dealing with maximum number of repositories returned. This limit is used to limit the number
 * of repositories returned on a query.
 */
public static final String kReqKeyRepositoryLimit = "repositoryLimit";

/**
 * Most limit keys end in Limit after a camelCase stem, such as itemSummaryLimit, jobLimit or
 * taskLimit. The JobRouter tag, automation, app, app suite and automation app limit keys instead
 * all have the bare value limit, so by text they are interchangeable.
 */
public static final String kReqKeyItemSummaryLimit = "itemSummaryLimit";

/**
 * Request types from here through SEC_SET_USER_UI_CONFIG all begin with SEC_. They include an LDAP
 * subgroup under SEC_LDAP_ and a second directory subgroup under SEC_AZURE_.
 */
public static final String kReqTypeUserAccountExists = "SEC_USERACCOUNT_EXISTS";

/**
 * SEC_USERACCOUNT_EXISTS is a prefix of SEC_USERACCOUNT_EXISTS_BY_ID, so only equals keeps the
 * by-name and by-ID checks apart.
 */
public static final String kReqTypeUserAccountExistsByID = "SEC_USERACCOUNT_EXISTS_BY_ID";

public static final String kReqTypeUserRoleExists = "SEC_USERROLE_EXISTS";

public static final String kReqTypeApplicationResourceExists = "SEC_APPRESOURCE_EXISTS";

public static final String kReqTypeUserTokenExists = "SEC_USERTOKEN_EXISTS";

/**
 * Category requests use APPRESCATEGORY in their values although their names say Category. The
 * matching keys kReqKeyCategoryName and kReqKeyCategoryObject follow the same wording, with the
 * values appResCategoryName and appResCategoryObject.
 */
public static final String kReqTypeCategoryExists = "SEC_APPRESCATEGORY_EXISTS";

/**
 * SEC_GET_USERACCOUNT is a prefix of SEC_GET_USERACCOUNT_BY_ID, SEC_GET_USERACCOUNTS and
 * SEC_GET_USERACCOUNTSUMMARIES.
 */
public static final String kReqTypeGetUserAccount = "SEC_GET_USERACCOUNT";

public static final String kReqTypeGetUserAccountByID = "SEC_GET_USERACCOUNT_BY_ID";

/**
 * SEC_GET_USERROLE is likewise a prefix of both SEC_GET_USERROLES and SEC_GET_USERROLESUMMARIES.
 */
public static final String kReqTypeGetUserRole = "SEC_GET_USERROLE";

/**
 * SEC_GET_APPRESOURCE is a prefix of SEC_GET_APPRESOURCES, SEC_GET_APPRESOURCEDEPS and
 * SEC_GET_APPRESOURCEDEPS_UPDATED.
 */
public static final String kReqTypeGetApplicationResource = "SEC_GET_APPRESOURCE";

public static final String kReqTypeGetCategory = "SEC_GET_APPRESCATEGORY";

public static final String kReqTypeGetUserAccounts = "SEC_GET_USERACCOUNTS";

public static final String kReqTypeGetUserAccountSummaries = "SEC_GET_USERACCOUNTSUMMARIES";

public static final String kReqTypeGetUserRoles = "SEC_GET_USERROLES";

public static final String kReqTypeGetUserRoleSummaries = "SEC_GET_USERROLESUMMARIES";

// Note, A TempApplicationResourcesAccessor is used in Engine API
public static final String kReqTypeGetApplicationResources = "SEC_GET_APPRESOURCES";

public static final String kReqTypeGetNumApplicationResources = "SEC_GET_NUMAPPRESOURCES";

// Note, A TempApplicationResourcesAccessor is used in Engine API
public static final String kReqTypeGetAccessibleResources = "SEC_GET_ACCESSIBLERESOURCES";

public static final String kReqTypeGetTokenResources = "SEC_GET_TOKENRESOURCES";

/**
 * SEC_GET_USERTOKEN is a prefix of SEC_GET_USERTOKENS. The user token keys that follow all begin
 * with the text userToken.
 */
public static final String kReqTypeGetUserToken = "SEC_GET_USERTOKEN";

public static final String kReqTypeGetUserTokens = "SEC_GET_USERTOKENS";

public static final String kReqTypeGetNumUserTokens = "SEC_GET_NUMUSERTOKENS";

public static final String kReqTypeGetCategories = "SEC_GET_APPRESCATEGORIES";

// Note, A TempApplicationResourcesAccessor is used in Engine API
public static final String kReqTypeGetAccessibleCategories = "SEC_GET_ACCESSIBLECATEGORIES";

public static final String kReqTypeGetTokenCategories = "SEC_GET_TOKENCATEGORIES";

public static final String kReqTypeGetAppResourceDependencies = "SEC_GET_APPRESOURCEDEPS";

/**
 * SEC_GET_APPRESOURCEDEPS_UPDATED extends SEC_GET_APPRESOURCEDEPS with a suffix, so a startsWith
 * match on the shorter value catches both.
 */
public static final String kReqTypeGetAppResourceDependenciesUpdated = "SEC_GET_APPRESOURCEDEPS_UPDATED";

/**
 * The name ends ByID, but the value SEC_GET_PASSWORDHISTORY carries no ID part. The XML constants
 * beginning with kXmlPasswordHistory_Element describe the PASSWORDHISTORY element.
 */
public static final String kReqTypeGetPasswordHistoryByID = "SEC_GET_PASSWORDHISTORY";

/**
 * The add, update and remove values reuse the nouns of the get values, so a verb and a noun are
 * enough to spell one. SEC_ADD_USERROLE, SEC_UPDATE_USERROLE and SEC_REMOVE_USERROLE all follow
 * this rule.
 */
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
 * The token-scoped category and resource updates pair with SEC_GET_TOKENCATEGORIES and
 * SEC_GET_TOKENRESOURCES and with the matching SEC_REMOVE_ values below.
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
 * SEC_GET_PERMITTED is a prefix of SEC_GET_PERMITTED_BATCH, while SEC_GET_PERMISSIONS shares only
 * SEC_GET_PERMI with them.
 */
public static final String kReqTypeGetPermissions = "SEC_GET_PERMISSIONS";

public static final String kReqTypeGetPermitted = "SEC_GET_PERMITTED";

public static final String kReqTypeGetPermittedBatch = "SEC_GET_PERMITTED_BATCH";

/**
 * SEC_UPDATE_USERACCOUNT_PASSWORD is a prefix of SEC_UPDATE_USERACCOUNT_PASSWORD_CHANGE_NEEDED.
 * SEC_UPDATE_USERACCOUNT begins the _EMAIL, _IS_ENABLED and plural USERACCOUNTS values too, so
 * these updates need exact comparison.
 */
public static final String kReqTypeUpdateUserAccountPassword = "SEC_UPDATE_USERACCOUNT_PASSWORD";

public static final String kReqTypeUpdateUserAccountEmail = "SEC_UPDATE_USERACCOUNT_EMAIL";

/**
 * The value SEC_UPDATE_RESETPASSWORD differs from PASSWORDRESET_RESET, the value of
 * kReqTypeResetPassword, even though the two constant names are close.
 */
public static final String kReqTypeResetAccountPassword = "SEC_UPDATE_RESETPASSWORD";

public static final String kReqTypeGetNumUserAccounts = "SEC_GET_NUMUSERACCOUNTS";

public static final String kReqTypeGetNumUserRoles = "SEC_GET_NUMUSERROLES";

public static final String kReqTypeGetNumCategories = "SEC_GET_NUMAPPRESCATEGORIES";

/**
 * Yes-or-no queries such as SEC_IS_SUPERUSER sit beside kResponseIsTrue and kResponseIsFalse,
 * which hold the texts true and false.
 */
public static final String kReqTypeIsSuperUser = "SEC_IS_SUPERUSER";

public static final String kReqTypeGetServerTime = "SEC_GET_SERVER_TIME";

/**
 * In the LDAP values, Create becomes ADD, Retrieve becomes GET and Delete becomes REMOVE, so the
 * constant name does not give the verb in the value.
 */
public static final String kReqTypeCreateLdapServer = "SEC_LDAP_ADD_SERVER";

/**
 * SEC_LDAP_ADD_SERVER is a prefix of SEC_LDAP_ADD_SERVER_SYNCHRONIZATION_SCHEDULE. The UPDATE and
 * REMOVE pairs extend the same way.
 */
public static final String kReqTypeCreateLdapServerSchedule = "SEC_LDAP_ADD_SERVER_SYNCHRONIZATION_SCHEDULE";

/**
 * SEC_LDAP_GET_SERVERS, declared just above, and SEC_LDAP_GET_SERVER_STATUS both begin with
 * SEC_LDAP_GET_SERVER.
 */
public static final String kReqTypeRetrieveLdapServers = "SEC_LDAP_GET_SERVERS";

public static final String kReqTypeRetrieveLdapServer = "SEC_LDAP_GET_SERVER";

public static final String kReqTypeLdapServerExists = "SEC_LDAP_SERVER_EXISTS";

public static final String kReqTypeUpdateLdapServer = "SEC_LDAP_UPDATE_SERVER";

public static final String kReqTypeUpdateLdapServerSchedule = "SEC_LDAP_UPDATE_SERVER_SYNCHRONIZATION_SCHEDULE";

public static final String kReqTypeDeleteLdapServer = "SEC_LDAP_REMOVE_SERVER";

public static final String kReqTypeRemoveLdapServerSchedule = "SEC_LDAP_REMOVE_SERVER_SYNCHRONIZATION_SCHEDULE";

public static final String kReqTypeRefreshLdapConnection = "SEC_LDAP_REFRESH_CONN";

/**
 * SEC_LDAP_SYNCHRONIZE is a prefix of SEC_LDAP_SYNCHRONIZE_ROLES. The keys for the sync setting
 * are ldapSyncEnabled and ldapSyncInterval.
 */
public static final String kReqTypeLdapSynchronize = "SEC_LDAP_SYNCHRONIZE";

public static final String kReqTypeLdapGetServerStatus = "SEC_LDAP_GET_SERVER_STATUS";

/**
 * SEC_LDAP_GET_USER is a prefix of SEC_LDAP_GET_USERS, and SEC_LDAP_GET_ROLE is a prefix of
 * SEC_LDAP_GET_ROLES.
 */
public static final String kReqTypeLdapGetUsers = "SEC_LDAP_GET_USERS";

public static final String kReqTypeLdapGetUser = "SEC_LDAP_GET_USER";

public static final String kReqTypeLdapGetRoles = "SEC_LDAP_GET_ROLES";

public static final String kReqTypeLdapGetRole = "SEC_LDAP_GET_ROLE";

/**
 * Import and linked-lookup values differ in verb, IMPORT against GET_LINK, for both users and
 * roles.
 */
public static final String kReqTypeImportLdapUser = "SEC_LDAP_IMPORT_USER";

public static final String kReqTypeGetLinkedLdapUser = "SEC_LDAP_GET_LINK_USER";

public static final String kReqTypeImportLdapRole = "SEC_LDAP_IMPORT_ROLE";

public static final String kReqTypeGetLinkedLdapRole = "SEC_LDAP_GET_LINK_ROLE";

/**
 * This single sign-on check sits under the SEC_LDAP_ prefix. The request key kReqKeySsoAuthData
 * (ssoAuthData) and the SSO_IDENTITY XML element carry related names.
 */
public static final String kReqTypeIsSingleSignOnEnabled = "SEC_LDAP_IS_SINGLE_SIGN_ON_ENABLED";

public static final String kReqTypeLdapUpdateAuthenticationIds = "SEC_LDAP_UPDATE_AUTH_IDS";

public static final String kReqTypeLdapSynchronizeRoles = "SEC_LDAP_SYNCHRONIZE_ROLES";

public static final String kReqTypeGetLinkedAzureUser = "SEC_AZURE_GET_LINK_USER";

/**
 * The names say AzureAD for the sync-task requests, but the values read SEC_AZURE_ with no AD.
 * SEC_AZURE_SYNCHRONIZE is not a prefix of the sync-task values.
 */
public static final String kReqTypeAzureADAddSyncTask = "SEC_AZURE_ADD_SYNC_TASK";

public static final String kReqTypeAzureADUpdateSyncTask = "SEC_AZURE_UPDATE_SYNC_TASK";

public static final String kReqTypeAzureADRemoveSyncTask = "SEC_AZURE_REMOVE_SYNC_TASK";

public static final String kReqTypeAzureADSynchronize = "SEC_AZURE_SYNCHRONIZE";

/**
 * The account enable flag travels under the key kReqKeyUserAccountIsEnabled. Its value,
 * userAccountIsEnabled, begins with userAccount like the other account keys.
 */
public static final String kReqTypeUpdateUserAccountIsEnabled = "SEC_UPDATE_USERACCOUNT_IS_ENABLED";

public static final String kReqTypeUpdateUserAccountPasswordChangeNeeded = "SEC_UPDATE_USERACCOUNT_PASSWORD_CHANGE_NEEDED";

/**
 * The plural USERACCOUNTS value differs from the singular one above only by an S after
 * USERACCOUNT.
 */
public static final String kReqTypeUpdateUserAccountsPasswordChangeNeeded = "SEC_UPDATE_USERACCOUNTS_PASSWORD_CHANGE_NEEDED";

public static final String kReqTypeUpdateUserTokenIsEnabled = "SEC_UPDATE_USERTOKEN_IS_ENABLED";

// Disable login sessions with tokens specified by user provided JSON
public static final String kReqTypeDisableLoginSessionTokens = "SEC_DISABLE_LOGIN_SESSION_TOKENS";

/**
 * The UI config values use GET, ADD and SET, not UPDATE. The request key kReqKeyUIConfig is
 * uiConfig, while the XML attribute kXmlUserUIConfig_UIConfig is uiconfig; the two differ only in
 * the case of C.
 */
public static final String kReqTypeGetUserUIConfig = "SEC_GET_USER_UI_CONFIG";

public static final String kReqTypeAddUserUIConfig = "SEC_ADD_USER_UI_CONFIG";

public static final String kReqTypeSetUserUIConfig = "SEC_SET_USER_UI_CONFIG";

// User account keys
public static final String kReqKeyUserAccountName = "userAccountName";

/**
 * The value begins with userAccountName, the text of kReqKeyUserAccountName, so a startsWith check
 * on the shorter key also matches this one.
 */
public static final String kReqKeyUserAccountNameCaseInsensitive = "userAccountNameCaseInsensitive";

public static final String kReqKeyUserAccountOwner = "userAccountOwner";

/**
 * userAccountPassword is a prefix of userAccountPasswordNew, declared next.
 */
public static final String kReqKeyUserAccountPassword = "userAccountPassword";

public static final String kReqKeyUserAccountPasswordNew = "userAccountPasswordNew";

public static final String kReqKeyUserAccountEmail = "userAccountEmail";

/**
 * The request key userPasswordChangeNeeded and the XML attribute is_passwordchangeneeded describe
 * the same idea in different spellings.
 */
public static final String kReqKeyUserPasswordChangeNeeded = "userPasswordChangeNeeded";

// User role keys
public static final String kReqKeyUserRoleName = "userRoleName";

// Application resource keys
public static final String kReqKeyApplicationResourceName = "appResourceName";

/**
 * appResourceName, the value of kReqKeyApplicationResourceName, is a prefix of appResourceNames.
 */
public static final String kReqKeyApplicationResourceNames = "appResourceNames";

// Category keys
public static final String kReqKeyCategoryName = "appResCategoryName";

public static final String kReqKeyUserAccountIsEnabled = "userAccountIsEnabled";

// User token keys
public static final String kReqKeyUserTokenName = "userTokenName";

/**
 * Each user token key begins with userToken, the text of kReqKeyUserToken, so prefix tests on that
 * text match all of them.
 */
public static final String kReqKeyUserTokenIsEnabled = "userTokenIsEnabled";

public static final String kReqKeyUserTokenPrefix = "userTokenPrefix";

public static final String kReqKeyUserTokenExempt = "userTokenExempt";

// Permission keys
public static final String kReqKeyPermissionNames = "permissionNames";

// Role permissions keys
public static final String kReqKeyRolePermissions = "rolePermissions";

// User account object (used for ADD/UPDATE)
public static final String kReqKeyUserAccountObject = "userAccountObject";

// User role object (used for ADD/UPDATE)
public static final String kReqKeyUserRoleObject = "userRoleObject";

// User role rule (used for ADD/UPDATE)
public static final String kReqKeyUserAllCategoryPermissions = "userRoleAllCatPerms";

// Application resource object (used for ADD/UPDATE)
public static final String kReqKeyApplicationResourceObject = "appResourceObject";

// User token object (used for ADD/UPDATE)
public static final String kReqKeyUserTokenObject = "userTokenObject";

// Category object (used for ADD/UPDATE)
public static final String kReqKeyCategoryObject = "appResCategoryObject";

/**
 * Key for limiting the maximum number of user accounts returned in response to a query
 */
public static final String kReqKeyUserAccountLimit = "userAccountLimit";

/**
 * Key for limiting the maximum number of user roles returned in response to a query
 */
public static final String kReqKeyUserRoleLimit = "userRoleLimit";

/**
 * Key for limiting the maximum number of application resources returned in response to a query
 */
public static final String kReqKeyApplicationResourceLimit = "appResourceLimit";

/**
 * Key for starting offset (result number) in human 1-base indexing when querying for more
 * application resources than returned in response due to limit constraints.
 */
public static final String kReqKeyApplicationResourceOffset = "appResourceOffset";

/**
 * Key for limiting the maximum number of application resource categories returned in response to a query
 */
public static final String kReqKeyApplicationResourceCategoryLimit = "appResCategoryLimit";

/**
 * Key for getting application resources from specific category(ies).
 * Note: Comma-separate the category names to have application resources returned from specific categories.
 *       Use exclamation combined with category names to have application resources excluded from specific categories.
 */
public static final String kReqKeyApplicationResourceCategory = "appResCategory";

/**
 * Key for limiting the maximum number of user tokens returned in response to a query
 */
public static final String kReqKeyUserTokenLimit = "userTokenLimit";

/**
 * Key for getting user tokens from specific token types.
 * Note: Comma-separate the token types to have user tokens returned from specific token types.
 *       Use exclamation combined with token types to have user tokens excluded from specific token types.
 */
public static final String kReqKeyUserTokenType = "userTokenType";

/**
 * Key for getting user tokens that are currently unexpired or expired.
 */
public static final String kReqKeyUserTokenExpired = "userTokenExpired";

/**
 * Key for sorting user tokens.
 */
public static final String kReqKeyUserTokenSort = "userTokenSort";

/**
 * Key for getting user accounts or roles restricted by permission types.
 * Note: Comma-separate the permission types to have accounts returned from specific permission types.
 *       Use exclamation combined with permission types to have user account excluded from specific permission types.
 * There are two permission types: All and Review.
 */
public static final String kReqKeyPermissionType = "permissionType";

/**
 * Key for getting user accounts restricted by permission names.
 * Note: Set permission name with All to have all user accounts returned.
 *       Use exclamation combined with permission names to have user account excluded from specific permission names.
 * These are all available permission names:
 *    Cloud - ScheduleBasedEngineAssignment
 *    Notification - ManageSubscribers, ManagePublications, ManageTopics, ManageSubscription, PublishMessages
 *  Repository - OpenWorkbench, ViewItemResourceFileSystem, AdministerRepository
 *  Schedule - ManageSchedule, TriggerSchedule, DisableScheduleExpiration, ViewSchedules
 *  Security - ManageTokens, ManageUserAccounts, ManageUserRoles, ManageCategories, ManageUserTokens
 *  Server Resource - ManageEngines, ManageConfiguration, ViewLogsReports, DeleteResource, ManageProjectItemCollaboration, ManageProductLicenses
 *  Jobs - Subscribe, SubmitServices, SubmitDownloadOnly, AbortJobs, DeleteJobs
 *  Shared Resources Manager - DecryptExportedContent, SubscribeToNotifications, UseScheduling
 */
public static final String kReqKeyPermissionName = "permissionName";

/**
 * Most LDAP key values begin with ldap, but kReqKeyUpdateLdapServerLastSynchronized begins with
 * update.
 */
public static final String kReqKeyLdapServerId = "ldapServerId";

public static final String kReqKeyLdapServerName = "ldapServerName";

public static final String kReqKeyLdapServerType = "ldapServerType";

public static final String kReqKeyLdapServerSyncEnabled = "ldapSyncEnabled";

public static final String kReqKeyLdapServerSyncInterval = "ldapSyncInterval";

public static final String kReqKeyUpdateLdapServerLastSynchronized = "updateLdapServerLastSync";

/**
 * ldapServer is a prefix of ldapServerId, ldapServerName and ldapServerType.
 */
public static final String kReqKeyLdapServer = "ldapServer";

public static final String kReqKeyLdapFilter = "ldapFilter";

public static final String kReqKeyLdapFilterLimit = "ldapLimit";

public static final String kReqKeyLdapDistinguishedName = "ldapDn";

/**
 * The directory keys azureTenant and azureTenantId differ only by the Id suffix, so the shorter is
 * a prefix of the longer.
 */
public static final String kReqKeyAzureUserId = "azureUserId";

public static final String kReqKeyAzureTenantId = "azureTenantId";

public static final String kReqKeyAzureTenant = "azureTenant";

// Return Server specified configuration user UI
public static final String kReqKeyUIConfig = "uiConfig";

///////////////////////////////////////////////
// Management Schedule
//////////////////////////////////////////////
public static final String kReqTypeScheduleGetTaskCategories = "SCHEDULE_GET_TASK_CATEGORIES";

/**
 * Request types from here through SCHEDULE_UPDATE_LAST_TRIGGERED begin with SCHEDULE_. This count
 * value has an underscore after NUM, SCHEDULE_GET_NUM_TASK_CATEGORIES, while SCHEDULE_GET_NUMTASKS
 * below does not.
 */
public static final String kReqTypeScheduleGetNumTaskCategories = "SCHEDULE_GET_NUM_TASK_CATEGORIES";

/**
 * SCHEDULE_GET_TASK is a prefix of SCHEDULE_GET_TASK_CATEGORIES, SCHEDULE_GET_TASK_BY_ID,
 * SCHEDULE_GET_TASKS and SCHEDULE_GET_TASKS_BYOWNER.
 */
public static final String kReqTypeScheduleGetTask = "SCHEDULE_GET_TASK";

/**
 * The name says TaskOwnerIDByTaskID, but the value is SCHEDULE_GET_TASK_BY_ID.
 */
public static final String kReqTypeScheduleGetTaskOwnerIDByTaskID = "SCHEDULE_GET_TASK_BY_ID";

public static final String kReqTypeScheduleRemoveTask = "SCHEDULE_REMOVE_TASK";

/**
 * SCHEDULE_TASK is a prefix of SCHEDULE_TASK_EXISTS.
 */
public static final String kReqTypeScheduleTask = "SCHEDULE_TASK";

public static final String kReqTypeScheduleAddToScheduler = "SCHEDULE_ADD_TO_SCHEDULER";

public static final String kReqTypeScheduleRemoveFromScheduler = "SCHEDULE_REMOVE_FROM_SCHEDULER";

/**
 * The tag-name key for schedules, kReqKeyScheduleTagName, has the value tagName, equal to
 * kReqKeyTagName, so by text they are one key.
 */
public static final String kReqTypeScheduleDeleteTag = "SCHEDULE_DELETE_TAG";

public static final String kReqTypeScheduleTaskExists = "SCHEDULE_TASK_EXISTS";

public static final String kReqTypeScheduleUpdateTask = "SCHEDULE_UPDATE_TASK";

public static final String kReqTypeScheduleDisableTask = "SCHEDULE_DISABLE_TASK";

public static final String kReqTypeScheduleGetTasks = "SCHEDULE_GET_TASKS";

public static final String kReqTypeScheduleGetNumTasks = "SCHEDULE_GET_NUMTASKS";

public static final String kReqTypeScheduleGetTasksByOwner = "SCHEDULE_GET_TASKS_BYOWNER";

public static final String kReqTypeScheduleGetNumTasksByOwner = "SCHEDULE_GET_NUMTASKS_BYOWNER";

public static final String kReqTypeScheduleTriggerSchedule = "SCHEDULE_TRIGGER_SCHEDULE";

public static final String kReqTypeScheduleResetJobMetrics = "SCHEDULE_RESET_JOBMETRICS";

/**
 * The monthly and interval load requests line up with the calendar keys calendarYear,
 * calendarMonth, startDateTime, endDateTime, interval and calendarOffset.
 */
public static final String kReqTypeScheduleGetMonthlyLoad = "SCHEDULE_GET_MONTHLY_LOAD";

public static final String kReqTypeScheduleGetIntervalLoad = "SCHEDULE_GET_INTERVAL_LOAD";

public static final String kReqTypeScheduleGetIntervalTasks = "SCHEDULE_GET_INTERVAL_TASKS";

public static final String kReqTypeScheduleUpdateLastTriggered = "SCHEDULE_UPDATE_LAST_TRIGGERED";

/**
 * taskcategory and taskname are all lowercase, while the runtime user keys below are camelCase, so
 * the case of each key must be copied exactly.
 */
public static final String kReqKeyScheduleTaskCategory = "taskcategory";

public static final String kReqKeyScheduleTaskName = "taskname";

/**
 * taskRuntimeUserName and taskRuntimeUserID match kReqKeyRuntimeUserName and kReqKeyRuntimeUserID
 * except for the task prefix. The automation keys use an automation prefix in the same way.
 */
public static final String kReqKeyScheduleTaskRuntimeUserName = "taskRuntimeUserName";

public static final String kReqKeyScheduleTaskRuntimeUserID = "taskRuntimeUserID";

public static final String kReqKeyScheduleTaskObject = "taskObject";

/**
 * Key for limiting the maximum number of tasks returned in response to a query
 */
public static final String kReqKeyTaskLimit = "taskLimit";

/**
 * Key for limiting the maximum number of task categories returned in response to a query
 */
public static final String kReqKeyTaskCategoryLimit = "taskCategoryLimit";

/**
 * Key for filtering schedules returned in response to a query
 */
public static final String kReqKeyScheduleFilter = "scheduleFilter";

/**
 * For use with Schedule Filter
 */
public static final String kReqKeyScheduleExcludeRequest = "scheduleExcludeRequest";

/**
 * scheduleSort follows the same stem-plus-role pattern as scheduleFilter and
 * scheduleExcludeRequest.
 */
public static final String kReqKeyScheduleSort = "scheduleSort";

public static final String kReqKeyScheduleCalendarYear = "calendarYear";

public static final String kReqKeyScheduleCalendarMonth = "calendarMonth";

public static final String kReqKeyScheduleStartDateTime = "startDateTime";

public static final String kReqKeyScheduleEndDateTime = "endDateTime";

/**
 * The bare value interval is also a generic word that appears inside XML attribute texts such as
 * repeatinterval. It is a request key only here.
 */
public static final String kReqKeyScheduleInterval = "interval";

public static final String kReqKeyScheduleCalendarOffset = "calendarOffset";

/**
 * The request key taskID ends in uppercase ID, while the XML attribute kXmlTask_ID is taskid. The
 * two differ in case.
 */
public static final String kReqKeyScheduleTaskID = "taskID";

public static final String kReqKeyScheduleTagName = "tagName";

///////////////////////////////////////////////
// Management System Event
//////////////////////////////////////////////

public static final String kReqTypeSystemEventSubmit = "SE_SUBMIT";

/**
 * Request types from the submit value above through SE_SETUP_SYSEVENTCONFIG begin with SE_.
 * startsWith("SE_") does not match the SEC_ values, because C is not an underscore.
 */
public static final String kReqTypeSystemEventIsEnabled = "SE_GET_ISENABLED";

public static final String kReqTypeGetSystemEventConfigs = "SE_GET_SYSEVENTCONFIGS";

public static final String kReqTypeGetNumSystemEventConfigs = "SE_GET_NUMSYSEVENTCONFIGS";

/**
 * The list value says SYSEVENTCONFIGS while this single-config value says SYSTEMEVENTCONFIG, so
 * the single value is not a prefix of the list value.
 */
public static final String kReqTypeGetSystemEventConfig = "SE_GET_SYSTEMEVENTCONFIG";

public static final String kReqTypeGetSystemEventSchemas = "SE_GET_SYSEVENTSCHEMAS";

public static final String kReqTypeGetNumSystemEventSchemas = "SE_GET_NUMSYSEVENTSCHEMAS";

public static final String kReqTypeGetSystemEventSchema = "SE_GET_SYSEVENTSCHEMA";

public static final String kReqTypeGetSystemEventConfigParamSchemas = "SE_GET_SYSEVENTCONFIGPARAMSCHEMAS";

/**
 * This count value reads SYSEVENTSCONFIGPARAMSCHEMAS, with an S after SYSEVENT, while the list
 * value reads SYSEVENTCONFIGPARAMSCHEMAS; each must be copied as written.
 */
public static final String kReqTypeGetNumSystemEventConfigParamSchemas = "SE_GET_NUMSYSEVENTSCONFIGPARAMSCHEMAS";

public static final String kReqTypeGetSystemEventConfigParamSchema = "SE_GET_SYSEVENTCONFIGPARAMSCHEMA";

public static final String kReqTypeGetCompletedSystemEvents = "SE_GET_COMPLETEDSYSEVENTS";

public static final String kReqTypeGetNumCompletedSystemEvents = "SE_GET_NUMCOMPLETEDSYSEVENTS";

public static final String kReqTypeDeleteCompletedSystemEvents = "SE_DELETE_COMPLETEDSYSEVENTS";

/**
 * Enable and disable differ in verb only: SE_ENABLE_SYSTEMEVENT and SE_DISABLE_SYSTEMEVENT.
 */
public static final String kReqTypeSystemEventEnable = "SE_ENABLE_SYSTEMEVENT";

public static final String kReqTypeSystemEventDisable = "SE_DISABLE_SYSTEMEVENT";

public static final String kReqTypeUpdateSystemEventConfig = "SE_UPDATE_SYSEVENTCONFIG";

public static final String kReqTypeSetupSystemEventConfig = "SE_SETUP_SYSEVENTCONFIG";

/**
 * syseventObject, syseventName and syseventConfigObject share the sysevent stem, and
 * syseventConfigObject is distinct from syseventObject.
 */
public static final String kReqKeySystemEventObject = "syseventObject";

public static final String kReqKeySystemEventName = "syseventName";

/**
 * Key for limiting the maximum number of (completed) system events returned in response to a query
 */
public static final String kReqKeySystemEventLimit = "syseventLimit";

/**
 * Key for specifying a set of previously submitted system event IDs, which can be used to obtain their results
 */
public static final String kReqKeySystemEventIDs = "syseventIDs";

/**
 * Key for deleting completed system events older than "syseventMaxAgeSeconds" seconds
 */
public static final String kReqKeySystemEventMaxAgeSeconds = "syseventMaxAgeSeconds";

public static final String kReqKeySystemEventConfigObject = "syseventConfigObject";

/**
 * Key for restricting the names of the system event configs to use in a query
 */
public static final String kReqKeySystemEventFilterName = "syseventFilterName";

///////////////////////////////////////////////
// Management Notification
//////////////////////////////////////////////

public static final String kReqTypeNotificationPublish = "NM_PUBLISH";

/**
 * Request types from NM_PUBLISH through NM_REMOVE_SUBSCRIBER begin with NM_. The lifecycle words
 * further down, such as REGISTRATION, carry no prefix at all.
 */
public static final String kReqTypePollNotificationPublish = "NM_POLL_PUBLISH";

public static final String kReqTypeTopicExists = "NM_TOPIC_EXISTS";

/**
 * NM_GET_TOPICS is a prefix of NM_GET_TOPICS_BYOWNER, and NM_GET_TOPIC is a prefix of both.
 */
public static final String kReqTypeGetTopics = "NM_GET_TOPICS";

public static final String kReqTypeGetNumTopics = "NM_GET_NUMTOPICS";

public static final String kReqTypeGetTopic = "NM_GET_TOPIC";

public static final String kReqTypeAddTopic = "NM_ADD_TOPIC";

public static final String kReqTypeUpdateTopic = "NM_UPDATE_TOPIC";

public static final String kReqTypeRemoveTopic = "NM_REMOVE_TOPIC";

public static final String kReqTypeGetTopicsByOwner = "NM_GET_TOPICS_BYOWNER";

public static final String kReqTypeGetNumTopicsByOwner = "NM_GET_NUMTOPICS_BYOWNER";

public static final String kReqTypeAddAggregator = "NM_ADD_AGGREGATOR";

public static final String kReqTypeRemoveAggregators = "NM_REMOVE_AGGREGATORS";

public static final String kReqTypeGetAggregatorCount = "NM_GET_AGGREGATOR_COUNT";

public static final String kReqTypeCheckMergeGroupCompletion= "NM_CHECK_MERGE_GROUP_COMPLETION";

/**
 * The aggregator key is the bare word aggregator, with no stem in front.
 */
public static final String kReqKeyAggregator = "aggregator";

/**
 * Subscription requests use CONFIG in their values although their names say Subscription. The keys
 * follow suit, with kReqKeySubscriptionName as configName, and the XML element
 * kXmlSubscription_Element is CONFIGURATION.
 */
public static final String kReqTypeSubscriptionExists = "NM_CONFIG_EXISTS";

public static final String kReqTypeGetSubscriptions = "NM_GET_CONFIGS";

public static final String kReqTypeGetNumSubscriptions = "NM_GET_NUMCONFIGS";

public static final String kReqTypeGetSubscription = "NM_GET_CONFIG";

public static final String kReqTypeAddSubscription = "NM_ADD_CONFIG";

public static final String kReqTypeUpdateSubscription = "NM_UPDATE_CONFIG";

public static final String kReqTypeRemoveSubscription = "NM_REMOVE_CONFIG";

public static final String kReqTypeTestSubscription = "NM_TEST_CONFIG";

/**
 * Status polling pairs with kReqKeySubscriptionStatusRequestId, subscriptionStatusRequestId, and
 * kReqKeySubscriptionStatusSubscriber, subscriptionStatusSubscriber.
 */
public static final String kReqTypePollSubscriptionStatus = "NM_POLL_CONFIG_STATUS";

public static final String kReqTypeGetSubscriptionsByOwner = "NM_GET_CONFIGS_BYOWNER";

public static final String kReqTypeGetNumSubscriptionsByOwner = "NM_GET_NUMCONFIGS_BYOWNER";

/**
 * NM_GET_CONFIGS is a prefix of NM_GET_CONFIGS_BYOWNER and NM_GET_CONFIGS_BYSUBSCRIBER, and
 * NM_GET_CONFIG is a prefix of all three.
 */
public static final String kReqTypeGetSubscriptionsBySubscriber = "NM_GET_CONFIGS_BYSUBSCRIBER";

public static final String kReqTypeGetNumSubscriptionsBySubscriber = "NM_GET_NUMCONFIGS_BYSUBSCRIBER";

public static final String kReqTypeSubscriberExists = "NM_SUBSCRIBER_EXISTS";

public static final String kReqTypeGetSubscribers = "NM_GET_SUBSCRIBERS";

public static final String kReqTypeGetNumSubscribers = "NM_GET_NUMSUBSCRIBERS";

public static final String kReqTypeGetSubscriber = "NM_GET_SUBSCRIBER";

public static final String kReqTypeAddSubscriber = "NM_ADD_SUBSCRIBER";

public static final String kReqTypeUpdateSubscriber = "NM_UPDATE_SUBSCRIBER";

public static final String kReqTypeRemoveSubscriber = "NM_REMOVE_SUBSCRIBER";

public static final String kReqKeyNotificationObject = "notificationObject";

/**
 * topicName, configName and subscriberName share the Name ending, so each is found only by its
 * stem.
 */
public static final String kReqKeyTopicName = "topicName";

/**
 * Key for limiting the maximum number of topics returned in response to a query
 */
public static final String kReqKeyTopicLimit = "topicLimit";

public static final String kReqKeyTopicObject = "topicObject";

public static final String kReqKeySubscriptionName = "configName";

/**
 * Key for limiting the maximum number of subscriptions returned in response to a query
 */
public static final String kReqKeySubscriptionLimit = "configLimit";

public static final String kReqKeySubscriptionObject = "configObject";

public static final String kReqKeySubscriberName = "subscriberName";

/**
 * Key for limiting the maximum number of subscribers returned in response to a query
 */
public static final String kReqKeySubscriberLimit = "subscriberLimit";

public static final String kReqKeySubscriberObject = "subscriberObject";

public static final String kReqKeySubscriptionStatusRequestId = "subscriptionStatusRequestId";

public static final String kReqKeySubscriptionStatusSubscriber = "subscriptionStatusSubscriber";

/**
 * waitForPublish is camelCase like its neighbours; notificationRequestId, declared next, differs
 * from subscriptionStatusRequestId only in its stem.
 */
public static final String kReqKeyWaitForPublish = "waitForPublish";

public static final String kReqKeyNotificationRequestId = "notificationRequestId";

/**
 * These subscriber lifecycle values carry no group prefix. REGISTRATION, SHUTDOWN, STARTUP and
 * TEST have the same text as the publisher values further down, and SHUTDOWN also equals
 * kReqTypeShutdown.
 */
public static final String kReqTypeSubscriberRegistration = "REGISTRATION";

public static final String kReqTypeSubscriberShutdown = "SHUTDOWN";

public static final String kReqTypeSubscriberStartup = "STARTUP";

public static final String kReqTypeSubscriberNotification = "NOTIFICATION";

public static final String kReqTypeSubscriberTest = "TEST";

/**
 * REFRESH_PROXYCONFIG has no counterpart among the publisher lifecycle values, though the
 * CONFIG_MNG_ group has its own proxy requests.
 */
public static final String kReqTypeSubscriberRefreshProxyConfig = "REFRESH_PROXYCONFIG";

public static final String kReqTypeSubscriberRestart = "RESTART";

/**
 * registrationObject equals kReqKeyPublisherRegistrationObject, so one key text serves both
 * registrations.
 */
public static final String kReqKeySubscriberRegistrationObject = "registrationObject";

////////////////////////////////////////////////
// Management Publishers (RM)
////////////////////////////////////////////////

public static final String kReqTypePublicationExists = "RM_PUBLISHERCONFIG_EXISTS";

/**
 * Request types from here through RM_RELAY_MESSAGE begin with RM_. Publication requests use
 * PUBLISHERCONFIG in their values although their names say Publication.
 */
public static final String kReqTypeGetPublications = "RM_GET_PUBLISHERERCONFIGS";

public static final String kReqTypeGetNumPublications = "RM_GET_NUMPUBLISHERCONFIGS";

/**
 * RM_GET_PUBLISHERCONFIG is a prefix of RM_GET_PUBLISHERCONFIG_STATUS.
 */
public static final String kReqTypeGetPublication = "RM_GET_PUBLISHERCONFIG";

public static final String kReqTypeAddPublication = "RM_ADD_PUBLISHERCONFIG";

public static final String kReqTypeUpdatePublication = "RM_UPDATE_PUBLISHERCONFIG";

public static final String kReqTypeRemovePublication = "RM_REMOVE_PUBLISHERCONFIG";

public static final String kReqTypeTestPublication = "RM_TEST_PUBLISHERCONFIG";

/**
 * Status polling pairs with kReqKeyPublicationStatusRequestId, whose value uses publication rather
 * than publisherConfig.
 */
public static final String kReqTypePollPublicationStatus = "RM_POLL_PUBLISHERCONFIG_STATUS";

public static final String kReqTypeGetPublicationsByOwner = "RM_GET_PUBLISHERERCONFIGS_BYOWNER";

public static final String kReqTypeGetNumPublicationsByOwner = "RM_GET_NUMPUBLISHERCONFIGS_BYOWNER";

public static final String kReqTypeGetPublicationStatus = "RM_GET_PUBLISHERCONFIG_STATUS";

public static final String kReqTypeEnablePublication = "RM_ENABLE_PUBLISHERCONFIG";

public static final String kReqTypeDisablePublication = "RM_DISABLE_PUBLISHERCONFIG";

/**
 * RM_ADDTODB_PUBLISHERCONFIG fuses ADD and TODB, so it does not begin with RM_ADD_PUBLISHERCONFIG.
 */
public static final String kReqTypeAddPublicationToDB = "RM_ADDTODB_PUBLISHERCONFIG";

public static final String kReqTypePublisherExists = "RM_PUBLISHER_EXISTS";

public static final String kReqTypeGetPublishers = "RM_GET_PUBLISHERS";

public static final String kReqTypeGetNumPublishers = "RM_GET_NUMPUBLISHERS";

/**
 * RM_GET_PUBLISHER is a prefix of RM_GET_PUBLISHERS and of every RM_GET_PUBLISHERCONFIG and
 * RM_GET_PUBLISHERERCONFIGS value, so only equals picks it out.
 */
public static final String kReqTypeGetPublisher = "RM_GET_PUBLISHER";

public static final String kReqTypeAddPublisher = "RM_ADD_PUBLISHER";

public static final String kReqTypeUpdatePublisher = "RM_UPDATE_PUBLISHER";

public static final String kReqTypeRemovePublisher = "RM_REMOVE_PUBLISHER";

/**
 * Relaying pairs with kReqKeyRelayObject, whose value is relayObject.
 */
public static final String kReqTypeRelayMessage = "RM_RELAY_MESSAGE";

public static final String kReqKeyPublisherName = "publisherName";

/**
 * Key for limiting the maximum number of publishers returned in response to a query
 */
public static final String kReqKeyPublisherLimit = "publisherLimit";

public static final String kReqKeyPublisherObject = "publisherObject";

/**
 * Publication keys use publisherConfig in their values: publisherConfigName, publisherConfigLimit,
 * publisherConfigObject. publisherName is not a prefix of them.
 */
public static final String kReqKeyPublicationName = "publisherConfigName";

/**
 * Key for limiting the maximum number of publications returned in response to a query
 */
public static final String kReqKeyPublicationLimit = "publisherConfigLimit";

public static final String kReqKeyPublicationObject = "publisherConfigObject";

public static final String kReqKeyPublicationStatusRequestId = "publicationStatusRequestId";

public static final String kReqKeyRelayObject = "relayObject";

/**
 * These publisher lifecycle words carry no prefix. ADD and REMOVE are short enough that contains
 * would find them inside longer request types such as REP_ADD_ITEM, so exact comparison is needed.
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

/**
 * Equal by value to kReqKeySubscriberRegistrationObject.
 */
public static final String kReqKeyPublisherRegistrationObject = "registrationObject";

///////////////////////////////////////////////
// Management Configuration (MIG)
//////////////////////////////////////////////

public static final String kReqTypeConfigMigrationImportPackageAsync = "CONFIG_MIG_IMPORT_PACKAGE_ASYNC";

/**
 * Request types from here through CONFIG_MIG_GET_JOB_LOG_FILE_BY_ID begin with CONFIG_MIG_. The
 * ones that start work end in _ASYNC.
 */
public static final String kReqTypeConfigMigrationGeneratePreviewAsync = "CONFIG_MIG_GENERATE_PREVIEW_ASYNC";

public static final String kReqTypeConfigMigrationCreateQuickImportAsync = "CONFIG_MIG_CREATE_QUICK_IMPORT_ASYNC";

public static final String kReqTypeConfigMigrationRegeneratePreviewAsync = "CONFIG_MIG_REGENERATE_PREVIEW_ASYNC";

public static final String kReqTypeConfigMigrationRunReadyAsync = "CONFIG_MIG_RUN_READY_ASYNC";

public static final String kReqTypeConfigMigrationExportPackageAsync = "CONFIG_MIG_EXPORT_PACKAGE_ASYNC";

/**
 * CONFIG_MIG_GET_RUNNING_JOBS, CONFIG_MIG_GET_JOBS and CONFIG_MIG_GET_JOB_BY_ID share
 * CONFIG_MIG_GET_; the last two also share CONFIG_MIG_GET_JOB, which is not itself a request type.
 */
public static final String kReqTypeConfigMigrationGetRunningJobs = "CONFIG_MIG_GET_RUNNING_JOBS";

public static final String kReqTypeConfigMigrationGetJobs = "CONFIG_MIG_GET_JOBS";

public static final String kReqTypeConfigMigrationGetJobById = "CONFIG_MIG_GET_JOB_BY_ID";

/**
 * CONFIG_MIG_DELETE_COMPLETED_JOBS and CONFIG_MIG_DELETE_COMPLETED_JOB_BY_ID share
 * CONFIG_MIG_DELETE_COMPLETED_JOB.
 */
public static final String kReqTypeConfigMigrationDeleteCompletedJobs = "CONFIG_MIG_DELETE_COMPLETED_JOBS";

public static final String kReqTypeConfigMigrationDeleteCompletedJobById = "CONFIG_MIG_DELETE_COMPLETED_JOB_BY_ID";

public static final String kReqTypeConfigMigrationGetJobLogFileById = "CONFIG_MIG_GET_JOB_LOG_FILE_BY_ID";

/**
 * Each CRC checking key here ends in CRCCheckingEnabled after a camelCase stem: configurationFile,
 * keyFile, itemFile, resourceFile, logFile, projectIcon.
 */
public static final String kReqKeyConfigurationFileCRCCheckingEnabled = "configurationFileCRCCheckingEnabled";

public static final String kReqKeyConfigurationFilter = "configurationFilter";

public static final String kReqKeyConfigurationImportMode = "configurationImportMode";

public static final String kReqKeyConfigurationProjectImportMode = "configurationProjectImportMode";

public static final String kReqKeyConfigurationPauseNotifications = "configurationPauseNotifications";

public static final String kReqKeyConfigurationSharedResource = "configurationSharedResource";

/**
 * Most keys in this group begin with configuration. The job and skip keys at the end do not.
 */
public static final String kReqKeyConfigurationPath = "configurationPath";

// Any N(otification) M(anager) Directive to be used with a REST API Call
public static final String kReqKeyConfigurationNMDirectives = "configurationNMDirectives";

public static final String kReqKeyConfigurationRecordResourceLocation = "configurationRecordResourceLocation";

public static final String kReqKeyConfigurationFileName = "configurationFileName";

public static final String kReqKeyConfigurationContentType = "configurationContentType";

public static final String kReqKeyConfigurationExcludeSensitiveInfo = "configurationExcludeSensitiveInfo";

public static final String kReqKeyConfigurationDisableProjectItems = "configurationDisableProjectItems";

public static final String kReqKeyConfigurationUserName = "configurationUserName";

public static final String kReqKeyConfigurationLicenseFileType = "configurationLicenseFileType";

/**
 * jobId ends in lowercase d, while kReqKeyJobID is jobID. The two are different keys under
 * case-sensitive comparison.
 */
public static final String kReqKeyConfigurationJobId = "jobId";

/**
 * skipValidation and skipMissingItems carry no configuration stem, unlike the keys before them.
 */
public static final String kReqKeyConfigurationSkipValidation = "skipValidation";

public static final String kReqKeyConfigurationSkipMissingItems = "skipMissingItems";

///////////////////////////////////////////////
// Management Encryption (Encrypt)
//////////////////////////////////////////////

public static final String kReqTypeEncryptGetInfo = "ENCRYPT_GET_INFO";

/**
 * Request types from the info request through ENCRYPT_GET_STATUS begin with ENCRYPT_.
 * ENCRYPT_GET_KEYINFOS fuses KEY and INFOS.
 */
public static final String kReqTypeEncryptGetKeyInfos = "ENCRYPT_GET_KEYINFOS";

public static final String kReqTypeEncryptDownloadKeyFile = "ENCRYPT_DOWNLOAD_KEYFILE";

public static final String kReqTypeEncryptUploadKeyFile = "ENCRYPT_UPLOAD_KEYFILE";

public static final String kReqTypeEncryptGenerateKey = "ENCRYPT_GENERATE_KEY";

public static final String kReqTypeEncryptChangeToSystemMode = "ENCRYPT_CHANGE_TOSYSTEMMODE";

public static final String kReqTypeEncryptGetStatus = "ENCRYPT_GET_STATUS";

/**
 * keyFileCRCCheckingEnabled follows the same CRCCheckingEnabled form as the configuration and item
 * CRC keys.
 */
public static final String kReqKeyKeyFileCRCCheckingEnabled = "keyFileCRCCheckingEnabled";

///////////////////////////////////////////////
// Licensing
//////////////////////////////////////////////

public static final String kReqTypeLicensingInstallLicenseFile = "LIC_INSTALL_LICENSE_FILE";

/**
 * Licensing request types begin with LIC_. LIC_INSTALL_LICENSE_FILE is a prefix of
 * LIC_INSTALL_LICENSE_FILE_FROM_LICENSESERVER.
 */
public static final String kReqTypeLicensingInstallRemoteEngineServiceLicenseFile = "LIC_INSTALL_REMOTEENGINESERVICE_LICENSE_FILE";

public static final String kReqTypeLicensingGetLicenseFileCapabilities = "LIC_GET_LICENSE_FILE_CAPABILITIES";

public static final String kReqTypeLicensingInstallLicenseFileFromLicenseServer = "LIC_INSTALL_LICENSE_FILE_FROM_LICENSESERVER";

/**
 * LIC_GET_LICENSE_STATUS, declared further down, is a prefix of this value, so only equals
 * separates the local status request from the server status request.
 */
public static final String kReqTypeLicensingGetLicenseRequestStatusFromLicenseServer = "LIC_GET_LICENSE_STATUS_FROM_LICENSESERVER";

public static final String kReqTypeLicensingGenerateLicenseRequest = "LIC_GENERATE_LICENSE_REQUEST";

public static final String kReqTypeLicensingGetMachineKey = "LIC_GET_MACHINE_KEY";

public static final String kReqTypeLicensingGetMachineUuid = "LIC_GET_MACHINE_UUID";

public static final String kReqTypeLicensingRefreshLicenseFileFromLicenseServer = "LIC_REFRESH_LICENSE_FILE_FROM_LICENSESERVER";

/**
 * This refresh-status value puts REFRESH before GET, LIC_REFRESH_GET_STATUS_, unlike the GET-first
 * LIC_GET_LICENSE_STATUS_FROM_LICENSESERVER, so the two share only LIC_.
 */
public static final String kReqTypeLicensingGetLicenseRefreshStatusFromLicenseServer = "LIC_REFRESH_GET_STATUS_FROM_LICENSESERVER";

public static final String kReqTypeLicensingGetPAYGRequestStatusFromLicenseServer = "LIC_PAYGREQUEST_GET_STATUS_FROM_LICENSESERVER";

public static final String kReqTypeLicensingGetLicenseStatus = "LIC_GET_LICENSE_STATUS";

public static final String kReqTypeLicensingIsLicenseManagementEnabled = "LIC_IS_LICENSE_MANAGEMENT_ENABLED";

public static final String kReqTypeLicensingReloadLicense = "LIC_RELOAD_LICENSE";

// System event notifications from the Java Licensing Manager (not applicable for remote engines)
public static final String kReqTypeLicensingSysEventExpiry = "LIC_SYS_EVENT_EXPIRY";

/**
 * The system event values share LIC_SYS_EVENT_ and differ only in the last word, EXPIRY or
 * LOWCREDIT.
 */
public static final String kReqTypeLicensingSysEventLowCredit = "LIC_SYS_EVENT_LOWCREDIT";

// Dynamic engine support
public static final String kReqTypeGetDynamicEngineCredit = "LIC_GET_DYNAMICENGINE_CREDIT";

/**
 * The dynamic engine values share LIC_GET_DYNAMICENGINE_ and end in CREDIT, CONFIG or USAGEFILE.
 */
public static final String kReqTypeGetDynamicEngineConfig = "LIC_GET_DYNAMICENGINE_CONFIG";

// To write contents to a usage file, client only needs to provide array of byte data
public static final String kReqTypeGetDynamicEngineUsageFile = "LIC_GET_DYNAMICENGINE_USAGEFILE";

// Used by the Client Licensing Server for producing Trial/Non-Trial License Files and PayG Tracking Files
public static final String kReqKeyLicensingFirstName = "firstName";

/**
 * The licensing keys are plain camelCase words with no group stem. email has the same text as the
 * XML attribute kXmlUserAccount_Email.
 */
public static final String kReqKeyLicensingLastName = "lastName";

public static final String kReqKeyLicensingEmail = "email";

public static final String kReqKeyLicensingSerialNumber = "serialNumber";

public static final String kReqKeyLicensingCompany = "company";

public static final String kReqKeyLicensingIndustry = "industry";

public static final String kReqKeyLicensingSubscribeToUpdates = "subscribeToUpdates";

public static final String kReqKeyLicensingFmeServerUri = "fmeServerUri";

public static final String kReqKeyLicensingPublicIp = "publicIp";

public static final String kReqKeyLicensingJobTitle = "jobTitle";

///////////////////////////////////////////////
// Management Configuration (CONFIG)
//////////////////////////////////////////////

public static final String kReqTypeConfigUpdatePublicHostname = "CONFIG_MNG_UPDATE_PUBLIC_HOSTNAME"; // only for system administrator

/**
 * Request types from here through CONFIG_MNG_BROADCAST_CHECK begin with CONFIG_MNG_. They share
 * CONFIG_ with CONFIG_MIG_, so startsWith("CONFIG_") catches both groups, but not CONFIGCTRL_,
 * which has no underscore after CONFIG.
 */
public static final String kReqTypeConfigInstallDefaultComponents = "CONFIG_MNG_INSTALL_DEFAULT_COMPONENTS";

public static final String kReqTypeConfigInstallDefaultSAMLConfig = "CONFIG_MNG_INSTALL_DEFAULT_SAML_CONFIG";

/**
 * The config-property requests pair with kReqKeyConfigurationConfigPropName,
 * configurationPropName, and kReqKeyConfigurationConfigPropValue, configurationPropValue.
 */
public static final String kReqTypeConfigGetConfigProperty = "CONFIG_MNG_GET_CONFIGPROP";

public static final String kReqTypeConfigUpdateConfigProperty = "CONFIG_MNG_UPDATE_CONFIGPROP";

/**
 * The system email values use SYS_EMAIL, while the XML element constant kXmlSystemEmail_Element is
 * SYSTEMEMAIL.
 */
public static final String kReqTypeConfigGetSystemEmailProperties = "CONFIG_MNG_GET_SYS_EMAIL_PROPS";

public static final String kReqTypeConfigUpdateSystemEmailProperties = "CONFIG_MNG_UPDATE_SYS_EMAIL_PROPS";

public static final String kReqTypeConfigTestSystemEmailProperties = "CONFIG_MNG_TEST_SYS_EMAIL_PROPS";

public static final String kReqTypeConfigIsSystemEmailDefined = "CONFIG_MNG_IS_SYS_EMAIL_DEFINED";

public static final String kReqTypeConfigGetProxyConfig = "CONFIG_MNG_GET_PROXY_CONFIG";

/**
 * CONFIG_MNG_UPDATE_PROXY_ENABLED and CONFIG_MNG_UPDATE_PROXY_CONFIG share
 * CONFIG_MNG_UPDATE_PROXY_ and differ only in the last word.
 */
public static final String kReqTypeConfigUpdateProxyEnabled = "CONFIG_MNG_UPDATE_PROXY_ENABLED";

public static final String kReqTypeConfigIsProxyEnabled = "CONFIG_MNG_IS_PROXY_ENABLED";

public static final String kReqTypeConfigUpdateProxyConfig = "CONFIG_MNG_UPDATE_PROXY_CONFIG";

public static final String kReqTypeConfigGetPasswordExpirationConfig = "CONFIG_MNG_GET_PASSWORD_EXPIRATION_CONFIG";

public static final String kReqTypeConfigUpdatePasswordExpirationConfig = "CONFIG_MNG_UPDATE_PASSWORD_EXPIRATION_CONFIG";

/**
 * CONFIG_MNG_BROADCAST_CHECK belongs to this group, not to the BROADCAST_ message requests, which
 * carry no CONFIG_MNG_ prefix.
 */
public static final String kReqTypeConfigBroadcastCheck = "CONFIG_MNG_BROADCAST_CHECK";

/**
 * The configuration keys here all begin with configuration. configurationBuildString and
 * configurationBuildNumber share configurationBuild.
 */
public static final String kReqKeyConfigurationHostname = "configurationHostname";

public static final String kReqKeyConfigurationConfigPropName = "configurationPropName";

public static final String kReqKeyConfigurationConfigPropValue = "configurationPropValue";

public static final String kReqKeyConfigurationSystemEmail = "configurationSystemEmail";

public static final String kReqKeyConfigurationIsProxyEnabled = "configurationIsProxyEnabled";

public static final String kReqKeyConfigurationProxyConfig = "configurationProxyConfig";

public static final String kReqKeyConfigurationPasswordExpirationConfig = "configurationPasswordExpirationConfig";

public static final String kReqKeyConfigurationBuildString = "configurationBuildString";

public static final String kReqKeyConfigurationBuildNumber = "configurationBuildNumber";

public static final String kReqKeyConfigurationPlatform = "configurationPlatform";

///////////////////////////////////////////////
// Management SharedResourceRepository (SR)
//////////////////////////////////////////////

public static final String kReqTypeGetSharedResources = "SR_GET_SHAREDRESOURCES";

/**
 * Request types from here through SR_REMOVE_SR begin with SR_. SR_GET_SHAREDRESOURCE is a prefix
 * of SR_GET_SHAREDRESOURCES, which is in turn a prefix of SR_GET_SHAREDRESOURCES_BYUSER.
 */
public static final String kReqTypeGetNumSharedResources = "SR_GET_NUMSHAREDRESOURCES";

public static final String kReqTypeGetSharedResourcesByUser = "SR_GET_SHAREDRESOURCES_BYUSER";

public static final String kReqTypeGetNumSharedResourcesByUser = "SR_GET_NUMSHAREDRESOURCES_BYUSER";

public static final String kReqTypeGetSharedResource = "SR_GET_SHAREDRESOURCE";

/**
 * SR_EXISTS is a prefix of SR_EXISTS_SR, so the two need exact comparison.
 */
public static final String kReqTypeSharedResourceExists = "SR_EXISTS";

/**
 * SR_DOWNLOAD is a prefix of SR_DOWNLOAD_URL, which is a prefix of SR_DOWNLOAD_URL_PARAMS. The
 * upload values nest the same way.
 */
public static final String kReqTypeSharedResourceDownload = "SR_DOWNLOAD";

public static final String kReqTypeSharedResourceUpload = "SR_UPLOAD";

public static final String kReqTypeSharedResourceDownloadUrl = "SR_DOWNLOAD_URL";

public static final String kReqTypeSharedResourceUploadUrl = "SR_UPLOAD_URL";

public static final String kReqTypeSharedResourceDownloadUrlParams = "SR_DOWNLOAD_URL_PARAMS";

public static final String kReqTypeSharedResourceUploadUrlParams = "SR_UPLOAD_URL_PARAMS";

public static final String kReqTypeTestSharedResource = "SR_TEST_SHAREDRESOURCE";

/**
 * SR_COPY and SR_SR_COPY both end in COPY, and SR_MOVE and SR_SR_MOVE both end in MOVE, so
 * endsWith cannot separate them. The source and destination keys srSrcName, srDestName, srSrcPath
 * and srDestPath differ by Src or Dest.
 */
public static final String kReqTypeSharedResourceCopy = "SR_COPY";

public static final String kReqTypeSharedResourceMove = "SR_MOVE";

/**
 * SR_GET is a prefix of every SR_GET_ value in this group, including SR_GET_SHAREDRESOURCES and
 * SR_GET_SRTYPES.
 */
public static final String kReqTypeSharedResourceGet = "SR_GET";

public static final String kReqTypeSharedResourceList = "SR_LIST";

public static final String kReqTypeSharedResourceMake = "SR_MAKE";

public static final String kReqTypeSharedResourceDelete = "SR_DELETE";

public static final String kReqTypeSharedResourceToSharedResourceCopy = "SR_SR_COPY";

public static final String kReqTypeSharedResourceToSharedResourceMove = "SR_SR_MOVE";

/**
 * The type list pairs with the XML element SHAREDRESOURCETYPE and its name and description
 * attributes.
 */
public static final String kReqTypeSharedResourceGetTypes = "SR_GET_SRTYPES";

public static final String kReqTypeSharedResourceExistsSharedResource = "SR_EXISTS_SR";

public static final String kReqTypeSharedResourceAddSharedResource = "SR_ADD_SR";

public static final String kReqTypeSharedResourceUpdateSharedResource = "SR_UPDATE_SR";

public static final String kReqTypeSharedResourceRemoveSharedResource = "SR_REMOVE_SR";

/**
 * Shared resource keys begin with sr followed by a capitalised word, so srName, srPath and
 * srObject are all distinct texts.
 */
public static final String kReqKeySharedResourceName = "srName";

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

///////////////////////////////////////////////
// Node
//////////////////////////////////////////////

public static final String kReqTypeNodeExists = "NODE_EXISTS";

/**
 * Node request types begin with NODE_ and fuse the rest into one word. NODE_GETNODEINFO is a
 * prefix of NODE_GETNODEINFOS.
 */
public static final String kReqTypeGetDeploymentInfo = "NODE_GETDEPLOYMENTINFO";

public static final String kReqTypeGetNodeInfos = "NODE_GETNODEINFOS";

public static final String kReqTypeGetNumNodes = "NODE_GETNUMNODES";

public static final String kReqTypeGetNodeInfo = "NODE_GETNODEINFO";

public static final String kReqTypeAddNode = "NODE_ADDNODE";

public static final String kReqTypeRemoveNode = "NODE_REMOVENODE";

/**
 * NODE_REGISTER and NODE_DEREGISTER both end in REGISTER. NODE_ISREGISTERED contains REGISTER too,
 * so contains("REGISTER") matches all three.
 */
public static final String kReqTypeIsNodeRegistered = "NODE_ISREGISTERED";

public static final String kReqTypeRegisterNode = "NODE_REGISTER";

public static final String kReqTypeDeregisterNode = "NODE_DEREGISTER";

/**
 * nodeName and nodeInfoObject begin with node. The automation key kReqKeyNodeId, whose value is
 * nodeId, begins with the same text.
 */
public static final String kReqKeyNodeName = "nodeName";

public static final String kReqKeyNodeInfoObject = "nodeInfoObject";

/**
 * NODE_GETPROCESSCONFIG is a prefix of NODE_GETPROCESSCONFIGS, NODE_GETPROCESSCONFIGSBYTYPE,
 * NODE_GETPROCESSCONFIGTEMPLATE and NODE_GETPROCESSCONFIGTEMPLATES.
 */
public static final String kReqTypeNodeGetProcessConfigTemplate = "NODE_GETPROCESSCONFIGTEMPLATE";

public static final String kReqTypeNodeGetProcessConfigTemplates = "NODE_GETPROCESSCONFIGTEMPLATES";

public static final String kReqTypeNodeProcessConfigExists = "NODE_PROCESSCONFIGEXISTS";

public static final String kReqTypeNodeAddProcessConfig = "NODE_ADDPROCESSCONFIG";

public static final String kReqTypeNodeRemoveProcessConfig = "NODE_REMOVEPROCESSCONFIG";

public static final String kReqTypeNodeRemoveProcessConfigsByType = "NODE_REMOVEPROCESSCONFIGBYTYPE";

public static final String kReqTypeNodeRemoveProcessConfigs = "NODE_REMOVEPROCESSCONFIGS";

public static final String kReqTypeNodeGetProcessConfig = "NODE_GETPROCESSCONFIG";

public static final String kReqTypeNodeGetProcessConfigsByType = "NODE_GETPROCESSCONFIGSBYTYPE";

public static final String kReqTypeNodeGetProcessConfigs = "NODE_GETPROCESSCONFIGS";

/**
 * NODE_STARTPROCESS is a prefix of NODE_STARTPROCESSES and NODE_STARTPROCESSESBYTYPE; the stop
 * values nest the same way.
 */
public static final String kReqTypeNodeStartProcessesByType = "NODE_STARTPROCESSESBYTYPE";

public static final String kReqTypeNodeStartProcesses = "NODE_STARTPROCESSES";

public static final String kReqTypeNodeStopProcessesByType = "NODE_STOPPROCESSESBYTYPE";

public static final String kReqTypeNodeStopProcesses = "NODE_STOPPROCESSES";

public static final String kReqTypeNodeGetProcessInfo = "NODE_GETPROCESSINFO";

public static final String kReqTypeNodeGetProcessInfosByType = "NODE_GETPROCESSINFOSBYTYPE";

public static final String kReqTypeNodeGetProcessInfos = "NODE_GETPROCESSINFOS";

public static final String kReqTypeNodeStartProcess = "NODE_STARTPROCESS";

/**
 * The volatile start and stop values contain VOLATILE between the verb and PROCESS, so they do not
 * begin with NODE_STARTPROCESS.
 */
public static final String kReqTypeNodeStartVolatileProcess = "NODE_STARTVOLATILEPROCESS";

public static final String kReqTypeNodeStopVolatileProcess = "NODE_STOPVOLATILEPROCESS";

public static final String kReqTypeNodeStopProcess = "NODE_STOPPROCESS";

public static final String kReqTypeNodeDestroyProcess = "NODE_DESTROYPROCESS";

public static final String kReqTypeNodeRestartProcess = "NODE_RESTARTPROCESS";

/**
 * processPID ends in uppercase PID, while processName and processType are plain camelCase.
 */
public static final String kReqKeyNodeProcessName = "processName";

public static final String kReqKeyNodeProcessPID = "processPID";

public static final String kReqKeyNodeProcessType = "processType";

public static final String kReqKeyProcessConfigObject = "processConfigObject";

public static final String kReqKeyNodeFilter = "nodeFilter";

/**
 * Registered is mixed case, like kReqValueAll, kReqValueEnabled and kReqValueDisabled, so it does
 * not equal the uppercase REGISTER text found in request types.
 */
public static final String kReqValueRegistered = "Registered";

////////////////////////////////////////////////
//	CLEANUP (CU)
////////////////////////////////////////////////

public static final String kReqTypeCleanupGetTask = "CU_GETTASK";

/**
 * Cleanup request types begin with CU_. CU_GETTASK is a prefix of CU_GETTASKS.
 */
public static final String kReqTypeCleanupTaskExists = "CU_TASKEXISTS";

public static final String kReqTypeCleanupGetTasks = "CU_GETTASKS";

public static final String kReqTypeCleanupAddTask = "CU_ADDTASK";

public static final String kReqTypeCleanupUpdateTask = "CU_UPDATETASK";

public static final String kReqTypeCleanupRemoveTask = "CU_REMOVETASK";

public static final String kReqTypeCleanupDoCleanup = "CU_DOCLEANUP";

public static final String kReqTypeCleanupDoResourceCheck = "CU_DORESOURCECHECK";

/**
 * The cleanup config values fuse CLEANUPCONFIG, while the XML element kXml_Element is
 * CLEANUP_CONFIG with an underscore.
 */
public static final String kReqTypeCleanupGetCleanupConfig = "CU_GETCLEANUPCONFIG";

public static final String kReqTypeCleanupUpdateCleanupConfig = "CU_UPDATECLEANUPCONFIG";

public static final String kReqTypeCleanupResetCleanupConfig = "CU_RESETCLEANUPCONFIG";

/**
 * category, name and type are generic texts that other keys reuse, such as kReqKeyAutomationName
 * and kReqKeyHealthCheckType. Their meaning here rests on the cleanup request that carries them.
 */
public static final String kReqKeyCleanupTaskCategory = "category";

public static final String kReqKeyCleanupTaskName = "name";

/**
 * cuTaskObject and cuConfigObject are the only cleanup keys with a cu stem.
 */
public static final String kReqKeyCleanupTaskObject = "cuTaskObject";

public static final String kReqKeyCleanupConfigObject = "cuConfigObject";

public static final String kReqKeyCleanupTaskType = "type";

////////////////////////////////////////////////
// Management NAMEDCONNECTION
////////////////////////////////////////////////

public static final String kReqTypeNCGetNames = "NC_NAMES_GET";

/**
 * Named connection request types begin with NC_. NC_NAMEDCONNECTIONS_GET is a prefix of
 * NC_NAMEDCONNECTIONS_GET_WEBSERVICE, its plural and name-list forms, and
 * NC_NAMEDCONNECTIONS_GETACCESSTOKEN_BYCODE.
 */
public static final String kReqTypeNCGetNamedConnections = "NC_NAMEDCONNECTIONS_GET";

/**
 * NC_NAMEDCONNECTION_GET is a prefix of NC_NAMEDCONNECTION_GET_ROLES and
 * NC_NAMEDCONNECTION_GET_NONCE.
 */
public static final String kReqTypeNCGetNamedConnection = "NC_NAMEDCONNECTION_GET";

public static final String kReqTypeNCGetNamedConnectionByRoles = "NC_NAMEDCONNECTION_GET_ROLES";

public static final String kReqTypeNCGetNamedConnectionByNonce = "NC_NAMEDCONNECTION_GET_NONCE";

public static final String kReqTypeNCAddNamedConnection = "NC_NAMEDCONNECTION_ADD";

public static final String kReqTypeNCUpdateNamedConnection = "NC_NAMEDCONNECTION_UPDATE";

public static final String kReqTypeNCRemoveNamedConnection = "NC_NAMEDCONNECTION_REMOVE";

public static final String kReqTypeNCExistsNamedConnection = "NC_NAMEDCONNECTION_EXISTS";

/**
 * In these NC_ values the verb comes last (SCHEMA_GET, NAMES_GET, NAMEDCONNECTION_ADD), whereas
 * the web service values put it in the middle (NAMEDCONNECTIONS_GET_WEBSERVICE).
 */
public static final String kReqTypeNCGetNamedConnectionSchema = "NC_NAMEDCONNECTIONSCHEMA_GET";

public static final String kReqTypeNCGetNamedConnectionSchemas = "NC_NAMEDCONNECTIONSCHEMAS_GET";

public static final String kReqTypeNCGetNamedConnectionFamilyNames = "NC_NAMEDCONNECTIONFAMILYNAMES_GET";

/**
 * NC_NAMEDCONNECTIONS_GET_WEBSERVICE is a prefix of NC_NAMEDCONNECTIONS_GET_WEBSERVICES and
 * NC_NAMEDCONNECTIONS_GET_WEBSERVICENAMES.
 */
public static final String kReqTypeNCGetWebService = "NC_NAMEDCONNECTIONS_GET_WEBSERVICE";

public static final String kReqTypeNCGetWebServices = "NC_NAMEDCONNECTIONS_GET_WEBSERVICES";

public static final String kReqTypeNCSaveWebService = "NC_NAMEDCONNECTIONS_SAVE_WEBSERVICE";

public static final String kReqTypeNCDeleteWebService = "NC_NAMEDCONNECTIONS_DELETE_WEBSERVICE";

public static final String kReqTypeNCGetWebServiceNames = "NC_NAMEDCONNECTIONS_GET_WEBSERVICENAMES";

public static final String kReqTypeNCRefreshAuthorizationInfo = "NC_NAMEDCONNECTIONS_REFRESH_AUTHORIZATION_INFO";

public static final String kReqTypeNCExistsWebService = "NC_NAMEDCONNECTIONS_EXISTS_WEBSERVICE";

/**
 * The code exchange pairs with the key ncauthcode.
 */
public static final String kReqTypeNCGetAccessTokenByCode = "NC_NAMEDCONNECTIONS_GETACCESSTOKEN_BYCODE";

/**
 * OAuth 1 token requests pair with the keys ncwsrequesttoken, ncwsrequesttokensecret and
 * ncwsverifier; the first is a prefix of the second.
 */
public static final String kReqTypeNCOAuthV1ServiceGetRequestToken = "NC_OAUTHV1SERVICE_GET_REQUESTTOKEN";

public static final String kReqTypeNCOAuthV1ServiceGetAccessToken = "NC_OAUTHV1SERVICE_GET_ACCESSTOKEN";

public static final String kReqTypeNCSaveDatabaseType = "NC_NAMEDCONNECTIONS_SAVE_DATABASETYPE";

public static final String kReqTypeNCExistsDatabaseType = "NC_NAMEDCONNECTIONS_EXISTS_DATABASETYPE";

public static final String kReqTypeNCDeleteDatabaseType = "NC_NAMEDCONNECTIONS_DELETE_DATABASETYPE";

/**
 * Named connection keys are all lowercase with an nc stem. nctype is a prefix of nctypelist, and
 * ncwstype is a prefix of ncwstypelist.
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

public static final String kReqKeyNamedConnectionOriginalWebServiceName = "ncwsorigname";

public static final String kReqKeyNamedConnectionAuthCode = "ncauthcode";

public static final String kReqKeyNamedConnectionWebServiceRequestToken = "ncwsrequesttoken";

public static final String kReqKeyNamedConnectionWebServiceRequestTokenSecret = "ncwsrequesttokensecret";

public static final String kReqKeyNamedConnectionWebServiceVerifier = "ncwsverifier";

public static final String kReqKeyNamedConnectionRoles = "ncroles";

public static final String kReqKeyNamedConnectionDatabaseTypeName = "ncdatabasetypename";

////////////////////////////////////////////////
// Management Project (PROJ)
////////////////////////////////////////////////

public static final String kReqTypeProjGetNumProjects = "PROJ_GETNUMPROJECTS";

/**
 * Project request types begin with PROJ_. PROJ_GETNUMPROJECTS is a prefix of
 * PROJ_GETNUMPROJECTSBYOWNER.
 */
public static final String kReqTypeProjGetNumProjectsByOwner = "PROJ_GETNUMPROJECTSBYOWNER";

public static final String kReqTypeProjGetProjects = "PROJ_GETPROJECTS";

public static final String kReqTypeProjGetProjectsByOwner = "PROJ_GETPROJECTSBYOWNER";

/**
 * PROJ_GETPROJECT is a prefix of PROJ_GETPROJECTS, PROJ_GETPROJECTSBYOWNER and
 * PROJ_GETPROJECTICON.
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
 * The icon values pair with kReqKeyProjectIconCRCCheckingEnabled and with the XML attribute
 * hasicon on the PROJECT element.
 */
public static final String kReqTypeProjGetProjectIcon = "PROJ_GETPROJECTICON";

public static final String kReqTypeProjUpdateProjectIcon = "PROJ_UPDATEPROJECTICON";

public static final String kReqTypeProjRemoveProjectIcon = "PROJ_REMOVEPROJECTICON";

public static final String kReqTypeProjGetDependencies = "PROJ_GETDEPENDENCIES";

/**
 * Project keys begin with project. projectItemType, projectItemName and projectItemScope match the
 * XML attributes itemtype, itemname and itemscope in meaning but not in text.
 */
public static final String kReqKeyProjectLimit = "projectLimit";

public static final String kReqKeyProjectObject = "projectObject";

public static final String kReqKeyProjectName = "projectName";

public static final String kReqKeyProjectIncludeItems = "projectIncludeItems";

/**
 * projectDeleteItems and projectDeleteDependencies share projectDelete. The XML
 * PROJECTDELETERESULT element reports isDeleted.
 */
public static final String kReqKeyProjectDeleteItems = "projectDeleteItems";

public static final String kReqKeyProjectDeleteDependencies = "projectDeleteDependencies";

public static final String kReqKeyProjectIconCRCCheckingEnabled = "projectIconCRCCheckingEnabled";

public static final String kReqKeyProjectItemType = "projectItemType";

public static final String kReqKeyProjectItemName = "projectItemName";

public static final String kReqKeyProjectItemScope = "projectItemScope";

////////////////////////////////////////////////
// Management JobRouter (JR)
////////////////////////////////////////////////

public static final String kReqTypeJRAddTag = "JR_ADDTAG";

/**
 * JobRouter request types begin with JR_ and fuse the rest, as in JR_ADDTAG and JR_UPDATETAG.
 */
public static final String kReqTypeJRUpdateTag = "JR_UPDATETAG";

public static final String kReqTypeJRRemoveTag = "JR_REMOVETAG";

public static final String kReqTypeJRTagExists = "JR_TAGEXISTS";

public static final String kReqTypeJRGetTag = "JR_GETTAG";

/**
 * JR_GETALLTAGS is a prefix of JR_GETALLTAGSUMMARIES, so the two need exact comparison.
 */
public static final String kReqTypeJRGetAllTags = "JR_GETALLTAGS";

public static final String kReqTypeJRGetAllTagSummaries = "JR_GETALLTAGSUMMARIES";

public static final String kReqTypeJRGetNumTags = "JR_GETNUMTAGS";

/**
 * The default tag pairs with the XML attribute isdefault on the JOBROUTERTAG element.
 */
public static final String kReqTypeJRGetDefaultTag = "JR_GETDEFAULTTAG";

public static final String kReqTypeJRRefresh = "JR_REFRESH";

public static final String kReqTypeJRInitializeDefaultTagStatistics = "JR_INITIALIZEDEFAULTTAGSTATISTICS";

public static final String kReqTypeJRAssignEngineExclusivelyToTag = "JR_ASSIGNENGINEEXCLUSIVETOTAG";

/**
 * limit and offset here have the same text as the automation and app paging keys, so they are
 * interchangeable by value.
 */
public static final String kReqKeyJRTagLimit = "limit";

public static final String kReqKeyJRTagOffset = "offset";

////////////////////////////////////////////////
// Version Control
////////////////////////////////////////////////

public static final String kReqTypeVersionControlGet = "VERSIONCONTROL_GET";

/**
 * Version control request types begin with VERSIONCONTROL_. VERSIONCONTROL_GET is a prefix of
 * VERSIONCONTROL_GETCOMMITS, VERSIONCONTROL_GETNUMCOMMITS and VERSIONCONTROL_GETITEM.
 */
public static final String kReqTypeVersionControlUpdate = "VERSIONCONTROL_UPDATE";

public static final String kReqTypeVersionControlEnable = "VERSIONCONTROL_ENABLE";

public static final String kReqTypeVersionControlRemove = "VERSIONCONTROL_REMOVE";

public static final String kReqTypeVersionControlGetCommits = "VERSIONCONTROL_GETCOMMITS";

public static final String kReqTypeVersionControlGetNumCommits = "VERSIONCONTROL_GETNUMCOMMITS";

/**
 * Push and fetch values differ only in the verb before COMMITS.
 */
public static final String kReqTypeVersionControlPushCommits = "VERSIONCONTROL_PUSHCOMMITS";

public static final String kReqTypeVersionControlFetchCommits = "VERSIONCONTROL_FETCHCOMMITS";

public static final String kReqTypeVersionControlGetItem = "VERSIONCONTROL_GETITEM";

public static final String kReqTypeVersionControlCommitItem = "VERSIONCONTROL_COMMITITEM";

/**
 * commitRepository is a prefix of commitRepositoryItem. commitUserID ends in uppercase ID, while
 * the XML attribute kXmlCommit_UserId is userid.
 */
public static final String kReqKeyVersionControlObject = "versionControlObject";

public static final String kReqKeyCommitLimit = "commitLimit";

public static final String kReqKeyCommitRepository = "commitRepository";

public static final String kReqKeyCommitRepositoryItem = "commitRepositoryItem";

public static final String kReqKeyCommitSha = "commitSha";

public static final String kReqKeyVersionControlIsEnabled = "versionControlIsEnabled";

/**
 * refUpdateForced has no commit or versionControl stem, unlike the keys around it.
 */
public static final String kReqKeyRefUpdateIsForced = "refUpdateForced";

public static final String kReqKeyCommitMessage = "commitMessage";

public static final String kReqKeyCommitUser = "commitUserID";

////////////////////////////////////////////////
// Management PasswordReset
////////////////////////////////////////////////

public static final String kReqTypePasswordResetEnable = "PASSWORDRESET_ENABLE";

/**
 * Password reset request types begin with PASSWORDRESET_. PASSWORDRESET_RESET belongs to
 * kReqTypeResetPassword and is distinct from SEC_UPDATE_RESETPASSWORD.
 */
public static final String kReqTypePasswordResetEmail = "PASSWORDRESET_EMAIL";

public static final String kReqTypeResetPassword = "PASSWORDRESET_RESET";

public static final String kReqTypeIsPasswordResetEnabled = "PASSWORDRESET_IS_ENABLED";

public static final String kReqTypeGetPasswordReset = "PASSWORDRESET_GET";

public static final String kReqTypeUpdatePasswordReset = "PASSWORDRESET_UPDATE";

/**
 * The key passwordResetIsEnabled is camelCase, while the XML attribute kXmlPasswordReset_IsEnabled
 * is isenabled.
 */
public static final String kReqKeyPasswordResetIsEnabled = "passwordResetIsEnabled";

public static final String kReqKeyPasswordResetObject = "passwordResetObject";

////////////////////////////////////////////////
// Management PasswordRule
////////////////////////////////////////////////

public static final String kReqTypePasswordRuleGetInfo = "PASSWORD_RULE_GET_INFO";

/**
 * Password rule request types begin with PASSWORD_RULE_. They share PASSWORD with PASSWORDRESET_,
 * but only PASSWORD_RULE_ has an underscore right after that word. The name says InfoUpdate, while
 * the value is PASSWORD_RULE_UPDATE.
 */
public static final String kReqTypePasswordRuleInfoUpdate = "PASSWORD_RULE_UPDATE";

public static final String kReqTypePasswordRuleEnable = "PASSWORD_RULE_ENABLE";

/**
 * The rule XML constants from kXmlPasswordRule_Element use uppercase attribute texts such as
 * MIN_LENGTH, unlike the lowercase attributes elsewhere.
 */
public static final String kReqKeyPasswordRuleIsEnabled = "passwordRuleIsEnabled";

public static final String kReqKeyPasswordRuleInfoObject = "passwordRuleInfoObject";

////////////////////////////////////
// Management Automation
////////////////////////////////////

public static final String kReqTypeGetAutomationNodes = "AUTOMATION_GET_NODES";

/**
 * Automation request types begin with AUTOMATION_. AUTOMATION_GET, declared below, is a prefix of
 * every AUTOMATION_GET_ value, so it must be matched with equals.
 */
public static final String kReqTypeGetAutomationLinks = "AUTOMATION_GET_LINKS";

public static final String kReqTypeGetAutomationParameters = "AUTOMATION_GET_AUTOMATION_PARAMETERS";

public static final String kReqTypeCommitAutomation = "AUTOMATION_COMMIT";

public static final String kReqTypeCreateAutomation = "AUTOMATION_CREATE";

/**
 * AUTOMATION_GET_LIST is a prefix of AUTOMATION_GET_LIST_COUNT. Counts here use _LIST_COUNT rather
 * than GET_NUM.
 */
public static final String kReqTypeGetAutomations = "AUTOMATION_GET_LIST";

public static final String kReqTypeGetNumAutomations = "AUTOMATION_GET_LIST_COUNT";

public static final String kReqTypeGetAutomation = "AUTOMATION_GET";

public static final String kReqTypeGetAutomationExists = "AUTOMATION_EXISTS";

/**
 * AUTOMATION_UPDATE is a prefix of AUTOMATION_UPDATE_HAS_JSON_PROMPT, AUTOMATION_UPDATE_THUMBNAIL
 * and AUTOMATION_UPDATE_MANUAL_PARAMETERS.
 */
public static final String kReqTypeUpdateAutomation = "AUTOMATION_UPDATE";

public static final String kReqTypeUpdateAutomationHasJsonPrompt = "AUTOMATION_UPDATE_HAS_JSON_PROMPT";

public static final String kReqTypeRemoveAutomation = "AUTOMATION_REMOVE";

public static final String kReqTypeEnableAutomation = "AUTOMATION_ENABLE";

/**
 * The status values differ only in verb: GET, POLL or SET. The request ID key for status is
 * kReqKeyAutomationStatusRequestId, whose value is requestId.
 */
public static final String kReqTypeGetAutomationStatus = "AUTOMATION_GET_STATUS";

public static final String kReqTypePollAutomationStatus = "AUTOMATION_POLL_STATUS";

public static final String kReqTypeSetAutomationStatus = "AUTOMATION_SET_STATUS";

public static final String kReqTypeGetAutomationGetMessageSchema = "AUTOMATION_GET_MESSAGE_SCHEMA";

public static final String kReqTypeGetAutomationThumbnail = "AUTOMATION_GET_THUMBNAIL";

public static final String kReqTypeUpdateAutomationThumbnail = "AUTOMATION_UPDATE_THUMBNAIL";

/**
 * The tag values pair with the keys tag and tags. tag has the same text as kReqKeyTag, and is a
 * prefix of tags.
 */
public static final String kReqTypeAddAutomationTag = "AUTOMATION_ADD_TAG";

public static final String kReqTypeGetAutomationTags = "AUTOMATION_GET_TAGS";

public static final String kReqTypeRemoveAutomationTag = "AUTOMATION_REMOVE_TAG";

public static final String kReqTypeValidateAutomationNode = "AUTOMATION_VALIDATE_NODE";

public static final String kReqTypePollAutomationNodeStatus = "AUTOMATION_POLL_NODE_STATUS";

/**
 * The log values differ in wording: AUTOMATION_GET_LOG, AUTOMATION_GENERATE_LOG_FILE,
 * AUTOMATION_CLEAR_LOG_FILE. The name kReqTypeClearAutomationLog has no File, although its value
 * does.
 */
public static final String kReqTypeGetAutomationLog = "AUTOMATION_GET_LOG";

public static final String kReqTypeGetAutomationEventIds = "AUTOMATION_GET_EVENT_IDS";

public static final String kReqTypeGenerateAutomationLogFile = "AUTOMATION_GENERATE_LOG_FILE";

public static final String kReqTypeClearAutomationLog = "AUTOMATION_CLEAR_LOG_FILE";

/**
 * The name says TriggerAutomationTopic, but the value is
 * AUTOMATION_SEND_CONTENT_ROUTER_NOTIFICATION. The route keys routeName and routeContent appear
 * below.
 */
public static final String kReqTypeTriggerAutomationTopic = "AUTOMATION_SEND_CONTENT_ROUTER_NOTIFICATION";

public static final String kReqTypeAutomationPollRequest = "AUTOMATION_POLL_REQUEST";

/**
 * AUTOMATION_TRIGGER_WEBHOOK is a prefix of AUTOMATION_TRIGGER_WEBHOOK_PERMITTED and
 * AUTOMATION_TRIGGER_WEBHOOK_AUTH.
 */
public static final String kReqTypeTriggerAutomationWebhook = "AUTOMATION_TRIGGER_WEBHOOK";

public static final String kReqTypeIsPermittedToTriggerWebhook = "AUTOMATION_TRIGGER_WEBHOOK_PERMITTED";

public static final String kReqTypeWebhookTriggerRequiresAuth = "AUTOMATION_TRIGGER_WEBHOOK_AUTH";

/**
 * AUTOMATION_TRIGGER_MANUAL is a prefix of AUTOMATION_TRIGGER_MANUAL_APP, the value of
 * kReqTypeTriggerAutomationApp.
 */
public static final String kReqTypeTriggerAutomationManual = "AUTOMATION_TRIGGER_MANUAL";

public static final String kReqTypeTriggerAutomationSchedule = "AUTOMATION_TRIGGER_SCHEDULE";

public static final String kReqTypeTriggerAutomationApp = "AUTOMATION_TRIGGER_MANUAL_APP";

public static final String kReqTypeGetAutomationMetrics = "AUTOMATION_GET_METRICS";

/**
 * AUTOMATION_GET_MANUAL_PARAMETERS, declared below, is a prefix of
 * AUTOMATION_GET_MANUAL_PARAMETERS_JSON.
 */
public static final String kReqTypeUpdateAutomationManualParameters = "AUTOMATION_UPDATE_MANUAL_PARAMETERS";

public static final String kReqTypeGetAutomationManualParametersJson = "AUTOMATION_GET_MANUAL_PARAMETERS_JSON";

public static final String kReqTypeGetAutomationManualParameters = "AUTOMATION_GET_MANUAL_PARAMETERS";

public static final String kReqTypeGetUniqueAutomationWorkspaceNodes = "AUTOMATION_GET_UNIQUE_WORKSPACE_NODES";

public static final String kReqTypeGetAutomationDeploymentParameterKeys = "AUTOMATION_GET_DEPLOYMENT_PARAMETER_KEYS";

public static final String kReqTypeInsertAutomationEventCount = "AUTOMATION_INSERT_EVENT_COUNT";

/**
 * The key id is a bare word shared with several XML id attributes, so it means the automation only
 * inside automation requests.
 */
public static final String kReqKeyAutomationId = "id";

/**
 * node is a prefix of nodes, nodeId and nodeName, so prefix tests on node are ambiguous.
 */
public static final String kReqKeyAutomationNodes = "nodes";

public static final String kReqKeyAutomationNode = "node";

public static final String kReqKeyAutomationLinks = "links";

public static final String kReqKeyAutomationParameters = "automationParameters";

public static final String kReqKeyAutomationName = "name";

public static final String kReqKeyAutomationTags = "tags";

/**
 * enabled has the same text as the XML attribute constants kXmlServerApp_Enabled and
 * kXmlJobRoutingRule_Enabled.
 */
public static final String kReqKeyAutomationEnabled = "enabled";

public static final String kReqKeyAutomationLoggingMode = "loggingMode";

/**
 * automation has the same text as kXmlServerAutomationApp_Automation.
 */
public static final String kReqKeyAutomation = "automation";

public static final String kReqKeyAutomationStatusRequestId = "requestId";

public static final String kReqKeyAutomationThumbnail = "thumbnail";

public static final String kReqKeyAutomationTag = "tag";

public static final String kReqKeyAutomationOffset = "offset";

public static final String kReqKeyAutomationLimit = "limit";

public static final String kReqKeyAutomationEventId = "eventId";

/**
 * correlationId is a prefix of correlationIds.
 */
public static final String kReqKeyAutomationCorrelationId = "correlationId";

public static final String kReqKeyAutomationCorrelationIds = "correlationIds";

public static final String kReqKeyAutomationLogSeverity = "logSeverity";

public static final String kReqKeyAutomationLogSort = "logSort";

public static final String kReqKeyNodeId = "nodeId";

public static final String kReqKeyAutomationOwnershipFilter = "ownership";

public static final String kReqKeyAutomationRunningFilter = "running";

/**
 * userName has an uppercase N, while kReqKeyUserName is username; under case-sensitive comparison
 * they are two keys.
 */
public static final String kReqKeyAutomationUserNameFilter = "userName";

public static final String kReqKeyAutomationRouteName = "routeName";

public static final String kReqKeyAutomationRouteContent = "routeContent";

public static final String kReqKeyAutomationMessage = "message";

public static final String kReqKeyAutomationHasJsonPrompt = "hasJsonPrompt";

public static final String kReqKeyAutomationManualParameters = "manualParameters";

/**
 * automationRuntimeUserName and automationRuntimeUserID mirror the task runtime user keys with an
 * automation stem.
 */
public static final String kReqKeyAutomationRuntimeUserName = "automationRuntimeUserName";

public static final String kReqKeyAutomationRuntimeUserID = "automationRuntimeUserID";

public static final String kReqKeyPortId = "portId";

////////////////////////////////////////////////
// OAuth version 1
////////////////////////////////////////////////

public static final String kReqTypeOAuthV1GetServiceInfo = "NC_OAUTHV1_GETSERVICEINFO";

/**
 * These values begin with NC_OAUTHV1_, and the service token values above begin with
 * NC_OAUTHV1SERVICE_. Both share NC_OAUTHV1, so a prefix test on that text catches both sets.
 */
public static final String kReqTypeOAuthV1AddServiceInfo = "NC_OAUTHV1_ADDSERVICEINFO";

public static final String kReqTypeOAuthV1UpdateServiceInfo = "NC_OAUTHV1_UPDATESERVICEINFO";

/**
 * DELETESERVICEINFO_TOKEN and DELETESERVICEINFO_EXPIRATION pair with the keys requestToken and
 * expiration. expiration has the same text as kXmlServerApp_Expiration.
 */
public static final String kReqTypeOAuthV1DeleteServiceInfoByToken = "NC_OAUTHV1_DELETESERVICEINFO_TOKEN";

public static final String kReqTypeOAuthV1DeleteServiceInfoByExpiration = "NC_OAUTHV1_DELETESERVICEINFO_EXPIRATION";

public static final String kReqKeyOAuthV1ServiceInfoObject = "oauthV1ServiceInfoObject";

public static final String kReqKeyOAuthV1RequestToken = "requestToken";

public static final String kReqKeyOAuthV1Expiration = "expiration";

////////////////////////////////////////////////
// Management App
////////////////////////////////////////////////

public static final String kReqTypeGetNumServerApps = "APP_GET_LIST_COUNT";

/**
 * App request types begin with APP_, which is also the start of the APP_AR_, APP_SUITE_ and
 * APP_AUTOMATION_ values, so startsWith("APP_") catches all four groups.
 */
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

public static final String kReqTypeCheckNewServerAppNameValid = "APP_CHECKNEWNAME";

/**
 * The file values pair with the key serverAppFileType.
 */
public static final String kReqTypeGetServerAppIconMetadata = "APP_GETICONMETADATA";

public static final String kReqTypeGetServerAppFile = "APP_GETFILE";

public static final String kReqTypeUpdateServerAppFile = "APP_UPDATEFILE";

public static final String kReqTypeRemoveServerAppFile = "APP_REMOVEFILE";

/**
 * APP_UPDATEOWNER pairs with the key serverAppOwner.
 */
public static final String kReqTypeUpdateServerAppOwner = "APP_UPDATEOWNER";

////////////////////////////////////////////////
// Management App (AppRouter)
////////////////////////////////////////////////

public static final String kReqTypeGetServerARApps = "APP_AR_GET_LIST";

/**
 * APP_AR_GET is a prefix of APP_AR_GET_LIST.
 */
public static final String kReqTypeCreateServerARApp = "APP_AR_CREATE";

public static final String kReqTypeUpdateServerARApp = "APP_AR_UPDATE";

public static final String kReqTypeGetServerARApp = "APP_AR_GET";

public static final String kReqTypeExistsServerARApp = "APP_AR_EXISTS";

/**
 * This check relates to the XML attribute kXmlServerARApp_ReqAuth, reqAuth.
 */
public static final String kReqTypeARAppRequireAuthentication = "APP_AR_REQUIRE_AUTHENTICATION";

public static final String kReqTypeRemoveServerARApp = "APP_AR_REMOVE";

////////////////////////////////////////////////
// Management App Suite
////////////////////////////////////////////////

public static final String kReqTypeGetNumServerAppSuites = "APP_SUITE_GET_LIST_COUNT";

/**
 * App suite values begin with APP_SUITE_. APP_SUITE_GET, declared below, is a prefix of
 * APP_SUITE_GET_CI, APP_SUITE_GET_LIST, APP_SUITE_GETFILE and APP_SUITE_GETICONMETADATA.
 */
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
 * APP_SUITE_LINK_GETFILE and APP_SUITE_GETFILE both contain GETFILE, so contains or endsWith
 * cannot separate them.
 */
public static final String kReqTypeGetServerAppSuiteLinkFile = "APP_SUITE_LINK_GETFILE";

public static final String kReqTypeUpdateServerAppSuiteLinkFile = "APP_SUITE_LINK_UPDATEFILE";

public static final String kReqTypeRemoveServerAppSuiteLinkFile = "APP_SUITE_LINK_REMOVEFILE";

////////////////////////////////////////////////
// Management Automation App
////////////////////////////////////////////////

public static final String kReqTypeGetNumServerAutomationApps = "APP_AUTOMATION_GET_LIST_COUNT";

/**
 * These values begin with APP_AUTOMATION_, not AUTOMATION_, so startsWith("AUTOMATION_") does not
 * match them, while startsWith("APP_") does.
 */
public static final String kReqTypeGetServerAutomationApps = "APP_AUTOMATION_GET_LIST";

public static final String kReqTypeCreateServerAutomationApp = "APP_AUTOMATION_CREATE";

public static final String kReqTypeUpdateServerAutomationApp = "APP_AUTOMATION_UPDATE";

public static final String kReqTypeGetServerAutomationApp = "APP_AUTOMATION_GET";

public static final String kReqTypeGetServerAutomationAppCaseInsensitiveDecryptToken = "APP_AUTOMATION_GET_CI_DECRYPT_TOKEN";

public static final String kReqTypeIsPermittedToRunServerAutomationApp = "APP_AUTOMATION_RUNPERMITTED";

public static final String kReqTypeRemoveServerAutomationApp = "APP_AUTOMATION_REMOVE";

public static final String kReqTypeExistsServerAutomationApp = "APP_AUTOMATION_EXISTS";

/**
 * APP_AUTOMATION_CREATE is a prefix of APP_AUTOMATION_CREATE_CHECKNEWNAME, and
 * APP_AUTOMATION_UPDATE is a prefix of APP_AUTOMATION_UPDATE_CHECKNEWNAME.
 */
public static final String kReqTypeCheckNewServerAutomationAppCreateNameValid = "APP_AUTOMATION_CREATE_CHECKNEWNAME";

public static final String kReqTypeCheckNewServerAutomationAppUpdateNameValid = "APP_AUTOMATION_UPDATE_CHECKNEWNAME";

public static final String kReqTypeGetServerAutomationAppFile = "APP_AUTOMATION_GETFILE";

public static final String kReqTypeUpdateServerAutomationAppFile = "APP_AUTOMATION_UPDATEFILE";

public static final String kReqTypeRemoveServerAutomationAppFile = "APP_AUTOMATION_REMOVEFILE";

// ServerApp request keys for new API
public static final String kReqKeyServerAppObject = "serverAppObject";

/**
 * serverApp begins every key in this block except offset and limit. serverApp is also a prefix of
 * the serverAppSuite keys.
 */
public static final String kReqKeyServerAppName = "serverAppName";

public static final String kReqKeyServerAppOwner = "serverAppOwner";

public static final String kReqKeyServerAppOffset = "offset";

public static final String kReqKeyServerAppLimit = "limit";

public static final String kReqKeyServerAppFileType = "serverAppFileType";

// ServerARApp request keys
public static final String kReqKeyServerARAppObject = "serverARAppObject";

/**
 * Two keys name AR apps by different texts: arAppName and serverARAppName.
 */
public static final String kReqKeyARAppName = "arAppName";

public static final String kReqKeyServerARAppName = "serverARAppName";

// ServerAppSuite request keys for new API
public static final String kReqKeyServerAppSuiteObject = "serverAppSuiteObject";

public static final String kReqKeyServerAppSuiteName = "serverAppSuiteName";

/**
 * serverAppSuiteLink is a prefix of serverAppSuiteLinkID and serverAppSuiteLinkFileType.
 */
public static final String kReqKeyServerAppSuiteLinkID = "serverAppSuiteLinkID";

public static final String kReqKeyServerAppSuiteFileType = "serverAppSuiteFileType";

public static final String kReqKeyServerAppSuiteLinkFileType = "serverAppSuiteLinkFileType";

public static final String kReqKeyServerAppSuiteOffset = "offset";

public static final String kReqKeyServerAppSuiteLimit = "limit";

public static final String kReqKeyServerAppSuiteSharedResource = "serverAppSuiteSharedResource";

public static final String kReqKeyServerAppSuitePath = "serverAppSuitePath";

// ServerAutomationApp request keys for new API
public static final String kReqKeyServerAutomationAppObject = "serverAutomationAppObject";

/**
 * serverAutomationAppID ends in uppercase ID, while the automation key kReqKeyAutomationId is id.
 */
public static final String kReqKeyServerAutomationAppID = "serverAutomationAppID";

public static final String kReqKeyServerAutomationAppName = "serverAutomationAppName";

public static final String kReqKeyServerAutomationAppRuntimeUserToken = "serverAutomationAppRuntimeUserToken";

public static final String kReqKeyServerAutomationAppOffset = "offset";

public static final String kReqKeyServerAutomationAppLimit = "limit";

public static final String kReqKeyServerAutomationAppFileType = "serverAutomationAppFileType";

public static final String kReqKeyServerAutomationAppSharedResource = "serverAutomationAppSharedResource";

public static final String kReqKeyServerAutomationAppPath = "serverAutomationAppPath"; // used for Open

////////////////////////////////////////////////
// Management Stream (Fabric)
////////////////////////////////////////////////

public static final String kReqTypeRebalanceAllStreams = "STREAM_REBALANCE";

/**
 * Stream request types begin with STREAM_. STREAM_REBALANCE is a prefix of
 * STREAM_REBALANCE_IS_RUNNING, and STREAM_INSTALL_REBALANCE_TASK also contains REBALANCE.
 */
public static final String kReqTypeAreStreamsRebalancing = "STREAM_REBALANCE_IS_RUNNING";

public static final String kReqTypeInstallRebalanceTask = "STREAM_INSTALL_REBALANCE_TASK";

public static final String kReqTypeStreamsList = "STREAM_LIST";

public static final String kReqTypeGetStream = "STREAM_GET";

public static final String kReqTypeCreateStream = "STREAM_CREATE";

public static final String kReqTypeUpdateStream = "STREAM_UPDATE";

public static final String kReqTypeRemoveStream = "STREAM_REMOVE";

/////////////////////////////////////////////////////////////
// Management DeploymentParameter
/////////////////////////////////////////////////////////////

public static final String kReqTypeListDeploymentParameters = "DEPLOYMENT_PARAMETER_LIST";

/**
 * These request types begin with DEPLOYMENT_PARAMETER_. That prefix starts with the text of
 * kXmlRequest_DeploymentParameter, DEPLOYMENT_PARAMETER, so a startsWith test on the element text
 * matches all five.
 */
public static final String kReqTypeGetDeploymentParameter = "DEPLOYMENT_PARAMETER_GET";

public static final String kReqTypeCreateDeploymentParameter = "DEPLOYMENT_PARAMETER_CREATE";

public static final String kReqTypeUpdateDeploymentParameter = "DEPLOYMENT_PARAMETER_UPDATE";

public static final String kReqTypeRemoveDeploymentParameter = "DEPLOYMENT_PARAMETER_REMOVE";

///////////////////////////////////////////////
// Broadcast Messages
//////////////////////////////////////////////

public static final String kReqTypeBroadcastGetMessages = "BROADCAST_GET_MESSAGES";

/**
 * BROADCAST_GET_MESSAGE is a prefix of BROADCAST_GET_MESSAGES.
 */
public static final String kReqTypeBroadcastGetMessage = "BROADCAST_GET_MESSAGE";

public static final String kReqTypeBroadcastCreateMessage = "BROADCAST_CREATE_MESSAGE";

public static final String kReqTypeBroadcastUpdateMessage = "BROADCAST_UPDATE_MESSAGE";

public static final String kReqTypeBroadcastDeleteMessage = "BROADCAST_DELETE_MESSAGE";

////////////////////////////////////////////////
// Management Client Licensing
////////////////////////////////////////////////

public static final String kReqTypeClientLicensingGetBaseCapability = "CLIENTLICENSING_GET_BASECAPABILITY";

/**
 * Client licensing values begin with CLIENTLICENSING_. CLIENTLICENSING_GET_SESSION is a prefix of
 * CLIENTLICENSING_GET_SESSIONS.
 */
public static final String kReqTypeClientLicensingGetCapabilities = "CLIENTLICENSING_GET_CAPABILITIES";

/**
 * CHECKOUT and CHECKIN share CHECK and differ only in the last syllable.
 */
public static final String kReqTypeClientLicensingCheckout = "CLIENTLICENSING_CHECKOUT";

public static final String kReqTypeClientLicensingCheckin = "CLIENTLICENSING_CHECKIN";

public static final String kReqTypeClientLicensingGetStatus = "CLIENTLICENSING_GET_STATUS";

public static final String kReqTypeClientLicensingGetSessions = "CLIENTLICENSING_GET_SESSIONS";

public static final String kReqTypeClientLicensingGetSession = "CLIENTLICENSING_GET_SESSION";

public static final String kReqTypeClientLicensingUpdateSession = "CLIENTLICENSING_UPDATE_SESSION";

///////////////////////////////////////////////
// Management Metrics
//////////////////////////////////////////////

public static final String kReqTypeMetricsGetJobCountInterval = "METRICS_GET_JOBCOUNTINTERVAL";

/**
 * Metrics values begin with METRICS_GET_JOB, which they share.
 */
public static final String kReqTypeMetricsGetJobAvg = "METRICS_GET_JOBAVG";

///////////////////////////////////////////////
// Management ConfigCtrl (Cloud)
//////////////////////////////////////////////

public static final String kReqTypeConfigCtrlGetJobRules = "CONFIGCTRL_GET_JOBRULES";

/**
 * CONFIGCTRL_GET_JOBRULE is a prefix of CONFIGCTRL_GET_JOBRULES. CONFIGCTRL_UPDATE_JOBRULE is a
 * prefix of the _ORDERID and _ISENABLED variants.
 */
public static final String kReqTypeConfigCtrlGetJobRule = "CONFIGCTRL_GET_JOBRULE";

public static final String kReqTypeConfigCtrlCreateJobRule = "CONFIGCTRL_CREATE_JOBRULE";

public static final String kReqTypeConfigCtrlUpdateJobRule = "CONFIGCTRL_UPDATE_JOBRULE";

public static final String kReqTypeConfigCtrlDeleteJobRule = "CONFIGCTRL_DELETE_JOBRULE";

/**
 * The order update relates to the XML attribute kXmlJobRoutingRule_OrderID, orderid.
 */
public static final String kReqTypeConfigCtrlUpdateJobRuleOrderId = "CONFIGCTRL_UPDATE_JOBRULE_ORDERID";

public static final String kReqTypeConfigCtrlUpdateJobRuleIsEnabled = "CONFIGCTRL_UPDATE_JOBRULE_ISENABLED";

public static final String kReqTypeConfigCtrlGetEngineRules = "CONFIGCTRL_GET_ENGINERULES";

/**
 * CONFIGCTRL_GET_ENGINERULE is a prefix of CONFIGCTRL_GET_ENGINERULES and
 * CONFIGCTRL_GET_ENGINERULEPROPS. The create and delete values nest the same way with
 * ENGINERULEPROP.
 */
public static final String kReqTypeConfigCtrlGetEngineRule = "CONFIGCTRL_GET_ENGINERULE";

public static final String kReqTypeConfigCtrlCreateEngineRule = "CONFIGCTRL_CREATE_ENGINERULE";

public static final String kReqTypeConfigCtrlUpdateEngineRule = "CONFIGCTRL_UPDATE_ENGINERULE";

public static final String kReqTypeConfigCtrlDeleteEngineRule = "CONFIGCTRL_DELETE_ENGINERULE";

public static final String kReqTypeConfigCtrlUpdateEngineRuleIsEnabled = "CONFIGCTRL_UPDATE_ENGINERULE_ISENABLED";

public static final String kReqTypeConfigCtrlGetEngineRuleProps = "CONFIGCTRL_GET_ENGINERULEPROPS";

public static final String kReqTypeConfigCtrlCreateEngineRuleProp = "CONFIGCTRL_CREATE_ENGINERULEPROP";

public static final String kReqTypeConfigCtrlDeleteEngineRuleProp = "CONFIGCTRL_DELETE_ENGINERULEPROP";

///////////////////////////////////////////////
// Management Package
//////////////////////////////////////////////

public static final String kReqTypeRegisterUploadedPackage = "PACKAGE_REGISTER_UPLOADED";

/**
 * Package request types begin with PACKAGE_. PACKAGE_GET_PACKAGE repeats the word PACKAGE.
 */
public static final String kReqTypeGetPackage = "PACKAGE_GET_PACKAGE";

public static final String kReqTypeRemovePackage = "PACKAGE_REMOVE_PACKAGE";

// Used in POST Message
public static final String kReqKeyPackageObject = "packageObject";

// Keys used in XML document to represent Object
public static final String kXmlPackage_Element = "PACKAGE";

/**
 * The package attribute texts are lowercase except publisherUid and lastUpdated.
 * kXmlPackage_Updated holds lastUpdated, a different text from its name.
 */
public static final String kXmlPackage_Id = "id";

public static final String kXmlPackage_Uid = "uid";

public static final String kXmlPackage_PublisherUid = "publisherUid";

public static final String kXmlPackage_Name = "name";

public static final String kXmlPackage_Version = "version";

public static final String kXmlPackage_Path = "path";

public static final String kXmlPackage_Size = "size";

public static final String kXmlPackage_Created = "created";

public static final String kXmlPackage_Updated = "lastUpdated";

////////////////////////////////////////////////
// Management DataCollection
////////////////////////////////////////////////

public static final String kReqTypeConfigSendUsageData = "DATA_COLLECTION_SEND_USAGE_DATA";

/**
 * Data collection request types begin with DATA_COLLECTION_.
 */
public static final String kReqTypeConfigCollectUsageData = "DATA_COLLECTION_COLLECT_USAGE_DATA";

public static final String kReqTypeConfigInitializeUsageData = "DATA_COLLECTION_INIT_USAGE_DATA";

public static final String kReqTypeConfigGetUsageStatisticsID = "DATA_COLLECTION_GET_USAGE_STATISTICS_ID";

public static final String kReqTypeConfigUpdateUsageDataConfigIsEnabled = "DATA_COLLECTION_UPDATE_CONFIG_IS_ENABLED";

/**
 * The usage statistics ID attribute is the bare word id, the same text as kXmlPackage_Id and
 * kXmlIdentity_ID.
 */
public static final String kXmlUsageStatisticsID = "id";

/**
 * isEnabled is camelCase; the XML attribute kXmlVersionControl_IsEnabled is isenabled, which
 * differs only in case.
 */
public static final String kReqKeyUsageDataConfigIsEnabled = "isEnabled";

//////////////////////////////////////////////////////////////////////////
// COMMON KEYS USED IN THE REQUEST
//////////////////////////////////////////////////////////////////////////

public static final String kReqKeyValueDelimeter = "=";

// Credential keys
public static final String kReqKeyUserID = "userID";

/**
 * userID ends in uppercase ID, while the XML attribute kXmlToken_UserID is userid.
 */
public static final String kReqKeyUserPassword = "userPassword";

/**
 * userToken is a prefix of every user token key, such as userTokenName, userTokenIsEnabled and
 * userTokenLimit.
 */
public static final String kReqKeyUserToken = "userToken";

public static final String kReqKeyDelegatedUserIdentity = "delegatedUserIdentity";

// Client key
public static final String kReqKeyClientAddress = "clientAddress";

// SSO key
public static final String kReqKeySsoAuthData = "ssoAuthData";

// System event key
public static final String kReqKeyLoginSysEvent = "loginSysEvent";

// Identity object key
public static final String kReqKeyIdentityObject = "identityObject";

// ClientID key
public static final String kReqKeyClientID = "clientID";

// Keyword key
public static final String kReqKeyKeyword = "keyword";

// Request key
public static final String kReqKeyRequest = "request";

/**
 * Key for specifying a previously submitted Job ID, which can be used to obtain its results
 */
public static final String kReqKeyJobID = "jobID";

/**
 * Key for restricting subsequent Job related calls to use a previously submitted Utility Engine request ID
 */
public static final String kReqKeyUtilityEngineRequestID = "utilityEngineRequestID";

/**
 * Key for limiting the maximum number of jobs returned in response to a query
 */
public static final String kReqKeyJobLimit = "jobLimit";

/**
 * Key for sorting jobs
 */
public static final String kReqKeyJobSort = "jobSort";

/**
 * Key for specifying a set of job IDs, which can be used to obtain their results
 */
public static final String kReqKeyJobIDs = "jobIDs";

/**
 * Key for deleting completed jobs older than "jobMaxAgeSeconds" seconds
 */
public static final String kReqKeyJobMaxAgeSeconds = "jobMaxAgeSeconds";

/**
 * Key for specifying the category
 */
public static final String kReqKeyJobCategory = "jobCategory";

/**
 * Key for exclude publish parameters
 */
public static final String kReqKeyJobExcludePubParams = "jobExcludePubParams";

/**
 * Key for getting jobs from specific statuses, workspaces, and services.
 * Note: Comma-separate the types (e.g. statuses, workspaces, services) to have jobs returned from specific types.
 *       Use exclamation combined with types to have jobs excluded from specific types.
 * 1. There are eleven job status types: All, Scheduled, Enqueued, Submitting, Started, Running, Success, Error, Canceled, Queued, Dummy.
 * 2. There are many different workspace types; query the uploaded workspaces to get a full list.
 * 3. There are eleven service types: All, Download, Notification, Generate, Replicate, Export, Upload, Transform, Core, Dummy, Utility.
 */
public static final String kReqKeyJobFilter = "jobFilter";

/**
 * Key for getting jobs that were aborted due to a given abort reason (Utility engine is sending the reason)
 */
public static final String kReqKeyJobAbortReason = "jobAbortReason";

/**
 * Maximum wait time for sending a job to an available engine
 */
public static final String kReqKeyJobWaitDuration = "jobWaitDuration";

/**
 * Key for specifying maximum allowed cap of engine to queue notify requests (0 = disabled)
 */
public static final String kReqKeyEngineMaxQueuedNotifyRequests = "engineMaxQueuedNotifyRequests";

/**
 * Key for specifying a text message (e.g., description of a post operation)
 */
public static final String kReqKeyDescription = "description";

/**
 * Key for specifying submitted job priority (critical, high, normal, low, event) - default is normal
 */
public static final String kReqKeyPriority = "priority";

/**
 * Key for specifying a description identifying the host submitting the request.
 * Used during "Notify Event Message" requests (TAG).
 */
public static final String kReqKeyRequesterHost = "requesterHost";

/**
 * Key specifying the job result port of the system. Used during "Notify Event Message" requests (TAG).
 */
public static final String kReqKeyRequesterResultPort = "requesterResultPort";

/**
 * Key for having a job to be processed to fetch the job results and return in message response.
 */
public static final String kReqKeyReturnJobResult = "returnJobResult";

/**
 * Key for submitting a notification message
 */
public static final String kReqKeyNotificationMsg = "notificationMsg";

/**
 * Key specifying an optional job tag.  Used during "Notify Event Message" requests.
 */
public static final String kReqKeyTag = "tag";

/*
 * Key specifying the job time to live in the queue.  Used during "Notify Event Message" requests.
 */
public static final String kReqKeyTTL = "ttl";

/*
 * Key specifying the job time to complete.  Used during "Notify Event Message" requests.
 */
public static final String kReqKeyTTC = "ttc";

/*
 * Key specifying the job routing thread count (maximum number of queue nodes created).
 * Used during "Notify Event Message" requests.
 */
public static final String kReqKeyRTC = "rtc";

/*
 * Key specifying to include per-session log (FME_DEBUG=EXTRA) abs path location to fetch as a emailed attachment with the job results.
 * Note: do not have a value unless there is a need for it. The current value is EXTRA.
 */
public static final String kReqKeyLogDebug = "FME_DEBUG";

/**
 * Its key, kReqKeyLogDebug, is the only request key here written in uppercase with an underscore;
 * the other keys are camel or lower case.
 */
public static final String kReqKeyLogDebugValue = "EXTRA";

/**
 * Key for specifying whether or not repositories should be retrieved after performing ntlm/kerberos authentication
 */
public static final String kReqKeyEnableFilter = "enableFilter";

/**
 * Key for performing service related request
 */
public static final String kReqKeyServiceName = "serviceName";

/**
 * Key for updating service property (i.e. ENABLED, WORKSPACES_ALLOWED, CUSTOM_FORMATS_ALLOWED, etc.)
 */
public static final String kReqKeyServiceProperties = "serviceProperties";

/**
 * Key for adding service (i.e. service name)
 */
public static final String kReqKeyServiceObject = "serviceObject";

/**
 * Key for performing repository related request
 */
public static final String kReqKeyRepositoryName = "repositoryName";

/**
 * Key for adding repository (i.e. in Repository.class toXML/fromXML)
 */
public static final String kReqKeyRepositoryObject = "repositoryObject";

/**
 * Item type is workspace or customformat or customtransformer
 */
public static final String kReqKeyItemType = "itemType";

/**
 * Item name
 */
public static final String kReqKeyItemName = "itemName";

/**
 * for checking CRC of a man item file during execution
 */
public static final String kReqKeyItemFileCRCCheckingEnabled = "itemFileCRCCheckingEnabled";

/**
 * Get resource name from the item
 */
public static final String kReqKeyResourceName = "resourceName";

/**
 * for checking CRC of resource file (item) during execution
 */
public static final String kReqKeyResourceFileCRCCheckingEnabled = "resourceFileCRCCheckingEnabled";

/**
 * Get only workspace item
 */
public static final String kReqKeyWorkspaceName = "workspaceName";

/**
 * Get only custom format item
 */
public static final String kReqKeyCustomFormatName = "customFormatName";

/**
 * Get only custom transformer item
 */
public static final String kReqKeyCustomTransformerName = "customTransformerName";

/**
 * Get only template item
 */
public static final String kReqKeyTemplateName = "templateName";

/**
 * Key for adding workspace via XML with custom format (i.e. in Workspace.class toXML/fromXML)
 * Key for updating generator service property (i.e. DISABLED, READ_FEATURES_BEHAVIOUR, etc.)
 */
public static final String kReqKeyWorkspaceID = "workspaceID";

/**
 * Key for updating reader service property (i.e. DISABLED, PREVIEW, PREVIEW_METRICS, etc.)
 */
public static final String kReqKeyFeatureTypeID = "featureTypeID";

/**
 * Key for updating FSServer service property (i.e. ENABLE, PASSWORD, DISABLE_CACHING, etc.)
 */
public static final String kReqKeyDatasetID = "datasetID";

/**
 * Key for updating the property of a service (i.e. service for web utility)
 */
public static final String kReqKeyServiceID = "serviceID";

/**
 * Key for updating workspace property via XML (i.e. in Propert Accessor CDATA)
 */
public static final String kReqKeyPropertyAccessorObject = "propertyAccessorObject";

/**
 * Key for uploading and overwriting files if it exists
 */
public static final String kReqKeyFileLength = "fileLength=";

/**
 * Like kReqKeyFileLength, this value already ends in an equals sign, so appending a number gives
 * fileCRC=12345 directly. Adding kReqKeyValueDelimeter as well would give fileCRC==12345.
 */
public static final String kReqKeyFileCRC = "fileCRC=";

/**
 * Key for checking the file CRC and not overwriting a file with no changes of CRC
 */
public static final String kReqKeyLogFileCRCCheckingEnabled = "logFileCRCCheckingEnabled";

/**
 * Key for deleting log files greater than the age
 */
public static final String kReqKeyFileMaxAgeSeconds = "fileMaxAgeSeconds";

/**
 * Key for wanting a job to be paused
 */
public static final String kReqKeyPause = "pause";

/**
 * Key for indicating the mode/protocol to return the datasets
 */
public static final String kReqKeyResultMode = "resultMode";

/**
 * Key for submitting additional relevant keywords to collect for console results
 */
public static final String kReqKeyResultDatasetKeywords = "resultDatasetKeywords";

/**
 * Key for submitting a comma-separated list of relevant dataset paths to return results
 */
public static final String kReqKeyDatasetPaths = "datasetPaths";

/**
 * Key for specifying a token expiration
 */
public static final String kReqKeyExpiry = "expiry";

/**
 * Key for specifying a CONTENT_TYPE to a TM_NOTIFY_JOB_FINISHED request
 */
public static final String kReqKeyContentType = "contentType";

/**
 * Key for specifying the job routing tag object
 */
public static final String kReqKeyTagObject = "tagObject";

/**
 * Key for specifying the job routing tag name
 */
public static final String kReqKeyTagName = "tagName";

/**
 * Key for removing a stream tag (allowing the value by default)
 */
public static final String kReqKeyCanRemoveStreamTag = "canRemoveStreamTag";

/**
 * Key for assigning all repositories and engines to the default tag.
 */
public static final String kReqKeyAssignRepoEngineToDefaultTag = "assignRepoEngineToDefaultTag";

/**
 * Key for specifying for an engine assigned exclusively to a tag
 */
public static final String kReqKeyEngineName = "engineName";

/**
 * Key for getting mig job by id
 */
public static final String kReqKeyMigJobID = "migJobID";

/**
 * Key for specifying list of mig job IDs
 */
public static final String kReqKeyMigJobIDs = "migJobIDs";

/**
 * Key for passing queue node object
 */
public static final String kReqKeyQueueNodeObject = "queueNode";

/**
 * Key for specifying queue node object
 */
public static final String kReqKeyQueueNodeName = "queueName";

/**
 * Key for specifying a owner ID
 */
public static final String kReqKeyOwnerId = "ownerId";

/**
 * Key for uniquely identifying what type of object submitted the JOB_REQUEST message
 * workspace, schedule, etc.
 */
public static final String kReqKeySourceType = "sourceType";

/**
 * Key for specifying the ID of the source type that submitted the JOB_REQUEST message
 */
public static final String kReqKeySourceID = "sourceID";

/**
 * Key for specifying a runtime user name
 */
public static final String kReqKeyRuntimeUserName = "runtimeUserName";

/**
 * Key for specifying a runtime user ID
 */
public static final String kReqKeyRuntimeUserID = "runtimeUserID";

/**
 * Key for specifying the thumbnail
 */
public static final String kReqKeyItemThumbnail = "thumbnail";

/**
 * Key for presetting overriding variable substitution to return a null substitution object.
 */
public static final String kReqKeyNullable = "nullable";

/**
 * Key for specifying the remote engine context assigned to tag
 */
public static final String kReqKeyRemoteEngineContext = "remoteEngineContext";

// Used by both SERVER_SESSION_INIT request and SERVER_SESSION_INIT response
public static final String kPropServerSessionInit_Identity = "IDENTITY";

/**
 * SECURITY_ENABLED differs from kXmlServerSessionInit_SecurityEnabled, security_enabled, only in
 * letter case. equals treats them as different, and equalsIgnoreCase as the same.
 */
public static final String kPropServerSessionInit_SecurityEnabled = "SECURITY_ENABLED";

/**
 * SECURITY_PUBPARM and security_pubparm likewise differ only in case.
 */
public static final String kPropServerSessionInit_SecurityPubParm = "SECURITY_PUBPARM";

// Used by SERVER_SESSION_INIT response
public static final String kXmlServerSessionInit_SecurityEnabled = "security_enabled";

/**
 * The lowercase response texts pair with the uppercase property names above them.
 */
public static final String kXmlServerSessionInit_SecurityPubParm = "security_pubparm";

// Used by GET related requests
public static final String kReqValueAll = "All";

/**
 * Enabled and Disabled are mixed case. kReqKeyAutomationEnabled is enabled, which differs from
 * Enabled only in the first letter.
 */
public static final String kReqValueEnabled = "Enabled";

public static final String kReqValueDisabled = "Disabled";

/////////////////////////////////////////////////////////////
// Response value strings
/////////////////////////////////////////////////////////////

public static final String kResponseIsFalse = "false";

/**
 * true and false are exactly what Boolean.toString returns. Boolean.parseBoolean reads true in any
 * letter case as true and every other text, ERROR included, as false.
 */
public static final String kResponseIsTrue = "true";

/**
 * ERROR and SUCCESS are uppercase, while the boolean texts are lowercase and ready_to_transfer is
 * lowercase with underscores.
 */
public static final String kResponseIsError = "ERROR";

/**
 * Each error prefix ends in a colon and a space. This one is 22 characters long, so substring(22)
 * of "Authentication Error: bad credentials" leaves "bad credentials".
 */
public static final String kResponseAuthenticationErrorPrefix = "Authentication Error: ";

/**
 * Authorization Error: is 21 characters. It shares only Auth with the authentication prefix, so
 * startsWith("Auth") matches both.
 */
public static final String kResponseAuthorizationErrorPrefix = "Authorization Error: ";

/**
 * Communication Error: is also 21 characters.
 */
public static final String kResponseCommunicationErrorPrefix = "Communication Error: ";

/**
 * Passive Core Request Error: is 28 characters.
 */
public static final String kResponsePassiveCoreRequestErrorPrefix = "Passive Core Request Error: ";

/**
 * Password Expired Error: is 24 characters. It and the next prefix both begin with "Password ", so
 * checks must compare the full prefix.
 */
public static final String kResponsePasswordExpiredErrorPrefix = "Password Expired Error: ";

/**
 * Password Change Needed Error: is 30 characters.
 */
public static final String kResponsePasswordChangeNeededErrorPrefix = "Password Change Needed Error: ";

public static final String kResponseIsSuccess = "SUCCESS";

/**
 * ready_to_transfer is the only response marker written in lowercase with underscores.
 */
public static final String kResponseReadyToTransfer = "ready_to_transfer";

///////////////////////////////////////////////////////////////
// Returned ADMIN XML_DOCUMENT Tag/Attribute/Identifier Strings
///////////////////////////////////////////////////////////////
public static final String kXmlService_Element = "SERVICE";

/**
 * The SERVICE attributes use is_ with an underscore for is_enabled and the registration flags, but
 * isshareable is fused. Each must be copied exactly.
 */
public static final String kXmlService_ID = "service_id";

public static final String kXmlService_Name = "name";

public static final String kXmlService_DisplayName = "display_name";

public static final String kXmlService_Description = "description";

public static final String kXmlService_IsEnabled = "is_enabled";

public static final String kXmlService_IsWorkspaceRegistrationAllowed = "is_workspace_reg_allowed";

public static final String kXmlService_IsCustomFormatRegistrationAllowed = "is_customformat_reg_allowed";

public static final String kXmlService_IsCustomTransformRegistrationAllowed = "is_customtransform_reg_allowed";

public static final String kXmlService_URLPattern = "url_pattern";

public static final String kXmlService_IsTemplateRegistrationAllowed = "is_template_reg_allowed";

public static final String kXmlService_Owner = "owner";

public static final String kXmlService_OwnerID = "ownerid";

public static final String kXmlService_IsShareable = "isshareable";

/**
 * SERVICE_SUMMARY reuses the name and display_name texts of the SERVICE element.
 */
public static final String kXmlServiceSummary_Element = "SERVICE_SUMMARY";

public static final String kXmlServiceSummary_Name = "name";

public static final String kXmlServiceSummary_DisplayName = "display_name";

/**
 * ITEM attributes are mostly lowercase fused words, such as lastsavedate and priorguids. The run
 * metrics from totalElapsedTime to totalRuns are camelCase.
 */
public static final String kXmlItem_Element = "ITEM";

public static final String kXmlItem_RepositoryName = "repository_name";

public static final String kXmlItem_Name = "name";

public static final String kXmlItem_Title = "title";

public static final String kXmlItem_Description = "description";

public static final String kXmlItem_FileSize = "filesize";

public static final String kXmlItem_Category = "category";

public static final String kXmlItem_Requirements = "requirements";

public static final String kXmlItem_RequirementsKeyword = "requirementskeyword";

public static final String kXmlItem_Usage = "usage";

public static final String kXmlItem_History = "history";

public static final String kXmlItem_LastSaveDate = "lastsavedate";

public static final String kXmlItem_LastSaveBuild = "lastsavebuild";

public static final String kXmlItem_BuildNumber = "buildnumber";

public static final String kXmlItem_LegalTermsConditions = "legaltermsconditions";

public static final String kXmlItem_Version = "version";

public static final String kXmlItem_Guid = "guid";

public static final String kXmlItem_PriorGuids = "priorguids";

public static final String kXmlItem_IsDeprecated = "isdeprecated";

public static final String kXmlItem_UserName = "username";

public static final String kXmlItem_LastSaveUserID = "lastsaveuserid";

public static final String kXmlItem_LastPublishDate = "lastpublishdate";

/**
 * These camelCase metric texts match the kXmlTransformationTaskConfig_ constants one for one.
 */
public static final String kXmlItem_TotalElapsedTime = "totalElapsedTime";

public static final String kXmlItem_TotalCpuTime = "totalCpuTime";

public static final String kXmlItem_TotalPeakMemUsage = "totalPeakMemUsage";

public static final String kXmlItem_AvgElapsedTime = "avgElapsedTime";

public static final String kXmlItem_AvgCpuTime = "avgCpuTime";

public static final String kXmlItem_AvgPeakMemUsage = "avgPeakMemUsage";

public static final String kXmlItem_TotalRuns = "totalRuns";

public static final String kXmlItem_FavoriteDate = "favoritedate";

/**
 * WORKSPACE_SUMMARY carries is_enabled, the same text as kXmlWorkspace_IsEnabled.
 */
public static final String kXmlWorkspaceSummary_Element = "WORKSPACE_SUMMARY";

public static final String kXmlWorkspaceSummary_IsEnabled = "is_enabled";

public static final String kXmlWorkspaceService_Element = "WORKSPACE_SERVICE";

/**
 * ATTRIBUTE is also the text of kXmlPropAttribute_Element, so an element named ATTRIBUTE is
 * identified by where it sits in the document.
 */
public static final String kXmlAttribute_Element = "ATTRIBUTE";

public static final String kXmlAttribute_Decimals = "decimals";

public static final String kXmlAttribute_FMEType = "fme_type";

public static final String kXmlAttribute_Width = "width";

public static final String kXmlAttribute_Name = "name";

/**
 * DATASET attributes include dataset_id and is_source; name is shared with many elements.
 */
public static final String kXmlDataset_Element = "DATASET";

public static final String kXmlDataset_ID = "dataset_id";

public static final String kXmlDataset_Format = "format";

public static final String kXmlDataset_Location = "location";

public static final String kXmlDataset_Name = "name";

public static final String kXmlDataset_IsSource = "is_source";

/**
 * FEATURE_TYPE uses feature_type_id in snake case.
 */
public static final String kXmlFeatureType_Element = "FEATURE_TYPE";

public static final String kXmlFeatureType_ID = "feature_type_id";

public static final String kXmlFeatureType_Name = "name";

public static final String kXmlFeatureType_Description = "description";

/**
 * PARAMETER attributes are snake case: default_val, param_type, options_type, is_optional,
 * gui_line.
 */
public static final String kXmlParameter_Element = "PARAMETER";

public static final String kXmlParameter_Name = "name";

public static final String kXmlParameter_Description = "description";

public static final String kXmlParameter_DefaultVal = "default_val";

public static final String kXmlParameter_ParamType = "param_type";

public static final String kXmlParameter_OptionsType = "options_type";

public static final String kXmlParameter_Options = "options";

public static final String kXmlParameter_IsOptional = "is_optional";

public static final String kXmlParameter_GuiLine = "gui_line";

/**
 * DEFAULT is the only option type value without a _CONFIG ending.
 */
public static final String kParameterOptionTypeValue_Default = "DEFAULT";

public static final String kParameterOptionTypeValue_SingleChoiceConfig = "SINGLECHOICE_CONFIG";

public static final String kParameterOptionTypeValue_MultiChoiceConfig = "MULTICHOICE_CONFIG";

public static final String kParameterOptionTypeValue_FileFilterConfig = "FILEFILTER_CONFIG";

public static final String kParameterOptionTypeValue_OAUTHConfig = "OAUTH_CONFIG";

/**
 * DBNAMEDCONNECTION_CONFIG ends with NAMEDCONNECTION_CONFIG, the next value, so endsWith or
 * contains on the shorter text matches both.
 */
public static final String kParameterOptionTypeValue_DBNamedConnectionConfig = "DBNAMEDCONNECTION_CONFIG";

public static final String kParameterOptionTypeValue_NamedConnectionConfig = "NAMEDCONNECTION_CONFIG";

public static final String kParameterOptionTypeValue_UrlConfig = "URL_CONFIG";

public static final String kParameterOptionTypeValue_MultiDirectoryConfig = "MULTIDIRECTORY_CONFIG";

public static final String kParameterOptionTypeValue_DynamicSelectConfig = "DYNAMICSELECT_CONFIG";

public static final String kParameterOptionTypeValue_GuiLineTableConfig = "GUILINETABLE_CONFIG";

public static final String kParameterOptionTypeValue_JsonConfig = "JSON_CONFIG";

/**
 * QUOTED_SINGLECHOICE_CONFIG contains SINGLECHOICE_CONFIG, so only exact comparison separates
 * them.
 */
public static final String kParameterOptionTypeValue_QuotedSingleChoiceConfig = "QUOTED_SINGLECHOICE_CONFIG";

public static final String kParameterOptionTypeValue_WebFileConfig = "WEBFILE_CONFIG";

public static final String kParameterOptionTypeValue_EncodingConfig = "ENCODING_CONFIG";

public static final String kParameterOptionTypeValue_NewAttrConfig = "NEW_ATTR_CONFIG";

public static final String kParameterOptionTypeValue_AttrListConfig = "ATTRLIST_CONFIG";

/**
 * PROJCOORDSYS_CONFIG and CSMAPCOORDSYS_CONFIG both end in COORDSYS_CONFIG.
 */
public static final String kParameterOptionTypeValue_ProjCoordsysConfig = "PROJCOORDSYS_CONFIG";

public static final String kParameterOptionTypeValue_CSMapCoordsysConfig = "CSMAPCOORDSYS_CONFIG";

public static final String kParameterOptionTypeValue_GeometryPickConfig = "GEOMETRYPICK_CONFIG";

public static final String kParameterOptionTypeValue_ColorConfig = "COLOR_CONFIG";

public static final String kParameterOptionTypeValue_SqlConfig = "SQL_CONFIG";

public static final String kParameterOptionTypeValue_RegExpOrStringConfig = "REGEXP_OR_STRING_CONFIG";

/**
 * LOOKUP_CHOICE and LOOKUP_LISTBOX share the LOOKUP_ prefix.
 */
public static final String kParameterType_LookupChoice = "LOOKUP_CHOICE";

public static final String kParameterType_LookupListBox = "LOOKUP_LISTBOX";

/**
 * CONNECTION carries name, type, family and usage. usage has the same text as kXmlItem_Usage.
 */
public static final String kXmlConnection_Element = "CONNECTION";

public static final String kXmlConnection_Name = "name";

public static final String kXmlConnection_Type = "type";

public static final String kXmlConnection_Family = "family";

public static final String kXmlConnection_Usage = "usage";

public static final String kXmlPropAccessor_Element = "PROPERTY_ACCESSOR";

/**
 * PROPERTY is also the text of kXmlXFormResult_PropElement, and both use name and value
 * attributes.
 */
public static final String kXmlPropMgr_Element = "PROPERTY";

public static final String kXmlPropMgr_Category = "category";

public static final String kXmlPropMgr_Name = "name";

public static final String kXmlPropMgr_Value = "value";

/**
 * ATTRIBUTES is ATTRIBUTE plus an S, so the singular is a prefix of the plural.
 */
public static final String kXmlPropAttributes_Element = "ATTRIBUTES";

public static final String kXmlPropAttribute_Element = "ATTRIBUTE";

public static final String kXmlPropAttribute_Name = "name";

public static final String kXmlPropAttribute_Value = "value";

/**
 * The workspace element text is WORKSPACE_DEFINITIONS, not WORKSPACE.
 */
public static final String kXmlWorkspace_Element = "WORKSPACE_DEFINITIONS";

public static final String kXmlWorkspace_ID = "workspace_id";

public static final String kXmlWorkspace_IsEnabled = "is_enabled";

public static final String kXmlCustomFormat_Element = "CUSTOMFORMAT";

public static final String kXmlCustomTransformer_Element = "CUSTOMTRANSFORMER";

public static final String kXmlTemplate_Element = "TEMPLATE";

/**
 * RESOURCE uses filesize, the same text as kXmlItem_FileSize.
 */
public static final String kXmlResource_Element = "RESOURCE";

public static final String kXmlResource_Name = "name";

public static final String kXmlResource_Description = "description";

public static final String kXmlResource_FileSize = "filesize";

/**
 * REPOSITORY has the same owner, ownerid and isshareable texts as several other owned elements.
 */
public static final String kXmlRepository_Element = "REPOSITORY";

public static final String kXmlRepository_Name = "name";

public static final String kXmlRepository_Description = "description";

public static final String kXmlRepository_Owner = "owner";

public static final String kXmlRepository_OwnerID = "ownerid";

public static final String kXmlRepository_IsShareable = "isshareable";

/**
 * JOBROUTERTAG nests ASSIGNEDREPOSITORIES over ASSIGNEDREPOSITORY and ASSIGNEDENGINES over
 * ASSIGNEDENGINE. ASSIGNEDENGINE is a prefix of its plural, while ASSIGNEDREPOSITORY is not.
 */
public static final String kXmlJobRouterTag_Element = "JOBROUTERTAG";

public static final String kXmlJobRouterTag_Name = "name";

public static final String kXmlJobRouterTag_Description = "description";

public static final String kXmlJobRouterTag_IsDefault = "isdefault";

public static final String kXmlJobRouterTag_Priority = "priority";

public static final String kXmlJobRouterTag_Type = "type";

public static final String kXmlJobRouterTag_AssignedRepositoriesElement = "ASSIGNEDREPOSITORIES";

public static final String kXmlJobRouterTag_AssignedRepositoryElement = "ASSIGNEDREPOSITORY";

public static final String kXmlJobRouterTag_RepositoryName = "repository";

public static final String kXmlJobRouterTag_AssignedEnginesElement = "ASSIGNEDENGINES";

public static final String kXmlJobRouterTag_AssignedEngineElement = "ASSIGNEDENGINE";

public static final String kXmlJobRouterTag_EngineName = "engine";

/**
 * No element constant is declared for routing rules; only their attribute texts are: name, type,
 * queue, rule, orderid, enabled.
 */
public static final String kXmlJobRoutingRule_Name = "name";

public static final String kXmlJobRoutingRule_Type = "type";

public static final String kXmlJobRoutingRule_Queue = "queue";

public static final String kXmlJobRoutingRule_Rule = "rule";

public static final String kXmlJobRoutingRule_OrderID = "orderid";

public static final String kXmlJobRoutingRule_Enabled = "enabled";

/**
 * Engine assign rules use the same name, type, rule and enabled texts as routing rules.
 */
public static final String kXmlEngineAssignRule_Name = "name";

public static final String kXmlEngineAssignRule_Type = "type";

public static final String kXmlEngineAssignRule_Rule = "rule";

public static final String kXmlEngineAssignRule_Enabled = "enabled";

public static final String kXmlActivePeriod_Element = "ACTIVEPERIOD";

public static final String kXmlActivePeriod_ID = "id";

public static final String kXmlActivePeriod_Name = "name";

public static final String kXmlActivePeriod_Description = "description";

/**
 * ACTIVEPERIOD splits dates and times into startdate, enddate, starttime and endtime. The trigger
 * attributes reuse starttime and endtime.
 */
public static final String kXmlActivePeriod_StartDate = "startdate";

public static final String kXmlActivePeriod_EndDate = "enddate";

public static final String kXmlActivePeriod_StartTime = "starttime";

public static final String kXmlActivePeriod_EndTime = "endtime";

public static final String kXmlActivePeriod_Recurrence = "recurrence";

///////////////////////////////////////////////////////////////
// Returned TRANSFORM XML_DOCUMENT Tag/Attribute/Identifier Strings
///////////////////////////////////////////////////////////////
public static final String kXmlRequest_Parameter = "-XML_PARAMETER";  // used by -XML_PARAMETER/SOURCE/KEY/VALUE

public static final String kXmlRequest_TransformationRequest = "TRANSFORMATION_REQUEST";   // used by a TRANSFORMATION_REQUEST XML Document

/**
 * The same text is held by kXmlXFormRequest_PublishedParameter_Element.
 */
public static final String  kXmlRequest_PublishedParameter = "PUBLISHED_PARAMETER";  // used by a TRANSFORMATION_REQUEST
// used by -XML_PARAMETER/SOURCE/PUBLISHED_PARAMETER or -XML_PARAMETER/DESTINATION/PUBLISHED_PARAMETER


public static final String kXmlRequest_DeploymentParameter  = "DEPLOYMENT_PARAMETER";  // used by a TRANSFORMATION_REQUEST
// used by -XML_PARAMETER/DIRECTIVE/NAME/VALUE  of DEPLOYMENT_PARAMETER
// Given a series of key/value pairs, where the values may be substituted into the FFS if the
// appropriate keywords are present.
// (NAME, VALUE)
// No prefix


public static final String  kXmlRequest_FMEDirective = "FME_DIRECTIVE";  // used by a TRANSFORMATION_REQUEST
// used by -XML_PARAMETER/DIRECTIVE/NAME/VALUE  of FME_DIRECTIVE
// Given a series of key/value pairs to be sent to a workspace as FME directives.
// (NAME, VALUE)
// Prefix is -


public static final String  kXmlRequest_AttributeName = "name"; //used by a TRANSFORMATION_REQUEST
// used by -XML_PARAMETER/DIRECTIVE/NAME_of either FME_DIRECTIVE or DEPLOYMENT_PARAMETER


public static final String  kPublishedParameterPrefix = "--";  // prefix needed to append to the SOURCE/KEY/VALUE or DESTINATION/KEY/VALUE
// for kXmlRequest_PublishedParameter

public static final String  kFMEDirectivePrefix = "-";   // prefix needed for kXmlRequest_FMEDirective

// TransformationRequest ends with three ways
// Need to indicate -XML_PARAMETER as well
public static final String kXMLTransformationRequestEndTag1 = "</TRANSFORMATION_REQUEST>";

/**
 * This empty-element form and the one after differ only by the space before the slash-angle
 * ending, so an exact text search needs both. A closing tag, the first form, is the third way a
 * request can end.
 */
public static final String kXMLTransformationRequestEndTag2 = "<TRANSFORMATION_REQUEST/>";

public static final String kXMLTransformationRequestEndTag3 = "<TRANSFORMATION_REQUEST />";

// New keys for new API
public static final String kXmlXFormRequest_Element = "TRANSFORMATION_REQUEST";

/**
 * subsection and workspacepath are lowercase fused attribute texts of the request element.
 */
public static final String kXmlXFormRequest_Subsection = "subsection";

public static final String kXmlXFormRequest_WorkspacePath = "workspacepath";

public static final String kXmlXFormRequest_PublishedParameter_Element = "PUBLISHED_PARAMETER";

public static final String kXmlXFormRequest_DeploymentParameter_Element = "DEPLOYMENT_PARAMETER";

public static final String kXmlXFormRequest_FMEDirective_Element = "FME_DIRECTIVE";

/**
 * TM_DIRECTIVE and NM_DIRECTIVE differ only in their first two letters.
 */
public static final String kXmlXFormRequest_TMDirective_Element = "TM_DIRECTIVE";

public static final String kXmlXFormRequest_NMDirective_Element = "NM_DIRECTIVE";

public static final String kXmlXFormRequest_Name = "name";

public static final String kXmlXFormRequest_Value = "value";

//////////////////////////////////////////////////////////////////////////////////
// TRANSFORMATION RESULT
//////////////////////////////////////////////////////////////////////////////////

public static final String kXmlJob_Element = "JOB";

/**
 * JOB attributes are snake case, such as job_id and the date_ fields, except elapsedTime, cpuTime
 * and peakMemUsage, which are camelCase.
 */
public static final String kXmlJob_ID = "job_id";

public static final String kXmlJob_DateDelivered = "date_delivered";

public static final String kXmlJob_DateFinished = "date_finished";

public static final String kXmlJob_DateQueued = "date_queued";

public static final String kXmlJob_DateStarted = "date_started";

public static final String kXmlJob_DateSubmitted = "date_submitted";

/**
 * date_requested_run begins with date_ like the other date attributes.
 */
public static final String kXmlJob_DateRequestedRun = "date_requested_run";

public static final String kXmlJob_Description = "description";

public static final String kXmlJob_JobStatus = "job_status";

public static final String kXmlJob_FMEEngineName = "fmeengine_name";

public static final String kXmlJob_FMEEngineHost = "fmeengine_host";

public static final String kXmlJob_FMEEngineMgrHost = "fmeenginemgr_host";

public static final String kXmlJob_UserName = "username";

public static final String kXmlJob_RuntimeUserName = "runtime_username";

public static final String kXmlJob_RuntimeUserID = "runtime_user_id";

public static final String kXmlJob_RepositoryName = "repository_name";

public static final String kXmlJob_WorkspaceName = "workspace_name";

public static final String kXmlJob_SourceType = "source_type";

public static final String kXmlJob_SourceID = "source_id";

public static final String kXmlJob_SourceName = "source_name";

public static final String kXmlJob_ElapsedTime = "elapsedTime";

public static final String kXmlJob_CPUTime = "cpuTime";

public static final String kXmlJob_PeakMemUsage = "peakMemUsage";

/**
 * num_lines, num_warnings and num_errors share num_.
 */
public static final String kXmlJob_NumLines = "num_lines";

public static final String kXmlJob_NumWarnings = "num_warnings";

public static final String  kXmlJob_NumErrors = "num_errors";

public static final String kXmlXFormResult_Element = "TRANSFORMATION_RESULT";

/**
 * The result element nests PROPERTY with name and value attributes.
 */
public static final String kXmlXFormResult_PropElement = "PROPERTY";

public static final String kXmlXFormResult_PropName = "name";

public static final String kXmlXFormResult_PropValue = "value";

public static final String kXmlFMEEngine_Element = "FMEENGINE";

/**
 * These attributes mix snake case (current_job_id) with camel case inside words (engMgrNode_name).
 */
public static final String kXmlFMEEngine_CurrentJobID = "current_job_id";

public static final String kXmlFMEEngine_EngineMgrNodeName = "engMgrNode_name";

public static final String kXmlFMEEngine_FMEHostName = "fmehost_name";

public static final String kXmlFMEEngine_FMEInstanceName = "fmeinstance_name";

public static final String kXmlFMEEngine_FMEPlatform = "fme_platform";

public static final String kXmlFMEEngine_FMEBuildNumber = "fmebuild_number";

/**
 * tx_port is the transaction port attribute text.
 */
public static final String kXmlFMEEngine_TransactionPort = "tx_port";

public static final String kXmlFMEEngine_ResultSuccessCount = "result_success_count";

public static final String kXmlFMEEngine_ResultFailureCount = "result_failure_count";

public static final String kXmlFMEEngine_MaxTransactionResultSuccess = "max_tx_result_success";

public static final String kXmlFMEEngine_MaxTransactionResultFailure = "max_tx_result_failure";

public static final String kXmlFMEEngine_FMEEngineType = "engine_type";

/**
 * QUEUES over QUEUE with attribute queue, STREAMS over STREAM with stream, and REGPROPS over
 * REGPROP with regprop: each list uses a plural element, a singular element and a lowercase
 * attribute.
 */
public static final String kXmlFMEEngine_QueuesElement = "QUEUES";

public static final String kXmlFMEEngine_QueueElement = "QUEUE";

public static final String kXmlFMEEngine_QueueName = "queue";

public static final String kXmlFMEEngine_StreamsElement = "STREAMS";

public static final String kXmlFMEEngine_StreamElement = "STREAM";

public static final String kXmlFMEEngine_StreamName = "stream";

public static final String kXmlFMEEngine_RegistrationPropsElement = "REGPROPS";

public static final String kXmlFMEEngine_RegistrationPropElement = "REGPROP";

public static final String kXmlFMEEngine_RegistrationPropName = "regprop";

/**
 * IDENTITY is also the text of kPropServerSessionInit_Identity.
 */
public static final String kXmlIdentity_Element = "IDENTITY";

public static final String kXmlIdentity_ID = "id";

/**
 * ROLES over ROLE here; USERACCOUNT and APPRESOURCE use ASSIGNEDROLES over ROLE instead.
 */
public static final String kXmlIdentity_RolesElement = "ROLES";

public static final String kXmlIdentity_RoleElement = "ROLE";

public static final String kXmlIdentity_Name = "name";

public static final String kXmlIdentity_Token = "token";

public static final String kXmlIdentity_AccountID = "account_id";

/**
 * is_authenticated and account_id are snake case.
 */
public static final String kXmlIdentity_IsAuthenticated = "is_authenticated";

/**
 * SSO_IDENTITY carries state and auth_data; the request key kReqKeySsoAuthData is ssoAuthData.
 */
public static final String kXmlSsoIdentity_Element = "SSO_IDENTITY";

public static final String kXmlSsoIdentity_State = "state";

public static final String kXmlSsoIdentity_AuthData = "auth_data";

public static final String kXmlUserAccount_Element = "USERACCOUNT";

public static final String kXmlUserAccount_ID = "id";

public static final String kXmlUserAccount_UserName = "username";

/**
 * userpassword has the same text as kXmlPasswordHistory_UserPassword.
 */
public static final String kXmlUserAccount_UserPassword = "userpassword";

public static final String kXmlUserAccount_Uid = "uid";

public static final String kXmlUserAccount_Version = "version";

public static final String kXmlUserAccount_FullName = "fullname";

public static final String kXmlUserAccount_Email = "email";

public static final String kXmlUserAccount_UserPasswordModified = "userpasswordmodified";

public static final String kXmlUserAccount_UserPasswordModifiedDate = "userpasswordmodifieddate";

/**
 * The password flags use is_ with an underscore: is_passwordexpired, is_passwordchangeneeded.
 */
public static final String kXmlUserAccount_IsPasswordExpired = "is_passwordexpired";

public static final String kXmlUserAccount_IsPasswordChangeNeeded = "is_passwordchangeneeded";

public static final String kXmlUserAccount_IsEnabled = "is_enabled";

public static final String kXmlUserAccount_IsSharingEnabled = "is_sharingenabled";

public static final String kXmlUserAccount_Type = "type";

public static final String kXmlUserAccount_AssignedRolesElement = "ASSIGNEDROLES";

public static final String kXmlUserAccount_RoleElement = "ROLE";

public static final String kXmlUserAccount_RoleName = "name";

public static final String kXmlUserRole_Element = "USERROLE";

public static final String kXmlUserRole_ID = "id";

public static final String kXmlUserRole_Name = "name";

public static final String kXmlUserRole_AssignedUserAccountsElement = "ASSIGNEDUSERACCOUNTS";

/**
 * USERACCOUNT inside USERROLE has the same text as kXmlUserAccount_Element, so its meaning depends
 * on its parent element.
 */
public static final String kXmlUserRole_UserAccountElement = "USERACCOUNT";

public static final String kXmlUserRole_UserAccountName = "name";

public static final String kXmlUserRole_Type = "type";

/**
 * isinternal is fused, unlike the is_ flags of USERACCOUNT.
 */
public static final String kXmlUserRole_IsInternal = "isinternal";

public static final String kXmlApplicationResource_Element = "APPRESOURCE";

public static final String kXmlApplicationResource_Name = "name";

public static final String kXmlApplicationResource_DisplayName = "displayname";

public static final String kXmlApplicationResource_ClientID = "clientid";

public static final String kXmlApplicationResource_Category = "category";

public static final String kXmlApplicationResource_Owner = "owner";

public static final String kXmlApplicationResource_OwnerID = "ownerid";

/**
 * ASSIGNEDROLES is shared by USERACCOUNT, APPRESOURCE and CATEGORY.
 */
public static final String kXmlApplicationResource_AssignedRolesElement = "ASSIGNEDROLES";

public static final String kXmlApplicationResource_RoleElement = "ROLE";

public static final String kXmlApplicationResource_RoleName = "name";

/**
 * ASSIGNEDPERMISSIONS over PERMISSION also appears under CATEGORY.
 */
public static final String kXmlApplicationResource_AssignedPermissionsElement = "ASSIGNEDPERMISSIONS";

public static final String kXmlApplicationResource_PermissionElement = "PERMISSION";

public static final String kXmlApplicationResource_PermissionName = "name";

/**
 * LOGFILEINFO carries a single size attribute, the same text as kXmlFileInfo_Size.
 */
public static final String kXmlLogFileInfo_Element = "LOGFILEINFO";

public static final String kXmlLogFileInfo_Size = "size";

public static final String kXmlUserToken_Element = "USERTOKEN";

/**
 * The token attribute constants begin with kXmlToken_, although the element is USERTOKEN.
 */
public static final String kXmlToken_ID = "tokenid";

public static final String kXmlToken_User = "user";

public static final String kXmlToken_UserID = "userid";

public static final String kXmlToken_Token = "token";

public static final String kXmlToken_ClientAddress = "clientaddress";

/**
 * expirationtimeout and expirationdate share expiration.
 */
public static final String kXmlToken_ExpirationTimeout = "expirationtimeout";

public static final String kXmlToken_FirstTokenDate = "firsttokendate";

public static final String kXmlToken_LastTokenDate = "lasttokendate";

public static final String kXmlToken_ExpirationDate = "expirationdate";

/**
 * is_restricted and is_enabled use is_ with an underscore.
 */
public static final String kXmlToken_IsRestricted = "is_restricted";

public static final String kXmlToken_IsEnabled = "is_enabled";

public static final String kXmlToken_Name = "name";

public static final String kXmlToken_Description = "description";

public static final String kXmlToken_Type = "type";

/**
 * TASK uses taskid, while the request key kReqKeyScheduleTaskID is taskID.
 */
public static final String kXmlTask_Element = "TASK";

public static final String kXmlTask_ID = "taskid";

public static final String kXmlTask_IsEnabled = "is_enabled";

public static final String kXmlTask_UserName = "username";

public static final String kXmlTask_LastSaveUserID = "lastsaveuserid";

public static final String kXmlTask_LastUpdatedDate = "lastupdateddate";

public static final String kXmlTask_Owner = "owner";

public static final String kXmlTask_OwnerID = "ownerid";

public static final String kXmlTask_IsShareable = "isshareable";

/**
 * isskipifjobrunning and kConfSkipIfJobIsRunning, SKIP_IF_JOB_IS_RUNNING, differ in case,
 * underscores and the word IS.
 */
public static final String kXmlTask_SkipIfJobRunning = "isskipifjobrunning";

public static final String kXmlTask_Name = "name";

public static final String kXmlTask_Category = "category";

/**
 * The task config attributes have no element constant and reuse category, name and description.
 */
public static final String kXmlTaskConfig_Category = "category";

public static final String kXmlTaskConfig_Name = "name";

public static final String kXmlTaskConfig_Description = "description";

public static final String kXmlTransformationTaskConfig_Element = "TRANSFORMATIONTASKCONFIG";

/**
 * These metric texts match the ITEM metric attributes exactly.
 */
public static final String kXmlTransformationTaskConfig_AvgElapsedTime = "avgElapsedTime";

public static final String kXmlTransformationTaskConfig_AvgCpuTime = "avgCpuTime";

public static final String kXmlTransformationTaskConfig_AvgPeakMemUsage = "avgPeakMemUsage";

public static final String kXmlTransformationTaskConfig_TotalRuns = "totalRuns";

public static final String kXmlTransformationTaskConfig_TotalElapsedTime = "totalElapsedTime";

public static final String kXmlTransformationTaskConfig_TotalCpuTime = "totalCpuTime";

public static final String kXmlTransformationTaskConfig_TotalPeakMemUsage = "totalPeakMemUsage";

/**
 * NOTIFICATIONTASKCONFIG declares no attributes of its own here.
 */
public static final String kXmlNotificationTaskConfig_Element = "NOTIFICATIONTASKCONFIG";

public static final String kXmlTrigger_StartTime = "starttime";

public static final String kXmlTrigger_EndTime = "endtime";

public static final String kXmlTrigger_Type = "type";

/**
 * DATEINTERVALTRIGGER carries intervalunit and repeatinterval; CRONTRIGGER carries cronexpression.
 */
public static final String kXmlDateIntervalTrigger_Element = "DATEINTERVALTRIGGER";

public static final String kXmlDateIntervalTrigger_IntervalUnit = "intervalunit";

public static final String kXmlDateIntervalTrigger_RepeatInterval = "repeatinterval";

public static final String kXmlCronTrigger_Element = "CRONTRIGGER";

public static final String kXmlCronTrigger_CronExpression = "cronexpression";

public static final String kXmlCategory_Element = "CATEGORY";

public static final String kXmlCategory_Name = "name";

public static final String  kXmlCategory_DisplayName = "dislayName";

/**
 * AVAILABLE_CATEGORY_PERMISSIONS and AVAILABLE_RESOURCE_PERMISSIONS share AVAILABLE_ and
 * _PERMISSIONS.
 */
public static final String kXmlCategory_AvailableCategoryPermissionsElement = "AVAILABLE_CATEGORY_PERMISSIONS";

public static final String kXmlCategory_AvailableResourcePermissionsElement = "AVAILABLE_RESOURCE_PERMISSIONS";

public static final String kXmlCategory_AssignedRolesElement = "ASSIGNEDROLES";

public static final String kXmlCategory_AssignedPermissionsElement = "ASSIGNEDPERMISSIONS";

public static final String kXmlPermission_Element = "PERMISSION";

public static final String kXmlPermission_Name = "name";

public static final String kXmlPermission_DisplayName = "dislayName";

/**
 * TOPIC carries is_enabled with an underscore and isshareable without one.
 */
public static final String kXmlTopic_Element = "TOPIC";

public static final String kXmlTopic_Name = "name";

public static final String kXmlTopic_Description = "description";

public static final String kXmlTopic_IsEnabled = "is_enabled";

public static final String kXmlTopic_Owner = "owner";

public static final String kXmlTopic_OwnerID = "ownerid";

public static final String kXmlTopic_IsShareable = "isshareable";

public static final String kXmlSubscriber_Element = "SUBSCRIBER";

public static final String kXmlSubscriber_Name = "name";

public static final String kXmlSubscriber_DisplayName = "display_name";

/**
 * The subscription element text is CONFIGURATION, in line with the CONFIG request values for
 * subscriptions.
 */
public static final String kXmlSubscription_Element = "CONFIGURATION";

public static final String kXmlSubscription_Name = "name";

public static final String kXmlSubscription_SubscriberName = "subscriber_name";

public static final String kXmlSubscription_Owner = "owner";

public static final String kXmlSubscription_OwnerID = "ownerid";

public static final String kXmlSubscription_IsShareable = "isshareable";

/**
 * ASSIGNEDTOPICS, SUCCESSTOPICS and FAILURETOPICS each wrap a singular element of the same word.
 * The PUBLISHERCONFIG element reuses all six texts.
 */
public static final String kXmlSubscription_AssignedTopicsElement = "ASSIGNEDTOPICS";

public static final String kXmlSubscription_AssignedTopicElement = "ASSIGNEDTOPIC";

public static final String kXmlSubscription_TopicName = "topic";

public static final String kXmlSubscription_SuccessTopicsElement = "SUCCESSTOPICS";

public static final String kXmlSubscription_SuccessTopicElement = "SUCCESSTOPIC";

public static final String kXmlSubscription_FailureTopicsElement = "FAILURETOPICS";

public static final String kXmlSubscription_FailureTopicElement = "FAILURETOPIC";

public static final String kXmlPublisher_Element = "PUBLISHER";

public static final String kXmlPublisher_Name = "name";

public static final String kXmlPublisher_DisplayName = "display_name";

/**
 * The publication element text is PUBLISHERCONFIG, matching the request values.
 */
public static final String kXmlPublication_Element = "PUBLISHERCONFIG";

public static final String kXmlPublication_Name = "name";

public static final String kXmlPublication_PublisherName = "publisher_name";

public static final String kXmlPublication_Owner = "owner";

public static final String kXmlPublication_OwnerID = "ownerid";

public static final String kXmlPublication_IsShareable = "isshareable";

public static final String kXmlPublication_AssignedTopicsElement = "ASSIGNEDTOPICS";

public static final String kXmlPublication_AssignedTopicElement = "ASSIGNEDTOPIC";

public static final String kXmlPublication_TopicName = "topic";

public static final String kXmlPublication_SuccessTopicsElement = "SUCCESSTOPICS";

public static final String kXmlPublication_SuccessTopicElement = "SUCCESSTOPIC";

public static final String kXmlPublication_FailureTopicsElement = "FAILURETOPICS";

public static final String kXmlPublication_FailureTopicElement = "FAILURETOPIC";

/**
 * SHAREDRESOURCE attributes are lowercase fused words: displayname, ismigratable, isupdatable.
 */
public static final String kXmlSharedResource_Element = "SHAREDRESOURCE";

public static final String kXmlSharedResource_Name = "name";

public static final String kXmlSharedResource_DisplayName = "displayname";

public static final String kXmlSharedResource_Description = "description";

public static final String kXmlSharedResource_IsMigratable = "ismigratable";

public static final String kXmlSharedResource_Type = "type";

public static final String kXmlSharedResource_Owner = "owner";

public static final String kXmlSharedResource_OwnerID = "ownerid";

public static final String kXmlSharedResource_IsShareable = "isshareable";

public static final String kXmlSharedResource_IsUpdatable = "isupdatable";

public static final String kXmlSharedResourceType_Element = "SHAREDRESOURCETYPE";

public static final String kXmlSharedResourceType_Name = "name";

public static final String kXmlSharedResourceType_Description = "description";

public static final String kXmlSharedResourceUrlParam_Element = "SHAREDRESOURCEURLPARAM";

/**
 * FILEINFO carries filetype, size and date.
 */
public static final String kXmlFileInfo_Element = "FILEINFO";

public static final String kXmlFileInfo_FileType = "filetype";

public static final String kXmlFileInfo_Size = "size";

public static final String kXmlFileInfo_Date = "date";

/**
 * PATH uses abspath, while kXmlFileSystemInfo_AbsPath is absPath; the two differ in case.
 */
public static final String kXmlPath_Element = "PATH";

public static final String kXmlPath_Name = "name";

public static final String kXmlPath_DirPath = "dirpath";

public static final String kXmlPath_AbsPath = "abspath";

/**
 * CONFIGURATIONFILTER pairs with the request key configurationFilter.
 */
public static final String  kXmlConfigurationFilter_Element = "CONFIGURATIONFILTER";

public static final String  kXmlConfigurationFilter_Name = "name";

public static final String kXml_Element = "CLEANUP_CONFIG"; // This is an overall element containing all other elements

/**
 * watchInterval and taskInterval are camelCase.
 */
public static final String kXml_WatchInterval = "watchInterval";

public static final String kXml_TaskInterval = "taskInterval";

/**
 * Each warning attribute has a critical twin that differs only in its first word:
 * NotificationTopic, MinDiskSizeGigabyte, MinDiskSizePercent, Op.
 */
public static final String kXml_WarningNotificationTopic = "warningNotificationTopic";

public static final String kXml_WarningMinDiskSizeGigabyte = "warningMinDiskSizeGigabyte";

public static final String kXml_WarningMinDiskSizePercent = "warningMinDiskSizePercent";

public static final String kXml_WarningOp = "warningOp";

public static final String kXml_CriticalNotificationTopic = "criticalNotificationTopic";

public static final String kXml_CriticalMinDiskSizeGigabyte = "criticalMinDiskSizeGigabyte";

public static final String kXml_CriticalMinDiskSizePercent = "criticalMinDiskSizePercent";

public static final String kXml_CriticalOp = "criticalOp";

/**
 * The cleanup task attributes use is_enabled with an underscore.
 */
public static final String  kXmlCleanupTask_Category = "category";

public static final String  kXmlCleanupTask_Name = "name";

public static final String  kXmlCleanupTask_Description = "description";

public static final String  kXmlCleanupTask_IsEnabled = "is_enabled";

/**
 * Each cleanup task element ends in TASK; the age attributes are maxFileAge, maxJobAge,
 * maxExpiredTokenAge, maxExpiredClientSessionAge, maxSystemEventAge and maxAge.
 */
public static final String  kXmlArchiveFileTask_Element = "ARCHIVEFILETASK";  // This is a different element

public static final String  kXmlArchiveFileTask_CompressFiles = "compressFiles";

public static final String  kXmlArchiveFileTask_FileFilter = "fileFilter";

public static final String  kXmlArchiveFileTask_MaxFileAge = "maxFileAge";

public static final String  kXmlArchiveJobHistoryTask_Element = "ARCHIVEJOBHISTORYTASK"; // This is a different element

/**
 * compressFiles is shared by the archive file and archive job history tasks.
 */
public static final String  kXmlArchiveJobHistoryTask_CompressFiles = "compressFiles";

public static final String  kXmlArchiveJobHistoryTask_MaxJobAge = "maxJobAge";

public static final String  kXmlDeleteFileTask_Element = "DELETEFILETASK";  // This is a different element

/**
 * srcLocator is camelCase with an abbreviated src.
 */
public static final String  kXmlDeleteFileTask_SourceLocator = "srcLocator";

public static final String  kXmlDeleteFileTask_FileFilter = "fileFilter";

public static final String  kXmlDeleteFileTask_MaxFileAge = "maxFileAge";

public static final String  kXmlDeleteJobHistoryTask_Element = "DELETEJOBHISTORYTASK";  // This is a different element

public static final String  kXmlDeleteJobHistoryTask_MaxJobAge = "maxJobAge";

public static final String  kXmlDeleteExpiredTokenTask_Element = "DELETEEXPIREDTOKENTASK";  // This is a different element

public static final String  kXmlDeleteExpiredTokenTask_MaxExpiredTokenAge = "maxExpiredTokenAge";

public static final String  kXmlDeleteExpiredClientSessionTask_Element = "DELETEEXPIREDCLIENTSESSIONTASK";  // This is a different element

public static final String  kXmlDeleteExpiredClientSessionTask_MaxExpiredClientSessionAge = "maxExpiredClientSessionAge";

public static final String  kXmlDeleteSystemEventTask_Element = "DELETESYSTEMEVENTTASK";  // This is a different element

/**
 * Counted in days, unlike kReqKeySystemEventMaxAgeSeconds, which counts seconds: 30 here matches
 * 30 × 86400 = 2592000 there.
 */
public static final String  kXmlDeleteSystemEventTask_MaxSystemEventAge = "maxSystemEventAge"; // period length in days

public static final String  kXmlDeleteAutomationLogsTask_Element = "DELETEAUTOMATIONLOGSTASK";  // This is a different element

public static final String  kXmlDeleteAutomationLogsTask_MaxAge = "maxAge"; // period length in days

/**
 * CLEANUPLOCATION_SOURCE and CLEANUPLOCATION_DEST share CLEANUPLOCATION_. The path attribute text
 * is locationName.
 */
public static final String  kXmlCleanupLocation_Source_Element = "CLEANUPLOCATION_SOURCE";

public static final String  kXmlCleanupLocation_Dest_Element = "CLEANUPLOCATION_DEST";

public static final String  kXmlCleanupLocation_FullPath = "locationName";

/**
 * absPath, totalSpace, freeSpace and usableSpace are camelCase.
 */
public static final String  kXmlFileSystemInfo_AbsPath = "absPath";

public static final String  kXmlFileSystemInfo_TotalSpace = "totalSpace";

public static final String  kXmlFileSystemInfo_FreeSpace = "freeSpace";

public static final String  kXmlFileSystemInfo_UsableSpace = "usableSpace";

/**
 * PROJECT attributes are lowercase fused words except lastSaveDate. kXmlItem_LastSaveDate is
 * lastsavedate, which differs from it only in case.
 */
public static final String kXmlProject_Element = "PROJECT";

public static final String kXmlProject_ID = "projectid";

public static final String kXmlProject_Name = "name";

public static final String kXmlProject_Uid = "uid";

public static final String kXmlProject_HubPublisherUid = "hubpublisheruid";

public static final String kXmlProject_Description = "description";

public static final String kXmlProject_Readme = "readme";

public static final String kXmlProject_Version = "version";

public static final String kXmlProject_LastSaveDate = "lastSaveDate";

public static final String kXmlProject_UserName = "username";

public static final String kXmlProject_UserID = "userid";

public static final String kXmlProject_Owner = "owner";

public static final String kXmlProject_OwnerID = "ownerid";

public static final String kXmlProject_IsShareable = "isshareable";

public static final String kXmlProject_HasIcon = "hasicon";

/**
 * PROJECTITEM is also the text of kXmlProjectDependency_ItemElement, with the same itemtype,
 * itemscope and itemname attributes.
 */
public static final String kXmlProject_ItemElement = "PROJECTITEM";

public static final String kXmlProject_ItemType = "itemtype";

public static final String kXmlProject_ItemScope = "itemscope";

public static final String kXmlProject_ItemName = "itemname";

public static final String kXmlProject_ItemLegacyName = "itemlegacyname";

public static final String kXmlProjectDependency_ItemElement = "PROJECTITEM";

public static final String kXmlProjectDependency_ItemType = "itemtype";

public static final String kXmlProjectDependency_ItemScope = "itemscope";

public static final String kXmlProjectDependency_ItemName = "itemname";

public static final String kXmlProjectStatus_Element = "PROJECTSTATUS";

/**
 * isSuccess and isDeleted are camelCase.
 */
public static final String kXmlProjectStatus_IsSuccess = "isSuccess";

public static final String kXmlProjectStatusMessage_Element = "PROJECTSTATUSMESSAGE";

public static final String kXmlProjectStatusMessage_Message = "message";

public static final String kXmlProjectDeleteResult_Element = "PROJECTDELETERESULT";

public static final String kXmlProjectDeleteResult_IsDeleted = "isDeleted";

/**
 * VERSIONCONTROL carries remoteurl, remotetoken and isenabled.
 */
public static final String kXmlVersionControl_Element = "VERSIONCONTROL";

public static final String kXmlVersionControl_RemoteUrl = "remoteurl";

public static final String kXmlVersionControl_RemoteToken = "remotetoken";

public static final String kXmlVersionControl_IsEnabled = "isenabled";

/**
 * COMMIT carries message, sha, time, userid, username and itemname.
 */
public static final String kXmlCommit_Element = "COMMIT";

public static final String kXmlCommit_Message = "message";

public static final String kXmlCommit_Sha = "sha";

public static final String kXmlCommit_Time = "time";

public static final String kXmlCommit_UserId = "userid";

public static final String kXmlCommit_Username = "username";

public static final String kXmlCommit_ItemName = "itemname";

/**
 * Each generic container has an element, an element named with _ENTRY appended, and value; the
 * string map adds key. The container name is a prefix of its entry name.
 */
public static final String kXmlStringMap_Element = "STRINGMAP";

public static final String kXmlStringMap_Entry_Element = "STRINGMAP_ENTRY";

public static final String kXmlStringMap_Key = "key";

public static final String kXmlStringMap_Value = "value";

public static final String kXmlStringList_Element = "STRINGLIST";

public static final String kXmlStringList_Entry_Element = "STRINGLIST_ENTRY";

public static final String kXmlStringList_Value = "value";

public static final String kXmlUUIDList_Element = "UUIDLIST";

public static final String kXmlUUIDList_Entry_Element = "UUIDLIST_ENTRY";

public static final String kXmlUUIDList_Value = "value";

public static final String kXmlLongList_Element = "LONGLIST";

public static final String kXmlLongList_Entry_Element = "LONGLIST_ENTRY";

public static final String kXmlLongList_Value = "value";

/**
 * PASSWORDRESET carries isenabled, publicurl and emailsubject.
 */
public static final String kXmlPasswordReset_Element = "PASSWORDRESET";

public static final String kXmlPasswordReset_IsEnabled = "isenabled";

public static final String kXmlPasswordReset_PublicUrl = "publicurl";

public static final String kXmlPasswordReset_EmailSubject = "emailsubject";

/**
 * Equal to kXmlRepository_Element, REPOSITORY, although one is a submit key and the other an XML
 * element.
 */
public static final String  kConfRepository = "REPOSITORY";  // Used for SUBMIT_REQUEST keys
// "Destination Repository"
// key/value pair for
// SUBMIT_REQUEST message

public static final String  kConfWorkspace = "WORKSPACE";  // Used for SUBMIT_REQUEST keys
// "Workspace to run"
// key/value pair for
// SUBMIT_REQUEST message

public static final String kConfSourceDatasetPubParam = "PUBLISHED_READER_OVERRIDE";  // Used for SUBMIT_REQUEST keys
// Used to overwrite source dataset
// key/value pair for
// SUBMIT_REQUEST message

public static final String kConfDestDatasetPubParam = "PUBLISHED_WRITER_FOR_NOTIFICATION";  // Used for SUBMIT_REQUEST keys
// Used to overwrite destination  dataset used by
// Notification engine
// key/value pair for
// SUBMIT_REQUEST message

public static final String  kConfSkipIfJobIsRunning = "SKIP_IF_JOB_IS_RUNNING";  // Used for SUBMIT_REQUEST keys
// skip_if_job_is_running=true/false
// key/value pair for
// SUBMIT_REQUEST message

public static final String  kXmlPasswordRule_Element = "PASSWORDRULE";

/**
 * The password rule attribute texts are uppercase with underscores, unlike the lowercase
 * attributes of most other elements.
 */
public static final String  kXmlPasswordRule_RestrictionEnabled = "RESTRICTION_ENABLED";

public static final String kXmlPasswordRule_PasswordRuleMinLength = "MIN_LENGTH";

public static final String kXmlPasswordRule_PasswordRuleUppercase = "UPPERCASE";

public static final String kXmlPasswordRule_PasswordRuleLowercase = "LOWERCASE";

public static final String kXmlPasswordRule_PasswordRuleSpecialCharOrNum = "SPECIAL_CHAR_OR_NUM";

public static final String kXmlPasswordRule_PasswordRuleCanContainUsername = "CAN_CONTAIN_USERNAME";

/**
 * PASSWORDREUSECHECK carries isenabled and numpasswordsineligibleforreuse.
 */
public static final String  kXmlPasswordReuseCheck_Element = "PASSWORDREUSECHECK";

public static final String  kXmlPasswordReuseCheck_IsEnabled = "isenabled";

public static final String  kXmlPasswordReuseCheck_NumPasswordsIneligibleForReuse = "numpasswordsineligibleforreuse";

// to return Server specific user UI configuration back
public static final String  kXmlUserUIConfig_UIConfig = "uiconfig";

/**
 * SYSTEMEMAIL declares only its element text here.
 */
public static final String  kXmlSystemEmail_Element = "SYSTEMEMAIL";

public static final String  kXmlHealthInfo_Element = "HEALTHINFO";

public static final String  kXmlHealthInfo_IsHealthy = "ishealthy";

public static final String  kXmlHealthInfo_Status = "status";

/**
 * The element texts NUMQUEUEDJOBS, NUMRUNNINGJOBS and the QUEUEDJOBS ones differ from the
 * attribute texts numqueuedjobs, numrunningjobs and so on only in case. XML names are
 * case-sensitive, so they stay distinct.
 */
public static final String kXmlJobMetrics_Element = "JOBMETRICS";

public static final String kXmlJobMetrics_NumCompletedJobs = "numcompletedjobs";

public static final String kXmlJobMetrics_NumRunningJobs = "numrunningjobs";

public static final String kXmlJobMetrics_NumQueuedJobs_Element = "NUMQUEUEDJOBS";

public static final String kXmlJobMetrics_NumRunningJobs_Element = "NUMRUNNINGJOBS";

public static final String kXmlJobMetrics_QueuedJobsTime_Element = "QUEUEDJOBSTIME";

public static final String kXmlJobMetrics_QueuedJobsTotalCPU_Element = "QUEUEDJOBSTOTALCPU";

public static final String kXmlJobMetrics_QueuedJobsTotalElapsedTime_Element = "QUEUEDJOBSTOTALELAPSEDTIME";

/**
 * queuename names the queue each metric element refers to.
 */
public static final String kXmlJobMetrics_QueueName = "queuename";

public static final String kXmlJobMetrics_NumQueuedJobs = "numqueuedjobs";

public static final String kXmlJobMetrics_QueuedJobsTime = "queuedjobstime";

public static final String kXmlJobMetrics_QueuedJobsTotalCPU = "queuedjobstotalcpu";

public static final String kXmlJobMetrics_QueuedJobsTotalElapsedTime = "queuedjobstotalelapsedtime";

public static final String kXmlServerApp_Element = "SERVERAPP";

public static final String kXmlServerApp_ID = "id";

public static final String kXmlServerApp_Name = "name";

public static final String kXmlServerApp_Description = "description";

public static final String kXmlServerApp_Repo = "repo";

public static final String kXmlServerApp_Workspace = "workspace";

public static final String kXmlServerApp_Service = "service";

/**
 * tokenID, token and tokenvalue are three separate texts that all begin with token.
 */
public static final String kXmlServerApp_TokenID = "tokenID";

public static final String kXmlServerApp_Token = "token";

public static final String kXmlServerApp_TokenValue = "tokenvalue";

public static final String kXmlServerApp_Expiration = "expiration";

public static final String kXmlServerApp_Enabled = "enabled";

public static final String kXmlServerApp_LastSaveDate = "lastsavedate";

public static final String kXmlServerApp_LastSaveUser = "lastsaveuser";

public static final String kXmlServerApp_LastSaveUserID = "lastsaveuserid";

public static final String kXmlServerApp_Owner = "owner";

public static final String kXmlServerApp_OwnerID = "ownerid";

public static final String kXmlServerApp_IsShareable = "isshareable";

/**
 * reqAuth, runImmediately and logDebug are camelCase amid lowercase fused attributes.
 */
public static final String kXmlServerApp_ReqAuth = "reqAuth";

public static final String kXmlServerApp_RunImmediately = "runImmediately";

public static final String kXmlServerApp_LogDebug = "logDebug";

public static final String kXmlServerApp_RoleElement = "ROLE";

public static final String kXmlServerApp_AuthRole = "authRole";

/**
 * APPSTYLING, APPSUITESTYLING and AUTOMATIONAPPSTYLING share one set of attribute constants, the
 * kXmlServerAppStyling_ ones.
 */
public static final String kXmlServerAppStyling_Element = "APPSTYLING";

public static final String kXmlServerAppSuiteStyling_Element = "APPSUITESTYLING";

public static final String kXmlServerAutomationAppStyling_Element = "AUTOMATIONAPPSTYLING";

public static final String kXmlServerAppStyling_BackgroundColor = "backgroundcolor";

public static final String kXmlServerAppStyling_BrowserTitle = "browsertitle";

public static final String kXmlServerAppStyling_FooterText = "footertext";

public static final String kXmlServerAppStyling_HasIcon = "hasicon";

public static final String kXmlServerAppStyling_HasHeadingImage = "hasheadingimage";

public static final String kXmlServerAppStyling_HasBannerImage = "hasbannerimage";

public static final String kXmlServerAppStyling_HasFooterImage = "hasfooterimage";

public static final String kXmlServerAppStyling_HasFooterBannerImage = "hasfooterbannerimage";

/**
 * APPPARAM uses showinapp and usedefaultvalue in lowercase, and its dynamicParameter attributes in
 * camelCase.
 */
public static final String kXmlServerAppParam_Element = "APPPARAM";

public static final String kXmlServerAppParam_Name = "name";

public static final String kXmlServerAppParam_Value = "value";

public static final String kXmlServerAppParam_ShowInApp = "showinapp";

public static final String kXmlServerAppParam_UseDefaultValue = "usedefaultvalue";

public static final String kXmlServerAppParam_DynamicParameterEnabled = "dynamicParameterEnabled";

public static final String kXmlServerAppParam_DynamicParameterDataSource = "dynamicParameterDataSource";

public static final String kXmlServerAppParam_DynamicParameterDataSourceOrigin = "dynamicParameterDataSourceOrigin";

/**
 * dynamicParametersEnabled has Parameters plural, while the APPPARAM attribute is
 * dynamicParameterEnabled.
 */
public static final String kXmlDynamicParametersConfig_Element = "DYNAMICPARAMSCONFIG";

public static final String kXmlDynamicParametersConfig_Enabled = "dynamicParametersEnabled";

public static final String kXmlDynamicParametersConfig_LoadQueryParameters = "loadQueryParameters";

public static final String kXmlDynamicParametersConfig_LoadParameterDefaults = "loadParameterDefaults";

public static final String kXmlDynamicParametersConfig_DataSource = "dataSource";

public static final String kXmlDynamicParametersConfig_DataSourceOrigin = "dataSourceOrigin";

/**
 * SERVERARAPP repeats the SERVERAPP attribute texts and adds geolocationAutoPopulateEnabled and
 * geolocationParameterName.
 */
public static final String kXmlServerARApp_Element = "SERVERARAPP";

public static final String kXmlServerARApp_ID = "id";

public static final String kXmlServerARApp_Name = "name";

public static final String kXmlServerARApp_Description = "description";

public static final String kXmlServerARApp_Repo = "repo";

public static final String kXmlServerARApp_Workspace = "workspace";

public static final String kXmlServerARApp_Service = "service";

public static final String kXmlServerARApp_TokenID = "tokenID";

public static final String kXmlServerARApp_Token = "token";

public static final String kXmlServerARApp_TokenValue = "tokenvalue";

public static final String kXmlServerARApp_Expiration = "expiration";

public static final String kXmlServerARApp_Enabled = "enabled";

public static final String kXmlServerARApp_LastSaveDate = "lastsavedate";

public static final String kXmlServerARApp_LastSaveUser = "lastsaveuser";

public static final String kXmlServerARApp_LastSaveUserID = "lastsaveuserid";

public static final String kXmlServerARApp_Owner = "owner";

public static final String kXmlServerARApp_OwnerID = "ownerid";

public static final String kXmlServerARApp_IsShareable = "isshareable";

public static final String kXmlServerARApp_ReqAuth = "reqAuth";

public static final String kXmlServerARApp_RunImmediately = "runImmediately";

public static final String kXmlServerARApp_GeolocationAutoPopulateEnabled = "geolocationAutoPopulateEnabled";

public static final String kXmlServerARApp_GeolocationParameterName = "geolocationParameterName";

public static final String kXmlServerARApp_RoleElement = "ROLE";

public static final String kXmlServerARApp_AuthRole = "authRole";

/**
 * ARAPPPARAM uses the same attribute texts as APPPARAM.
 */
public static final String kXmlServerARAppParam_Element = "ARAPPPARAM";

public static final String kXmlServerARAppParam_Name = "name";

public static final String kXmlServerARAppParam_Value = "value";

public static final String kXmlServerARAppParam_ShowInApp = "showinapp";

public static final String kXmlServerARAppParam_UseDefaultValue = "usedefaultvalue";

public static final String kXmlServerARAppParam_DynamicParameterEnabled = "dynamicParameterEnabled";

public static final String kXmlServerARAppParam_DynamicParameterDataSource = "dynamicParameterDataSource";

public static final String kXmlServerARAppParam_DynamicParameterDataSourceOrigin = "dynamicParameterDataSourceOrigin";

/**
 * SERVERAPPSUITE repeats the owner, share, reqAuth and role texts of SERVERAPP.
 */
public static final String kXmlServerAppSuite_Element = "SERVERAPPSUITE";

public static final String kXmlServerAppSuite_ID = "id";

public static final String kXmlServerAppSuite_Name = "name";

public static final String kXmlServerAppSuite_Description = "description";

public static final String kXmlServerAppSuite_LastSaveDate = "lastsavedate";

public static final String kXmlServerAppSuite_LastSaveUser = "lastsaveuser";

public static final String kXmlServerAppSuite_LastSaveUserID = "lastsaveuserid";

public static final String kXmlServerAppSuite_Owner = "owner";

public static final String kXmlServerAppSuite_OwnerID = "ownerid";

public static final String kXmlServerAppSuite_IsShareable = "isshareable";

public static final String kXmlServerAppSuite_ReqAuth = "reqAuth";

public static final String kXmlServerAppSuite_RoleElement = "ROLE";

public static final String kXmlServerAppSuite_AuthRole = "authRole";

/**
 * APPSUITELINK carries id, tooltip, label, link, type, hasimage and position.
 */
public static final String kXmlServerAppSuiteLink_Element = "APPSUITELINK";

public static final String kXmlServerAppSuiteLink_ID = "id";

public static final String kXmlServerAppSuiteLink_Tooltip = "tooltip";

public static final String kXmlServerAppSuiteLink_Label = "label";

public static final String kXmlServerAppSuiteLink_Link = "link";

public static final String kXmlServerAppSuiteLink_Type = "type";

public static final String kXmlServerAppSuiteLink_HasImage = "hasimage";

public static final String kXmlServerAppSuiteLink_Position = "position";

/**
 * SERVERAUTOMATIONAPP carries both enabled and automationenabled, and both automation and
 * automationid.
 */
public static final String kXmlServerAutomationApp_Element = "SERVERAUTOMATIONAPP";

public static final String kXmlServerAutomationApp_ID = "id";

public static final String kXmlServerAutomationApp_Name = "name";

public static final String kXmlServerAutomationApp_Automation = "automation";

public static final String kXmlServerAutomationApp_AutomationID = "automationid";

public static final String kXmlServerAutomationApp_TokenID = "tokenID";

public static final String kXmlServerAutomationApp_Token = "token";

public static final String kXmlServerAutomationApp_TokenValue = "tokenvalue";

public static final String kXmlServerAutomationApp_Expiration = "expiration";

public static final String kXmlServerAutomationApp_Enabled = "enabled";

public static final String kXmlServerAutomationApp_AutomationEnabled = "automationenabled";

public static final String kXmlServerAutomationApp_Description = "description";

public static final String kXmlServerAutomationApp_LastSaveDate = "lastsavedate";

public static final String kXmlServerAutomationApp_LastSaveUser = "lastsaveuser";

public static final String kXmlServerAutomationApp_LastSaveUserID = "lastsaveuserid";

public static final String kXmlServerAutomationApp_Owner = "owner";

public static final String kXmlServerAutomationApp_OwnerID = "ownerid";

public static final String kXmlServerAutomationApp_IsShareable = "isshareable";

public static final String kXmlServerAutomationApp_RunImmediately = "runImmediately";

public static final String kXmlServerAutomationApp_RoleElement = "ROLE";

public static final String kXmlServerAutomationApp_AuthRole = "authRole";

/**
 * AUTOMATIONAPPPARAM has only name, value, showinapp and usedefaultvalue, without the dynamic
 * parameter attributes.
 */
public static final String kXmlServerAutomationAppParam_Element = "AUTOMATIONAPPPARAM";

public static final String kXmlServerAutomationAppParam_Name = "name";

public static final String kXmlServerAutomationAppParam_Value = "value";

public static final String kXmlServerAutomationAppParam_ShowInApp = "showinapp";

public static final String kXmlServerAutomationAppParam_UseDefaultValue = "usedefaultvalue";

/**
 * IMAGEMETADATA carries width, height and type. width has the same text as kXmlAttribute_Width.
 */
public static final String kXmlImageMetadata_Element = "IMAGEMETADATA";

public static final String kXmlImageMetadata_Width = "width";

public static final String kXmlImageMetadata_Height = "height";

public static final String kXmlImageMetadata_Type = "type";

/**
 * PASSWORDHISTORY reuses userpassword, uid and version from USERACCOUNT and adds
 * userpasswordcreateddate.
 */
public static final String kXmlPasswordHistory_Element = "PASSWORDHISTORY";

public static final String kXmlPasswordHistory_UserPassword = "userpassword";

public static final String kXmlPasswordHistory_Uid = "uid";

public static final String kXmlPasswordHistory_UserPasswordCreatedDate = "userpasswordcreateddate";

public static final String kXmlPasswordHistory_Version = "version";

}
