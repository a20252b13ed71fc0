package COM.elrolix.fmeserver.configuration.migration;

import java.util.regex.Pattern;

/**
 * Provides a common set of constants for use during migration of server configuration. These
 * constants enable specification of config item paths and other common configuration keys and
 * values.
 */
public interface IFMEConfigurationMigrationConstants {
    // Pattern to help split a config item URI to get its base and name
    // Capture group #1 is the base path fragment to the directory
    // Capture group #2 contains the last two fragments of the path (e.g. [category, oid]), or null
    // A trailing separator is ignored.
    public static final Pattern kFileRegex = Pattern.compile("(.*?)([^/]+/[^/]+)?/?$"); //$NON-NLS-1$

    // Separator between config item URI fragments
    public static final String kConfigItemURISplit = "/"; //$NON-NLS-1$

    // Top-level category item type and migration date format
    public static final String kConfigItemType_Category = "categories"; //$NON-NLS-1$
    /**
     * Pattern letters are case-sensitive: "MM" is month and "mm" is minute, and "HH" is the hour
     * from 00 to 23. "SSS" pads milliseconds to three digits, so a four-digit year always gives 23
     * characters. The pattern carries no zone or offset, so text written in one time zone is read
     * back as the same wall-clock time in whatever zone the parser uses.
     */
    public static final String kMigrationDateFormat = "yyyy-MM-dd HH:mm:ss.SSS"; //$NON-NLS-1$

    // Repository category item types
    public static final String kConfigCategory_Repository = "repository"; //$NON-NLS-1$
    /**
     * Item type values become fragments of a config item URI, joined with kConfigItemURISplit and
     * split again by kFileRegex, so none may contain "/". For "a/b/c/d/" the pattern gives base
     * "a/b/" and second group "c/d". For a single fragment "x" the base is "x" and the second
     * group is null.
     */
    public static final String kConfigItemType_Template = "templates"; //$NON-NLS-1$
    public static final String kConfigItemType_Workspace = "workspaces"; //$NON-NLS-1$
    public static final String kConfigItemType_CustomFormat = "custom_formats"; //$NON-NLS-1$
    public static final String kConfigItemType_CustomTransformer = "custom_transformers"; //$NON-NLS-1$
    public static final String kConfigItemType_Repository = "repositories"; //$NON-NLS-1$
    public static final String kConfigItemType_ItemServiceRegistration = "item_service_registrations"; //$NON-NLS-1$
    /**
     * Singular, unlike the plural item types around it, and equal to
     * kConfigItemAutomation_Thumbnail.
     */
    public static final String kConfigItemType_Thumbnail = "thumbnail"; //$NON-NLS-1$

    // Repository config file types
    public static final String kConfigFileType_WorkspaceFile = "workspace_files"; //$NON-NLS-1$
    public static final String kConfigFileType_CustomFormatFile = "custom_format_files"; //$NON-NLS-1$
    public static final String kConfigFileType_CustomTransformerFile = "custom_transformer_files"; //$NON-NLS-1$
    public static final String kConfigFileType_ResourceFile = "resource_files"; //$NON-NLS-1$
    public static final String kConfigFileType_TemplateFile = "template_files"; //$NON-NLS-1$

    // Service category item types
    public static final String kConfigCategory_Service = "service"; //$NON-NLS-1$
    public static final String kConfigItemType_Service = "services"; //$NON-NLS-1$

    // Security category item types
    public static final String kConfigCategory_Security = "security"; //$NON-NLS-1$
    public static final String kConfigItemType_Role = "roles"; //$NON-NLS-1$
    public static final String kConfigItemType_User = "users"; //$NON-NLS-1$
    public static final String kConfigItemType_UserRoleRegistration = "user_role_registrations"; //$NON-NLS-1$
    public static final String kConfigItemType_UserToken = "user_tokens"; //$NON-NLS-1$
    public static final String kConfigItemType_AppResourceCategory = "app_resource_categories"; //$NON-NLS-1$
    public static final String kConfigItemType_AppResource = "app_resources"; //$NON-NLS-1$
    public static final String kConfigItemType_RolePermission = "role_permissions"; //$NON-NLS-1$
    public static final String kConfigItemType_Permission = "permissions"; //$NON-NLS-1$
    public static final String kConfigItemType_CategoryPermission = "category_permissions"; //$NON-NLS-1$
    public static final String kConfigItemType_ResourcePermission = "resource_permissions"; //$NON-NLS-1$

