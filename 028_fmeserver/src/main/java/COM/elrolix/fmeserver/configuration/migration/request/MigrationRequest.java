/*
 * Bundles everything a single configuration migration job needs and prepares that job's logging.
 * The constructor copies every collaborator reference out of a MigrationRequestResource, takes the
 * caller's identity from the optional credential, and then builds and initialises a MessageLogger
 * whose file name comes from a configured prefix plus the job id. The logger is built last because
 * it reads paths and a prefix from configProperties_, which must already be set. Separately,
 * getProperties builds the version properties for a migration package: three fixed values plus the
 * server build number.
 */
package COM.elrolix.fmeserver.configuration.migration.request;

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
import COM.elrolix.fmeserver.SubscriptionFileSystem;
import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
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
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.fmeserver.events.ISystemEventManager;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.namedconnection.INamedConnectionManager;
import COM.elrolix.fmeserver.passwordRule.IPasswordRuleManager;
import COM.elrolix.fmeserver.project.IProjectManager;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.fmeserver.schedule.IScheduleManager;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.FMEResourceUtil;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Properties;

/**
 * Implementing these constant interfaces lets this class and its subclasses use their constants
 * without qualifying them.
 */
public class MigrationRequest implements IFMEConfigurationConstants,
		IFMEServerMessageConstants, IFMEServerInternalConstants,
		IMigrationConstants, IFMEConfigurationMigrationConstants,
		IUtilityConstants, IRepositoryConstants, IFMENotificationConstants,
		IFMEServerConfigurationConstants {

	/**
	 * Fields without a modifier are visible only within this package, while the protected ones can
	 * also be reached from subclasses in other packages.
	 */
	final String buildNumber_;
	protected final MessageLogger logger_;
	final MigrationFileSystem migFileSys_;
	final SubscriptionFileSystem subscriptionFileSys_;
	/**
	 * Unlike the other collaborators, this builder does not come from MigrationRequestResource:
	 * each request constructs its own.
	 */
	final ConfigurationItemBuilder migBuilder_ = new ConfigurationItemBuilder();
	protected final IFMEResourceBundle resBundle_;
	final Properties configProperties_;
	/**
	 * This is null whenever the request was made without a credential, so any code that reads it
	 * must handle null.
	 */
	final IFMEIdentity identity_;
	final IFMEAuthorizationProvider authorizationProvider_;

	/**
	 * The manager fields below are copied unchanged from MigrationRequestResource and are never
	 * reassigned, so a request keeps the same collaborators for its whole life.
	 */
	final INotificationManager notificationManager_;
	final IRelayManager relayManager_;
	final IScheduleManager scheduleManager_;
	final FMEStandbyScheduler scheduler_;
	protected final ISecurityManager securityManager_;
	final LdapSecurityManager ldapSecurityManager_;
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
	final IFMEEncryptionKeyAccessor keyAccessor_;

	/**
	 * The constructor is package-private, so only code in this package can create a request
	 * directly. It first copies the resource fields, then resolves the identity, and finally sets
	 * up the job logger.
	 */
	MigrationRequest(long jobId, FMEServerRequestCredential credential,
			MigrationRequestResource resources) {
		this.migFileSys_ = resources.migFileSys;
		this.subscriptionFileSys_ = resources.subFileSys;
		this.resBundle_ = resources.resourceBundle;
		this.buildNumber_ = resources.buildNumber;
		// This must be assigned before the logger is built below, because the logger setup reads
		// this field. A null Properties here would throw a NullPointerException at the first
		// getProperty call.
		this.configProperties_ = resources.configProperties;
		this.notificationManager_ = resources.notificationManager;
		this.relayManager_ = resources.relayManager;
		this.scheduleManager_ = resources.scheduleManager;
		this.scheduler_ = resources.scheduler;
		this.securityManager_ = resources.securityManager;
		this.ldapSecurityManager_ = resources.ldapSecurityManager;
		this.repositoryManager_ = resources.repositoryManager;
		this.sharedResourceManager_ = resources.sharedResourceManager;
		this.sharedResourceFileSystemManager_ = resources.sharedResourceFileSystemManager;
		this.upgradeManager_ = resources.upgradeManager;
		this.namedConnectionManager_ = resources.namedConnectionManager;
		this.cleanupManager_ = resources.cleanupManager;
		this.cuScheduler_ = resources.cuScheduler;
		this.jobRouterManager_ = resources.jobRouterManager;
		this.projectManager_ = resources.projectManager;
		this.passwordResetManager_ = resources.passwordResetManager;
		this.versionControlManager_ = resources.versionControlManager;
		this.automationManager_ = resources.automationManager;
		this.configurationManager_ = resources.configurationManager;
		this.systemEventManager_ = resources.systemEventManager;
		this.passwordRuleManager_ = resources.passwordRuleManager;
		this.serverAppsManager_ = resources.serverAppsManager;
		this.authorizationProvider_ = resources.authorizationProvider;
		// Without a credential, identity_ becomes null rather than the constructor failing.
		if (credential != null) {
			identity_ = credential.getIdentity();
		} else {
			identity_ = null;
		}
		this.keyAccessor_ = resources.keyAccessor;
		// The logger takes three values from configuration: a resource path, a locale resolved
		// from the locale config path, and a log configuration path derived by
		// FMEServerConfiguration from the same properties.
		this.logger_ = new MessageLogger(configProperties_
				.getProperty("RESOURCE_PATH"), "fmeserver",
				FMEResourceUtil.getFMELocale(configProperties_
						.getProperty("LOCALE_CONFIG_PATH")),
				FMEServerConfiguration.logConfigPath(configProperties_));
		// The configured prefix and the job id passed to the constructor together choose the name
		// of the log file that init opens.
		String prefix = configProperties_
				.getProperty("MIGRATION_TASK_LOG_FILE_NAME_PREFIX");

		// each migration job writes to its own log file
		logger_.init(MigrationFileSystem.getJobLogName(prefix, jobId));

	}

	/**
	 * Builds a fresh accessor on every call and fills four properties, all in the CONFIG_MIGRATION
	 * section. The API, format and schema versions are fixed strings, so changing any of them
	 * changes what every caller receives.
	 */
	public static IFMEPropertyAccessor getProperties(String buildNumber) {
		IFMEPropertyAccessor properties = new FMEPropertyAccessor();
		properties.setProperty("CONFIG_MIGRATION", "CONFIG_API_VERSION",
				"3.0");
		properties.setProperty("CONFIG_MIGRATION", "CONFIG_FORMAT_VERSION",
				"1.0");
		properties.setProperty("CONFIG_MIGRATION", "CONFIG_SCHEMA_VERSION",
				"2.33");
		// This is the only value that depends on the argument: whatever build number the caller
		// passes is stored as given.
		properties
				.setProperty("CONFIG_MIGRATION", "CONFIG_SERVER_VERSION",
						buildNumber);
		return properties;

	}
}
