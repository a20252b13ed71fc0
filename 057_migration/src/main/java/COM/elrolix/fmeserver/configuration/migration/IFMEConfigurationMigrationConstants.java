/*
 * Holds the shared strings and the one regex that name migration categories, item and file types,
 * attribute keys and package metadata keys; there are no methods and no state. Each group usually
 * gives a category, then its item and file types, then the attribute keys of those items. Several
 * constants in different groups share a value, so a bare string cannot tell which group it came
 * from, and lookups stay scoped to one category or item type. Interface fields are implicitly
 * public, static and final, so the modifiers written here change nothing.
 */
package COM.elrolix.fmeserver.configuration.migration;

import java.util.regex.Pattern;

/**
 * General migration constants.
 */
public interface IFMEConfigurationMigrationConstants {

	/**
	 * The separator for splitting and joining configuration item URIs. Because it is a
	 * literal-initialised static final String, the compiler copies its value into each class that
	 * uses it, so changing it also requires recompiling those classes.
	 */
	public static final String kConfigItemURISplit = "/";

	/**
	 * Applied to a whole string, the lazy first group takes as little as it can while the optional
	 * second group grabs the last two slash-separated segments, with one trailing slash allowed.
	 * For example, "a/b/c/d" and "a/b/c/d/" both give group 1 "a/b/" and group 2 "c/d". A single
	 * segment such as "x" has no slash, so group 2 is null and group 1 is "x". Because "." skips
	 * line terminators, a path containing a newline does not match.
	 */
	public static final Pattern kFileRegex = Pattern.compile("(.*?)([^\\/]+\\/[^\\/]+)?\\/?$");
	/**
	 * Shares the plural snake_case form of the item type constants below, though it sits outside
	 * any category heading.
	 */
	public static final String kConfigItemType_Category = "categories";

	/**
	 * A date-time pattern with a 24-hour clock and millisecond precision, so a formatted value is
	 * always 23 characters long. Text parsed with it must use the same field order and separators.
	 */
	public static final String kMigrationDateFormat = "yyyy-MM-dd HH:mm:ss.SSS";

	// configuration categories
	public static final String kConfigCategory_Repository = "repository";
	/**
	 * The item types under the repository category. Each value is unique within this group, and
	 * the plural snake_case names differ from their singular category name.
	 */
	public static final String kConfigItemType_Template = "templates";
	public static final String kConfigItemType_Workspace = "workspaces";
	public static final String kConfigItemType_CustomFormat = "custom_formats";
	public static final String kConfigItemType_CustomTransformer = "custom_transformers";
	public static final String kConfigItemType_Repository = "repositories";
	public static final String kConfigItemType_ItemServiceRegistration = "item_service_registrations";
	/**
	 * Singular, unlike the other item types here, and equal in value to
	 * kConfigItemAutomation_Thumbnail, so the two are indistinguishable once written out.
	 */
	public static final String kConfigItemType_Thumbnail = "thumbnail";

	// configuration types for files (not ConfigItems, but FileItems)
	public static final String kConfigFileType_WorkspaceFile = "workspace_files";
	/**
	 * File types carry a "_files" suffix that keeps each one distinct from the matching item type,
	 * such as workspaces against workspace_files.
	 */
	public static final String kConfigFileType_CustomFormatFile = "custom_format_files";
	public static final String kConfigFileType_CustomTransformerFile = "custom_transformer_files";
	public static final String kConfigFileType_ResourceFile = "resource_files";
	public static final String kConfigFileType_TemplateFile = "template_files";

	/**
	 * The service category holds a single item type.
	 */
	public static final String kConfigCategory_Service = "service";
	public static final String kConfigItemType_Service = "services";

