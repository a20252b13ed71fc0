/*
 * Holds only string constants, each a key naming one database statement, grouped by the area of
 * data it touches: jobs, services, repositories and items, datasets and feature types, users,
 * roles, permissions and categories, LDAP links, schedules, topics, subscriptions and
 * publications, failover, nodes, process configs, cleanup, shared resources, projects, version
 * control, OAuth tokens, last-insert IDs and tags. Each value is a compile-time constant, so a
 * class that uses one keeps its own copy of the string from when it was compiled. Changing a value
 * here therefore reaches other classes only after they are rebuilt. Most values repeat the
 * constant name without the kDB_ prefix and with a lower-case first letter, but some differ, so
 * code that matches on text must use the value itself.
 */
package COM.elrolix.fmeserver.database;

/**
 * Fields declared in an interface are implicitly public, static and final, so the explicit
 * modifiers below add nothing. A class that implements this interface can use the names
 * unqualified, and any other class writes IFMEServerDBConstants.kDB_Name. Because every value is a
 * literal, the strings are interned: == holds between two uses of one constant, but a key read or
 * built at run time is not guaranteed to be that same object, so equals is the reliable
 * comparison.
 */
public interface IFMEServerDBConstants
{
   /*************************************************
    *
    * PUBLIC DB STATEMENT CONSTANTS
    *
    *************************************************/

    //Query Related IDs EventQueuedJobs:
    public static final String kDB_UpdateJobStatus                    = "updateJobStatus";
    /**
     * The value keeps an underscore before numRetries that the constant name lacks. Anything that
     * looks this key up by its text must match updateJobQueue_numRetries exactly, not a form
     * rebuilt from the constant's name.
     */
    public static final String kDB_UpdateJobQueueNumRetries           = "updateJobQueue_numRetries";
    /**
     * This key and the archived one below are separate strings for a lookup by the same kind of
     * job ID. Choosing one never reaches the other's statement.
     */
    public static final String kDB_GetQueuedJobByJobID                = "getQueuedJobByJobID";
    public static final String kDB_GetArchivedJobByJobID              = "getArchivedJobByJobID";
    /**
     * The name covers queued and pulled jobs together. kDB_GetQueuedJobs below is a different
     * string, so the two keys are not interchangeable even where the results might overlap.
     */
    public static final String kDB_GetAllQueuedAndPulledJobs          = "getAllQueuedAndPulledJobs";
    /**
     * From here the job keys come in pairs, a plain key and a ByUser key, for the queued, running
     * and completed groups. Adding a new job state in the same style means adding both members of
     * the pair.
     */
    public static final String kDB_GetQueuedJobs                      = "getQueuedJobs";
    public static final String kDB_GetQueuedJobsByUser                = "getQueuedJobsByUser";
    public static final String kDB_GetRunningJobs                     = "getRunningJobs";
    public static final String kDB_GetRunningJobsByUser               = "getRunningJobsByUser";
    public static final String kDB_GetCompletedJobs                   = "getCompletedJobs";
    public static final String kDB_GetCompletedJobsByUser             = "getCompletedJobsByUser";
    /**
     * Four delete keys for completed jobs differ only in what selects the rows: by ID, by user,
     * all, or by date. Each is its own string, so picking the wrong constant selects a different
     * statement rather than failing.
     */
    public static final String kDB_DeleteCompletedJobsByID            = "deleteCompletedJobsByID";
    public static final String kDB_DeleteCompletedJobsByUser          = "deleteCompletedJobsByUser";
    public static final String kDB_DeleteAllCompletedJobs             = "deleteAllCompletedJobs";
    public static final String kDB_DeleteCompletedJobsByDate          = "deleteCompletedJobsByDate";
    public static final String kDB_DeleteJobFromQueuedJobs            = "deleteJobFromQueuedJobs";
    /**
     * Inserting a queued job and inserting a completed job use two distinct keys. The matching
     * last-insert key further down is named kDB_GetJobsLastInsertID, with a plural the insert keys
     * do not have.
     */
    public static final String kDB_InsertJob                          = "insertJob";
    public static final String kDB_InsertCompletedJob                 = "insertCompletedJob";
    public static final String kDB_UpdateJobRunning                   = "updateJobRunning";
	/**
	 * The GetNum keys mirror the list keys above one for one: queued, running and completed, each
	 * with and without ByUser. A new list key in this group would break that symmetry unless a
	 * count key is added beside it.
	 */
	public static final String kDB_GetNumQueuedJobs                   = "getNumQueuedJobs";
	public static final String kDB_GetNumQueuedJobsByUser             = "getNumQueuedJobsByUser";
	public static final String kDB_GetNumRunningJobs                  = "getNumRunningJobs";
	public static final String kDB_GetNumRunningJobsByUser            = "getNumRunningJobsByUser";
	public static final String kDB_GetNumCompletedJobs                = "getNumCompletedJobs";
	public static final String kDB_GetNumCompletedJobsByUser          = "getNumCompletedJobsByUser";
	/**
	 * The result lookup is keyed by job ID alone, while the existence check on the next line names
	 * both a job ID and a user. They are separate strings for separate statements.
	 */
	public static final String kDB_GetJobResultByJobID                = "getJobResultByJobID";
	public static final String kDB_GetJobExistByJobIDAndUser          = "getJobExistByJobIDAndUser";

    //Query Related IDs EventServices:
    public static final String kDB_GetServiceIDByName                 = "getServiceIDByName";
    /**
     * The service keys cover lookup by name and by enabled flag, plus add, update and remove by
     * name. Only the ID lookup in this group ends in IDByName.
     */
    public static final String kDB_GetServicesAll                     = "getServicesAll";
    public static final String kDB_GetServicesByIsEnabled             = "getServicesByIsEnabled";
    public static final String kDB_GetServiceByName                   = "getServiceByName";
    public static final String kDB_AddService                         = "addService";
    public static final String kDB_UpdateServiceByName                = "updateServiceByName";
    public static final String kDB_RemoveServiceByName                = "removeServiceByName";

    //Query Related IDs EventServiceProps:
    public static final String kDB_GetServicePropsByID                = "getServicePropsByID";
    /**
     * Service properties have one read key by ID and one by ID plus category, but inserting and
     * deleting use only insert and delete-by-ID keys.
     */
    public static final String kDB_GetServicePropsByIDCategory        = "getServicePropsByIDCategory";
    
    public static final String kDB_InsertServiceProp                  = "insertServiceProp";
    public static final String kDB_DeleteServicePropsByID             = "deleteServicePropsByID";

    //Query Related IDs EventRepositories:
    public static final String kDB_GetRepositoryIDByName              = "getRepositoryIDByName";
    /**
     * Repository reads come in two forms, All and a plain one, each with a count key. The same
     * trio repeats below with a ByOwner suffix.
     */
    public static final String kDB_GetRepositoriesAll                 = "getRepositoriesAll";
    public static final String kDB_GetRepositories                    = "getRepositories";
    public static final String kDB_GetRepositoryByName                = "getRepositoryByName";
    public static final String kDB_GetNumRepositories                 = "getNumRepositories";