    /**
     * The LDAP item types keep the snake_case form. The attribute keys that follow are camelCase,
     * so "syncEnabled" and "sync_enabled" are different keys.
     */
    public static final String kConfigItemType_LdapServer = "ldap_servers"; //$NON-NLS-1$
    public static final String kConfigItemType_LdapServerSearchBase = "ldap_server_search_bases"; //$NON-NLS-1$
    public static final String kConfigItemType_LdapServerProperty = "ldap_server_properties"; //$NON-NLS-1$
    public static final String kConfigLdapServerAttr_Host = "host"; //$NON-NLS-1$
    public static final String kConfigLdapServerAttr_Port = "port"; //$NON-NLS-1$
    public static final String kConfigLdapServerAttr_Encryption = "encryption"; //$NON-NLS-1$
    public static final String kConfigLdapServerAttr_Authentication = "authentication"; //$NON-NLS-1$
    public static final String kConfigLdapServerAttr_User = "user"; //$NON-NLS-1$
    public static final String kConfigLdapServerAttr_Password = "password"; //$NON-NLS-1$
    public static final String kConfigLdapServerAttr_SyncEnabled = "syncEnabled"; //$NON-NLS-1$
    public static final String kConfigLdapServerAttr_SyncSeconds = "syncSeconds"; //$NON-NLS-1$
    public static final String kConfigLdapServerAttr_SearchBase = "searchBase"; //$NON-NLS-1$
    public static final String kConfigLdapServerAttr_PropertyName = "propertyName"; //$NON-NLS-1$
    public static final String kConfigLdapServerAttr_PropertyValue = "propertyValue"; //$NON-NLS-1$
    public static final String kConfigLdapServerAttr_LdapServer = "ldapServer"; //$NON-NLS-1$
    public static final String kConfigLdapServerAttr_LdapRole = "ldapRole"; //$NON-NLS-1$
    public static final String kConfigLdapServerAttr_LdapUser = "ldapUser"; //$NON-NLS-1$
    public static final String kConfigLdapServerAttr_LinkUserAuthID = "ldapUserAuthID"; //$NON-NLS-1$
    public static final String kConfigLdapServerAttr_LdapUserId = "ldapUserId"; //$NON-NLS-1$

    // Resource permissions specific category names
    public static final String kConfigSecurityCategory_Repositories = "Repositories"; //$NON-NLS-1$
    public static final String kConfigSecurityCategory_Schedules = "Schedules"; //$NON-NLS-1$
    public static final String kConfigSecurityCategory_Services = "Services"; //$NON-NLS-1$
    public static final String kConfigSecurityCategory_Topics = "Topics"; //$NON-NLS-1$
    public static final String kConfigSecurityCategory_Publications = "Publications"; //$NON-NLS-1$
    public static final String kConfigSecurityCategory_Subscriptions = "Subscriptions"; //$NON-NLS-1$
    public static final String kConfigSecurityCategory_SharedResources = "SharedResources"; //$NON-NLS-1$
    public static final String kConfigSecurityCategory_NamedConnections = "NamedConnections"; //$NON-NLS-1$
    public static final String kConfigSecurityCategory_Projects = "Projects"; //$NON-NLS-1$
    public static final String kConfigSecurityCategory_Automations = "Automations"; //$NON-NLS-1$
    public static final String kConfigSecurityCategory_ServerApps = "ServerApps"; //$NON-NLS-1$
    public static final String kConfigSecurityCategory_ServerAppSuites = "ServerAppSuites"; //$NON-NLS-1$
    public static final String kConfigSecurityCategory_Streams = "Streams"; //$NON-NLS-1$

    // Notification category item types
    public static final String kConfigCategory_Notification = "notification"; //$NON-NLS-1$
    public static final String kConfigItemType_Topic = "topics"; //$NON-NLS-1$
    public static final String kConfigItemType_TopicRegistration = "topic_registrations"; //$NON-NLS-1$
    /**
     * Singular, unlike "topics" and the other plural types in this group.
     */
    public static final String kConfigItemType_SuccessTopic = "success_topic"; //$NON-NLS-1$
    public static final String kConfigItemType_FailureTopic = "failure_topic"; //$NON-NLS-1$
    public static final String kConfigItemType_SubscriberProtocol = "subscriber_protocols"; //$NON-NLS-1$
    public static final String kConfigItemType_Subscriber = "subscribers"; //$NON-NLS-1$
    public static final String kConfigItemType_PublisherProtocol = "publisher_protocols"; //$NON-NLS-1$
    public static final String kConfigItemType_Publisher = "publishers"; //$NON-NLS-1$

