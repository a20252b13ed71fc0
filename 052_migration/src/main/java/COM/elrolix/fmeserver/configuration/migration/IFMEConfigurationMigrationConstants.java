package COM.elrolix.fmeserver.configuration.migration;

import java.util.regex.Pattern;

/**
 * Contains the static strings for constants used in the migration module
 */
public interface IFMEConfigurationMigrationConstants {


    /**
     * Interface fields are implicitly public, static and final, so adding or omitting "static" on
     * a field here makes no difference. Every String field is a compile-time constant, so its
     * value is copied into each class that reads it. A changed value takes effect only after those
     * classes are recompiled. kFileRegex is not a compile-time constant and is not copied this
     * way.
     */
    public final String kConfigItemURISplit = "/";//$NON-NLS-1$
    /**
     * Splits a slash-separated path into everything before its last two segments (group 1) and
     * those last two segments (group 2). Group 1 is lazy, so group 2 starts at the earliest point
     * from which "segment/segment", plus an optional trailing slash, reaches the end. For example,
     * "a/b/c/d.fmw" gives group 1 "a/b/" and group 2 "c/d.fmw". "dir/file" gives group 1 "" and
     * group 2 "dir/file". "a/b/c/" gives group 1 "a/" and group 2 "b/c", and the trailing slash
     * appears in neither group. A single segment such as "file" has no slash, so group 2 is null
     * and group 1 holds the whole string; callers must check group 2 for null. Because group 2 is
     * optional and group 1 can take everything, matches() succeeds on any input without line
     * breaks, so a successful match says nothing about the path's shape. The slash is written into
     * the pattern, so changing kConfigItemURISplit does not change this pattern. A Pattern can be
     * shared across threads, but each caller needs its own Matcher.
     */
    public static final Pattern kFileRegex = Pattern.compile("(.*?)([^/]+/[^/]+)?/?$");//$NON-NLS-1$
    /**
     * The value "categories" is an item type key, distinct from the category constants
     * (kConfigCategory_*) below.
     */
    public final String kConfigItemType_Category = "categories";//$NON-NLS-1$

    /**
     * This is a date pattern in the SimpleDateFormat / DateTimeFormatter syntax, where letter case
     * matters. "MM" is month and "mm" is minute, "HH" is the hour from 0 to 23, "SSS" is
     * milliseconds, and "yyyy" is the calendar year. For four-digit years the text is always 23
     * characters long: 10 for the date, 1 space, 8 for the time and 4 for ".SSS". No time zone is
     * written, so text read back is taken in the parsing formatter's zone, and it round-trips only
     * when that zone matches the one used for formatting. A SimpleDateFormat built from this
     * pattern must not be shared across threads without synchronization.
     */
    public final String kMigrationDateFormat = "yyyy-MM-dd HH:mm:ss.SSS";//$NON-NLS-1$


    /* =============================================================== *
     * Configuration entry constants for top level repository contents *
     * =============================================================== **/

    /**
     * category = "repository"
     */
    public final String kConfigCategory_Repository = "repository";//$NON-NLS-1$

    /**
     * itemType = "templates"
     **/
    public final String kConfigItemType_Template = "templates";//$NON-NLS-1$

    /**
     * itemType = "workspaces"
     **/
    public final String kConfigItemType_Workspace = "workspaces";//$NON-NLS-1$
    /**
     * itemType = "custom_formats" 
     **/
    public final String kConfigItemType_CustomFormat = "custom_formats";//$NON-NLS-1$
    /**
     * itemType = "custom_transformers" 
     **/
    public final String kConfigItemType_CustomTransformer = "custom_transformers";//$NON-NLS-1$
    /**
     * itemType = "repositories" 
     **/
    public final String kConfigItemType_Repository = "repositories"; //$NON-NLS-1$
    /**
     * itemType = "item_service_registrations"
     */
    public final String kConfigItemType_ItemServiceRegistration = "item_service_registrations";//$NON-NLS-1$
    /**
     * itemType = "thumbnail" 
     **/
    public final String kConfigItemType_Thumbnail = "thumbnail";//$NON-NLS-1$

    /* ================================================================== *
     * Configuration entry constants for  fmw file contents in repository *
     * ================================================================== **/