    public static final String kDB_GetRepositoriesAllByOwner          = "getRepositoriesAllByOwner";
    public static final String kDB_GetRepositoriesByOwner             = "getRepositoriesByOwner";
    public static final String kDB_GetNumRepositoriesByOwner          = "getNumRepositoriesByOwner";

    /**
     * Despite sitting among repository keys, this name refers to an app resource checked by owner.
     * Its value is independent of the kDB_GetAppResource keys in the user section.
     */
    public static final String kDB_GetAppResourceExistByOwner         = "getAppResourceExistByOwner";
    public static final String kDB_AddRepository                      = "addRepository";
    public static final String kDB_UpdateRepository                   = "updateRepository";
    public static final String kDB_RemoveRepositoryByName             = "removeRepositoryByName";
    /**
     * The case-insensitive name lookup is a separate key from kDB_GetRepositoryByName. Similar
     * keys exist for items and item resources further down.
     */
    public static final String kDB_GetRepositoryNameCaseInsensitive   = "getRepositoryNameCaseInsensitive";

    //Query Related IDs RepositoryItems:
    public static final String kDB_GetItemIDByName                    = "getItemIDByName";
    /**
     * Item keys split into full items and summaries. The summary keys below are listed with count
     * keys that share their selection.
     */
    public static final String kDB_GetItemByName                      = "getItemByName";

    public static final String kDB_GetItemsAllByType                  = "getItemsAllByType";
    public static final String kDB_GetItemSummariesAllByType          = "getItemSummariesAllByType";
    public static final String kDB_GetItemSummaryByName               = "getItemSummaryByName";
    public static final String kDB_GetItemSummaries                   = "getItemSummaries";
    public static final String kDB_GetNumItemSummaries                = "getNumItemSummaries";
    /**
     * The constant name ends in ByRepUser, but its value reads ByRepAndUser. The same holds for
     * the count key on the next line and for the two favourite-item keys further down. A lookup by
     * text must use the value's spelling.
     */
    public static final String kDB_GetItemSummariesByRepUser          = "getItemSummariesByRepAndUser";
    public static final String kDB_GetNumItemSummariesByRepUser       = "getNumItemSummariesByRepAndUser";
    public static final String kDB_GetItemSummariesByUser             = "getItemSummariesByUser";
    public static final String kDB_GetNumItemSummariesByUser          = "getNumItemSummariesByUser";

    public static final String kDB_InsertItem                         = "insertItem";
    public static final String kDB_UpdateItem                         = "updateItem";
    /**
     * Item writes have separate keys for a full update and for updating only the versioned flag.
     * Item versions then get their own insert, remove and get keys keyed by name.
     */
    public static final String kDB_UpdateItemIsVersioned              = "updateItemIsVersioned";
    public static final String kDB_RemoveItemByName                   = "removeItemByName";
    public static final String kDB_InsertItemVersion                  = "insertItemVersion";
    public static final String kDB_RemoveItemVersionByName            = "removeItemVersionByName";
    public static final String kDB_GetItemVersionByName               = "getItemVersionByName";
    /**
     * The constant is spelled CaseInsenstive while its value spells CaseInsensitive. Java code
     * must use the constant name as written, and text matching must use the value.
     */
    public static final String kDB_GetItemNameCaseInsenstive          = "getItemNameCaseInsensitive";

    /**
     * Favourite items repeat the summary pattern used for items: one summary key, plus
     * by-repository-and-user and by-user list keys, each with a count key.
     */
    public static final String kDB_InsertFavoriteItem                 = "insertFavoriteItem";
    public static final String kDB_RemoveFavoriteItem                 = "removeFavoriteItem";
    public static final String kDB_GetFavoriteItemSummary             = "getFavoriteItemSummary";
    /**
     * As with the item summary keys, the constant says ByRepUser and the value says ByRepAndUser.
     */
    public static final String kDB_GetFavoriteItemSummariesByRepUser  = "getFavoriteItemSummariesByRepAndUser";
    public static final String kDB_GetNumFavoriteItemSummariesByRepUser = "getNumFavoriteItemSummariesByRepAndUser";
    public static final String kDB_GetFavoriteItemSummariesByUser     = "getFavoriteItemSummariesByUser";
    public static final String kDB_GetNumFavoriteItemSummariesByUser  = "getNumFavoriteItemSummariesByUser";

    /**
     * Item properties are addressed by ID, by ID and category, and by ID, category and name for
     * the ID lookup. Deletion exists both by ID alone and by ID plus category.
     */
    public static final String kDB_GetItemPropIDByIDCategoryName      = "getItemPropIDByIDCategoryName";
    public static final String kDB_GetItemPropsByIDCategory           = "getItemPropsByIDCategory";
    public static final String kDB_GetItemPropsByID                   = "getItemPropsByID";
    public static final String kDB_InsertItemProp                     = "insertItemProp";
    public static final String kDB_UpdateItemProp                     = "updateItemProp";
    public static final String kDB_DeleteItemPropsByID                = "deleteItemPropsByID";
    public static final String kDB_DeleteItemPropsByIDCategory        = "deleteItemPropsByIDCategory";

    /**
     * Item resource updates and removals are keyed by ID, while reads are keyed by name or return
     * all. The name-to-ID key bridges the two.
     */
    public static final String kDB_GetItemResIDByName                 = "getItemResIDByName";
    public static final String kDB_GetItemResByName                   = "getItemResByName";
    public static final String kDB_GetItemResAll                      = "getItemResAll";
    public static final String kDB_InsertItemRes                      = "insertItemRes";
    public static final String kDB_UpdateItemResByID                  = "updateItemResByID";
    public static final String kDB_RemoveItemResByID                  = "removeItemResByID";
    public static final String kDB_GetItemResNameCaseInsensitive      = "getItemResNameCaseInsensitive";

    /**
     * Item-service links have reads by name, by ID, by type and by item name. Registration reads
     * come by type, for all items, and per item. Writing uses just insert and delete keys.
     */
    public static final String kDB_GetItemServiceByName               = "getItemServiceByName";
    public static final String kDB_GetItemServiceByID                 = "getItemServiceByID";
    public static final String kDB_GetItemServicesAllByType           = "getItemServicesAllByType";
    public static final String kDB_GetItemServicesAllByItemName       = "getItemServicesAllByItemName";
    public static final String kDB_GetRegisteredItemsByType           = "getRegisteredItemsByType";
    public static final String kDB_GetAllRegisteredItems              = "getAllRegisteredItems";
    public static final String kDB_GetItemRegistrations               = "getItemRegistrations";
    /**
     * This key reads service summaries by item ID. The other keys in this group select by name or
     * type.
     */
    public static final String kDB_GetServiceSummariesByItemID        = "getServiceSummariesByItemID";
    public static final String kDB_InsertItemService                  = "insertItemService";
    public static final String kDB_DeleteItemService                  = "deleteItemService";

