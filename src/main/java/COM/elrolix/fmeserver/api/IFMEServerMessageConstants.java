/*
 * Defines, as compile-time constants, the strings and numbers shared by code that builds and reads
 * server messages: request type names, request keys, special values, response markers, and the
 * element and attribute names of the XML that describes server objects. There are no methods and
 * no state; every field is implicitly public, static and final, as interface fields are. All are
 * Strings except three ints: FILE_TRANSFER_CHUNK_SIZE, which is 128 * 1024 = 131072, and the two
 * API version values, both 1. javac copies constant values into each class that reads them, so a
 * changed value reaches a caller only after that caller is recompiled.
 */
package COM.elrolix.fmeserver.api;

/**
 * The Constants interface constants used in the API.
 */
public interface IFMEServerMessageConstants
{

  // Miscellaneous constants:

  /**
   * The token used to delimit messages on the wire
   */
  public static final String kMsgDelimiter = "\0";

  /**
   * This is the size of a file chunk transferred at a time to and from the
   * server.
   */
  public static final int FILE_TRANSFER_CHUNK_SIZE = 128 * 1024;

  /**
   * The format of a date used within the scheduler.
   */
  public static final String kFMESchedulerDateTimeFormat = "yyyy-MM-dd HH:mm:ss"; //$NON-NLS-1$

  /**
   * Prefix used for sending the version of the API to the server.
   */
  public static final String kAPIVersionPrefix = "APIVERSION="; //$NON-NLS-1$

  /**
   * The API version value.
   */
  public static final int kAPIVersion1Value = 1;

  /**
   * The latest API version value.
   */
  public static final int kAPIVersionLatestValue = kAPIVersion1Value;

  // Request constants:

  /**
   * The session related request type strings. These map to specific requests
   * under session.
   */
  public static final String kReqTypeServerSessionInit = "SERVER_SESSION_INIT"; //$NON-NLS-1$
  /**
   * These session request types belong with SERVER_SESSION_INIT, declared just above.
   * kReqTypeShutdown has the value "SHUTDOWN", which is also the value of
   * kReqTypeSubscriberShutdown and kReqTypePublisherShutdown. String.equals, or a switch on a
   * received type, therefore matches all three names equally. Once a message holds only the
   * string, nothing in it shows which of the three constants produced it.
   */
  public static final String kReqTypeGetMode = "GET_MODE"; //$NON-NLS-1$
  public static final String kReqTypeShutdown = "SHUTDOWN"; //$NON-NLS-1$
  public static final String kReqTypeServerSessionGetProperty = "SERVER_SESSION_GET_PROP"; //$NON-NLS-1$

  /**
   * Request keys are bare identifiers with no separator. The '=' comes from kReqKeyValueDelimeter,
   * so kReqKeyUserName + kReqKeyValueDelimeter + "abc" gives "username=abc". Keys are compared as
   * exact strings, so "username" here and kReqKeyUserAccountName ("userAccountName") further down
   * are unrelated keys, even though both names mention a user.
   */
  public static final String kReqKeyServerSessionPropName = "sessionPropName"; //$NON-NLS-1$
  /**
   * The value "username" is also used for the XML attributes kXmlItem_UserName, kXmlJob_UserName,
   * kXmlTask_UserName, kXmlUserAccount_UserName and kXmlProject_UserName. Equal strings say
   * nothing about which of these constants a piece of text came from.
   */
  public static final String kReqKeyUserName = "username"; //$NON-NLS-1$

  /**
   * The transformation related request type strings. These map to specific
   * requests under transformation.
   */
  public static final String kReqTypeJobRequest = "JOB_REQUEST"; //$NON-NLS-1$
  /**
   * Together with JOB_REQUEST, declared just above, these values have no common prefix. They
   * cannot be picked out by a startsWith test the way the TM_, REP_ or SEC_ families can, and have
   * to be compared whole.
   */
  public static final String kReqTypeGetJobResultString = "GET_JOB_RESULT_STRING"; //$NON-NLS-1$
  public static final String kReqTypeAbortJobRequest = "ABORT_JOB_REQUEST"; //$NON-NLS-1$

  /**
   * The job router related request type strings. These map to specific requests
   * for the job router.
   */
  public static final String kReqTypeGetCompletedJobs = "TM_GET_COMPLETED_JOBS"; //$NON-NLS-1$
  /**
   * Every value in the job router group starts with "TM_". That prefix is not unique to the group:
   * kXmlXFormRequest_TMDirective_Element, "TM_DIRECTIVE", starts with it too. A startsWith("TM_")
   * test on arbitrary text therefore also matches that XML element name. kReqTypeGetScheduledJobs
   * has the value "TM_SCHEDULED_JOBS", without the GET_ part that the other list requests carry.
   */
  public static final String kReqTypeGetQueuedJobs = "TM_GET_QUEUED_JOBS"; //$NON-NLS-1$
  public static final String kReqTypeGetRunningJobs = "TM_GET_RUNNING_JOBS"; //$NON-NLS-1$
  /**
   * Each _BYUSER value is its base value plus a suffix. For example, "TM_GET_COMPLETED_JOBS" +
   * "_BYUSER" = "TM_GET_COMPLETED_JOBS_BYUSER". Because the base is a prefix of the variant,
   * startsWith(base) is true for both, so only equals tells the two requests apart.
   */
  public static final String kReqTypeGetCompletedJobsByUser = "TM_GET_COMPLETED_JOBS_BYUSER"; //$NON-NLS-1$
  public static final String kReqTypeGetQueuedJobsByUser = "TM_GET_QUEUED_JOBS_BYUSER"; //$NON-NLS-1$
  public static final String kReqTypeGetRunningJobsByUser = "TM_GET_RUNNING_JOBS_BYUSER"; //$NON-NLS-1$
  public static final String kReqTypeGetScheduledJobs = "TM_SCHEDULED_JOBS"; //$NON-NLS-1$
  public static final String kReqTypeAbortJobs = "TM_ABORT_JOBS"; //$NON-NLS-1$
  public static final String kReqTypeDeleteJobs = "TM_DELETE_JOBS"; //$NON-NLS-1$
  public static final String kReqTypeGetFMEEngines = "TM_GET_FMEENGINES"; //$NON-NLS-1$
  public static final String kReqTypeGetJob = "TM_GET_JOB"; //$NON-NLS-1$
  /**
   * Count requests glue NUM onto the noun ("TM_GET_NUMQUEUEDJOBS") instead of inserting an
   * underscore. They therefore share only "TM_GET_" with the matching list requests, and no count
   * value is a prefix of its list value or the other way round.
   */
  public static final String kReqTypeGetNumQueuedJobs = "TM_GET_NUMQUEUEDJOBS"; //$NON-NLS-1$
  public static final String kReqTypeGetNumRunningJobs = "TM_GET_NUMRUNNINGJOBS"; //$NON-NLS-1$
  public static final String kReqTypeGetNumScheduledJobs = "TM_GET_NUMSCHEDULEDJOBS"; //$NON-NLS-1$
  public static final String kReqTypeGetNumCompletedJobs = "TM_GET_NUMCOMPLETEDJOBS"; //$NON-NLS-1$
  /**
   * The count-by-user values follow the _BYUSER rule above: "TM_GET_NUMQUEUEDJOBS" is a prefix of
   * "TM_GET_NUMQUEUEDJOBS_BYUSER", and likewise for the running and completed counts.
   */
  public static final String kReqTypeGetNumQueuedJobsByUser = "TM_GET_NUMQUEUEDJOBS_BYUSER"; //$NON-NLS-1$
  public static final String kReqTypeGetNumRunningJobsByUser = "TM_GET_NUMRUNNINGJOBS_BYUSER"; //$NON-NLS-1$
  public static final String kReqTypeGetNumCompletedJobsByUser = "TM_GET_NUMCOMPLETEDJOBS_BYUSER"; //$NON-NLS-1$
  public static final String kReqTypeGetNumFMEEngines = "TM_GET_NUMFMEENGINES"; //$NON-NLS-1$
  public static final String kReqTypeRestartFMEEngines = "TM_RESTART_FMEENGINES"; //$NON-NLS-1$
  /**
   * kReqTypePause, "TM_PAUSE", is not a prefix of kReqTypeGetIsPaused, "TM_GET_ISPAUSED". The only
   * request key in the file whose value shares the word is kReqKeyPause ("pause").
   */
  public static final String kReqTypePause = "TM_PAUSE"; //$NON-NLS-1$
  public static final String kReqTypeGetIsPaused = "TM_GET_ISPAUSED"; //$NON-NLS-1$

  /**
   * The logging related request type strings. These map to specific requests
   * for logging.
   */
  public static final String kReqTypeLogFileExists = "LOG_FILEEXISTS"; //$NON-NLS-1$
  /**
   * The logging request values all begin with "LOG_". "LOG_GET_FILE" is a prefix of
   * "LOG_GET_FILEINFO", so a startsWith test on the shorter value also accepts the longer one.
   * kReqKeyLogFileCRCCheckingEnabled and kReqKeyFileMaxAgeSeconds, further down, are the keys
   * whose names mention log files or file age.
   */
  public static final String kReqTypeGetLogFileInfo = "LOG_GET_FILEINFO"; //$NON-NLS-1$
  public static final String kReqTypeGetLogFile = "LOG_GET_FILE"; //$NON-NLS-1$
  public static final String kReqTypeLogDeleteFiles = "LOG_DELETE_FILES"; //$NON-NLS-1$

  /**
   * The repository related request type strings. These map to specific requests
   * for the repository.
   */
  public static final String kReqTypeGlobalGetAllItems = "REP_GLOBAL_GET_ALL_ITEMS"; //$NON-NLS-1$

  /**
   * Every repository request value starts with "REP_". The group is split by blank lines into
   * services, repositories, items and favourites, item resources, workspace services, property
   * accessors, views, registration, and summaries. Within the service block, "REP_GET_SERVICE" is
   * a prefix of "REP_GET_SERVICES" and of "REP_GET_SERVICESUMMARIES" (kReqTypeGetServiceSummaries,
   * at the end of the group). Exact comparison is the only way these three are distinguished.
   */
  public static final String kReqTypeServiceExists = "REP_SERVICEEXISTS"; //$NON-NLS-1$
  public static final String kReqTypeGetServices = "REP_GET_SERVICES"; //$NON-NLS-1$
  public static final String kReqTypeGetService = "REP_GET_SERVICE"; //$NON-NLS-1$
  public static final String kReqTypeAddService = "REP_ADD_SERVICE"; //$NON-NLS-1$
  public static final String kReqTypeUpdateService = "REP_UPDATE_SERVICE"; //$NON-NLS-1$
  public static final String kReqTypeRemoveService = "REP_REMOVE_SERVICE"; //$NON-NLS-1$

  public static final String kReqTypeRepositoryExists = "REP_REPOSITORYEXISTS"; //$NON-NLS-1$
  /**
   * "REP_GET_REPOSITORY" is a prefix of "REP_GET_REPOSITORIES"? No: the two diverge at the letter
   * after REPOSITOR, Y against I. Neither is a prefix of the other, but "REP_GET_REPOSITORIES" is
   * a prefix of "REP_GET_REPOSITORIES_BYUSER".
   */
  public static final String kReqTypeGetRepositories = "REP_GET_REPOSITORIES"; //$NON-NLS-1$
  public static final String kReqTypeGetRepository = "REP_GET_REPOSITORY"; //$NON-NLS-1$
  public static final String kReqTypeGetNumRepositories = "REP_GET_NUMREPOSITORIES"; //$NON-NLS-1$
  public static final String kReqTypeAddRepository = "REP_ADD_REPOSITORY"; //$NON-NLS-1$
  public static final String kReqTypeUpdateRepository = "REP_UPDATE_REPOSITORY"; //$NON-NLS-1$
  public static final String kReqTypeRemoveRepository = "REP_REMOVE_REPOSITORY"; //$NON-NLS-1$
  public static final String kReqTypeGetRepositoriesByUser = "REP_GET_REPOSITORIES_BYUSER"; //$NON-NLS-1$
  public static final String kReqTypeGetNumRepositoriesByUser = "REP_GET_NUMREPOSITORIES_BYUSER"; //$NON-NLS-1$

  public static final String kReqTypeItemExists = "REP_ITEMEXISTS"; //$NON-NLS-1$
  /**
   * "REP_GET_ITEM" is a prefix of "REP_GET_ITEMRESOURCE", "REP_GET_ITEMSUMMARIES" and their
   * _BYUSER and _BYREPUSER forms. A startsWith test on it therefore accepts many of the other
   * repository requests.
   */
  public static final String kReqTypeGetItem = "REP_GET_ITEM"; //$NON-NLS-1$
  public static final String kReqTypeAddItem = "REP_ADD_ITEM"; //$NON-NLS-1$
  public static final String kReqTypeUpdateItem = "REP_UPDATE_ITEM"; //$NON-NLS-1$
  public static final String kReqTypeRemoveItem = "REP_REMOVE_ITEM"; //$NON-NLS-1$
  public static final String kReqTypeAddFavoriteItem = "REP_ADD_FAVORITE_ITEM"; //$NON-NLS-1$
  public static final String kReqTypeRemoveFavoriteItem = "REP_REMOVE_FAVORITE_ITEM"; //$NON-NLS-1$
  /**
   * There are four favourite-summary values, BYUSER and BYREPUSER each with a NUM count twin. None
   * of the four is a prefix of another: the user and repository-user forms split at "_BYU" against
   * "_BYR".
   */
  public static final String kReqTypeGetFavoriteItemSummariesByUser = "REP_GET_FAVORITEITEMSUMMARIES_BYUSER"; //$NON-NLS-1$
  public static final String kReqTypeGetNumFavoriteItemSummariesByUser = "REP_GET_NUMFAVORITEITEMSUMMARIES_BYUSER"; //$NON-NLS-1$
  public static final String kReqTypeGetFavoriteItemSummariesByRepUser = "REP_GET_FAVORITEITEMSUMMARIES_BYREPUSER"; //$NON-NLS-1$
  public static final String kReqTypeGetNumFavoriteItemSummariesByRepUser = "REP_GET_NUMFAVORITEITEMSUMMARIES_BYREPUSER"; //$NON-NLS-1$

  /**
   * Item resource values put "ITEMRESOURCE" after the verb, as in "REP_ADD_ITEMRESOURCE". The
   * exists form glues the verb on last instead: "REP_ITEMRESOURCEEXISTS".
   */
  public static final String kReqTypeItemResourceExists = "REP_ITEMRESOURCEEXISTS"; //$NON-NLS-1$
  public static final String kReqTypeGetItemResource = "REP_GET_ITEMRESOURCE"; //$NON-NLS-1$
  public static final String kReqTypeAddItemResource = "REP_ADD_ITEMRESOURCE"; //$NON-NLS-1$
  public static final String kReqTypeUpdateItemResource = "REP_UPDATE_ITEMRESOURCE"; //$NON-NLS-1$
  public static final String kReqTypeRemoveItemResource = "REP_REMOVE_ITEMRESOURCE"; //$NON-NLS-1$

  /**
   * The Java name kReqTypeGetWorkspaceServicesView ends in View, but its value is
   * "REP_GET_WORKSPACESERVICES", with no VIEW. Register and deregister share the tail
   * "REGISTER_WORKSPACESERVICE", so endsWith on that tail matches both.
   */
  public static final String kReqTypeWorkspaceServiceExists = "REP_WORKSPACESERVICEEXISTS"; //$NON-NLS-1$
  public static final String kReqTypeGetWorkspaceServicesView = "REP_GET_WORKSPACESERVICES"; //$NON-NLS-1$
  public static final String kReqTypeRegisterWorkspaceService = "REP_REGISTER_WORKSPACESERVICE"; //$NON-NLS-1$
  public static final String kReqTypeDeregisterWorkspaceService = "REP_DEREGISTER_WORKSPACESERVICE"; //$NON-NLS-1$

  /**
   * Each property accessor update is "REP_UPDATE_" + target + "PROPERTYACCESSOR", with workspace,
   * feature type, dataset and service as the targets. The keys kReqKeyWorkspaceID,
   * kReqKeyFeatureTypeID, kReqKeyDatasetID, kReqKeyServiceID and kReqKeyPropertyAccessorObject,
   * further down, carry the matching words in their names.
   */
  public static final String kReqTypeUpdateWorkspacePropertyAccessor = "REP_UPDATE_WORKSPACEPROPERTYACCESSOR"; //$NON-NLS-1$
  public static final String kReqTypeUpdateFeatureTypePropertyAccessor = "REP_UPDATE_FEATURETYPEPROPERTYACCESSOR"; //$NON-NLS-1$
  public static final String kReqTypeUpdateDatasetPropertyAccessor = "REP_UPDATE_DATASETPROPERTYACCESSOR"; //$NON-NLS-1$
  public static final String kReqTypeUpdateServicePropertyAccessor = "REP_UPDATE_SERVICEPROPERTYACCESSOR"; //$NON-NLS-1$

  public static final String kReqTypeGetWorkspaceSummariesView = "REP_GET_WORKSPACESUMMARIESVIEW"; //$NON-NLS-1$
  public static final String kReqTypeGetWorkspaceSummaryView = "REP_GET_WORKSPACESUMMARYVIEW"; //$NON-NLS-1$