    // Scheduling category item types
    public static final String kConfigCategory_Scheduling = "scheduling"; //$NON-NLS-1$
    public static final String kConfigItemType_TaskCategory = "task_categories"; //$NON-NLS-1$
    public static final String kConfigItemType_Task = "tasks"; //$NON-NLS-1$

    // Shared Resource category item types
    public static final String kConfigCategory_SharedResource = "shared_resource"; //$NON-NLS-1$
    public static final String kConfigItemType_SharedResources = "shared_resources"; //$NON-NLS-1$
    public static final String kConfigItemType_SharedResourceFileInfo = "shared_resource_file_infos"; //$NON-NLS-1$
    public static final String kConfigFileType_SharedResourceDir = "shared_resource_dirs"; //$NON-NLS-1$

    // Named Connection category item types
    public static final String kConfigCategory_NamedConnection = "named_connection"; //$NON-NLS-1$
    public static final String kConfigFileType_NamedConnections = "named_connection_files"; //$NON-NLS-1$
    /**
     * The folder name is camelCase "namedConnections" and the item type below is snake_case
     * "named_connections". They differ in form, so one cannot be used in place of the other.
     */
    public static final String kConfig_NamedConnectionFolder = "namedConnections"; //$NON-NLS-1$
    public static final String kConfigItemType_NamedConnection = "named_connections"; //$NON-NLS-1$
    public static final String kConfigNamedConnectionAttr_Owner = "owner"; //$NON-NLS-1$
    public static final String kConfigNamedConnectionAttr_OwnerID = "ownerid"; //$NON-NLS-1$

    // Favorite category item types
    public static final String kConfigCategory_Favorite = "favorite"; //$NON-NLS-1$
    public static final String kConfigItemType_RepoItem = "repository_items"; //$NON-NLS-1$

    // Cleanup category item types
    public static final String kConfigCategory_Cleanup = "cleanup"; //$NON-NLS-1$
    public static final String kConfigItemType_DelJobTask = "del_job_task"; //$NON-NLS-1$
    public static final String kConfigItemType_DelExpiredTokenTask = "del_expiredtoken_task"; //$NON-NLS-1$
    public static final String kConfigItemType_DelFileTask = "del_file_task"; //$NON-NLS-1$
    public static final String kConfigItemType_DelSystemEventHistoryTask = "del_system_event_history_task"; //$NON-NLS-1$
    /**
     * The value says "log", singular, while the constant name says "Logs". Anything that looks the
     * task up goes by the value "del_automation_log_task".
     */
    public static final String kConfigItemType_DelAutomationLogsTask = "del_automation_log_task"; //$NON-NLS-1$

    public static final String kConfigItemType_CleanupConfig = "cleanup_config"; //$NON-NLS-1$
    /**
     * An item name, not an item type. Like the other kConfigItemName constants it goes with the
     * item type just above it.
     */
    public static final String kConfigItemName_Config = "config"; //$NON-NLS-1$

    // Transformation category item types
    public static final String kConfigCategory_Transformation = "transformation"; //$NON-NLS-1$
    public static final String kConfigItemType_JobRouterTag = "job_router_tag"; //$NON-NLS-1$
    public static final String kConfigItemType_JobRouterTagRepository = "job_router_tag_repository"; //$NON-NLS-1$
    public static final String kConfigItemType_JobRouterTagEngine = "job_router_tag_engine"; //$NON-NLS-1$
    public static final String kConfigItemType_JobRoutingRule = "job_routing_rule"; //$NON-NLS-1$
    public static final String kConfigItemType_EngineAssignRule = "engine_assign_rule"; //$NON-NLS-1$
    public static final String kConfigItemType_EngineAssignRuleQueue = "engine_assign_rule_queue"; //$NON-NLS-1$