    //Query Related IDs - Datasets
    public static final String kDB_GetDatasets                        = "getDatasets";
    /**
     * Datasets, dataset properties and parameters each have only a get, an insert and a delete
     * key. Nothing in this group names an update.
     */
    public static final String kDB_InsertDataset                      = "insertDataset";
    public static final String kDB_DeleteDatasets                     = "deleteDatasets";

    //Query Related IDs - Dataset Properties
    public static final String kDB_GetDatasetPropsByID                = "getDatasetPropsByID";
    public static final String kDB_InsertDatasetProp                  = "insertDatasetProp";
    public static final String kDB_DeleteDatasetPropsByID             = "deleteDatasetPropsByID";

    //Query Related IDs - Parameters
    public static final String kDB_GetParameters                      = "getParameters";
    public static final String kDB_InsertParameter                    = "insertParameter";
    public static final String kDB_DeleteParameters                   = "deleteParameters";

    //Query Related IDs - FeatureTypes
    public static final String kDB_GetFeatureTypes                    = "getFeatureTypes";
    /**
     * Feature types and attributes have get and insert keys but no delete key here. Feature type
     * properties, by contrast, have a delete-by-ID key.
     */
    public static final String kDB_InsertFeatureType                  = "insertFeatureType";

    //Query Related IDs - FeatureTypeProps
    public static final String kDB_GetFeatureTypePropsByID            = "getFeatureTypePropsByID"; 
    public static final String kDB_InsertFeatureTypeProp              = "insertFeatureTypeProp"; 
    public static final String kDB_DeleteFeatureTypePropsByID         = "deleteFeatureTypePropsByID";

    //Query Related IDs - Attributes
    public static final String kDB_GetAttributes                      = "getAttributes";
    public static final String kDB_InsertAttribute                    = "insertAttribute";

    /**
     * This key sits after the attribute keys but, by its name, reads global items. It is not tied
     * to the feature-type group above.
     */
    public static final String kDB_GetGlobalItemsAll                  = "getGlobalItemsAll";

    //Query Related IDs EventUsers:
    public static final String kDB_GetUserAccountIDByName             = "getUserAccountIDByName";
    /**
     * The three IDByName keys resolve names of user accounts, user roles and app resources. Other
     * keys in this section are keyed by ID for updates and by name for removal.
     */
    public static final String kDB_GetUserRoleIDByName                = "getUserRoleIDByName";
    public static final String kDB_GetAppResourceIDByName             = "getAppResourceIDByName";

    public static final String kDB_GetUserAccountByName               = "getUserAccountByName";
    public static final String kDB_GetUserRoleByName                  = "getUserRoleByName";
    public static final String kDB_GetAppResourceByName               = "getAppResourceByName";
    /**
     * App resources can be read by name alone or by name and owner. They are two different
     * strings, so each selects its own statement.
     */
    public static final String kDB_GetAppResourceByNameAndOwner       = "getAppResourceByNameAndOwner";

    public static final String kDB_AddUserAccount                     = "addUserAccount";
    public static final String kDB_AddUserRole                        = "addUserRole";
    public static final String kDB_AddAppResource                     = "addAppResource";

    /**
     * Category keys sit among the user, role and app-resource keys and follow the same add,
     * update-by-ID and remove-by-name pattern.
     */
    public static final String kDB_AddCategory                        = "addCategory";

    public static final String kDB_UpdateUserAccountByID              = "updateUserAccountByID";
    /**
     * User accounts have two update-by-ID keys, one whose name excludes the password. Which one a
     * caller picks decides which statement runs.
     */
    public static final String kDB_UpdateUserAccountNoPasswordByID    = "updateUserAccountNoPasswordByID";
    public static final String kDB_UpdateUserRoleByID                 = "updateUserRoleByID";
    public static final String kDB_UpdateAppResourceByID              = "updateAppResourceByID";

    public static final String kDB_UpdateCategoryByID                 = "updateCategoryByID";

    public static final String kDB_RemoveUserAccountByName            = "removeUserAccountByName";
    public static final String kDB_RemoveUserRoleByName               = "removeUserRoleByName";
    public static final String kDB_RemoveAppResourceByName            = "removeAppResourceByName";

    public static final String kDB_RemoveCategoryByName               = "removeCategoryByName";

    /**
     * The list keys pair with the GetNum count keys further down: accounts, roles, app resources
     * and app resources by owner. Categories have only a count key in this section.
     */
    public static final String kDB_GetUserAccounts                    = "getUserAccounts";
    public static final String kDB_GetUserRoles                       = "getUserRoles";
    public static final String kDB_GetAppResources                    = "getAppResources";
    public static final String kDB_GetAppResourcesByOwner             = "getAppResourcesByOwner";
    public static final String kDB_GetAppResourcesByCategoryName      = "getAppResourcesByCategoryName";
    public static final String kDB_GetAppResourcesByCategoryNameAndOwner = "getAppResourcesByCategoryNameAndOwner";

    /**
     * Role assignments are replaced through delete keys, by user account ID or by role ID, plus an
     * insert key.
     */
    public static final String kDB_DeleteAssignedRolesByUserAccountID = "deleteAssignedRolesByUserAccountID";
    public static final String kDB_DeleteAssignedUserAccountsByRoleID = "deleteAssignedUserAccountsByRoleID";
    public static final String kDB_InsertUserAccountAssignedRole      = "insertUserAccountAssignedRole";

    /**
     * Role and permission removal for categories has two delete keys, roles and permissions, while
     * app resources have only a roles delete key. The insert keys that follow match that split.
     */
    public static final String kDB_DeleteRolesByAppResourceID         = "deleteRolesByAppResourceID";
	public static final String kDB_DeleteRolesByCategoryID            = "deleteRolesByCategoryID";
    public static final String kDB_DeletePermissionsByCategoryID      = "deletePermissionsByCategoryID";
    public static final String kDB_InsertAppResourceAssignedRole      = "insertAppResourceAssignedRole";
	public static final String kDB_InsertCategoryAssignedRole         = "insertCategoryAssignedRole";
    public static final String kDB_InsertCategoryPermission           = "insertCategoryPermission";
    public static final String kDB_InsertPermissionAssignedAction     = "insertPermissionAssignedAction";

    /**
     * Assigned-role reads are keyed in many ways: by user name, role name, app resource name, user
     * account name, user account ID and client ID. Each is a separate string.
     */
    public static final String kDB_GetAssignedUserRolesByUserName     = "getAssignedUserRolesByUserName";
    public static final String kDB_GetAssignedUserAccountsByRoleName  = "getAssignedUserAccountsByRoleName";
    public static final String kDB_GetAssignedUserRolesByAppResourceName = "getAssignedUserRolesByAppResourceName";
    public static final String kDB_GetUserAccountIDByNamePassword     = "getUserAccountIDByNamePassword";
    
