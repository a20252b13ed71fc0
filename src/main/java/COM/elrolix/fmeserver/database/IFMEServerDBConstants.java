/*
 * Declares a constants-only interface with no methods and no mutable state. Every member is a
 * String field that Java makes public, static and final, so the values are fixed at compile time
 * and shared by any class that names or implements the interface. The fields come in two kinds.
 * Upper-case and lower-case names cover proxy, security and pay-as-you-go settings, and camel-case
 * keys for database statements are grouped under comments that name tables or views. Because each
 * value is a literal, the compiler copies it into every referencing class, so an edited value
 * reaches only classes recompiled against it.
 */
package COM.elrolix.fmeserver.database;

/**
 * Interface of Constants used in FMEServerDB
 */
public interface IFMEServerDBConstants
{
	// Property Names
	public static final String kIsProxyEnabled = "PROXY_IS_ENABLED";
	/**
	 * The proxy setting names share the PROXY_ prefix and the upper-case underscore style, so a
	 * comparison with String.equals must match case exactly; a lower-case spelling of the same
	 * words would be a different key.
	 */
	public static final String kProxyHost = "PROXY_HOST";
	/**
	 * The value reads PROXY_BYPASS_HOSTS while the field is kNonProxyHosts; only the string
	 * survives compilation, so code that matches settings by text must use the BYPASS spelling,
	 * not the field's wording.
	 */
	public static final String kNonProxyHosts = "PROXY_BYPASS_HOSTS";
	/**
	 * Fixes only the name of the port setting; the constant is text, so this interface gives no
	 * numeric range, default or parsing for whatever value is kept under that name.
	 */
	public static final String kProxyPort = "PROXY_PORT";
	/**
	 * Names the scheme setting alone; choosing between schemes, and what happens on a missing or
	 * empty entry, is not decided by this constant.
	 */
	public static final String kProxyScheme = "PROXY_SCHEME";
	/**
	 * Kept apart from kIsProxyEnabled, so the two flags are separate settings with separate names;
	 * the interface ties no rule between them, such as authentication needing the proxy enabled.
	 */
	public static final String kProxyRequiresAuthentication = "PROXY_REQUIRES_AUTHENTICATION";
	/**
	 * The user name and password settings are independent strings; nothing here requires both to
	 * be present together, so any such check has to be made where they are read.
	 */
	public static final String kProxyAuthenticationUserName = "PROXY_AUTHENTICATION_USERNAME";
	/**
	 * Names the password setting and holds no credential itself; the constant fixes only the key
	 * text under which a password would be found.
	 */
	public static final String kProxyAuthenticationPassword = "PROXY_AUTHENTICATION_PASSWORD";
	/**
	 * Ends the proxy names; the method is named as a setting like the rest, so the set of accepted
	 * methods, and the handling of an unknown one, is not fixed here.
	 */
	public static final String kProxyAuthenticationMethod = "PROXY_AUTHENTICATION_METHOD";

	// Security properties
	public static final String kAllowOnlyOneWebSession = "ALLOW_ONLY_ONE_WEB_SESSION";
	/**
	 * Uses the same upper-case underscore form as the proxy names but shares no prefix with the
	 * other security names; each value must be matched whole, as nothing here builds names from
	 * parts.
	 */
	public static final String kPasswordExpirationEnabled = "PASSWORD_EXPIRATION_ENABLED";
	/**
	 * Names a day count as text; zero, negative or non-numeric values kept under it meet no check
	 * in this interface, and its link to kPasswordExpirationEnabled exists only in wording.
	 */
	public static final String kDaysUntilPasswordExpiration = "DAYS_UNTIL_PASSWORD_EXPIRATION";

	// Pay-As-You-Go Properties
	public static final String kPAYGLicenseInit = "license_payg_init";
	/**
	 * These pay-as-you-go names are lower case with a license_payg_ prefix, unlike the upper-case
	 * names above, so a case-sensitive comparison treats the two groups as unrelated keys.
	 */
	public static final String kPAYGIsEnabled = "license_payg_is_enabled";
	/**
	 * clientid is written as one lower-case word in the value, while the field splits it as
	 * ClientId; the value is what counts at run time, so the field's casing is no guide to the
	 * key.
	 */
	public static final String kPAYGClientId = "license_payg_clientid";
	/**
	 * lastlowcreditnotification is likewise run together in the value; copy it exactly when adding
	 * related names, since nothing derives the value from the field name.
	 */
	public static final String kPAYGLastLowCreditNotification = "license_payg_lastlowcreditnotification";

	// Database translation keys for stored procedures and queries
	public static final String kDB_UpdateJobTag                             = "updateJobTag";
	/**
	 * From here on, most values equal the field name with kDB_ dropped and its first letter
	 * lowered, as kDB_UpdateJobTag gives updateJobTag. This one breaks that rule by keeping an
	 * underscore in updateJobQueue_numRetries, so a key rebuilt from the field name as
	 * updateJobQueueNumRetries would not match.
	 */
	public static final String kDB_UpdateJobQueueNumRetries                 = "updateJobQueue_numRetries";
	/**
	 * GetJobRunningByContextID and GetRunningJobByEngine put the same words in different orders;
	 * each value follows its own field, so searching for a key by one ordering will not find the
	 * other.
	 */
	public static final String kDB_GetJobRunningByContextID					= "getJobRunningByContextID";
	/**
	 * Because each value is a compile-time constant, it can serve as a case label in a switch on
	 * String; two labels with the same text in one switch fail to compile, which is one place a
	 * repeated value would surface.
	 */
	public static final String kDB_GetJobRunningByTag						= "getJobRunningByTag";
	/**
	 * The compiler rejects a second field with the same name in this interface, but it does not
	 * reject two fields holding the same text; a repeated value would make two constants select
	 * the same key without any warning.
	 */
	public static final String kDB_GetRunningJobByEngine                    = "getRunningJobByEngine";
	public static final String kDB_GetRunningJobByUser                      = "getRunningJobByUser";
	/**
	 * The suffix ends in JobID with upper-case ID, while later keys such as getMigrationJobById
	 * end in Id; keys compare case-sensitively, so ByID and ById are different strings and cannot
	 * stand in for each other.
	 */
	public static final String kDB_GetQueuedJobByJobID                      = "getQueuedJobByJobID";
	/**
	 * Reading one of these fields from another class does not trigger initialization of the
	 * interface, since a constant variable is resolved at compile time and its text is already in
	 * the caller.
	 */
	public static final String kDB_GetArchivedJobByJobID                    = "getArchivedJobByJobID";
	/**
	 * GetAllQueuedAndPulledJobs and its Automation variant differ only by the word Automation; the
	 * interface groups them but ties them no further, so changing one value leaves the other as it
	 * was.
	 */
	public static final String kDB_GetAllQueuedAndPulledJobs                = "getAllQueuedAndPulledJobs";
	/**
	 * A class that implements this interface can use these names unqualified; a field of the same
	 * name declared in that class hides the one here, so the class would then see its own value
	 * instead.
	 */
	public static final String kDB_GetAllQueuedAndPulledAutomationJobs      = "getAllQueuedAndPulledAutomationJobs";
	/**
	 * String literals are interned, so this value is the same String object as any equal literal
	 * in the program; comparison should still use equals, because strings built at run time are
	 * not interned.
	 */
	public static final String kDB_GetAllRunningJobsByEngineMgrHost         = "getAllRunningJobsByEngineMgrHost";
	public static final String kDB_GetAllRunningJobs                        = "getAllRunningJobs";
	/**
	 * The completed-job delete keys differ only by their By suffix, and deleteAllCompletedJobs has
	 * none; a caller picks the variant purely by choosing the constant, as no shared value ties
	 * them together.
	 */
	public static final String kDB_DeleteCompletedJobsByID                  = "deleteCompletedJobsByID";
	public static final String kDB_DeleteCompletedJobsByUser                = "deleteCompletedJobsByUser";
	public static final String kDB_DeleteAllCompletedJobs                   = "deleteAllCompletedJobs";
	public static final String kDB_DeleteCompletedJobsByDate                = "deleteCompletedJobsByDate";
	public static final String kDB_DeleteJobFromQueuedJobs                  = "deleteJobFromQueuedJobs";
	/**
	 * getJobs and getNumJobs form the first of many pairs where a Num key sits beside a listing
	 * key; they are independent literals, so adding a listing key does not supply its count key.
	 */
	public static final String kDB_GetJobs									= "getJobs";
	public static final String kDB_GetNumJobs								= "getNumJobs";
	public static final String kDB_InsertJob                                = "insertJob";
	public static final String kDB_InsertCompletedJob						= "insertCompletedJob";
	/**
	 * The field starts with a lower-case get, unlike the kDB_Get fields around it, yet its value
	 * keeps the usual getResultClientByID form; the odd capital matters only in source, where
	 * field names are case-sensitive.
	 */
	public static final String kDB_getResultClientByID						= "getResultClientByID";
	/**
	 * Shares the lower-case start of the previous field; source must write
	 * kDB_updateResultClientByID exactly, as kDB_UpdateResultClientByID would be a different,
	 * undeclared name and fail to compile.
	 */
	public static final String kDB_updateResultClientByID					= "updateResultClientByID";
	public static final String kDB_UpdateJobRunning							= "updateJobRunning";
	public static final String kDB_GetJobDetailsByJobID						= "getJobDetailsByJobID";
	/**
	 * The two count keys close the jobs group; like every Num key they are plain text, so what the
	 * named statement returns is not described or checked by this constant.
	 */
	public static final String kDB_GetNumRunningJobs						= "getNumRunningJobs";
	public static final String kDB_GetNumCompletedJobs						= "getNumCompletedJobs";
	
	/**
	 * The services group opens with an ID lookup by name, a pattern repeated for repositories,
	 * items, accounts, roles and more; each such key is its own literal, with no shared prefix
	 * constant to edit in one place.
	 */
	public static final String kDB_GetServiceIDByName                       = "getServiceIDByName";
	public static final String kDB_GetServicesAll							= "getServicesAll";
	/**
	 * getServicesByIsEnabled keeps the word IsEnabled inside the key; because keys are matched
	 * whole, a value such as getServicesByEnabled would be a distinct key.
	 */
	public static final String kDB_GetServicesByIsEnabled					= "getServicesByIsEnabled";
	public static final String kDB_GetServiceByName                         = "getServiceByName";
	public static final String kDB_AddService                               = "addService";
	public static final String kDB_UpdateServiceByName                      = "updateServiceByName";
	public static final String kDB_RemoveServiceByName                      = "removeServiceByName";
	/**
	 * Service properties have a by-ID key and a by-ID-and-category key; the insert and delete keys
	 * below them carry no category in their names.
	 */
	public static final String kDB_GetServicePropsByID                      = "getServicePropsByID";
	public static final String kDB_GetServicePropsByIDCategory              = "getServicePropsByIDCategory";
	public static final String kDB_InsertServiceProp                        = "insertServiceProp";
	public static final String kDB_DeleteServicePropsByID                   = "deleteServicePropsByID";

	/**
	 * Repository keys come as All, plain and Num listings, each with a by-owner variant; every
	 * variant is a distinct literal, so a new variant needs its own constant.
	 */
	public static final String kDB_GetRepositoryIDByName                    = "getRepositoryIDByName";
	public static final String kDB_GetRepositoriesAll						= "getRepositoriesAll";
	public static final String kDB_GetRepositories							= "getRepositories";
	public static final String kDB_GetRepositoryByName                      = "getRepositoryByName";
	public static final String kDB_GetNumRepositories						= "getNumRepositories";
	public static final String kDB_GetRepositoriesAllByOwner				= "getRepositoriesAllByOwner";
	public static final String kDB_GetRepositoriesByOwner					= "getRepositoriesByOwner";
	public static final String kDB_GetNumRepositoriesByOwner				= "getNumRepositoriesByOwner";
	/**
	 * getAppResourceExistByOwner sits among the repository keys though its name mentions app
	 * resources; placement in the interface has no effect, since fields are reached by name alone.
	 */
	public static final String kDB_GetAppResourceExistByOwner               = "getAppResourceExistByOwner";	
	public static final String kDB_AddRepository                            = "addRepository";
	public static final String kDB_UpdateRepository                         = "updateRepository";
	public static final String kDB_RemoveRepositoryByName                   = "removeRepositoryByName";
	/**
	 * Case-insensitive lookups get their own keys rather than a flag;
	 * getRepositoryNameCaseInsensitive is a separate literal from getRepositoryByName, so choosing
	 * insensitivity means choosing this constant.
	 */
	public static final String kDB_GetRepositoryNameCaseInsensitive         = "getRepositoryNameCaseInsensitive";
	
	/**
	 * Item keys begin the largest block of the interface, covering items, summaries, versions,
	 * favourites and metrics; each key is a literal, and none is formed by joining others.
	 */
	public static final String kDB_GetItemIDByName                          = "getItemIDByName";
	public static final String kDB_GetItemByName                            = "getItemByName";
	public static final String kDB_GetItemsAllByType						= "getItemsAllByType";
	public static final String kDB_GetItemSummariesAllByType				= "getItemSummariesAllByType";
	public static final String kDB_GetItemSummaryByName                     = "getItemSummaryByName";
	/**
	 * getItemSummaries and getNumItemSummaries, and the ByUserAndType pair after them, follow the
	 * listing-and-count pairing; such pairs are kept in step by hand, as the compiler links
	 * nothing.
	 */
	public static final String kDB_GetItemSummaries							= "getItemSummaries";
	public static final String kDB_GetNumItemSummaries						= "getNumItemSummaries";
	public static final String kDB_GetItemSummariesByUserAndType			= "getItemSummariesByUserAndType";
	public static final String kDB_GetNumItemSummariesByUserAndType			= "getNumItemSummariesByUserAndType";
	public static final String kDB_InsertItem                               = "insertItem";
	public static final String kDB_UpdateItem                               = "updateItem";
	public static final String kDB_RemoveItemByName                         = "removeItemByName";
	/**
	 * The metrics update and reset keys sit side by side as two strings; any order in which they
	 * are used is set by callers, not by this interface.
	 */
	public static final String kDB_UpdateItemMetrics                        = "updateItemMetrics";
	public static final String kDB_ResetItemMetrics                         = "resetItemMetrics";
	public static final String kDB_InsertItemVersion                        = "insertItemVersion";
	public static final String kDB_RemoveItemVersionByName                  = "removeItemVersionByName";
	public static final String kDB_GetItemVersionByName                     = "getItemVersionByName";
	/**
	 * The field is spelled Insenstive while the value reads getItemNameCaseInsensitive; source
	 * must use the field's spelling, and the run-time key keeps the full word Insensitive.
	 */
	public static final String kDB_GetItemNameCaseInsenstive                = "getItemNameCaseInsensitive";
	/**
	 * Favourite keys insert, remove and read favourites; insert and remove are different verbs
	 * from the add and delete used in other groups, and each must be matched as written.
	 */
	public static final String kDB_InsertFavoriteItem						= "insertFavoriteItem";
	public static final String kDB_RemoveFavoriteItem						= "removeFavoriteItem";
	public static final String kDB_GetFavoriteItemSummary                    = "getFavoriteItemSummary";
	/**
	 * The field abbreviates the suffix as ByRepUser but the value reads
	 * getFavoriteItemSummariesByRepAndUser, and the Num field after it does the same; dropping
	 * kDB_ from either field name gives the wrong key text.
	 */
	public static final String kDB_GetFavoriteItemSummariesByRepUser		= "getFavoriteItemSummariesByRepAndUser";
	public static final String kDB_GetNumFavoriteItemSummariesByRepUser		= "getNumFavoriteItemSummariesByRepAndUser";
	/**
	 * The by-user pair drops the repository condition of the pair above; here field and value
	 * agree, unlike the RepUser fields.
	 */
	public static final String kDB_GetFavoriteItemSummariesByUser			= "getFavoriteItemSummariesByUser";
	public static final String kDB_GetNumFavoriteItemSummariesByUser		= "getNumFavoriteItemSummariesByUser";
	/**
	 * Looks up a name and repository together from one ID, the reverse of the name-to-ID lookups
	 * at the start of the item keys.
	 */
	public static final String kDB_GetItemNameAndRepositoryByID             = "getItemNameAndRepositoryByID";
	