  /**
   * Most view values come as plural and singular pairs that differ by one letter before VIEW, for
   * example "REP_GET_WORKSPACESVIEW" and "REP_GET_WORKSPACEVIEW". Neither member of a pair is a
   * prefix of the other, so only the exact value decides which one is meant.
   */
  public static final String kReqTypeGetWorkspacesView = "REP_GET_WORKSPACESVIEW"; //$NON-NLS-1$
  public static final String kReqTypeGetWorkspaceView = "REP_GET_WORKSPACEVIEW"; //$NON-NLS-1$
  public static final String kReqTypeGetCustomFormatsView = "REP_GET_CUSTOMFORMATSVIEW"; //$NON-NLS-1$
  public static final String kReqTypeGetCustomFormatView = "REP_GET_CUSTOMFORMATVIEW"; //$NON-NLS-1$
  public static final String kReqTypeGetCustomTransformersView = "REP_GET_CUSTOMTRANSFORMERSVIEW"; //$NON-NLS-1$
  public static final String kReqTypeGetCustomTransformerView = "REP_GET_CUSTOMTRANSFORMERVIEW"; //$NON-NLS-1$
  public static final String kReqTypeGetTemplatesView = "REP_GET_TEMPLATESVIEW"; //$NON-NLS-1$
  public static final String kReqTypeGetTemplateView = "REP_GET_TEMPLATEVIEW"; //$NON-NLS-1$
  public static final String kReqTypeGetItemResourcesView = "REP_GET_ITEMRESOURCESVIEW"; //$NON-NLS-1$
  public static final String kReqTypeGetItemResourceView = "REP_GET_ITEMRESOURCEVIEW"; //$NON-NLS-1$
  public static final String kReqTypeGetItemView = "REP_GET_ITEMVIEW"; //$NON-NLS-1$

  public static final String kReqTypeGetRegisteredItems = "REP_GET_REGISTEREDITEMS"; //$NON-NLS-1$
  /**
   * kReqTypeIsItemRegistered has the value "REP_ITEMREGISTERED", without IS. Registration and
   * deregistration values end in "REGISTERITEM", so "REP_REGISTERITEM" and "REP_DEREGISTERITEM"
   * share a suffix but not a prefix.
   */
  public static final String kReqTypeIsItemRegistered = "REP_ITEMREGISTERED"; //$NON-NLS-1$
  public static final String kReqTypeRegisterItem = "REP_REGISTERITEM"; //$NON-NLS-1$
  public static final String kReqTypeDeregisterItem = "REP_DEREGISTERITEM"; //$NON-NLS-1$

  /**
   * "REP_GET_ITEMSUMMARIES" is a prefix of "REP_GET_ITEMSUMMARIES_BYUSER" and
   * "REP_GET_ITEMSUMMARIES_BYREPUSER". The count forms start "REP_GET_NUMITEMSUMMARIES" and behave
   * in the same way.
   */
  public static final String kReqTypeGetItemSummaries = "REP_GET_ITEMSUMMARIES"; //$NON-NLS-1$
  public static final String kReqTypeGetNumItemSummaries = "REP_GET_NUMITEMSUMMARIES"; //$NON-NLS-1$
  public static final String kReqTypeGetItemSummariesByUser = "REP_GET_ITEMSUMMARIES_BYUSER"; //$NON-NLS-1$
  public static final String kReqTypeGetNumItemSummariesByUser = "REP_GET_NUMITEMSUMMARIES_BYUSER"; //$NON-NLS-1$
  public static final String kReqTypeGetItemSummariesByRepUser = "REP_GET_ITEMSUMMARIES_BYREPUSER"; //$NON-NLS-1$
  public static final String kReqTypeGetNumItemSummariesByRepUser = "REP_GET_NUMITEMSUMMARIES_BYREPUSER"; //$NON-NLS-1$
  public static final String kReqTypeGetServiceSummaries = "REP_GET_SERVICESUMMARIES"; //$NON-NLS-1$

  /**
   * Limit keys follow a lower-camel pattern ending in "Limit". Two values depart from their Java
   * names: kReqKeyLdapFilterLimit is "ldapLimit", and kReqKeyJRTagLimit is "tagLimit".
   */
  public static final String kReqKeyRepositoryLimit = "repositoryLimit"; //$NON-NLS-1$
  public static final String kReqKeyItemSummaryLimit = "itemSummaryLimit"; //$NON-NLS-1$

  /**
   * The security related request type strings. These map to specific requests
   * for security user accounts.
   */
  public static final String kReqTypeUserAccountExists = "SEC_USERACCOUNT_EXISTS"; //$NON-NLS-1$
  /**
   * Security request values all start with "SEC_". Application resource and category requests
   * share "SEC_APPRES". For example, "SEC_APPRESOURCE_EXISTS" and "SEC_APPRESCATEGORY_EXISTS"
   * differ only after that shared part, and the category constants carry APPRES in their values
   * although their Java names do not.
   */
  public static final String kReqTypeUserRoleExists = "SEC_USERROLE_EXISTS"; //$NON-NLS-1$
  public static final String kReqTypeApplicationResourceExists = "SEC_APPRESOURCE_EXISTS"; //$NON-NLS-1$
  public static final String kReqTypeUserTokenExists = "SEC_USERTOKEN_EXISTS"; //$NON-NLS-1$
  public static final String kReqTypeCategoryExists = "SEC_APPRESCATEGORY_EXISTS"; //$NON-NLS-1$
  /**
   * "SEC_GET_USERACCOUNT" is a prefix of "SEC_GET_USERACCOUNTS" and of
   * "SEC_GET_USERACCOUNTSUMMARIES". The same holds for "SEC_GET_USERROLE" against
   * "SEC_GET_USERROLES" and "SEC_GET_USERROLESUMMARIES". Only equals separates a single get from
   * the list and summary requests.
   */
  public static final String kReqTypeGetUserAccount = "SEC_GET_USERACCOUNT"; //$NON-NLS-1$
  public static final String kReqTypeGetUserRole = "SEC_GET_USERROLE"; //$NON-NLS-1$
  public static final String kReqTypeGetApplicationResource = "SEC_GET_APPRESOURCE"; //$NON-NLS-1$
  public static final String kReqTypeGetCategory = "SEC_GET_APPRESCATEGORY"; //$NON-NLS-1$
  public static final String kReqTypeGetUserAccounts = "SEC_GET_USERACCOUNTS"; //$NON-NLS-1$
  public static final String kReqTypeGetUserAccountSummaries = "SEC_GET_USERACCOUNTSUMMARIES"; //$NON-NLS-1$
  public static final String kReqTypeGetUserRoles = "SEC_GET_USERROLES"; //$NON-NLS-1$
  public static final String kReqTypeGetUserRoleSummaries = "SEC_GET_USERROLESUMMARIES"; //$NON-NLS-1$
  public static final String kReqTypeGetApplicationResources = "SEC_GET_APPRESOURCES"; //$NON-NLS-1$
  public static final String kReqTypeGetUserToken = "SEC_GET_USERTOKEN"; //$NON-NLS-1$
  public static final String kReqTypeGetCategories = "SEC_GET_APPRESCATEGORIES"; //$NON-NLS-1$
  public static final String kReqTypeAddUserAccount = "SEC_ADD_USERACCOUNT"; //$NON-NLS-1$
  public static final String kReqTypeAddUserRole = "SEC_ADD_USERROLE"; //$NON-NLS-1$
  public static final String kReqTypeAddApplicationResource = "SEC_ADD_APPRESOURCE"; //$NON-NLS-1$
  public static final String kReqTypeAddUserToken = "SEC_ADD_USERTOKEN"; //$NON-NLS-1$
  public static final String kReqTypeAddCategory = "SEC_ADD_APPRESCATEGORY"; //$NON-NLS-1$
  /**
   * "SEC_UPDATE_USERACCOUNT" is a prefix of "SEC_UPDATE_USERACCOUNT_PASSWORD",
   * "SEC_UPDATE_USERACCOUNT_EMAIL" and "SEC_UPDATE_USERACCOUNT_IS_ENABLED". The last of these is
   * declared among the LDAP values, but it does not start with "SEC_LDAP_".
   */
  public static final String kReqTypeUpdateUserAccount = "SEC_UPDATE_USERACCOUNT"; //$NON-NLS-1$
  public static final String kReqTypeUpdateUserRole = "SEC_UPDATE_USERROLE"; //$NON-NLS-1$
  public static final String kReqTypeUpdateApplicationResource = "SEC_UPDATE_APPRESOURCE"; //$NON-NLS-1$
  public static final String kReqTypeUpdateUserToken = "SEC_UPDATE_USERTOKEN"; //$NON-NLS-1$
  public static final String kReqTypeUpdateCategory = "SEC_UPDATE_APPRESCATEGORY"; //$NON-NLS-1$
  public static final String kReqTypeRemoveUserAccount = "SEC_REMOVE_USERACCOUNT"; //$NON-NLS-1$
  public static final String kReqTypeRemoveUserRole = "SEC_REMOVE_USERROLE"; //$NON-NLS-1$
  public static final String kReqTypeRemoveApplicationResource = "SEC_REMOVE_APPRESOURCE"; //$NON-NLS-1$
  public static final String kReqTypeRemoveUserToken = "SEC_REMOVE_USERTOKEN"; //$NON-NLS-1$
  public static final String kReqTypeRemoveCategory = "SEC_REMOVE_APPRESCATEGORY"; //$NON-NLS-1$
  public static final String kReqTypeGetPermissions = "SEC_GET_PERMISSIONS"; //$NON-NLS-1$
  public static final String kReqTypeGetPermitted = "SEC_GET_PERMITTED"; //$NON-NLS-1$
  /**
   * "SEC_USERTOKEN_EXPIRED" and "SEC_USERTOKEN_EXISTS" share "SEC_USERTOKEN_EX" and differ after
   * it. The single get, "SEC_GET_USERTOKEN", has no plural partner in this group.
   */
  public static final String kReqTypeUserTokenExpired = "SEC_USERTOKEN_EXPIRED"; //$NON-NLS-1$
  public static final String kReqTypeUpdateUserAccountPassword = "SEC_UPDATE_USERACCOUNT_PASSWORD"; //$NON-NLS-1$
  public static final String kReqTypeUpdateUserAccountEmail = "SEC_UPDATE_USERACCOUNT_EMAIL"; //$NON-NLS-1$
  /**
   * Count values put NUM before the noun, and use APPRES forms for resources and categories:
   * "SEC_GET_NUMAPPRESOURCES", "SEC_GET_NUMAPPRESCATEGORIES".
   */
  public static final String kReqTypeGetNumUserAccounts = "SEC_GET_NUMUSERACCOUNTS"; //$NON-NLS-1$
  public static final String kReqTypeGetNumUserRoles = "SEC_GET_NUMUSERROLES"; //$NON-NLS-1$
  public static final String kReqTypeGetNumAppResources = "SEC_GET_NUMAPPRESOURCES"; //$NON-NLS-1$
  public static final String kReqTypeGetNumCategories = "SEC_GET_NUMAPPRESCATEGORIES"; //$NON-NLS-1$
  public static final String kReqTypeIsSuperUser = "SEC_IS_SUPERUSER"; //$NON-NLS-1$

  /**
   * The security LDAP related request type strings. These map to specific
   * requests for security ldap servers.
   */
  public static final String kReqTypeCreateLdapServer = "SEC_LDAP_ADD_SERVER"; //$NON-NLS-1$
  /**
   * Every value from kReqTypeCreateLdapServer through kReqTypeLdapRefreshConn starts with
   * "SEC_LDAP_", so these values are a subset of the "SEC_" family. A dispatcher that uses
   * prefixes has to test "SEC_LDAP_" before "SEC_" to keep them apart. The Java verbs Create,
   * Retrieve and Delete appear in the values as ADD, GET and REMOVE.
   */
  public static final String kReqTypeRetrieveLdapServers = "SEC_LDAP_GET_SERVERS"; //$NON-NLS-1$
  /**
   * "SEC_LDAP_GET_SERVER" is a prefix of "SEC_LDAP_GET_SERVERS" and of
   * "SEC_LDAP_GET_SERVER_STATUS" (kReqTypeLdapGetServerStatus). Three requests therefore pass a
   * startsWith test on the shortest value.
   */
  public static final String kReqTypeRetrieveLdapServer = "SEC_LDAP_GET_SERVER"; //$NON-NLS-1$
  public static final String kReqTypeLdapServerExists = "SEC_LDAP_SERVER_EXISTS"; //$NON-NLS-1$
  public static final String kReqTypeUpdateLdapServer = "SEC_LDAP_UPDATE_SERVER"; //$NON-NLS-1$
  public static final String kReqTypeDeleteLdapServer = "SEC_LDAP_REMOVE_SERVER"; //$NON-NLS-1$
  public static final String kReqTypeLdapSynchronize = "SEC_LDAP_SYNCHRONIZE"; //$NON-NLS-1$
  public static final String kReqTypeLdapGetServerStatus = "SEC_LDAP_GET_SERVER_STATUS"; //$NON-NLS-1$
  /**
   * "SEC_LDAP_GET_USER" is a prefix of "SEC_LDAP_GET_USERS", and "SEC_LDAP_GET_ROLE" of
   * "SEC_LDAP_GET_ROLES". "SEC_LDAP_SYNCHRONIZE" (kReqTypeLdapSynchronize) is likewise a prefix of
   * "SEC_LDAP_SYNCHRONIZE_ROLES".
   */
  public static final String kReqTypeLdapGetUsers = "SEC_LDAP_GET_USERS"; //$NON-NLS-1$
  public static final String kReqTypeLdapGetUser = "SEC_LDAP_GET_USER"; //$NON-NLS-1$
  public static final String kReqTypeLdapGetRoles = "SEC_LDAP_GET_ROLES"; //$NON-NLS-1$
  public static final String kReqTypeLdapGetRole = "SEC_LDAP_GET_ROLE"; //$NON-NLS-1$
  public static final String kReqTypeImportLdapUser = "SEC_LDAP_IMPORT_USER"; //$NON-NLS-1$
  public static final String kReqTypeGetLinkedLdapUser = "SEC_LDAP_GET_LINK_USER"; //$NON-NLS-1$
  public static final String kReqTypeImportLdapRole = "SEC_LDAP_IMPORT_ROLE"; //$NON-NLS-1$
  public static final String kReqTypeGetLinkedLdapRole = "SEC_LDAP_GET_LINK_ROLE"; //$NON-NLS-1$
  public static final String kReqTypeIsSingleSignOnEnabled = "SEC_LDAP_IS_SINGLE_SIGN_ON_ENABLED"; //$NON-NLS-1$
  public static final String kReqTypeLdapUpdateAuthenticationIds = "SEC_LDAP_UPDATE_AUTH_IDS"; //$NON-NLS-1$
  public static final String kReqTypeLdapSynchronizeRoles = "SEC_LDAP_SYNCHRONIZE_ROLES"; //$NON-NLS-1$
  public static final String kReqTypeLdapRefreshConn = "SEC_LDAP_REFRESH_CONN"; //$NON-NLS-1$
  public static final String kReqTypeUpdateUserAccountIsEnabled = "SEC_UPDATE_USERACCOUNT_IS_ENABLED"; //$NON-NLS-1$

  /**
   * Security keys are lower camel case. "userAccountPassword" is a prefix of
   * "userAccountPasswordNew", so a prefix match on the first also picks up the second. Comparisons
   * are case-sensitive, so "userAccountName" and kReqKeyUserName's "username" never match each
   * other.
   */
  public static final String kReqKeyUserAccountName = "userAccountName"; //$NON-NLS-1$
  public static final String kReqKeyUserAccountOwner = "userAccountOwner"; //$NON-NLS-1$
  public static final String kReqKeyUserAccountPassword = "userAccountPassword"; //$NON-NLS-1$
  public static final String kReqKeyUserAccountPasswordNew = "userAccountPasswordNew"; //$NON-NLS-1$
  public static final String kReqKeyUserAccountEmail = "userAccountEmail"; //$NON-NLS-1$
  public static final String kReqKeyUserRoleName = "userRoleName"; //$NON-NLS-1$
  public static final String kReqKeyApplicationResourceName = "appResourceName"; //$NON-NLS-1$
  /**
   * "appResCategory" (kReqKeyApplicationResourceCategory) is a prefix of "appResCategoryName",
   * "appResCategoryObject" and "appResCategoryLimit". "appResource" is likewise a prefix of
   * "appResourceName", "appResourceObject" and "appResourceLimit".
   */
  public static final String kReqKeyCategoryName = "appResCategoryName"; //$NON-NLS-1$
  public static final String kReqKeyUserAccountIsEnabled = "userAccountIsEnabled"; //$NON-NLS-1$
  public static final String kReqKeyUserAccountObject = "userAccountObject"; //$NON-NLS-1$
  public static final String kReqKeyUserRoleObject = "userRoleObject"; //$NON-NLS-1$
  /**
   * The Java name says User, but the value starts with "userRole". Compared by value, it shares
   * "userRole" with kReqKeyUserRoleName and kReqKeyUserRoleObject.
   */
  public static final String kReqKeyUserAllCategoryPermissions = "userRoleAllCatPerms"; //$NON-NLS-1$
  public static final String kReqKeyApplicationResourceObject = "appResourceObject"; //$NON-NLS-1$
  public static final String kReqKeyUserTokenObject = "userTokenObject"; //$NON-NLS-1$
  public static final String kReqKeyCategoryObject = "appResCategoryObject"; //$NON-NLS-1$
  public static final String kReqKeyUserAccountLimit = "userAccountLimit"; //$NON-NLS-1$
  public static final String kReqKeyUserRoleLimit = "userRoleLimit"; //$NON-NLS-1$
  public static final String kReqKeyApplicationResourceLimit = "appResourceLimit"; //$NON-NLS-1$
  public static final String kReqKeyApplicationResourceCategoryLimit = "appResCategoryLimit"; //$NON-NLS-1$
  public static final String kReqKeyApplicationResourceCategory = "appResCategory"; //$NON-NLS-1$
  public static final String kReqKeyApplicationResourceRole = "appResRole"; //$NON-NLS-1$
  /**
   * Permission keys come in a type and name pair. "permissionType" and "permissionName" share
   * "permission" and differ after it.
   */
  public static final String kReqKeyPermissionType = "permissionType"; //$NON-NLS-1$
  public static final String kReqKeyPermissionName = "permissionName"; //$NON-NLS-1$