	/**
	 * The security category holds the largest set of item types in this interface, with the LDAP,
	 * Azure and SAML attribute keys that follow.
	 */
	public static final String kConfigCategory_Security = "security";
	public static final String kConfigItemType_Role = "roles";
	public static final String kConfigItemType_User = "users";
	public static final String kConfigItemType_UserRoleRegistration = "user_role_registrations";
	public static final String kConfigItemType_UserToken = "user_tokens";
	public static final String kConfigItemType_AppResourceCategory = "app_resource_categories";
	public static final String kConfigItemType_AppResource = "app_resources";
	public static final String kConfigItemType_RolePermission = "role_permissions";
	public static final String kConfigItemType_Permission = "permissions";
	public static final String kConfigItemType_CategoryPermission = "category_permissions";
	public static final String kConfigItemType_ResourcePermission = "resource_permissions";
	/**
	 * The three LDAP item types pair with the kConfigLdapServerAttr_* keys below: server fields,
	 * then search base, then property name and value.
	 */
	public static final String kConfigItemType_LdapServer = "ldap_servers";
	public static final String kConfigItemType_LdapServerSearchBase = "ldap_server_search_bases";
	public static final String kConfigItemType_LdapServerProperty = "ldap_server_properties";
	public static final String kConfigItemType_AzureTenant = "azure_tenants";
	public static final String kConfigItemType_SAMLConfig = "saml_configs";
	public static final String kConfigItemType_SAMLIdp = "saml_idps";
	public static final String kConfigItemType_SAMLAttrMap = "saml_attr_maps";
	/**
	 * Singular, unlike most of its neighbours.
	 */
	public static final String kConfigItemType_PasswordHistory = "password_history";

	/**
	 * These keys are camelCase, unlike the snake_case type names. "syncEnabled" also appears as
	 * kConfigAzureTenantAttr_SyncEnabled, and "type" as the automation node and manual key type
	 * keys.
	 */
	public static final String kConfigLdapServerAttr_Type = "type";
	public static final String kConfigLdapServerAttr_Host = "host";
	public static final String kConfigLdapServerAttr_Port = "port";
	public static final String kConfigLdapServerAttr_Encryption = "encryption";
	public static final String kConfigLdapServerAttr_Authentication = "authentication";
	public static final String kConfigLdapServerAttr_User = "user";
	public static final String kConfigLdapServerAttr_Password = "password";
	public static final String kConfigLdapServerAttr_SyncEnabled = "syncEnabled";
	public static final String kConfigLdapServerAttr_SyncSeconds = "syncSeconds";

	/**
	 * Attributes of the search base and property items. kConfigLdapServerAttr_LdapServer lets a
	 * child item name its server.
	 */
	public static final String kConfigLdapServerAttr_SearchBase = "searchBase";
	public static final String kConfigLdapServerAttr_PropertyName = "propertyName";
	public static final String kConfigLdapServerAttr_PropertyValue = "propertyValue";
	public static final String kConfigLdapServerAttr_LdapServer = "ldapServer";

	/**
	 * The constant name says LinkUserAuthID, but its value reads ldapUserAuthID, so keys written
	 * out carry the value, not the constant name.
	 */
	public static final String kConfigLdapServerAttr_LdapRole = "ldapRole";
	public static final String kConfigLdapServerAttr_LdapUser = "ldapUser";
	public static final String kConfigLdapServerAttr_LinkUserAuthID = "ldapUserAuthID";
	public static final String kConfigLdapServerAttr_LdapUserId = "ldapUserId";

	/**
	 * "name" here is the same value as the SAML config, automation, node, port, manual key, system
	 * event and stream name keys.
	 */
	public static final String kConfigAzureTenantAttr_Name = "name";
	public static final String kConfigAzureTenantAttr_IsPrimaryTenant = "isPrimaryTenant";
	public static final String kConfigAzureTenantAttr_ClientId = "clientId";
	public static final String kConfigAzureTenantAttr_ClientSecret = "clientSecret";
	public static final String kConfigAzureTenantAttr_LastSync = "lastSync";

	/**
	 * "userId" equals kConfigSAMLAttrMapAttr_UserId. Azure sync uses syncIntervalSeconds, while
	 * LDAP uses syncSeconds for its interval.
	 */
	public static final String kConfigAzureTenantAttr_TenantId = "tenantId";
	public static final String kConfigAzureTenantAttr_RoleId = "roleId";
	public static final String kConfigAzureTenantAttr_UserId = "userId";
	public static final String kConfigAzureTenantAttr_SyncEnabled = "syncEnabled";
	public static final String kConfigAzureTenantAttr_SyncIntervalSeconds = "syncIntervalSeconds";