	// items_blob (public)
	public static final String kDB_GetItemThumbnail                       	= "getItemThumbnail";
	/**
	 * The thumbnail keys sit under the items_blob heading, apart from the item keys above; the
	 * heading is only a comment and groups nothing for the compiler.
	 */
	public static final String kDB_UpdateItemThumbnail                      = "updateItemThumbnail";
	
	// item_properties (public)
	public static final String kDB_GetItemPropIDByIDCategoryName            = "getItemPropIDByIDCategoryName";
	/**
	 * Item property keys narrow step by step: by ID, by ID and category, and by ID, category and
	 * name for the ID lookup; each narrowing is a separate literal.
	 */
	public static final String kDB_GetItemPropsByIDCategory                 = "getItemPropsByIDCategory";
	public static final String kDB_GetItemProp                              = "getItemProp";
	public static final String kDB_GetItemPropsByID                         = "getItemPropsByID";
	public static final String kDB_InsertItemProp                           = "insertItemProp";
	public static final String kDB_UpdateItemProp                           = "updateItemProp";
	/**
	 * Two delete keys cover item properties, one by ID and one by ID and category, matching the
	 * two get shapes above.
	 */
	public static final String kDB_DeleteItemPropsByID                      = "deleteItemPropsByID";
	public static final String kDB_DeleteItemPropsByIDCategory              = "deleteItemPropsByIDCategory";
	/**
	 * getItemResIDByName is declared under item_properties though its name refers to item
	 * resources, which have their own heading next; the heading does not bind it.
	 */
	public static final String kDB_GetItemResIDByName                       = "getItemResIDByName";
	
	//item_resources_blob (public)
	public static final String kDB_GetItemResByName                         = "getItemResByName";
	/**
	 * getItemResAll puts All at the end, whereas getAllRunningJobs puts it after get; both word
	 * orders occur, so a key cannot be guessed from another key's pattern.
	 */
	public static final String kDB_GetItemResAll							= "getItemResAll";
	public static final String kDB_InsertItemRes                            = "insertItemRes";
	public static final String kDB_UpdateItemResByID                        = "updateItemResByID";
	/**
	 * The file-size update key is separate from updateItemResByID, so the constant passed decides
	 * which of the two keys is used.
	 */
	public static final String kDB_UpdateItemResFileSize					= "updateItemResFileSize";
	public static final String kDB_RemoveItemResByID                        = "removeItemResByID";
	public static final String kDB_GetItemResNameCaseInsensitive            = "getItemResNameCaseInsensitive";
	
	// item_services (public)
	public static final String kDB_GetItemServiceByName                     = "getItemServiceByName";
	/**
	 * Item services are looked up by name or by ID; both keys share the getItemService stem and
	 * differ only by suffix.
	 */
	public static final String kDB_GetItemServiceByID                       = "getItemServiceByID";
	public static final String kDB_GetItemServicesAllByType					= "getItemServicesAllByType";
	public static final String kDB_GetItemServicesAllByItemName				= "getItemServicesAllByItemName";
	/**
	 * getRegisteredItemsByType and getAllRegisteredItems follow different word orders from
	 * getItemServicesAllByType above; the values keep each order as written.
	 */
	public static final String kDB_GetRegisteredItemsByType					= "getRegisteredItemsByType";
	public static final String kDB_GetAllRegisteredItems					= "getAllRegisteredItems";
	public static final String kDB_GetItemRegistrations						= "getItemRegistrations";
	/**
	 * getServiceSummariesByItemID and getItemServicesAllByItemName approach the same link from
	 * opposite ends, one ending ByItemID and the other ByItemName.
	 */
	public static final String kDB_GetServiceSummariesByItemID				= "getServiceSummariesByItemID";
	/**
	 * Item services end with one insert and one delete key, the insert in singular form.
	 */
	public static final String kDB_InsertItemService                        = "insertItemService";
	public static final String kDB_DeleteItemService                        = "deleteItemService";
	
	// datasets (public)
	public static final String kDB_GetDatasets                              = "getDatasets";
	/**
	 * Dataset keys use plural getDatasets and deleteDatasets around a singular insertDataset; the
	 * number in each word is part of the key and must be copied as written.
	 */
	public static final String kDB_InsertDataset                            = "insertDataset";
	public static final String kDB_DeleteDatasets                           = "deleteDatasets";
	
	// dataset_properties (public)
	public static final String kDB_GetDatasetPropsByID                      = "getDatasetPropsByID";
	/**
	 * Dataset properties follow the get, insert and delete-by-ID trio used for services, feature
	 * types and later tables; each trio repeats its words in its own literals.
	 */
	public static final String kDB_InsertDatasetProp                        = "insertDatasetProp";
	public static final String kDB_DeleteDatasetPropsByID                   = "deleteDatasetPropsByID";
	
	// parameters (public)
	public static final String kDB_GetParameters                           	= "getParameters";
	/**
	 * insertParameter is singular while getParameters and deleteParameters are plural, the same
	 * shape as the dataset keys.
	 */
	public static final String kDB_InsertParameter                          = "insertParameter";
	public static final String kDB_DeleteParameters                      	= "deleteParameters";
	
	// feature_types (public)
	public static final String kDB_GetFeatureTypes                             = "getFeatureTypes";
	/**
	 * Feature type keys pair a plural get with a singular insert, like the parameter keys above.
	 */
	public static final String kDB_InsertFeatureType                           = "insertFeatureType";
	
	// feature_properties (public)
	public static final String kDB_GetFeatureTypePropsByID                      = "getFeatureTypePropsByID";
	/**
	 * The feature property keys keep the FeatureTypeProp stem, so they read
	 * getFeatureTypePropsByID even though the heading says feature_properties.
	 */
	public static final String kDB_InsertFeatureTypeProp                        = "insertFeatureTypeProp";
	public static final String kDB_DeleteFeatureTypePropsByID                   = "deleteFeatureTypePropsByID";
	
	// attributes (public)
	public static final String kDB_GetAttributes                               = "getAttributes";
	/**
	 * Attributes end this block of model keys with a plural get and a singular insert; the
	 * (public) notes in the headings are comments and change nothing in the values.
	 */
	public static final String kDB_InsertAttribute                             = "insertAttribute";
	
	/**
	 * Account, role and app resource ID lookups by name start here, before the security_accounts
	 * heading, which sits mid-group and does not mark where these keys begin.
	 */
	public static final String kDB_GetUserAccountIDByName                   = "getUserAccountIDByName";
	public static final String kDB_GetUserAccountNameByID                   = "getUserAccountNameByID";
	/**
	 * The two Enabled lookups add both an enabled filter and case insensitivity in one key; the
	 * plain case-insensitive ID lookup after them drops the Enabled word.
	 */
	public static final String kDB_GetEnabledUserAccountNameByNameCaseInsensitive = "getEnabledUserAccountNameByNameCaseInsensitive";
	public static final String kDB_GetEnabledUserAccountIDByNameCaseInsensitive = "getEnabledUserAccountIDByNameCaseInsensitive";
	public static final String kDB_GetUserAccountIDByNameCaseInsensitive    = "getUserAccountIDByNameCaseInsensitive";
	/**
	 * Role lookups mirror account lookups with ID-by-name and name-by-ID keys; each direction is
	 * its own string.
	 */
	public static final String kDB_GetUserRoleIDByName                      = "getUserRoleIDByName";
	public static final String kDB_GetUserRoleNameByID                      = "getUserRoleNameByID";
	public static final String kDB_GetAppResourceIDByName                   = "getAppResourceIDByName";
	// security_accounts (public)
	public static final String kDB_GetUserAccountByName                     = "getUserAccountByName";
	/**
	 * Accounts and roles can each be read by name or by ID; these ByID values end in upper-case
	 * ID, unlike the ById endings used in other groups.
	 */
	public static final String kDB_GetUserAccountByID                     	= "getUserAccountByID";
	public static final String kDB_GetUserRoleByName                        = "getUserRoleByName";
	public static final String kDB_GetUserRoleByID                        	= "getUserRoleByID";
	public static final String kDB_GetAppResourceByName                     = "getAppResourceByName";
	/**
	 * getAppResourceByNameAndOwner narrows getAppResourceByName by owner; both keys exist side by
	 * side, so a caller chooses the filter by constant.
	 */
	public static final String kDB_GetAppResourceByNameAndOwner				= "getAppResourceByNameAndOwner";
	/**
	 * getEmailByUsername writes Username as one word, as does
	 * updateUserAccountPasswordHashByUsername, while getAssignedUserRolesByUserName splits it; the
	 * key text must be copied, not retyped from memory.
	 */
	public static final String kDB_GetEmailByUsername                       = "getEmailByUsername";

	/**
	 * These creation keys use the verb add where other groups use insert; the verb is part of the
	 * key text, so addUserAccount and an insertUserAccount would be different strings.
	 */
	public static final String kDB_AddUserAccount                           = "addUserAccount";
	public static final String kDB_AddUserRole                             	= "addUserRole";
	public static final String kDB_AddAppResource                           = "addAppResource";
	/**
	 * addCategory sits with the account, role and resource adds; its update and remove keys follow
	 * in the next two runs.
	 */
	public static final String kDB_AddCategory                              = "addCategory";
	
	/**
	 * Account updates split into a full update and a NoPassword update by ID; whichever of the two
	 * constants a caller passes decides which statement key is used.
	 */
	public static final String kDB_UpdateUserAccountByID					= "updateUserAccountByID";
	public static final String kDB_UpdateUserAccountNoPasswordByID		    = "updateUserAccountNoPasswordByID";
	/**
	 * Type updates for accounts and roles are keyed apart from their general updates, and both end
	 * in the ByID suffix.
	 */
	public static final String kDB_UpdateUserAccountTypeByID                = "updateUserAccountTypeByID";
	public static final String kDB_UpdateUserRoleByID                    	= "updateUserRoleByID";
	public static final String kDB_UpdateUserRoleTypeByID              		= "updateUserRoleTypeByID";	
	public static final String kDB_UpdateAppResourceByID                    = "updateAppResourceByID";
	/**
	 * updateAppResourceOwner has no By suffix, unlike updateAppResourceByID above it; the two are
	 * distinct keys.
	 */
	public static final String kDB_UpdateAppResourceOwner					= "updateAppResourceOwner";
	public static final String kDB_UpdateCategoryByID                       = "updateCategoryByID";
	
	/**
	 * Removal keys come in name and ID forms for accounts and roles; in this run app resources and
	 * categories are removed by name.
	 */
	public static final String kDB_RemoveUserAccountByName                  = "removeUserAccountByName";
	public static final String kDB_RemoveUserAccountByID                    = "removeUserAccountByID";
	public static final String kDB_RemoveUserRoleByName                     = "removeUserRoleByName";
	public static final String kDB_RemoveUserRoleByID                       = "removeUserRoleByID";
	public static final String kDB_RemoveAppResourceByName                  = "removeAppResourceByName";
	public static final String kDB_RemoveCategoryByName                     = "removeCategoryByName";
	/**
	 * The two token-role keys differ in suffix, one NamesByAccountName and the other ByAccountID,
	 * and both start with getToken rather than getUserToken.
	 */
	public static final String kDB_GetTokenRoleNamesByAccountName           = "getTokenRoleNamesByAccountName";
	public static final String kDB_GetTokenRolesByAccountID                 = "getTokenRolesByAccountID";

	/**
	 * getUserRoles and getAllUserRoles are separate keys, the second adding All; the same split
	 * appears for user tokens further down.
	 */
	public static final String kDB_GetUserAccounts                          = "getUserAccounts";
	public static final String kDB_GetUserRoles                          	= "getUserRoles";
	public static final String kDB_GetAllUserRoles							= "getAllUserRoles";
	public static final String kDB_GetAllAppResources                       = "getAllAppResources";
	/**
	 * App resources by category have a listing and a Num key; getAppResourcesByTokenID ends the
	 * run with a token filter.
	 */
	public static final String kDB_GetAppResourcesByCategory                = "getAppResourcesByCategory";
	public static final String kDB_GetNumAppResourcesByCategory             = "getNumAppResourcesByCategory";
	public static final String kDB_GetAppResourcesByTokenID                 = "getAppResourcesByTokenID";
	
	/**
	 * Role assignment deletes target all roles of an account, one account-and-role pair, or all
	 * accounts of a role; each target is a separate key.
	 */
	public static final String kDB_DeleteAssignedRolesByUserAccountID       = "deleteAssignedRolesByUserAccountID";
	public static final String kDB_DeleteAssignedRolesByAccountIDAndRoleID  = "deleteAssignedRolesByAccountIDAndRoleID";
	public static final String kDB_DeleteAssignedUserAccountsByRoleID		= "deleteAssignedUserAccountsByRoleID";
	/**
	 * Assignments to accounts and to tokens each have their own delete and insert keys, and the
	 * account and token texts differ throughout.
	 */
	public static final String kDB_InsertUserAccountAssignedRole            = "insertUserAccountAssignedRole";	
	public static final String kDB_DeleteAssignedRolesByUserTokenID         = "deleteAssignedRolesByUserTokenID";
	public static final String kDB_InsertUserTokenAssignedRole 				= "insertUserTokenAssignedRole";

	/**
	 * Permission deletes exist in app resource and category forms: by ID and role, by permission
	 * and role, and roles by ID; the two families mirror each other word for word.
	 */
	public static final String kDB_DeletePermissionsByAppResourceIDAndRoleID    = "deletePermissionsByAppResourceIDAndRoleID";
	/**
	 * The field says DeletePermissions but the value says
	 * deletePermissionByAppResourcePermissionAndRole, singular; the matching category field
	 * repeats this, so neither value follows the plural in its field name.
	 */
	public static final String kDB_DeletePermissionsByAppResourcePermissionAndRole  = "deletePermissionByAppResourcePermissionAndRole";
	public static final String kDB_DeleteRolesByAppResourceID               = "deleteRolesByAppResourceID";
	public static final String kDB_DeletePermissionsByCategoryIDAndRoleID    	= "deletePermissionsByCategoryIDAndRoleID";
	public static final String kDB_DeletePermissionsByCategoryPermissionAndRole = "deletePermissionByCategoryPermissionAndRole";
	public static final String kDB_DeleteRolesByCategoryID                   = "deleteRolesByCategoryID";
	/**
	 * deletePermissionsByCategoryID carries no role in its name, unlike the category deletes above
	 * it.
	 */
	public static final String kDB_DeletePermissionsByCategoryID             = "deletePermissionsByCategoryID";
	/**
	 * These three creation keys use insert, where the account and role creations above use add.
	 */
	public static final String kDB_InsertAppResourceAssignedRole 			 = "insertAppResourceAssignedRole";
	public static final String kDB_InsertCategoryAssignedRole 			 	 = "insertCategoryAssignedRole";
	public static final String kDB_InsertCategoryPermission 			 	 = "insertCategoryPermission";
	
	/**
	 * insertPermissionAssignedAction and getPermissionAssignedActionExist pair an insert with an
	 * Exist read; the Exist ending is part of the key, as in getAppResourceExistByOwner.
	 */
	public static final String kDB_InsertPermissionAssignedAction            = "insertPermissionAssignedAction";
	public static final String kDB_GetPermissionAssignedActionExist			 = "getPermissionAssignedActionExist";