    /**
     * file type = "workspace_files"
     */
    public final String kConfigFileType_WorkspaceFile = "workspace_files";//$NON-NLS-1$
    /**
     * file type = "custom_format_files" 
     **/
    public final String kConfigFileType_CustomFormatFile = "custom_format_files";//$NON-NLS-1$
    /**
     * file type = "custom_transformer_files" 
     **/
    public final String kConfigFileType_CustomTransformerFile = "custom_transformer_files";//$NON-NLS-1$
    /**
     * file type = "resource_files" 
     **/
    public final String kConfigFileType_ResourceFile = "resource_files";//$NON-NLS-1$
    /**
     * file type = "template_files" 
     **/
    public final String kConfigFileType_TemplateFile = "template_files";//$NON-NLS-1$


    /* ===========================================================  *
     * Configuration entry constants for the Service Permissions    *
     * ===========================================================  **/

    /**
     * category = "service" <BR>
     **/
    public final String kConfigCategory_Service = "service";//$NON-NLS-1$

    /**
     * itemType = "services" <BR>
     */
    public final String kConfigItemType_Service = "services";//$NON-NLS-1$

    /* ========================================================== *
     * Configuration entry constants for the Security Permissions *
     * ========================================================== **/
    /**
     * category = "security" <BR>
     */
    public final String kConfigCategory_Security = "security";//$NON-NLS-1$
    /**
     * itemType = "roles" <BR>
     */
    public final String kConfigItemType_Role = "roles";//$NON-NLS-1$

    /**
     * itemType = "users" <BR>
     */
    public final String kConfigItemType_User = "users";//$NON-NLS-1$

    /**
     * itemType = "user_role_registrations" <BR>
     */
    public final String kConfigItemType_UserRoleRegistration = "user_role_registrations";//$NON-NLS-1$

    /**
     * itemType = "user_tokens" <BR>
     */
    public final String kConfigItemType_UserToken = "user_tokens";//$NON-NLS-1$

    /**
     * These two item types have no category constant of their own in this group.
     */
    public final String	kConfigItemType_AppResourceCategory  = "app_resource_categories"; //$NON-NLS-1$
    public final String	kConfigItemType_AppResource          = "app_resources"; //$NON-NLS-1$
	
    /**
     * itemType = "role_permissions" <BR>
     */
    public final String kConfigItemType_RolePermission = "role_permissions";//$NON-NLS-1$

    /**
     * itemType = "permissions" <BR>
     */
    public final String kConfigItemType_Permission = "permissions";//$NON-NLS-1$
	
    /**
     * itemType = "category_permissions" <BR>
     */
    public final String kConfigItemType_CategoryPermission = "category_permissions";//$NON-NLS-1$

    /**
     * itemType = "resource_permissions" <BR>
     */
    public final String kConfigItemType_ResourcePermission = "resource_permissions";//$NON-NLS-1$

    /**
     * itemType = "ldap_servers" <BR>
     */
    public final String kConfigItemType_LdapServer = "ldap_servers";//$NON-NLS-1$

    /**
     * itemType = "ldap_server_search_bases" <BR>
     */
    public final String kConfigItemType_LdapServerSearchBase = "ldap_server_search_bases";//$NON-NLS-1$