	/**
	 * PascalCase labels, the only ones in this interface that start with a capital. Matching on
	 * them is case-sensitive unless the caller compares otherwise.
	 */
	public static final String kConfigSecurityCategory_Repositories = "Repositories";
	public static final String kConfigSecurityCategory_Schedules = "Schedules";
	public static final String kConfigSecurityCategory_Services = "Services";
	public static final String kConfigSecurityCategory_Topics = "Topics";
	public static final String kConfigSecurityCategory_Publications = "Publications";
	public static final String kConfigSecurityCategory_Subscriptions = "Subscriptions";
	public static final String kConfigSecurityCategory_SharedResources = "SharedResources";
	public static final String kConfigSecurityCategory_NamedConnections = "NamedConnections";
	public static final String kConfigSecurityCategory_Projects = "Projects";
	public static final String kConfigSecurityCategory_Automations = "Automations";
	public static final String kConfigSecurityCategory_ServerApps = "ServerApps";
	public static final String kConfigSecurityCategory_ServerAppSuites = "ServerAppSuites";
	public static final String kConfigSecurityCategory_ServerAutomationApps = "ServerAutomationApps";
	public static final String kConfigSecurityCategory_Streams = "Streams";

	/**
	 * Attribute keys for the SAML config item, in camelCase like the LDAP keys.
	 */
	public static final String kConfigSAMLConfigAttr_Name = "name";
	public static final String kConfigSAMLConfigAttr_SignRequests = "signRequests";
	public static final String kConfigSAMLConfigAttr_UseMetadataFile = "useMetadataFile";
	public static final String kConfigSAMLConfigAttr_MetadataFilePath = "metadataFilePath";
	public static final String kConfigSAMLConfigAttr_AutoAddNewUsers = "autoAddNewUsers";
	public static final String kConfigSAMLConfigAttr_DefaultRole = "defaultRole";
	public static final String kConfigSAMLConfigAttr_Enabled = "enabled";

	/**
	 * Attribute keys for the SAML identity provider item.
	 */
	public static final String kConfigSAMLIdpAttr_SSOUrl = "ssoUrl";
	public static final String kConfigSAMLIdpAttr_EntityId = "entityId";

	/**
	 * Attribute keys for the SAML attribute map item. kConfigSAMLAttrMapAttr_UserId shares its
	 * value with kConfigAzureTenantAttr_UserId.
	 */
	public static final String kConfigSAMLAttrMapAttr_UserId = "userId";
	public static final String kConfigSAMLAttrMapAttr_FirstName = "firstName";
	public static final String kConfigSAMLAttrMapAttr_LastName = "lastName";
	public static final String kConfigSAMLAttrMapAttr_Email = "email";
	public static final String kConfigSAMLAttrMapAttr_Role = "role";

	/**
	 * These SAML file types are camelCase and lack the "_files" suffix used by the other file
	 * types.
	 */
	public static final String kConfigFileType_SAMLServiceProviderKey = "spKeys";
	public static final String kConfigFileType_SAMLServiceProviderCertificate = "spCertificates";
	public static final String kConfigFileType_SAMLIdentityProviderCertificate = "idpCertificates";
	public static final String kConfigFileType_SAMLMetadataFile = "metadataFiles";

	/**
	 * The notification category. Topics, subscribers and publishers each have a protocol type and
	 * an instance type.
	 */
	public static final String kConfigCategory_Notification = "notification";
	public static final String kConfigItemType_Topic = "topics";
	public static final String kConfigItemType_TopicRegistration = "topic_registrations";
	/**
	 * Singular, unlike the plural topic types above.
	 */
	public static final String kConfigItemType_SuccessTopic = "success_topic";
	public static final String kConfigItemType_FailureTopic = "failure_topic";
	public static final String kConfigItemType_SubscriberProtocol = "subscriber_protocols";
	public static final String kConfigItemType_Subscriber = "subscribers";
	public static final String kConfigItemType_PublisherProtocol = "publisher_protocols";
	public static final String kConfigItemType_Publisher = "publishers";

