/*
 * Declares only shared constants and no behavior. There is one precompiled regular expression for
 * splitting relative paths, plus string values that name configuration categories, item types,
 * file types, per-item attribute keys, metadata keys and uppercase import item types. Every field
 * of an interface is implicitly public, static and final, so a class that implements this
 * interface can use the names unqualified. The String fields are compile-time constants, so the
 * compiler copies their text into each class that reads them, and a changed value only takes
 * effect in classes that are recompiled. The Pattern is compiled once, when the interface is
 * initialized, and Pattern instances are immutable, so one instance can serve concurrent threads.
 */
package COM.elrolix.fmeserver.configuration.migration;

import java.util.regex.Pattern;

/**
 * IFMEConfigurationMigrationConstants
 * <P>Constants shared by the Configuration Migration components</P>
 */
public interface IFMEConfigurationMigrationConstants {

	// constants for the config files and dirs
	public static final String kConfigItemURISplit = "/";
	// split a relative path into its leading part and its last two segments
	//     eg. <dir1/dir2/file.name> -> <dir1/> and <dir2/file.name>
	// a path with a single segment ends up entirely in the leading part; a trailing / is ignored
	public static final Pattern kFileRegex = Pattern.compile("(.*?)([^/]+/[^/]+)?/?$");

	// constants shared by the config structure
	public static final String kConfigItemType_Category = "categories";
	/**
	 * Date-time pattern text. yyyy is the four-digit year and MM the month (lowercase mm would
	 * mean minutes). HH is the hour on a 24-hour clock, and SSS is three digits of milliseconds.
	 * The letters are case sensitive, so changing a case changes which field is read or written.
	 * The pattern has no time-zone field, so a formatted value alone does not say which zone it
	 * was written in.
	 */
	public static final String kMigrationDateFormat = "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * These three keys are all lowercase with no separator, unlike most multi-word keys here.
	 * Because String equals is case sensitive, "itemType" would not match this key.
	 */
	public static final String kConfigItemType = "itemtype";
	public static final String kConfigItemName = "itemname";
	public static final String kConfigItemScope = "itemscope";
	/**
	 * Category values are singular while the item types grouped after them are plural. For
	 * example, "repository" here and "repositories" in kConfigItemType_Repository are different
	 * strings, so a category value cannot stand in for an item-type value.
	 */
	public static final String kConfigCategory_Repository = "repository";
	/**
	 * Same text as kConfigMetadataTemplates. Equal compile-time String constants are interned, so
	 * == and equals both report them equal, and using both as case labels in one switch statement
	 * is a compile error.
	 */
	public static final String kConfigItemType_Template = "templates";
	/**
	 * Same text as kConfigMetadataWorkspaces, so the two cannot be told apart by value alone;
	 * which one is meant depends on where the string is read.
	 */
	public static final String kConfigItemType_Workspace = "workspaces";
	/**
	 * Same text as kConfigMetadataCustomFormats; the two constants are interchangeable wherever
	 * only the string value matters.
	 */
	public static final String kConfigItemType_CustomFormat = "custom_formats";
	/**
	 * Same text as kConfigMetadataCustomTransformers, so a value match alone cannot say which of
	 * the two constants produced it.
	 */
	public static final String kConfigItemType_CustomTransformer = "custom_transformers";
	/**
	 * Same text as kConfigMetadataRepositories, and it differs only by case from
	 * kConfigSecurityCategory_Repositories, so equalsIgnoreCase would match all three.
	 */
	public static final String kConfigItemType_Repository = "repositories";
	/**
	 * The longest item-type value in the repository group; it follows the same lowercase
	 * snake_case plural form as the other item types.
	 */
	public static final String kConfigItemType_ItemServiceRegistration = "item_service_registrations";
	/**
	 * Singular, unlike the plural item types around it, and the same text as
	 * kConfigItemAutomation_Thumbnail.
	 */
	public static final String kConfigItemType_Thumbnail = "thumbnail";
	/**
	 * The file-type values from here on end in "_files". That suffix keeps them distinct from the
	 * item types: "workspace_files" and "workspaces" are different strings.
	 */
	public static final String kConfigFileType_WorkspaceFile = "workspace_files";
	public static final String kConfigFileType_CustomFormatFile = "custom_format_files";
	public static final String kConfigFileType_CustomTransformerFile = "custom_transformer_files";
	/**
	 * Resource files have a file type but no matching item type in this group.
	 */
	public static final String kConfigFileType_ResourceFile = "resource_files";
	public static final String kConfigFileType_TemplateFile = "template_files";

	/**
	 * The service category pairs a singular category value with a plural item-type value, the same
	 * shape as the repository group.
	 */
	public static final String kConfigCategory_Service = "service";
	public static final String kConfigItemType_Service = "services";

	/**
	 * Nothing at runtime ties the item types that follow to this category. The grouping exists
	 * only in the source order of the constants, so moving a constant changes no behavior.
	 */
	public static final String kConfigCategory_Security = "security";
	/**
	 * Same text as kConfigMetadataRoles.
	 */
	public static final String kConfigItemType_Role = "roles";
	/**
	 * Same text as kConfigMetadataUsers.
	 */
	public static final String kConfigItemType_User = "users";
	/**
	 * Several security item types name links between two other item types; this one joins users
	 * and roles.
	 */
	public static final String kConfigItemType_UserRoleRegistration = "user_role_registrations";
	public static final String kConfigItemType_UserToken = "user_tokens";
	public static final String kConfigItemType_AppResourceCategory = "app_resource_categories";
	public static final String kConfigItemType_AppResource = "app_resources";
	/**
	 * Four permission item types follow, each a distinct string, so one cannot stand in for
	 * another.
	 */
	public static final String kConfigItemType_RolePermission = "role_permissions";
	public static final String kConfigItemType_Permission = "permissions";
	public static final String kConfigItemType_CategoryPermission = "category_permissions";
	public static final String kConfigItemType_ResourcePermission = "resource_permissions";
	/**
	 * Three LDAP item types share the prefix "ldap_server"; only an exact comparison tells them
	 * apart.
	 */
	public static final String kConfigItemType_LdapServer = "ldap_servers";
	public static final String kConfigItemType_LdapServerSearchBase = "ldap_server_search_bases";
	public static final String kConfigItemType_LdapServerProperty = "ldap_server_properties";
	/**
	 * The Azure tenant item type has its own attribute keys, the kConfigAzureTenantAttr_ group.
	 */
	public static final String kConfigItemType_AzureTenant = "azure_tenants";
	/**
	 * Three SAML item types share the prefix "saml_"; their attribute keys are the
	 * kConfigSAMLConfigAttr_, kConfigSAMLIdpAttr_ and kConfigSAMLAttrMapAttr_ groups.
	 */
	public static final String kConfigItemType_SAMLConfig = "saml_configs";
	public static final String kConfigItemType_SAMLIdp = "saml_idps";
	public static final String kConfigItemType_SAMLAttrMap = "saml_attr_maps";
	/**
	 * Singular, unlike the plural item types around it.
	 */
	public static final String kConfigItemType_PasswordHistory = "password_history";