    public static final String kDB_GetAssignedUserRolesByUserAccountName =  "getAssignedUserRolesByUserAccountName";
    public static final String kDB_GetAssignedUserRolesByUserAccountID =  "getAssignedUserRolesByUserAccountID";
    public static final String kDB_GetAssignedUserRolesByClientID     = "getAssignedUserRolesByClientID";
    /**
     * Password and email updates are keyed by name, unlike the account updates above, which are
     * keyed by ID. The password update key also names the current password.
     */
    public static final String kDB_UpdateUserAccountPasswordByNamePassword = "updateUserAccountPasswordByNamePassword";
    public static final String kDB_UpdateUserAccountEmailByName       = "updateUserAccountEmailByName";

    public static final String kDB_GetNumUserAccounts                 = "getNumUserAccounts";
    public static final String kDB_GetNumUserRoles                    = "getNumUserRoles";
    public static final String kDB_GetNumAppResources                 = "getNumAppResources";
    public static final String kDB_GetNumAppResourcesByOwner          = "getNumAppResourcesByOwner";

    public static final String kDB_GetNumCategories                   = "getNumCategories";

    /**
     * Permissions are read by type here. Keys that read permission names by app resource or
     * category together with a role ID follow below.
     */
    public static final String kDB_GetPermissionsByType               = "getPermissionsByType";

    /**
     * User tokens have an ID lookup by name, a lookup of the token's account by token, and get,
     * get-all, insert, update and remove keys.
     */
    public static final String kDB_GetUserTokenIDByName               = "getUserTokenIDByName";
    
    public static final String kDB_GetTokenAccountByToken             = "getTokenAccountByToken";

    public static final String kDB_GetUserToken                       = "getUserToken";
    public static final String kDB_GetAllUserTokens                   = "getAllUserTokens";
    public static final String kDB_InsertUserToken                    = "insertUserToken";
    public static final String kDB_UpdateUserToken                    = "updateUserToken";
    public static final String kDB_RemoveUserToken                    = "removeUserToken";
    
    /**
     * The constant names say Application, but both values use App. The second value also adds
     * ByName, which its constant name does not have.
     */
    public static final String kDB_GetApplicationResourceCategories   = "getAppResourceCategories";
    public static final String kDB_GetApplicationResourceCategory     = "getAppResourceCategoryByName";
    public static final String kDB_GetCategoryIDByName                = "getCategoryIDByName";
    /**
     * Permission names are read by app resource and role ID here, and by category and role ID a
     * few lines below. Both keys take a role ID.
     */
    public static final String kDB_GetPermissionNamesByAppResourceAndRoleID       = "getPermissionNamesByAppResourceAndRoleID";
    public static final String kDB_GetPermissionIDByName              = "getPermissionIDByName";

    /**
     * Role reads for categories and resources are split by category name, action name and
     * permission name. Each key is distinct, so choosing between category-level and resource-level
     * permissions depends on picking the right constant.
     */
    public static final String kDB_GetAllUserRoles                    = "getAllUserRoles";
    public static final String kDB_GetAssignedUserRolesByAppResourceAndActionName = "getAssignedUserRolesByAppResourceAndActionName";
    public static final String kDB_GetAssignedUserRolesByCategoryName = "getAssignedUserRolesByCategoryName";
    public static final String kDB_GetResourcePermissionsByCategoryName = "getResourcePermissionsByCategoryName";
    public static final String kDB_GetCategoryPermissionsByCategoryName = "getCategoryPermissionsByCategoryName";
    public static final String kDB_GetCategoryPermissionIDs           = "getCategoryPermissionIDs";
    public static final String kDB_GetPermissionNamesByCategoryAndRoleID            = "getPermissionNamesByCategoryAndRoleID";

	// used by categories
	public static final String kDB_GetAssignedUserRolesByCategoryAndActionName = "getAssignedUserRolesByCategoryAndActionName";
	/**
	 * The category-permission and resource-permission variants of the assigned-role lookup are
	 * separate keys, one for each kind of permission name.
	 */
	public static final String kDB_GetAssignedUserRolesByCategoryPermissionName = "getAssignedUserRolesByCategoryPermissionName";
	public static final String kDB_GetAssignedUserRolesByResourcePermissionName = "getAssignedUserRolesByResourcePermissionName";

    /**
     * Actions and permissions have add keys and an action ID lookup by name. The last-insert key
     * for actions is in the last-insert group further down.
     */
    public static final String kDB_GetActionIDByName                  = "getActionIDByName";
    public static final String kDB_AddPermission                      = "addPermission";
    public static final String kDB_AddAction                          = "addAction";

    /**
     * LDAP servers are keyed by name throughout, with separate keys for the server row, its
     * properties and its last-synchronized update. Removing a server and removing its properties
     * are two separate keys.
     */
    public static final String kDB_GetLdapServerIdByName              = "getLdapServerIdByName";
    public static final String kDB_AddLdapServer                      = "addLdapServer";
    public static final String kDB_AddLdapServerProperty              = "addLdapServerProperty";
    public static final String kDB_GetLdapServers                     = "getLdapServers";
    public static final String kDB_GetLdapServerByName                = "getLdapServerByName";
    public static final String kDB_GetLdapServerPropertiesByName      = "getLdapServerPropertiesByName";
    public static final String kDB_UpdateLdapServerByName             = "updateLdapServerByName";
    public static final String kDB_UpdateLdapServerLastSynchronizedByName = "updateLdapServerLastSynchronizedByName";
    public static final String kDB_RemoveLdapServerByName             = "removeLdapServerByName";
    public static final String kDB_RemoveLdapServerPropertiesByName   = "removeLdapServerPropertiesByName";
    /**
     * User and role links to LDAP follow the same shape: add, update and remove by the local
     * account or role ID, and lookups by distinguished name. The reverse lookups list names by
     * LDAP server.
     */
    public static final String kDB_AddLdapUserLink                    = "addLdapUserLink";
    public static final String kDB_UpdateLdapUserLinkByUserAccountID  = "updateLdapUserLinkByUserAccountID";
    public static final String kDB_RemoveLdapUserLinkByUserAccountID  = "removeLdapUserLinkByUserAccountID";
    public static final String kDB_GetLdapUserLink                    = "getLdapUserLink";
    public static final String kDB_GetLdapUserLinkByDistinguishedName = "getLdapUserLinkByDistinguishedName";
    /**
     * This key resolves an account name from an authentication ID. It is grouped with the LDAP
     * keys but does not mention LDAP in its name.
     */
    public static final String kDB_GetUserAccountNameByAuthenticationId = "getUserAccountNameByAuthenticationId";
    public static final String kDB_GetUserAccountNamesByLdapServer    = "getUserAccountNamesByLdapServer";
    public static final String kDB_AddLdapRoleLink                    = "addLdapRoleLink";
    public static final String kDB_UpdateLdapRoleLinkByRoleID         = "updateLdapRoleLinkByRoleID";
    public static final String kDB_RemoveLdapRoleLinkByRoleID         = "removeLdapRoleLinkByRoleID";
    public static final String kDB_GetLdapRoleLink                    = "getLdapRoleLink";
    public static final String kDB_GetLdapRoleLinkByDistinguishedName = "getLdapRoleLinkByDistinguishedName";
    public static final String kDB_GetUserRoleNamesByLdapServer       = "getUserRoleNamesByLdapServer";
    public static final String kDB_GetSsoLdapServers                  = "getSsoLdapServers";
	
