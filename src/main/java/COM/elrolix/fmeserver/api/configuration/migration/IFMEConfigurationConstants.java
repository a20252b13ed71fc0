package COM.elrolix.fmeserver.api.configuration.migration;

/**
 *  This interface contains the constants used by this package.
 * 
 */
public interface IFMEConfigurationConstants {
	/* The category of the migration properties. */
	public static final String kPropCategoryMigration = "CONFIG_MIGRATION";
	/* "CONFIG_API_VERSION" */
	public static final String kPropApiVersion = "CONFIG_API_VERSION";
	/* "CONFIG_FORMAT_VERSION" */
	public static final String kPropFormatVersion = "CONFIG_FORMAT_VERSION";
	/* "CONFIG_SCHEMA_VERSION" */
	public static final String kPropSchemaVersion = "CONFIG_SCHEMA_VERSION";
	/* "CONFIG_SERVER_VERSION" */
	public static final String kPropServerVersion = "CONFIG_SERVER_VERSION";
	/* "CONFIG_SERVER_ENCRYPT" */
	public static final String kPropServerEncrypt = "CONFIG_SERVER_ENCRYPT";
	/* "FME_Server_Encrypt_Test_String" */
	public static final String kPropServerEncryptString = "FME_Server_Encrypt_Test_String";
	/* "CONFIG_EXCLUDE_SENSITIVE_INFO" */
	public static final String kPropExcludeSensitiveInfo = "CONFIG_EXCLUDE_SENSITIVE_INFO";
	/* Determines how system items are imported. "IMPORT_MODE" */
	public static final String kKeywordConfigImportMode = "IMPORT_MODE";
	/* "INSERT" */
	public static final String kValueConfigImportInsertMode = "INSERT";
	/* "UPDATE" */
	public static final String kValueConfigImportUpdateMode = "UPDATE";
	/* Determines how projects are imported. "PROJECT_IMPORT_MODE" */
	public static final String kKeywordConfigProjectImportMode = "PROJECT_IMPORT_MODE";
	/* Indicates whether notifications are paused. "PAUSE_NOTIFICATIONS" */
	public static final String kKeywordConfigPauseNotifications = "PAUSE_NOTIFICATIONS";
	/* "migration_failure_topic" */
	public static final String kKeywordConfigTopicOnFailure = "migration_failure_topic";
	/* "migration_success_topic" */
	public static final String kKeywordConfigTopicOnSuccess = "migration_success_topic";
	/* "EXCLUDE_SENSITIVE_INFO" */
	public static final String kKeywordConfigExcludeSensitiveInfo = "EXCLUDE_SENSITIVE_INFO";
	/* "DISABLE_PROJECT_ITEMS" */
	public static final String kKeywordConfigDisableProjectItems = "DISABLE_PROJECT_ITEMS";
	/* The category of the configuration filter. */
	public static final String kConfigFilterCategory_ItemSelection = "itemSelection";
	
	/**
	 * The type of data used to identify a selectable entity
	 */
	public enum SelectableType {
		users,
		user_tokens,
		named_connections,
		shared_resources,
		deploymentParameters
	}

	/**
	 * Job type.
	 */
	public enum MigrationJobType {
		IMPORT, EXPORT
	}

	/**
	 * Content type of the job.
	 */
	public enum MigrationContentType {
		/**
		 * Each constant's name is sent through toString as configurationContentType, so renaming
		 * one changes what the server receives.
		 */
		SYSTEM, PROJECTS
	}

	/**
	 * Status of the job.
	 */
	public enum MigrationJobStatus {
		/**
		 * SUCCESS and FAILURE are the only states waitUntilJobDone treats as finished. A new
		 * terminal state would need adding there, or synchronous calls would poll forever.
		 */
		SUBMITTED, IN_PROCESS, SUCCESS, FAILURE
	}
}