	/**
	 * LDAP server attribute keys. Several repeat the text of keys for other items: "name" equals
	 * kConfigAzureTenantAttr_Name, and "port" equals kConfigItemRemoteEngineServiceProxy_Port and
	 * kConfigItemType_AutomationNodePort. Which meaning applies depends on the item being read,
	 * not on the string.
	 */
	public static final String kConfigLdapServerAttr_Name = "name";
	public static final String kConfigLdapServerAttr_Type = "type";
	public static final String kConfigLdapServerAttr_Host = "host";
	public static final String kConfigLdapServerAttr_Port = "port";
	public static final String kConfigLdapServerAttr_Encryption = "encryption";
	public static final String kConfigLdapServerAttr_Authentication = "authentication";
	public static final String kConfigLdapServerAttr_User = "user";
	/**
	 * Holds only the key under which a password is stored, not a password. Its text equals
	 * kConfigItemRemoteEngineService_Password.
	 */
	public static final String kConfigLdapServerAttr_Password = "password";
	/**
	 * Same text as kConfigAzureTenantAttr_SyncEnabled, but the interval keys differ ("syncSeconds"
	 * here, "syncIntervalSeconds" there), so the two items do not share an interval key.
	 */
	public static final String kConfigLdapServerAttr_SyncEnabled = "syncEnabled";
	public static final String kConfigLdapServerAttr_SyncSeconds = "syncSeconds";
	public static final String kConfigLdapServerAttr_SearchBase = "searchBase";

	/**
	 * A key-value pair of attribute names, in camelCase, unlike the snake_case item types.
	 */
	public static final String kConfigLdapServerAttr_PropertyName = "propertyName";
	public static final String kConfigLdapServerAttr_PropertyValue = "propertyValue";

	/**
	 * The reference to a server appears under two keys: one for the server itself and one ending
	 * in "Id" for its identifier. The two are distinct strings.
	 */
	public static final String kConfigLdapServerAttr_LdapServer = "ldapServer";
	public static final String kConfigLdapServerAttr_LdapServerId = "ldapServerId";

	/**
	 * These four keys all begin with "ldap". The three user keys all begin with "ldapUser", so a
	 * prefix check on "ldapUser" would match every one of them; only an exact comparison separates
	 * them.
	 */
	public static final String kConfigLdapServerAttr_LdapRole = "ldapRole";
	public static final String kConfigLdapServerAttr_LdapUser = "ldapUser";
	/**
	 * The constant's name and its text differ. Search by the value, not the name, when looking for
	 * where this key is written.
	 */
	public static final String kConfigLdapServerAttr_LinkUserAuthID = "ldapUserAuthID";
	public static final String kConfigLdapServerAttr_LdapUserId = "ldapUserId";

	/**
	 * Azure tenant attribute keys in camelCase. "name", "userId" and "syncEnabled" repeat the text
	 * of keys from the LDAP and SAML groups.
	 */
	public static final String kConfigAzureTenantAttr_Name = "name";
	public static final String kConfigAzureTenantAttr_IsPrimaryTenant = "isPrimaryTenant";
	public static final String kConfigAzureTenantAttr_ClientId = "clientId";
	/**
	 * Holds only a key name. The secret itself is whatever value is stored under this key.
	 */
	public static final String kConfigAzureTenantAttr_ClientSecret = "clientSecret";
	public static final String kConfigAzureTenantAttr_LastSync = "lastSync";
	public static final String kConfigAzureTenantAttr_TenantId = "tenantId";
	/**
	 * Tenant role and user identifiers are separate keys; "userId" equals
	 * kConfigSAMLAttrMapAttr_UserId.
	 */
	public static final String kConfigAzureTenantAttr_RoleId = "roleId";
	public static final String kConfigAzureTenantAttr_UserId = "userId";
	public static final String kConfigAzureTenantAttr_SyncEnabled = "syncEnabled";
	public static final String kConfigAzureTenantAttr_SyncIntervalSeconds = "syncIntervalSeconds";

	/**
	 * Security category names are PascalCase, unlike the lowercase snake_case category values
	 * elsewhere. For example, "Repositories" here differs from kConfigItemType_Repository under
	 * equals but matches under equalsIgnoreCase.
	 */
	public static final String kConfigSecurityCategory_Repositories = "Repositories";
	public static final String kConfigSecurityCategory_Schedules = "Schedules";
	public static final String kConfigSecurityCategory_Services = "Services";
	public static final String kConfigSecurityCategory_Topics = "Topics";
	public static final String kConfigSecurityCategory_Publications = "Publications";
	public static final String kConfigSecurityCategory_Subscriptions = "Subscriptions";
	/**
	 * Differs from kConfigItemType_SharedResources only by case and underscore, so the two never
	 * compare equal.
	 */
	public static final String kConfigSecurityCategory_SharedResources = "SharedResources";
	public static final String kConfigSecurityCategory_NamedConnections = "NamedConnections";
	public static final String kConfigSecurityCategory_Projects = "Projects";
	public static final String kConfigSecurityCategory_Automations = "Automations";
	/**
	 * Four app-related categories follow. "ServerApps" is a prefix of the next three, so only an
	 * exact comparison distinguishes them.
	 */
	public static final String kConfigSecurityCategory_ServerApps = "ServerApps";
	public static final String kConfigSecurityCategory_ServerARApps = "ServerARApps";
	public static final String kConfigSecurityCategory_ServerAppSuites = "ServerAppSuites";
	public static final String kConfigSecurityCategory_ServerAutomationApps = "ServerAutomationApps";
	public static final String kConfigSecurityCategory_Streams = "Streams";
	/**
	 * The last of the sixteen PascalCase security category names in this group.
	 */
	public static final String kConfigSecurityCategory_DeploymentParameters = "DeploymentParameters";