	/**
	 * Role assignment reads go by user name, account ID, token, token ID, resource name, user
	 * account ID and client ID; getAssignedUserRolesByAccountID and
	 * getAssignedUserRolesByUserAccountID are separate keys whose texts differ only by User.
	 */
	public static final String kDB_GetAssignedUserRolesByUserName            = "getAssignedUserRolesByUserName";
	public static final String kDB_GetAssignedUserRolesByAccountID           = "getAssignedUserRolesByAccountID";
	public static final String kDB_GetAssignedUserRolesByToken               = "getAssignedUserRolesByToken";
	public static final String kDB_GetAssignedUserRolesByTokenID             = "getAssignedUserRolesByTokenID";
	/**
	 * Token-to-role reads run both ways: token by role ID, and role ID or role name by token ID.
	 */
	public static final String kDB_GetAssignedTokenByRoleID                  = "getAssignedTokenByRoleID";
	public static final String kDB_GetRoleIDByAssignedTokenID                = "getRoleIDByAssignedTokenID";
	public static final String kDB_GetRoleNameByAssignedTokenID              = "getRoleNameByAssignedTokenID";
	/**
	 * Account reads by role come in name and ID forms, mirroring the role reads by account above.
	 */
	public static final String kDB_GetAssignedUserAccountsByRoleName         = "getAssignedUserAccountsByRoleName";
	public static final String kDB_GetAssignedUserAccountsByRoleID           = "getAssignedUserAccountsByRoleID";
	public static final String kDB_GetAssignedUserRolesByAppResourceName     = "getAssignedUserRolesByAppResourceName";
	public static final String kDB_GetAssignedUserRolesByUserAccountID       = "getAssignedUserRolesByUserAccountID";
	public static final String kDB_GetAssignedUserRolesByClientID            = "getAssignedUserRolesByClientID";
		
	/**
	 * Password updates by user name, user ID and ID are three keys; the first adds Hash to its
	 * text, and ByUserID and ByID differ by the word User alone.
	 */
	public static final String kDB_UpdateUserAccountPasswordHashByUsername  = "updateUserAccountPasswordHashByUsername";
	public static final String kDB_UpdateUserAccountPasswordByUserID        = "updateUserAccountPasswordByUserID";
	public static final String kDB_UpdateUserAccountPasswordByID			= "updateUserAccountPasswordByID";
	/**
	 * Email updates come by name and by ID, matching the split in the password keys.
	 */
	public static final String kDB_UpdateUserAccountEmailByName             = "updateUserAccountEmailByName";
	public static final String kDB_UpdateUserAccountEmailByID				= "updateUserAccountEmailByID";
	/**
	 * The three count keys close this run for accounts, roles and categories, each under the
	 * getNum prefix used for counts throughout.
	 */
	public static final String kDB_GetNumUserAccounts                       = "getNumUserAccounts";
	public static final String kDB_GetNumUserRoles                        	= "getNumUserRoles";
	public static final String kDB_GetNumCategories                         = "getNumCategories";
	
	public static final String kDB_GetPermissionsByType                     = "getPermissionsByType";
	
	/**
	 * Token ID lookups come by name alone and by name plus owner ID; the owner variant ends
	 * ByNameAndOwnerID.
	 */
	public static final String kDB_GetUserTokenIDByName                     = "getUserTokenIDByName";
	public static final String kDB_GetUserTokenIDByNameAndOwnerID			= "getUserTokenIDByNameAndOwnerID";
	public static final String kDB_GetUserTokenNameByID                     = "getUserTokenNameByID";
	/**
	 * getTokenAccountByToken and getUserTokenByValue both name the token itself as the filter but
	 * are different keys, so the constant passed decides which is used.
	 */
	public static final String kDB_GetTokenAccountByToken                   = "getTokenAccountByToken";
	public static final String kDB_GetUserTokenByName                       = "getUserTokenByName";
	public static final String kDB_GetUserTokenByID                         = "getUserTokenByID";
	/**
	 * getUserTokenOwner has no By suffix, like updateAppResourceOwner; both keys end with Owner.
	 */
	public static final String kDB_GetUserTokenOwner						= "getUserTokenOwner";
	public static final String kDB_GetUserTokenByValue						= "getUserTokenByValue";
	/**
	 * getUserTokens and getAllUserTokens split like the role keys above, and getNumUserTokens
	 * supplies the count.
	 */
	public static final String kDB_GetUserTokens                            = "getUserTokens";
	public static final String kDB_GetAllUserTokens                            = "getAllUserTokens";
	public static final String kDB_GetNumUserTokens                         = "getNumUserTokens";
	/**
	 * getEnabledSessionTokenNamesByUser combines an enabled filter, the word Session and a by-user
	 * filter in one key.
	 */
	public static final String kDB_GetEnabledSessionTokenNamesByUser		= "getEnabledSessionTokenNamesByUser";

	/**
	 * Token updates come as a plain update and two NoTokenChange variants; the suffix follows ByID
	 * in one and stands alone in the other.
	 */
	public static final String kDB_InsertUserToken                          = "insertUserToken";
	public static final String kDB_UpdateUserToken                          = "updateUserToken";
	public static final String kDB_UpdateUserTokenByIDNoTokenChange			= "updateUserTokenByIDNoTokenChange";
	public static final String kDB_UpdateUserTokenNoTokenChange				= "updateUserTokenNoTokenChange";
	/**
	 * disableUserTokenByUser uses the verb disable, while the enabled-flag updates at the end of
	 * this run use updateUserTokenIsEnabled wording.
	 */
	public static final String kDB_DisableUserTokenByUser					= "disableUserTokenByUser";
	/**
	 * Token removal keys cover all tokens, one token, by name and by ID; removeUserToken is
	 * distinct from removeUserTokenByName, so the bare form is not shorthand for either suffix.
	 */
	public static final String kDB_RemoveAllUserTokens                      = "removeAllUserTokens";
	public static final String kDB_RemoveUserToken                          = "removeUserToken";
	public static final String kDB_RemoveUserTokenByName                    = "removeUserTokenByName";
	public static final String kDB_RemoveUserTokenByID                      = "removeUserTokenByID";
	/**
	 * deleteUserTokenBySystemTypeAndExpirationDate uses delete where its neighbours use remove;
	 * both verbs appear in the token group, and each key keeps its own.
	 */
	public static final String kDB_DeleteUserTokenBySystemTypeAndExpirationDate = "deleteUserTokenBySystemTypeAndExpirationDate";
	public static final String kDB_UpdateUserTokenIsEnabled                 = "updateUserTokenIsEnabled";
	public static final String kDB_UpdateUserTokenIsEnabledByID             = "updateUserTokenIsEnabledByID";

	/**
	 * The field says GetApplicationResourceCategories but the value says getAppResourceCategories,
	 * and the next field gives getAppResourceCategoryByName though its own name has no ByName;
	 * neither value can be rebuilt from its field name.
	 */
	public static final String kDB_GetApplicationResourceCategories         = "getAppResourceCategories";
	public static final String kDB_GetApplicationResourceCategory           = "getAppResourceCategoryByName";
	public static final String kDB_GetCategoryIDByName                      = "getCategoryIDByName";
	/**
	 * Permission names by resource and role ID pair with getPermissionNamesByCategoryAndRoleID at
	 * the end of this run.
	 */
	public static final String kDB_GetPermissionNamesByAppResourceAndRoleID = "getPermissionNamesByAppResourceAndRoleID";
	public static final String kDB_GetPermissionIDByName                    = "getPermissionIDByName";
	public static final String kDB_GetAllUserRoleNames                      = "getAllUserRoleNames";
	/**
	 * getAssignedUserRolesByAppResourceAndActionName filters on two things in one key; its
	 * category counterpart follows as getAssignedUserRolesByCategoryAndActionName.
	 */
	public static final String kDB_GetAssignedUserRolesByAppResourceAndActionName  = "getAssignedUserRolesByAppResourceAndActionName";
	public static final String kDB_GetAssignedUserRolesByCategoryName        = "getAssignedUserRolesByCategoryName";
	/**
	 * Resource and category permissions by category name are separate keys, though both filter by
	 * category name.
	 */
	public static final String kDB_GetResourcePermissionsByCategoryName      = "getResourcePermissionsByCategoryName";
	public static final String kDB_GetCategoryPermissionsByCategoryName      = "getCategoryPermissionsByCategoryName";
	/**
	 * Category and app resource permission keys come as ID and list pairs, with
	 * getCategoryPermissionIDs adding a plural ID form.
	 */
	public static final String kDB_GetCategoryPermissionID                   = "getCategoryPermissionID";
	public static final String kDB_GetCategoryPermissions                    = "getCategoryPermissions";
	public static final String kDB_GetAppResourcePermissionID                = "getAppResourcePermissionID";
	public static final String kDB_GetAppResourcePermissions                 = "getAppResourcePermissions";
	/**
	 * getAppResourceID and getAppResource have no By suffix, unlike getAppResourceIDByName
	 * earlier; all three are different keys.
	 */
	public static final String kDB_GetAppResourceID                          = "getAppResourceID";
	public static final String kDB_GetAppResource                            = "getAppResource";
	public static final String kDB_GetCategoryPermissionIDs                  = "getCategoryPermissionIDs";
	public static final String kDB_GetPermissionNamesByCategoryAndRoleID 	 = "getPermissionNamesByCategoryAndRoleID";

	/**
	 * Category role reads come by action name, by permission name, and by permission and user ID;
	 * the resource versions follow with the same endings.
	 */
	public static final String kDB_GetAssignedUserRolesByCategoryAndActionName  		 = "getAssignedUserRolesByCategoryAndActionName";
	public static final String kDB_GetAssignedUserRolesByCategoryPermissionName  		 = "getAssignedUserRolesByCategoryPermissionName";
	public static final String kDB_GetAssignedUserRolesByCategoryPermissionAndUserID  = "getAssignedUserRolesByCategoryPermissionAndUserID";
	/**
	 * Granted category permissions come by role ID, or by category and role ID; the word Granted
	 * sets these keys apart from the plain permission reads above.
	 */
	public static final String kDB_GetGrantedCategoryPermissionsByRoleID  	 		 = "getGrantedCategoryPermissionsByRoleID";
	public static final String kDB_GetGrantedCategoryPermissionsByCategoryAndRoleID  = "getGrantedCategoryPermissionsByCategoryAndRoleID";

	/**
	 * Resource role reads by permission name and by permission and user ID mirror the category
	 * pair above.
	 */
	public static final String kDB_GetAssignedUserRolesByResourcePermissionName  		 = "getAssignedUserRolesByResourcePermissionName";
	public static final String kDB_GetAssignedUserRolesByResourcePermissionAndUserID  = "getAssignedUserRolesByResourcePermissionAndUserID";
	/**
	 * Granted items by role ID come as a list and a Num count; the item permission keys after them
	 * filter by role and app resource ID, or by app resource ID alone.
	 */
	public static final String kDB_GetGrantedItemsByRoleID  					     = "getGrantedItemsByRoleID";
	public static final String kDB_GetNumGrantedItemsByRoleID                        = "getNumGrantedItemsByRoleID";
	public static final String kDB_GetGrantedItemPermissionsByRoleAndAppResID        = "getGrantedItemPermissionsByRoleAndAppResID";
    public static final String kDB_GetGrantedItemPermissionsByAppResID  			 = "getGrantedItemPermissionsByAppResID";

	public static final String kDB_GetActionIDByName                      	= "getActionIDByName";

    /**
     * addPermission and addAction use add, not insert, matching the security creation keys; their
     * space indentation instead of tabs does not affect the values.
     */
    public static final String kDB_AddPermission                      = "addPermission";
    public static final String kDB_AddAction                      	  = "addAction";
    
	/**
	 * LDAP server keys run from ID lookup through add, list, read, update and remove, with
	 * separate property keys for add, read and remove.
	 */
	public static final String kDB_GetLdapServerIdByName                    = "getLdapServerIdByName";
	public static final String kDB_AddLdapServer                 			= "addLdapServer";
	public static final String kDB_AddLdapServerProperty                  	= "addLdapServerProperty";
	public static final String kDB_GetLdapServers                     		= "getLdapServers";
	public static final String kDB_GetLdapServerByName                      = "getLdapServerByName";
	public static final String kDB_GetLdapServerPropertiesByName            = "getLdapServerPropertiesByName";
	public static final String kDB_UpdateLdapServerByName                 	= "updateLdapServerByName";
	/**
	 * updateLdapServerLastSynchronizedByName is separate from the general update by name; the
	 * Azure tenant keys have the same split.
	 */
	public static final String kDB_UpdateLdapServerLastSynchronizedByName 	= "updateLdapServerLastSynchronizedByName";
	public static final String kDB_RemoveLdapServerByName               	= "removeLdapServerByName";
	public static final String kDB_RemoveLdapServerPropertiesByName         = "removeLdapServerPropertiesByName";
	
	/**
	 * LDAP user links are added, then updated and removed by user account ID, and read plainly or
	 * by distinguished name.
	 */
	public static final String kDB_AddLdapUserLink                 			= "addLdapUserLink";
	public static final String kDB_UpdateLdapUserLinkByUserAccountID 		= "updateLdapUserLinkByUserAccountID";
	public static final String kDB_RemoveLdapUserLinkByUserAccountID 		= "removeLdapUserLinkByUserAccountID";
	public static final String kDB_GetLdapUserLink 		= "getLdapUserLink";
	public static final String kDB_GetLdapUserLinkByDistinguishedName 		= "getLdapUserLinkByDistinguishedName";	
	/**
	 * getUserAccountNameByAuthenticationId ends in Id with a lower-case d, unlike the ID endings
	 * of the account keys above; case counts in the key.
	 */
	public static final String kDB_GetUserAccountNameByAuthenticationId		= "getUserAccountNameByAuthenticationId";
	public static final String kDB_GetUserAccountNamesByLdapServer          = "getUserAccountNamesByLdapServer";
	
	/**
	 * LDAP role links mirror the user link keys, with RoleID in place of UserAccountID.
	 */
	public static final String kDB_AddLdapRoleLink                 			= "addLdapRoleLink";
	public static final String kDB_UpdateLdapRoleLinkByRoleID 		    	= "updateLdapRoleLinkByRoleID";
	public static final String kDB_RemoveLdapRoleLinkByRoleID 				= "removeLdapRoleLinkByRoleID";
	public static final String kDB_GetLdapRoleLink 							= "getLdapRoleLink";
	public static final String kDB_GetLdapRoleLinkByDistinguishedName 		= "getLdapRoleLinkByDistinguishedName";
	/**
	 * getUserRoleNamesByLdapServer pairs with getUserAccountNamesByLdapServer; getSsoLdapServers
	 * ends the LDAP keys with its own Sso prefix.
	 */
	public static final String kDB_GetUserRoleNamesByLdapServer 			= "getUserRoleNamesByLdapServer";
	public static final String kDB_GetSsoLdapServers		 				= "getSsoLdapServers";


	/**
	 * Account enabled and password-change flags have name and ID variants; the enabled read here
	 * is by name.
	 */
	public static final String kDB_GetUserAccountIsEnabledByName 			= "getUserAccountIsEnabledByName";
	public static final String kDB_UpdateUserAccountIsEnabledByName 		= "updateUserAccountIsEnabledByName";
	public static final String kDB_UpdateUserAccountIsEnabledByID 			= "updateUserAccountIsEnabledByID";
	public static final String kDB_UpdateUserAccountPasswordChangeNeededByID = "updateUserAccountPasswordChangeNeededByID";
	public static final String kDB_UpdateUserAccountPasswordChangeNeededByName = "updateUserAccountPasswordChangeNeededByName";
	/**
	 * updateAllSystemUserAccountsPasswordChangeNeeded takes no name or ID in its text, unlike the
	 * two per-account keys above it.
	 */
	public static final String kDB_UpdateAllSystemUserAccountsPasswordChangeNeeded = "updateAllSystemUserAccountsPasswordChangeNeeded";
	
