/*
 * Holds the security package's fixed values as constants of one interface: a salt and password
 * version, two configuration key names, lowercase resource-type keys, PascalCase category names,
 * and uppercase permission names. The interface declares no methods, so classes reach these values
 * by name or by implementing it. Every field is implicitly public, static and final, and each
 * String is a compile-time constant that Java copies into any class reading it, so a changed value
 * takes effect only in classes recompiled against it.
 */
package COM.elrolix.fmeserver.security;

/**
 * An implementing class inherits every constant below and can use it unqualified; the explicit
 * static final modifiers add nothing to what interface fields already have.
 */
public interface IFMESecurityConstants {
   /**
    * Salt string and password version number, both fixed at compile time; the version here is the
    * integer 2.
    */
   static final String kFMESalt = "REPLACE_WITH_SALT";
   static final int kFMEPasswordVersion = 2;

   /**
    * These hold only the key names SECURITY_HOME and SECURITY_DEBUG; no value for either key is
    * defined in this interface.
    */
   static final String kConfigSecurityHome = "SECURITY_HOME";
   static final String kConfigSecurityDebug = "SECURITY_DEBUG";

   /**
    * Resource-type keys are lowercase with no separator, so multi-word types run together, e.g.
    * kKeyResourceServerAutomationApp is "serverautomationapp". They differ in case and number from
    * the category names below ("repository" versus "Repositories"), so an exact string match
    * against one never hits the other.
    */
   static final String kKeyResourceClient = "client";
   static final String kKeyResourceCategory = "category";
   static final String kKeyResourceRepository = "repository";
   static final String kKeyResourceTopic = "topic";
   static final String kKeyResourcePublication = "publication";
   static final String kKeyResourceSubscription = "subscription";
   static final String kKeyResourceService = "service";
   static final String kKeyResourceUser = "user";
   static final String kKeyResourceSharedResource = "sharedresource";
   static final String kKeyResourceNamedConnection = "namedconnection";
   static final String kKeyResourceProject = "project";
   static final String kKeyResourceSchedule = "schedule";
   static final String kKeyResourcePermissionName = "permissionname";
   static final String kKeyResourcePermissionType = "permissiontype";
   static final String kKeyResourceCategoryName = "categoryname";
   static final String kKeyResourceResourceName = "resourcename";
   static final String kKeyResourceAutomation = "automation";
   static final String kKeyResourceServerApp = "serverapp";
   static final String kKeyResourceServerARApp = "serverarapp";
   static final String kKeyResourceServerAppSuite = "serverappsuite";
   static final String kKeyResourceServerAutomationApp = "serverautomationapp";
   static final String kKeyResourceStream = "stream";
   static final String kKeyResourceDeploymentParameter = "deploymentparameter";

   /**
    * Category names in PascalCase, mostly plural, e.g. "SharedResources". Several categories, such
    * as Jobs, Engines, Metrics and Cleanup, have no matching resource key above.
    */
   static final String kCategoryRepositories = "Repositories";
   static final String kCategoryServices = "Services";
   static final String kCategoryTopics = "Topics";
   static final String kCategorySubscriptions = "Subscriptions";
   static final String kCategoryPublications = "Publications";
   static final String kCategoryJobs = "Jobs";
   static final String kCategorySchedules = "Schedules";
   static final String kCategorySecurity = "Security";
   static final String kCategorySharedResources = "SharedResources";
   static final String kCategoryNamedConnections = "NamedConnections";
   static final String kCategoryCleanup = "Cleanup";
   static final String kCategoryProjects = "Projects";
   static final String kCategoryEngines = "Engines";
   static final String kCategoryMetrics = "Metrics";
   static final String kCategoryVersionControl = "VersionControl";
   static final String kCategoryAutomations = "Automations";
   static final String kCategorySystemEvents = "SystemEvents";
   static final String kCategoryServerApps = "ServerApps";
   static final String kCategoryServerARApps = "ServerARApps";
   static final String kCategoryServerAppSuites = "ServerAppSuites";
   static final String kCategoryServerAutomationApps = "ServerAutomationApps";
   static final String kCategoryBroadcastMessages = "BroadcastMessages";
   static final String kCategoryClientLicensing = "ClientLicensing";
   static final String kCategoryStreams = "Streams";
   static final String kCategorySecurityConfig = "SecurityConfig";
   static final String kCategoryNetworkConfig = "NetworkConfig";
   static final String kCategoryConfigurationControl = "ConfigurationControl";
   static final String kCategoryDeploymentParameters = "DeploymentParameters";
   static final String kCategoryPackages = "Packages";
   static final String kCategoryDataVirtualization = "DataVirtualization";