    /**
     * itemType = "ldap_server_properties" <BR>
     */
    public final String kConfigItemType_LdapServerProperty = "ldap_server_properties";//$NON-NLS-1$
    /**
     * Ldap Server attribute = "host" <BR>
     */
    public final String kConfigLdapServerAttr_Host = "host";//$NON-NLS-1$
    /**
     * Ldap Server attribute = "port" <BR>
     */
    public final String kConfigLdapServerAttr_Port = "port";//$NON-NLS-1$
    /**
     * Ldap Server attribute = "encryption" <BR>
     */
    public final String kConfigLdapServerAttr_Encryption = "encryption";//$NON-NLS-1$
    /**
     * Ldap Server attribute = "authentication" <BR>
     */
    public final String kConfigLdapServerAttr_Authentication = "authentication";//$NON-NLS-1$
    /**
     * Ldap Server attribute = "user" <BR>
     */
    public final String kConfigLdapServerAttr_User = "user";//$NON-NLS-1$
    /**
     * Ldap Server attribute = "password" <BR>
     */
    public final String kConfigLdapServerAttr_Password = "password";//$NON-NLS-1$
    /**
     * Ldap Server attribute = "syncEnabled" <BR>
     */
    public final String kConfigLdapServerAttr_SyncEnabled = "syncEnabled";//$NON-NLS-1$
    /**
     * Ldap Server attribute = "syncSeconds" <BR>
     */
    public final String kConfigLdapServerAttr_SyncSeconds = "syncSeconds";//$NON-NLS-1$
    /**
     * Ldap Server attribute = "searchBase" <BR>
     */
    public final String kConfigLdapServerAttr_SearchBase = "searchBase";//$NON-NLS-1$
    /**
     * Ldap Server attribute = "propertyName" <BR>
     */
    public final String kConfigLdapServerAttr_PropertyName = "propertyName";//$NON-NLS-1$
    /**
     * Ldap Server attribute = "propertyValue" <BR>
     */
    public final String kConfigLdapServerAttr_PropertyValue = "propertyValue";//$NON-NLS-1$
    /**
     * Ldap Server attribute = "ldapServer" <BR>
     */
    public final String kConfigLdapServerAttr_LdapServer = "ldapServer";//$NON-NLS-1$
    /**
     * Ldap Server attribute = "ldapRole" <BR>
     */
    public final String kConfigLdapServerAttr_LdapRole = "ldapRole";//$NON-NLS-1$
    /**
     * Ldap Server attribute = "ldapUser" <BR>
     */
    public final String kConfigLdapServerAttr_LdapUser = "ldapUser"; //$NON-NLS-1$
    /**
     * Ldap Server attribute = "ldapUserAuthID" <BR>
     */
    public final String kConfigLdapServerAttr_LinkUserAuthID = "ldapUserAuthID"; //$NON-NLS-1$
    /**
     * Ldap Server attribute = "ldapUserId" <BR>
     */
    public final String kConfigLdapServerAttr_LdapUserId = "ldapUserId"; //$NON-NLS-1$
	
	
	

    // Special categories of security
    /**
     * Security permission category_repositories <BR>
     */
    public final String kConfigSecurityCategory_Repositories = "Repositories";//$NON-NLS-1$
    /**
     * Security permission category_schedules <BR>
     */
    public final String kConfigSecurityCategory_Schedules = "Schedules";//$NON-NLS-1$
    /**
     * Security permission category_services <BR>
     */
    public final String kConfigSecurityCategory_Services = "Services";//$NON-NLS-1$
    /**
     * Security permission category_topics <BR>
     */
    public final String kConfigSecurityCategory_Topics = "Topics"; //$NON-NLS-1$
    /**
     * Security permission category_publications <BR>
     */
    public final String kConfigSecurityCategory_Publications = "Publications"; //$NON-NLS-1$
    /**
     * Security permission category_subscriptions <BR>
     */
    public final String kConfigSecurityCategory_Subscriptions = "Subscriptions"; //$NON-NLS-1$
    /**
     * Security permission category_shared_resources <BR>
     */
    public final String kConfigSecurityCategory_SharedResources = "SharedResources";  //$NON-NLS-1$
    /**
     * Security permission category_named_connections <BR>
     */
    public final String kConfigSecurityCategory_NamedConnections = "NamedConnections"; //$NON-NLS-1$
    /**
     * Security permission category_projects <BR>
     */
    public final String kConfigSecurityCategory_Projects = "Projects"; //$NON-NLS-1$
    /**
     * Security permission category_automations <BR>
     */
    public final String kConfigSecurityCategory_Automations = "Automations";//$NON-NLS-1$
    /**
     * Security permission category_server_apps <BR>
     */
    public final String kConfigSecurityCategory_ServerApps = "ServerApps";//$NON-NLS-1$
    /**
     * Security permission category_server_app_suites <BR>
     */
    public final String kConfigSecurityCategory_ServerAppSuites = "ServerAppSuites";//$NON-NLS-1$
	

    /* ========================================================================== *
     * Configuration entry constants for the Notification (Subscribe/Publish) API *
     * ========================================================================== **/

    /**
     * category = "notification"
     */
    public final String kConfigCategory_Notification = "notification";//$NON-NLS-1$

    /**
     * itemType = "topics" <BR>
     */
    public final String kConfigItemType_Topic = "topics";//$NON-NLS-1$

    /**
     * itemType = "topic_registrations" <BR>
     */
    public final String kConfigItemType_TopicRegistration = "topic_registrations";//$NON-NLS-1$

    /**
     * itemType = "success_topic" <BR>
     */
    public final String kConfigItemType_SuccessTopic = "success_topic";//$NON-NLS-1$