    // Project category item types
    public static final String kConfigCategory_Project = "project"; //$NON-NLS-1$
    /**
     * kConfigItemType_Project, kConfig_ProjectFolder and kConfigMetadataProjects all hold
     * "projects". Equal literal constants are one interned String, so neither == nor equals can
     * tell them apart. Two of them cannot both be case labels of one switch on a String, so the
     * meaning has to come from where the value is used.
     */
    public static final String kConfigItemType_Project = "projects"; //$NON-NLS-1$
    public static final String kConfigItemType_ProjectItem = "project_items"; //$NON-NLS-1$
    /**
     * The same string as kConfigItemType_Project two lines up, used here as a folder name rather
     * than an item type.
     */
    public static final String kConfig_ProjectFolder = "projects"; //$NON-NLS-1$
    public static final String kConfigFileType_ProjectIcon = "project_icons"; //$NON-NLS-1$

    // Password Reset category item types
    public static final String kConfigCategory_PasswordReset = "password_reset"; //$NON-NLS-1$
    public static final String kConfigItemType_PasswordReset = "password_reset_item"; //$NON-NLS-1$
    /**
     * Item names are camelCase ("passwordReset"), while the item types beside them are snake_case
     * ("password_reset_item"). Each pair holds two distinct strings.
     */
    public static final String kConfigItemName_PasswordReset = "passwordReset"; //$NON-NLS-1$

    // Version Control category item types
    public static final String kConfigCategory_VersionControl = "version_control"; //$NON-NLS-1$
    public static final String kConfigItemType_VersionControl = "version_control_item"; //$NON-NLS-1$
    public static final String kConfigItemName_VersionControl = "versionControl"; //$NON-NLS-1$

    // Automation category item types
    public static final String kConfigCategory_Automation = "automation"; //$NON-NLS-1$
    public static final String kConfigItemType_Automation = "automations"; //$NON-NLS-1$
    /**
     * The automation sub-item values differ from each other, but they are short common words.
     * "port" also equals kConfigLdapServerAttr_Port, so a check on the bare value cannot tell an
     * automation port from an LDAP port attribute.
     */
    public static final String kConfigItemType_AutomationTag = "tag"; //$NON-NLS-1$
    public static final String kConfigItemType_AutomationLink = "link"; //$NON-NLS-1$
    public static final String kConfigItemType_AutomationNode = "node"; //$NON-NLS-1$
    public static final String kConfigItemType_AutomationNodePort = "port"; //$NON-NLS-1$
    public static final String kConfigItemType_AutomationNodeParam = "param"; //$NON-NLS-1$
    public static final String kConfigItemType_AutomationNodeProp = "prop"; //$NON-NLS-1$
    public static final String kConfigItemType_AutomationPortEventKey = "event_key"; //$NON-NLS-1$
    public static final String kConfigItemType_AutomationGlobals = "globals"; //$NON-NLS-1$
    public static final String kConfigItemType_AutomationRetryPolicy = "retry_policy"; //$NON-NLS-1$

    /**
     * "name", "owner" and "ownerid" are also the values of the named connection, node, port,
     * stream and system event keys. Each constant names the item it is meant for, so use the one
     * for the item being read even though the strings are equal.
     */
    public static final String kConfigItemAutomation_Name = "name"; //$NON-NLS-1$
    public static final String kConfigItemAutomation_DateCreated = "datecreated"; //$NON-NLS-1$
    public static final String kConfigItemAutomation_DateUpdated = "dateupdated"; //$NON-NLS-1$
    public static final String kConfigItemAutomation_IsEnabled = "isenabled"; //$NON-NLS-1$
    public static final String kConfigItemAutomation_Owner = "owner"; //$NON-NLS-1$
    public static final String kConfigItemAutomation_OwnerID = "ownerid"; //$NON-NLS-1$
    public static final String kConfigItemAutomation_Thumbnail = "thumbnail"; //$NON-NLS-1$
    public static final String kConfigItemAutomationLink_FromId = "fromid"; //$NON-NLS-1$
    public static final String kConfigItemAutomationLink_ToId = "toid"; //$NON-NLS-1$

    public static final String kConfigItemAutomationNode_Name = "name"; //$NON-NLS-1$
    public static final String kConfigItemAutomationNode_Desc = "desc"; //$NON-NLS-1$
    public static final String kConfigItemAutomationNode_Type = "type"; //$NON-NLS-1$
    public static final String kConfigItemAutomationNode_X = "x"; //$NON-NLS-1$
    public static final String kConfigItemAutomationNode_Y = "y"; //$NON-NLS-1$
    public static final String kConfigItemAutomationNode_Enabled = "enabled"; //$NON-NLS-1$