	//Azure AD queries
	public static final String kDB_GetAzureADTenantByName         			= "getAzureADTenantByName";
	/**
	 * Azure tenants are read by name, by ID, as the primary tenant, or as a list, with separate
	 * counts for all tenants and secondary tenants.
	 */
	public static final String kDB_GetAzureADTenantById          			= "getAzureADTenantById";
	public static final String kDB_GetAzureADPrimaryTenant 					= "getAzureADPrimaryTenant";
	public static final String kDB_GetAzureADTenants          				= "getAzureADTenants";
	public static final String kDB_GetAzureADTenantsCount     				= "getAzureADTenantsCount";		
	public static final String kDB_GetAzureADSecondaryTenantsCount     		= "getAzureADSecondaryTenantsCount";
	/**
	 * Add, update, last-synchronized update and remove by name follow the same order as the LDAP
	 * server keys.
	 */
	public static final String kDB_AddAzureADTenant          				= "addAzureADTenant";
	public static final String kDB_UpdateAzureADTenant         				= "updateAzureADTenant";
	public static final String kDB_UpdateAzureADTenantLastSynchronized 		= "updateAzureADTenantLastSynchronized";
	public static final String kDB_RemoveAzureADTenantByName 				= "removeAzureADTenantByName";
	/**
	 * Azure user and role links are read by the Azure-side ID and added with
	 * addUserLinkForAzureADUser and addRoleLinkForAzureADRole.
	 */
	public static final String kDB_GetUserLinkByAzureADUserId 				= "getUserLinkByAzureADUserId";
	public static final String kDB_AddUserLinkForAzureADUser 				= "addUserLinkForAzureADUser";
	public static final String kDB_GetRoleLinkByAzureADRoleId 				= "getRoleLinkByAzureADRoleId";
	public static final String kDB_GetAzureADRoleByRoleIdAndTenantId 		= "getAzureADRoleByRoleIdAndTenantId";
	public static final String kDB_AddRoleLinkForAzureADRole 				= "addRoleLinkForAzureADRole";
	/**
	 * getAllAzureADTenants is separate from getAzureADTenants above; the only difference in text
	 * is All.
	 */
	public static final String kDB_GetAllAzureADTenants		 				= "getAllAzureADTenants";       
	/**
	 * The link reads by tenant, role and account ID use the AzureAD prefix, while the remove and
	 * update link keys below shorten it to Azure, as in removeAzureRoleLinkByRoleID.
	 */
	public static final String kDB_GetAzureADRoleLinkByTenantId 			= "getAzureADRoleLinkByTenantId";
	public static final String kDB_GetAzureADRoleLinkByRoleId 				= "getAzureADRoleLinkByRoleId";
	public static final String kDB_GetAzureADAccountLinkByAccountId 		= "getAzureADAccountLinkByAccountId";
	public static final String kDB_RemoveAzureRoleLinkByRoleID 				= "removeAzureRoleLinkByRoleID";
	public static final String kDB_RemoveAzureUserLinkByUserAccountID 		= "removeAzureUserLinkByUserAccountID";
	public static final String kDB_UpdateAzureRoleLinkByRoleID 				= "updateAzureRoleLinkByRoleID";
	public static final String kDB_UpdateAzureUserLinkByUserAccountID 		= "updateAzureUserLinkByUserAccountID";	
	/**
	 * Login state keys insert, remove and read, and one removes by age with OlderThan in its name,
	 * like deleteAutomationLogEntriesOlderThan further down.
	 */
	public static final String kDB_InsertAzureLoginState					= "insertAzureLoginState";
	public static final String kDB_RemoveAzureLoginState					= "removeAzureLoginState";
	public static final String kDB_GetAzureLoginState						= "getAzureLoginState";
	public static final String kDB_RemoveExpiredAzureLoginStatesOlderThan	= "removeExpiredAzureLoginStatesOlderThan";
	
	
	/**
	 * appresource_id is lower case with an underscore, unlike the camel-case keys around it, and
	 * the field lacks the kDB_ prefix; it follows neither key convention used here.
	 */
	public static final String kAppResourceId                               = "appresource_id";
	
	/**
	 * Schedule task keys use add and remove verbs: ID lookup, add, update and remove by name, with
	 * a separate disableScheduleTaskByName.
	 */
	public static final String kDB_GetScheduleTaskIDByName                  = "getScheduleTaskIDByName";
	public static final String kDB_AddScheduleTask                          = "addScheduleTask";
	public static final String kDB_UpdateScheduleTask                       = "updateScheduleTask";
	public static final String kDB_RemoveScheduleTaskByName                 = "removeScheduleTaskByName";
	/**
	 * Metrics update and reset come as a pair, as for items.
	 */
	public static final String kDB_UpdateScheduleMetrics                    = "updateScheduleMetrics";
	public static final String kDB_ResetScheduleMetrics                     = "resetScheduleMetrics";
	public static final String kDB_DisableScheduleTaskByName                = "disableScheduleTaskByName";
	public static final String kDB_GetScheduleTaskByName                    = "getScheduleTaskByName";
	/**
	 * getScheduleTasks and getScheduleAndAutomationTasks are separate keys, each with a Num key
	 * further down.
	 */
	public static final String kDB_GetScheduleTasks                    	= "getScheduleTasks";
	public static final String kDB_GetScheduleAndAutomationTasks		   	= "getScheduleAndAutomationTasks";
	/**
	 * Schedule categories have a listing, a count and an All variant; getAllScheduleTaskCategories
	 * and getScheduleTaskCategories differ only by All.
	 */
	public static final String kDB_GetScheduleTaskCategories                = "getScheduleTaskCategories";
	public static final String kDB_GetNumScheduleTaskCategories             = "getNumScheduleTaskCategories";
	public static final String kDB_GetAllScheduleTaskCategories             = "getAllScheduleTaskCategories";
	public static final String kDB_GetScheduleTasksByCategory               = "getScheduleTasksByCategory";
	/**
	 * Schedule tasks by owner have listing and count keys, like repositories, topics and
	 * publications.
	 */
	public static final String kDB_GetScheduleTasksByOwner               	= "getScheduleTasksByOwner";
	public static final String kDB_GetNumScheduleTasks               		= "getNumScheduleTasks";
	public static final String kDB_GetNumScheduleTasksByOwner               = "getNumScheduleTasksByOwner";
	public static final String kDB_GetNumScheduleAndAutomationTasks		   	= "getNumScheduleAndAutomationTasks";
	/**
	 * getScheduledTaskStatistics writes Scheduled, not Schedule, in its text, so the value must be
	 * copied exactly.
	 */
	public static final String kDB_GetScheduledTaskStatistics			   	= "getScheduledTaskStatistics";

	// topic_definitions
	public static final String kDB_InsertTopic								= "insertTopic";
	/**
	 * Topic keys mix suffixes: the update goes by ID while the delete goes by name.
	 */
	public static final String kDB_UpdateTopicByID							= "updateTopicByID";
	public static final String kDB_DeleteTopicByName								= "deleteTopicByName";
	/**
	 * Topic ID and name lookups run both ways, as for accounts and roles.
	 */
	public static final String kDB_GetTopicIDByName 						= "getTopicIDByName";
	public static final String kDB_GetTopicNameByID 						= "getTopicNameByID";
	public static final String kDB_UpdateTopicIsEnabled                	    = "updateTopicIsEnabled";
	public static final String kDB_GetTopicByName 							= "getTopicByName";
	public static final String kDB_GetTopics                           	  	= "getTopics";
	public static final String kDB_GetNumTopics                            	= "getNumTopics";
	/**
	 * Topics by owner have listing and Num keys, matching the repository and schedule owner pairs.
	 */
	public static final String kDB_GetTopicsByOwner                           = "getTopicsByOwner";
	public static final String kDB_GetNumTopicsByOwner                        = "getNumTopicsByOwner";
	
	// aggregators
	public static final String kDB_AddAggregator 							= "addAggregator";
	/**
	 * The aggregators heading holds an add and a get key; topic and view keys follow under their
	 * own headings.
	 */
	public static final String kDB_GetAggregator 							= "getAggregator";

	// aggregator_topics
	public static final String kDB_AddAggregatorTopic 						= "addAggregatorTopic";
	/**
	 * Aggregator topics are listed, and aggregator IDs found by input topic; both keys use the
	 * Aggregator stem and the Ids casing.
	 */
	public static final String kDB_GetAggregatorTopics 						= "getAggregatorTopics";
	public static final String kDB_GetAggregatorIdsByInputTopic 			= "getAggregatorIdsByInputTopic";
	
	// v_aggregbylifespan
	public static final String kDB_GetAggregators							= "getAggregators";
	/**
	 * Under v_aggregbylifespan sit a list, an ID lookup by correlation ID and a delete; the
	 * heading text is a comment only.
	 */
	public static final String kDB_GetAggregatorIdByCorrelationId 			= "getAggregatorIdByCorrelationId";
	public static final String kDB_DeleteAggregators 						= "deleteAggregators";

	// active_aggregates
	public static final String kDB_AddActiveAggregate 						= "addActiveAggregate";
	/**
	 * Active aggregates have add, get and delete keys, all singular.
	 */
	public static final String kDB_GetActiveAggregate 						= "getActiveAggregate";
	public static final String kDB_DeleteActiveAggregate 					= "deleteActiveAggregate";

	// subscription_definitions
	public static final String kDB_InsertSubscription						= "insertSubscription";
	/**
	 * Subscriptions are updated by ID but deleted by name, the same suffix mix as topics.
	 */
	public static final String kDB_UpdateSubscriptionByID					= "updateSubscriptionByID";
	public static final String kDB_DeleteSubscriptionByName					= "deleteSubscriptionByName";
	public static final String kDB_GetSubscriptionIDByName					= "getSubscriptionIDByName";
	/**
	 * getNumSubscriptions is declared before getSubscriptions, so a count key is not always placed
	 * after its listing key; order in the interface has no effect.
	 */
	public static final String kDB_GetNumSubscriptions						= "getNumSubscriptions";
	public static final String kDB_GetSubscriptionByName					= "getSubscriptionByName";
	public static final String kDB_GetSubscriptions                        	= "getSubscriptions";
	public static final String kDB_GetSubscriptionsByOwner                   = "getSubscriptionsByOwner";
	public static final String kDB_GetNumSubscriptionsByOwner                = "getNumSubscriptionsByOwner";
	/**
	 * Subscriptions by subscriber have listing and count keys plus a separate by-subscriber-ID
	 * key; the name and ID variants are distinct.
	 */
	public static final String kDB_GetSubscriptionsBySubscriber              = "getSubscriptionsBySubscriber";
	public static final String kDB_GetNumSubscriptionsBySubscriber           = "getNumSubscriptionsBySubscriber";
	public static final String kDB_GetSubscriptionsBySubscriberID			= "getSubscriptionsBySubscriberID";
	/**
	 * The last two subscription keys carry extra tabs before their literals; whitespace outside
	 * the quotes does not change a value.
	 */
	public static final String kDB_GetSubscriptionsByTopicNameAndSubscriberName			= "getSubscriptionsByTopicNameAndSubscriberName";
	public static final String kDB_GetSubscribersByTopicName                					= "getSubscribersByTopicName";

	// subscription_topics
	public static final String kDB_InsertSubscriptionTopic 					= "insertSubscriptionTopic";
	/**
	 * getSubscriptionTopicBySubscriptionAndTopicID names both IDs in its text, beside an insert
	 * and a delete by ID.
	 */
	public static final String kDB_GetSubscriptionTopicBySubscriptionAndTopicID = "getSubscriptionTopicBySubscriptionAndTopicID";
	public static final String kDB_DeleteSubscriptionTopicsByID 			= "deleteSubscriptionTopicsByID";

	// subscription_props
	public static final String kDB_InsertSubscriptionProp 					= "insertSubscriptionProp";
	/**
	 * Subscription properties here have insert and delete keys; their reads sit under the view
	 * headings below.
	 */
	public static final String kDB_DeleteSubscriptionPropsByID 				= "deleteSubscriptionPropsByID";

	// subscriber_definitions
	public static final String kDB_InsertSubscriber							= "insertSubscriber";
	/**
	 * Subscriber keys follow the subscription set, with name-to-ID and ID-to-name lookups.
	 */
	public static final String kDB_UpdateSubscriberByID						= "updateSubscriberByID";
	public static final String kDB_DeleteSubscriberByName					= "deleteSubscriberByName";
	public static final String kDB_GetSubscriberIDByName					= "getSubscriberIDByName";
	public static final String kDB_GetNumSubscribers						= "getNumSubscribers";
	public static final String kDB_GetSubscriberByName						= "getSubscriberByName";
	public static final String kDB_GetSubscriberNameByID					= "getSubscriberNameByID";
	public static final String kDB_GetSubscribers                        	= "getSubscribers";

	// subscriber_props
	public static final String kDB_InsertSubscriberProp 					= "insertSubscriberProp";
	/**
	 * Subscriber property insert and delete are paired as for subscriptions.
	 */
	public static final String kDB_DeleteSubscriberPropsByID 				= "deleteSubscriberPropsByID";

	// subscriber_props_view
	public static final String kDB_GetSubscriberPropsByID 					= "getSubscriberPropsByID";
	/**
	 * The subscriber_props_view heading also holds subscription property and topic reads; headings
	 * do not restrict what sits beneath them.
	 */
	public static final String kDB_GetSubscriptionPropsByID					= "getSubscriptionPropsByID";
	public static final String kDB_GetTopicsBySubscriptionID				= "getTopicsBySubscriptionID";

	// subscription_props_view
	public static final String kDB_GetSubscriptionProps 					= "getSubscriptionProps";
	/**
	 * updateSubscriptionPropValueByID updates a property value by ID beside getSubscriptionProps.
	 */
	public static final String kDB_UpdateSubscriptionPropValueByID			= "updateSubscriptionPropValueByID";

	// publication_definitions
	public static final String kDB_InsertPublication						= "insertPublication";
	/**
	 * Publication keys repeat the subscription pattern: insert, update by ID, delete by name, ID
	 * lookup and counts.
	 */
	public static final String kDB_UpdatePublicationByID					= "updatePublicationByID";
	public static final String kDB_DeletePublicationByName					= "deletePublicationByName";
	public static final String kDB_GetPublicationIDByName					= "getPublicationIDByName";
	public static final String kDB_GetNumPublications						= "getNumPublications";
	/**
	 * getNumPublicationsByOwner is declared before the listing keys, as with subscriptions.
	 */
	public static final String kDB_GetNumPublicationsByOwner				= "getNumPublicationsByOwner";
	public static final String kDB_GetPublicationByName						= "getPublicationByName";
	public static final String kDB_GetPublications                    		= "getPublications";
	public static final String kDB_GetPublicationsByOwner                    		= "getPublicationsByOwner";
	/**
	 * getPublicationsByPublisherID is the publication counterpart of
	 * getSubscriptionsBySubscriberID.
	 */
	public static final String kDB_GetPublicationsByPublisherID				= "getPublicationsByPublisherID";

	// publication_topics
	public static final String kDB_GetPublicationTopicByPublicationAndTopicID = "getPublicationTopicByPublicationAndTopicID";
	/**
	 * Publication topic keys match the subscription topic keys with Publication in place of
	 * Subscription.
	 */
	public static final String kDB_InsertPublicationTopic 					= "insertPublicationTopic";
	public static final String kDB_DeletePublicationTopicsByID 				= "deletePublicationTopicsByID";

	// publication_topics_view
	public static final String kDB_GetTopicsByPublicationID				= "getTopicsByPublicationID";