   // category permissions
   static final String adminSecurityCategoryPermission = "ADMIN_SECURITY";
   /**
    * Category permissions take the shape PREFIX_CATEGORY with ACCESS, CREATE or ADMIN as prefix
    * and the category in uppercase without separators, e.g. ADMIN_SECURITYCONFIG for
    * SecurityConfig. The category part does not always match the category constant:
    * createGalleryAppsCategoryPermission holds CREATE_APP_SUITES and
    * createARAppsCategoryPermission holds CREATE_APP_AR.
    */
   static final String adminSecurityConfigCategoryPermission = "ADMIN_SECURITYCONFIG";
   static final String adminNetworkConfigCategoryPermission = "ADMIN_NETWORKCONFIG";
   static final String adminJobsCategoryPermission = "ADMIN_JOBS";
   static final String adminEnginesCategoryPermission = "ADMIN_ENGINES";
   static final String adminCleanupTaskCategoryPermission = "ADMIN_CLEANUP";
   static final String accessSharedResourcesCategoryPermission = "ACCESS_SHAREDRESOURCES";
   static final String createSharedResourcesCategoryPermission = "CREATE_SHAREDRESOURCES";
   static final String accessJobsCategoryPermission = "ACCESS_JOBS";
   static final String accessStreamsCategoryPermission = "ACCESS_STREAMS";
   static final String createStreamsCategoryPermission = "CREATE_STREAMS";
   static final String adminConfigControlCategoryPermission = "ADMIN_CONFIGCONTROL";
   static final String adminBroadcastMessagesCategoryPermission = "ADMIN_BROADCASTMESSAGES";
   static final String accessClientLicensingCategoryPermission = "ACCESS_CLIENTLICENSING";
   static final String adminClientLicensingCategoryPermission = "ADMIN_CLIENTLICENSING";
   static final String accessMetricsCategoryPermission = "ACCESS_METRICS";
   static final String createRepositoriesCategoryPermission = "CREATE_REPOSITORIES";
   static final String adminSystemEventCategoryPermission = "ADMIN_SYSTEMEVENTS";
   static final String adminServicesCategoryPermission = "ADMIN_SERVICES";
   static final String createAppsCategoryPermission = "CREATE_APPS";
   static final String createARAppsCategoryPermission = "CREATE_APP_AR";
   static final String createSchedulesCategoryPermission = "CREATE_SCHEDULES";
   static final String accessSchedulesCategoryPermission = "ACCESS_SCHEDULES";
   static final String createGalleryAppsCategoryPermission = "CREATE_APP_SUITES";
   /**
    * These four lack Category in their constant names yet carry the same ACCESS_ and CREATE_ value
    * shape as the category permissions around them.
    */
   static final String accessTopicsPermission = "ACCESS_TOPICS";
   static final String createTopicsPermission = "CREATE_TOPICS";
   static final String accessSubscriptionsPermission = "ACCESS_SUBSCRIPTIONS";
   static final String createSubscriptionsPermission = "CREATE_SUBSCRIPTIONS";

   /**
    * Subscription resource permissions reverse the order to RESOURCE_ACTION with the singular word
    * first, giving SUBSCRIPTION_READ, SUBSCRIPTION_WRITE and SUBSCRIPTION_REMOVE.
    */
   static final String subscriptionsReadResourcePermission = "SUBSCRIPTION_READ";
   static final String subscriptionsWriteResourcePermission = "SUBSCRIPTION_WRITE";
   static final String subscriptionsRemoveResourcePermission = "SUBSCRIPTION_REMOVE";
   