  /**
   * "ldapServer" (kReqKeyLdapServer) is a prefix of "ldapServerName", and "ldapFilter" is not a
   * prefix of "ldapLimit". The distinguished-name key is the short form "ldapDn", exactly as
   * written.
   */
  public static final String kReqKeyLdapServerName = "ldapServerName"; //$NON-NLS-1$
  public static final String kReqKeyLdapServer = "ldapServer"; //$NON-NLS-1$
  public static final String kReqKeyLdapFilter = "ldapFilter"; //$NON-NLS-1$
  public static final String kReqKeyLdapFilterLimit = "ldapLimit"; //$NON-NLS-1$
  public static final String kReqKeyLdapDistinguishedName = "ldapDn"; //$NON-NLS-1$

  /**
   * The scheduler related request type strings. These map to specific requests
   * for the scheduler.
   */
  public static final String kReqTypeScheduleGetTask = "SCHEDULE_GET_TASK"; //$NON-NLS-1$
  /**
   * Scheduler values start with "SCHEDULE_". "SCHEDULE_TASK" is a prefix of
   * "SCHEDULE_TASK_EXISTS". "SCHEDULE_GET_TASKS" is a prefix of both filtered lists, "_BYUSER" and
   * "_BYOWNER". The user and owner filters are separate values with separate NUM count twins.
   */
  public static final String kReqTypeScheduleRemoveTask = "SCHEDULE_REMOVE_TASK"; //$NON-NLS-1$
  public static final String kReqTypeScheduleTask = "SCHEDULE_TASK"; //$NON-NLS-1$
  public static final String kReqTypeScheduleTaskExists = "SCHEDULE_TASK_EXISTS"; //$NON-NLS-1$
  public static final String kReqTypeScheduleUpdateTask = "SCHEDULE_UPDATE_TASK"; //$NON-NLS-1$
  public static final String kReqTypeScheduleRefreshTasks = "SCHEDULE_REFRESH_TASKS"; //$NON-NLS-1$
  public static final String kReqTypeScheduleGetTasks = "SCHEDULE_GET_TASKS"; //$NON-NLS-1$
  public static final String kReqTypeScheduleGetNumTasks = "SCHEDULE_GET_NUMTASKS"; //$NON-NLS-1$
  public static final String kReqTypeScheduleGetTasksByUser = "SCHEDULE_GET_TASKS_BYUSER"; //$NON-NLS-1$
  public static final String kReqTypeScheduleGetNumTasksByUser = "SCHEDULE_GET_NUMTASKS_BYUSER"; //$NON-NLS-1$
  public static final String kReqTypeScheduleGetTasksByOwner = "SCHEDULE_GET_TASKS_BYOWNER"; //$NON-NLS-1$
  public static final String kReqTypeScheduleGetNumTasksByOwner = "SCHEDULE_GET_NUMTASKS_BYOWNER"; //$NON-NLS-1$

  /**
   * "taskcategory" and "taskname" are entirely lower case, while "taskObject" and
   * "taskConfigObject" are camel case. A key read as "taskName" would not equal
   * kReqKeyScheduleTaskName.
   */
  public static final String kReqKeyScheduleTaskCategory = "taskcategory"; //$NON-NLS-1$
  public static final String kReqKeyScheduleTaskName = "taskname"; //$NON-NLS-1$
  public static final String kReqKeyScheduleTaskObject = "taskObject"; //$NON-NLS-1$
  public static final String kReqKeyScheduleTaskConfigObject = "taskConfigObject"; //$NON-NLS-1$
  public static final String kReqKeyScheduleTriggerObject = "triggerObject"; //$NON-NLS-1$
  public static final String kReqKeyTaskLimit = "taskLimit"; //$NON-NLS-1$

  /**
   * The notification related request type strings. These map to specific
   * requests for notification.
   */
  public static final String kReqTypeNotificationPublish = "NM_PUBLISH"; //$NON-NLS-1$

  /**
   * Notification values start with "NM_", as does the XML element name
   * kXmlXFormRequest_NMDirective_Element ("NM_DIRECTIVE"). "NM_GET_TOPIC" is a prefix of
   * "NM_GET_TOPICS" and "NM_GET_TOPICS_BYOWNER".
   */
  public static final String kReqTypeTopicExists = "NM_TOPIC_EXISTS"; //$NON-NLS-1$
  public static final String kReqTypeGetTopics = "NM_GET_TOPICS"; //$NON-NLS-1$
  public static final String kReqTypeGetNumTopics = "NM_GET_NUMTOPICS"; //$NON-NLS-1$
  public static final String kReqTypeGetTopic = "NM_GET_TOPIC"; //$NON-NLS-1$
  public static final String kReqTypeAddTopic = "NM_ADD_TOPIC"; //$NON-NLS-1$
  public static final String kReqTypeUpdateTopic = "NM_UPDATE_TOPIC"; //$NON-NLS-1$
  public static final String kReqTypeRemoveTopic = "NM_REMOVE_TOPIC"; //$NON-NLS-1$
  public static final String kReqTypeGetTopicsByOwner = "NM_GET_TOPICS_BYOWNER"; //$NON-NLS-1$
  public static final String kReqTypeGetNumTopicsByOwner = "NM_GET_NUMTOPICS_BYOWNER"; //$NON-NLS-1$

  /**
   * The Java names say Subscription, but every value in this block says CONFIG, for example
   * "NM_CONFIG_EXISTS" and "NM_GET_CONFIGS". The matching XML element, kXmlSubscription_Element,
   * is "CONFIGURATION". "NM_GET_CONFIG" is a prefix of "NM_GET_CONFIGS" and
   * "NM_GET_CONFIGS_BYOWNER".
   */
  public static final String kReqTypeSubscriptionExists = "NM_CONFIG_EXISTS"; //$NON-NLS-1$
  public static final String kReqTypeGetSubscriptions = "NM_GET_CONFIGS"; //$NON-NLS-1$
  public static final String kReqTypeGetNumSubscriptions = "NM_GET_NUMCONFIGS"; //$NON-NLS-1$
  public static final String kReqTypeGetSubscription = "NM_GET_CONFIG"; //$NON-NLS-1$
  public static final String kReqTypeAddSubscription = "NM_ADD_CONFIG"; //$NON-NLS-1$
  public static final String kReqTypeUpdateSubscription = "NM_UPDATE_CONFIG"; //$NON-NLS-1$
  public static final String kReqTypeRemoveSubscription = "NM_REMOVE_CONFIG"; //$NON-NLS-1$
  public static final String kReqTypeTestSubscription = "NM_TEST_CONFIG"; //$NON-NLS-1$
  public static final String kReqTypeGetSubscriptionsByOwner = "NM_GET_CONFIGS_BYOWNER"; //$NON-NLS-1$
  public static final String kReqTypeGetNumSubscriptionsByOwner = "NM_GET_NUMCONFIGS_BYOWNER"; //$NON-NLS-1$

  /**
   * "NM_GET_SUBSCRIBER" is a prefix of "NM_GET_SUBSCRIBERS". Subscriber values have no _BYOWNER
   * variant, unlike the topics and configs above.
   */
  public static final String kReqTypeSubscriberExists = "NM_SUBSCRIBER_EXISTS"; //$NON-NLS-1$
  public static final String kReqTypeGetSubscribers = "NM_GET_SUBSCRIBERS"; //$NON-NLS-1$
  public static final String kReqTypeGetNumSubscribers = "NM_GET_NUMSUBSCRIBERS"; //$NON-NLS-1$
  public static final String kReqTypeGetSubscriber = "NM_GET_SUBSCRIBER"; //$NON-NLS-1$
  public static final String kReqTypeAddSubscriber = "NM_ADD_SUBSCRIBER"; //$NON-NLS-1$
  public static final String kReqTypeUpdateSubscriber = "NM_UPDATE_SUBSCRIBER"; //$NON-NLS-1$
  public static final String kReqTypeRemoveSubscriber = "NM_REMOVE_SUBSCRIBER"; //$NON-NLS-1$

  /**
   * This value joins CONFIG, PROP, DATA and FILE into one word. Its keys are the four
   * "subscription…" keys below, not the "config…" keys above.
   */
  public static final String kReqTypeAddSubscriptionPropertyDataFile = "NM_ADD_CONFIGPROPDATAFILE"; //$NON-NLS-1$

  /**
   * "notificationObject" is also the value of kReqKeySubscriberNotificationObject and
   * kReqKeyPublisherNotificationObject. All three names compare equal as strings.
   */
  public static final String kReqKeyNotificationObject = "notificationObject"; //$NON-NLS-1$
  public static final String kReqKeyTopicName = "topicName"; //$NON-NLS-1$
  public static final String kReqKeyTopicLimit = "topicLimit"; //$NON-NLS-1$
  public static final String kReqKeyTopicObject = "topicObject"; //$NON-NLS-1$
  /**
   * kReqKeySubscriptionName is "configName", while kReqKeySubscriptionName2 below is
   * "subscriptionName". These are two different keys, and a reader of one will not find a value
   * stored under the other.
   */
  public static final String kReqKeySubscriptionName = "configName"; //$NON-NLS-1$
  public static final String kReqKeySubscriptionLimit = "configLimit"; //$NON-NLS-1$
  public static final String kReqKeySubscriptionObject = "configObject"; //$NON-NLS-1$
  public static final String kReqKeySubscriberName = "subscriberName"; //$NON-NLS-1$
  public static final String kReqKeySubscriberLimit = "subscriberLimit"; //$NON-NLS-1$
  public static final String kReqKeySubscriberObject = "subscriberObject"; //$NON-NLS-1$

  public static final String kReqKeySubscriptionName2 = "subscriptionName"; //$NON-NLS-1$
  public static final String kReqKeySubscriptionPropertyName = "subscriptionPropertyName"; //$NON-NLS-1$
  public static final String kReqKeySubscriptionFileName = "subscriptionFileName"; //$NON-NLS-1$
  /**
   * This is one of six keys ending in "FileCRCCheckingEnabled"; the others start with
   * configuration, key, item, resource and log. kReqKeyFileCRC, "fileCRC=", is a different kind of
   * constant because it already carries the '='.
   */
  public static final String kReqKeySubscriptionFileCRCCheckingEnabled = "subscriptionFileCRCCheckingEnabled"; //$NON-NLS-1$

  // Subscriber messages requests:

  public static final String kReqTypeSubscriberRegistration = "REGISTRATION"; //$NON-NLS-1$
  /**
   * These subscriber message types have no group prefix. Five of them, REGISTRATION, SHUTDOWN,
   * STARTUP, CONFIGURE and TEST, have exactly the same values as the publisher message types, and
   * SHUTDOWN also equals kReqTypeShutdown. Only NOTIFICATION here and RELAY there are unique to
   * their group.
   */
  public static final String kReqTypeSubscriberShutdown = "SHUTDOWN"; //$NON-NLS-1$
  public static final String kReqTypeSubscriberStartup = "STARTUP"; //$NON-NLS-1$
  public static final String kReqTypeSubscriberConfigure = "CONFIGURE"; //$NON-NLS-1$
  public static final String kReqTypeSubscriberNotification = "NOTIFICATION"; //$NON-NLS-1$
  public static final String kReqTypeSubscriberTest = "TEST"; //$NON-NLS-1$

  /**
   * "configureObject" and "registrationObject" equal kReqKeyPublisherConfigureObject and
   * kReqKeyPublisherRegistrationObject. kReqKeySubscriberSubscriberObject equals
   * kReqKeySubscriberObject ("subscriberObject").
   */
  public static final String kReqKeySubscriberConfigureObject = "configureObject"; //$NON-NLS-1$
  public static final String kReqKeySubscriberNotificationObject = "notificationObject"; //$NON-NLS-1$
  public static final String kReqKeySubscriberRegistrationObject = "registrationObject"; //$NON-NLS-1$
  public static final String kReqKeySubscriberSubscriberObject = "subscriberObject"; //$NON-NLS-1$

  /**
   * The resource monitoring related request type strings. These map to specific
   * requests for resource monitoring.
   */
  public static final String kReqTypePublicationExists = "RM_PUBLISHERCONFIG_EXISTS"; //$NON-NLS-1$
  /**
   * Values in this group start with "RM_". The two list values spell "PUBLISHERERCONFIGS", while
   * the exists, count, get, add, update, remove and test values spell "PUBLISHERCONFIG". Matching
   * must use the exact strings: "RM_GET_PUBLISHERCONFIG" is not a prefix of
   * "RM_GET_PUBLISHERERCONFIGS".
   */
  public static final String kReqTypeGetPublications = "RM_GET_PUBLISHERERCONFIGS"; //$NON-NLS-1$
  public static final String kReqTypeGetNumPublications = "RM_GET_NUMPUBLISHERCONFIGS"; //$NON-NLS-1$
  public static final String kReqTypeGetPublication = "RM_GET_PUBLISHERCONFIG"; //$NON-NLS-1$
  public static final String kReqTypeAddPublication = "RM_ADD_PUBLISHERCONFIG"; //$NON-NLS-1$
  public static final String kReqTypeUpdatePublication = "RM_UPDATE_PUBLISHERCONFIG"; //$NON-NLS-1$
  public static final String kReqTypeRemovePublication = "RM_REMOVE_PUBLISHERCONFIG"; //$NON-NLS-1$
  public static final String kReqTypeTestPublication = "RM_TEST_PUBLISHERCONFIG"; //$NON-NLS-1$
  public static final String kReqTypeGetPublicationsByOwner = "RM_GET_PUBLISHERERCONFIGS_BYOWNER"; //$NON-NLS-1$
  public static final String kReqTypeGetNumPublicationsByOwner = "RM_GET_NUMPUBLISHERCONFIGS_BYOWNER"; //$NON-NLS-1$

  /**
   * "RM_GET_PUBLISHER" is a prefix of "RM_GET_PUBLISHERS", of "RM_GET_PUBLISHERCONFIG", and of
   * both "RM_GET_PUBLISHERERCONFIGS" values. A startsWith test on it therefore accepts five
   * different requests.
   */
  public static final String kReqTypePublisherExists = "RM_PUBLISHER_EXISTS"; //$NON-NLS-1$
  public static final String kReqTypeGetPublishers = "RM_GET_PUBLISHERS"; //$NON-NLS-1$
  public static final String kReqTypeGetNumPublishers = "RM_GET_NUMPUBLISHERS"; //$NON-NLS-1$
  public static final String kReqTypeGetPublisher = "RM_GET_PUBLISHER"; //$NON-NLS-1$
  public static final String kReqTypeAddPublisher = "RM_ADD_PUBLISHER"; //$NON-NLS-1$
  public static final String kReqTypeUpdatePublisher = "RM_UPDATE_PUBLISHER"; //$NON-NLS-1$
  public static final String kReqTypeRemovePublisher = "RM_REMOVE_PUBLISHER"; //$NON-NLS-1$

  /**
   * This is the only RELAY value in the "RM_" family. It pairs by name with kReqKeyRelayObject
   * ("relayObject").
   */
  public static final String kReqTypeRelayMessage = "RM_RELAY_MESSAGE"; //$NON-NLS-1$

  /**
   * "publisher" starts every key here. "publisherName" is not a prefix of "publisherConfigName",
   * but "publisherObject" equals kReqKeyPublisherPublisherObject further down.
   */
  public static final String kReqKeyPublisherName = "publisherName"; //$NON-NLS-1$
  public static final String kReqKeyPublisherLimit = "publisherLimit"; //$NON-NLS-1$
  public static final String kReqKeyPublisherObject = "publisherObject"; //$NON-NLS-1$
  public static final String kReqKeyPublicationName = "publisherConfigName"; //$NON-NLS-1$
  public static final String kReqKeyPublicationLimit = "publisherConfigLimit"; //$NON-NLS-1$
  public static final String kReqKeyPublicationObject = "publisherConfigObject"; //$NON-NLS-1$

  public static final String kReqKeyRelayObject = "relayObject"; //$NON-NLS-1$

  // Publisher messages requests:

  public static final String kReqTypePublisherRegistration = "REGISTRATION"; //$NON-NLS-1$
  /**
   * These have the same values as the subscriber message types: a received "SHUTDOWN", "STARTUP",
   * "CONFIGURE", "REGISTRATION" or "TEST" compares equal to both the subscriber and the publisher
   * constant. RELAY, on the line below, appears only here.
   */
  public static final String kReqTypePublisherShutdown = "SHUTDOWN"; //$NON-NLS-1$
  public static final String kReqTypePublisherStartup = "STARTUP"; //$NON-NLS-1$
  public static final String kReqTypePublisherConfigure = "CONFIGURE"; //$NON-NLS-1$
  public static final String kReqTypePublisherRelay = "RELAY"; //$NON-NLS-1$
  public static final String kReqTypePublisherTest = "TEST"; //$NON-NLS-1$

  /**
   * Three of the four publisher message keys repeat subscriber key values: "configureObject",
   * "notificationObject" and "registrationObject". "publisherObject" repeats
   * kReqKeyPublisherObject.
   */
  public static final String kReqKeyPublisherConfigureObject = "configureObject"; //$NON-NLS-1$
  public static final String kReqKeyPublisherNotificationObject = "notificationObject"; //$NON-NLS-1$
  public static final String kReqKeyPublisherRegistrationObject = "registrationObject"; //$NON-NLS-1$
  public static final String kReqKeyPublisherPublisherObject = "publisherObject"; //$NON-NLS-1$