	// publication_props
	public static final String kDB_InsertPublicationProp 					= "insertPublicationProp";
	/**
	 * Publication property insert and delete match the subscription property pair.
	 */
	public static final String kDB_DeletePublicationPropsByID 				= "deletePublicationPropsByID";

	// publication_props_view
	public static final String kDB_GetPublicationPropsByID 					= "getPublicationPropsByID";

	// publisher_definitions
	public static final String kDB_InsertPublisher							= "insertPublisher";
	/**
	 * Publisher keys match the subscriber keys with Publisher in place of Subscriber.
	 */
	public static final String kDB_UpdatePublisherByID						= "updatePublisherByID";
	public static final String kDB_DeletePublisherByName					= "deletePublisherByName";
	public static final String kDB_GetPublisherIDByName					= "getPublisherIDByName";
	public static final String kDB_GetNumPublishers						= "getNumPublishers";
	public static final String kDB_GetPublisherByName						= "getPublisherByName";
	public static final String kDB_GetPublisherNameByID					= "getPublisherNameByID";
	public static final String kDB_GetPublishers                        	= "getPublishers";

	// publisher_props
	public static final String kDB_InsertPublisherProp 					= "insertPublisherProp";
	/**
	 * Publisher property insert and delete follow the same pattern.
	 */
	public static final String kDB_DeletePublisherPropsByID 				= "deletePublisherPropsByID";

	// publisher_props_view
	public static final String kDB_GetPublisherPropsByID 					= "getPublisherPropsByID";
	/**
	 * The two config-duplicate reads differ only by a ByID suffix, and both sit under the
	 * publisher view heading.
	 */
	public static final String kDB_GetPublisherConfigPropDuplicate          = "getPublisherConfigPropDuplicate";	
	public static final String kDB_GetPublisherConfigPropDuplicateByID      = "getPublisherConfigPropDuplicateByID";
	
	// publication_props_view
	public static final String kDB_GetPublicationProps 					= "getPublicationProps";
	/**
	 * updatePublicationPropValueByID mirrors updateSubscriptionPropValueByID.
	 */
	public static final String kDB_UpdatePublicationPropValueByID			= "updatePublicationPropValueByID";

	// completed_system_events
	public static final String kDB_InsertCompletedSystemEvent				= "insertCompletedSystemEvent";
	/**
	 * Completed system events are read all at once or by name, each with a Num key.
	 */
	public static final String kDB_GetCompletedSystemEvents				= "getCompletedSystemEvents";
	public static final String kDB_GetCompletedSystemEventsByName			= "getCompletedSystemEventsByName";
	public static final String kDB_GetNumCompletedSystemEvents				= "getNumCompletedSystemEvents";
	public static final String kDB_GetNumCompletedSystemEventsByName		= "getNumCompletedSystemEventsByName";
	/**
	 * Completed system events are deleted by ID, all at once, or by date, matching the ID, all and
	 * date deletes for completed jobs.
	 */
	public static final String kDB_DeleteCompletedSystemEventByID			= "deleteCompletedSystemEventByID";
	public static final String kDB_DeleteAllCompletedSystemEvents			= "deleteAllCompletedSystemEvents";
	public static final String kDB_DeleteCompletedSystemEventsByDate		= "deleteCompletedSystemEventsByDate";

	// system_event_config
	public static final String kDB_InsertSystemEventConfig 				= "insertSystemEventConfig";
	/**
	 * System event configs are updated and read by name, listed, counted, and have a separate
	 * IsEnabled update.
	 */
	public static final String kDB_UpdateSystemEventConfigByName 			= "updateSystemEventConfigByName";
	public static final String kDB_GetSystemEventConfigs 					= "getSystemEventConfigs";
	public static final String kDB_GetSystemEventConfigByName 				= "getSystemEventConfigByName";
	public static final String kDB_GetNumSystemEventConfigs 				= "getNumSystemEventConfigs";
	public static final String kDB_UpdateSystemEventConfigIsEnabled       	= "updateSystemEventConfigIsEnabled";

	// system_event_config_props
	public static final String kDB_GetSystemEventConfigPropsByID 			= "getSystemEventConfigPropsByID";
	/**
	 * Config properties are read by ID, or by ID and category; the insert and delete keys carry no
	 * category in their names.
	 */
	public static final String kDB_GetSystemEventConfigPropsByIDAndCategory = "getSystemEventConfigPropsByIDAndCategory";
	public static final String kDB_InsertSystemEventConfigProp 			= "insertSystemEventConfigProp";
	public static final String kDB_DeleteSystemEventConfigPropsByID        	= "deleteSystemEventConfigPropsByID";
	
	// deployment, node_defs
	public static final String kDB_GetDefaultDeployment 							= "getDefaultDeployment";
	/**
	 * Node keys come in registered and plain forms: reads by name, All lists and Num counts for
	 * each.
	 */
	public static final String kDB_GetRegisteredNodeByName 							= "getRegisteredNodeByName";
	public static final String kDB_GetNodeByName 									= "getNodeByName";
	public static final String kDB_GetAllRegisteredNodes 							= "getAllRegisteredNodes";
	public static final String kDB_GetAllNodes 										= "getAllNodes";
	public static final String kDB_GetNodes                         				= "getNodes";
	public static final String kDB_GetNumRegisteredNodes 							= "getNumRegisteredNodes";
	public static final String kDB_GetNumNodes 										= "getNumNodes";
	/**
	 * Insert and delete exist for plain and registered nodes; the registered delete has no By
	 * suffix while the plain one ends ByName.
	 */
	public static final String kDB_InsertNode 										= "insertNode";
	public static final String kDB_DeleteNodeByName 			        		   	= "deleteNodeByName";
	public static final String kDB_InsertRegisteredNode 		   					= "insertRegisteredNode";
	public static final String kDB_DeleteRegisteredNode 			        		= "deleteRegisteredNode";
	
	/**
	 * Process configs are inserted, deleted by name, listed all or by type, and read by name.
	 */
	public static final String kDB_InsertProcessConfig							= "insertProcessConfig";
	public static final String kDB_DeleteProcessConfigByName         				= "deleteProcessConfigByName";
	public static final String kDB_GetAllProcessConfigs         					= "getAllProcessConfigs";
	public static final String kDB_GetAllProcessConfigsByType         				= "getAllProcessConfigsByType";
	public static final String kDB_GetProcessConfigByName         					= "getProcessConfigByName";
	
	// cleanup_definitions, cleanup_config
	public static final String kDB_GetAllCleanupTasks         						= "getAllCleanupTasks";
	/**
	 * Cleanup tasks have a read by name, an ID lookup, an insert, and an update and delete by
	 * name.
	 */
	public static final String kDB_GetCleanupTaskByName         					= "getCleanupTaskByName";
	public static final String kDB_GetCleanupTaskIDByName         					= "getCleanupTaskIDByName";
	public static final String kDB_InsertCleanupTask         						= "insertCleanupTask";
	public static final String kDB_UpdateCleanupTaskByName       					= "updateCleanupTaskByName";
	public static final String kDB_DeleteCleanupTaskByName         					= "deleteCleanupTaskByName";
	/**
	 * The cleanup config has a get and an update key, with no name in either.
	 */
	public static final String kDB_GetCleanupConfig         						= "getCleanupConfig";
	public static final String kDB_UpdateCleanupConfig         						= "updateCleanupConfig";
	
	// shared_resource_types(definitions)
	public static final String kDB_GetAllSharedResourceTypes          				= "getAllSharedResourceTypes";
	/**
	 * Shared resource types have a list and an ID lookup by name.
	 */
	public static final String kDB_GetSharedResourceTypeIDByName            		= "getSharedResourceTypeIDByName";
	
	// shared_resources_definitions
	public static final String kDB_InsertSharedResource         					= "insertSharedResource";
	/**
	 * Shared resources follow the name-keyed pattern: insert, update and delete by name, read and
	 * ID lookup by name.
	 */
	public static final String kDB_UpdateSharedResourceByName         				= "updateSharedResourceByName";
	public static final String kDB_DeleteSharedResourceByName         				= "deleteSharedResourceByName";
	public static final String kDB_GetSharedResourceByName         					= "getSharedResourceByName";
	public static final String kDB_GetSharedResourceIDByName         				= "getSharedResourceIDByName";
	/**
	 * getSharedResourceMacroDefsByType filters by type, apart from the by-name reads above.
	 */
	public static final String kDB_GetSharedResourceMacroDefsByType					= "getSharedResourceMacroDefsByType";
	public static final String kDB_GetAllSharedResources          					= "getAllSharedResources";
	/**
	 * Listing, count and by-owner keys follow the owner pairs used for repositories and topics.
	 */
	public static final String kDB_GetSharedResources                        		= "getSharedResources";
	public static final String kDB_GetNumSharedResources                        	= "getNumSharedResources";
	public static final String kDB_GetSharedResourcesByOwner                        = "getSharedResourcesByOwner";
	public static final String kDB_GetNumSharedResourcesByOwner                     = "getNumSharedResourcesByOwner";

	// sharedresource_props
	public static final String kDB_InsertSharedResourceProp       					= "insertSharedResourceProp";
	/**
	 * Shared resource property insert and delete by ID follow the publisher and subscriber
	 * property pairs.
	 */
	public static final String kDB_DeleteSharedResourcePropsByID       				= "deleteSharedResourcePropsByID";

	// sharedresource_props_view
	public static final String kDB_GetSharedResourcePropsByID       				= "getSharedResourcePropsByID";
	/**
	 * Property reads come by ID or all at once, with a value update by ID and a type lookup by
	 * resource name.
	 */
	public static final String kDB_GetAllSharedResourceProps        				= "getAllSharedResourceProps";
	public static final String kDB_UpdateSharedResourcePropValueByID				= "updateSharedResourcePropValueByID";
	public static final String kDB_GetSharedResourceTypeByResourceName 				= "getSharedResourceTypeByResourceName";

	// project definitions
	public static final String kDB_GetProjectsAll                                   	 = "getProjectsAll";
	/**
	 * Project listings come as all, all WithLimit, by owner and by owner WithLimit; the WithLimit
	 * keys are separate literals from their plain forms.
	 */
	public static final String kDB_GetProjectsAllWithLimit                               = "getProjectsAllWithLimit";
	public static final String kDB_GetProjectsByOwner                                    = "getProjectsByOwner";
	public static final String kDB_GetProjectsByOwnerWithLimit                           = "getProjectsByOwnerWithLimit";
	public static final String kDB_GetProjectByName                                      = "getProjectByName";
	/**
	 * Project counts come overall and by owner, with getNumProjectsByUser counting by user further
	 * down.
	 */
	public static final String kDB_GetNumProjects                                        = "getNumProjects";
	public static final String kDB_GetNumProjectsByOwner                                 = "getNumProjectsByOwner";
	public static final String kDB_InsertProject                                         = "insertProject";
	public static final String kDB_UpdateProject                                         = "updateProject";
	public static final String kDB_DeleteProjectByName                                   = "deleteProjectByName";
	public static final String kDB_GetProjectIDByName                                    = "getProjectIDByName";
	/**
	 * Recent projects by user also have a WithLimit variant, matching the all and owner listings.
	 */
	public static final String kDB_GetRecentProjectsByUser                               = "getRecentProjectsByUser";
	public static final String kDB_GetRecentProjectsByUserWithLimit                      = "getRecentProjectsByUserWithLimit";
	public static final String kDB_GetNumProjectsByUser                                  = "getNumProjectsByUser";
	
	// project_blob
	public static final String kDB_GetProjectIcon                                        = "getProjectIcon";
	/**
	 * The project icon has get, update and delete keys, like the app icons later.
	 */
	public static final String kDB_UpdateProjectIcon                                     = "updateProjectIcon";
	public static final String kDB_DeleteProjectIcon                                     = "deleteProjectIcon";
	
	// project_properties
	public static final String kDB_InsertProjectSubProject                               = "insertProjectSubProject";
	/**
	 * Each project link kind gets insert, get and delete keys; sub-projects add an ID list and
	 * deleteSubProjectsByID, which drops the Project prefix.
	 */
	public static final String kDB_GetProjectSubProjects                                 = "getProjectSubProjects";
	public static final String kDB_GetProjectSubProjectIDs                               = "getProjectSubProjectIDs";
	public static final String kDB_DeleteProjectSubProjects                              = "deleteProjectSubProjects";
	public static final String kDB_DeleteSubProjectsByID                                 = "deleteSubProjectsByID";
	
	/**
	 * Project repositories follow the same insert, get and delete trio.
	 */
	public static final String kDB_InsertProjectRepo                                     = "insertProjectRepo";
	public static final String kDB_GetProjectRepos                                       = "getProjectRepos";
	public static final String kDB_DeleteProjectRepos                                    = "deleteProjectRepos";
	
	/**
	 * Project repository items extend the repository trio to items.
	 */
	public static final String kDB_InsertProjectRepoItem                                 = "insertProjectRepoItem";
	public static final String kDB_GetProjectRepoItems                                   = "getProjectRepoItems";
	public static final String kDB_DeleteProjectRepoItems                                = "deleteProjectRepoItems";
	
	/**
	 * Schedules, topics, subscriptions and publications each have the same trio of project keys.
	 */
	public static final String kDB_InsertProjectSchedule                                 = "insertProjectSchedule";
	public static final String kDB_GetProjectSchedules                                   = "getProjectSchedules";
	public static final String kDB_DeleteProjectSchedules                                = "deleteProjectSchedules";
	
	public static final String kDB_InsertProjectTopic                                    = "insertProjectTopic";
	public static final String kDB_GetProjectTopics                                      = "getProjectTopics";
	public static final String kDB_DeleteProjectTopics                                   = "deleteProjectTopics";
	
	public static final String kDB_InsertProjectSubscription                             = "insertProjectSubscription";
	public static final String kDB_GetProjectSubscriptions                               = "getProjectSubscriptions";
	public static final String kDB_DeleteProjectSubscriptions                            = "deleteProjectSubscriptions";
	
	public static final String kDB_InsertProjectPublication                              = "insertProjectPublication";
	public static final String kDB_GetProjectPublications                                = "getProjectPublications";
	public static final String kDB_DeleteProjectPublications                             = "deleteProjectPublications";
	
	/**
	 * Shared resources have two project trios, one for resources and one for resource paths.
	 */
	public static final String kDB_InsertProjectSharedResource                           = "insertProjectSharedResource";
	public static final String kDB_GetProjectSharedResources                             = "getProjectSharedResources";
	public static final String kDB_DeleteProjectSharedResources                          = "deleteProjectSharedResources";
	
	public static final String kDB_InsertProjectSharedResourcePath                       = "insertProjectSharedResourcePath";
	public static final String kDB_GetProjectSharedResourcePaths                         = "getProjectSharedResourcePaths";
	public static final String kDB_DeleteProjectSharedResourcePaths                      = "deleteProjectSharedResourcePaths";
	
	/**
	 * Cleanup tasks follow the project trio.
	 */
	public static final String kDB_InsertProjectCleanupTask                              = "insertProjectCleanupTask";
	public static final String kDB_GetProjectCleanupTasks                                = "getProjectCleanupTasks";
	public static final String kDB_DeleteProjectCleanupTasks                             = "deleteProjectCleanupTasks";

	public static final String kDB_InsertProjectNamedConnection                          = "insertProjectNamedConnection";
	/**
	 * getProjectNamedConnectionIDs ends in IDs, unlike the other project gets, which end in the
	 * plural of the linked kind.
	 */
	public static final String kDB_GetProjectNamedConnectionIDs                          = "getProjectNamedConnectionIDs";
	public static final String kDB_DeleteProjectNamedConnections                         = "deleteProjectNamedConnections";