	/**
	 * The scheduling category holds one item type.
	 */
	public static final String kConfigCategory_Scheduling = "scheduling";
	public static final String kConfigItemType_Task = "tasks";

	/**
	 * The category value is singular and the item type is plural. The file info type and the
	 * directory file type sit beside them.
	 */
	public static final String kConfigCategory_SharedResource = "shared_resource";
	public static final String kConfigItemType_SharedResources = "shared_resources";
	public static final String kConfigItemType_SharedResourceFileInfo = "shared_resource_file_infos";
	public static final String kConfigFileType_SharedResourceDir = "shared_resource_dirs";

	/**
	 * The named connection category has one file type, one folder name, one item type and one
	 * owner attribute.
	 */
	public static final String kConfigCategory_NamedConnection = "named_connection";
	public static final String kConfigFileType_NamedConnections = "named_connection_files";
	/**
	 * A folder name, not a type. It is camelCase, unlike the snake_case types around it.
	 */
	public static final String kConfig_NamedConnectionFolder = "namedConnections";
	public static final String kConfigItemType_NamedConnection = "named_connections";
	/**
	 * Lowercase "ownerid", the same value as the automation and stream owner keys.
	 */
	public static final String kConfigNamedConnectionAttr_OwnerID = "ownerid";

	/**
	 * The favorite category holds one item type.
	 */
	public static final String kConfigCategory_Favorite = "favorite";
	public static final String kConfigItemType_RepoItem = "repository_items";

	/**
	 * The cleanup task item types are singular. The task value "del_expiredtoken_task" joins two
	 * words without an underscore, and the automation task value ends in "log_task" while its
	 * constant says Logs.
	 */
	public static final String kConfigCategory_Cleanup = "cleanup";
	public static final String kConfigItemType_DelJobTask = "del_job_task";
	public static final String kConfigItemType_DelExpiredTokenTask = "del_expiredtoken_task";
	public static final String kConfigItemType_DelFileTask = "del_file_task";
	public static final String kConfigItemType_DelSystemEventHistoryTask = "del_system_event_history_task";
	public static final String kConfigItemType_DelAutomationLogsTask = "del_automation_log_task";
	public static final String kConfigItemType_CleanupConfig = "cleanup_config";

	/**
	 * A plain item name, separate from the item type constants.
	 */
	public static final String kConfigItemName_Config = "config";

	/**
	 * Job router and engine assignment item types share the "job_router_tag" and
	 * "engine_assign_rule" prefixes; the property type ends in "_prop".
	 */
	public static final String kConfigCategory_Transformation = "transformation";
	public static final String kConfigItemType_JobRouterTag = "job_router_tag";
	public static final String kConfigItemType_JobRouterTagRepository = "job_router_tag_repository";
	public static final String kConfigItemType_JobRouterTagEngine = "job_router_tag_engine";
	public static final String kConfigItemType_JobRoutingRule = "job_routing_rule";
	public static final String kConfigItemType_EngineAssignRule = "engine_assign_rule";
	public static final String kConfigItemType_EngineAssignRuleQueue = "engine_assign_rule_queue";
	public static final String kConfigItemType_EngineAssignRuleProperty = "engine_assign_rule_prop";

	/**
	 * The project category has one item type, one child item type, one folder and one icon file
	 * type.
	 */
	public static final String kConfigCategory_Project = "project";
	public static final String kConfigItemType_Project = "projects";
	public static final String kConfigItemType_ProjectItem = "project_items";
	/**
	 * The same value, "projects", as kConfigItemType_Project and kConfigMetadataProjects.
	 */
	public static final String kConfig_ProjectFolder = "projects";
	public static final String kConfigFileType_ProjectIcon = "project_icons";

	/**
	 * From here on, single-item categories pair a snake_case type ending in "_item" with a
	 * camelCase item name.
	 */
	public static final String kConfigCategory_PasswordReset = "password_reset";
	public static final String kConfigItemType_PasswordReset = "password_reset_item";
	public static final String kConfigItemName_PasswordReset = "passwordReset";