    /**
     * itemType = "failure_topic" <BR>
     */
    public final String kConfigItemType_FailureTopic = "failure_topic";//$NON-NLS-1$

    /**
     * itemType = "subscriber_protocols" <BR>
     */
    public final String kConfigItemType_SubscriberProtocol = "subscriber_protocols";//$NON-NLS-1$

    /**
     * itemType = "subscribers" <BR>
     */
    public final String kConfigItemType_Subscriber = "subscribers";//$NON-NLS-1$

    /**
     * file type = "subscription_files" <BR>
     */
    public final String kConfigFileType_SubscriptionFile = "subscription_files";//$NON-NLS-1$

    /**
     * itemType = "publisher_protocols" <BR>
     */
    public final String kConfigItemType_PublisherProtocol = "publisher_protocols";//$NON-NLS-1$

    /**
     * itemType = "publishers" <BR>
     */
    public final String kConfigItemType_Publisher = "publishers";//$NON-NLS-1$

    /* =============================================================== *
     * Configuration entry constants for the Schedule/Task Information *
     * =============================================================== **/

    public final String kConfigCategory_Scheduling = "scheduling"; //$NON-NLS-1$

    /**
     * itemType = "task_categories" <BR>
     */
    public final String kConfigItemType_TaskCategory = "task_categories";//$NON-NLS-1$

    /**
     * itemType = "tasks" <BR>
     */
    public final String kConfigItemType_Task = "tasks";//$NON-NLS-1$

    /* ======================================================================= *
     * Configuration entry constants for the Shared Resource Repository (SRR) *
     * ======================================================================= **/
    /**
     * category = "shared_resource"
     */
    public final String kConfigCategory_SharedResource = "shared_resource";//$NON-NLS-1$

    /**
     * itemType = "shared_resources" <BR>
     */
    public final String kConfigItemType_SharedResources = "shared_resources";//$NON-NLS-1$

    /**
     * itemType = "shared_resource_file_infos" <BR>
     */
    public final String kConfigItemType_SharedResourceFileInfo = "shared_resource_file_infos";//$NON-NLS-1$

    /**
     * file type = "shared_resource_dirs" <BR>
     */
    public final String kConfigFileType_SharedResourceDir = "shared_resource_dirs";//$NON-NLS-1$

    /* ========================================================================== *
     * Configuration entry constants for the Named Connection Repository (NCR)     *
     * ========================================================================== **/

    /**
     * category = "named_connection" <BR>
     **/
    public final String kConfigCategory_NamedConnection = "named_connection"; //$NON-NLS-1$

    /**
     * file type = "named_connection_files" <BR>
     */
    public final String kConfigFileType_NamedConnections = "named_connection_files"; //$NON-NLS-1$
    
    /**
     * folder = "namedConnections" <BR>
     */
    public final String kConfig_NamedConnectionFolder = "namedConnections"; //$NON-NLS-1$

    /**
     * item type = "named_connections" <BR>
     */
    public final String kConfigItemType_NamedConnection = "named_connections"; //$NON-NLS-1$

    /** 
     * attribute = "owner" <BR> 
     */
    public final String kConfigNamedConnectionAttr_Owner = "owner"; //$NON-NLS-1$


    /* ========================================================================== *
     * Configuration entry constants for the Repository Browser Favorites		      *
     * ========================================================================== **/

    /**
     * category = "favorite" 
     */
    public final String kConfigCategory_Favorite = "favorite"; //$NON-NLS-1$

    /**
     * itemType = "repository_items" 
     */
    public final String kConfigItemType_RepoItem = "repository_items"; //$NON-NLS-1$

    /* ========================================================================== *
     * Configuration entry constants for the Cleanup 							  *
     * ========================================================================== **/

    /**
     * category = "cleanup"
     */
    public final String kConfigCategory_Cleanup = "cleanup"; //$NON-NLS-1$

    /**
     * itemType = "del_job_task" 
     */
    public final String kConfigItemType_DelJobTask = "del_job_task"; //$NON-NLS-1$

    /**
     * itemType = "del_expiredtoken_task" 
     */
    public final String kConfigItemType_DelExpiredTokenTask = "del_expiredtoken_task"; //$NON-NLS-1$

    /**
     * itemType = "del_file_task" 
     */
    public final String kConfigItemType_DelFileTask = "del_file_task"; //$NON-NLS-1$

