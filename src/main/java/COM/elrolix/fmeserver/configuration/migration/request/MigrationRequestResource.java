/*
 * Bundles the server managers, the resource bundle, the build number, the configuration
 * properties, the migration file system and the encryption key manager into one object, so a
 * migration request can reach all its collaborators through a single reference. The constructor
 * stores each argument in a public final field without checks or copies, and nothing reassigns
 * them later, so every reader sees the same references for the object's lifetime. Callers may read
 * the fields directly or use the few getters, which return the same references as the fields.
 */
package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.AzureSecurityManager;
import COM.elrolix.fmeserver.CleanupScheduler;
import COM.elrolix.fmeserver.ICleanupManager;
import COM.elrolix.fmeserver.IJobRouterManager;
import COM.elrolix.fmeserver.INotificationManager;
import COM.elrolix.fmeserver.IPasswordResetManager;
import COM.elrolix.fmeserver.IRelayManager;
import COM.elrolix.fmeserver.IRepositoryManager;
import COM.elrolix.fmeserver.ISecurityManager;
import COM.elrolix.fmeserver.ISharedResourceFileSystemManager;
import COM.elrolix.fmeserver.ISharedResourceManager;
import COM.elrolix.fmeserver.IVersionControlManager;
import COM.elrolix.fmeserver.LdapSecurityManager;
import COM.elrolix.fmeserver.SAMLSecurityManager;
import COM.elrolix.fmeserver.activeperiods.IActivePeriodManager;
import COM.elrolix.fmeserver.apps.IServerAppsManager;
import COM.elrolix.fmeserver.automation.AutomationManager;
import COM.elrolix.fmeserver.configuration.IConfigurationManager;
import COM.elrolix.fmeserver.configuration.migration.ImportItemManager;
import COM.elrolix.fmeserver.configuration.migration.MigrationFileSystem;
import COM.elrolix.fmeserver.configuration.migration.upgrade.ConfigurationUpgradeManager;
import COM.elrolix.fmeserver.configuration.usagedata.UsageStatisticsManager;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationManager;
import COM.elrolix.fmeserver.deploymentparameters.IDeploymentParameterManager;
import COM.elrolix.fmeserver.encryption.EncryptionKeyManager;
import COM.elrolix.fmeserver.events.ISystemEventManager;
import COM.elrolix.fmeserver.namedconnection.INamedConnectionManager;
import COM.elrolix.fmeserver.packages.IPackageManager;
import COM.elrolix.fmeserver.passwordRule.IPasswordRuleManager;
import COM.elrolix.fmeserver.project.IProjectManager;
import COM.elrolix.fmeserver.remoteengineclient.MigrationRemoteEngineClientManager;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.fmeserver.schedule.IScheduleManager;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.streams.IStreamManager;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Properties;

public class MigrationRequestResource {

	/**
	 * Every field below is public and final, so it can be read anywhere but never reassigned,
	 * though the object it points to can still change state through its own methods.
	 */
	public final INotificationManager notificationManager;
	public final IRelayManager relayManager;
	public final IScheduleManager scheduleManager;
	/**
	 * Held as the concrete FMEStandbyScheduler type, separately from the scheduleManager interface
	 * above; no getter exposes it, so callers read the field.
	 */
	public final FMEStandbyScheduler scheduler;
	public final ISecurityManager securityManager;
	public final LdapSecurityManager ldapSecurityManager;
	public final AzureSecurityManager azureSecurityManager;
	public final SAMLSecurityManager samlSecurityManager;
	public final IRepositoryManager repositoryManager;
	public final ISharedResourceManager sharedResourceManager;
	public final ISharedResourceFileSystemManager sharedResourceFileSystemManager;
	public final INamedConnectionManager namedConnectionManager;
	public final ICleanupManager cleanupManager;
	/**
	 * Concrete CleanupScheduler kept beside the cleanupManager interface; like most fields it has
	 * no getter.
	 */
	public final CleanupScheduler cuScheduler;
	public final IJobRouterManager jobRouterManager;
	public final IProjectManager projectManager;
	public final ConfigurationUpgradeManager upgradeManager;
	public final IPasswordResetManager passwordResetManager;
	public final IVersionControlManager versionControlManager;
	public final AutomationManager automationManager;
	public final IConfigurationManager configurationManager;
	public final ISystemEventManager systemEventManager;
	public final IPasswordRuleManager passwordRuleManager;
	public final IServerAppsManager serverAppsManager;
	public final IStreamManager streamManager;
	public final IActivePeriodManager activePeriodManager;
	public final IPackageManager packageManager;
	public final IDeploymentParameterManager deploymentParameterManager;
	public final ImportItemManager importItemManager;
	public final DataVirtualizationManager dataVirtualizationManager;
	public final MigrationRemoteEngineClientManager remoteEngineClientManager;
	public final UsageStatisticsManager usageStatisticsManager;
	public final IFMEAuthorizationProvider authorizationProvider;
	public final IFMEResourceBundle resourceBundle;
	/**
	 * Stored exactly as passed; the constructor does not check it, so a null build number reaches
	 * every reader unchanged.
	 */
	public final String buildNumber;
	/**
	 * The Properties object is kept by reference, not copied, so changes made to it through this
	 * field and through the caller's reference are visible to both.
	 */
	public final Properties configProperties;