	/**
	 * Same pattern: a type ending in "_item" paired with a camelCase item name.
	 */
	public static final String kConfigCategory_VersionControl = "version_control";
	public static final String kConfigItemType_VersionControl = "version_control_item";
	public static final String kConfigItemName_VersionControl = "versionControl";

	/**
	 * The automation category. Apart from "automations", its child types are short singular words
	 * such as "tag", "link" and "node".
	 */
	public static final String kConfigCategory_Automation = "automation";
	public static final String kConfigItemType_Automation = "automations";
	/**
	 * "tag", "link", "node", "port" and the like are generic values, distinct only when read under
	 * the automation category.
	 */
	public static final String kConfigItemType_AutomationTag = "tag";
	public static final String kConfigItemType_AutomationLink = "link";
	public static final String kConfigItemType_AutomationNode = "node";
	public static final String kConfigItemType_AutomationNodePort = "port";
	public static final String kConfigItemType_AutomationNodeParam = "param";
	public static final String kConfigItemType_AutomationNodeProp = "prop";
	public static final String kConfigItemType_AutomationPortEventKey = "event_key";
	public static final String kConfigItemType_AutomationGlobals = "globals";
	public static final String kConfigItemType_AutomationRetryPolicy = "retry_policy";
	public static final String kConfigItemType_AutomationManualKeys = "manual_key";

	/**
	 * Lowercase keys with no separators, unlike the camelCase keys elsewhere. The thumbnail key
	 * equals kConfigItemType_Thumbnail.
	 */
	public static final String kConfigItemAutomation_Name = "name";
	public static final String kConfigItemAutomation_DateCreated = "datecreated";
	public static final String kConfigItemAutomation_DateUpdated = "dateupdated";
	public static final String kConfigItemAutomation_IsEnabled = "isenabled";
	public static final String kConfigItemAutomation_OwnerID = "ownerid";
	public static final String kConfigItemAutomation_Thumbnail = "thumbnail";

	/**
	 * The two keys of a link item, holding the ids at either end of the link.
	 */
	public static final String kConfigItemAutomationLink_FromId = "fromid";
	public static final String kConfigItemAutomationLink_ToId = "toid";

	/**
	 * The node keys include plain "x" and "y" coordinates. "type" and "enabled" also occur in
	 * other groups.
	 */
	public static final String kConfigItemAutomationNode_Name = "name";
	public static final String kConfigItemAutomationNode_Desc = "desc";
	public static final String kConfigItemAutomationNode_Type = "type";
	public static final String kConfigItemAutomationNode_X = "x";
	public static final String kConfigItemAutomationNode_Y = "y";
	public static final String kConfigItemAutomationNode_Enabled = "enabled";

	/**
	 * A port item's only key is "name".
	 */
	public static final String kConfigItemAutomationNodePort_Name = "name";

	/**
	 * The two keys of a node parameter item: its value and its encrypted setting.
	 */
	public static final String kConfigItemAutomationNodeParam_Value = "value";
	public static final String kConfigItemAutomationNodeParam_Encrypted = "encrypted";

	/**
	 * Manual key attributes. The default value key is written lowercase with no separator.
	 */
	public static final String kConfigItemAutomationManualKey_Name = "name";
	public static final String kConfigItemAutomationManualKey_Prompt = "prompt";
	public static final String kConfigItemAutomationManualKey_Type = "type";
	public static final String kConfigItemAutomationManualKey_Required = "required";
	public static final String kConfigItemAutomationManualKey_DefaultValue = "defaultvalue";
	public static final String kConfigItemAutomationManualKey_Position = "position";
	/**
	 * The manual key item also has a "json" key.
	 */
	public static final String kConfigItemAutomationManualKey_Json = "json";

	/**
	 * The configuration properties category. Each item type below comes with a matching camelCase
	 * name constant.
	 */
	public static final String kConfigCategory_ConfigurationProperties = "configuration_properties";
	public static final String kConfigItemType_PasswordRules = "password_rules_item";
	public static final String kConfigItemName_PassRules = "passwordRules";

	public static final String kConfigItemType_PasswordExpirationConfig = "password_expiration_item";
	public static final String kConfigItemName_PasswordExpirationConfig = "passwordExpiration";

