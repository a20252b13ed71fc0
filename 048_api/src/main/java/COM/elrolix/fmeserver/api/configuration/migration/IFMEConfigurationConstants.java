package COM.elrolix.fmeserver.api.configuration.migration;

/** Configuration API specific constants */
public interface IFMEConfigurationConstants
{
    public static final String kPropCategoryMigration = "CONFIG_MIGRATION";
    public static final String kPropApiVersion = "CONFIG_API_VERSION";
    public static final String kPropFormatVersion = "CONFIG_FORMAT_VERSION";
    public static final String kPropSchemaVersion = "CONFIG_SCHEMA_VERSION";
    public static final String kPropServerVersion = "CONFIG_SERVER_VERSION";
    public static final String kPropServerEncrypt = "CONFIG_SERVER_ENCRYPT";
    public static final String kPropServerEncryptString = "FME_Server_Encrypt_Test_String";

    /**
     * Import mode directives for overwriting existing data within the package
     * file.
     */
    public static final String kKeywordConfigImportMode = "IMPORT_MODE";
    /**
     * These are the only values parseImportDirectives accepts for IMPORT_MODE and
     * PROJECT_IMPORT_MODE, compared ignoring case.
     */
    public static final String kValueConfigImportInsertMode = "INSERT";
    public static final String kValueConfigImportUpdateMode = "UPDATE";

    /** Regardless of the import mode found within the package, the project import mode
     * can be overridden by the API user.
     */
    public static final String kKeywordConfigProjectImportMode = "PROJECT_IMPORT_MODE";

    /**
     * Flag for disabling all notifications received during the migration
     * operation.
     */
    public static final String kKeywordConfigPauseNotifications = "PAUSE_NOTIFICATIONS";

    public static final String kKeywordConfigTopicOnFailure = "migration_failure_topic";
    public static final String kKeywordConfigTopicOnSuccess = "migration_success_topic";

    /**
     * Configuration Activity Types
     */
    public static enum MigrationJobType
    {
        /**
         * Constant names are written to and read from the jobType attribute. Renaming one changes
         * the encoded value and what can be read back.
         */
        IMPORT, EXPORT
    }
}