  /**
   * The configuration migration related request type strings. These map to
   * specific requests for configuration migration.
   */
  public static final String kReqTypeConfigMigrationImportPackage = "CONFIG_MIG_IMPORT_PACKAGE"; //$NON-NLS-1$
  /**
   * Configuration migration values start with "CONFIG_MIG_". Each _ASYNC value is its synchronous
   * value plus "_ASYNC", so "CONFIG_MIG_IMPORT_PACKAGE" is a prefix of
   * "CONFIG_MIG_IMPORT_PACKAGE_ASYNC". The cleanup constant kReqTypeCleanupMigrationGetRunningJob
   * is "CU_" + the value of kReqTypeConfigMigrationGetRunningJob.
   */
  public static final String kReqTypeConfigMigrationExportPackage = "CONFIG_MIG_EXPORT_PACKAGE"; //$NON-NLS-1$
  public static final String kReqTypeConfigMigrationImportPackageAsync = "CONFIG_MIG_IMPORT_PACKAGE_ASYNC"; //$NON-NLS-1$
  public static final String kReqTypeConfigMigrationExportPackageAsync = "CONFIG_MIG_EXPORT_PACKAGE_ASYNC"; //$NON-NLS-1$
  public static final String kReqTypeConfigMigrationGetProperties = "CONFIG_MIG_GET_PROPERTIES"; //$NON-NLS-1$
  public static final String kReqTypeConfigMigrationGetFilter = "CONFIG_MIG_GET_FILTER"; //$NON-NLS-1$
  public static final String kReqTypeConfigMigrationGetRunningJob = "CONFIG_MIG_GET_RUNNING_JOB"; //$NON-NLS-1$
  public static final String kReqTypeConfigMigrationGetLogFile = "CONFIG_MIG_GET_LOG_FILE"; //$NON-NLS-1$

  /**
   * All nine keys start with "configuration", and so does kReqKeyConfigurationHostname further
   * down. "configurationImportMode" and "configurationProjectImportMode" differ by the inserted
   * word Project, so neither is a prefix of the other.
   */
  public static final String kReqKeyConfigurationFileCRCCheckingEnabled = "configurationFileCRCCheckingEnabled"; //$NON-NLS-1$
  public static final String kReqKeyConfigurationFilter = "configurationFilter"; //$NON-NLS-1$
  public static final String kReqKeyConfigurationDetailLevel = "configurationDetailLevel"; //$NON-NLS-1$
  public static final String kReqKeyConfigurationImportMode = "configurationImportMode"; //$NON-NLS-1$
  public static final String kReqKeyConfigurationProjectImportMode = "configurationProjectImportMode"; //$NON-NLS-1$
  public static final String kReqKeyConfigurationPauseNotifications = "configurationPauseNotifications"; //$NON-NLS-1$
  public static final String kReqKeyConfigurationSharedResource = "configurationSharedResource"; //$NON-NLS-1$
  public static final String kReqKeyConfigurationPath = "configurationPath"; //$NON-NLS-1$
  public static final String kReqKeyConfigurationNMDirectives = "configurationNMDirectives"; //$NON-NLS-1$

  /**
   * The encryption related request type strings. These map to specific requests
   * for encryption.
   */
  public static final String kReqTypeEncryptGetInfo = "ENCRYPT_GET_INFO"; //$NON-NLS-1$
  /**
   * Encryption values start with "ENCRYPT_". The two key-file transfers differ only in the verb,
   * DOWNLOAD against UPLOAD.
   */
  public static final String kReqTypeEncryptGetKeyInfos = "ENCRYPT_GET_KEYINFOS"; //$NON-NLS-1$
  public static final String kReqTypeEncryptDownloadKeyFile = "ENCRYPT_DOWNLOAD_KEYFILE"; //$NON-NLS-1$
  public static final String kReqTypeEncryptUploadKeyFile = "ENCRYPT_UPLOAD_KEYFILE"; //$NON-NLS-1$
  public static final String kReqTypeEncryptGenerateKey = "ENCRYPT_GENERATE_KEY"; //$NON-NLS-1$
  public static final String kReqTypeEncryptChangeToSystemMode = "ENCRYPT_CHANGE_TOSYSTEMMODE"; //$NON-NLS-1$
  public static final String kReqTypeEncryptGetStatus = "ENCRYPT_GET_STATUS"; //$NON-NLS-1$

  /**
   * "keyFileCRCCheckingEnabled" ends like the other CRC flags. "keyEncryptionMode" is the value
   * behind the Java name kReqKeyEncryptionMode.
   */
  public static final String kReqKeyKeyFileCRCCheckingEnabled = "keyFileCRCCheckingEnabled"; //$NON-NLS-1$
  public static final String kReqKeyEncryptionMode = "keyEncryptionMode"; //$NON-NLS-1$

  /**
   * The licensing related request type strings. These map to specific requests
   * for licensing.
   */
  public static final String kReqTypeLicensingInstallLicenseFile = "LIC_INSTALL_LICENSE_FILE"; //$NON-NLS-1$
  /**
   * Licensing values start with "LIC_". "LIC_INSTALL_LICENSE_FILE" is a prefix of
   * "LIC_INSTALL_LICENSE_FILE_FROM_LICENSESERVER". kReqTypeLicensingGetLicenseStatus
   * ("LIC_GET_LICENSE_STATUS") is a prefix of "LIC_GET_LICENSE_STATUS_FROM_LICENSESERVER".
   * "LIC_GET_MACHINE_KEY" and "LIC_GET_MACHINE_UUID" share everything up to the last word.
   */
  public static final String kReqTypeLicensingGetLicenseFileCapabilities = "LIC_GET_LICENSE_FILE_CAPABILITIES"; //$NON-NLS-1$
  public static final String kReqTypeLicensingInstallLicenseFileFromLicenseServer = "LIC_INSTALL_LICENSE_FILE_FROM_LICENSESERVER"; //$NON-NLS-1$
  public static final String kReqTypeLicensingGetLicenseRequestStatusFromLicenseServer = "LIC_GET_LICENSE_STATUS_FROM_LICENSESERVER"; //$NON-NLS-1$
  public static final String kReqTypeLicensingGenerateLicenseRequest = "LIC_GENERATE_LICENSE_REQUEST"; //$NON-NLS-1$
  public static final String kReqTypeLicensingGetMachineKey = "LIC_GET_MACHINE_KEY"; //$NON-NLS-1$
  public static final String kReqTypeLicensingGetMachineUuid = "LIC_GET_MACHINE_UUID"; //$NON-NLS-1$

  public static final String kReqTypeLicensingRefreshLicenseFileFromLicenseServer = "LIC_REFRESH_LICENSE_FILE_FROM_LICENSESERVER"; //$NON-NLS-1$
  /**
   * kReqTypeLicensingGetLicenseRefreshStatusFromLicenseServer is
   * "LIC_REFRESH_GET_STATUS_FROM_LICENSESERVER". It starts with "LIC_REFRESH_", like the request
   * above it, not with "LIC_GET_".
   */
  public static final String kReqTypeLicensingGetLicenseRefreshStatusFromLicenseServer = "LIC_REFRESH_GET_STATUS_FROM_LICENSESERVER"; //$NON-NLS-1$

  public static final String kReqTypeLicensingGetLicenseStatus = "LIC_GET_LICENSE_STATUS"; //$NON-NLS-1$

  public static final String kReqTypeLicensingIsLicenseManagementEnabled = "LIC_IS_LICENSE_MANAGEMENT_ENABLED"; //$NON-NLS-1$

  /**
   * These keys are plain lower-camel words with no licensing prefix. "category" equals
   * kReqKeyCleanupTaskCategory, and "email" equals the XML attribute kXmlUserAccount_Email, so
   * equal strings do not identify the licensing group.
   */
  public static final String kReqKeyLicensingCategory = "category"; //$NON-NLS-1$
  public static final String kReqKeyLicensingSalesSource = "salesSource"; //$NON-NLS-1$
  public static final String kReqKeyLicensingFirstName = "firstName"; //$NON-NLS-1$
  public static final String kReqKeyLicensingLastName = "lastName"; //$NON-NLS-1$
  public static final String kReqKeyLicensingEmail = "email"; //$NON-NLS-1$
  public static final String kReqKeyLicensingSerialNumber = "serialNumber"; //$NON-NLS-1$
  public static final String kReqKeyLicensingFmeServerUri = "fmeServerUri"; //$NON-NLS-1$
  public static final String kReqKeyLicensingPublicIp = "publicIp"; //$NON-NLS-1$

  /**
   * The configuration related request type strings. These map to specific
   * requests for the configuration.
   */
  public static final String kReqTypeConfigUpdatePublicHostname = "CONFIG_MNG_UPDATE_PUBLIC_HOSTNAME"; //$NON-NLS-1$
  /**
   * Values here start with "CONFIG_MNG_". They share "CONFIG_" with the migration values, so a
   * test on "CONFIG_" alone matches both families.
   */
  public static final String kReqTypeConfigInstallDefaultComponents = "CONFIG_MNG_INSTALL_DEFAULT_COMPONENTS"; //$NON-NLS-1$

  public static final String kReqKeyConfigurationHostname = "configurationHostname"; //$NON-NLS-1$

  /**
   * The shared resources related request type strings. These map to specific
   * requests for shared resources.
   */
  public static final String kReqTypeGetSharedResources = "SR_GET_SHAREDRESOURCES"; //$NON-NLS-1$
  /**
   * Shared resource values start with "SR_". "SR_GET" (kReqTypeSharedResourceGet) is a prefix of
   * "SR_GET_SHAREDRESOURCES", "SR_GET_SHAREDRESOURCE", "SR_GET_NUMSHAREDRESOURCES", their _BYUSER
   * forms and "SR_GET_SRTYPES". A startsWith test on it therefore accepts most of the list and get
   * requests.
   */
  public static final String kReqTypeGetNumSharedResources = "SR_GET_NUMSHAREDRESOURCES"; //$NON-NLS-1$
  public static final String kReqTypeGetSharedResourcesByUser = "SR_GET_SHAREDRESOURCES_BYUSER"; //$NON-NLS-1$
  public static final String kReqTypeGetNumSharedResourcesByUser = "SR_GET_NUMSHAREDRESOURCES_BYUSER"; //$NON-NLS-1$
  public static final String kReqTypeGetSharedResource = "SR_GET_SHAREDRESOURCE"; //$NON-NLS-1$

  public static final String kReqTypeSharedResourceExists = "SR_EXISTS"; //$NON-NLS-1$
  /**
   * "SR_DOWNLOAD" is a prefix of "SR_DOWNLOAD_URL", which is a prefix of "SR_DOWNLOAD_URL_PARAMS".
   * UPLOAD has the same three-level chain. "SR_EXISTS" is a prefix of "SR_EXISTS_SR".
   */
  public static final String kReqTypeSharedResourceDownload = "SR_DOWNLOAD"; //$NON-NLS-1$
  public static final String kReqTypeSharedResourceUpload = "SR_UPLOAD"; //$NON-NLS-1$
  public static final String kReqTypeSharedResourceDownloadUrl = "SR_DOWNLOAD_URL"; //$NON-NLS-1$
  public static final String kReqTypeSharedResourceUploadUrl = "SR_UPLOAD_URL"; //$NON-NLS-1$
  public static final String kReqTypeSharedResourceDownloadUrlParams = "SR_DOWNLOAD_URL_PARAMS"; //$NON-NLS-1$
  public static final String kReqTypeSharedResourceUploadUrlParams = "SR_UPLOAD_URL_PARAMS"; //$NON-NLS-1$
  public static final String kReqTypeTestSharedResource = "SR_TEST_SHAREDRESOURCE"; //$NON-NLS-1$

  public static final String kReqTypeSharedResourceCopy = "SR_COPY"; //$NON-NLS-1$
  public static final String kReqTypeSharedResourceMove = "SR_MOVE"; //$NON-NLS-1$
  public static final String kReqTypeSharedResourceGet = "SR_GET"; //$NON-NLS-1$
  public static final String kReqTypeSharedResourceList = "SR_LIST"; //$NON-NLS-1$
  public static final String kReqTypeSharedResourceMake = "SR_MAKE"; //$NON-NLS-1$
  public static final String kReqTypeSharedResourceDelete = "SR_DELETE"; //$NON-NLS-1$
  /**
   * The resource-to-resource values start "SR_SR_". Comparing against "SR_COPY" or "SR_MOVE" with
   * equals keeps the two copy and move forms separate, because neither value is a prefix of the
   * other.
   */
  public static final String kReqTypeSharedResourceToSharedResourceCopy = "SR_SR_COPY"; //$NON-NLS-1$
  public static final String kReqTypeSharedResourceToSharedResourceMove = "SR_SR_MOVE"; //$NON-NLS-1$
  public static final String kReqTypeSharedResourceGetTypes = "SR_GET_SRTYPES"; //$NON-NLS-1$
  public static final String kReqTypeSharedResourceExistsSharedResource = "SR_EXISTS_SR"; //$NON-NLS-1$
  public static final String kReqTypeSharedResourceAddSharedResource = "SR_ADD_SR"; //$NON-NLS-1$
  public static final String kReqTypeSharedResourceUpdateSharedResource = "SR_UPDATE_SR"; //$NON-NLS-1$
  public static final String kReqTypeSharedResourceRemoveSharedResource = "SR_REMOVE_SR"; //$NON-NLS-1$

  /**
   * Shared resource keys are "sr" + a camel-case word. The Src and Dest keys pair names and paths:
   * "srSrcName" with "srSrcPath", and "srDestName" with "srDestPath". "srName" and "srPath" are
   * the single-resource forms.
   */
  public static final String kReqKeySharedResourceName = "srName"; //$NON-NLS-1$
  public static final String kReqKeySharedResourceSrcName = "srSrcName"; //$NON-NLS-1$
  public static final String kReqKeySharedResourceDestName = "srDestName"; //$NON-NLS-1$
  public static final String kReqKeySharedResourcePath = "srPath"; //$NON-NLS-1$
  public static final String kReqKeySharedResourceSrcPath = "srSrcPath"; //$NON-NLS-1$
  public static final String kReqKeySharedResourceDestPath = "srDestPath"; //$NON-NLS-1$
  public static final String kReqKeySharedResourceRecursive = "srRecursive"; //$NON-NLS-1$
  public static final String kReqKeySharedResourceObject = "srObject"; //$NON-NLS-1$
  public static final String kReqKeySharedResourceParameters = "srParams"; //$NON-NLS-1$
  public static final String kReqKeySharedResourceLimit = "srLimit"; //$NON-NLS-1$

  /**
   * The Node/fme server cluster related request type strings. These map to
   * requests for the node/fme server cluster.
   */
  public static final String kReqTypeNodeExists = "NODE_EXISTS"; //$NON-NLS-1$
  /**
   * Node values start with "NODE_". "NODE_GETNODEINFO" is a prefix of "NODE_GETNODEINFOS".
   * "NODE_REGISTER", "NODE_DEREGISTER" and "NODE_ISREGISTERED" share no common prefix beyond
   * "NODE_".
   */
  public static final String kReqTypeGetDeploymentInfo = "NODE_GETDEPLOYMENTINFO"; //$NON-NLS-1$
  public static final String kReqTypeGetNodeInfos = "NODE_GETNODEINFOS"; //$NON-NLS-1$
  public static final String kReqTypeGetNumNodes = "NODE_GETNUMNODES"; //$NON-NLS-1$
  public static final String kReqTypeGetNodeInfo = "NODE_GETNODEINFO"; //$NON-NLS-1$
  public static final String kReqTypeAddNode = "NODE_ADDNODE"; //$NON-NLS-1$
  public static final String kReqTypeRemoveNode = "NODE_REMOVENODE"; //$NON-NLS-1$
  public static final String kReqTypeIsNodeRegistered = "NODE_ISREGISTERED"; //$NON-NLS-1$
  public static final String kReqTypeRegisterNode = "NODE_REGISTER"; //$NON-NLS-1$
  public static final String kReqTypeDeregisterNode = "NODE_DEREGISTER"; //$NON-NLS-1$

  public static final String kReqKeyNodeName = "nodeName"; //$NON-NLS-1$
  public static final String kReqKeyNodeInfoObject = "nodeInfoObject"; //$NON-NLS-1$

  /**
   * "NODE_GETPROCESSCONFIG" is a prefix of "NODE_GETPROCESSCONFIGS",
   * "NODE_GETPROCESSCONFIGSBYTYPE", "NODE_GETPROCESSCONFIGTEMPLATE" and
   * "NODE_GETPROCESSCONFIGTEMPLATES". This is the longest such chain among the node values.
   */
  public static final String kReqTypeNodeGetProcessConfigTemplate = "NODE_GETPROCESSCONFIGTEMPLATE"; //$NON-NLS-1$
  public static final String kReqTypeNodeGetProcessConfigTemplates = "NODE_GETPROCESSCONFIGTEMPLATES"; //$NON-NLS-1$
  public static final String kReqTypeNodeProcessConfigExists = "NODE_PROCESSCONFIGEXISTS"; //$NON-NLS-1$
  public static final String kReqTypeNodeAddProcessConfig = "NODE_ADDPROCESSCONFIG"; //$NON-NLS-1$
  public static final String kReqTypeNodeRemoveProcessConfig = "NODE_REMOVEPROCESSCONFIG"; //$NON-NLS-1$
  /**
   * The remove-by-type value is "NODE_REMOVEPROCESSCONFIGBYTYPE", with singular CONFIG, while the
   * get-by-type value further down is "NODE_GETPROCESSCONFIGSBYTYPE". Each must be written exactly
   * as it is here.
   */
  public static final String kReqTypeNodeRemoveProcessConfigsByType = "NODE_REMOVEPROCESSCONFIGBYTYPE"; //$NON-NLS-1$
  public static final String kReqTypeNodeRemoveProcessConfigs = "NODE_REMOVEPROCESSCONFIGS"; //$NON-NLS-1$
  public static final String kReqTypeNodeGetProcessConfig = "NODE_GETPROCESSCONFIG"; //$NON-NLS-1$
  public static final String kReqTypeNodeGetProcessConfigsByType = "NODE_GETPROCESSCONFIGSBYTYPE"; //$NON-NLS-1$
  public static final String kReqTypeNodeGetProcessConfigs = "NODE_GETPROCESSCONFIGS"; //$NON-NLS-1$