	public static final String kConfigItemType_SystemEmail = "system_email_item";
	public static final String kConfigItemName_SystemEmail = "systemEmail";

	public static final String kConfigItemType_EngineConfig = "engine_config_item";
	public static final String kConfigItemName_EngineConfig = "engineConfig";

	public static final String kConfigItemType_PasswordReuseCheckConfig = "password_reuse_check_item";
	public static final String kConfigItemName_PasswordReuseCheckConfig = "passwordReuseCheck";

	/**
	 * Both values include the word "configuration", unlike
	 * kConfigCategory_ConfigurationProperties.
	 */
	public static final String kConfigCategory_UserConfig = "user_configuration";
	public static final String kConfigItemType_UserConfig = "user_configurations";

	/**
	 * The system event category holds one item type.
	 */
	public static final String kConfigCategory_SystemEvent = "system_event";
	public static final String kConfigItemType_SystemEvent = "system_events";

	/**
	 * System event keys are all lowercase; "isenabled" matches kConfigItemAutomation_IsEnabled.
	 */
	public static final String kConfigItemSystemEventConfig_Name = "name";
	public static final String kConfigItemSystemEventConfig_Title = "title";
	public static final String kConfigItemSystemEventConfig_Description = "description";
	public static final String kConfigItemSystemEventConfig_IsEnabled = "isenabled";
	public static final String kConfigItemSystemEventConfig_IsSendEmail = "issendemail";
	public static final String kConfigItemSystemEventConfig_Topic = "topic";

	/**
	 * Server app types. The role, parameter and image values are reused unchanged by the app suite
	 * and automation app groups.
	 */
	public static final String kConfigCategory_ServerApp = "server_app";
	public static final String kConfigItemType_ServerApp = "server_apps";
	/**
	 * "authRoles" is also the value of the app suite and automation app role types.
	 */
	public static final String kConfigItemType_ServerAppAuthorizedRole = "authRoles";
	public static final String kConfigItemType_ServerAppParameter = "params";
	public static final String kConfigFileType_ServerAppIcon = "icons";
	public static final String kConfigFileType_ServerAppHeadingImage = "headingimage";
	public static final String kConfigFileType_ServerAppBannerImage = "bannerimage";
	public static final String kConfigFileType_ServerAppFooterImage = "footerimage";
	public static final String kConfigFileType_ServerAppFooterBannerImage = "footerbannerimage";

	/**
	 * The app suite has the same image file types as server apps, plus links and a link image.
	 */
	public static final String kConfigCategory_ServerAppSuite = "server_app_suite";
	public static final String kConfigItemType_ServerAppSuite = "server_app_suites";
	/**
	 * Equal in value to kConfigItemType_ServerAppAuthorizedRole, so the category is needed to tell
	 * them apart.
	 */
	public static final String kConfigItemType_ServerAppSuiteAuthorizedRole = "authRoles";
	public static final String kConfigItemType_ServerAppSuiteLinks = "links";
	public static final String kConfigFileType_ServerAppSuiteIcon = "icons";
	public static final String kConfigFileType_ServerAppSuiteHeadingImage = "headingimage";
	public static final String kConfigFileType_ServerAppSuiteBannerImage = "bannerimage";
	public static final String kConfigFileType_ServerAppSuiteFooterImage = "footerimage";
	public static final String kConfigFileType_ServerAppSuiteFooterBannerImage = "footerbannerimage";
	/**
	 * The only image file type that is unique to app suites.
	 */
	public static final String kConfigFileType_ServerAppSuiteLinkImage = "linkimage";

	/**
	 * Automation app types repeat the server app values exactly.
	 */
	public static final String kConfigCategory_ServerAutomationApp = "server_automation_app";
	public static final String kConfigItemType_ServerAutomationApp = "server_automation_apps";
	public static final String kConfigItemType_ServerAutomationAppAuthorizedRole = "authRoles";
	public static final String kConfigItemType_ServerAutomationAppParameter = "params";
	public static final String kConfigFileType_ServerAutomationAppIcon = "icons";
	public static final String kConfigFileType_ServerAutomationAppHeadingImage = "headingimage";
	public static final String kConfigFileType_ServerAutomationAppBannerImage = "bannerimage";
	public static final String kConfigFileType_ServerAutomationAppFooterImage = "footerimage";
	public static final String kConfigFileType_ServerAutomationAppFooterBannerImage = "footerbannerimage";