	public static final String kDB_InsertProjectUserAccount                              = "insertProjectUserAccount";
	/**
	 * Accounts, tokens and roles each have a project trio.
	 */
	public static final String kDB_GetProjectUserAccounts                                = "getProjectUserAccounts";
	public static final String kDB_DeleteProjectUserAccounts                             = "deleteProjectUserAccounts";

	public static final String kDB_InsertProjectUserToken                                = "insertProjectUserToken";
	public static final String kDB_GetProjectUserTokens                                  = "getProjectUserTokens";
	public static final String kDB_DeleteProjectUserTokens                               = "deleteProjectUserTokens";

	public static final String kDB_InsertProjectRole                                     = "insertProjectRole";
	public static final String kDB_GetProjectRoles                                       = "getProjectRoles";
	public static final String kDB_DeleteProjectRoles                                    = "deleteProjectRoles";
	
	/**
	 * Automations, apps, app suites and streams complete the project trios; their delete lines
	 * carry extra tabs, which leave the values unchanged.
	 */
	public static final String kDB_InsertProjectAutomation                               = "insertProjectAutomation";
	public static final String kDB_GetProjectAutomations                                 = "getProjectAutomations";
	public static final String kDB_DeleteProjectAutomations 							  = "deleteProjectAutomations";
	
	public static final String kDB_InsertProjectApp                                      = "insertProjectApp";
	public static final String kDB_GetProjectApps                                        = "getProjectApps";
	public static final String kDB_DeleteProjectApps 							  = "deleteProjectApps";
	
	public static final String kDB_InsertProjectAppSuite                                 = "insertProjectAppSuite";
	public static final String kDB_GetProjectAppSuites                                   = "getProjectAppSuites";
	public static final String kDB_DeleteProjectAppSuites 							  = "deleteProjectAppSuites";
	
	public static final String kDB_InsertProjectStream                                   = "insertProjectStream";
	public static final String kDB_GetProjectStreams                                     = "getProjectStreams";
	public static final String kDB_DeleteProjectStreams 							  = "deleteProjectStreams";
	
	/**
	 * Version control has get, insert, update and delete keys.
	 */
	public static final String kDB_GetVersionControl                                     = "getVersionControl";
	public static final String kDB_InsertVersionControl                                  = "insertVersionControl";
	public static final String kDB_UpdateVersionControl                                  = "updateVersionControl";
	public static final String kDB_DeleteVersionControl                                  = "deleteVersionControl";
	
	/**
	 * Commit keys insert, delete all, and list in three shapes, All, plain and Num, for each
	 * scope: unscoped, by repository and by item.
	 */
	public static final String kDB_InsertCommit                                          = "insertCommit";
	public static final String kDB_DeleteAllCommits                                      = "deleteAllCommits";
	public static final String kDB_GetAllCommits                                         = "getAllCommits";
	public static final String kDB_GetCommits                                            = "getCommits";
	public static final String kDB_GetNumCommits                                         = "getNumCommits";
	public static final String kDB_GetAllCommitsByRepository                             = "getAllCommitsByRepository";
	public static final String kDB_GetCommitsByRepository                                = "getCommitsByRepository";
	public static final String kDB_GetNumCommitsByRepository                             = "getNumCommitsByRepository";
	public static final String kDB_GetAllCommitsByItem                               	  = "getAllCommitsByItem";
	public static final String kDB_GetCommitsByItem                                  	  = "getCommitsByItem";
	public static final String kDB_GetNumCommitsByItem                               	  = "getNumCommitsByItem";
	
	/**
	 * Password reset uses get, insert and update keys.
	 */
	public static final String kDB_GetPasswordReset                                      = "getPasswordReset";
	public static final String kDB_InsertPasswordReset                                   = "insertPasswordReset";
	public static final String kDB_UpdatePasswordReset                                   = "updatePasswordReset";
	
	// migration_jobs
	public static final String kDB_GetMigrationJobs								  		    = "getMigrationJobs";
	/**
	 * Migration jobs are listed by user, by content type, or by both, and read by ID.
	 */
	public static final String kDB_GetMigrationJobsByUser                             		= "getMigrationJobsByUser";
	public static final String kDB_GetMigrationJobsByContentType                     		= "getMigrationJobsByContentType";
	public static final String kDB_GetMigrationJobsByUserAndContentType                		= "getMigrationJobsByUserAndContentType";
	public static final String kDB_GetMigrationJobById                      		        = "getMigrationJobById";
	/**
	 * Running migration jobs are listed overall or by host.
	 */
	public static final String kDB_GetRunningMigrationJobs                      		    = "getRunningMigrationJobs";
	public static final String kDB_GetRunningMigrationJobsByHost                      	    = "getRunningMigrationJobsByHost";
	/**
	 * Migration jobs are updated by ID in two ways, Done and Status, each its own key.
	 */
	public static final String kDB_UpdateMigrationJobDoneById                               = "updateMigrationJobDoneById";
	public static final String kDB_UpdateMigrationJobStatusById                             = "updateMigrationJobStatusById";
	public static final String kDB_InsertMigrationJob                                       = "insertMigrationJob";
	/**
	 * Insert and delete by ID end the migration job keys, with the ById casing rather than ByID.
	 */
	public static final String kDB_DeleteMigrationJobById                                   = "deleteMigrationJobById";
	
	// queue_nodes
	public static final String kDB_InsertQueueNode                                          = "insertQueueNode";
	/**
	 * Queue nodes are read by name and by IsActive, listed, counted, and updated or removed by
	 * name.
	 */
	public static final String kDB_GetQueueNodeByName                                       = "getQueueNodeByName";
	public static final String kDB_GetQueueNodeByIsActive                                   = "getQueueNodeByIsActive";
	public static final String kDB_GetQueueNodes                                            = "getQueueNodes";
	public static final String kDB_GetNumQueueNodes                                        	= "getNumQueueNodes";
	public static final String kDB_UpdateQueueNodeByName                                    = "updateQueueNodeByName";
	public static final String kDB_RemoveQueueNodeByName                             		= "removeQueueNodeByName";
	
	// automation_canvas_node_port
	public static final String kDB_GetAutomationCanvasNodePortsById                         = "getAutomationCanvasNodePortsById";
	/**
	 * Node ports are read by ID or by node ID; the two keys differ only by Node in the suffix.
	 */
	public static final String kDB_GetAutomationCanvasNodePortsByNodeId                     = "getAutomationCanvasNodePortsByNodeId";
	
	// automation_canvas_node_property
	public static final String kDB_GetAutomationCanvasParametersById                        = "getAutomationCanvasParametersById";
	
	// automation_canvas_global
	public static final String kDB_GetAutomationCanvasGlobalsById                           = "getAutomationCanvasGlobalsById";
	
	// automation_encrypted_parameter
	public static final String kDB_GetAutomationEncryptedParameters 						= "getAllAutomationEncryptedParameters";
	/**
	 * The field before this one, kDB_GetAutomationEncryptedParameters, holds
	 * getAllAutomationEncryptedParameters with All added; this update key has no All.
	 */
	public static final String kDB_UpdateAutomationEncryptedParameter 						= "updateAutomationEncryptedParameter";
	
	// automation_canvas_node
	public static final String kDB_GetAutomationCanvasNodesById                             = "getAutomationCanvasNodesById";
	
	// automation_canvas_link
	public static final String kDB_GetAutomationCanvasLinksById                             = "getAutomationCanvasLinksById";
		
	// automation_canvas_node
	public static final String kDB_DeleteAutomationCanvasNodesById                          = "deleteAutomationCanvasNodesById";
	/**
	 * Canvas nodes have a delete by ID and an insert; the port, parameter, global and link inserts
	 * follow under their own headings.
	 */
	public static final String kDB_InsertAutomationCanvasNode                               = "insertAutomationCanvasNode";

	// automation_canvas_node_port
	public static final String kDB_InsertAutomationCanvasNodePorts                          = "insertAutomationCanvasNodePorts";

	//	automation_canvas_node_property
	public static final String kDB_InsertAutomationCanvasParameters                         = "insertAutomationCanvasParameters";

	//	automation_canvas_global
	public static final String kDB_DeleteAutomationCanvasNodeParameters                         = "deleteAutomationCanvasParameters";
	/**
	 * The field before this one, kDB_DeleteAutomationCanvasNodeParameters, holds
	 * deleteAutomationCanvasParameters without Node, and it sits under the
	 * automation_canvas_global heading.
	 */
	public static final String kDB_InsertAutomationCanvasGlobal                             = "insertAutomationCanvasGlobal";
	
	// automation_canvas_link
	public static final String kDB_DeleteAutomationCanvasLinksById                          = "deleteAutomationCanvasLinksById";
	/**
	 * Canvas links are deleted by ID and inserted, like nodes.
	 */
	public static final String kDB_InsertAutomationCanvasLink                               = "insertAutomationCanvasLink";
	
	// automation_tag
	public static final String kDB_DeleteAutomationTagsById                                 = "deleteAutomationTagsById";
	/**
	 * Automation tags are deleted by ID and inserted.
	 */
	public static final String kDB_InsertAutomationTag                                      = "insertAutomationTag";
	
	// automations
	public static final String kDB_InsertAutomation                                         = "insertAutomation";
	/**
	 * getAllAutomationTags is separate from the tag name keys under automation_tag_definitions.
	 */
	public static final String kDB_GetAllAutomationTags                                    	= "getAllAutomationTags";
	/**
	 * The field says GetAllAutomations but its value is getAutomations without All, while the Num
	 * field below matches its value.
	 */
	public static final String kDB_GetAllAutomations                                        = "getAutomations";
	public static final String kDB_GetNumAutomations                                        = "getNumAutomations";
	/**
	 * kDB_GetFilteredAutomations holds getAutomationsByTag and its Num field holds
	 * getNumAutomationsByTag; the field word Filtered appears in neither value.
	 */
	public static final String kDB_GetFilteredAutomations                                   = "getAutomationsByTag";
	public static final String kDB_GetNumFilteredAutomations                                = "getNumAutomationsByTag";
	public static final String kDB_GetAutomationTagsById                                    = "getAutomationTagsById";
	/**
	 * Automations are read, updated, time-updated, enabled and deleted by ID, all with the ById
	 * casing.
	 */
	public static final String kDB_GetAutomationById                                        = "getAutomationById";
	public static final String kDB_UpdateAutomationById                                     = "updateAutomationById";
	public static final String kDB_UpdateAutomationTimeById                                 = "updateAutomationTimeById";
	public static final String kDB_EnableAutomationById                                     = "enableAutomationById";
	public static final String kDB_DeleteAutomationById                                     = "deleteAutomationById";
	/**
	 * Automation thumbnails have get and update keys, like item thumbnails.
	 */
	public static final String kDB_GetAutomationThumbnail                                   = "getAutomationThumbnail";
	public static final String kDB_UpdateAutomationThumbnail                                = "updateAutomationThumbnail";
	
	// automation_tag_definitions
	public static final String kDB_InsertAutomationTagName                                  = "insertAutomationTagName";
	/**
	 * Tag names are inserted, listed and deleted; getAutomationTagNames differs from
	 * getAllAutomationTags by its Names wording.
	 */
	public static final String kDB_GetAutomationTagNames                                    = "getAutomationTagNames";
	public static final String kDB_DeleteAutomationTagName                                  = "deleteAutomationTagName";
	
	// v_automation_log
	public static final String kDB_InsertAutomationLogEntry                                 = "insertAutomationLogEntry";
	/**
	 * Log entries have plain and WithEventId variants for insert, read and count, each a separate
	 * literal.
	 */
	public static final String kDB_InsertAutomationLogEntryWithEventId 						= "insertAutomationLogEntryWithEventId";
	public static final String kDB_GetAutomationLogEntries                                  = "getAutomationLogEntries";
	public static final String kDB_GetAutomationLogEntriesWithEventId                       = "getAutomationLogEntriesWithEventId";
	public static final String kDB_GetNumAutomationLogEntries                               = "getNumAutomationLogEntries";
	public static final String kDB_GetNumAutomationLogEntriesWithEventId	 				= "getNumAutomationLogEntriesWithEventId";
	public static final String kDB_GetAutomationEventIds                       				= "getAutomationEventIds";
	/**
	 * getNumAutomationLogEntriesByType counts by type, and getAutomationEventIds lists event IDs.
	 */
	public static final String kDB_GetNumAutomationLogEntriesByType                			= "getNumAutomationLogEntriesByType";
	public static final String kDB_DeleteAutomationLogEntries                               = "deleteAutomationLogEntries";
	/**
	 * Log entries are deleted either with no condition in the key or with OlderThan in it.
	 */
	public static final String kDB_DeleteAutomationLogEntriesOlderThan                      = "deleteAutomationLogEntriesOlderThan";
	
	//automations (cont)
	public static final String kDB_UpdateAutomationHasManualTriggerById						= "updateAutomationHasManualTriggerById";
	/**
	 * The manual trigger and JSON prompt updates are declared after the log keys under an
	 * automations (cont) heading.
	 */
	public static final String kDB_UpdateAutomationHasJsonPromptById						= "updateAutomationHasJsonPromptById";
	
	// automation_metrics (public)
	public static final String kDB_GetAutomationMetrics                                	= "getAutomationMetrics";
	/**
	 * Automation metrics use get, insert, update and delete keys.
	 */
	public static final String kDB_InsertAutomationMetrics                                	= "insertAutomationMetrics";
	public static final String kDB_UpdateAutomationMetrics								= "updateAutomationMetrics";
	public static final String kDB_DeleteAutomationMetrics								= "deleteAutomationMetrics";
	
	// oauth1_token_definitions
	public static final String kDB_InsertOAuthV1                                = "insertOAuthV1";
	/**
	 * OAuth 1 tokens are inserted, read, updated and deleted by token, and also deleted by
	 * expiration.
	 */
	public static final String kDB_GetOAuthV1ByToken                            = "getOAuthV1ByToken";
	public static final String kDB_UpdateOAuthV1ByToken                         = "updateOAuthV1ByToken";
	public static final String kDB_DeleteOAuthV1ByToken                         = "deleteOAuthV1ByToken";
	public static final String kDB_DeleteOAuthV1ByExpiration                    = "deleteOAuthV1ByExpiration";
	

	// last insert ids 
	public static final String kDB_GetServiceLastInsertID					= "getServiceLastInsertID";
	/**
	 * Each kind of row with a last-insert read has its own LastInsertID key, all sharing that
	 * suffix.
	 */
	public static final String kDB_GetItemLastInsertID						= "getItemLastInsertID";
	public static final String kDB_GetDatasetLastInsertID					= "getDatasetLastInsertID";
	public static final String kDB_GetFeatureTypeLastInsertID                   = "getFeatureTypeLastInsertID";
	public static final String kDB_GetJobsLastInsertID                     		= "getJobsLastInsertID";
	public static final String kDB_GetAppResourceLastInsertID               = "getAppResourceLastInsertID";
	public static final String kDB_GetCategoryLastInsertID                  = "getCategoryLastInsertID";
	public static final String kDB_GetSubscriptionLastInsertID              = "getSubscriptionLastInsertID";
	public static final String kDB_GetSubscriberLastInsertID              	= "getSubscriberLastInsertID";
	public static final String kDB_GetPublicationLastInsertID              	= "getPublicationLastInsertID";
	public static final String kDB_GetPublisherLastInsertID              	= "getPublisherLastInsertID";
	public static final String kDB_GetSharedResourceLastInsertID            = "getSharedResourceLastInsertID";
	public static final String kDB_GetActionLastInsertID                    = "getActionLastInsertID";
	public static final String kDB_GetProjectLastInsertID                   = "getProjectLastInsertID";
	public static final String kDB_GetTagLastInsertID                       = "getTagLastInsertID";
	/**
	 * getMigrationJobsLastInsertID uses plural Jobs, like getJobsLastInsertID.
	 */
	public static final String kDB_GetMigrationJobsLastInsertID             = "getMigrationJobsLastInsertID";
	public static final String kDB_GetSystemEventConfigLastInsertID         = "getSystemEventConfigLastInsertID";
	