  /**
   * "NODE_STARTPROCESS" (kReqTypeNodeStartProcess) is a prefix of "NODE_STARTPROCESSES" and
   * "NODE_STARTPROCESSESBYTYPE"; the STOP values have the same structure.
   * "NODE_STARTVOLATILEPROCESS" shares only "NODE_START" with them.
   */
  public static final String kReqTypeNodeStartProcessesByType = "NODE_STARTPROCESSESBYTYPE"; //$NON-NLS-1$
  public static final String kReqTypeNodeStartProcesses = "NODE_STARTPROCESSES"; //$NON-NLS-1$
  public static final String kReqTypeNodeStopProcessesByType = "NODE_STOPPROCESSESBYTYPE"; //$NON-NLS-1$
  public static final String kReqTypeNodeStopProcesses = "NODE_STOPPROCESSES"; //$NON-NLS-1$

  public static final String kReqTypeNodeGetProcessInfo = "NODE_GETPROCESSINFO"; //$NON-NLS-1$
  public static final String kReqTypeNodeGetProcessInfosByType = "NODE_GETPROCESSINFOSBYTYPE"; //$NON-NLS-1$
  public static final String kReqTypeNodeGetProcessInfos = "NODE_GETPROCESSINFOS"; //$NON-NLS-1$
  public static final String kReqTypeNodeStartProcess = "NODE_STARTPROCESS"; //$NON-NLS-1$
  public static final String kReqTypeNodeStartVolatileProcess = "NODE_STARTVOLATILEPROCESS"; //$NON-NLS-1$
  public static final String kReqTypeNodeStopProcess = "NODE_STOPPROCESS"; //$NON-NLS-1$

  /**
   * The process keys are the bare words "processName", "processType" and "processConfigObject".
   * kReqValueRegistered is a value, not a key; it is capitalised like kReqValueEnabled and
   * kReqValueDisabled, and equals is case-sensitive.
   */
  public static final String kReqKeyNodeProcessName = "processName"; //$NON-NLS-1$
  public static final String kReqKeyNodeProcessType = "processType"; //$NON-NLS-1$
  public static final String kReqKeyProcessConfigObject = "processConfigObject"; //$NON-NLS-1$
  public static final String kReqKeyNodeFilter = "nodeFilter"; //$NON-NLS-1$
  public static final String kReqValueRegistered = "Registered"; //$NON-NLS-1$

  /**
   * The cleanup related request type strings. These map to specific requests
   * for the cleanup utility.
   */
  public static final String kReqTypeCleanupGetTask = "CU_GETTASK"; //$NON-NLS-1$
  /**
   * Cleanup values start with "CU_". "CU_GETTASK" is a prefix of "CU_GETTASKS". The three
   * CLEANUPCONFIG values differ only in their verb: GET, UPDATE and RESET.
   */
  public static final String kReqTypeCleanupTaskExists = "CU_TASKEXISTS"; //$NON-NLS-1$
  public static final String kReqTypeCleanupGetTasks = "CU_GETTASKS"; //$NON-NLS-1$
  public static final String kReqTypeCleanupGetNumTasks = "CU_GETNUMTASKS"; //$NON-NLS-1$
  public static final String kReqTypeCleanupAddTask = "CU_ADDTASK"; //$NON-NLS-1$
  public static final String kReqTypeCleanupUpdateTask = "CU_UPDATETASK"; //$NON-NLS-1$
  public static final String kReqTypeCleanupRemoveTask = "CU_REMOVETASK"; //$NON-NLS-1$
  public static final String kReqTypeCleanupDoCleanup = "CU_DOCLEANUP"; //$NON-NLS-1$
  public static final String kReqTypeCleanupMigrationGetRunningJob = "CU_CONFIG_MIG_GET_RUNNING_JOB"; //$NON-NLS-1$
  public static final String kReqTypeCleanupGetCleanupConfig = "CU_GETCLEANUPCONFIG"; //$NON-NLS-1$
  public static final String kReqTypeCleanupUpdateCleanupConfig = "CU_UPDATECLEANUPCONFIG"; //$NON-NLS-1$
  public static final String kReqTypeCleanupResetCleanupConfig = "CU_RESETCLEANUPCONFIG"; //$NON-NLS-1$

  /**
   * The key values "category" and "name" are generic words. "category" also equals
   * kReqKeyLicensingCategory, and "name" equals many XML attribute constants, such as
   * kXmlService_Name.
   */
  public static final String kReqKeyCleanupTaskCategory = "category"; //$NON-NLS-1$
  public static final String kReqKeyCleanupTaskName = "name"; //$NON-NLS-1$

  /**
   * Cleanup object keys carry a "cu" prefix. "cuTaskObject" and "cuConfigObject" differ after it.
   */
  public static final String kReqKeyCleanupTaskObject = "cuTaskObject"; //$NON-NLS-1$
  public static final String kReqKeyCleanupConfigObject = "cuConfigObject"; //$NON-NLS-1$

  /**
   * The named connections related request type strings. These map to specific
   * requests for the named connections.
   */
  public static final String kReqTypeNCGetNames = "NC_NAMES_GET"; //$NON-NLS-1$
  /**
   * Named connection values start with "NC_". "NC_NAMEDCONNECTION_GET" is a prefix of
   * "NC_NAMEDCONNECTION_GET_NONCE" but not of "NC_NAMEDCONNECTIONS_GET", whose S comes earlier.
   * The schema and family-name values insert their noun before "_GET".
   */
  public static final String kReqTypeNCGetNamedConnections = "NC_NAMEDCONNECTIONS_GET"; //$NON-NLS-1$
  public static final String kReqTypeNCGetNamedConnection = "NC_NAMEDCONNECTION_GET"; //$NON-NLS-1$
  public static final String kReqTypeNCGetNamedConnectionByNonce = "NC_NAMEDCONNECTION_GET_NONCE"; //$NON-NLS-1$
  public static final String kReqTypeNCAddNamedConnection = "NC_NAMEDCONNECTION_ADD"; //$NON-NLS-1$
  public static final String kReqTypeNCUpdateNamedConnection = "NC_NAMEDCONNECTION_UPDATE"; //$NON-NLS-1$
  public static final String kReqTypeNCRemoveNamedConnection = "NC_NAMEDCONNECTION_REMOVE"; //$NON-NLS-1$
  public static final String kReqTypeNCExistsNamedConnection = "NC_NAMEDCONNECTION_EXISTS"; //$NON-NLS-1$
  public static final String kReqTypeNCGetNamedConnectionSchema = "NC_NAMEDCONNECTIONSCHEMA_GET"; //$NON-NLS-1$
  public static final String kReqTypeNCGetNamedConnectionSchemas = "NC_NAMEDCONNECTIONSCHEMAS_GET"; //$NON-NLS-1$
  public static final String kReqTypeNCGetNamedConnectionFamilyNames = "NC_NAMEDCONNECTIONFAMILYNAMES_GET"; //$NON-NLS-1$
  /**
   * "NC_NAMEDCONNECTIONS_GET_WEBSERVICE" is a prefix of "NC_NAMEDCONNECTIONS_GET_WEBSERVICES" and
   * "NC_NAMEDCONNECTIONS_GET_WEBSERVICENAMES". Only equals tells the single web service request
   * apart from the other two.
   */
  public static final String kReqTypeNCGetWebService = "NC_NAMEDCONNECTIONS_GET_WEBSERVICE"; //$NON-NLS-1$
  public static final String kReqTypeNCGetWebServices = "NC_NAMEDCONNECTIONS_GET_WEBSERVICES"; //$NON-NLS-1$
  public static final String kReqTypeNCSaveWebService = "NC_NAMEDCONNECTIONS_SAVE_WEBSERVICE"; //$NON-NLS-1$
  public static final String kReqTypeNCDeleteWebService = "NC_NAMEDCONNECTIONS_DELETE_WEBSERVICE"; //$NON-NLS-1$
  public static final String kReqTypeNCGetWebServiceNames = "NC_NAMEDCONNECTIONS_GET_WEBSERVICENAMES"; //$NON-NLS-1$
  public static final String kReqTypeNCRefreshAuthorizationInfo = "NC_NAMEDCONNECTIONS_REFRESH_AUTHORIZATION_INFO"; //$NON-NLS-1$
  public static final String kReqTypeNCExistsWebService = "NC_NAMEDCONNECTIONS_EXISTS_WEBSERVICE"; //$NON-NLS-1$

  public static final String kReqTypeNCGetAccessTokenByCode = "NC_NAMEDCONNECTIONS_GETACCESSTOKEN_BYCODE"; //$NON-NLS-1$

  /**
   * These two values start "NC_OAUTHV1SERVICE_". The OAuth V1 service-info values further down
   * start "NC_OAUTHV1_", so both sets share the prefix "NC_OAUTHV1".
   */
  public static final String kReqTypeNCOAuthV1ServiceGetRequestToken = "NC_OAUTHV1SERVICE_GET_REQUESTTOKEN"; //$NON-NLS-1$
  public static final String kReqTypeNCOAuthV1ServiceGetAccessToken = "NC_OAUTHV1SERVICE_GET_ACCESSTOKEN"; //$NON-NLS-1$
  /**
   * Named connection keys are lower case with an "nc" or "ncws" prefix. "nctype" is a prefix of
   * "nctypelist", and "ncwstype" is a prefix of "ncwstypelist", so a prefix match on the shorter
   * key would also take the list key.
   */
  public static final String kReqKeyNamedConnectionType = "nctype"; //$NON-NLS-1$
  public static final String kReqKeyNamedConnectionTypeList = "nctypelist"; //$NON-NLS-1$
  public static final String kReqKeyNamedConnectionName = "ncname"; //$NON-NLS-1$
  public static final String kReqKeyNamedConnectionNonce = "ncnonce"; //$NON-NLS-1$
  public static final String kReqKeyNamedConnectionFamily = "ncfamily"; //$NON-NLS-1$
  public static final String kReqKeyNamedConnectionObject = "ncobject"; //$NON-NLS-1$
  public static final String kReqKeyNamedConnectionWebServiceType = "ncwstype"; //$NON-NLS-1$
  public static final String kReqKeyNamedConnectionWebServiceTypeList = "ncwstypelist"; //$NON-NLS-1$
  public static final String kReqKeyNamedConnectionWebServiceObject = "ncwsobject"; //$NON-NLS-1$
  public static final String kReqKeyNamedConnectionWebServiceName = "ncwsname"; //$NON-NLS-1$
  public static final String kReqKeyNamedConnectionOriginalWebServiceName = "ncwsorigname"; //$NON-NLS-1$
  public static final String kReqKeyNamedConnectionAuthCode = "ncauthcode"; //$NON-NLS-1$
  public static final String kReqKeyNamedConnectionNewPassword = "ncnewpassword"; //$NON-NLS-1$

  // ncwsrequesttoken, ncwsrequesttokensecret, and ncwsverifier are for OAUTH V1
  public static final String kReqKeyNamedConnectionWebServiceRequestToken = "ncwsrequesttoken"; // OAUTH V1 //$NON-NLS-1$
  /**
   * "ncwsrequesttoken" is a prefix of "ncwsrequesttokensecret". These keys differ from
   * kReqKeyOAuthV1RequestToken, which is "requestToken".
   */
  public static final String kReqKeyNamedConnectionWebServiceRequestTokenSecret = "ncwsrequesttokensecret"; // OAUTH V1 //$NON-NLS-1$
  public static final String kReqKeyNamedConnectionWebServiceVerifier = "ncwsverifier"; // OAUTH V1 //$NON-NLS-1$

  /**
   * The project-related request type strings. These map to specific requests
   * for the projects.
   */
  public static final String kReqTypeProjGetNumProjects = "PROJ_GETNUMPROJECTS"; //$NON-NLS-1$
  /**
   * Project values start with "PROJ_". "PROJ_GETPROJECT" is a prefix of "PROJ_GETPROJECTS" and
   * "PROJ_GETPROJECTSBYOWNER". "PROJ_GETNUMPROJECTS" is a prefix of "PROJ_GETNUMPROJECTSBYOWNER".
   * The BYOWNER suffix is glued on with no underscore, unlike the _BYUSER values elsewhere.
   */
  public static final String kReqTypeProjGetNumProjectsByOwner = "PROJ_GETNUMPROJECTSBYOWNER"; //$NON-NLS-1$
  public static final String kReqTypeProjGetProjects = "PROJ_GETPROJECTS"; //$NON-NLS-1$
  public static final String kReqTypeProjGetProjectsByOwner = "PROJ_GETPROJECTSBYOWNER"; //$NON-NLS-1$
  public static final String kReqTypeProjGetProject = "PROJ_GETPROJECT"; //$NON-NLS-1$
  public static final String kReqTypeProjAddProject = "PROJ_ADDPROJECT"; //$NON-NLS-1$
  public static final String kReqTypeProjUpdateProject = "PROJ_UPDATEPROJECT"; //$NON-NLS-1$
  public static final String kReqTypeProjRemoveProject = "PROJ_REMOVEPROJECT"; //$NON-NLS-1$
  public static final String kReqTypeProjExistsProject = "PROJ_EXISTSPROJECT"; //$NON-NLS-1$
  public static final String kReqTypeProjGetRecentProjectsByUser = "PROJ_GETRECENTPROJECTSBYUSER"; //$NON-NLS-1$
  public static final String kReqTypeProjGetNumRecentProjectsByUser = "PROJ_GETNUMRECENTPROJECTSBYUSER"; //$NON-NLS-1$
  public static final String kReqTypeProjTestProject = "PROJ_TESTPROJECT"; //$NON-NLS-1$

  /**
   * All five keys start with "project". The include and delete flags, "projectIncludeItems" and
   * "projectDeleteItems", differ only in the verb.
   */
  public static final String kReqKeyProjectLimit = "projectLimit"; //$NON-NLS-1$
  public static final String kReqKeyProjectObject = "projectObject"; //$NON-NLS-1$
  public static final String kReqKeyProjectName = "projectName"; //$NON-NLS-1$
  public static final String kReqKeyProjectIncludeItems = "projectIncludeItems"; //$NON-NLS-1$
  public static final String kReqKeyProjectDeleteItems = "projectDeleteItems"; //$NON-NLS-1$

  /**
   * The job router tag related request type strings. These map to specific
   * requests for the job router tag.
   */
  public static final String kReqTypeJRAddTag = "JR_ADDTAG"; //$NON-NLS-1$
  /**
   * Tag values start with "JR_". "JR_GETALLTAGS" is a prefix of "JR_GETALLTAGSUMMARIES", because
   * SUMMARIES begins with the S of TAGS. So even the list request is matched by a startsWith test
   * intended for the summaries.
   */
  public static final String kReqTypeJRUpdateTag = "JR_UPDATETAG"; //$NON-NLS-1$
  public static final String kReqTypeJRRemoveTag = "JR_REMOVETAG"; //$NON-NLS-1$
  public static final String kReqTypeJRTagExists = "JR_TAGEXISTS"; //$NON-NLS-1$
  public static final String kReqTypeJRGetTag = "JR_GETTAG"; //$NON-NLS-1$
  public static final String kReqTypeJRGetAllTags = "JR_GETALLTAGS"; //$NON-NLS-1$
  public static final String kReqTypeJRGetAllTagSummaries = "JR_GETALLTAGSUMMARIES"; //$NON-NLS-1$
  public static final String kReqTypeJRGetNumTags = "JR_GETNUMTAGS"; //$NON-NLS-1$
  /**
   * The default-tag values differ only in their verb: "JR_GETDEFAULTTAG", "JR_SETDEFAULTTAG" and
   * "JR_REMOVEDEFAULTTAG". "JR_REFRESH" has no noun at all.
   */
  public static final String kReqTypeJRGetDefaultTag = "JR_GETDEFAULTTAG"; //$NON-NLS-1$
  public static final String kReqTypeJRSetDefaultTag = "JR_SETDEFAULTTAG"; //$NON-NLS-1$
  public static final String kReqTypeJRRemoveDefaultTag = "JR_REMOVEDEFAULTTAG"; //$NON-NLS-1$
  public static final String kReqTypeJRRefresh = "JR_REFRESH"; //$NON-NLS-1$

