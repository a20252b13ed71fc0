/*
 * Holds the shared string keys that the configuration migration code uses to name categories, item
 * types, file types and attributes in a migration package. Keys are grouped by area: repository,
 * service, security and LDAP, notification, scheduling, shared resources, named connections,
 * favorites, cleanup, transformation and projects. It also holds a path separator, a compiled
 * regex for splitting file paths, and a timestamp format. Everything here is fixed, so code that
 * reads and code that writes a package agree only as long as both use these same values.
 */
package COM.elrolix.fmeserver.configuration.migration;

import java.util.regex.Pattern;

/**
 * Fields of an interface are implicitly public static final, so any implementing class can use
 * these names without qualifying them.
 */
public interface IFMEConfigurationMigrationConstants {

	/**
	 * Separator between the segments of a configuration item URI, such as category, then item
	 * type, then item name.
	 */
	String kConfigItemURISplit 							= "/"; 
	/**
	 * Group 1 lazily takes the leading part of the path and group 2 takes the last two segments,
	 * ignoring one trailing slash. For "a/b/c/d", group 1 is "a/b/" and group 2 is "c/d". For
	 * "a/b/c/", group 1 is "a/" and group 2 is "b/c". For "x", which has no slash, group 2 does
	 * not match and group 1 is "x".
	 */
	Pattern kFileRegex = Pattern.compile("(.*?)([^\\/]+\\/[^\\/]+)?/?$");
	
	String kConfigItemType_Category          			= "categories";
	/**
	 * Date-time pattern with a 24-hour clock (HH) and millisecond precision (SSS).
	 */
	String kMigrationDateFormat							= "yyyy-MM-dd HH:mm:ss.SSS"; 
	
	/**
	 * Category keys are singular, while item type keys are plural. For example, category
	 * "repository" groups item type "repositories".
	 */
	String kConfigCategory_Repository        			= "repository";

	String kConfigItemType_Template          			= "templates";
	String kConfigItemType_Workspace         			= "workspaces";
	String kConfigItemType_CustomFormat      			= "custom_formats";
	String kConfigItemType_CustomTransformer 			= "custom_transformers";
	String kConfigItemType_Repository        			= "repositories"; 
	String kConfigItemType_ItemServiceRegistration  	= "item_service_registrations";
	
	/**
	 * File type keys all end in "_files", which sets them apart from the item type keys they sit
	 * beside.
	 */
	String kConfigFileType_WorkspaceFile              	= "workspace_files";
	String kConfigFileType_CustomFormatFile           	= "custom_format_files";
	String kConfigFileType_CustomTransformerFile      	= "custom_transformer_files";
	String kConfigFileType_ResourceFile               	= "resource_files";
	String kConfigFileType_TemplateFile               	= "template_files";


	String kConfigCategory_Service            			= "service";
	String kConfigItemType_Service                    	= "services";

	String kConfigCategory_Security           			= "security";
	
	String kConfigItemType_Role            				= "roles";
	String kConfigItemType_User                       	= "users";
	String kConfigItemType_UserRoleRegistration  		= "user_role_registrations";
	String kConfigItemType_UserToken                 	= "user_tokens";
	
	String kConfigItemType_AppResourceCategory        	= "app_resource_categories";
	String kConfigItemType_AppResource                	= "app_resources";
	String kConfigItemType_RolePermission      			= "role_permissions";
	
	// Permissions
	String kConfigItemType_Permission      				= "permissions";
	String kConfigItemType_CategoryPermission      		= "category_permissions";
	String kConfigItemType_ResourcePermission      		= "resource_permissions";
	
	// LDAP
	
	String kConfigItemType_LdapServer              		= "ldap_servers";
	String kConfigItemType_LdapServerSearchBase  		= "ldap_server_search_bases";
	String kConfigItemType_LdapServerProperty     		= "ldap_server_properties";
	String kConfigItemType_LdapServerLinkedRole    		= "ldap_server_linked_roles";
	String kConfigItemType_LdapServerLinkedUser			= "ldap_server_linked_users";
	/**
	 * Attribute keys use camelCase, unlike the snake_case item type keys above them.
	 */
	String kConfigLdapServerAttr_Host                 	= "host";
	String kConfigLdapServerAttr_Port                 	= "port";
	String kConfigLdapServerAttr_Encryption           	= "encryption";
	String kConfigLdapServerAttr_Authentication       	= "authentication";
	String kConfigLdapServerAttr_User                 	= "user";
	String kConfigLdapServerAttr_Password             	= "password";
	String kConfigLdapServerAttr_SyncEnabled          	= "syncEnabled";
	String kConfigLdapServerAttr_SyncSeconds          	= "syncSeconds";  
	String kConfigLdapServerAttr_SearchBase           	= "searchBase";
	String kConfigLdapServerAttr_PropertyName         	= "propertyName";
	String kConfigLdapServerAttr_PropertyValue        	= "propertyValue";
	String kConfigLdapServerAttr_LdapServer           	= "ldapServer";
	String kConfigLdapServerAttr_LdapRole             	= "ldapRole";
	String kConfigLdapServerAttr_LdapUser           	= "ldapUser";
	/**
	 * The constant name says LinkUserAuthID, but the stored key is "ldapUserAuthID".
	 */
	String kConfigLdapServerAttr_LinkUserAuthID			= "ldapUserAuthID";