	/**
	 * SAML configuration keys. "name" and "enabled" repeat keys used by several other items.
	 */
	public static final String kConfigSAMLConfigAttr_Name = "name";
	public static final String kConfigSAMLConfigAttr_SignRequests = "signRequests";
	public static final String kConfigSAMLConfigAttr_UseMetadataFile = "useMetadataFile";
	/**
	 * The two keys that follow set whether unknown users are added on sign-in and which role they
	 * get; both are plain key names.
	 */
	public static final String kConfigSAMLConfigAttr_AutoAddNewUsers = "autoAddNewUsers";
	public static final String kConfigSAMLConfigAttr_DefaultRole = "defaultRole";
	public static final String kConfigSAMLConfigAttr_Enabled = "enabled";
	/**
	 * Identity-provider keys, in a separate group from the configuration keys above.
	 */
	public static final String kConfigSAMLIdpAttr_SSOUrl = "ssoUrl";
	public static final String kConfigSAMLIdpAttr_EntityId = "entityId";
	/**
	 * Attribute-map keys. "userId" equals kConfigAzureTenantAttr_UserId and "role" is shared with
	 * no other group here.
	 */
	public static final String kConfigSAMLAttrMapAttr_UserId = "userId";
	public static final String kConfigSAMLAttrMapAttr_FirstName = "firstName";
	public static final String kConfigSAMLAttrMapAttr_LastName = "lastName";
	public static final String kConfigSAMLAttrMapAttr_Email = "email";
	public static final String kConfigSAMLAttrMapAttr_Role = "role";
	/**
	 * SAML file types are camelCase plurals with no "_files" suffix, unlike the repository file
	 * types, so code cannot identify file types by that suffix.
	 */
	public static final String kConfigFileType_SAMLServiceProviderKey = "spKeys";
	public static final String kConfigFileType_SAMLServiceProviderCertificate = "spCertificates";
	public static final String kConfigFileType_SAMLIdentityProviderCertificate = "idpCertificates";
	public static final String kConfigFileType_SAMLMetadataFile = "metadataFiles";

	/**
	 * The notification group: topics, their registrations, and protocol and endpoint item types
	 * for each side.
	 */
	public static final String kConfigCategory_Notification = "notification";
	/**
	 * Same text as kConfigMetadataTopics.
	 */
	public static final String kConfigItemType_Topic = "topics";
	public static final String kConfigItemType_TopicRegistration = "topic_registrations";
	/**
	 * Singular values, unlike the plural item types beside them.
	 */
	public static final String kConfigItemType_SuccessTopic = "success_topic";
	public static final String kConfigItemType_FailureTopic = "failure_topic";
	/**
	 * The protocol item types pair with the endpoint item types that follow them; each name is a
	 * distinct string.
	 */
	public static final String kConfigItemType_SubscriberProtocol = "subscriber_protocols";
	public static final String kConfigItemType_Subscriber = "subscribers";
	public static final String kConfigItemType_PublisherProtocol = "publisher_protocols";
	public static final String kConfigItemType_Publisher = "publishers";

	/**
	 * The scheduling group has one plural item type and one singular child type.
	 */
	public static final String kConfigCategory_Scheduling = "scheduling";
	public static final String kConfigItemType_Task = "tasks";
	/**
	 * Same text as kConfigItemType_AutomationTag, so equal by == and equals, and the two cannot be
	 * separate case labels in one switch.
	 */
	public static final String kConfigItemType_ScheduleTag = "tag";

	/**
	 * The category is singular snake_case while kConfigSecurityCategory_SharedResources is
	 * PascalCase plural; they never compare equal.
	 */
	public static final String kConfigCategory_SharedResource = "shared_resource";
	public static final String kConfigItemType_SharedResources = "shared_resources";
	public static final String kConfigItemType_SharedResourceFileInfo = "shared_resource_file_infos";
	/**
	 * A file type naming directories rather than single files, and it still lacks the "_files"
	 * suffix.
	 */
	public static final String kConfigFileType_SharedResourceDir = "shared_resource_dirs";

	/**
	 * Category, file type, folder name and item type for named connections use three spellings:
	 * snake_case singular, snake_case with "_files", and camelCase.
	 */
	public static final String kConfigCategory_NamedConnection = "named_connection";
	public static final String kConfigFileType_NamedConnections = "named_connection_files";
	/**
	 * camelCase, unlike kConfigItemType_NamedConnection. The folder name and the item type are
	 * different strings.
	 */
	public static final String kConfig_NamedConnectionFolder = "namedConnections";
	public static final String kConfigItemType_NamedConnection = "named_connections";
	/**
	 * Lowercase "ownerid" equals kConfigItemAutomation_OwnerID and kConfigItemStream_OwnerID. It
	 * differs by case from kConfigItemDeploymentParameter_OwnerId and
	 * kConfigItemType_DataVirtualization_OwnerId, so the two spellings do not match under equals.
	 */
	public static final String kConfigNamedConnectionAttr_OwnerID = "ownerid";

	/**
	 * A category with no item-type constant of its own.
	 */
	public static final String kConfigCategory_Favorite = "favorite";

	/**
	 * A plural item type with no category constant beside it.
	 */
	public static final String kConfigItemType_RepoItem = "repository_items";

	/**
	 * The cleanup group has five task item types, one configuration item type and one fixed item
	 * name.
	 */
	public static final String kConfigCategory_Cleanup = "cleanup";
	/**
	 * The task values all start with "del_" and end with "_task", so only an exact comparison
	 * tells them apart.
	 */
	public static final String kConfigItemType_DelJobTask = "del_job_task";
	public static final String kConfigItemType_DelExpiredTokenTask = "del_expiredtoken_task";
	public static final String kConfigItemType_DelFileTask = "del_file_task";
	public static final String kConfigItemType_DelSystemEventHistoryTask = "del_system_event_history_task";
	/**
	 * The text holds "log" in the singular, so search by the value.
	 */
	public static final String kConfigItemType_DelAutomationLogsTask = "del_automation_log_task";
	public static final String kConfigItemType_CleanupConfig = "cleanup_config";
	/**
	 * A fixed item name used alongside kConfigItemType_CleanupConfig, not an item type.
	 */
	public static final String kConfigItemName_Config = "config";