    /**
     * itemType = "del_system_event_history_task" 
     */
    public final String kConfigItemType_DelSystemEventHistoryTask = "del_system_event_history_task"; //$NON-NLS-1$

    /**
     * itemType = "del_automation_log_task" 
     */
    public final String kConfigItemType_DelAutomationLogsTask = "del_automation_log_task"; //$NON-NLS-1$

    /**
     * itemType = "cleanup_config", itemName = "config" 
     */
    public final String kConfigItemType_CleanupConfig = "cleanup_config"; //$NON-NLS-1$
    /**
     * This is the fixed item name used together with kConfigItemType_CleanupConfig, per the
     * comment above. The value "config" is generic and is not limited to the cleanup category.
     */
    public final String kConfigItemName_Config = "config"; //$NON-NLS-1$

    /* ========================================================================== *
     * Configuration entry constants for the Job Router Tags 					  *
     * =========================================================================  **/
    /**
     * category = transformation
     */
    public final String kConfigCategory_Transformation = "transformation"; //$NON-NLS-1$

    /**
     * itemType = job_router_tag
     */
    public final String kConfigItemType_JobRouterTag = "job_router_tag"; //$NON-NLS-1$

    /**
     * itemType = job_router_tag_repository
     */
    public final String kConfigItemType_JobRouterTagRepository = "job_router_tag_repository"; //$NON-NLS-1$

    /**
     * itemType = job_router_tag_engine
     */
    public final String kConfigItemType_JobRouterTagEngine = "job_router_tag_engine"; //$NON-NLS-1$



    /* ========================================================================== *
     * Configuration entry constants for the Projects 					  		  *
     * =========================================================================  **/

    /**
     * category = project
     */
    public final String kConfigCategory_Project = "project"; //$NON-NLS-1$

    /**
     * item type = projects
     */
    public final String kConfigItemType_Project = "projects"; //$NON-NLS-1$

    /**
     * item type = project_items
     */
    public final String kConfigItemType_ProjectItem = "project_items"; //$NON-NLS-1$

    /**
     * folder = "projects" <BR>
     */
    public final String kConfig_ProjectFolder = "projects"; //$NON-NLS-1$

    /**
     * file type = "project_icons" <BR>
     */
    public final String kConfigFileType_ProjectIcon = "project_icons"; //$NON-NLS-1$

    /* ========================================================================== *
     * Configuration entry constants for the Password Reset				  		  *
     * =========================================================================  **/

    /**
     * category = password_reset
     */
    public final String kConfigCategory_PasswordReset = "password_reset"; //$NON-NLS-1$
    /**
     * item type = password_reset_item
     */
    public final String kConfigItemType_PasswordReset = "password_reset_item"; //$NON-NLS-1$
    /**
     * item name = passwordReset
     */
    public final String kConfigItemName_PasswordReset = "passwordReset"; //$NON-NLS-1$


    /* ========================================================================== *
     * Configuration entry constants for the Version Control 	  		  *
     * =========================================================================  **/
    /**
     * category = version_control
     */
    public final String kConfigCategory_VersionControl = "version_control"; //$NON-NLS-1$
    /**
     * item type = "version_control_item"
     */
    public final String kConfigItemType_VersionControl = "version_control_item"; //$NON-NLS-1$
    /**
     * item name = "versionControl"
     */
    public final String kConfigItemName_VersionControl = "versionControl"; //$NON-NLS-1$




    /* ========================================================================== *
     * Configuration entry constants for the Automations API					  *
     * =========================================================================  **/

    /**
     * category = automation
     */
    public final String kConfigCategory_Automation = "automation"; //$NON-NLS-1$

    /**
     * item type = automations
     */
    public final String kConfigItemType_Automation = "automations"; //$NON-NLS-1$

    /**
     * item types for structure elements of an automation flow 
     */
    public final String kConfigItemType_AutomationTag		= "tag"; //$NON-NLS-1$
    /**
     * The structure item types are short, generic words. "tag", "link", "node" and the rest are
     * only unique within an automation, not across categories.
     */
    public final String kConfigItemType_AutomationLink		= "link"; //$NON-NLS-1$
    public final String kConfigItemType_AutomationNode		= "node"; //$NON-NLS-1$
    public final String kConfigItemType_AutomationNodePort	= "port"; //$NON-NLS-1$
    public final String kConfigItemType_AutomationNodeParam	= "param"; //$NON-NLS-1$
    public final String kConfigItemType_AutomationNodeProp	= "prop"; //$NON-NLS-1$
    /**
     * Unlike its neighbours, this item type is snake_case.
     */
    public final String kConfigItemType_AutomationPortEventKey = "event_key"; //$NON-NLS-1$
    /**
     * This is the item type for an automation's global entries, keyed "globals".
     */
    public final String kConfigItemType_AutomationGlobals	= "globals"; //$NON-NLS-1$