	/**
	 * The app and app suite LastInsertID keys are declared apart from the others after a blank
	 * line.
	 */
	public static final String kDB_GetAppLastInsertID                       = "getAppLastInsertID";
	public static final String kDB_GetAppSuiteLastInsertID                  = "getAppSuiteLastInsertID";
	
	// tags
	public static final String kDB_GetTagIdByName                                   = "getTagIdByName";
	/**
	 * Tags are read by ID or by name, and listed as All, plain, WithDetails and Num.
	 */
	public static final String kDB_GetTagById				                         = "getTagById";
	public static final String kDB_GetTagByName				                         = "getTagByName";
	public static final String kDB_GetAllTags                                       = "getAllTags";
	public static final String kDB_GetTags                                       	= "getTags";
	public static final String kDB_GetTagsWithDetails                               = "getTagsWithDetails";
	public static final String kDB_GetNumTags                                       = "getNumTags";
	/**
	 * Tag insert, an update of description and priority together, and delete by name follow.
	 */
	public static final String kDB_InsertTag                                        = "insertTag";
	public static final String kDB_UpdateTagDescriptionPriority                     = "updateTagDescriptionPriority";
	public static final String kDB_DeleteTagByName 	                          		= "deleteTagByName";
	/**
	 * Engine-for-tag keys count, insert and delete by tag ID, while deleteEngineTagByEngineName
	 * goes by engine name.
	 */
	public static final String kDB_GetNumEnginesForTagById                          = "getNumEnginesForTagById";
	public static final String kDB_InsertEngineInstanceForTagById                   = "insertEngineInstanceForTagById";
	public static final String kDB_DeleteEnginesForTagById                          = "deleteEnginesForTagById";
	public static final String kDB_DeleteEngineTagByEngineName                      = "deleteEngineTagByEngineName";	
	/**
	 * getDefaultTag and getTagMetrics end the tag keys.
	 */
	public static final String kDB_GetDefaultTag                                    = "getDefaultTag";
    public static final String kDB_GetTagMetrics                                    = "getTagMetrics";

	// job route rules
	public static final String kDB_GetJobRouteRulesEnabled                          = "getJobRouteRulesEnabled";
	/**
	 * Route rule keys open with enabled reads; getItemMetricsByName sits among them, and group
	 * placement has no effect on it.
	 */
	public static final String kDB_GetJobRouteRepositoryRulesEnabledByTagName       = "getJobRouteRepositoryRulesEnabledByTagName";	
	public static final String kDB_GetItemMetricsByName                             = "getItemMetricsByName";	
	public static final String kDB_GetEngineAssignRulesEnabled                      = "getEngineAssignRulesEnabled";
	/**
	 * getJobRouteRules, getAllJobRouteRules and getJobRouteRulesByType are three listing keys,
	 * with getNumJobRouteRules for the count.
	 */
	public static final String kDB_GetJobRouteRules                                 = "getJobRouteRules";
	public static final String kDB_GetAllJobRouteRules                                 = "getAllJobRouteRules";
	public static final String kDB_GetJobRouteRulesByType                                 = "getJobRouteRulesByType";
	public static final String kDB_GetNumJobRouteRules                              = "getNumJobRouteRules";
	public static final String kDB_GetJobRouteRuleById                              = "getJobRouteRuleById";
	/**
	 * Route rules are inserted, updated, given an Exp update, deleted, reordered and toggled, each
	 * change with its own key.
	 */
	public static final String kDB_InsertJobRouteRule                               = "insertJobRouteRule";
	public static final String kDB_UpdateJobRouteRule                     			= "updateJobRouteRule";
	public static final String kDB_UpdateJobRouteRuleExp                       		= "updateJobRouteRuleExp";
	public static final String kDB_DeleteJobRouteRuleById 	                          	= "deleteJobRouteRuleById";
	public static final String kDB_UpdateJobRouteRuleOrderId                        = "updateJobRouteRuleOrderId";
	public static final String kDB_UpdateJobRouteRuleIsEnabled                      = "updateJobRouteRuleIsEnabled";	
	/**
	 * Legacy route rules have an insert and an ID lookup by tag ID, kept apart from the main rule
	 * keys.
	 */
	public static final String kDB_InsertLegacyJobRouteRule                    		= "insertLegacyJobRouteRule";
	public static final String kDB_GetLegacyJobRouteRuleIdByTagId                   = "getLegacyJobRouteRuleIdByTagId";	

	// engine assignment rules
	public static final String kDB_GetEngineAssignRuleQueuesById              		= "getEngineAssignRuleQueuesById";
	/**
	 * Engine assignment rule queues are read and deleted by ID, or deleted by ID and tag ID, and
	 * inserted one at a time.
	 */
	public static final String kDB_DeleteEngineAssignRuleQueuesById              	= "deleteEngineAssignRuleQueuesById";
	public static final String kDB_DeleteEngineAssignRuleQueuesByIdAndTagId      	= "deleteEngineAssignRuleQueuesByIdAndTagId";
	public static final String kDB_InsertEngineAssignRuleQueue              		= "insertEngineAssignRuleQueue";
	/**
	 * getAllEngineAssignRulesNoStreams, getEngineAssignRulesByType and
	 * getEngineAssignRulesNoStreams are three listing keys; NoStreams is part of two of them.
	 */
	public static final String kDB_GetAllEngineAssignRulesNoStreams             	= "getAllEngineAssignRulesNoStreams";
	public static final String kDB_GetEngineAssignRulesByType             	= "getEngineAssignRulesByType";
	public static final String kDB_GetEngineAssignRulesNoStreams             		= "getEngineAssignRulesNoStreams";
	public static final String kDB_GetNumEngineAssignRules                          = "getNumEngineAssignRules";
	public static final String kDB_GetEngineAssignRuleById                          = "getEngineAssignRuleById";
	/**
	 * Enabled name-or-stream rules and name rules are both read by tag ID, with Id casing.
	 */
	public static final String kDB_GetEngineAssignNameOrStreamRulesEnabledByTagId   = "getEngineAssignNameOrStreamRulesEnabledByTagId";
	public static final String kDB_GetEngineAssignNameRulesByTagId	              	= "getEngineAssignNameRulesByTagId";	
	/**
	 * Engine assignment rules share the change keys of route rules, without a reorder key.
	 */
	public static final String kDB_InsertEngineAssignRule                     		= "insertEngineAssignRule";
	public static final String kDB_UpdateEngineAssignRule                     		= "updateEngineAssignRule";
	public static final String kDB_UpdateEngineAssignRuleExp                      	= "updateEngineAssignRuleExp";
	public static final String kDB_DeleteEngineAssignRuleById 	                   	= "deleteEngineAssignRuleById";
	public static final String kDB_UpdateEngineAssignRuleIsEnabled                 	= "updateEngineAssignRuleIsEnabled";
	/**
	 * Legacy engine rules have an insert and an ID lookup by tag ID, as for route rules.
	 */
	public static final String kDB_InsertLegacyEngineAssignRule                     = "insertLegacyEngineAssignRule";
	public static final String kDB_GetLegacyEngineAssignRuleIdByTagId               = "getLegacyEngineAssignRuleIdByTagId";	

	//engine assignment rule properties
	public static final String kDB_GetEngineAssignRuleProps                     	= "getEngineAssignRuleProps";
	/**
	 * Rule properties are listed, inserted, deleted and read by name.
	 */
	public static final String kDB_InsertEngineAssignRuleProp                     	= "insertEngineAssignRuleProp";
	public static final String kDB_DeleteEngineAssignRuleProp                 		= "deleteEngineAssignRuleProp";
	public static final String kDB_GetEngineAssignRulePropByName           			= "getEngineAssignRulePropByName";

	//engines
	public static final String kDB_GetNumEngines	                      			= "getNumEngines";
	/**
	 * Engines with a running job are listed, and engine names are read by tags.
	 */
	public static final String kDB_GetEnginesWithRunningJob	                      	= "getEnginesWithRunningJob";
	public static final String kDB_GetEngineNamesByTags								= "getEngineNamesByTags";

	// warm engines
	public static final String kDB_InsertEngine										= "insertEngine";
	/**
	 * Warm engines are inserted, read, deleted and updated by name.
	 */
	public static final String kDB_GetEngineByName									= "getEngineByName";
	public static final String kDB_DeleteEngineByName								= "deleteEngineByName";
	public static final String kDB_UpdateEngineByName								= "updateEngineByName";
	/**
	 * Active engines not assigned to a stream are listed and counted, and names assigned to a
	 * stream are listed.
	 */
	public static final String kDB_GetActiveEnginesUnassignedToStream				= "getActiveEnginesUnassignedToStream";
	public static final String kDB_GetNumActiveEnginesUnassignedToStream			= "getNumActiveEnginesUnassignedToStream";
	public static final String kDB_GetEngineNamesAssignedToStream					= "getEngineNamesAssignedToStream";
	
	// distributed locks
	public static final String kDB_InsertLockVal									= "insertLockVal";
	/**
	 * Lock values are inserted, read, updated and deleted, with a second update key whose name
	 * carries IsExpiredOrMine.
	 */
	public static final String kDB_GetLockVal										= "getLockVal";
	public static final String kDB_UpdateLockVal									= "updateLockVal";
	/**
	 * updateLockIsExpiredOrMine carries its condition in the key text and is a different key from
	 * updateLockVal.
	 */
	public static final String kDB_UpdateLockIsExpiredOrMine						= "updateLockIsExpiredOrMine";
	public static final String kDB_DeleteLockVal									= "deleteLockVal";
	
	// core nodes
	public static final String kDB_InsertCoreNode									= "insertCoreNode";
	/**
	 * Core nodes are inserted, read, read by IsLeader, and listed, including names ordered by
	 * engine count.
	 */
	public static final String kDB_GetCoreNode										= "getCoreNode";
	public static final String kDB_GetCoreNodeByIsLeader							= "getCoreNodeByIsLeader";
	public static final String kDB_GetAllCoreNodes									= "getAllCoreNodes";
	public static final String kDB_GetAllCoreNodeNamesOrderByNumEngines				= "getAllCoreNodeNamesOrderByNumEngines";
	/**
	 * Update, delete and expired listing follow.
	 */
	public static final String kDB_UpdateCoreNode									= "updateCoreNode";
	public static final String kDB_DeleteCoreNode									= "deleteCoreNode";
	public static final String kDB_GetExpiredCoreNodes								= "getExpiredCoreNodes";
	/**
	 * Engine counts on remote core nodes come as Standard and Dynamic, and
	 * updateNumEnginesCoreNode sets a node's count.
	 */
	public static final String kDB_GetNumStandardEnginesRemoteCoreNodes				= "getNumStandardEnginesRemoteCoreNodes";
	public static final String kDB_GetNumDynamicEnginesRemoteCoreNodes				= "getNumDynamicEnginesRemoteCoreNodes";
	public static final String kDB_UpdateNumEnginesCoreNode							= "updateNumEnginesCoreNode";
	/**
	 * getNumCoreNodes and getNumDynamicEngines close the core node keys.
	 */
	public static final String kDB_GetNumCoreNodes									= "getNumCoreNodes";
	public static final String kDB_GetNumDynamicEngines             				= "getNumDynamicEngines";
	
	// config nodes
	public static final String kDB_InsertConfigNode									= "insertConfigNode";
	/**
	 * Config nodes are updated, read and deleted by name, and listed when expired.
	 */
	public static final String kDB_UpdateConfigNodeByName							= "updateConfigNodeByName";
	public static final String kDB_GetConfigNodeByName								= "getConfigNodeByName";
	public static final String kDB_GetExpiredConfigNodes							= "getExpiredConfigNodes";
	public static final String kDB_DeleteConfigNodeByName							= "deleteConfigNodeByName";

	// publisher nodes
	public static final String kDB_InsertPublisherNode								= "insertPublisherNode";
	/**
	 * Publisher nodes follow the config node keys and add an IsLeader read.
	 */
	public static final String kDB_UpdatePublisherNodeByName							= "updatePublisherNodeByName";
	public static final String kDB_GetPublisherNodeByName								= "getPublisherNodeByName";
	public static final String kDB_GetExpiredPublisherNodes							= "getExpiredPublisherNodes";
	public static final String kDB_DeletePublisherNodeByName						= "deletePublisherNodeByName";
	public static final String kDB_GetPublisherNodeByIsLeader							= "getPublisherNodeByIsLeader";
	
	// config
	public static final String kDB_GetConfig										= "getConfig";
	/**
	 * Config has a get and an update key.
	 */
	public static final String kDB_UpdateConfig										= "updateConfig";
	
	// config_props
	public static final String kDB_AddConfig										= "addConfig";
	/**
	 * Config properties use add and remove verbs, with reads of all, one and password rules, and
	 * an update.
	 */
	public static final String kDB_RemoveConfig										= "removeConfig";
	public static final String kDB_GetAllConfigProps								= "getAllConfigProps";	
	public static final String kDB_GetConfigProp									= "getConfigProp";	
	public static final String kDB_UpdateConfigProp									= "updateConfigProp";
	/**
	 * getConfigPropPasswordRules reads password rules under its own key.
	 */
	public static final String kDB_GetConfigPropPasswordRules						= "getConfigPropPasswordRules";
	
	// usr_ui_config
	public static final String kDB_GetUserUIConfig									= "getUserUIConfig";
	/**
	 * User UI config has get, insert and update keys and an All read.
	 */
	public static final String kDB_InsertUserUIConfig								= "insertUserUIConfig";
	public static final String kDB_UpdateUserUIConfig								= "updateUserUIConfig";
	public static final String kDB_GetAllUserUIConfig								= "getAllUserUIConfig";
	
	
	
	// apps
	public static final String kDB_GetAppsAll              				            = "getAppsAll"; 
	/**
	 * App listings come as All and All WithLimit, plus getAllAppsTokens and a count.
	 */
	public static final String kDB_GetAppsAllWithLimit              				= "getAppsAllWithLimit";
	/**
	 * getAllAppsTokens uses plural Apps inside the key; the missing space before the literal does
	 * not affect the value.
	 */
	public static final String kDB_GetAllAppsTokens								    ="getAllAppsTokens";
	public static final String kDB_GetNumApps               				 		= "getNumApps";
	public static final String kDB_GetAppIDByName                                   = "getAppIDByName";
	/**
	 * App lookups go name to ID, name to token ID, case-insensitive name to ID, and ID to name.
	 */
	public static final String kDB_GetAppTokenIDByName                              = "getAppTokenIDByName";
	public static final String kDB_GetAppIDByNameCaseInsensitive                    = "getAppIDByNameCaseInsensitive";
	public static final String kDB_GetAppNameByID                                   = "getAppNameByID";
	public static final String kDB_InsertApp                                        = "insertApp";
	/**
	 * Apps have a plain update, an update with token and a token-only update.
	 */
	public static final String kDB_UpdateApp                                        = "updateApp";
	public static final String kDB_UpdateAppWithToken                                    = "updateAppWithToken";
	public static final String kDB_UpdateAppToken                                        = "updateAppToken";
	
	/**
	 * App reads by name come case-sensitive and case-insensitive.
	 */
	public static final String kDB_GetAppByName                                        = "getAppByName";	
	public static final String kDB_GetAppByNameCaseInsensitive                         = "getAppByNameCaseInsensitive";


	/**
	 * deleteAppByName uses delete rather than remove.
	 */
	public static final String kDB_DeleteAppByName                                   = "deleteAppByName";       
	