	/**
	 * Reading and updating an account's enabled flag use name-keyed statements, separate from the
	 * full account update keys.
	 */
	public static final String kDB_GetUserAccountIsEnabledByName      = "getUserAccountIsEnabledByName";
	public static final String kDB_UpdateUserAccountIsEnabledByName   = "updateUserAccountIsEnabledByName";

	/**
	 * Schedule tasks can be disabled by name without removal, through a separate key. The list
	 * keys come in plain, ByUser and ByOwner forms, each with a count key.
	 */
	public static final String kDB_GetScheduleTaskIDByName            = "getScheduleTaskIDByName";
    public static final String kDB_AddScheduleTask                    = "addScheduleTask";
    public static final String kDB_UpdateScheduleTask                 = "updateScheduleTask";
    public static final String kDB_RemoveScheduleTaskByName           = "removeScheduleTaskByName";
    public static final String kDB_DisableScheduleTaskByName          = "disableScheduleTaskByName";
    public static final String kDB_GetScheduleTaskByName              = "getScheduleTaskByName";
    public static final String kDB_GetScheduleTaskCategories          = "getScheduleTaskCategories";
    public static final String kDB_GetScheduleTasksByCategory         = "getScheduleTasksByCategory";
    public static final String kDB_GetAllScheduleTasks                = "getAllScheduleTasks";
    public static final String kDB_GetScheduleTasks                   = "getScheduleTasks";
	public static final String kDB_GetNumScheduleTasks                = "getNumScheduleTasks";
	public static final String kDB_GetScheduleTasksByUser             = "getScheduleTasksByUser";
	public static final String kDB_GetNumScheduleTasksByUser          = "getNumScheduleTasksByUser";
    /**
     * ByOwner and ByUser are both present for schedule tasks as distinct strings, so one cannot
     * stand in for the other.
     */
    public static final String kDB_GetScheduleTasksByOwner			  = "getScheduleTasksByOwner";
    public static final String kDB_GetNumScheduleTasksByOwner		  = "getNumScheduleTasksByOwner";

    /**
     * Topics, subscriptions, subscribers, publications and publishers share a pattern: insert,
     * update by ID, delete by name, ID lookup by name, count, get by name and list.
     */
    public static final String kDB_InsertTopic                        = "insertTopic";
    public static final String kDB_UpdateTopicByID                    = "updateTopicByID";
    public static final String kDB_DeleteTopicByName                  = "deleteTopicByName";

    public static final String kDB_GetTopicIDByName                   = "getTopicIDByName";
    public static final String kDB_GetTopicByName                     = "getTopicByName";
    public static final String kDB_GetTopics                          = "getTopics";
    public static final String kDB_GetNumTopics                       = "getNumTopics";
    public static final String kDB_GetTopicsByOwner                   = "getTopicsByOwner";
    public static final String kDB_GetNumTopicsByOwner                = "getNumTopicsByOwner";

    /**
     * Subscriptions add ByOwner list and count keys and a list keyed by subscriber ID. Their topic
     * links have insert, lookup by subscription and topic ID, and delete by ID.
     */
    public static final String kDB_InsertSubscription                 = "insertSubscription";
    public static final String kDB_UpdateSubscriptionByID             = "updateSubscriptionByID";
    public static final String kDB_DeleteSubscriptionByName			  = "deleteSubscriptionByName";
    public static final String kDB_GetSubscriptionIDByName            = "getSubscriptionIDByName";
    public static final String kDB_GetNumSubscriptions                = "getNumSubscriptions";
    public static final String kDB_GetSubscriptionByName              = "getSubscriptionByName";
    public static final String kDB_GetSubscriptions                   = "getSubscriptions";
    public static final String kDB_GetSubscriptionsByOwner            = "getSubscriptionsByOwner";
	public static final String kDB_GetNumSubscriptionsByOwner         = "getNumSubscriptionsByOwner";
    public static final String kDB_GetSubscriptionsBySubscriberID     = "getSubscriptionsBySubscriberID";

    public static final String kDB_InsertSubscriptionTopic            = "insertSubscriptionTopic";
    public static final String kDB_GetSubscriptionTopicBySubscriptionAndTopicID = "getSubscriptionTopicBySubscriptionAndTopicID";
    public static final String kDB_DeleteSubscriptionTopicsByID       = "deleteSubscriptionTopicsByID";

    public static final String kDB_InsertSubscriptionProp             = "insertSubscriptionProp";
    public static final String kDB_DeleteSubscriptionPropsByID        = "deleteSubscriptionPropsByID";

    /**
     * Subscribers have a name lookup by ID as well as an ID lookup by name. Publishers mirror this
     * below.
     */
    public static final String kDB_InsertSubscriber                   = "insertSubscriber";
    public static final String kDB_UpdateSubscriberByID               = "updateSubscriberByID";
    public static final String kDB_DeleteSubscriberByName             = "deleteSubscriberByName";
    public static final String kDB_GetSubscriberIDByName              = "getSubscriberIDByName";
    public static final String kDB_GetNumSubscribers                  = "getNumSubscribers";
    public static final String kDB_GetSubscriberByName                = "getSubscriberByName";
    public static final String kDB_GetSubscriberNameByID              = "getSubscriberNameByID";
    public static final String kDB_GetSubscribers                     = "getSubscribers";

    public static final String kDB_InsertSubscriberProp               = "insertSubscriberProp";
    public static final String kDB_DeleteSubscriberPropsByID          = "deleteSubscriberPropsByID";

    /**
     * These reads by ID fetch subscriber and subscription properties and the topics for a
     * subscription. A separate key updates a single subscription property value by ID.
     */
    public static final String kDB_GetSubscriberPropsByID             = "getSubscriberPropsByID";
    public static final String kDB_GetSubscriptionPropsByID           = "getSubscriptionPropsByID";
    public static final String kDB_GetTopicsBySubscriptionID          = "getTopicsBySubscriptionID";
    public static final String kDB_GetSubscriptionProps               = "getSubscriptionProps";
    public static final String kDB_UpdateSubscriptionPropValueByID    = "updateSubscriptionPropValueByID";

    /**
     * Publications mirror the subscription keys, with ByOwner list and count keys and a list keyed
     * by publisher ID.
     */
    public static final String kDB_InsertPublication                  = "insertPublication";
    public static final String kDB_UpdatePublicationByID              = "updatePublicationByID";
    public static final String kDB_DeletePublicationByName            = "deletePublicationByName";
    public static final String kDB_GetPublicationIDByName             = "getPublicationIDByName";
    public static final String kDB_GetNumPublications                 = "getNumPublications";
    public static final String kDB_GetNumPublicationsByOwner          = "getNumPublicationsByOwner";
    public static final String kDB_GetPublicationByName               = "getPublicationByName";
    public static final String kDB_GetPublications                    = "getPublications";
    public static final String kDB_GetPublicationsByOwner             = "getPublicationsByOwner";
    public static final String kDB_GetPublicationsByPublisherID       = "getPublicationsByPublisherID";