    /**
     * item fields for an automation
     */
    public final String kConfigItemAutomation_Name			= "name"; //$NON-NLS-1$
    /**
     * These field keys are all lowercase with no separators, unlike the snake_case item types.
     */
    public final String kConfigItemAutomation_DateCreated	= "datecreated"; //$NON-NLS-1$
    public final String kConfigItemAutomation_DateUpdated	= "dateupdated"; //$NON-NLS-1$
    public final String kConfigItemAutomation_IsEnabled		= "isenabled"; //$NON-NLS-1$
    /**
     * "owner" is also the value of kConfigNamedConnectionAttr_Owner. The two are independent
     * constants that happen to share a key.
     */
    public final String kConfigItemAutomation_Owner			= "owner"; //$NON-NLS-1$
    public final String kConfigItemAutomation_Thumbnail		= "thumbnail"; //$NON-NLS-1$

    /**
     * item fields for a link between two nodes
     */
    public final String kConfigItemAutomationLink_FromId	= "fromid"; //$NON-NLS-1$
    /**
     * These two fields hold the ids of the link's endpoints, keyed "fromid" and "toid".
     */
    public final String kConfigItemAutomationLink_ToId		= "toid"; //$NON-NLS-1$

    /**
     * item fields for nodes within an automation 
     */
    public final String kConfigItemAutomationNode_Name		= "name"; //$NON-NLS-1$
    public final String kConfigItemAutomationNode_Desc		= "desc"; //$NON-NLS-1$
    public final String kConfigItemAutomationNode_Type		= "type"; //$NON-NLS-1$
    /**
     * The value is a single letter, "x", which is lowercase like the rest of the node fields.
     */
    public final String kConfigItemAutomationNode_X		= "x"; //$NON-NLS-1$
    public final String kConfigItemAutomationNode_Y		= "y"; //$NON-NLS-1$
    public final String kConfigItemAutomationNode_Enabled	= "enabled"; //$NON-NLS-1$

    /**
     * item field for ports in a node
     */
    public final String kConfigItemAutomationNodePort_Name	= "name"; //$NON-NLS-1$

    /**
     * item fields for parameters in a node
     */
    public final String kConfigItemAutomationNodeParam_Value		= "value"; //$NON-NLS-1$
    /**
     * This is the companion flag to the parameter "value" field above.
     */
    public final String kConfigItemAutomationNodeParam_Encrypted	= "encrypted"; //$NON-NLS-1$



    /* ========================================================================== *
     * Configuration entry constants for the Configuration Properties Config'n    *
     * =========================================================================  **/
    public final String kConfigCategory_ConfigurationProperties = "configuration_properties"; //$NON-NLS-1$
    /**
     * Each configuration property is stored as an item type plus a fixed item name. The type is
     * snake_case ending in "_item", and the name is camelCase, e.g. "password_rules_item" /
     * "passwordRules". The constant's own name says "PassRules" but its value is "passwordRules".
     */
    public final String kConfigItemType_PasswordRules = "password_rules_item"; //$NON-NLS-1$
    public final String kConfigItemName_PassRules = "passwordRules"; //$NON-NLS-1$

    /**
     * This item type and item name form a pair, following the same pattern as the password rules
     * entry.
     */
    public final String kConfigItemType_PasswordExpirationConfig = "password_expiration_item"; //$NON-NLS-1$
    public final String kConfigItemName_PasswordExpirationConfig = "passwordExpiration"; //$NON-NLS-1$

    /**
     * This item type and item name form a pair, following the same pattern as the password rules
     * entry.
     */
    public final String kConfigItemType_SystemEmail = "system_email_item"; //$NON-NLS-1$
    public final String kConfigItemName_SystemEmail = "systemEmail"; //$NON-NLS-1$



    /* =========================================================================== *
     * Configuration entry constants for the User Configurations       			   *
     * =========================================================================== **/