	/**
	 * Category for the job-routing and engine-assignment item types that follow.
	 */
	public static final String kConfigCategory_Transformation = "transformation";

	/**
	 * Job router tag item types. The tag value is a prefix of the two after it.
	 */
	public static final String kConfigItemType_JobRouterTag = "job_router_tag";
	public static final String kConfigItemType_JobRouterTagRepository = "job_router_tag_repository";
	public static final String kConfigItemType_JobRouterTagEngine = "job_router_tag_engine";
	/**
	 * Engine assignment rule item types all share the prefix "engine_assign_rule". The property
	 * one abbreviates its suffix to "prop".
	 */
	public static final String kConfigItemType_JobRoutingRule = "job_routing_rule";
	public static final String kConfigItemType_EngineAssignRule = "engine_assign_rule";
	public static final String kConfigItemType_EngineAssignRuleQueue = "engine_assign_rule_queue";
	public static final String kConfigItemType_EngineAssignRuleProperty = "engine_assign_rule_prop";
	public static final String kConfigItemType_EngineAssignRuleActivePeriod = "engine_assign_rule_active_period";
	/**
	 * The bare active-period type, separate from the rule-linked one above.
	 */
	public static final String kConfigItemType_ActivePeriod = "active_period";

	/**
	 * Remote engine service item types: the service itself, its proxy and its queue.
	 */
	public static final String kConfigItemType_RemoteEngineService = "remote_engine_services";
	public static final String kConfigItemType_RemoteEngineServiceProxy = "remote_engine_service_proxy";
	public static final String kConfigItemType_RemoteEngineServiceQueue = "remote_engine_service_queue";
	/**
	 * Service attribute keys are all lowercase with no separators. "name" and "password" repeat
	 * keys from the LDAP group.
	 */
	public static final String kConfigItemRemoteEngineService_Name = "name";
	public static final String kConfigItemRemoteEngineService_Url = "url";
	public static final String kConfigItemRemoteEngineService_Username = "username";
	public static final String kConfigItemRemoteEngineService_Password = "password";
	public static final String kConfigItemRemoteEngineService_Status = "status";
	/**
	 * Flags whether a configuration was uploaded. The encryption-key flag below uses the same
	 * lowercase, unseparated form.
	 */
	public static final String kConfigItemRemoteEngineService_ConfigUploaded = "configuploaded";
	// This indicates that the service has an encryption key associated with it
	public static final String kConfigItemRemoteEngineService_EncryptionKeyUploaded = "encryptionkeyuploaded";
	/**
	 * The two engine-count keys keep standard and dynamic engines in separate attributes.
	 */
	public static final String kConfigItemRemoteEngineService_LastUpdated = "lastupdated";
	public static final String kConfigItemRemoteEngineService_NumStandardEngines = "numstandardengines";
	public static final String kConfigItemRemoteEngineService_NumDynamicEngines = "numdynamicengines";

	/**
	 * Proxy attribute keys, all lowercase. "enabled", "host" and "port" repeat keys used by other
	 * items.
	 */
	public static final String kConfigItemRemoteEngineServiceProxy_Enabled = "enabled";
	public static final String kConfigItemRemoteEngineServiceProxy_Host = "host";
	/**
	 * A single key for the set of hosts that skip the proxy. How that set is encoded depends on
	 * the code that writes it.
	 */
	public static final String kConfigItemRemoteEngineServiceProxy_BypassHosts = "bypasshosts";
	public static final String kConfigItemRemoteEngineServiceProxy_Port = "port";
	public static final String kConfigItemRemoteEngineServiceProxy_Scheme = "scheme";
	/**
	 * One flag plus the three authentication keys that follow it: username, password and method.
	 */
	public static final String kConfigItemRemoteEngineServiceProxy_RequiresAuth = "requiresauth";
	public static final String kConfigItemRemoteEngineServiceProxy_AuthUsername = "authusername";
	public static final String kConfigItemRemoteEngineServiceProxy_AuthPassword = "authpassword";
	public static final String kConfigItemRemoteEngineServiceProxy_AuthMethod = "authmethod";

	/**
	 * The project category.
	 */
	public static final String kConfigCategory_Project = "project";
	/**
	 * Same text as kConfig_ProjectFolder and kConfigMetadataProjects, so the three constants
	 * compare equal and cannot be separate case labels in one switch.
	 */
	public static final String kConfigItemType_Project = "projects";
	public static final String kConfigItemType_ProjectItem = "project_items";
	public static final String kConfig_ProjectFolder = "projects";
	public static final String kConfigFileType_ProjectIcon = "project_icons"; // Icon files stored with a project

	/**
	 * Each single-item group uses a triple: a snake_case category, a snake_case "_item" type and a
	 * camelCase item name. The three are distinct strings.
	 */
	public static final String kConfigCategory_PasswordReset = "password_reset";
	public static final String kConfigItemType_PasswordReset = "password_reset_item";
	public static final String kConfigItemName_PasswordReset = "passwordReset";

	/**
	 * The same triple pattern as the password reset group.
	 */
	public static final String kConfigCategory_VersionControl = "version_control";
	public static final String kConfigItemType_VersionControl = "version_control_item";
	public static final String kConfigItemName_VersionControl = "versionControl";

