/*
 * Holds, as one object, the managers, file systems, resource bundle, build number, configuration
 * properties and key accessor that a migration request needs. MigrationRequest's constructor reads
 * these fields and copies each one into its own matching field. Instances are built once through
 * the single constructor and cannot be reassigned afterwards. No argument is checked, so any null
 * passed in is stored and handed on to MigrationRequest unchanged.
 */
package COM.elrolix.fmeserver.configuration.migration.request;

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
import COM.elrolix.fmeserver.SubscriptionFileSystem;
import COM.elrolix.fmeserver.apps.IServerAppsManager;
import COM.elrolix.fmeserver.automation.AutomationManager;
import COM.elrolix.fmeserver.configuration.IConfigurationManager;
import COM.elrolix.fmeserver.configuration.migration.MigrationFileSystem;
import COM.elrolix.fmeserver.configuration.migration.upgrade.ConfigurationUpgradeManager;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.fmeserver.events.ISystemEventManager;
import COM.elrolix.fmeserver.namedconnection.INamedConnectionManager;
import COM.elrolix.fmeserver.passwordRule.IPasswordRuleManager;
import COM.elrolix.fmeserver.project.IProjectManager;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.fmeserver.schedule.IScheduleManager;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Properties;

/**
 * Only the references are final: the objects they point to can still change state through their
 * own methods.
 */
public class MigrationRequestResource {
	/**
	 * The fields are public and final, so any code can read them, but only the constructor can set
	 * them.
	 */
	public final INotificationManager notificationManager;
	public final IRelayManager relayManager;
	public final IScheduleManager scheduleManager;
	public final FMEStandbyScheduler scheduler;
	public final ISecurityManager securityManager;
	public final LdapSecurityManager ldapSecurityManager;

	public final IRepositoryManager repositoryManager;
	public final ISharedResourceManager sharedResourceManager;
	public final ISharedResourceFileSystemManager sharedResourceFileSystemManager;
	public final INamedConnectionManager namedConnectionManager;
	public final ICleanupManager cleanupManager;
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
	public final IFMEAuthorizationProvider authorizationProvider;
	public final IFMEResourceBundle resourceBundle;
	/**
	 * MigrationRequest copies this build number into its own field; getProperties, which is
	 * static, receives a build number as a separate argument.
	 */
	public final String buildNumber;
	/**
	 * MigrationRequest calls getProperty on this object as soon as it is constructed, so passing
	 * null here makes that constructor throw a NullPointerException.
	 */
	public final Properties configProperties;
	/**
	 * These two fields are named migFileSys and subFileSys, while the matching constructor
	 * parameters are named migrationFileSystem and subscriptionFileSystem.
	 */
	public final MigrationFileSystem migFileSys;
	public final SubscriptionFileSystem subFileSys;
	public final IFMEEncryptionKeyAccessor keyAccessor;

	/**
	 * The parameter order does not match the field order: the file systems, resource bundle and
	 * authorization provider come near the end. Callers must pass arguments in this exact order.
	 */
	public MigrationRequestResource(INotificationManager notificationManager,
			IRelayManager relayManager, IScheduleManager scheduleManager,
			FMEStandbyScheduler scheduler, ISecurityManager securityManager,
			LdapSecurityManager ldapSecurityManager,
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
			MigrationFileSystem migrationFileSystem,
			SubscriptionFileSystem subscriptionFileSystem,
			IFMEResourceBundle resourceBundle,
			IFMEAuthorizationProvider authorizationProvider,
			String buildNumber, Properties configProperties,
			IFMEEncryptionKeyAccessor keyAccessor) {
		// Each parameter is assigned straight to its field, with no copying or validation;
		// Properties and the managers stay shared with the caller.
		this.notificationManager = notificationManager;
		this.relayManager = relayManager;
		this.securityManager = securityManager;
		this.ldapSecurityManager = ldapSecurityManager;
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
		this.upgradeManager = upgradeManager;
		this.passwordResetManager = passwordResetManager;
		this.versionControlManager = versionControlManager;
		this.automationManager = automationManager;
		this.configurationManager = configurationManager;
		this.systemEventManager = systemEventManager;
		this.passwordRuleManager = passwordRuleManager;
		this.serverAppsManager = serverAppsManager;
		this.authorizationProvider = authorizationProvider;
		this.resourceBundle = resourceBundle;
		this.buildNumber = buildNumber;
		this.configProperties = configProperties;
		// The two file system parameters are stored under shorter field names, and
		// MigrationRequest reads them under those names.
		this.migFileSys = migrationFileSystem;
		this.subFileSys = subscriptionFileSystem;
		this.keyAccessor = keyAccessor;
	}

}
