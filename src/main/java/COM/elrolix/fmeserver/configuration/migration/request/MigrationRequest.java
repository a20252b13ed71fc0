/*
 * Builds the state that one configuration migration task works from. The constructor copies
 * configuration properties, the resource bundle, the build number and the manager references out
 * of a MigrationRequestResource. It then takes the caller's identity from the credential, and
 * builds and opens a message logger for this task. All of these fields are final and set only in
 * the constructor, so they keep their values for the life of the request. The logger is created
 * last because it depends on configProperties_, which must already be assigned when it is built
 * and opened.
 */
package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.AzureSecurityManager;
import COM.elrolix.fmeserver.CleanupScheduler;
import COM.elrolix.fmeserver.FMEServerConfiguration;
import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.ICleanupManager;
import COM.elrolix.fmeserver.IFMEServerConfigurationConstants;
import COM.elrolix.fmeserver.IJobRouterManager;
import COM.elrolix.fmeserver.INotificationManager;
import COM.elrolix.fmeserver.IPasswordResetManager;
import COM.elrolix.fmeserver.IRelayManager;
import COM.elrolix.fmeserver.IRepositoryConstants;
import COM.elrolix.fmeserver.IRepositoryManager;
import COM.elrolix.fmeserver.ISecurityManager;
import COM.elrolix.fmeserver.ISharedResourceFileSystemManager;
import COM.elrolix.fmeserver.ISharedResourceManager;
import COM.elrolix.fmeserver.IVersionControlManager;
import COM.elrolix.fmeserver.LdapSecurityManager;
import COM.elrolix.fmeserver.SAMLSecurityManager;
import COM.elrolix.fmeserver.activeperiods.IActivePeriodManager;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.api.notification.IFMENotificationConstants;
import COM.elrolix.fmeserver.apps.IServerAppsManager;
import COM.elrolix.fmeserver.automation.AutomationManager;
import COM.elrolix.fmeserver.configuration.IConfigurationManager;
import COM.elrolix.fmeserver.configuration.migration.ConfigurationItemBuilder;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationMigrationConstants;
import COM.elrolix.fmeserver.configuration.migration.IMigrationConstants;
import COM.elrolix.fmeserver.configuration.migration.MigrationFileSystem;
import COM.elrolix.fmeserver.configuration.migration.upgrade.ConfigurationUpgradeManager;
import COM.elrolix.fmeserver.configuration.usagedata.UsageStatisticsManager;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationManager;
import COM.elrolix.fmeserver.deploymentparameters.IDeploymentParameterManager;
import COM.elrolix.fmeserver.encryption.EncryptionKeyManager;
import COM.elrolix.fmeserver.events.ISystemEventManager;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.namedconnection.INamedConnectionManager;
import COM.elrolix.fmeserver.packages.IPackageManager;
import COM.elrolix.fmeserver.passwordRule.IPasswordRuleManager;
import COM.elrolix.fmeserver.project.IProjectManager;
import COM.elrolix.fmeserver.remoteengineclient.MigrationRemoteEngineClientManager;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.fmeserver.schedule.IScheduleManager;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.streams.IStreamManager;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.FMEResourceUtil;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.nio.file.Paths;
import java.util.Properties;

/**
 * Base state for one migration task. Every manager is copied once from the shared resources into
 * final fields. Constants from the implemented interfaces can be used without qualification.
 */