  /**
   * The version control related request type strings. These map to specific
   * requests for the version control.
   */
  public static final String kReqTypeVersionControlGet = "VERSIONCONTROL_GET"; //$NON-NLS-1$
  /**
   * Version control values start with "VERSIONCONTROL_". "VERSIONCONTROL_GET" is a prefix of
   * "VERSIONCONTROL_GETCOMMITS", "VERSIONCONTROL_GETNUMCOMMITS" and "VERSIONCONTROL_GETITEM", so
   * it cannot be found with startsWith.
   */
  public static final String kReqTypeVersionControlUpdate = "VERSIONCONTROL_UPDATE"; //$NON-NLS-1$
  public static final String kReqTypeVersionControlEnable = "VERSIONCONTROL_ENABLE"; //$NON-NLS-1$
  public static final String kReqTypeVersionControlRemove = "VERSIONCONTROL_REMOVE"; //$NON-NLS-1$
  public static final String kReqTypeVersionControlGetCommits = "VERSIONCONTROL_GETCOMMITS"; //$NON-NLS-1$
  public static final String kReqTypeVersionControlGetNumCommits = "VERSIONCONTROL_GETNUMCOMMITS"; //$NON-NLS-1$
  public static final String kReqTypeVersionControlPushCommits = "VERSIONCONTROL_PUSHCOMMITS"; //$NON-NLS-1$
  public static final String kReqTypeVersionControlFetchCommits = "VERSIONCONTROL_FETCHCOMMITS"; //$NON-NLS-1$
  public static final String kReqTypeVersionControlGetItem = "VERSIONCONTROL_GETITEM"; //$NON-NLS-1$

  /**
   * "commitRepository" is a prefix of "commitRepositoryItem". kReqKeyRefUpdateIsForced has the
   * value "refUpdateForced", without the Is of its Java name.
   */
  public static final String kReqKeyVersionControlObject = "versionControlObject"; //$NON-NLS-1$
  public static final String kReqKeyCommitLimit = "commitLimit"; //$NON-NLS-1$
  public static final String kReqKeyCommitRepository = "commitRepository"; //$NON-NLS-1$
  public static final String kReqKeyCommitRepositoryItem = "commitRepositoryItem"; //$NON-NLS-1$
  public static final String kReqKeyCommitSha = "commitSha"; //$NON-NLS-1$
  public static final String kReqKeyVersionControlIsEnabled = "versionControlIsEnabled"; //$NON-NLS-1$
  public static final String kReqKeyRefUpdateIsForced = "refUpdateForced"; //$NON-NLS-1$

  /**
   * The oAuth V1 related constants.
   */
  public static final String kReqTypeOAuthV1GetServiceInfo = "NC_OAUTHV1_GETSERVICEINFO"; //$NON-NLS-1$
  /**
   * The service-info values all start "NC_OAUTHV1_". The two delete values share
   * "NC_OAUTHV1_DELETESERVICEINFO_" and differ in the last word, TOKEN or EXPIRATION.
   */
  public static final String kReqTypeOAuthV1AddServiceInfo = "NC_OAUTHV1_ADDSERVICEINFO"; //$NON-NLS-1$
  public static final String kReqTypeOAuthV1UpdateServiceInfo = "NC_OAUTHV1_UPDATESERVICEINFO"; //$NON-NLS-1$
  public static final String kReqTypeOAuthV1DeleteServiceInfoByToken = "NC_OAUTHV1_DELETESERVICEINFO_TOKEN"; //$NON-NLS-1$
  public static final String kReqTypeOAuthV1DeleteServiceInfoByExpiration = "NC_OAUTHV1_DELETESERVICEINFO_EXPIRATION"; //$NON-NLS-1$
  /**
   * "requestToken" and "expiration" carry no group prefix. They are distinct from the
   * named-connection key "ncwsrequesttoken".
   */
  public static final String kReqKeyOAuthV1ServiceInfoObject = "oauthV1ServiceInfoObject"; //$NON-NLS-1$
  public static final String kReqKeyOAuthV1RequestToken = "requestToken"; //$NON-NLS-1$
  public static final String kReqKeyOAuthV1Expiration = "expiration"; //$NON-NLS-1$

  /**
   * The request keys and values.
   */
  public static final String kReqKeyValueDelimeter = "="; //$NON-NLS-1$

  /**
   * "userToken" is a prefix of kReqKeyUserTokenObject ("userTokenObject"). "clientID" differs from
   * the XML attribute kXmlApplicationResource_ClientID ("clientid") only in case, so equals
   * rejects one for the other and equalsIgnoreCase accepts it.
   */
  public static final String kReqKeyUserID = "userID"; //$NON-NLS-1$
  public static final String kReqKeyUserPassword = "userPassword"; //$NON-NLS-1$
  public static final String kReqKeyUserToken = "userToken"; //$NON-NLS-1$
  public static final String kReqKeyClientAddress = "clientAddress"; //$NON-NLS-1$
  public static final String kReqKeySsoAuthData = "ssoAuthData"; //$NON-NLS-1$
  public static final String kReqKeyIdentityObject = "identityObject"; //$NON-NLS-1$
  public static final String kReqKeyClientID = "clientID"; //$NON-NLS-1$
  
  public static final String kReqKeyKeyword = "keyword"; //$NON-NLS-1$
  public static final String kReqKeyRequest = "request"; //$NON-NLS-1$
  /**
   * "jobID" is a prefix of "jobIDs", so a key parser that matches by prefix has to try "jobIDs"
   * first or compare whole keys.
   */
  public static final String kReqKeyJobID = "jobID"; //$NON-NLS-1$
  public static final String kReqKeyJobLimit = "jobLimit"; //$NON-NLS-1$
  public static final String kReqKeyJobIDs = "jobIDs"; //$NON-NLS-1$
  public static final String kReqKeyJobMaxAgeSeconds = "jobMaxAgeSeconds"; //$NON-NLS-1$
  public static final String kReqKeyJobCategory = "jobCategory"; //$NON-NLS-1$
  public static final String kReqKeyJobExcludePubParams = "jobExcludePubParams"; //$NON-NLS-1$
  public static final String kReqKeyDescription = "description"; //$NON-NLS-1$
  public static final String kReqKeyPriority = "priority"; //$NON-NLS-1$
  public static final String kReqKeyRequesterHost = "requesterHost"; //$NON-NLS-1$
  public static final String kReqKeyRequesterResultPort = "requesterResultPort"; //$NON-NLS-1$
  public static final String kReqKeyNotificationMsg = "notificationMsg"; //$NON-NLS-1$
  public static final String kReqKeyTag = "tag"; //$NON-NLS-1$
  public static final String kReqKeyTTL = "ttl"; //$NON-NLS-1$
  public static final String kReqKeyTTC = "ttc"; //$NON-NLS-1$
  public static final String kReqKeyRTC = "rtc"; //$NON-NLS-1$
  public static final String kReqKeyEnableFilter = "enableFilter"; //$NON-NLS-1$
  /**
   * "serviceName" and "serviceObject" share "service" with "serviceID" further down. No one of the
   * three is a prefix of another.
   */
  public static final String kReqKeyServiceName = "serviceName"; //$NON-NLS-1$
  public static final String kReqKeyServiceObject = "serviceObject"; //$NON-NLS-1$
  public static final String kReqKeyRepositoryName = "repositoryName"; //$NON-NLS-1$
  public static final String kReqKeyRepositoryObject = "repositoryObject"; //$NON-NLS-1$
  /**
   * Item keys share "item": "itemType", "itemVersion", "itemName" and
   * "itemFileCRCCheckingEnabled". "resourceName" and its CRC flag follow on the next lines.
   */
  public static final String kReqKeyItemType = "itemType"; //$NON-NLS-1$
  public static final String kReqKeyItemVersion = "itemVersion"; //$NON-NLS-1$
  public static final String kReqKeyItemName = "itemName"; //$NON-NLS-1$
  public static final String kReqKeyItemFileCRCCheckingEnabled = "itemFileCRCCheckingEnabled"; //$NON-NLS-1$
  public static final String kReqKeyResourceName = "resourceName"; //$NON-NLS-1$
  public static final String kReqKeyResourceFileCRCCheckingEnabled = "resourceFileCRCCheckingEnabled"; //$NON-NLS-1$
  public static final String kReqKeyWorkspaceName = "workspaceName"; //$NON-NLS-1$
  public static final String kReqKeyCustomFormatName = "customFormatName"; //$NON-NLS-1$
  public static final String kReqKeyCustomTransformerName = "customTransformerName"; //$NON-NLS-1$
  public static final String kReqKeyTemplateName = "templateName"; //$NON-NLS-1$
  public static final String kReqKeyWorkspaceID = "workspaceID"; //$NON-NLS-1$
  public static final String kReqKeyFeatureTypeID = "featureTypeID"; //$NON-NLS-1$
  public static final String kReqKeyDatasetID = "datasetID"; //$NON-NLS-1$
  public static final String kReqKeyServiceID = "serviceID"; //$NON-NLS-1$
  public static final String kReqKeyPropertyAccessorObject = "propertyAccessorObject"; //$NON-NLS-1$
  /**
   * Unlike every other kReqKey constant, these two values already end with '='. kReqKeyFileLength
   * + 1024 gives "fileLength=1024"; adding kReqKeyValueDelimeter as well would give
   * "fileLength==1024".
   */
  public static final String kReqKeyFileLength = "fileLength="; //$NON-NLS-1$
  public static final String kReqKeyFileCRC = "fileCRC="; //$NON-NLS-1$
  public static final String kReqKeyLogFileCRCCheckingEnabled = "logFileCRCCheckingEnabled"; //$NON-NLS-1$
  public static final String kReqKeyFileMaxAgeSeconds = "fileMaxAgeSeconds"; //$NON-NLS-1$
  public static final String kReqKeyPause = "pause"; //$NON-NLS-1$
  /**
   * "resultMode" and "resultDatasetKeywords" share "result" but neither is a prefix of the other.
   * "keyword" (kReqKeyKeyword) is a different key from "resultDatasetKeywords".
   */
  public static final String kReqKeyResultMode = "resultMode"; //$NON-NLS-1$
  public static final String kReqKeyResultDatasetKeywords = "resultDatasetKeywords"; //$NON-NLS-1$
  public static final String kReqKeyExpiry = "expiry"; //$NON-NLS-1$
  public static final String kReqKeyContentType = "contentType"; //$NON-NLS-1$
  /**
   * "tag" (kReqKeyTag) is a prefix of "tagObject", "tagName" and "tagLimit", so whole-key
   * comparison is needed to tell the four apart.
   */
  public static final String kReqKeyTagObject = "tagObject"; //$NON-NLS-1$
  public static final String kReqKeyTagName = "tagName"; //$NON-NLS-1$
  public static final String kReqKeyJRTagLimit = "tagLimit"; //$NON-NLS-1$
  public static final String kReqKeyEngineName = "engineName"; //$NON-NLS-1$

  // Server session property constants:
  //
  public static final String kPropServerSessionInit_Identity = "IDENTITY";
  /**
   * Session property names are upper case. Their XML twins, two lines below, are the same words in
   * lower case, so "SECURITY_ENABLED".equalsIgnoreCase("security_enabled") is true and equals is
   * false. kPropServerSessionInit_Identity ("IDENTITY") equals kXmlIdentity_Element.
   */
  public static final String kPropServerSessionInit_SecurityEnabled = "SECURITY_ENABLED";
  public static final String kPropServerSessionInit_SecurityPubParm = "SECURITY_PUBPARM";
  public static final String kXmlServerSessionInit_SecurityEnabled = "security_enabled";
  public static final String kXmlServerSessionInit_SecurityPubParm = "security_pubparm";

  //
  // Special values:
  //
  public static final String kReqValueAll = "All";
  /**
   * Like kReqValueAll, these special values are capitalised words. Because equals is
   * case-sensitive, "enabled" does not match kReqValueEnabled.
   */
  public static final String kReqValueEnabled = "Enabled";
  public static final String kReqValueDisabled = "Disabled";

  //
  // Response values.
  //
  public static final String kResponseIsFalse = "false";
  /**
   * "true" and "false" are what String.valueOf(boolean) produces, and Boolean.parseBoolean reads
   * them back. It also accepts "TRUE", and returns false for anything that is not "true" in some
   * letter case.
   */
  public static final String kResponseIsTrue = "true";

  /**
   * "ERROR" and "SUCCESS" are upper case, unlike the boolean responses. Each error prefix ends
   * with ": ", so kResponseAuthenticationErrorPrefix + "text" gives "Authentication Error: text".
   * A startsWith check must include the trailing space to match a prefix built from these
   * constants.
   */
  public static final String kResponseIsError = "ERROR";
  public static final String kResponseAuthenticationErrorPrefix = "Authentication Error: ";
  public static final String kResponseAuthorizationErrorPrefix = "Authorization Error: ";
  public static final String kResponseCommunicationErrorPrefix = "Communication Error: ";
  public static final String kResponsePassiveCoreRequestErrorPrefix = "Passive Core Request Error: ";

  public static final String kResponseIsSuccess = "SUCCESS";
  /**
   * "ready_to_transfer" is lower case with underscores, unlike "SUCCESS" and "ERROR", and must be
   * compared exactly.
   */
  public static final String kResponseReadyToTransfer = "ready_to_transfer";

  /**
   * Xml element and attribute name constants.
   */
 public static final String kXmlNodeValuePrefix = "@";
 public static final String kXmlNodeNamePrefix = "./";

  //
  // SERVICE
  //

  public static final String kXmlService_Element = "SERVICE";
  /**
   * SERVICE attribute names are lower case. Most use underscores ("is_enabled", "url_pattern"),
   * but "isshareable" has none; the same "isshareable" value is used by repository, task, topic,
   * subscription, publication, shared resource and project.
   */
  public static final String kXmlService_ID = "service_id";
  public static final String kXmlService_Name = "name";
  public static final String kXmlService_DisplayName = "display_name";
  public static final String kXmlService_Description = "description";
  public static final String kXmlService_URLPattern = "url_pattern";
  public static final String kXmlService_IsEnabled = "is_enabled";
  public static final String kXmlService_IsWorkspaceRegistrationAllowed = "is_workspace_reg_allowed";
  public static final String kXmlService_IsCustomFormatRegistrationAllowed = "is_customformat_reg_allowed";
  public static final String kXmlService_IsCustomTransformRegistrationAllowed = "is_customtransform_reg_allowed";
  public static final String kXmlService_IsTemplateRegistrationAllowed = "is_template_reg_allowed";
  public static final String kXmlService_Owner = "owner";
  public static final String kXmlService_IsShareable = "isshareable";

  //
  // SERVICE_SUMMARY
  //

  public static final String kXmlServiceSummary_Element = "SERVICE_SUMMARY";
  /**
   * "SERVICE" is a prefix of "SERVICE_SUMMARY". A tag test with startsWith("SERVICE") therefore
   * accepts both elements, and only equals tells them apart.
   */
  public static final String kXmlServiceSummary_Name = "name";
  public static final String kXmlServiceSummary_DisplayName = "display_name";

  //
  // ITEM
  //

  public static final String kXmlItem_Element = "ITEM";
  /**
   * "ITEM" is a prefix of kXmlItemService_Element ("ITEM_SERVICE"). Among the attributes,
   * "requirements" is a prefix of "requirementskeyword", and "lastsavedate" differs from the
   * PROJECT attribute "lastSaveDate" only in case.
   */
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
  public static final String kXmlItem_LastPublishDate = "lastpublishdate";
  public static final String kXmlItem_IsVersioned = "isversioned";

  //
  // WORKSPACE_SUMMARY
  //

  public static final String kXmlWorkspaceSummary_Element = "WORKSPACE_SUMMARY";
  /**
   * "WORKSPACE_SUMMARY" starts with "WORKSPACE", as do kXmlWorkspace_Element
   * ("WORKSPACE_DEFINITIONS"), kXmlWorkspaceService_Element and kXmlRequest_Workspace. Matching
   * element names needs equals, not startsWith.
   */
  public static final String kXmlWorkspaceSummary_IsEnabled = "is_enabled";

  //
  // WORKSPACE_SERVICE
  //

  public static final String kXmlWorkspaceService_Element = "WORKSPACE_SERVICE";

  //
  // ATTRIBUTE (for FeatureType)
  //

  public static final String kXmlAttribute_Element = "ATTRIBUTE";
  /**
   * kXmlAttribute_Element and kXmlPropAttribute_Element, declared further down, are both
   * "ATTRIBUTE". The tag name alone does not say whether an ATTRIBUTE element belongs to a feature
   * type or to a property accessor.
   */
  public static final String kXmlAttribute_Decimals = "decimals";
  public static final String kXmlAttribute_FMEType = "fme_type";
  public static final String kXmlAttribute_Width = "width";
  public static final String kXmlAttribute_Name = "name";

  //
  // DATASET
  //
  public static final String kXmlDataset_Element = "DATASET";
  /**
   * DATASET attributes. "dataset_id" has the same form as "service_id", "feature_type_id" and
   * "workspace_id": lower case, with underscores.
   */
  public static final String kXmlDataset_ID = "dataset_id";
  public static final String kXmlDataset_Format = "format";
  public static final String kXmlDataset_Location = "location";
  public static final String kXmlDataset_Name = "name";
  public static final String kXmlDataset_IsSource = "is_source";

  //
  // FEATURE_TYPE
  //

  public static final String kXmlFeatureType_Element = "FEATURE_TYPE";
  /**
   * The FEATURE_TYPE element name contains an underscore, while its ID attribute is
   * "feature_type_id", which has the same words in lower case.
   */
  public static final String kXmlFeatureType_ID = "feature_type_id";
  public static final String kXmlFeatureType_Name = "name";
  public static final String kXmlFeatureType_Description = "description";

  //
  // PARAMETER
  //
  public static final String kXmlParameter_Element = "PARAMETER";
  /**
   * "options" is a prefix of "options_type", so attribute names must be compared whole.
   */
  public static final String kXmlParameter_Name = "name";
  public static final String kXmlParameter_Description = "description";
  public static final String kXmlParameter_DefaultVal = "default_val";
  public static final String kXmlParameter_ParamType = "param_type";
  public static final String kXmlParameter_OptionsType = "options_type";
  public static final String kXmlParameter_Options = "options";