	// app_params
	public static final String kDB_InsertAppParam                                   = "insertAppParam";
	/**
	 * App parameters have insert, get and delete keys.
	 */
	public static final String kDB_GetAppParams                                     = "getAppParams";    
	public static final String kDB_DeleteAppParams                                  = "deleteAppParams";  
	
	// app_styling
	public static final String kDB_InsertAppStyling                                 = "insertAppStyling";
	/**
	 * App styling has insert, get and update keys.
	 */
	public static final String kDB_GetAppStyling                                     = "getAppStyling";
	public static final String kDB_UpdateAppStyling                                 = "updateAppStyling";
	
	// app_blob
	public static final String kDB_GetAppIcon                    				    = "getAppIcon";       
	/**
	 * Each app image kind, icon, heading, banner, footer and footer banner, has get, update and
	 * delete keys.
	 */
	public static final String kDB_UpdateAppIcon                 				    = "updateAppIcon";
	public static final String kDB_DeleteAppIcon                				    = "deleteAppIcon";
	
	public static final String kDB_GetAppHeadingImage                    		    = "getAppHeadingImage";       
	public static final String kDB_UpdateAppHeadingImage                 		    = "updateAppHeadingImage";
	public static final String kDB_DeleteAppHeadingImage                		    = "deleteAppHeadingImage";
	
	public static final String kDB_GetAppBannerImage                    		    = "getAppBannerImage";       
	public static final String kDB_UpdateAppBannerImage                 		    = "updateAppBannerImage";
	public static final String kDB_DeleteAppBannerImage                				= "deleteAppBannerImage";
	
	public static final String kDB_GetAppFooterImage                    		    = "getAppFooterImage";       
	public static final String kDB_UpdateAppFooterImage                 		    = "updateAppFooterImage";
	public static final String kDB_DeleteAppFooterImage                				= "deleteAppFooterImage";
	
	public static final String kDB_GetAppFooterBannerImage                    		    = "getAppFooterBannerImage";       
	public static final String kDB_UpdateAppFooterBannerImage                 		    = "updateAppFooterBannerImage";
	public static final String kDB_DeleteAppFooterBannerImage                				= "deleteAppFooterBannerImage";
	
	//App suites
	public static final String kDB_GetAppSuitesAll                    				  = "getAppSuitesAll";  
	/**
	 * App suite listings and counts match the app keys.
	 */
	public static final String kDB_GetAppSuitesAllWithLimit                  			  = "getAppSuitesAllWithLimit";
	public static final String kDB_GetNumAppSuites                 						  = "getNumAppSuites";
	/**
	 * App suite ID lookups come case-sensitive and case-insensitive.
	 */
	public static final String kDB_GetAppSuiteIDByName                                 = "getAppSuiteIDByName";
	public static final String kDB_GetAppSuiteIDByNameCaseInsensitive                  = "getAppSuiteIDByNameCaseInsensitive";
	public static final String kDB_InsertAppSuite                  		  			  = "insertAppSuite"; 
	public static final String kDB_UpdateAppSuite                  		  			  = "updateAppSuite";  
	
	/**
	 * App suite reads by name come in both case forms, as for apps.
	 */
	public static final String kDB_GetAppSuiteByName                  				  = "getAppSuiteByName";
	public static final String kDB_GetAppSuiteByNameCaseInsensitive                  				  = "getAppSuiteByNameCaseInsensitive";

	/**
	 * deleteAppSuiteByName ends the app suite keys.
	 */
	public static final String kDB_DeleteAppSuiteByName                  		  		  = "deleteAppSuiteByName"; 

	//App suite links
	public static final String kDB_InsertAppSuiteLink                  		  		  = "insertAppSuiteLink";  
	/**
	 * App suite links have insert, update, list and delete keys.
	 */
	public static final String kDB_UpdateAppSuiteLink                  		  		  = "updateAppSuiteLink";  
	public static final String kDB_GetAppSuiteLinks                  		  		  = "getAppSuiteLinks"; 
	public static final String kDB_DeleteAppSuiteLink                  		  		  = "deleteAppSuiteLink"; 
	
	// app_suite_blob
	public static final String kDB_GetAppSuiteIcon                    				= "getAppSuiteIcon";       
	/**
	 * App suite images repeat the app image set.
	 */
	public static final String kDB_UpdateAppSuiteIcon                 				= "updateAppSuiteIcon";  
	public static final String kDB_DeleteAppSuiteIcon                 				= "deleteAppSuiteIcon";  
	
	public static final String kDB_GetAppSuiteHeadingImage                    		     = "getAppSuiteHeadingImage";       
	public static final String kDB_UpdateAppSuiteHeadingImage                 		     = "updateAppSuiteHeadingImage";  
	public static final String kDB_DeleteAppSuiteHeadingImage                 		     = "deleteAppSuiteHeadingImage"; 
	
	public static final String kDB_GetAppSuiteBannerImage                    		     = "getAppSuiteBannerImage";       
	public static final String kDB_UpdateAppSuiteBannerImage                 		     = "updateAppSuiteBannerImage";  
	public static final String kDB_DeleteAppSuiteBannerImage                 		     = "deleteAppSuiteBannerImage"; 
	
	public static final String kDB_GetAppSuiteFooterImage                    		     = "getAppSuiteFooterImage";       
	public static final String kDB_UpdateAppSuiteFooterImage                 		     = "updateAppSuiteFooterImage";  
	public static final String kDB_DeleteAppSuiteFooterImage                 		     = "deleteAppSuiteFooterImage"; 
	
	public static final String kDB_GetAppSuiteFooterBannerImage                    		     = "getAppSuiteFooterBannerImage";       
	public static final String kDB_UpdateAppSuiteFooterBannerImage                 		     = "updateAppSuiteFooterBannerImage";  
	public static final String kDB_DeleteAppSuiteFooterBannerImage                 		     = "deleteAppSuiteFooterBannerImage";
	
	public static final String kDB_GetAppSuiteLinkImage                    		         = "getAppSuiteLinkImage";       
	/**
	 * getAppSuiteLinkImage and its update and delete key an image on a link, apart from the
	 * suite-level images.
	 */
	public static final String kDB_UpdateAppSuiteLinkImage                 		         = "updateAppSuiteLinkImage";  
	public static final String kDB_DeleteAppSuiteLinkImage                 		     = "deleteAppSuiteLinkImage";
	
	// stats
	public static final String kDB_GetJobStatByType							= "getJobStatByType";
	/**
	 * Job stats are read and updated by type, and added.
	 */
	public static final String kDB_UpdateJobStatByType						= "updateJobStatByType";
	public static final String kDB_AddJobStat								= "addJobStat";
	
	// jobs_dependency_table
	public static final String kDB_InsertDependencyForAutomation			= "insertDependencyForAutomation";
	/**
	 * Each dependency owner, automation, schedule, app and app suite, has insert, delete and
	 * get-all keys.
	 */
	public static final String kDB_DeleteDependenciesForAutomation			= "deleteDependenciesForAutomation";
	public static final String kDB_GetAllDependenciesForAutomation			= "getAllDependenciesForAutomation";
	
	public static final String kDB_InsertDependencyForSchedule			= "insertDependencyForSchedule";
	public static final String kDB_DeleteDependenciesForSchedule			= "deleteDependenciesForSchedule";
	public static final String kDB_GetAllDependenciesForSchedule			= "getAllDependenciesForSchedule";

	public static final String kDB_InsertDependencyForApp			= "insertDependencyForApp";
	public static final String kDB_DeleteDependenciesForApp			= "deleteDependenciesForApp";
	public static final String kDB_GetAllDependenciesForApp			= "getAllDependenciesForApp";
	
	public static final String kDB_InsertDependencyForAppSuite			= "insertDependencyForAppSuite";
	public static final String kDB_DeleteDependenciesForAppSuite			= "deleteDependenciesForAppSuite";
	public static final String kDB_GetAllDependenciesForAppSuite			= "getAllDependenciesForAppSuite";
	/**
	 * Stream and workspace dependencies follow the same three keys.
	 */
	public static final String kDB_InsertDependencyForStream			= "insertDependencyForStream";
	public static final String kDB_DeleteDependenciesForStream			= "deleteDependenciesForStream";
	public static final String kDB_GetAllDependenciesForStream			= "getAllDependenciesForStream";
	public static final String kDB_InsertDependencyForWorkspace			= "insertDependencyForWorkspace";
	public static final String kDB_DeleteDependenciesForWorkspace			= "deleteDependenciesForWorkspace";
	public static final String kDB_GetAllDependenciesForWorkspace			= "getAllDependenciesForWorkspace";
	
	
	// broadcast messages
	public static final String kDB_InsertBroadcastMessage					= "insertBroadcastMessage";
	/**
	 * Broadcast messages are inserted, updated, deleted and read by ID, listed, and listed by
	 * enabled.
	 */
	public static final String kDB_UpdateBroadcastMessageById				= "updateBroadcastMessageById";
	public static final String kDB_DeleteBroadcastMessageById				= "deleteBroadcastMessageById";
	public static final String kDB_GetBroadcastMessageById					= "getBroadcastMessageById";
	public static final String kDB_GetBroadcastMessages						= "getBroadcastMessages";
	public static final String kDB_GetBroadcastMessagesByEnabled			= "getBroadcastMessagesByEnabled";
	/**
	 * getBroadcastMessageBySafeId is a separate read from getBroadcastMessageById.
	 */
	public static final String kDB_GetBroadcastMessageBySafeId				= "getBroadcastMessageBySafeId";
	
	// client_sessions
	public static final String kDB_InsertClientSession						= "insertClientSession";
	/**
	 * Client sessions are updated by ID, with an ExpirySecsFromNow update, a delete by expiry and
	 * a read by ID.
	 */
	public static final String kDB_UpdateClientSessionById					= "updateClientSessionById";
	public static final String kDB_UpdateClientSessionExpirySecsFromNowById = "updateClientSessionExpirySecsFromNowById";
	public static final String kDB_DeleteClientSessionByExpiry				= "deleteClientSessionByExpiry";
	public static final String kDB_GetClientSessionById						= "getClientSessionById";
	/**
	 * Client counts on a session are decremented and incremented by separate keys.
	 */
	public static final String kDB_UpdateClientSessionDecrementClientNumById = "updateClientSessionDecrementClientNumById";
	public static final String kDB_UpdateClientSessionIncrementClientNumById = "updateClientSessionIncrementClientNumById";
	/**
	 * Expiry alone and expiry with client count are updated by separate keys.
	 */
	public static final String kDB_UpdateClientSessionExpiryById            = "updateClientSessionExpiryById";
	public static final String kDB_UpdateClientSessionExpiryClientNumById	= "updateClientSessionExpiryClientNumById";
	/**
	 * Session counts come as NotExpired and all, with a listing between.
	 */
	public static final String kDB_GetNumClientSessionsNotExpired			= "getNumClientSessionsNotExpired";
	public static final String kDB_GetClientSessions						= "getClientSessions";
	public static final String kDB_GetNumClientSessions						= "getNumClientSessions";
	
	public static final String kDB_GetClientSessionPropByType				= "getClientSessionPropByType";
	/**
	 * Session properties are read and updated by type, and added.
	 */
	public static final String kDB_UpdateClientSessionPropByType			= "updateClientSessionPropByType";
	public static final String kDB_AddClientSessionProp						= "addClientSessionProp";
	
	// v_jobmetrics
    public final static String kDB_GetJobSubmittedCountIntervalsBySecond = "getJobSubmittedCountIntervalsBySecond";
    /**
     * These fields are written public final static, a different modifier order from the rest, with
     * the same meaning in an interface.
     */
    public final static String kDB_GetJobSubmittedCountIntervalsByMinute = "getJobSubmittedCountIntervalsByMinute";
    public final static String kDB_GetJobSubmittedCountIntervalsByHour = "getJobSubmittedCountIntervalsByHour";
    public final static String kDB_GetJobSubmittedCountIntervalsByDay = "getJobSubmittedCountIntervalsByDay";
    public final static String kDB_GetJobSubmittedCountIntervalsByMonth = "getJobSubmittedCountIntervalsByMonth";
    public final static String kDB_GetJobSubmittedCountIntervalsByYear = "getJobSubmittedCountIntervalsByYear";

    public final static String kDB_GetJobFinishedCountIntervalsBySecond = "getJobFinishedCountIntervalsBySecond";
    /**
     * Finished counts come in the same six grains as submitted counts.
     */
    public final static String kDB_GetJobFinishedCountIntervalsByMinute = "getJobFinishedCountIntervalsByMinute";
    public final static String kDB_GetJobFinishedCountIntervalsByHour = "getJobFinishedCountIntervalsByHour";
    public final static String kDB_GetJobFinishedCountIntervalsByDay = "getJobFinishedCountIntervalsByDay";
    public final static String kDB_GetJobFinishedCountIntervalsByMonth = "getJobFinishedCountIntervalsByMonth";
    public final static String kDB_GetJobFinishedCountIntervalsByYear = "getJobFinishedCountIntervalsByYear";

    public final static String kDB_GetJobStartedCountIntervalsBySecond = "getJobStartedCountIntervalsBySecond";
    /**
     * Started counts come in the same six grains.
     */
    public final static String kDB_GetJobStartedCountIntervalsByMinute = "getJobStartedCountIntervalsByMinute";
    public final static String kDB_GetJobStartedCountIntervalsByHour = "getJobStartedCountIntervalsByHour";
    public final static String kDB_GetJobStartedCountIntervalsByDay = "getJobStartedCountIntervalsByDay";
    public final static String kDB_GetJobStartedCountIntervalsByMonth = "getJobStartedCountIntervalsByMonth";
    public final static String kDB_GetJobStartedCountIntervalsByYear = "getJobStartedCountIntervalsByYear";

    public final static String kDB_GetJobOverlapCountIntervalsBySecond = "getJobOverlapCountIntervalsBySecond";
    /**
     * Overlap counts complete the four series of six.
     */
    public final static String kDB_GetJobOverlapCountIntervalsByMinute = "getJobOverlapCountIntervalsByMinute";
    public final static String kDB_GetJobOverlapCountIntervalsByHour = "getJobOverlapCountIntervalsByHour";
    public final static String kDB_GetJobOverlapCountIntervalsByDay = "getJobOverlapCountIntervalsByDay";
    public final static String kDB_GetJobOverlapCountIntervalsByMonth = "getJobOverlapCountIntervalsByMonth";
    public final static String kDB_GetJobOverlapCountIntervalsByYear = "getJobOverlapCountIntervalsByYear";

    /**
     * getJobMetricsTotal is a single total key beside the series above.
     */
    public final static String kDB_GetJobMetricsTotal = "getJobMetricsTotal";
    
    // warm engines streams
	public static final String kDB_InsertStream										= "insertStream";
	/**
	 * Streams are inserted, updated, read, named, listed, listed with engine counts, and counted.
	 */
	public static final String kDB_UpdateStream										= "updateStream";
	public static final String kDB_GetStream										= "getStream";
	public static final String kDB_GetStreamName									= "getStreamName";
	public static final String kDB_GetStreams										= "getStreams";
	public static final String kDB_GetAllStreamsWithEngineCount						= "getAllStreamsWithEngineCount";
	public static final String kDB_GetStreamsCount									= "getStreamsCount";
	/**
	 * getStreamsCount and getStreamsCountAll differ only by All.
	 */
	public static final String kDB_GetStreamsCountAll								= "getStreamsCountAll";
	public static final String kDB_RemoveStream										= "removeStream";
	/**
	 * Streams move to Deleting and InSync through separate update keys, apart from removeStream.
	 */
	public static final String kDB_UpdateStreamToDeleting							= "updateStreamToDeleting";
	public static final String kDB_UpdateStreamToInSync								= "updateStreamToInSync";
}