    /**
     * Publication-topic links use the same three operations as subscription-topic links, plus a
     * topic list by publication ID.
     */
    public static final String kDB_GetPublicationTopicByPublicationAndTopicID = "getPublicationTopicByPublicationAndTopicID";
    public static final String kDB_InsertPublicationTopic             = "insertPublicationTopic";
    public static final String kDB_DeletePublicationTopicsByID        = "deletePublicationTopicsByID";
    public static final String kDB_GetTopicsByPublicationID           = "getTopicsByPublicationID";

    public static final String kDB_InsertPublicationProp              = "insertPublicationProp";
    public static final String kDB_DeletePublicationPropsByID         = "deletePublicationPropsByID";
    public static final String kDB_GetPublicationPropsByID            = "getPublicationPropsByID";

    public static final String kDB_InsertPublisher                    = "insertPublisher";
    public static final String kDB_UpdatePublisherByID                = "updatePublisherByID";
    public static final String kDB_DeletePublisherByName              = "deletePublisherByName";
    public static final String kDB_GetPublisherIDByName               = "getPublisherIDByName";
    public static final String kDB_GetNumPublishers                   = "getNumPublishers";
    public static final String kDB_GetPublisherByName                 = "getPublisherByName";
    public static final String kDB_GetPublisherNameByID               = "getPublisherNameByID";
    public static final String kDB_GetPublishers                      = "getPublishers";

    public static final String kDB_InsertPublisherProp                = "insertPublisherProp";
    public static final String kDB_DeletePublisherPropsByID           = "deletePublisherPropsByID";
    public static final String kDB_GetPublisherPropsByID              = "getPublisherPropsByID";
    
    /**
     * Two duplicate checks for publisher config properties exist, one with ID in its name and one
     * without. They are distinct keys.
     */
    public static final String kDB_GetPublisherConfigPropDuplicate			= "getPublisherConfigPropDuplicate";
    public static final String kDB_GetPublisherConfigPropDuplicateByID		= "getPublisherConfigPropDuplicateByID";

    public static final String kDB_GetPublicationProps                = "getPublicationProps";
    public static final String kDB_UpdatePublicationPropValueByID     = "updatePublicationPropValueByID";

	/**
	 * These two keys change the owner name on jobs and on schedule tasks. They are separate
	 * statements, so both have to be run when both kinds of row need the change.
	 */
	public static final String kDB_UpdateJobOwnerByOwnerName		  = "updateJobOwnerByOwnerName";
	public static final String kDB_UpdateScheduleTaskOwnerByOwnerName = "updateScheduleTaskOwnerByOwnerName";

    //Query Related IDs DB Storage Failover:
    public static final String kDB_GetFailoverConfigByHost            = "getFailoverConfigByHost";
    /**
     * Failover config rows are keyed by host for get, update and delete. The active-host read is a
     * separate key from the config reads.
     */
    public static final String kDB_GetFailoverConfigs                 = "getFailoverConfigs";
    public static final String kDB_InsertFailoverConfig               = "insertFailoverConfig";
    public static final String kDB_UpdateFailoverConfigByHost         = "updateFailoverConfigByHost";
    public static final String kDB_DeleteFailoverConfigByHost         = "deleteFailoverConfigByHost";
    public static final String kDB_GetFailoverActiveHost              = "getFailoverActiveHost";

    //Query Related IDs DB Storage Deployment:
    public static final String kDB_GetDefaultDeployment               = "getDefaultDeployment";

    //Query Related IDs EventRegisteredNodes:
    public static final String kDB_GetRegisteredNodeByName            = "getRegisteredNodeByName"; 
    /**
     * Nodes have two parallel sets of keys, nodes and registered nodes, each with get by name, get
     * all, count, insert and delete.
     */
    public static final String kDB_GetNodeByName                      = "getNodeByName";
    public static final String kDB_GetAllRegisteredNodes              = "getAllRegisteredNodes";
    public static final String kDB_GetAllNodes                        = "getAllNodes";
    public static final String kDB_GetNumRegisteredNodes              = "getNumRegisteredNodes";
    public static final String kDB_GetNumNodes                        = "getNumNodes";
    public static final String kDB_InsertNode                         = "insertNode";
    public static final String kDB_DeleteNodeByName                   = "deleteNodeByName";
    public static final String kDB_InsertRegisteredNode               = "insertRegisteredNode";
    public static final String kDB_DeleteRegisteredNode               = "deleteRegisteredNode";

    //Query Related IDs EventProcessConfigurations:
    public static final String kDB_InsertProcessConfig                = "insertProcessConfig";
    /**
     * Process configs can be deleted all at once or by name, and listed or counted in total or by
     * type.
     */
    public static final String kDB_DeleteAllProcessConfigs            = "deleteAllProcessConfigs";
    public static final String kDB_DeleteProcessConfigByName          = "deleteProcessConfigByName";
    public static final String kDB_GetAllProcessConfigs               = "getAllProcessConfigs";
    public static final String kDB_GetAllProcessConfigsByType         = "getAllProcessConfigsByType";
    public static final String kDB_GetProcessConfigByName             = "getProcessConfigByName";
    public static final String kDB_GetNumProcessConfigs               = "getNumProcessConfigs";
    public static final String kDB_GetNumProcessConfigsByType         = "getNumProcessConfigsByType";

    //Query Related IDs CleanupRepository
    public static final String kDB_GetAllCleanupTasks                 = "getAllCleanupTasks";
    /**
     * Cleanup tasks are keyed by name for reads, updates and deletes, with a delete-all key beside
     * them. The cleanup config has only a get and an update key.
     */
    public static final String kDB_GetCleanupTaskByName               = "getCleanupTaskByName";
    public static final String kDB_GetCleanupTaskIDByName             = "getCleanupTaskIDByName";
    public static final String kDB_InsertCleanupTask                   = "insertCleanupTask";
    public static final String kDB_UpdateCleanupTaskByName            = "updateCleanupTaskByName";
    public static final String kDB_DeleteCleanupTaskByName            = "deleteCleanupTaskByName";
    public static final String kDB_GetNumCleanupTasks                 = "getNumCleanupTasks";
    public static final String kDB_DeleteAllCleanupTasks              = "deleteAllCleanupTasks";
    public static final String kDB_GetCleanupConfig                   = "getCleanupConfig";
    public static final String kDB_UpdateCleanupConfig                = "updateCleanupConfig";