public class MigrationRequest implements IFMEConfigurationConstants,
                                         IFMEServerMessageConstants,
                                         IFMEServerInternalConstants,
                                         IMigrationConstants,
                                         IFMEConfigurationMigrationConstants,
                                         IUtilityConstants,
                                         IRepositoryConstants,
                                         IFMENotificationConstants,
                                         IFMEServerConfigurationConstants {
    /**
     * Set once from resources.buildNumber, and nothing in this class reads it afterwards, so its
     * only readers are subclasses or other code in this package.
     */
    final String buildNumber_;
    //
    // Resources
    //
    final MigrationRequestResource resources_;
    /**
     * Protected, unlike most fields here, so subclasses in other packages can log through it; it
     * is the last field the constructor assigns, because building it needs configProperties_.
     */
    protected final MessageLogger logger_;
    /**
     * Taken from resources.migFileSys rather than created here, so requests built from the same
     * resource object share this instance.
     */
    final MigrationFileSystem migFileSys_;
    /**
     * Created per request, not taken from the shared resources.
     */
    final ConfigurationItemBuilder migBuilder_ = new ConfigurationItemBuilder();
    /**
     * Protected like logger_; assigned from resources.resourceBundle and not changed afterwards.
     */
    protected final IFMEResourceBundle resBundle_;
    /**
     * The constructor reads these keys from it to build and open the log: RESOURCE_PATH,
     * LOCALE_CONFIG_PATH, LOGS_HOME and MIGRATION_TASK_LOG_FILE_NAME_PREFIX, and it is also passed
     * whole to FMEServerConfiguration.logConfigPath.
     */
    final Properties configProperties_;
    /**
     * Holds the requesting user's identity as returned by the credential, or null when no
     * credential was given.
     */
    final IFMEIdentity identity_;
    /**
     * Copied from the resource like the managers below, even though it is declared above their
     * block; the credential plays no part in choosing it.
     */
    final IFMEAuthorizationProvider authorizationProvider_;
    //
    // Managers taken from the resource
    //
    final INotificationManager notificationManager_;
    final IRelayManager relayManager_;
    final IScheduleManager scheduleManager_;
    final FMEStandbyScheduler scheduler_;
    /**
     * Among the managers, only this one, repositoryManager_ and projectManager_ are protected; the
     * others are package-private and so reachable only from this package.
     */
    protected final ISecurityManager securityManager_;
    final LdapSecurityManager ldapSecurityManager_;
    final AzureSecurityManager azureSecurityManager_;
    final SAMLSecurityManager samlSecurityManager_;
    protected final IRepositoryManager repositoryManager_;
    final ISharedResourceManager sharedResourceManager_;
    final ISharedResourceFileSystemManager sharedResourceFileSystemManager_;
    final INamedConnectionManager namedConnectionManager_;
    final ICleanupManager cleanupManager_;
    final CleanupScheduler cuScheduler_;
    final IJobRouterManager jobRouterManager_;
    protected final IProjectManager projectManager_;
    final ConfigurationUpgradeManager upgradeManager_;
    final IPasswordResetManager passwordResetManager_;
    final IVersionControlManager versionControlManager_;
    final AutomationManager automationManager_;
    final IConfigurationManager configurationManager_;
    final ISystemEventManager systemEventManager_;
    final IPasswordRuleManager passwordRuleManager_;
    final IServerAppsManager serverAppsManager_;
    final IStreamManager streamManager_;
    final EncryptionKeyManager encryptionKeyManager_;
    final IActivePeriodManager activePeriodManager_;
    final IPackageManager packageManager_;
    final IDeploymentParameterManager deploymentParameterManager_;
    final DataVirtualizationManager dataVirtualizationManager_;
    final MigrationRemoteEngineClientManager remoteEngineClientManager_;
    final UsageStatisticsManager usageStatisticsManager_;

    /**
     * The task ID is used here only to name this request's log file.
     */
    MigrationRequest(long     migrationTaskID,
                     FMEServerRequestCredential credential,
                     MigrationRequestResource resources) {
        // Storing the reference cannot fail, but the next line dereferences resources, so a null
        // resources throws NullPointerException before any logger exists.
        resources_               = resources;
        migFileSys_              = resources.migFileSys;
        resBundle_               = resources.resourceBundle;
        buildNumber_             = resources.buildNumber;
        configProperties_        = resources.configProperties;
        notificationManager_     = resources.notificationManager;
        relayManager_            = resources.relayManager;
        scheduleManager_         = resources.scheduleManager;
        scheduler_               = resources.scheduler;
        securityManager_         = resources.securityManager;
        ldapSecurityManager_     = resources.ldapSecurityManager;
        azureSecurityManager_    = resources.azureSecurityManager;
        samlSecurityManager_      = resources.samlSecurityManager;
        repositoryManager_       = resources.repositoryManager;
        sharedResourceManager_   = resources.sharedResourceManager;
        sharedResourceFileSystemManager_ = resources.sharedResourceFileSystemManager;
        upgradeManager_          = resources.upgradeManager;
        namedConnectionManager_  = resources.namedConnectionManager;
        cleanupManager_          = resources.cleanupManager;
        cuScheduler_             = resources.cuScheduler;
        jobRouterManager_        = resources.jobRouterManager;
        projectManager_          = resources.projectManager;
        passwordResetManager_    = resources.passwordResetManager;
        versionControlManager_   = resources.versionControlManager;
        automationManager_       = resources.automationManager;
        configurationManager_    = resources.configurationManager;
        systemEventManager_      = resources.systemEventManager;
        passwordRuleManager_     = resources.passwordRuleManager;
        serverAppsManager_       = resources.serverAppsManager;
        streamManager_           = resources.streamManager;
        activePeriodManager_     = resources.activePeriodManager;
        packageManager_          = resources.packageManager;
        deploymentParameterManager_ = resources.deploymentParameterManager;
        dataVirtualizationManager_  = resources.dataVirtualizationManager;
        remoteEngineClientManager_  = resources.remoteEngineClientManager;
        usageStatisticsManager_  = resources.usageStatisticsManager;
        // Like every assignment above it, this only copies a reference from the resource, so none
        // of these assignments depends on another and their order can change freely.
        authorizationProvider_   = resources.authorizationProvider;
        // A null credential leaves identity_ null, so anything reading it must allow for that.
        if (credential != null) {
            // getIdentity is called once, here, and its result is stored as is; later changes to
            // the credential object are not seen through identity_.
            identity_ = credential.getIdentity();
        } else {
            identity_ = null;
        }
        // Assigned after the identity check, but it still reads only the resource, so this
        // position has no effect on the result.
        encryptionKeyManager_ = resources.encryptionKeyManager;

        //
        // Now that we have the relevant config properties, initialize our logger
        //
        logger_ = new MessageLogger(configProperties_.getProperty("RESOURCE_PATH"),
                                    "fmeserver",
                                    FMEResourceUtil.getFMELocale(
                                        configProperties_.getProperty("LOCALE_CONFIG_PATH")),
                                    FMEServerConfiguration.logConfigPath(
                                        configProperties_));
        // The log name combines the configured prefix with the task ID, giving each migration task
        // a separate log under LOGS_HOME/core/current, where MigrationManager.getJobLog reads it.
        String logFileNamePrefix = configProperties_.getProperty("MIGRATION_TASK_LOG_FILE_NAME_PREFIX");
        // The logger is first built with the resource path, the locale read from
        // LOCALE_CONFIG_PATH and the log configuration path, and only then given its file, so init
        // must follow the construction. Paths.get joins LOGS_HOME, "core", "current" and the job
        // log name. For example, with LOGS_HOME set to /data/logs, the file lands in
        // /data/logs/core/current under the name getJobLogName builds from the prefix and task ID.
        // If LOGS_HOME is unset, getProperty returns null and Paths.get throws
        // NullPointerException, so the constructor fails.
        logger_.init(Paths.get(configProperties_.getProperty("LOGS_HOME"), "core", "current",
                               MigrationFileSystem.getJobLogName(logFileNamePrefix, migrationTaskID)).toString());
    }
}
