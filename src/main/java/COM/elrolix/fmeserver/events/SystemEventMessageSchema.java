package COM.elrolix.fmeserver.events;

import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.event.FMESystemEventMessageSchema;
import COM.elrolix.fmeserver.api.event.IFMESystemEventMessageSchema;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.HashMap;
import java.util.Map;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * System event message structure
 * 
 */
class SystemEventMessageSchema {
	
	// Singleton
	private static SystemEventMessageSchema messageSchemaSingleton;
	
	// Message Schemas
	private final Map<String, IFMESystemEventMessageSchema> messageSchemas = new HashMap<String, IFMESystemEventMessageSchema>();
	/**
	 * This field is read only while the constructor registers schemas. After that, the map holds
	 * the resolved texts and no further lookups happen through it.
	 */
	private final IFMEResourceBundle resources;
	
	/**
	 * Constructor
	 * @param resources resources
	 */
	private SystemEventMessageSchema(IFMEResourceBundle resources) {
		// The resources field must be assigned before any schema is built, because every accessor
		// helper called below reads it to look up display texts. Moving this line after the
		// registrations would make those helpers dereference a null field.
		this.resources = resources;
		
		// Register messages
		messageSchemas.put("SYSTEMEVENT_REPOSITORY_ITEM_CREATE", getRepositoryItemCreateMessageSchema());
		messageSchemas.put("SYSTEMEVENT_REPOSITORY_ITEM_DOWNLOAD", getRepositoryItemDownloadMessageSchema());
		messageSchemas.put("SYSTEMEVENT_REPOSITORY_ITEM_UPDATE", getRepositoryItemUpdateMessageSchema());
		messageSchemas.put("SYSTEMEVENT_REPOSITORY_ITEM_DELETE", getRepositoryItemDeleteMessageSchema());		
		messageSchemas.put("SYSTEMEVENT_REPOSITORY_CREATE", getRepositoryCreateMessageSchema());
		messageSchemas.put("SYSTEMEVENT_REPOSITORY_UPDATE", getRepositoryUpdateMessageSchema());
		messageSchemas.put("SYSTEMEVENT_REPOSITORY_DELETE", getRepositoryDeleteMessageSchema());
		messageSchemas.put("SYSTEMEVENT_ERROR_LOG", getErrorLogMessageSchema());
		messageSchemas.put("SYSTEMEVENT_WARN_LOG", getWarnLogMessageSchema());
		messageSchemas.put("SYSTEMEVENT_LICENSE_EXPIRY", getLicExpiryMessageSchema());
		messageSchemas.put("SYSTEMEVENT_LICENSE_LOWCREDIT", getLicLowCreditMessageSchema());		
		messageSchemas.put("SYSTEMEVENT_SERVER_STARTUP", getServerStartupMessageSchema());		
		messageSchemas.put("SYSTEMEVENT_USER_CREATE", getUserCreateMessageSchema());
		messageSchemas.put("SYSTEMEVENT_USER_UPDATE", getUserUpdateMessageSchema());
		messageSchemas.put("SYSTEMEVENT_USER_DELETE", getUserDeleteMessageSchema());
		messageSchemas.put("SYSTEMEVENT_LOGIN_SUCCESS", getLoginSuccessMessageSchema());
		messageSchemas.put("SYSTEMEVENT_LOGIN_FAILURE", getLoginFailureMessageSchema());
		messageSchemas.put("SYSTEMEVENT_CLIENT_VERIFY_FAILURE", getClientVerifyFailureMessageSchema());
		messageSchemas.put("SYSTEMEVENT_SYSTEM_BACKUP", getSystemBackupMessageSchema());		
		messageSchemas.put("SYSTEMEVENT_SYSTEM_RESTORE", getSystemRestoreMessageSchema());
		messageSchemas.put("SYSTEMEVENT_PROJECT_IMPORT", getProjectImportMessageSchema());
		messageSchemas.put("SYSTEMEVENT_PROJECT_EXPORT", getProjectExportMessageSchema());
		messageSchemas.put("SYSTEMEVENT_DATABASE_CONNECTION_CREATE", getDbConnCreateMessageSchema());		
		messageSchemas.put("SYSTEMEVENT_DATABASE_CONNECTION_UPDATE", getDbConnUpdateMessageSchema());
		messageSchemas.put("SYSTEMEVENT_DATABASE_CONNECTION_DELETE", getDbConnDeleteMessageSchema());		
	}
	