   /**
    * Automation-app category permissions put APP_ before the category word, as in
    * ACCESS_APP_AUTOMATIONS, matching CREATE_APP_AR and CREATE_APP_SUITES above.
    */
   static final String accessAutomationsCategoryPermission = "ACCESS_AUTOMATIONS";
   static final String createAutomationsCategoryPermission = "CREATE_AUTOMATIONS";
   static final String accessAutomationAppsCategoryPermission = "ACCESS_APP_AUTOMATIONS";
   static final String createAutomationAppsCategoryPermission = "CREATE_APP_AUTOMATIONS";
   static final String accessDeploymentParametersCategoryPermission = "ACCESS_DEPLOYMENT_PARAMETERS";
   static final String createDeploymentParametersCategoryPermission = "CREATE_DEPLOYMENT_PARAMETERS";

   /**
    * Named connections are the only category here with all three prefixes, ACCESS, CREATE and
    * ADMIN.
    */
   static final String accessNamedConnectionCategoryPermission = "ACCESS_NAMEDCONNECTIONS";
   static final String createNamedConnectionCategoryPermission = "CREATE_NAMEDCONNECTIONS";
   static final String adminNamedConnectionCategoryPermission = "ADMIN_NAMEDCONNECTIONS";

   static final String createPublicationsCategoryPermission = "CREATE_PUBLICATIONS";

   // projects
   static final String accessProjectsCategoryPermission = "ACCESS_PROJECTS";
   static final String createProjectsCategoryPermission = "CREATE_PROJECTS";

   // remote engine execution
   static final String executeRemoteEnginesPermission = "EXECUTE_REMOTEENGINES";

   // Data virtualization api
   static final String createDataVirtualizationApiCategoryPermission = "CREATE_DATA_VIRTUALIZATION_APIS";
   static final String accessDataVirtualizationApiCategoryPermission = "ACCESS_DATA_VIRTUALIZATION_APIS";

   // version control
   static final String accessVersionControlCategoryPermission = "ACCESS_VERSIONCONTROL";
   static final String adminVersionControlCategoryPermission = "ADMIN_VERSIONCONTROL";

   // resource  permission name
   static final String repositoryExecuteResourcePermission = "REPOSITORY_EXECUTE";

   // shared resource permissions
   static final String sharedResourceReadPermission = "SHAREDRESOURCE_READ";
   /**
    * Shared-resource permissions are five separate strings, with read and download, and write and
    * upload, each kept apart.
    */
   static final String sharedResourceDownloadPermission = "SHAREDRESOURCE_DOWNLOAD";
   static final String sharedResourceWritePermission = "SHAREDRESOURCE_WRITE";
   static final String sharedResourceUploadPermission = "SHAREDRESOURCE_UPLOAD";
   static final String sharedResourceDeletePermission = "SHAREDRESOURCE_DELETE";

   // stream permissions
   static final String streamsReadResourcePermission = "STREAMS_READ";
   static final String streamsWriteResourcePermission = "STREAMS_WRITE";
   
   // repository permissions
   static final String repositoryReadResourcePermission = "REPOSITORY_READ";
   /**
    * The remove constant holds REPOSITORY_DELETE, and REPOSITORY_EXECUTE sits apart above under
    * its own comment; any lookup must use these exact values, not the constant names.
    */
   static final String repositoryWriteResourcePermission = "REPOSITORY_WRITE";
   static final String repositoryDownloadResourcePermission = "REPOSITORY_DOWNLOAD";
   static final String repositoryRemoveResourcePermission = "REPOSITORY_DELETE";
   
   // automation permissions
   static final String automationsReadResourcePermission = "AUTOMATIONS_READ";
   /**
    * Three distinct execute strings exist for automations: EXECUTE, EXECUTEAPP and EXECUTEWEBHOOK.
    */
   static final String automationsWriteResourcePermission = "AUTOMATIONS_WRITE";
   static final String automationsExecuteResourcePermission = "AUTOMATIONS_EXECUTE";
   static final String automationsExecuteAppResourcePermission = "AUTOMATIONS_EXECUTEAPP";
   static final String automationsExecuteWebhookResourcePermission = "AUTOMATIONS_EXECUTEWEBHOOK";