    public static final String kConfigItemAutomationNodePort_Name = "name"; //$NON-NLS-1$

    public static final String kConfigItemAutomationNodeParam_Value = "value"; //$NON-NLS-1$
    public static final String kConfigItemAutomationNodeParam_Encrypted = "encrypted"; //$NON-NLS-1$

    // Configuration Properties category item types
    public static final String kConfigCategory_ConfigurationProperties = "configuration_properties"; //$NON-NLS-1$

    /**
     * The password rule, password expiration and system email items each pair a snake_case type
     * with a camelCase name, all under "configuration_properties".
     */
    public static final String kConfigItemType_PasswordRules = "password_rules_item"; //$NON-NLS-1$
    public static final String kConfigItemName_PassRules = "passwordRules"; //$NON-NLS-1$

    public static final String kConfigItemType_PasswordExpirationConfig = "password_expiration_item"; //$NON-NLS-1$
    public static final String kConfigItemName_PasswordExpirationConfig = "passwordExpiration"; //$NON-NLS-1$

    public static final String kConfigItemType_SystemEmail = "system_email_item"; //$NON-NLS-1$
    public static final String kConfigItemName_SystemEmail = "systemEmail"; //$NON-NLS-1$

    // User Configuration category item types
    public static final String kConfigCategory_UserConfig = "user_configuration"; //$NON-NLS-1$
    public static final String kConfigItemType_UserConfig = "user_configurations"; //$NON-NLS-1$

    // System Event category item types
    public static final String kConfigCategory_SystemEvent = "system_event"; //$NON-NLS-1$
    public static final String kConfigItemType_SystemEvent = "system_events"; //$NON-NLS-1$
    public static final String kConfigItemSystemEventConfig_Name = "name"; //$NON-NLS-1$
    public static final String kConfigItemSystemEventConfig_Title = "title"; //$NON-NLS-1$
    public static final String kConfigItemSystemEventConfig_Description = "description"; //$NON-NLS-1$
    public static final String kConfigItemSystemEventConfig_IsEnabled = "isenabled"; //$NON-NLS-1$
    public static final String kConfigItemSystemEventConfig_IsSendEmail = "issendemail"; //$NON-NLS-1$
    public static final String kConfigItemSystemEventConfig_Topic = "topic"; //$NON-NLS-1$

    // Server App category item types
    public static final String kConfigCategory_ServerApp = "server_app"; //$NON-NLS-1$
    public static final String kConfigItemType_ServerApp = "server_apps"; //$NON-NLS-1$
    /**
     * The Server App and Server App Suite constants share the values "authRoles", "icons",
     * "headingimage", "bannerimage", "footerimage" and "footerbannerimage". A bare fragment
     * holding one of them can belong to either, so a match on the value alone accepts both.
     */
    public static final String kConfigItemType_ServerAppAuthorizedRole = "authRoles"; //$NON-NLS-1$
    public static final String kConfigItemType_ServerAppParameter = "params"; //$NON-NLS-1$
    public static final String kConfigFileType_ServerAppIcon = "icons"; //$NON-NLS-1$
    public static final String kConfigFileType_ServerAppHeadingImage = "headingimage"; //$NON-NLS-1$
    public static final String kConfigFileType_ServerAppBannerImage = "bannerimage"; //$NON-NLS-1$
    public static final String kConfigFileType_ServerAppFooterImage = "footerimage"; //$NON-NLS-1$
    public static final String kConfigFileType_ServerAppFooterBannerImage = "footerbannerimage"; //$NON-NLS-1$

    // Server App Suite category item types
    public static final String kConfigCategory_ServerAppSuite = "server_app_suite"; //$NON-NLS-1$
    public static final String kConfigItemType_ServerAppSuite = "server_app_suites"; //$NON-NLS-1$
    /**
     * These repeat the Server App values above one for one. Only the category, "server_app" or
     * "server_app_suite", separates the two.
     */
    public static final String kConfigItemType_ServerAppSuiteAuthorizedRole = "authRoles"; //$NON-NLS-1$
    public static final String kConfigItemType_ServerAppSuiteLinks = "links"; //$NON-NLS-1$
    public static final String kConfigFileType_ServerAppSuiteIcon = "icons"; //$NON-NLS-1$
    public static final String kConfigFileType_ServerAppSuiteHeadingImage = "headingimage"; //$NON-NLS-1$
    public static final String kConfigFileType_ServerAppSuiteBannerImage = "bannerimage"; //$NON-NLS-1$
    public static final String kConfigFileType_ServerAppSuiteFooterImage = "footerimage"; //$NON-NLS-1$
    public static final String kConfigFileType_ServerAppSuiteFooterBannerImage = "footerbannerimage"; //$NON-NLS-1$
    public static final String kConfigFileType_ServerAppSuiteLinkImage = "linkimage"; //$NON-NLS-1$