	// Automations
	public static final String kConfigCategory_Automation = "automation";
	/**
	 * Same text as kConfigMetadataAutomations.
	 */
	public static final String kConfigItemType_Automation = "automations";
	/**
	 * Automation child item types are short single words. "tag" equals
	 * kConfigItemType_ScheduleTag, and "port" equals the proxy and LDAP port keys.
	 */
	public static final String kConfigItemType_AutomationTag = "tag";
	public static final String kConfigItemType_AutomationLink = "link";
	public static final String kConfigItemType_AutomationNode = "node";
	public static final String kConfigItemType_AutomationNodePort = "port";
	public static final String kConfigItemType_AutomationNodeParam = "param";
	public static final String kConfigItemType_AutomationNodeProp = "prop";
	/**
	 * Two child types use the "_key" suffix: event attributes here and manual parameters below.
	 */
	public static final String kConfigItemType_AutomationPortEventAttribute = "event_key";
	/**
	 * The text "globals" differs from the constant's name, so search by the value.
	 */
	public static final String kConfigItemType_AutomationParameters = "globals";
	public static final String kConfigItemType_AutomationRetryPolicy = "retry_policy";
	public static final String kConfigItemType_AutomationManualParameters = "manual_key";
	/**
	 * Automation attribute keys are lowercase with no separators. "name" is shared with nodes,
	 * ports and manual parameters.
	 */
	public static final String kConfigItemAutomation_Name = "name";
	public static final String kConfigItemAutomation_DateCreated = "datecreated";
	public static final String kConfigItemAutomation_DateUpdated = "dateupdated";
	public static final String kConfigItemAutomation_IsEnabled = "isenabled";
	public static final String kConfigItemAutomation_OwnerID = "ownerid";
	/**
	 * Same text as kConfigItemType_Thumbnail.
	 */
	public static final String kConfigItemAutomation_Thumbnail = "thumbnail";
	public static final String kConfigItemAutomation_LoggingMode = "loggingmode";
	/**
	 * A link is stored as the two node ids it joins.
	 */
	public static final String kConfigItemAutomationLink_FromId = "fromid";
	public static final String kConfigItemAutomationLink_ToId = "toid";
	public static final String kConfigItemAutomationNode_Name = "name";
	public static final String kConfigItemAutomationNode_Desc = "desc";
	public static final String kConfigItemAutomationNode_Type = "type";
	/**
	 * Canvas position of a node, one key per axis.
	 */
	public static final String kConfigItemAutomationNode_X = "x";
	public static final String kConfigItemAutomationNode_Y = "y";
	public static final String kConfigItemAutomationNode_Enabled = "enabled";
	public static final String kConfigItemAutomationNodePort_Name = "name";
	/**
	 * A parameter is stored as its value plus a flag telling whether that value is encrypted.
	 */
	public static final String kConfigItemAutomationNodeParam_Value = "value";
	public static final String kConfigItemAutomationNodeParam_Encrypted = "encrypted";
	/**
	 * Manual parameter keys. "type" and "name" repeat node keys, and "json" equals
	 * kConfigItemDeploymentParameter_Json.
	 */
	public static final String kConfigItemAutomationManualParameter_Name = "name";
	public static final String kConfigItemAutomationManualParameter_Prompt = "prompt";
	public static final String kConfigItemAutomationManualParameter_Type = "type";
	public static final String kConfigItemAutomationManualParameter_Required = "required";
	public static final String kConfigItemAutomationManualParameter_DefaultValue = "defaultvalue";
	/**
	 * The position key orders manual parameters. Its value type is set by whoever writes it.
	 */
	public static final String kConfigItemAutomationManualParameter_Position = "position";
	public static final String kConfigItemAutomationManualParameter_Json = "json";

	// ServerConfig
	public static final String kConfigCategory_ConfigurationProperties = "configuration_properties";
	/**
	 * Server configuration items, each a pair of an "_item" type and a camelCase item name.
	 */
	public static final String kConfigItemType_PasswordRules = "password_rules_item";
	/**
	 * The constant's name abbreviates "Password", but the text does not.
	 */
	public static final String kConfigItemName_PassRules = "passwordRules";
	public static final String kConfigItemType_PasswordExpirationConfig = "password_expiration_item";
	public static final String kConfigItemName_PasswordExpirationConfig = "passwordExpiration";
	public static final String kConfigItemType_SystemEmail = "system_email_item";
	public static final String kConfigItemName_SystemEmail = "systemEmail";
	public static final String kConfigItemType_EnginesConfig = "engine_config_item";
	public static final String kConfigItemName_EnginesConfig = "engineConfig";
	public static final String kConfigItemType_PasswordReuseCheckConfig = "password_reuse_check_item";
	public static final String kConfigItemName_PasswordReuseCheckConfig = "passwordReuseCheck";
	/**
	 * The last pair of the server configuration group.
	 */
	public static final String kConfigItemType_DataCollection = "data_collection_item";
	public static final String kConfigItemName_DataCollection = "dataCollection";

	// Usage statistics
	public static final String kConfigCategory_UsageStatistics = "usage_statistics";
	/**
	 * Usage statistics use the same category, "_item" type and camelCase name triple as the
	 * password reset group.
	 */
	public static final String kConfigItemType_UsageStatistics = "usage_statistics_item";
	public static final String kConfigItemName_UsageStatistics = "usageStatistics";

	/**
	 * The category is singular and the item type plural, as in the repository group.
	 */
	public static final String kConfigCategory_UserConfig = "user_configuration";
	public static final String kConfigItemType_UserConfig = "user_configurations";

	// System Event
	public static final String kConfigCategory_SystemEvent = "system_event";
	/**
	 * System event item type and its lowercase keys. "name", "description" and "isenabled" repeat
	 * keys from other groups.
	 */
	public static final String kConfigItemType_SystemEvent = "system_events";
	public static final String kConfigItemSystemEventConfig_Name = "name";
	public static final String kConfigItemSystemEventConfig_Title = "title";
	public static final String kConfigItemSystemEventConfig_Description = "description";
	public static final String kConfigItemSystemEventConfig_IsEnabled = "isenabled";
	/**
	 * Flag for sending email on the event. The companion topic key follows.
	 */
	public static final String kConfigItemSystemEventConfig_IsSendEmail = "issendemail";
	public static final String kConfigItemSystemEventConfig_Topic = "topic";

	// Applications
	public static final String kConfigCategory_ServerApp = "server_app";
	/**
	 * The item types, child types and file types of the four app groups (apps, AR apps, app
	 * suites, automation apps) reuse the same strings, such as "authRoles", "params" and "icons".
	 * Only the item type tells the app kind apart.
	 */
	public static final String kConfigItemType_ServerApp = "server_apps";
	public static final String kConfigItemType_ServerAppAuthorizedRole = "authRoles";
	public static final String kConfigItemType_ServerAppParameter = "params";
	public static final String kConfigFileType_ServerAppIcon = "icons";
	public static final String kConfigFileType_ServerAppHeadingImage = "headingimage";
	public static final String kConfigFileType_ServerAppBannerImage = "bannerimage";
	public static final String kConfigFileType_ServerAppFooterImage = "footerimage";
	public static final String kConfigFileType_ServerAppFooterBannerImage = "footerbannerimage";