    public final String kConfigCategory_UserConfig = "user_configuration"; //$NON-NLS-1$
    /**
     * The category is singular ("user_configuration") and the item type is plural
     * ("user_configurations"). The two differ by one letter, so they are easy to swap.
     */
    public final String kConfigItemType_UserConfig = "user_configurations"; //$NON-NLS-1$



    /* =========================================================================== *
     * Configuration entry constants for the System Event Configurations       	   *
     * =========================================================================== **/

    public final String kConfigCategory_SystemEvent = "system_event"; //$NON-NLS-1$
    /**
     * The category is singular and the item type is plural. The two differ by one letter.
     */
    public final String kConfigItemType_SystemEvent = "system_events"; //$NON-NLS-1$
    /**
     * The system event field keys are all lowercase. "name" and "description" have the same values
     * as other name and description keys in this interface.
     */
    public final String kConfigItemSystemEventConfig_Name = "name"; //$NON-NLS-1$
    public final String kConfigItemSystemEventConfig_Title = "title"; //$NON-NLS-1$
    public final String kConfigItemSystemEventConfig_Description = "description"; //$NON-NLS-1$
    /**
     * "isenabled" is also the value of kConfigItemAutomation_IsEnabled. The two are separate
     * constants.
     */
    public final String kConfigItemSystemEventConfig_IsEnabled = "isenabled"; //$NON-NLS-1$
    public final String kConfigItemSystemEventConfig_IsSendEmail = "issendemail"; //$NON-NLS-1$
    public final String kConfigItemSystemEventConfig_Topic = "topic"; //$NON-NLS-1$



    /* =============================================================== *
     * Configuration entry constants for the Server App Permissions *
     * =============================================================== **/

    /**
     * category = server_app 
     **/
    public final String kConfigCategory_ServerApp = "server_app";//$NON-NLS-1$

    /**
     * itemType = server_apps <BR>
     */
    public final String kConfigItemType_ServerApp = "server_apps";//$NON-NLS-1$

    /**
     * itemType = authRoles <BR>
     */
    public final String kConfigItemType_ServerAppAuthorizedRole = "authRoles";//$NON-NLS-1$

    /**
     * itemType = params <BR>
     */
    public final String kConfigItemType_ServerAppParameter = "params";//$NON-NLS-1$

    /**
     * file type = icons <BR>
     */
    public final String kConfigFileType_ServerAppIcon = "icons";//$NON-NLS-1$
    
    /**
     * file type = headingimage <BR>
     */
    public final String kConfigFileType_ServerAppHeadingImage = "headingimage";//$NON-NLS-1$
    
    /**
     * file type = bannerimage <BR>
     */
    public final String kConfigFileType_ServerAppBannerImage = "bannerimage";//$NON-NLS-1$
    
    /**
     * file type = footerimage <BR>
     */
    public final String kConfigFileType_ServerAppFooterImage = "footerimage";//$NON-NLS-1$
    
    /**
     * file type = footerbannerimage <BR>
     */
    public final String kConfigFileType_ServerAppFooterBannerImage = "footerbannerimage";//$NON-NLS-1$
    
    /* =============================================================== *
     * Configuration entry constants for the Server App Suite Permissions *
     * =============================================================== **/

    /**
     * category = server_app_suite 
     **/
    public final String kConfigCategory_ServerAppSuite = "server_app_suite";//$NON-NLS-1$

    /**
     * itemType = server_app_suites <BR>
     */
    public final String kConfigItemType_ServerAppSuite = "server_app_suites";//$NON-NLS-1$

    /**
     * itemType = authRoles <BR>
     */
    public final String kConfigItemType_ServerAppSuiteAuthorizedRole = "authRoles";//$NON-NLS-1$

    /**
     * itemType = links <BR>
     */
    public final String kConfigItemType_ServerAppSuiteLinks = "links";//$NON-NLS-1$

    /**
     * file type = icons <BR>
     */
    public final String kConfigFileType_ServerAppSuiteIcon = "icons";//$NON-NLS-1$
    
    /**
     * file type = headingimage <BR>
     */
    public final String kConfigFileType_ServerAppSuiteHeadingImage = "headingimage";//$NON-NLS-1$
    
    /**
     * file type = bannerimage <BR>
     */
    public final String kConfigFileType_ServerAppSuiteBannerImage = "bannerimage";//$NON-NLS-1$
    