    // Stream category item types
    public static final String kConfigCategory_Stream = "stream"; //$NON-NLS-1$
    public static final String kConfigItemType_Stream = "streams"; //$NON-NLS-1$
    public static final String kConfigItemStream_Name = "name"; //$NON-NLS-1$
    public static final String kConfigItemStream_Created = "created"; //$NON-NLS-1$
    public static final String kConfigItemStream_Updated = "updated"; //$NON-NLS-1$
    public static final String kConfigItemStream_Enabled = "enabled"; //$NON-NLS-1$
    public static final String kConfigItemStream_Description = "description"; //$NON-NLS-1$
    public static final String kConfigItemStream_TransformationRequestXml = "transformationRequestXml"; //$NON-NLS-1$
    public static final String kConfigItemStream_TagName = "tagName"; //$NON-NLS-1$
    public static final String kConfigItemStream_OwnerID = "ownerid"; //$NON-NLS-1$

    // Export metadata config keys
    public static final String kConfigMetadataPackageName = "name"; //$NON-NLS-1$
    public static final String kConfigMetadataPackageUid = "uid"; //$NON-NLS-1$
    public static final String kConfigMetadataPackagePublisherUid = "publisher_uid"; //$NON-NLS-1$
    public static final String kConfigMetadataPackageDesc = "description"; //$NON-NLS-1$
    public static final String kConfigMetadataPackageVersion = "version"; //$NON-NLS-1$
    public static final String kConfigMetadataMinServerBuild = "minimum_fme_build"; //$NON-NLS-1$
    public static final String kConfigMetadataProjectApiVersion = "fsproject_version"; //$NON-NLS-1$
    public static final String kConfigMetadataServerEncMode = "fme_server_encryption_mode"; //$NON-NLS-1$

    // Types of data contained by the package
    public static final String kConfigMetadataProjectContents = "project_content"; //$NON-NLS-1$
    public static final String kConfigMetadataProjects = "projects"; //$NON-NLS-1$
    public static final String kConfigMetadataRepositories = "repositories"; //$NON-NLS-1$
    public static final String kConfigMetadataWorkspaces = "workspaces"; //$NON-NLS-1$
    public static final String kConfigMetadataCustomFormats = "custom_formats"; //$NON-NLS-1$
    public static final String kConfigMetadataCustomTransformers = "custom_transformers"; //$NON-NLS-1$
    public static final String kConfigMetadataTemplates = "templates"; //$NON-NLS-1$
    public static final String kConfigMetadataScheduleTasks = "schedule_tasks"; //$NON-NLS-1$
    public static final String kConfigMetadataTopics = "topics"; //$NON-NLS-1$
    public static final String kConfigMetadataPublications = "publications"; //$NON-NLS-1$
    public static final String kConfigMetadataSubscriptions = "subscriptions"; //$NON-NLS-1$
    public static final String kConfigMetadataResourceConnections = "resource_connections"; //$NON-NLS-1$
    public static final String kConfigMetadataResourceFolders = "resource_folders"; //$NON-NLS-1$
    public static final String kConfigMetadataConnections = "connections"; //$NON-NLS-1$
    public static final String kConfigMetadataCleanupTasks = "cleanup_tasks"; //$NON-NLS-1$
    public static final String kConfigMetadataUsers = "users"; //$NON-NLS-1$
    public static final String kConfigMetadataTokens = "tokens"; //$NON-NLS-1$
    public static final String kConfigMetadataRoles = "roles"; //$NON-NLS-1$
    public static final String kConfigMetadataAutomations = "automations"; //$NON-NLS-1$
    public static final String kConfigMetadataApps = "apps"; //$NON-NLS-1$
    public static final String kConfigMetadataAppSuites = "appsuites"; //$NON-NLS-1$
    public static final String kConfigMetadataStreams = "streams"; //$NON-NLS-1$
}