    //Query Related IDs SharedResources
    public static final String kDB_GetAllSharedResourceTypes          = "getAllSharedResourceTypes";
    /**
     * Shared resource types are read by ID or resolved from a name to an ID. Shared resources
     * themselves are keyed by name, with name-to-ID and ID-to-name lookups.
     */
    public static final String kDB_GetSharedResourceTypeByID          = "getSharedResourceTypeByID";
    public static final String kDB_GetSharedResourceTypeIDByName      = "getSharedResourceTypeIDByName";
    public static final String kDB_InsertSharedResource               = "insertSharedResource";
    public static final String kDB_UpdateSharedResourceByName         = "updateSharedResourceByName";
    public static final String kDB_DeleteSharedResourceByName         = "deleteSharedResourceByName";
    public static final String kDB_GetSharedResourceByName            = "getSharedResourceByName";
    public static final String kDB_GetSharedResourceIDByName          = "getSharedResourceIDByName";
    public static final String kDB_GetSharedResourceNameByID          = "getSharedResourceNameByID";
    public static final String kDB_GetSharedResourcesAll              = "getSharedResourcesAll";
    /**
     * Macro definitions for shared resources are read by type. List and count keys follow, in
     * plain and ByOwner forms.
     */
    public static final String kDB_GetSharedResourceMacroDefsByType   = "getSharedResourceMacroDefsByType";
    public static final String kDB_GetSharedResources                 = "getSharedResources";
    public static final String kDB_GetNumSharedResources              = "getNumSharedResources";
    public static final String kDB_GetSharedResourcesByOwner          = "getSharedResourcesByOwner";
    public static final String kDB_GetNumSharedResourcesByOwner       = "getNumSharedResourcesByOwner";

    /**
     * Shared resource properties, like other property groups, have insert, delete by ID and get by
     * ID keys.
     */
    public static final String kDB_InsertSharedResourceProp           = "insertSharedResourceProp";
    public static final String kDB_DeleteSharedResourcePropsByID      = "deleteSharedResourcePropsByID";
    public static final String kDB_GetSharedResourcePropsByID         = "getSharedResourcePropsByID";

    //Query Related IDs Projects
    public static final String kDB_GetProjectsAll                       = "getProjectsAll";
    /**
     * Project list keys come with and without WithLimit, for all projects and by owner. The
     * recent-projects-by-user keys repeat that split.
     */
    public static final String kDB_GetProjectsAllWithLimit              = "getProjectsAllWithLimit";
    public static final String kDB_GetProjectsByOwner                   = "getProjectsByOwner";
    public static final String kDB_GetProjectsByOwnerWithLimit          = "getProjectsByOwnerWithLimit";
    public static final String kDB_GetProjectByName                     = "getProjectByName";
    public static final String kDB_GetNumProjects                       = "getNumProjects";
    public static final String kDB_GetNumProjectsByOwner                = "getNumProjectsByOwner";
    public static final String kDB_InsertProject                        = "insertProject";
    public static final String kDB_UpdateProject                        = "updateProject";
    public static final String kDB_DeleteProjectByName                  = "deleteProjectByName";
    public static final String kDB_GetProjectIDByName                   = "getProjectIDByName";
    public static final String kDB_GetRecentProjectsByUser              = "getRecentProjectsByUser";
    public static final String kDB_GetRecentProjectsByUserWithLimit     = "getRecentProjectsByUserWithLimit";
    public static final String kDB_GetNumProjectsByUser                 = "getNumProjectsByUser";
                                                           
    /**
     * Each project child collection has its own insert, get and delete key: sub-projects,
     * repositories, repository items, schedules, topics, subscriptions, publications, shared
     * resources, shared resource paths, cleanup tasks, named connections, user accounts and roles.
     * Sub-projects also have an ID list and a delete by ID.
     */
    public static final String kDB_InsertProjectSubProject              = "insertProjectSubProject";
    public static final String kDB_GetProjectSubProjects                = "getProjectSubProjects";
    public static final String kDB_GetProjectSubProjectIDs              = "getProjectSubProjectIDs";
    public static final String kDB_DeleteProjectSubProjects             = "deleteProjectSubProjects";
    public static final String kDB_DeleteSubProjectsByID                = "deleteSubProjectsByID";

    public static final String kDB_InsertProjectRepo                    = "insertProjectRepo";
    public static final String kDB_GetProjectRepos                      = "getProjectRepos";
    public static final String kDB_DeleteProjectRepos                   = "deleteProjectRepos";
                                                           
    public static final String kDB_InsertProjectRepoItem                = "insertProjectRepoItem";
    public static final String kDB_GetProjectRepoItems                  = "getProjectRepoItems";
    public static final String kDB_DeleteProjectRepoItems               = "deleteProjectRepoItems";

    public static final String kDB_InsertProjectSchedule                = "insertProjectSchedule";
    public static final String kDB_GetProjectSchedules                  = "getProjectSchedules";
    public static final String kDB_DeleteProjectSchedules               = "deleteProjectSchedules";

    public static final String kDB_InsertProjectTopic                   = "insertProjectTopic";
    public static final String kDB_GetProjectTopics                     = "getProjectTopics";
    public static final String kDB_DeleteProjectTopics                  = "deleteProjectTopics";

    public static final String kDB_InsertProjectSubscription            = "insertProjectSubscription";
    public static final String kDB_GetProjectSubscriptions              = "getProjectSubscriptions";
    public static final String kDB_DeleteProjectSubscriptions           = "deleteProjectSubscriptions";

    public static final String kDB_InsertProjectPublication             = "insertProjectPublication";
    public static final String kDB_GetProjectPublications               = "getProjectPublications";
    public static final String kDB_DeleteProjectPublications            = "deleteProjectPublications";

    public static final String kDB_InsertProjectSharedResource          = "insertProjectSharedResource";
    public static final String kDB_GetProjectSharedResources            = "getProjectSharedResources";
    public static final String kDB_DeleteProjectSharedResources         = "deleteProjectSharedResources";
                                                           
    public static final String kDB_InsertProjectSharedResourcePath      = "insertProjectSharedResourcePath";
    public static final String kDB_GetProjectSharedResourcePaths        = "getProjectSharedResourcePaths";
    public static final String kDB_DeleteProjectSharedResourcePaths     = "deleteProjectSharedResourcePaths";

    public static final String kDB_InsertProjectCleanupTask             = "insertProjectCleanupTask";
    public static final String kDB_GetProjectCleanupTasks               = "getProjectCleanupTasks";
    public static final String kDB_DeleteProjectCleanupTasks            = "deleteProjectCleanupTasks";

    public static final String kDB_InsertProjectNamedConnection         = "insertProjectNamedConnection";
    /**
     * For named connections the read key returns IDs by its name, while most other project child
     * groups use a plain get key.
     */
    public static final String kDB_GetProjectNamedConnectionIDs         = "getProjectNamedConnectionIDs";
    public static final String kDB_DeleteProjectNamedConnections        = "deleteProjectNamedConnections";

    public static final String kDB_InsertProjectUserAccount             = "insertProjectUserAccount";
    public static final String kDB_GetProjectUserAccounts               = "getProjectUserAccounts";
    public static final String kDB_DeleteProjectUserAccounts            = "deleteProjectUserAccounts";