  //
  // Option Types
  //
  public static final String kParameterOptionTypeValue_Default = "DEFAULT";
  /**
   * Option type values end in "_CONFIG", except "DEFAULT". "NAMEDCONNECTION_CONFIG" is a suffix of
   * "DBNAMEDCONNECTION_CONFIG", so endsWith or contains on the former also accepts the latter.
   */
  public static final String kParameterOptionTypeValue_SingleChoiceConfig = "SINGLECHOICE_CONFIG";
  public static final String kParameterOptionTypeValue_MultiChoiceConfig = "MULTICHOICE_CONFIG";
  public static final String kParameterOptionTypeValue_FileFilterConfig = "FILEFILTER_CONFIG";
  public static final String kParameterOptionTypeValue_OAUTHConfig = "OAUTH_CONFIG";
  public static final String kParameterOptionTypeValue_DBNamedConnectionConfig = "DBNAMEDCONNECTION_CONFIG";
  public static final String kParameterOptionTypeValue_NamedConnectionConfig = "NAMEDCONNECTION_CONFIG";
public static final String kParameterOptionTypeValue_UrlConfig = "URL_CONFIG";
public static final String kParameterOptionTypeValue_MultiDirectoryConfig = "MULTIDIRECTORY_CONFIG";

  /**
   * The two lookup parameter types share "LOOKUP_" and differ in the last word, CHOICE or LISTBOX.
   */
  public static final String kParameterType_LookupChoice = "LOOKUP_CHOICE";
  public static final String kParameterType_LookupListBox = "LOOKUP_LISTBOX";

  //
  // PROPERTY_ACCESSOR
  //

  public static final String kXmlPropAccessor_Element = "PROPERTY_ACCESSOR";
  // PROPERTY
  //

  public static final String kXmlPropMgr_Element = "PROPERTY";
  /**
   * "PROPERTY" is also the value of kXmlXFormRequest_PropElement and kXmlXFormResult_PropElement.
   * The PROPERTY tag name is thus shared by property accessors, transformation requests and
   * transformation results.
   */
  public static final String kXmlPropMgr_Category = "category";
  public static final String kXmlPropMgr_Name = "name";
  public static final String kXmlPropMgr_Value = "value";

  //
  // ATTRIBUTES
  //

  public static final String kXmlPropAttributes_Element = "ATTRIBUTES";

  //
  // ATTRIBUTE (for property accessor)
  //

  public static final String kXmlPropAttribute_Element = "ATTRIBUTE";
  /**
   * Property attribute names "name" and "value" are the same strings as the PROPERTY names "name"
   * and "value" above and as the transformation request and result property names.
   */
  public static final String kXmlPropAttribute_Name = "name";
  public static final String kXmlPropAttribute_Value = "value";

  //
  // WORKSPACE
  //

  public static final String kXmlWorkspace_Element = "WORKSPACE_DEFINITIONS";
  /**
   * kXmlWorkspace_Element is "WORKSPACE_DEFINITIONS", not "WORKSPACE". The plain "WORKSPACE"
   * element name is kXmlRequest_Workspace, in the request section.
   */
  public static final String kXmlWorkspace_ID = "workspace_id";
  public static final String kXmlWorkspace_IsEnabled = "is_enabled";

  //
  // CUSTOMFORMAT
  //
  public static final String kXmlCustomFormat_Element = "CUSTOMFORMAT";
  //
  // CUSTOMTRANSFORMER
  //
  public static final String kXmlCustomTransformer_Element = "CUSTOMTRANSFORMER";

  //
  // TEMPLATE
  //
  public static final String kXmlTemplate_Element = "TEMPLATE";

  //
  // RESOURCE
  //

  public static final String kXmlResource_Element = "RESOURCE";
  /**
   * RESOURCE uses "filesize", the same attribute name as ITEM. It has "name" and "description"
   * like most elements here.
   */
  public static final String kXmlResource_Name = "name";
  public static final String kXmlResource_Description = "description";
  public static final String kXmlResource_FileSize = "filesize";

  //
  // Repository
  //
  public static final String kXmlRepository_Element = "REPOSITORY";
  /**
   * REPOSITORY has "owner" and "isshareable", the same pair that SERVICE, TOPIC, TASK and the
   * other shareable elements use.
   */
  public static final String kXmlRepository_Name = "name";
  public static final String kXmlRepository_Description = "description";
  public static final String kXmlRepository_Owner = "owner";
  public static final String kXmlRepository_IsShareable = "isshareable";

  //
  // JOBROUTERTAG
  //
  public static final String kXmlJobRouterTag_Element = "JOBROUTERTAG";
  /**
   * "ASSIGNEDENGINE" is a prefix of "ASSIGNEDENGINES". "ASSIGNEDREPOSITORY" is not a prefix of
   * "ASSIGNEDREPOSITORIES", because Y and IES differ. Attribute names "repository" and "engine"
   * are singular lower-case words.
   */
  public static final String kXmlJobRouterTag_Name = "name";
  public static final String kXmlJobRouterTag_Description = "description";
  public static final String kXmlJobRouterTag_IsDefault = "isdefault";
  public static final String kXmlJobRouterTag_AssignedRepositoriesElement = "ASSIGNEDREPOSITORIES";
  public static final String kXmlJobRouterTag_AssignedRepositoryElement = "ASSIGNEDREPOSITORY";
  public static final String kXmlJobRouterTag_RepositoryName = "repository";
  public static final String kXmlJobRouterTag_AssignedEnginesElement = "ASSIGNEDENGINES";
  public static final String kXmlJobRouterTag_AssignedEngineElement = "ASSIGNEDENGINE";
  public static final String kXmlJobRouterTag_EngineName = "engine";

  //
  // REQUEST
  //

  public static final String kXmlRequest_Parameter = "-XML_PARAMETER";
  /**
   * An XML declaration naming ISO-8859-1 (Latin-1). The backslashes are Java escapes, so the value
   * itself contains plain double quotes. Text written after this header in another encoding would
   * not match what the declaration states.
   */
  public static final String kXmlRequest_Header = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
  /**
   * "TRANSFORMATION_REQUEST" is also the value of kXmlXFormRequest_Element. "PUBLISHED_PARAMETER"
   * and "FME_DIRECTIVE" below equal kXmlXFormRequest_PublishedParameter_Element and
   * kXmlXFormRequest_FMEDirective_Element.
   */
  public static final String kXmlRequest_TransformationRequest = "TRANSFORMATION_REQUEST";
  public static final String kXmlRequest_Workspace = "WORKSPACE";
  public static final String kXmlRequest_PublishedParameter = "PUBLISHED_PARAMETER";
  public static final String kXmlRequest_FMEDirective = "FME_DIRECTIVE";
  public static final String kXmlRequest_AttributeName = "name";
  public static final String kXmlRequest_Encoding = "encoding";
  /**
   * "encoding" is an attribute name and "HEX" an upper-case value. They are compared as exact
   * strings, so "hex" would not equal kXmlRequest_Hex.
   */
  public static final String kXmlRequest_Hex = "HEX";

  //
  // Published Parameters
  //
  //
public static final String kPublishedParameterPrefix = "--";

  //
  // FME Directives
  //
public static final String kFMEDirectivePrefix = "-";

  // XML transformation request and response.
 public static final String kXMLTransformationRequestEndTag1 = "</TRANSFORMATION_REQUEST>";
 /**
  * Together with kXMLTransformationRequestEndTag1 ("</TRANSFORMATION_REQUEST>"), these give the
  * three textual forms that can end the element: a closing tag, and an empty-element tag with or
  * without a space before "/>". Text that ends the element in any of these three ways contains one
  * of the three constants.
  */
 public static final String kXMLTransformationRequestEndTag2 = "<TRANSFORMATION_REQUEST/>";
 public static final String kXMLTransformationRequestEndTag3 = "<TRANSFORMATION_REQUEST />";
public static final String kXmlXFormRequest_PropElement = "PROPERTY";
 public static final String kXmlXFormRequest_PropName = "name";
 public static final String kXmlXFormRequest_PropValue = "value";

 //
 // TRANSFORMATION_REQUEST
 //

 public static final String kXmlXFormRequest_Element = "TRANSFORMATION_REQUEST";
 /**
  * Attribute and child names for TRANSFORMATION_REQUEST. "FME_DIRECTIVE", "TM_DIRECTIVE" and
  * "NM_DIRECTIVE" share the suffix "_DIRECTIVE". "TM_DIRECTIVE" also starts with the "TM_" prefix
  * used by job router request types.
  */
 public static final String kXmlXFormRequest_Subsection = "subsection";
 public static final String kXmlXFormRequest_WorkspacePath = "workspacepath";
 public static final String kXmlXFormRequest_PublishedParameter_Element = "PUBLISHED_PARAMETER";
 public static final String kXmlXFormRequest_FMEDirective_Element = "FME_DIRECTIVE";
 public static final String kXmlXFormRequest_TMDirective_Element = "TM_DIRECTIVE";
 public static final String kXmlXFormRequest_NMDirective_Element = "NM_DIRECTIVE";
 public static final String kXmlXFormRequest_Name = "name";
 public static final String kXmlXFormRequest_Value = "value";

 //
 // JOB
 //

 public static final String kXmlJob_Element = "JOB";
 /**
  * JOB attributes are lower case with underscores. The six date attributes all start "date_", so
  * "date_" + "queued" gives kXmlJob_DateQueued. Engine name and host share "fmeengine_".
  */
 public static final String kXmlJob_ID = "job_id";
 public static final String kXmlJob_DateDelivered = "date_delivered";
 public static final String kXmlJob_DateFinished = "date_finished";
 public static final String kXmlJob_DateQueued = "date_queued";
 public static final String kXmlJob_DateStarted = "date_started";
 public static final String kXmlJob_DateSubmitted = "date_submitted";
 public static final String kXmlJob_DateRequestedRun = "date_requested_run";
 public static final String kXmlJob_Description = "description";
 public static final String kXmlJob_Request = "request";
 public static final String kXmlJob_JobStatus = "job_status";
 public static final String kXmlJob_FMEEngineName = "fmeengine_name";
 public static final String kXmlJob_FMEEngineHost = "fmeengine_host";
 public static final String kXmlJob_UserName = "username";

 //
 // TRANSFORMATION_RESULT
 //

 public static final String kXmlXFormResult_Element = "TRANSFORMATION_RESULT";
 /**
  * TRANSFORMATION_RESULT reuses the PROPERTY, "name" and "value" strings of the transformation
  * request. The element name alone shows whether a PROPERTY belongs to a request or a result.
  */
 public static final String kXmlXFormResult_PropElement = "PROPERTY";
 public static final String kXmlXFormResult_PropName = "name";
 public static final String kXmlXFormResult_PropValue = "value";

 //
 // FMEENGINE
 //

 public static final String kXmlFMEEngine_Element = "FMEENGINE";
 /**
  * FMEENGINE attributes. "result_success_count" and "result_failure_count" differ from
  * "max_tx_result_success" and "max_tx_result_failure" in both prefix and suffix, so neither pair
  * is a prefix of the other.
  */
 public static final String kXmlFMEEngine_CurrentJobID = "current_job_id";
 public static final String kXmlFMEEngine_FMEHostName = "fmehost_name";
 public static final String kXmlFMEEngine_FMEInstanceName = "fmeinstance_name";
 public static final String kXmlFMEEngine_FMEPlatform = "fme_platform";
 public static final String kXmlFMEEngine_FMEBuildNumber = "fmebuild_number";
 public static final String kXmlFMEEngine_TransactionPort = "tx_port";
 public static final String kXmlFMEEngine_ResultSuccessCount = "result_success_count";
 public static final String kXmlFMEEngine_ResultFailureCount = "result_failure_count";
 public static final String kXmlFMEEngine_MaxTransactionResultSuccess = "max_tx_result_success";
 public static final String kXmlFMEEngine_MaxTransactionResultFailure = "max_tx_result_failure";

 //
 // IDENTITY
 //

 public static final String kXmlIdentity_Element = "IDENTITY";
 /**
  * "ROLE" is a prefix of "ROLES", so tag names need equals. The ROLE value also equals
  * kXmlUserAccount_RoleElement and the other ROLE element constants.
  */
 public static final String kXmlIdentity_ID = "id";
 public static final String kXmlIdentity_RolesElement = "ROLES";
 public static final String kXmlIdentity_RoleElement = "ROLE";
 public static final String kXmlIdentity_Name = "name";
 public static final String kXmlIdentity_IsAuthenticated = "is_authenticated";

 //
 // SSO_IDENTITY
 //

 public static final String kXmlSsoIdentity_Element = "SSO_IDENTITY";
 /**
  * The SSO_IDENTITY attribute is "auth_data". The request key kReqKeySsoAuthData is "ssoAuthData",
  * a different string.
  */
 public static final String kXmlSsoIdentity_State = "state";
 public static final String kXmlSsoIdentity_AuthData = "auth_data";

 //
 // USERACCOUNT
 //

 public static final String kXmlUserAccount_Element = "USERACCOUNT";
 /**
  * "userpassword" is a prefix of "userpasswordmodified". "ASSIGNEDROLES" and "ROLE" are the same
  * values that the APPRESOURCE and CATEGORY constants use.
  */
 public static final String kXmlUserAccount_UserName = "username";
 public static final String kXmlUserAccount_UserPassword = "userpassword";
 public static final String kXmlUserAccount_FullName = "fullname";
 public static final String kXmlUserAccount_Email = "email";
 public static final String kXmlUserAccount_UserPasswordModified = "userpasswordmodified";
 public static final String kXmlUserAccount_IsEnabled = "is_enabled";
 public static final String kXmlUserAccount_Type = "type";
 public static final String kXmlUserAccount_AssignedRolesElement = "ASSIGNEDROLES";
 public static final String kXmlUserAccount_RoleElement = "ROLE";
 public static final String kXmlUserAccount_RoleName = "name";

 //
 // USERROLE
 //

 public static final String kXmlUserRole_Element = "USERROLE";
 /**
  * USERROLE nests an element named "USERACCOUNT", the same string as kXmlUserAccount_Element. The
  * role's own "type" attribute matches kXmlUserAccount_Type.
  */
 public static final String kXmlUserRole_Name = "name";
 public static final String kXmlUserRole_AssignedUserAccountsElement = "ASSIGNEDUSERACCOUNTS";
 public static final String kXmlUserRole_UserAccountElement = "USERACCOUNT";
 public static final String kXmlUserRole_UserAccountName = "name";
 public static final String kXmlUserRole_Type = "type";

 //
 // APPRESOURCE
 //

 public static final String kXmlApplicationResource_Element = "APPRESOURCE";
 /**
  * APPRESOURCE uses "displayname" and "clientid" with no underscore. "PERMISSION" equals
  * kXmlPermission_Element, and "ASSIGNEDPERMISSIONS" equals
  * kXmlCategory_AssignedPermissionsElement.
  */
 public static final String kXmlApplicationResource_Name = "name";
 public static final String kXmlApplicationResource_DisplayName = "displayname";
 public static final String kXmlApplicationResource_ClientID = "clientid";
 public static final String kXmlApplicationResource_Category = "category";
 public static final String kXmlApplicationResource_Owner = "owner";
 public static final String kXmlApplicationResource_AssignedRolesElement = "ASSIGNEDROLES";
 public static final String kXmlApplicationResource_RoleElement = "ROLE";
 public static final String kXmlApplicationResource_RoleName = "name";
 public static final String kXmlApplicationResource_AssignedPermissionsElement = "ASSIGNEDPERMISSIONS";
 public static final String kXmlApplicationResource_PermissionElement = "PERMISSION";
 public static final String kXmlApplicationResource_PermissionName = "name";

 //
 // LOGFILEINFO

 public static final String kXmlLogFileInfo_Element = "LOGFILEINFO";
 /**
  * The log file size attribute is "size", the same as kXmlFileInfo_Size. "FILEINFO" is a suffix,
  * but not a prefix, of "LOGFILEINFO".
  */
 public static final String kXmlLogFileInfo_Size = "size";

 //
 // USERTOKEN
 //

 public static final String kXmlUserToken_Element = "USERTOKEN";
 /**
  * USERTOKEN attributes are named kXmlToken_* in Java. "expirationtimeout" and "expirationdate"
  * share "expiration". "firsttokendate" and "lasttokendate" share "tokendate".
  */
 public static final String kXmlToken_Token = "token";
 public static final String kXmlToken_ClientAddress = "clientaddress";
 public static final String kXmlToken_ExpirationTimeout = "expirationtimeout";
 public static final String kXmlToken_FirstTokenDate = "firsttokendate";
 public static final String kXmlToken_LastTokenDate = "lasttokendate";
 public static final String kXmlToken_ExpirationDate = "expirationdate";

 //
 // TASK
 //

 public static final String kXmlTask_Element = "TASK";
 /**
  * TASK uses "is_enabled" with an underscore together with "isshareable" without one, so both
  * spellings appear on one element.
  */
 public static final String kXmlTask_IsEnabled = "is_enabled";
 public static final String kXmlTask_UserName = "username";
 public static final String kXmlTask_Owner = "owner";
 public static final String kXmlTask_IsShareable = "isshareable";

 //
 // TASKCONFIG
 //

 public static final String kXmlTaskConfig_Element = "TASKCONFIG";
 /**
  * "TASKCONFIG" is a suffix of kXmlTransformationTaskConfig_Element ("TRANSFORMATIONTASKCONFIG"),
  * so endsWith("TASKCONFIG") accepts both element names.
  */
 public static final String kXmlTaskConfig_Category = "category";
 public static final String kXmlTaskConfig_Name = "name";
 public static final String kXmlTaskConfig_Description = "description";

 //
 // TRANSFORMATIONTASKCONFIG
 //

 public static final String kXmlTransformationTaskConfig_Element = "TRANSFORMATIONTASKCONFIG";
 public static final String kXmlTransformationTaskConfig_Request = "request";