	// Applications -- AR apps
	public static final String kConfigCategory_ServerARApp = "server_ar_app";
	/**
	 * Same child and file values as the plain app group, differing only in category and item type.
	 */
	public static final String kConfigItemType_ServerARApp = "server_ar_apps";
	public static final String kConfigItemType_ServerARAppAuthorizedRole = "authRoles";
	public static final String kConfigItemType_ServerARAppParameter = "params";
	public static final String kConfigFileType_ServerARAppIcon = "icons";
	public static final String kConfigFileType_ServerARAppHeadingImage = "headingimage";
	public static final String kConfigFileType_ServerARAppBannerImage = "bannerimage";
	public static final String kConfigFileType_ServerARAppFooterImage = "footerimage";
	public static final String kConfigFileType_ServerARAppFooterBannerImage = "footerbannerimage";

	// Applications -- Gallery app suites
	public static final String kConfigCategory_ServerAppSuite = "server_app_suite";
	/**
	 * App suites hold links instead of parameters, plus one extra file type for link images.
	 */
	public static final String kConfigItemType_ServerAppSuite = "server_app_suites";
	public static final String kConfigItemType_ServerAppSuiteAuthorizedRole = "authRoles";
	public static final String kConfigItemType_ServerAppSuiteLinks = "links";
	public static final String kConfigFileType_ServerAppSuiteIcon = "icons";
	public static final String kConfigFileType_ServerAppSuiteHeadingImage = "headingimage";
	public static final String kConfigFileType_ServerAppSuiteBannerImage = "bannerimage";
	public static final String kConfigFileType_ServerAppSuiteFooterImage = "footerimage";
	public static final String kConfigFileType_ServerAppSuiteFooterBannerImage = "footerbannerimage";
	/**
	 * The only file type specific to suite links. "linkimage" appears in no other group.
	 */
	public static final String kConfigFileType_ServerAppSuiteLinkImage = "linkimage";

	// Applications -- Automation apps
	public static final String kConfigCategory_ServerAutomationApp = "server_automation_app";
	/**
	 * Identical child and file values to the plain app group, with only the category and item type
	 * changed.
	 */
	public static final String kConfigItemType_ServerAutomationApp = "server_automation_apps";
	public static final String kConfigItemType_ServerAutomationAppAuthorizedRole = "authRoles";
	public static final String kConfigItemType_ServerAutomationAppParameter = "params";
	public static final String kConfigFileType_ServerAutomationAppIcon = "icons";
	public static final String kConfigFileType_ServerAutomationAppHeadingImage = "headingimage";
	public static final String kConfigFileType_ServerAutomationAppBannerImage = "bannerimage";
	public static final String kConfigFileType_ServerAutomationAppFooterImage = "footerimage";
	public static final String kConfigFileType_ServerAutomationAppFooterBannerImage = "footerbannerimage";

	// Streams
	public static final String kConfigCategory_Stream = "stream";
	/**
	 * Stream keys. "created" and "updated" equal the package keys, and "ownerid" is lowercase as
	 * in the automation group.
	 */
	public static final String kConfigItemType_Stream = "streams";
	public static final String kConfigItemStream_Name = "name";
	public static final String kConfigItemStream_Created = "created";
	public static final String kConfigItemStream_Updated = "updated";
	public static final String kConfigItemStream_Enabled = "enabled";
	public static final String kConfigItemStream_Description = "description";
	public static final String kConfigItemStream_LastUpdatedUserID = "lastUpdatedUserID";
	/**
	 * The key holds a transformation request as XML text, and the name says so; the format is set
	 * by whoever writes the value.
	 */
	public static final String kConfigItemStream_TransformationRequestXml = "transformationRequestXml";
	public static final String kConfigItemStream_TagName = "tagName";
	public static final String kConfigItemStream_OwnerID = "ownerid";

	// Packages
	public static final String kConfigCategory_Package = "package";
	/**
	 * Package keys are camelCase, while the metadata keys use snake_case, so "publisherUid" here
	 * differs from kConfigMetadataPackagePublisherUid.
	 */
	public static final String kConfigItemType_Package = "packages";
	public static final String kConfigItemPackage_Uid = "uid";
	public static final String kConfigItemPackage_PublisherUid = "publisherUid";
	public static final String kConfigItemPackage_Name = "name";
	public static final String kConfigItemPackage_Version = "version";
	public static final String kConfigItemPackage_FilePath = "filePath";
	public static final String kConfigItemPackage_Size = "size";
	public static final String kConfigItemPackage_Created = "created";
	public static final String kConfigItemPackage_Updated = "updated";
	/**
	 * A file-type value with no "_files" suffix, like the SAML file types.
	 */
	public static final String kConfigFileType_Fpkg = "fpkg";

	// Deployment configuration parameters
	public static final String kConfigCategory_DeploymentParameter = "deploymentParameter";
	/**
	 * Deployment parameter keys. The category and item type are camelCase, unlike most categories,
	 * and differ from kConfigMetadataDeploymentParameters.
	 */
	public static final String kConfigItemType_DeploymentParameter = "deploymentParameters";
	public static final String kConfigItemDeploymentParameter_Value = "value";
	public static final String kConfigItemDeploymentParameter_Json = "json";
	public static final String kConfigItemDeploymentParameter_Updated = "updated";
	/**
	 * camelCase "ownerId", unlike the lowercase "ownerid" used by automations, streams and named
	 * connections.
	 */
	public static final String kConfigItemDeploymentParameter_OwnerId = "ownerId";