	/**
	 * The stream category holds one item type.
	 */
	public static final String kConfigCategory_Stream = "stream";
	public static final String kConfigItemType_Stream = "streams";

	/**
	 * Stream keys mix camelCase (tagName, transformationRequestXml) with lowercase "ownerid".
	 */
	public static final String kConfigItemStream_Name = "name";
	public static final String kConfigItemStream_Created = "created";
	public static final String kConfigItemStream_Updated = "updated";
	public static final String kConfigItemStream_Enabled = "enabled";
	public static final String kConfigItemStream_Description = "description";
	/**
	 * The transformation request key of a stream item.
	 */
	public static final String kConfigItemStream_TransformationRequestXml = "transformationRequestXml";
	public static final String kConfigItemStream_TagName = "tagName";
	public static final String kConfigItemStream_OwnerID = "ownerid";

	/**
	 * Metadata package keys in snake_case. Several equal item type values, such as "projects" and
	 * "workspaces".
	 */
	public static final String kConfigMetadataPackageName = "name";
	public static final String kConfigMetadataPackageUid = "uid";
	public static final String kConfigMetadataPackagePublisherUid = "publisher_uid";
	public static final String kConfigMetadataPackageDesc = "description";
	public static final String kConfigMetadataPackageVersion = "version";
	/**
	 * Two keys whose values hold the letters "fme" while their constant names do not.
	 */
	public static final String kConfigMetadataMinServerBuild = "minimum_fme_build";
	public static final String kConfigMetadataProjectApiVersion = "fsproject_version";
	/**
	 * Also a metadata key whose value holds "fme" in lowercase.
	 */
	public static final String kConfigMetadataServerEncMode = "fme_server_encryption_mode";
	public static final String kConfigMetadataProjectContents = "project_content";
	public static final String kConfigMetadataProjects = "projects";

	/**
	 * Repository content keys. Four of them have the same values as the matching item types.
	 */
	public static final String kConfigMetadataRepositories = "repositories";
	public static final String kConfigMetadataWorkspaces = "workspaces";
	public static final String kConfigMetadataCustomFormats = "custom_formats";
	public static final String kConfigMetadataCustomTransformers = "custom_transformers";
	public static final String kConfigMetadataTemplates = "templates";

	/**
	 * Differs from kConfigItemType_Task, which is just "tasks".
	 */
	public static final String kConfigMetadataScheduleTasks = "schedule_tasks";

	public static final String kConfigMetadataTopics = "topics";
	public static final String kConfigMetadataPublications = "publications";
	public static final String kConfigMetadataSubscriptions = "subscriptions";

	/**
	 * Connection and resource keys. "connections" is shorter than kConfigItemType_NamedConnection.
	 */
	public static final String kConfigMetadataResourceConnections = "resource_connections";
	public static final String kConfigMetadataResourceFolders = "resource_folders";
	public static final String kConfigMetadataConnections = "connections";

	/**
	 * "tokens" differs from kConfigItemType_UserToken, while "users" and "roles" match their item
	 * types.
	 */
	public static final String kConfigMetadataCleanupTasks = "cleanup_tasks";
	public static final String kConfigMetadataUsers = "users";
	public static final String kConfigMetadataTokens = "tokens";
	public static final String kConfigMetadataRoles = "roles";

	/**
	 * Equal in value to kConfigItemType_Automation.
	 */
	public static final String kConfigMetadataAutomations = "automations";

	/**
	 * App keys are run together with no separator, unlike the snake_case app item types.
	 */
	public static final String kConfigMetadataApps = "apps";
	public static final String kConfigMetadataAppSuites = "appsuites";
	public static final String kConfigMetadataAutomationApps = "automationapps";
	/**
	 * Equal in value to kConfigItemType_Stream, the last key in this interface.
	 */
	public static final String kConfigMetadataStreams = "streams";

}