    /**
     * file type = footerimage <BR>
     */
    public final String kConfigFileType_ServerAppSuiteFooterImage = "footerimage";//$NON-NLS-1$
    
    /**
     * file type = footerbannerimage <BR>
     */
    public final String kConfigFileType_ServerAppSuiteFooterBannerImage = "footerbannerimage";//$NON-NLS-1$
    
    /**
     * file type = linkimage <BR>
     */
    public final String kConfigFileType_ServerAppSuiteLinkImage = "linkimage";//$NON-NLS-1$
    
    //--------- METADATA information --------------------------------------
    public final String		kConfigMetadataPackageName  = "name"; //$NON-NLS-1$
    /**
     * These are keys for package-level metadata, separate from the category and item type keys
     * above. kConfigMetadataPackageName holds "name", which is the same value as the automation
     * and node name fields.
     */
    public final String		kConfigMetadataPackageUid = "uid"; //$NON-NLS-1$
    public final String		kConfigMetadataPackagePublisherUid  = "publisher_uid"; //$NON-NLS-1$
    public final String		kConfigMetadataPackageDesc = "description"; //$NON-NLS-1$
    public final String		kConfigMetadataPackageVersion  = "version"; //$NON-NLS-1$
    /**
     * The key value "minimum_fme_build" differs from the constant's name. Anything that reads or
     * writes metadata must use the value, not a spelling derived from the name.
     */
    public final String		kConfigMetadataMinServerBuild  = "minimum_fme_build"; //$NON-NLS-1$
    public final String		kConfigMetadataProjectApiVersion = "fsproject_version"; //$NON-NLS-1$
    /**
     * This key names the encryption mode entry in the metadata. It is distinct from
     * kConfigItemAutomationNodeParam_Encrypted, which is a per-parameter field.
     */
    public final String		kConfigMetadataServerEncMode = "fme_server_encryption_mode"; //$NON-NLS-1$
	
    public final String		kConfigMetadataProjectContents = "project_content"; //$NON-NLS-1$
	/**
	 * Several metadata keys have the same values as item types above. "projects" equals
	 * kConfigItemType_Project and kConfig_ProjectFolder, and "repositories", "workspaces",
	 * "custom_formats", "custom_transformers", "templates", "topics", "users", "roles" and
	 * "automations" each equal an item type constant. They are still separate constants, so
	 * editing one leaves the other unchanged. Code comparing strings cannot tell which constant
	 * produced a value.
	 */
	public final String		kConfigMetadataProjects  = "projects"; //$NON-NLS-1$
	public final String		kConfigMetadataRepositories  = "repositories"; //$NON-NLS-1$
	public final String		kConfigMetadataWorkspaces  = "workspaces"; //$NON-NLS-1$
	public final String		kConfigMetadataCustomFormats  = "custom_formats"; //$NON-NLS-1$
	public final String		kConfigMetadataCustomTransformers  = "custom_transformers"; //$NON-NLS-1$
	public final String		kConfigMetadataTemplates  = "templates"; //$NON-NLS-1$
	public final String		kConfigMetadataScheduleTasks  = "schedule_tasks"; //$NON-NLS-1$
	public final String		kConfigMetadataTopics  = "topics"; //$NON-NLS-1$
	public final String		kConfigMetadataPublications  = "publications"; //$NON-NLS-1$
	public final String		kConfigMetadataSubscriptions  = "subscriptions"; //$NON-NLS-1$
	public final String		kConfigMetadataResourceConnections  = "resource_connections"; //$NON-NLS-1$
	public final String		kConfigMetadataResourceFolders  = "resource_folders"; //$NON-NLS-1$
	public final String		kConfigMetadataConnections  = "connections"; //$NON-NLS-1$
    public final String		kConfigMetadataCleanupTasks  = "cleanup_tasks"; //$NON-NLS-1$
	public final String		kConfigMetadataUsers  = "users"; //$NON-NLS-1$
	public final String		kConfigMetadataTokens  = "tokens"; //$NON-NLS-1$
	public final String		kConfigMetadataRoles  = "roles"; //$NON-NLS-1$ 
	public final String		kConfigMetadataAutomations = "automations"; //$NON-NLS-1$
	public final String		kConfigMetadataApps = "apps"; //$NON-NLS-1$
	public final String		kConfigMetadataAppSuites = "appsuites"; //$NON-NLS-1$
	
}