	// Data virtualization
	public static final String kConfigCategory_DataVirtualization = "dataVirtualization";
	/**
	 * Data virtualization keys nest several levels deep: tags, schemas with properties, and
	 * endpoints with parameters, request body and status codes. Their text repeats at each level.
	 */
	public static final String kConfigItemType_DataVirtualization = "dataVirtualizations";
	public static final String kConfigItemType_DataVirtualization_Title = "title";
	public static final String kConfigItemType_DataVirtualization_Namespace = "namespace";
	public static final String kConfigItemType_DataVirtualization_Version = "version";
	public static final String kConfigItemType_DataVirtualization_Summary = "summary";
	public static final String kConfigItemType_DataVirtualization_Description = "description";
	public static final String kConfigItemType_DataVirtualization_Repository = "repository";
	public static final String kConfigItemType_DataVirtualization_Queue = "queue";
	public static final String kConfigItemType_DataVirtualization_LastUpdateDate = "lastUpdateDate";
	public static final String kConfigItemType_DataVirtualization_OwnerId = "ownerId";
	public static final String kConfigItemType_DataVirtualization_ContactName = "contactName";
	public static final String kConfigItemType_DataVirtualization_ContactURL = "contactURL";
	public static final String kConfigItemType_DataVirtualization_ContactEmail = "contactEmail";
	public static final String kConfigItemType_DataVirtualization_RequireAuthentication = "requireAuthentication";
	/**
	 * Same text as the endpoint-level allowedUsers and allowedRoles keys; the level being read
	 * decides which applies.
	 */
	public static final String kConfigItemType_DataVirtualization_AllowedUsers = "allowedUsers";
	public static final String kConfigItemType_DataVirtualization_AllowedRoles = "allowedRoles";
	public static final String kConfigItemType_DataVirtualization_Tags = "tags";
	public static final String kConfigItemType_DataVirtualization_Tag_Name = "name";
	public static final String kConfigItemType_DataVirtualization_Tag_Description = "description";
	public static final String kConfigItemType_DataVirtualization_Schemas = "schemas";
	public static final String kConfigItemType_DataVirtualization_Schema_Name = "name";
	public static final String kConfigItemType_DataVirtualization_Schema_Description = "description";
	/**
	 * Property keys, including "required" and "order", also appear at the endpoint parameter
	 * level.
	 */
	public static final String kConfigItemType_DataVirtualization_Properties = "properties";
	public static final String kConfigItemType_DataVirtualization_Properties_Type = "type";
	public static final String kConfigItemType_DataVirtualization_Properties_Required = "required";
	public static final String kConfigItemType_DataVirtualization_Properties_Order = "order";
	/**
	 * Endpoint keys begin here. "description", "summary" and "tags" repeat keys from the top
	 * level.
	 */
	public static final String kConfigItemType_DataVirtualization_Endpoints = "endpoints";
	public static final String kConfigItemType_DataVirtualization_Endpoint_Path = "path";
	public static final String kConfigItemType_DataVirtualization_Endpoint_Operation = "operation";
	public static final String kConfigItemType_DataVirtualization_Endpoint_Summary = "summary";
	public static final String kConfigItemType_DataVirtualization_Endpoint_Description = "description";
	/**
	 * Two inherit flags pair with their own values: security with requireAuthentication, and queue
	 * with the queue key.
	 */
	public static final String kConfigItemType_DataVirtualization_Endpoint_InheritSecurity = "inheritSecurity";
	public static final String kConfigItemType_DataVirtualization_Endpoint_RequireAuthentication = "requireAuthentication";
	public static final String kConfigItemType_DataVirtualization_Endpoint_AllowRequestBody = "allowRequestBody";
	public static final String kConfigItemType_DataVirtualization_Endpoint_ResponseType = "responseType";
	public static final String kConfigItemType_DataVirtualization_Endpoint_Workspace = "workspace";
	public static final String kConfigItemType_DataVirtualization_Endpoint_WorkspaceStatus = "workspaceStatus";
	public static final String kConfigItemType_DataVirtualization_Endpoint_Published = "published";
	public static final String kConfigItemType_DataVirtualization_Endpoint_InheritQueue = "inheritQueue";
	public static final String kConfigItemType_DataVirtualization_Endpoint_Queue = "queue";
	public static final String kConfigItemType_DataVirtualization_Endpoint_Tags = "tags";
	public static final String kConfigItemType_DataVirtualization_Endpoint_AllowedUsers = "allowedUsers";
	public static final String kConfigItemType_DataVirtualization_Endpoint_AllowedRoles = "allowedRoles";
	/**
	 * Parameter keys. "required" here also appears under properties and the request body.
	 */
	public static final String kConfigItemType_DataVirtualization_Endpoint_Parameters = "parameters";
	public static final String kConfigItemType_DataVirtualization_Endpoint_Parameter_Location = "location";
	public static final String kConfigItemType_DataVirtualization_Endpoint_Parameter_Type = "type";
	public static final String kConfigItemType_DataVirtualization_Endpoint_Parameter_Description = "description";
	public static final String kConfigItemType_DataVirtualization_Endpoint_Parameter_Required = "required";
	public static final String kConfigItemType_DataVirtualization_Endpoint_Parameter_Order = "order";
	/**
	 * Request-body keys. useSchema and schemaID have the same text as the response status-code
	 * keys.
	 */
	public static final String kConfigItemType_DataVirtualization_Endpoint_RequestBody = "requestBody";
	public static final String kConfigItemType_DataVirtualization_Endpoint_RequestBody_Required = "required";
	public static final String kConfigItemType_DataVirtualization_Endpoint_RequestBody_Description = "description";
	public static final String kConfigItemType_DataVirtualization_Endpoint_RequestBody_ContentType = "contentType";
	public static final String kConfigItemType_DataVirtualization_Endpoint_RequestBody_UseSchema = "useSchema";
	public static final String kConfigItemType_DataVirtualization_Endpoint_RequestBody_SchemaID = "schemaID";
	/**
	 * Status-code keys; "type", "description" and "contentType" repeat keys from the levels above.
	 */
	public static final String kConfigItemType_DataVirtualization_Endpoint_ResponseStatusCode = "responseStatusCode";
	public static final String kConfigItemType_DataVirtualization_Endpoint_ResponseStatusCode_Type = "type";
	public static final String kConfigItemType_DataVirtualization_Endpoint_ResponseStatusCode_StatusCode = "statusCode";
	public static final String kConfigItemType_DataVirtualization_Endpoint_ResponseStatusCode_Description = "description";
	public static final String kConfigItemType_DataVirtualization_Endpoint_ResponseStatusCode_ContentType = "contentType";
	public static final String kConfigItemType_DataVirtualization_Endpoint_ResponseStatusCode_UseSchema = "useSchema";
	public static final String kConfigItemType_DataVirtualization_Endpoint_ResponseStatusCode_SchemaID = "schemaID";
	/**
	 * The last data virtualization key.
	 */
	public static final String kConfigItemType_DataVirtualization_Endpoint_ResponseStatusCode_ResponseMessage = "responseMessage";