 //
 // TRIGGER
 //

 public static final String kXmlTrigger_Element = "TRIGGER";
 /**
  * "TRIGGER" is a suffix of "DATEINTERVALTRIGGER" and "CRONTRIGGER". "starttime" and "endtime" are
  * lower case, with no underscore.
  */
 public static final String kXmlTrigger_StartTime = "starttime";
 public static final String kXmlTrigger_EndTime = "endtime";

 //
 // DATEINTERVALTRIGGER
 //

 public static final String kXmlDateIntervalTrigger_Element = "DATEINTERVALTRIGGER";
 /**
  * Interval triggers carry "intervalunit" and "repeatinterval". Both contain "interval" but
  * neither is a prefix of the other.
  */
 public static final String kXmlDateIntervalTrigger_IntervalUnit = "intervalunit";
 public static final String kXmlDateIntervalTrigger_RepeatInterval = "repeatinterval";

 //
 // CRONTRIGGER
 //

 public static final String kXmlCronTrigger_Element = "CRONTRIGGER";
 public static final String kXmlCronTrigger_CronExpression = "cronexpression";

 //
 // CATEGORY
 //

 public static final String kXmlCategory_Element = "CATEGORY";
 /**
  * Display names appear with three spellings across the elements: "display_name" (SERVICE,
  * SERVICE_SUMMARY, SUBSCRIBER, PUBLISHER), "displayname" (APPRESOURCE, SHAREDRESOURCE) and
  * "dislayName" (CATEGORY, PERMISSION). Each must be matched exactly as written.
  */
 public static final String kXmlCategory_Name = "name";
 public static final String kXmlCategory_DisplayName = "dislayName";
 public static final String kXmlCategory_AvailableCategoryPermissionsElement = "AVAILABLE_CATEGORY_PERMISSIONS";
 public static final String kXmlCategory_AvailableResourcePermissionsElement = "AVAILABLE_RESOURCE_PERMISSIONS";
 public static final String kXmlCategory_AssignedRolesElement = "ASSIGNEDROLES";
 public static final String kXmlCategory_AssignedPermissionsElement = "ASSIGNEDPERMISSIONS";

 //
 // PERMISSION
 //

 public static final String kXmlPermission_Element = "PERMISSION";
 /**
  * PERMISSION uses "dislayName", like CATEGORY, and adds "allowed".
  */
 public static final String kXmlPermission_Name = "name";
 public static final String kXmlPermission_DisplayName = "dislayName";
 public static final String kXmlPermission_Allowed = "allowed";

 //
 // ITEM_SERVICE
 //

 public static final String kXmlItemService_Element = "ITEM_SERVICE";

 //
 // TOPIC
 //

 public static final String kXmlTopic_Element = "TOPIC";
 /**
  * TOPIC has the same four attribute names as REPOSITORY: "name", "description", "owner" and
  * "isshareable".
  */
 public static final String kXmlTopic_Name = "name";
 public static final String kXmlTopic_Description = "description";
 public static final String kXmlTopic_Owner = "owner";
 public static final String kXmlTopic_IsShareable = "isshareable";

 //
 // SUBSCRIBER
 //

 public static final String kXmlSubscriber_Element = "SUBSCRIBER";
 public static final String kXmlSubscriber_Name = "name";
 public static final String kXmlSubscriber_DisplayName = "display_name";

 //
 // CONFIGURATION
 //

 public static final String kXmlSubscription_Element = "CONFIGURATION";
 /**
  * CONFIGURATION is the XML element behind the Subscription constants. It is a prefix of
  * kXmlConfigurationFilter_Element ("CONFIGURATIONFILTER"). "ASSIGNEDTOPIC" is a prefix of
  * "ASSIGNEDTOPICS", and the SUCCESS and FAILURE topic elements follow the same plural-by-S
  * pattern.
  */
 public static final String kXmlSubscription_Name = "name";
 public static final String kXmlSubscription_SubscriberName = "subscriber_name";
 public static final String kXmlSubscription_Owner = "owner";
 public static final String kXmlSubscription_IsShareable = "isshareable";
 public static final String kXmlSubscription_AssignedTopicsElement = "ASSIGNEDTOPICS";
 public static final String kXmlSubscription_AssignedTopicElement = "ASSIGNEDTOPIC";
 public static final String kXmlSubscription_TopicName = "topic";
 public static final String kXmlSubscription_SuccessTopicsElement = "SUCCESSTOPICS";
 public static final String kXmlSubscription_SuccessTopicElement = "SUCCESSTOPIC";
 public static final String kXmlSubscription_FailureTopicsElement = "FAILURETOPICS";
 public static final String kXmlSubscription_FailureTopicElement = "FAILURETOPIC";

 //
 // PUBLISHER
 //

 public static final String kXmlPublisher_Element = "PUBLISHER";
 public static final String kXmlPublisher_Name = "name";
 public static final String kXmlPublisher_DisplayName = "display_name";

 //
 // PUBLISHERCONFIG
 //

 public static final String kXmlPublication_Element = "PUBLISHERCONFIG";
 /**
  * PUBLISHERCONFIG uses the same topic element names as CONFIGURATION: "ASSIGNEDTOPICS",
  * "SUCCESSTOPICS", "FAILURETOPICS" and their singular forms. A topic element name alone does not
  * show which of the two contains it.
  */
 public static final String kXmlPublication_Name = "name";
 public static final String kXmlPublication_PublisherName = "publisher_name";
 public static final String kXmlPublication_Owner = "owner";
 public static final String kXmlPublication_IsShareable = "isshareable";
 public static final String kXmlPublication_AssignedTopicsElement = "ASSIGNEDTOPICS";
 public static final String kXmlPublication_AssignedTopicElement = "ASSIGNEDTOPIC";
 public static final String kXmlPublication_TopicName = "topic";
 public static final String kXmlPublication_SuccessTopicsElement = "SUCCESSTOPICS";
 public static final String kXmlPublication_SuccessTopicElement = "SUCCESSTOPIC";
 public static final String kXmlPublication_FailureTopicsElement = "FAILURETOPICS";
 public static final String kXmlPublication_FailureTopicElement = "FAILURETOPIC";

 //
 // SHAREDRESOURCE
 //

 public static final String kXmlSharedResource_Element = "SHAREDRESOURCE";
 /**
  * "SHAREDRESOURCE" is a prefix of kXmlSharedResourceUrlParam_Element ("SHAREDRESOURCEURLPARAM").
  * This element has the "isupdatable" and "ismigratable" flags beside "isshareable", all without
  * underscores.
  */
 public static final String kXmlSharedResource_Name = "name";
 public static final String kXmlSharedResource_DisplayName = "displayname";
 public static final String kXmlSharedResource_Description = "description";
 public static final String kXmlSharedResource_IsMigratable = "ismigratable";
 public static final String kXmlSharedResource_Type = "type";
 public static final String kXmlSharedResource_Owner = "owner";
 public static final String kXmlSharedResource_IsShareable = "isshareable";
 public static final String kXmlSharedResource_IsUpdatable = "isupdatable";

 //
 // SHAREDRESOURCEURLPARAM
 //

 public static final String kXmlSharedResourceUrlParam_Element = "SHAREDRESOURCEURLPARAM";

 //
 // FILEINFO
 //

 public static final String kXmlFileInfo_Element = "FILEINFO";
 /**
  * FILEINFO has "filetype", "size" and "date". "size" equals kXmlLogFileInfo_Size.
  */
 public static final String kXmlFileInfo_FileType = "filetype";
 public static final String kXmlFileInfo_Size = "size";
 public static final String kXmlFileInfo_Date = "date";

 //
 // PATH (for Shared Resource)
 //

 public static final String kXmlPath_Element = "PATH";
 /**
  * "abspath" differs from kXmlFileSystemInfo_AbsPath ("absPath") only in case, so equals treats
  * them as different attributes.
  */
 public static final String kXmlPath_Name = "name";
 public static final String kXmlPath_DirPath = "dirpath";
 public static final String kXmlPath_AbsPath = "abspath";

 //
 // CONFIGURATIONFILTER
 //

 public static final String kXmlConfigurationFilter_Element = "CONFIGURATIONFILTER";
 /**
  * CONFIGURATIONFILTER starts with "CONFIGURATION", the subscription element name, so a prefix
  * test on the shorter name accepts both.
  */
 public static final String kXmlConfigurationFilter_Name = "name";

 //
 // CLEANUP_CONFIG
 //

 public static final String kXml_Element = "CLEANUP_CONFIG";
 /**
  * Unlike most attribute names in this file, CLEANUP_CONFIG attributes are lower camel case.
  * Warning and critical thresholds come in parallel sets: a notification topic, a minimum size in
  * gigabytes, a minimum percentage, and an "Op" value.
  */
 public static final String kXml_WatchInterval = "watchInterval";
 public static final String kXml_TaskInterval = "taskInterval";
 public static final String kXml_WarningNotificationTopic = "warningNotificationTopic";
 public static final String kXml_WarningMinDiskSizeGigabyte = "warningMinDiskSizeGigabyte";
 public static final String kXml_WarningMinDiskSizePercent = "warningMinDiskSizePercent";
 public static final String kXml_WarningOp = "warningOp";
 public static final String kXml_CriticalNotificationTopic = "criticalNotificationTopic";
 public static final String kXml_CriticalMinDiskSizeGigabyte = "criticalMinDiskSizeGigabyte";
 public static final String kXml_CriticalMinDiskSizePercent = "criticalMinDiskSizePercent";
 public static final String kXml_CriticalOp = "criticalOp";

 //
 // CLEANUPTASK
 //

 public static final String kXmlCleanupTask_Element = "CLEANUPTASK";
 /**
  * CLEANUPTASK attributes repeat the TASKCONFIG names "category", "name" and "description", and
  * add "is_enabled".
  */
 public static final String kXmlCleanupTask_Category = "category";
 public static final String kXmlCleanupTask_Name = "name";
 public static final String kXmlCleanupTask_Description = "description";
 public static final String kXmlCleanupTask_IsEnabled = "is_enabled";

 //
 // ARCHIVEFILETASK
 //

 public static final String kXmlArchiveFileTask_Element = "ARCHIVEFILETASK";
 /**
  * "srcLocator", "destLocator" and "compressFiles" are also used by the job history and delete
  * tasks. "maxFileAge" appears here and in DELETEFILETASK.
  */
 public static final String kXmlArchiveFileTask_SourceLocator = "srcLocator";
 public static final String kXmlArchiveFileTask_DestLocator = "destLocator";
 public static final String kXmlArchiveFileTask_CompressFiles = "compressFiles";
 public static final String kXmlArchiveFileTask_FileFilter = "fileFilter";
 public static final String kXmlArchiveFileTask_MaxFileAge = "maxFileAge";

 //
 // ARCHIVEJOBHISTORYTASK
 //

 public static final String kXmlArchiveJobHistoryTask_Element = "ARCHIVEJOBHISTORYTASK";
 /**
  * ARCHIVEJOBHISTORYTASK uses "maxJobAge", the same string as kXmlDeleteJobHistoryTask_MaxJobAge,
  * instead of "maxFileAge".
  */
 public static final String kXmlArchiveJobHistoryTask_DestLocator = "destLocator";
 public static final String kXmlArchiveJobHistoryTask_CompressFiles = "compressFiles";
 public static final String kXmlArchiveJobHistoryTask_MaxJobAge = "maxJobAge";

 //
 // DELETEFILETASK
 //

 public static final String kXmlDeleteFileTask_Element = "DELETEFILETASK";
 public static final String kXmlDeleteFileTask_SourceLocator = "srcLocator";
 public static final String kXmlDeleteFileTask_FileFilter = "fileFilter";
 public static final String kXmlDeleteFileTask_MaxFileAge = "maxFileAge";

 //
 // DELETEJOBHISTORYTASK
 //

 public static final String kXmlDeleteJobHistoryTask_Element = "DELETEJOBHISTORYTASK";
 /**
  * The job history, system event and automation log tasks use three different age attributes:
  * "maxJobAge", "maxSystemEventAge" and "maxAge". "maxAge" is not a prefix of the others, since
  * they have Job or SystemEvent between max and Age.
  */
 public static final String kXmlDeleteJobHistoryTask_MaxJobAge = "maxJobAge";
 public static final String kXmlDeleteSystemEventTask_Element = "DELETESYSTEMEVENTTASK";
 public static final String kXmlDeleteSystemEventTask_MaxSystemEventAge = "maxSystemEventAge";
 public static final String kXmlDeleteAutomationLogsTask_Element = "DELETEAUTOMATIONLOGSTASK";
 public static final String kXmlDeleteAutomationLogsTask_MaxAge = "maxAge";

 //
 // CLEANUPLOCATION_SOURCE
 //

 public static final String kXmlCleanupLocation_Source_Element = "CLEANUPLOCATION_SOURCE";
 //
 // CLEANUPLOCATION_DEST

 public static final String kXmlCleanupLocation_Dest_Element = "CLEANUPLOCATION_DEST";

 //
 // properties for CLEANUPLOCATION_SOURCE and CLEANUPLOCATION_DEST
 //

 public static final String kXmlCleanupLocation_FullPath = "locationName";

 //
 // FILESYSTEMINFO
 //

 public static final String kXmlFileSystemInfo_Element = "FILESYSTEMINFO";
 /**
  * FILESYSTEMINFO attributes are camel case. "totalSpace", "freeSpace" and "usableSpace" share the
  * "Space" suffix.
  */
 public static final String kXmlFileSystemInfo_AbsPath = "absPath";
 public static final String kXmlFileSystemInfo_TotalSpace = "totalSpace";
 public static final String kXmlFileSystemInfo_FreeSpace = "freeSpace";
 public static final String kXmlFileSystemInfo_UsableSpace = "usableSpace";

 //
 // PROJECT
 //

 public static final String kXmlProject_Element = "PROJECT";
 /**
  * "PROJECT" is a prefix of "PROJECTITEM", "PROJECTSTATUS", "PROJECTSTATUSMESSAGE" and
  * "PROJECTDELETERESULT". "lastSaveDate" is camel case, unlike ITEM's "lastsavedate".
  */
 public static final String kXmlProject_Name = "name";
 public static final String kXmlProject_Description = "description";
 public static final String kXmlProject_LastSaveDate = "lastSaveDate";
 public static final String kXmlProject_UserName = "username";
 public static final String kXmlProject_Owner = "owner";
 public static final String kXmlProject_IsShareable = "isshareable";
 public static final String kXmlProject_ItemElement = "PROJECTITEM";
 public static final String kXmlProject_ItemType = "itemtype";
 public static final String kXmlProject_ItemScope = "itemscope";
 public static final String kXmlProject_ItemName = "itemname";

 //
 // PROJECTSTATUS
 //

 public static final String kXmlProjectStatus_Element = "PROJECTSTATUS";
 /**
  * "PROJECTSTATUS" is a prefix of "PROJECTSTATUSMESSAGE". "isSuccess" is camel case, unlike
  * "SUCCESS" in kResponseIsSuccess.
  */
 public static final String kXmlProjectStatus_IsSuccess = "isSuccess";

 //
 // PROJECTSTATUSMESSAGE
 //

 public static final String kXmlProjectStatusMessage_Element = "PROJECTSTATUSMESSAGE";
 /**
  * The message attribute is "message", the same string as kXmlCommit_Message.
  */
 public static final String kXmlProjectStatusMessage_Message = "message";

 //
 // PROJECTDELETERESULT
 //

 public static final String kXmlProjectDeleteResult_Element = "PROJECTDELETERESULT";
 /**
  * "isDeleted" is camel case, like "isSuccess" on PROJECTSTATUS.
  */
 public static final String kXmlProjectDeleteResult_IsDeleted = "isDeleted";

 //
 // VERSIONCONTROL
 //

 public static final String kXmlVersionControl_Element = "VERSIONCONTROL";
 /**
  * VERSIONCONTROL uses "isenabled" with no underscore, while SERVICE, TASK and several other
  * elements use "is_enabled".
  */
 public static final String kXmlVersionControl_RemoteUrl = "remoteurl";
 public static final String kXmlVersionControl_RemoteToken = "remotetoken";
 public static final String kXmlVersionControl_IsEnabled = "isenabled";

 //
 // COMMIT
 //

 public static final String kXmlCommit_Element = "COMMIT";
 /**
  * COMMIT attributes are lower case. "committername" is one word, and "sha" matches the tail of
  * the request key kReqKeyCommitSha ("commitSha") only when case is ignored.
  */
 public static final String kXmlCommit_Message = "message";
 public static final String kXmlCommit_Sha = "sha";
 public static final String kXmlCommit_Time = "time";
 public static final String kXmlCommit_CommitterName = "committername";

 //
 // STRINGMAP - a list of Key + Value pairs (STRINGMAP_ENTRY)
 //

 public static final String kXmlStringMap_Element = "STRINGMAP";
 /**
  * "STRINGMAP" is a prefix of "STRINGMAP_ENTRY". Entry attributes are "key" and "value".
  */
 public static final String kXmlStringMap_Entry_Element = "STRINGMAP_ENTRY";
 public static final String kXmlStringMap_Key = "key";
 public static final String kXmlStringMap_Value = "value";

 //
 // STRINGLIST - a list of Values (STRINGLIST_ENTRY)
 //

 public static final String kXmlStringList_Element = "STRINGLIST";
 /**
  * "STRINGLIST" is a prefix of "STRINGLIST_ENTRY". Its entries carry only "value", the same
  * attribute name as a STRINGMAP entry's value.
  */
 public static final String kXmlStringList_Entry_Element = "STRINGLIST_ENTRY";
 public static final String kXmlStringList_Value = "value";

}