    public static final String kDB_InsertProjectRole                    = "insertProjectRole";
    public static final String kDB_GetProjectRoles                      = "getProjectRoles";
    public static final String kDB_DeleteProjectRoles                   = "deleteProjectRoles";

    //Query Related IDs Version Control
    public static final String kDB_GetVersionControl                    = "getVersionControl";
    /**
     * Version control has exactly one key each for get, insert, update and delete.
     */
    public static final String kDB_InsertVersionControl                 = "insertVersionControl";
    public static final String kDB_UpdateVersionControl                 = "updateVersionControl";
    public static final String kDB_DeleteVersionControl                 = "deleteVersionControl";

    // Query related to tracking running Migrater tasks.
    public static final String kDB_GetRunningMigrationTasks             = "getRunningMigrationTasks";
    public static final String kDB_InsertRunningMigrationTask           = "insertRunningMigrationtTask";
    public static final String kDB_DeleteRunningMigrationTasks          = "deleteRunningMigrationTasks";

    //Query Related IDs EventOAuth Tokens V1:
    public static final String kDB_InsertOAuthV1                        = "insertOAuthV1";
    /**
     * OAuth V1 entries are keyed by token for get, update and delete. A separate delete key is
     * keyed by expiration.
     */
    public static final String kDB_GetOAuthV1ByToken                    = "getOAuthV1ByToken";
    public static final String kDB_UpdateOAuthV1ByToken                 = "updateOAuthV1ByToken";
    public static final String kDB_DeleteOAuthV1ByToken                 = "deleteOAuthV1ByToken";
    public static final String kDB_DeleteOAuthV1ByExpiration            = "deleteOAuthV1ByExpiration";
    
    //Query for last insert id
    public static final String kDB_GetServiceLastInsertID             = "getServiceLastInsertID";
    /**
     * These keys are named after the tables whose insert keys appear above, such as kDB_InsertItem
     * for items. They are separate statements from the inserts they follow.
     */
    public static final String kDB_GetItemLastInsertID                = "getItemLastInsertID";  
    public static final String kDB_GetDatasetLastInsertID             = "getDatasetLastInsertID";
    public static final String kDB_GetFeatureTypeLastInsertID         = "getFeatureTypeLastInsertID"; 
    public static final String kDB_GetJobsLastInsertID                = "getJobsLastInsertID";  
    public static final String kDB_GetAppResourceLastInsertID         = "getAppResourceLastInsertID"; 
    public static final String kDB_GetUserAccountLastInsertID         = "getUserAccountLastInsertID";
    public static final String kDB_GetUserRoleLastInsertID            = "getUserRoleLastInsertID";
    public static final String kDB_GetCategoryLastInsertID            = "getCategoryLastInsertID";
    public static final String kDB_GetSubscriptionLastInsertID        = "getSubscriptionLastInsertID";
    public static final String kDB_GetSubscriberLastInsertID          = "getSubscriberLastInsertID";
    public static final String kDB_GetPublicationLastInsertID         = "getPublicationLastInsertID";
    public static final String kDB_GetPublisherLastInsertID           = "getPublisherLastInsertID";
    public static final String kDB_GetNodeLastInsertID                = "getNodeLastInsertID";
    public static final String kDB_GetSharedResourceLastInsertID      = "getSharedResourceLastInsertID";
    public static final String kDB_GetActionLastInsertID              = "getActionLastInsertID";
    public static final String kDB_GetProjectLastInsertID             = "getProjectLastInsertID";
	/**
	 * The tag last-insert key sits in this group, although the tag keys themselves follow below.
	 */
	public static final String kDB_GetTagLastInsertID                 = "getTagLastInsertID";

	// Query Related IDs for Tags
	public static final String kDB_GetTagIdByName                     = "getTagIdByName";
	/**
	 * Tags are read by name, all, or as a paged list with a count. Engine links to tags are read
	 * per engine instance or per tag name, inserted by tag ID and deleted by tag ID.
	 */
	public static final String kDB_GetTagByName                       = "getTagByName";
	public static final String kDB_GetAllTags                         = "getAllTags";
	public static final String kDB_GetTags                            = "getTags";
	public static final String kDB_GetNumTags                         = "getNumTags";
	public static final String kDB_InsertTag                          = "insertTag";
	public static final String kDB_UpdateTagDescription               = "updateTagDescription";
	public static final String kDB_DeleteTagByName                    = "deleteTagByName";
	public static final String kDB_GetAllEngineTags                   = "getAllEngineTags";
	public static final String kDB_GetAllTagsForEngineInstance        = "getAllTagsForEngineInstance";
	public static final String kDB_GetTagsForEngineInstance           = "getTagsForEngineInstance";
	public static final String kDB_GetNumTagsForEngineInstance        = "getNumTagsForEngineInstance";
	public static final String kDB_GetEnginesForTagByName             = "getEnginesForTagByName";
	public static final String kDB_InsertEngineInstanceForTagById     = "insertEngineInstanceForTagById";
	public static final String kDB_DeleteEnginesForTagById            = "deleteEnginesForTagById";
	
	// Repository based queries for tags
	public static final String kDB_GetAllRepositoryTags						= "getAllRepositoryTags";
	/**
	 * Repository-tag keys mirror the engine-tag keys. The plain and WithFilter reads are separate
	 * strings. Repository links can be deleted by tag ID or by repository name.
	 */
	public static final String kDB_GetTagForRepository							= "getTagForRepository";
	public static final String kDB_GetTagForRepositoryWithFilter						= "getTagForRepositoryWithFilter";
	public static final String kDB_GetNumTagsForRepository 					= "getNumTagsForRepository";
	public static final String kDB_GetReposForTagByName             			= "getReposForTagByName";
	public static final String kDB_InsertRepositoryForTagById     				= "insertRepositoryForTagById";
	public static final String kDB_DeleteRepositoriesForTagById           		= "deleteRepositoriesForTagById";
	public static final String kDB_DeleteRepositoriesForTagByRepoName           = "deleteRepositoriesForTagByRepoName";
	
	/**
	 * These three keys combine an engine instance with a repository. They come as all, paged and
	 * count forms like the single-sided keys above.
	 */
	public static final String kDB_GetAllTagsForEngineInstanceAndRepository     = "getAllTagsForEngineInstanceAndRepository";
	public static final String kDB_GetTagsForEngineInstanceAndRepository        = "getTagsForEngineInstanceAndRepository";
	public static final String kDB_GetNumTagsForEngineInstanceAndRepository		= "getNumTagsForEngineInstanceAndRepository";

	/**
	 * The default tag has get, get-ID, update, insert and remove keys. They are separate from the
	 * general tag keys, so changing the default uses its own statements.
	 */
	public static final String kDB_GetDefaultTag									= "getDefaultTag";
	public static final String kDB_GetDefaultTagId									= "getDefaultTagId";
	public static final String kDB_UpdateDefaultTag									= "updateDefaultTag";
	public static final String kDB_InsertDefaultTag									= "insertDefaultTag";
	public static final String kDB_RemoveDefaultTag									= "removeDefaultTag";
}