	/**
	 * Gets the SystemEventMessageSchema singleton
	 * @param resources resources
	 * @return The SystemEventMessageSchema singleton
	 */
	static synchronized SystemEventMessageSchema getMessageSchemaSingleton(IFMEResourceBundle resources) {
		// The instance is created lazily on the first call, and only that call's resources are
		// used. Later calls get the existing instance even if they pass a different bundle, so
		// every schema text is fixed at first creation.
		if (messageSchemaSingleton == null) {
			messageSchemaSingleton = new SystemEventMessageSchema(resources);
		}
		return messageSchemaSingleton;
	}
	
	/**
	 * Gets the system event message schemas
	 * @return The system event message schemas
	 */
	Map<String, IFMESystemEventMessageSchema> getMessageSchemas() {
		// This returns the same HashMap instance held by the singleton, not a copy. Any change a
		// caller makes is seen by every other caller. A lookup with an unregistered event name
		// returns null.
		return messageSchemas;
	}

	/**
	 * RepositoryItemCreate message structure
	 * @return RepositoryItemCreate message structure
	 */
	private IFMESystemEventMessageSchema getRepositoryItemCreateMessageSchema() {
		// The first constructor argument repeats the map key used in the constructor. Keep both in
		// step when renaming an event, or map lookups and the schema's own name will disagree.
		// Registering the same key twice would keep only the later schema.
		return new FMESystemEventMessageSchema("SYSTEMEVENT_REPOSITORY_ITEM_CREATE", "SYSTEMEVENT_REPOSITORY_ITEM_CREATE", getRepositoryPropAccessor());
	}