	/**
	 * These values are capitalised. "Repositories" and "Services" differ only in case from the
	 * item type keys "repositories" and "services", so a case-sensitive comparison treats them as
	 * different keys.
	 */
	String kConfigSecurityCategory_Repositories   		= "Repositories";
	String kConfigSecurityCategory_Schedules      		= "Schedules";
	String kConfigSecurityCategory_Services       		= "Services";
	String kConfigSecurityCategory_Topics         		= "Topics";
	String kConfigSecurityCategory_Publications   		= "Publications";
	String kConfigSecurityCategory_Subscriptions  		= "Subscriptions";
	String kConfigSecurityCategory_SharedResources  	= "SharedResources";
	String kConfigSecurityCategory_NamedConnections  	= "NamedConnections";
	String kConfigSecurityCategory_Projects  			= "Projects";
	
	// Notification
	String kConfigCategory_Notification				= "notification";
	
	String kConfigItemType_Topic              			= "topics";

	String kConfigItemType_TopicRegistration  			= "topic_registrations";
	/**
	 * These two keys are singular, unlike most item type keys.
	 */
	String kConfigItemType_SuccessTopic       			= "success_topic";
	String kConfigItemType_FailureTopic       			= "failure_topic";
	
	String kConfigItemType_SubscriberProtocol 			= "subscriber_protocols";
	String kConfigItemType_Subscriber         			= "subscribers";
	String kConfigFileType_SubscriptionFile          	= "subscription_files";
	String kConfigItemType_PublisherProtocol 			= "publisher_protocols";
	String kConfigItemType_Publisher          			= "publishers";
	
	// Scheduling
	String kConfigCategory_Scheduling 					= "scheduling";
	String kConfigItemType_TaskCategory					= "task_categories";
	String kConfigItemType_Task							= "tasks";
	
	// Shared resources
	String kConfigCategory_SharedResource				= "shared_resource";
	String kConfigItemType_SharedResources				= "shared_resources";
	String kConfigItemType_SharedResourceFileInfo   	= "shared_resource_file_infos";
	String kConfigFileType_SharedResourceFile           = "shared_resource_files";
	
	// Named connections
	String kConfigCategory_NamedConnection				= "named_connection";
	String kConfigFileType_NamedConnections		        = "named_connection_files";
	/**
	 * A camelCase folder name, distinct from the snake_case file type and item type keys for named
	 * connections.
	 */
	String kConfig_NamedConnectionFolder				= "namedConnections";
	String kConfigItemType_NamedConnection				= "named_connections";
	String kConfigNamedConnectionAttr_Owner          	= "owner";
	
	// Favorites
	String kConfigCategory_Favorite 					= "favorite";
	String kConfigItemType_RepoItem 					= "repository_items";
	
	// Cleanup
	String kConfigCategory_Cleanup 						= "cleanup";
	String kConfigItemType_DelJobTask					= "del_job_task";
	String kConfigItemType_DelFileTask					= "del_file_task";
	String kConfigItemType_CleanupConfig 				= "cleanup_config";
	/**
	 * An item name rather than a type. Its value is the single name "config".
	 */
	String kConfigItemName_Config 						= "config"; 
	
	// Transformation
	String kConfigCategory_Transformation               = "transformation";
	/**
	 * The three job router tag keys share the "job_router_tag" stem, so any prefix test on that
	 * stem would match all three.
	 */
	String kConfigItemType_JobRouterTag          		= "job_router_tag";
	String kConfigItemType_JobRouterTagRepository       = "job_router_tag_repository";
	String kConfigItemType_JobRouterTagEngine 			= "job_router_tag_engine";
	
	// Projects
	String kConfigCategory_Project						= "project";
	String kConfigItemType_Project 						= "projects";
	String kConfigItemType_ProjectItem             		= "project_items";
	
}