   // automation app permissions
   static final String automationAppsReadResourcePermission = "APP_AUTOMATIONS_READ";
   /**
    * The app-type groups below share RUN, READ and WRITE triples, but word order differs by type:
    * APPS_RUN, APP_AR_RUN, APP_SUITES_RUN and APP_AUTOMATIONS_RUN.
    */
   static final String automationAppsWriteResourcePermission = "APP_AUTOMATIONS_WRITE";
   static final String automationAppsRunPermission = "APP_AUTOMATIONS_RUN";

   // service permissions
   static final String servicesAllPermission = "SERVER_ALL";

   // app permissions
   static final String appsRunPermission = "APPS_RUN";
   static final String appsReadPermission = "APPS_READ";
   static final String appsWritePermission = "APPS_WRITE";

   // AR app permissions
   static final String arAppsRunPermission = "APP_AR_RUN";
   static final String arAppsReadPermission = "APP_AR_READ";
   static final String arAppsWritePermission = "APP_AR_WRITE";

   // app suite permissions
   static final String galleryAppsRunPermission = "APP_SUITES_RUN";
   static final String galleryAppsReadPermission = "APP_SUITES_READ";
   static final String galleryAppsWritePermission = "APP_SUITES_WRITE";

   // schedule permissions
   static final String schedulesAllPermission = "SCHEDULES_ALL";

   // topic permissions
   static final String topicReadPermission = "TOPIC_READ";
   /**
    * The delete constant holds TOPIC_REMOVE, and TOPIC_PUBLISH has no counterpart in any other
    * resource group.
    */
   static final String topicWritePermission = "TOPIC_WRITE";
   static final String topicDeletePermission = "TOPIC_REMOVE";
   static final String topicPublishPermission = "TOPIC_PUBLISH";

   // parameter permissions
   static final String deploymentParameterReadPermission = "DEPLOYMENT_PARAMETER_READ";
   /**
    * Deployment parameters use DELETE where subscriptions and publications use REMOVE.
    */
   static final String deploymentParameterWritePermission = "DEPLOYMENT_PARAMETER_WRITE";
   static final String deploymentParameterDeletePermission = "DEPLOYMENT_PARAMETER_DELETE";

   // project permissions
   static final String projectsReadPermission = "PROJECTS_READ";
   /**
    * projectDeleteResourcePermission is named unlike its neighbours, but its value keeps the
    * PROJECTS_ prefix.
    */
   static final String projectsWritePermission = "PROJECTS_WRITE";
   static final String projectDeleteResourcePermission = "PROJECTS_DELETE";
   
   // Package permissions
   static final String packageUploadPermission = "UPLOAD_PACKAGES";
   /**
    * UPLOAD_PACKAGES puts the action first, like the category permissions, unlike the
    * RESOURCE_ACTION values around it.
    */
   static final String accessPackagesCategoryPermission = "ACCESS_PACKAGES";

   // publication permissions
   static final String publicationReadPermission = "PUBLICATION_READ";
   /**
    * Publications have a CREATE category permission, CREATE_PUBLICATIONS, but no ACCESS one.
    */
   static final String publicationWritePermission = "PUBLICATION_WRITE";
   static final String publicationRemovePermission = "PUBLICATION_REMOVE";

   /**
    * Services, schedules and named connections each have a single _ALL string instead of separate
    * actions; servicesAllPermission holds SERVER_ALL, not SERVICES_ALL.
    */
   static final String namedConnectionsAllPermission = "NAMEDCONNECTIONS_ALL";

   // data virtualization api permissions
   static final String dataVirtualizationApiReadPermission = "DATA_VIRTUALIZATION_API_READ";
   static final String dataVirtualizationApiWritePermission = "DATA_VIRTUALIZATION_API_WRITE";
   /**
    * ADMIN_DATA_COLLECTION has the ADMIN_ category shape, yet no category constant above names
    * data collection.
    */
   static final String adminDataCollectionCategoryPermission = "ADMIN_DATA_COLLECTION";
}