	/**
	 * Filled from the constructor parameter named migrationFileSystem; only this field and its
	 * parameter have different names.
	 */
	public final MigrationFileSystem migFileSys;

	/**
	 * Declared apart from the other managers but set the same way, as the last assignment in the
	 * constructor.
	 */
	public final EncryptionKeyManager encryptionKeyManager;

	/**
	 * Arguments are positional, and their order differs from the field order: scheduleManager and
	 * scheduler come before securityManager, and migrationFileSystem sits between
	 * usageStatisticsManager and resourceBundle. A new collaborator needs both a parameter here
	 * and an assignment below, because an unassigned final field stops the class from compiling.
	 */
	public MigrationRequestResource(INotificationManager notificationManager,
			IRelayManager relayManager, IScheduleManager scheduleManager,
			FMEStandbyScheduler scheduler, ISecurityManager securityManager, LdapSecurityManager ldapSecurityManager,
			AzureSecurityManager azureSecurityManager,
			SAMLSecurityManager samlSecurityManager,
			IRepositoryManager repositoryManager,
			ISharedResourceManager sharedResourceManager,
			ISharedResourceFileSystemManager sharedResourceFileSystemManager,
			INamedConnectionManager namedConnectionManager,
			ICleanupManager cleanupManager, CleanupScheduler cuScheduler,
			IJobRouterManager jobRouterManager, IProjectManager projectManager,
			ConfigurationUpgradeManager upgradeManager,
			IPasswordResetManager passwordResetManager,
			IVersionControlManager versionControlManager,
			AutomationManager automationManager,
			IConfigurationManager configurationManager,
			ISystemEventManager systemEventManager,
			IPasswordRuleManager passwordRuleManager,
			IServerAppsManager serverAppsManager,
			IStreamManager streamManager,
			IActivePeriodManager activePeriodManager,
			IPackageManager packageManager,
			IDeploymentParameterManager deploymentParameterManager,
			ImportItemManager importItemManager,
			DataVirtualizationManager dataVirtualizationManager,
			MigrationRemoteEngineClientManager remoteEngineClientManager,
			UsageStatisticsManager usageStatisticsManager,
			MigrationFileSystem migrationFileSystem,
			IFMEResourceBundle resourceBundle,
			IFMEAuthorizationProvider authorizationProvider,
			String buildNumber,
			Properties configProperties, EncryptionKeyManager encryptionKeyManager) {
		// The assignments are independent plain stores, so their order has no effect. Any field
		// left out fails compilation, which keeps the parameter list and the fields in step.
		this.notificationManager = notificationManager;
		this.relayManager = relayManager;
		this.securityManager = securityManager;
		this.ldapSecurityManager = ldapSecurityManager;
		this.azureSecurityManager = azureSecurityManager;
		this.samlSecurityManager = samlSecurityManager;
		this.scheduleManager = scheduleManager;
		this.scheduler = scheduler;
		this.repositoryManager = repositoryManager;
		this.sharedResourceManager = sharedResourceManager;
		this.sharedResourceFileSystemManager = sharedResourceFileSystemManager;
		this.namedConnectionManager = namedConnectionManager;
		this.cleanupManager = cleanupManager;
		this.cuScheduler = cuScheduler;
		this.jobRouterManager = jobRouterManager;
		this.projectManager = projectManager;
		this.upgradeManager= upgradeManager;
		this.passwordResetManager = passwordResetManager;
		this.versionControlManager = versionControlManager;
		this.automationManager = automationManager;
		this.configurationManager = configurationManager;
		this.systemEventManager = systemEventManager;
		this.passwordRuleManager = passwordRuleManager;
		this.serverAppsManager = serverAppsManager;
		this.streamManager = streamManager;
		this.activePeriodManager = activePeriodManager;
		this.packageManager = packageManager;
		this.deploymentParameterManager = deploymentParameterManager;
		this.importItemManager = importItemManager;
		this.dataVirtualizationManager = dataVirtualizationManager;
		this.remoteEngineClientManager = remoteEngineClientManager;
		this.usageStatisticsManager = usageStatisticsManager;
		this.authorizationProvider = authorizationProvider;
		this.resourceBundle = resourceBundle;
		this.buildNumber = buildNumber;
		this.configProperties = configProperties;
		this.migFileSys = migrationFileSystem;
		this.encryptionKeyManager = encryptionKeyManager;
	}

	/**
	 * Only some fields have getters, and each one returns the same reference as its public field,
	 * so code that needs, for example, the notification manager reads the field directly.
	 */
	public ISecurityManager getSecurityManager() {
		return securityManager;
	}

	public LdapSecurityManager getLdapSecurityManager() {
		return ldapSecurityManager;
	}

	public IScheduleManager getScheduleManager() {
		return scheduleManager;
	}

	public IServerAppsManager getServerAppsManager() {
		return serverAppsManager;
	}

	public IProjectManager getProjectManager() {
		return projectManager;
	}

	/**
	 * Same pattern as the other getters: it returns the stored reference with no null handling.
	 */
	public IPackageManager getPackageManager() { return packageManager; }

	/**
	 * Returns the field as stored; a null passed to the constructor comes back as null here.
	 */
	public DataVirtualizationManager getDataVirtualizationManager() {
		return dataVirtualizationManager;
	}
}