	/**
	 * RepositoryItemDownload message structure
	 * @return RepositoryItemDownload message structure
	 */
	private IFMESystemEventMessageSchema getRepositoryItemDownloadMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_REPOSITORY_ITEM_DOWNLOAD", "SYSTEMEVENT_REPOSITORY_ITEM_DOWNLOAD", getRepositoryPropAccessor());		
	}
	
	/**
	 * RepositoryItemUpdate message structure
	 * @return RepositoryItemUpdate message structure
	 */
	private IFMESystemEventMessageSchema getRepositoryItemUpdateMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_REPOSITORY_ITEM_UPDATE", "SYSTEMEVENT_REPOSITORY_ITEM_UPDATE", getRepositoryPropAccessor());		
	}
	
	/**
	 * RepositoryItemDelete message structure
	 * @return RepositoryItemDelete message structure
	 */
	private IFMESystemEventMessageSchema getRepositoryItemDeleteMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_REPOSITORY_ITEM_DELETE", "SYSTEMEVENT_REPOSITORY_ITEM_DELETE", getRepositoryPropAccessor());		
	}
	
	/**
	 * RepositoryCreate message structure
	 * @return RepositoryCreate message structure
	 */
	private IFMESystemEventMessageSchema getRepositoryCreateMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_REPOSITORY_CREATE", "SYSTEMEVENT_REPOSITORY_CREATE", getRepositoryPropAccessor());
	}

	/**
	 * RepositoryUpdate message structure
	 * @return RepositoryUpdate message structure
	 */
	private IFMESystemEventMessageSchema getRepositoryUpdateMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_REPOSITORY_UPDATE", "SYSTEMEVENT_REPOSITORY_UPDATE", getRepositoryPropAccessor());
	}
	
	/**
	 * RepositoryDelete message structure
	 * @return RepositoryDelete message structure
	 */
	private IFMESystemEventMessageSchema getRepositoryDeleteMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_REPOSITORY_DELETE", "SYSTEMEVENT_REPOSITORY_DELETE", getRepositoryPropAccessor());
	}
	
	/**
	 * ErrorLog message structure
	 * @return ErrorLog message structure
	 */
	private IFMESystemEventMessageSchema getErrorLogMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_ERROR_LOG", "SYSTEMEVENT_ERROR_LOG", getLogMessagePropAccessor());
	}
	
	/**
	 * WarnLog message structure
	 * @return WarnLog message structure
	 */
	private IFMESystemEventMessageSchema getWarnLogMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_WARN_LOG", "SYSTEMEVENT_WARN_LOG", getLogMessagePropAccessor());
	}
	
	/**
	 * LicenseExpiry message structure
	 * @return LicenseExpiry message structure
	 */
	private IFMESystemEventMessageSchema getLicExpiryMessageSchema() {
		// License expiry uses the same log layout as the error and warning events: base entries
		// plus a single message field, six in all.
		return new FMESystemEventMessageSchema("SYSTEMEVENT_LICENSE_EXPIRY", "SYSTEMEVENT_LICENSE_EXPIRY", getLogMessagePropAccessor());
	}

	/**
	 * License low credit system event message structure
	 * @return License low credit system event message structure
	 */
	private IFMESystemEventMessageSchema getLicLowCreditMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_LICENSE_LOWCREDIT", "SYSTEMEVENT_LICENSE_LOWCREDIT", getLogMessagePropAccessor());	
	}
	
	/**
	 * ServerStartup message structure
	 * @return ServerStartup message structure
	 */
	private IFMESystemEventMessageSchema getServerStartupMessageSchema() {
		// Server startup also uses the log layout, so it carries only a message beyond the base
		// identifiers.
		return new FMESystemEventMessageSchema("SYSTEMEVENT_SERVER_STARTUP", "SYSTEMEVENT_SERVER_STARTUP", getLogMessagePropAccessor());
	}
	
	/**
	 * UserCreate message structure
	 * @return UserCreate message structure
	 */
	private IFMESystemEventMessageSchema getUserCreateMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_USER_CREATE", "SYSTEMEVENT_USER_CREATE", getUserPropAccessor());
	}
	
	/**
	 * UserUpdate message structure
	 * @return UserUpdate message structure
	 */
	private IFMESystemEventMessageSchema getUserUpdateMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_USER_UPDATE", "SYSTEMEVENT_USER_UPDATE", getUserPropAccessor());
	}
	
	/**
	 * UserDelete message structure
	 * @return UserDelete message structure
	 */
	private IFMESystemEventMessageSchema getUserDeleteMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_USER_DELETE", "SYSTEMEVENT_USER_DELETE", getUserPropAccessor());		
	}
	
	/**
	 * LoginSuccess message structure
	 * @return LoginSuccess message structure
	 */
	private IFMESystemEventMessageSchema getLoginSuccessMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_LOGIN_SUCCESS", "SYSTEMEVENT_LOGIN_SUCCESS", getLoginPropAccessor());
	}
	
	/**
	 * LoginFailure message structure
	 * @return LoginFailure message structure
	 */
	private IFMESystemEventMessageSchema getLoginFailureMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_LOGIN_FAILURE", "SYSTEMEVENT_LOGIN_FAILURE", getLoginPropAccessor());
	}
	
	/**
	 * Client verification failure system event message structure
	 * @return Client verification failure system event message structure
	 */
	private IFMESystemEventMessageSchema getClientVerifyFailureMessageSchema() {
		// Client verification failure reuses the login layout, which has the base entries plus
		// message and user, seven in all.
		return new FMESystemEventMessageSchema("SYSTEMEVENT_CLIENT_VERIFY_FAILURE", "SYSTEMEVENT_CLIENT_VERIFY_FAILURE", getLoginPropAccessor());
	}
	
	/**
	 * SystemBackup message structure
	 * @return SystemBackup message structure
	 */
	private IFMESystemEventMessageSchema getSystemBackupMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_SYSTEM_BACKUP", "SYSTEMEVENT_SYSTEM_BACKUP", getSystemMigrationPropAccessor());
	}
	
	/**
	 * SystemRestore message structure
	 * @return SystemRestore message structure
	 */
	private IFMESystemEventMessageSchema getSystemRestoreMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_SYSTEM_RESTORE", "SYSTEMEVENT_SYSTEM_RESTORE", getSystemMigrationPropAccessor());
	}

	/**
	 * ProjectExport message structure
	 * @return ProjectExport message structure
	 */
	private IFMESystemEventMessageSchema getProjectExportMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_PROJECT_EXPORT", "SYSTEMEVENT_PROJECT_EXPORT", getProjectMigrationPropAccessor());
	}
	
	/**
	 * ProjectImport message structure
	 * @return ProjectImport message structure
	 */
	private IFMESystemEventMessageSchema getProjectImportMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_PROJECT_IMPORT", "SYSTEMEVENT_PROJECT_IMPORT", getProjectMigrationPropAccessor());
	}
	
	/**
	 * Database connection create system event message structure
	 * @return Database connection create system event message structure
	 */
	private IFMESystemEventMessageSchema getDbConnCreateMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_DATABASE_CONNECTION_CREATE", "SYSTEMEVENT_DATABASE_CONNECTION_CREATE", getDbConnPropAccessor());
	}

	/**
	 * Database connection update system event message structure
	 * @return Database connection update system event message structure
	 */
	private IFMESystemEventMessageSchema getDbConnUpdateMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_DATABASE_CONNECTION_UPDATE", "SYSTEMEVENT_DATABASE_CONNECTION_UPDATE", getDbConnPropAccessor());
	}

	/**
	 * Database connection delete structure
	 * @return Database connection delete structure
	 */
	private IFMESystemEventMessageSchema getDbConnDeleteMessageSchema() {
		return new FMESystemEventMessageSchema("SYSTEMEVENT_DATABASE_CONNECTION_DELETE", "SYSTEMEVENT_DATABASE_CONNECTION_DELETE", getDbConnPropAccessor());
	}
	
	/**
	 * Gets the property accessor for repository
	 * @return The property accessor for repository
	 */
	private IFMEPropertyAccessor getRepositoryPropAccessor() {
		IFMEPropertyAccessor propertyAccessor = getBasePropAccessor();
		// A repository accessor holds the five base entries plus event, path and user, eight in
		// all. All seven repository and repository-item events share this layout.
		propertyAccessor.setProperty("eventmessageschema", "repository.event", resources.getMessage(IFMEServerInternalConstants.kResEkRepositoryEvent, new Object[0]));
		propertyAccessor.setProperty("eventmessageschema", "repository.path", resources.getMessage(IFMEServerInternalConstants.kResEkRepositoryPath, new Object[0]));
		// The user field uses the same message id in every layout that includes it, so its label
		// stays identical across repository, user, login, migration and database connection
		// events.
		propertyAccessor.setProperty("eventmessageschema", "user", resources.getMessage(IFMEServerInternalConstants.kResEkPerformedBy, new Object[0]));
		return propertyAccessor;
	}
	
	/**
	 * Gets the property accessor for log
	 * @return The property accessor for log
	 */
	private IFMEPropertyAccessor getLogMessagePropAccessor() {
		IFMEPropertyAccessor propertyAccessor = getBasePropAccessor();
		propertyAccessor.setProperty("eventmessageschema", "message", resources.getMessage(IFMEServerInternalConstants.kResEkMessage, new Object[0]));
		return propertyAccessor;
	}

	/**
	 * Gets the property accessor for user
	 * @return The property accessor for user
	 */
	private IFMEPropertyAccessor getUserPropAccessor() {
		IFMEPropertyAccessor propertyAccessor = getBasePropAccessor();
		// A user accessor holds the five base entries plus seven account fields and user, thirteen
		// in all. Create, update and delete user events share this layout.
		propertyAccessor.setProperty("eventmessageschema", "account.event", resources.getMessage(IFMEServerInternalConstants.kResEkAccountEvent, new Object[0]));
		propertyAccessor.setProperty("eventmessageschema", "account.name", resources.getMessage(IFMEServerInternalConstants.kResEkAccountName, new Object[0]));
		propertyAccessor.setProperty("eventmessageschema", "account.fullName", resources.getMessage(IFMEServerInternalConstants.kResEkAccountFullName, new Object[0]));
		propertyAccessor.setProperty("eventmessageschema", "account.email", resources.getMessage(IFMEServerInternalConstants.kResEkAccountEmail, new Object[0]));
		propertyAccessor.setProperty("eventmessageschema", "account.enabled", resources.getMessage(IFMEServerInternalConstants.kResEkAccountEnabled, new Object[0]));
		propertyAccessor.setProperty("eventmessageschema", "account.sharingEnabled", resources.getMessage(IFMEServerInternalConstants.kResEkAccountSharingEnabled, new Object[0]));
		propertyAccessor.setProperty("eventmessageschema", "account.roles", resources.getMessage(IFMEServerInternalConstants.kResEkAccountRoles, new Object[0]));
		propertyAccessor.setProperty("eventmessageschema", "user", resources.getMessage(IFMEServerInternalConstants.kResEkPerformedBy, new Object[0]));
		return propertyAccessor;
	}

	/**
	 * Gets the property accessor for login
	 * @return The property accessor for login
	 */
	private IFMEPropertyAccessor getLoginPropAccessor() {
		IFMEPropertyAccessor propertyAccessor = getBasePropAccessor();
		// The message text id here is the same one used by the log layout, so both layouts show
		// the same label for message.
		propertyAccessor.setProperty("eventmessageschema", "message", resources.getMessage(IFMEServerInternalConstants.kResEkMessage, new Object[0]));
		propertyAccessor.setProperty("eventmessageschema", "user", resources.getMessage(IFMEServerInternalConstants.kResEkPerformedBy, new Object[0]));
		return propertyAccessor;
	}

	/**
	 * Gets the property accessor for system migration task
	 * @return The property accessor for system migration task
	 */
	private IFMEPropertyAccessor getSystemMigrationPropAccessor() {
		// System migration adds nothing to the shared migration layout. Backup and restore
		// therefore carry the base entries plus task id, status, settings and user, nine in all.
		return getMigrationPropAccessor();
	}

	/**
	 * Gets the property accessor for project migration task
	 * @return The property accessor for project migration task
	 */
	private IFMEPropertyAccessor getProjectMigrationPropAccessor() {
		// Adding projectName here changes only this fresh accessor, so backup and restore schemas
		// built from getMigrationPropAccessor do not gain the field. Project schemas end up with
		// the five base entries, four migration entries and projectName, ten in all.
		IFMEPropertyAccessor propertyAccessor = getMigrationPropAccessor();
		propertyAccessor.setProperty("eventmessageschema", "projectName", resources.getMessage(IFMEServerInternalConstants.kResEkMigrationProjectName, new Object[0]));
		return propertyAccessor;
	}

	/**
	 * Gets the property accessor for migration task
	 * @return The property accessor for migration task
	 */
	private IFMEPropertyAccessor getMigrationPropAccessor() {
		IFMEPropertyAccessor propertyAccessor = getBasePropAccessor();
		propertyAccessor.setProperty("eventmessageschema", "task.id", resources.getMessage(IFMEServerInternalConstants.kResEkMigrationId, new Object[0]));
		propertyAccessor.setProperty("eventmessageschema", "task.status", resources.getMessage(IFMEServerInternalConstants.kResEkMigrationStatus, new Object[0]));
		propertyAccessor.setProperty("eventmessageschema", "user", resources.getMessage(IFMEServerInternalConstants.kResEkPerformedBy, new Object[0]));
		propertyAccessor.setProperty("eventmessageschema", "task.settings", resources.getMessage(IFMEServerInternalConstants.kResEkMigrationSettings, new Object[0]));
		return propertyAccessor;
	}

	/**
	 * Gets the property accessor for database connection
	 * @return The property accessor for database connection
	 */
	private IFMEPropertyAccessor getDbConnPropAccessor() {
		IFMEPropertyAccessor propertyAccessor = getBasePropAccessor();
		// A database connection accessor holds the five base entries plus event, name, type and
		// user, nine in all, shared by the create, update and delete events.
		propertyAccessor.setProperty("eventmessageschema", "databaseConnection.event", resources.getMessage(IFMEServerInternalConstants.kResEkDbConnEvent, new Object[0]));
		propertyAccessor.setProperty("eventmessageschema", "databaseConnection.name", resources.getMessage(IFMEServerInternalConstants.kResEkDbConnName, new Object[0]));
		propertyAccessor.setProperty("eventmessageschema", "databaseConnection.type", resources.getMessage(IFMEServerInternalConstants.kResEkDbConnType, new Object[0]));
		propertyAccessor.setProperty("eventmessageschema", "user", resources.getMessage(IFMEServerInternalConstants.kResEkPerformedBy, new Object[0]));
		return propertyAccessor;
	}

	/**
	 * Gets the base property accessor
	 * @return The base property accessor
	 */
	private IFMEPropertyAccessor getBasePropAccessor() {
		// A new accessor is created on every call, so each schema owns its own property set. This
		// is why helpers can add entries to the returned accessor without affecting schemas built
		// earlier.
		IFMEPropertyAccessor propertyAccessor = new FMEPropertyAccessor();
		
		// Define the identifiers
		propertyAccessor.setProperty("eventmessageschema", "source", resources.getMessage(IFMEServerInternalConstants.kResEkSource, new Object[0]));
		propertyAccessor.setProperty("eventmessageschema", "time", resources.getMessage(IFMEServerInternalConstants.kResEkTime, new Object[0]));
		propertyAccessor.setProperty("eventmessageschema", "event.id", resources.getMessage(IFMEServerInternalConstants.kResEkEventId, new Object[0]));
		// Every accessor builder starts from this method, so these five identifiers appear in
		// every registered schema, alongside source, time and event.id set above. Adding an entry
		// here adds it to all 24 event types.
		propertyAccessor.setProperty("eventmessageschema", "systemEvent.title", resources.getMessage(IFMEServerInternalConstants.kResEkSystemEventTitle, new Object[0]));
		propertyAccessor.setProperty("eventmessageschema", "systemEvent.description", resources.getMessage(IFMEServerInternalConstants.kResEkSystemEventDesc, new Object[0]));
		
		// Return the property accessor
		return propertyAccessor;
	}	
	
}