	// User mapping
	public static final String kConfigItemType_UserMapping = "userMappings";
	/**
	 * camelCase item type for user mappings, with a single "name" key.
	 */
	public static final String kConfigItemUserMapping_Name = "name";

	// Metadata information
	public static final String kConfigMetadataPackageName = "name";
	/**
	 * Metadata keys are lowercase snake_case. Several equal item-type values, for example
	 * "repositories", "workspaces", "users" and "topics".
	 */
	public static final String kConfigMetadataPackageUid = "uid";
	public static final String kConfigMetadataPackagePublisherUid = "publisher_uid";
	public static final String kConfigMetadataPackageDesc = "description";
	public static final String kConfigMetadataPackageVersion = "version";
	/**
	 * A key for the minimum build needed. The value's format is set by whoever writes it.
	 */
	public static final String kConfigMetadataMinServerBuild = "minimum_fme_build";
	public static final String kConfigMetadataProjectApiVersion = "fsproject_version";
	/**
	 * Names the server's encryption mode in the metadata; the constant holds only the key.
	 */
	public static final String kConfigMetadataServerEncMode = "fme_server_encryption_mode";
	/**
	 * Singular "project_content", while the other list keys below are plural.
	 */
	public static final String kConfigMetadataProjectContents = "project_content";
	public static final String kConfigMetadataProjects = "projects";
	public static final String kConfigMetadataRepositories = "repositories";
	public static final String kConfigMetadataWorkspaces = "workspaces";
	public static final String kConfigMetadataCustomFormats = "custom_formats";
	public static final String kConfigMetadataCustomTransformers = "custom_transformers";
	public static final String kConfigMetadataTemplates = "templates";
	/**
	 * The following lists count each kind of exported item. Several values repeat item-type
	 * constants exactly.
	 */
	public static final String kConfigMetadataScheduleTasks = "schedule_tasks";
	public static final String kConfigMetadataTopics = "topics";
	public static final String kConfigMetadataPublications = "publications";
	public static final String kConfigMetadataSubscriptions = "subscriptions";
	public static final String kConfigMetadataResourceConnections = "resource_connections";
	public static final String kConfigMetadataResourceFolders = "resource_folders";
	public static final String kConfigMetadataConnections = "connections";
	public static final String kConfigMetadataCleanupTasks = "cleanup_tasks";
	public static final String kConfigMetadataUsers = "users";
	public static final String kConfigMetadataTokens = "tokens";
	public static final String kConfigMetadataRoles = "roles";
	public static final String kConfigMetadataAutomations = "automations";
	/**
	 * Four app list keys. "apps" is a prefix of none of the others but a suffix of three of them.
	 */
	public static final String kConfigMetadataApps = "apps";
	public static final String kConfigMetadataARApps = "arapps";
	public static final String kConfigMetadataAppSuites = "appsuites";
	public static final String kConfigMetadataAutomationApps = "automationapps";
	public static final String kConfigMetadataStreams = "streams";
	public static final String kConfigMetadataPackages = "packages";
	/**
	 * snake_case, unlike kConfigItemType_DeploymentParameter.
	 */
	public static final String kConfigMetadataDeploymentParameters = "deployment_parameters";

	// For internal project item types
	public static final String kConfigImportItemType_Automation = "AUTOMATION";
	/**
	 * Import item types are uppercase with no separators. The text does not always follow the
	 * constant's name, so search by the value.
	 */
	public static final String kConfigImportItemType_CleanupTask = "CLEANUPTASK";
	public static final String kConfigImportItemType_Connection = "NAMEDCONNECTION";
	public static final String kConfigImportItemType_CustomFormat = "CUSTOMFORMAT";
	/**
	 * The text ends in "TRANSFORM", not "TRANSFORMER".
	 */
	public static final String kConfigImportItemType_CustomTransformer = "CUSTOMTRANSFORM";
	public static final String kConfigImportItemType_DeploymentParameter = "DEPLOYMENTPARAMETER";
	public static final String kConfigImportItemType_Package = "PACKAGE";
	public static final String kConfigImportItemType_Project = "PROJECT";
	public static final String kConfigImportItemType_Publication = "PUBLICATION";
	public static final String kConfigImportItemType_Repository = "REPOSITORY";
	/**
	 * "SHAREDRESOURCE" is a prefix of the next value, so only an exact comparison separates them.
	 */
	public static final String kConfigImportItemType_ResourceConnection = "SHAREDRESOURCE";
	public static final String kConfigImportItemType_ResourcePath = "SHAREDRESOURCEPATH";
	/**
	 * The role and token values carry a "USER" prefix that the constant names lack.
	 */
	public static final String kConfigImportItemType_Role = "USERROLE";
	public static final String kConfigImportItemType_Schedule = "SCHEDULE";
	/**
	 * "APP" is a prefix of "APPAUTOMATION", "APPSUITE" and "APPAR", so a startsWith("APP") check
	 * matches all four; only equals separates them.
	 */
	public static final String kConfigImportItemType_AutomationApp = "APPAUTOMATION";
	public static final String kConfigImportItemType_GalleryApp = "APPSUITE";
	public static final String kConfigImportItemType_WorkspaceApp = "APP";
	public static final String kConfigImportItemType_ARApp = "APPAR";
	public static final String kConfigImportItemType_Stream = "STREAM";
	public static final String kConfigImportItemType_Subscription = "SUBSCRIPTION";
	public static final String kConfigImportItemType_Template = "TEMPLATE";
	public static final String kConfigImportItemType_Token = "USERTOKEN";
	public static final String kConfigImportItemType_Topic = "TOPIC";
	public static final String kConfigImportItemType_User = "USERACCOUNT";
	/**
	 * The last of the uppercase import item types.
	 */
	public static final String kConfigImportItemType_Workspace = "WORKSPACE";

}
