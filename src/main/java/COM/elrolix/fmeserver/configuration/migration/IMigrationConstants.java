package COM.elrolix.fmeserver.configuration.migration;

/**
 * Migration constants for import/export
 */
public interface IMigrationConstants {

    /**
     * Selects whether a job handles system configuration or projects. The job queries in
     * IMigrationManager can filter by this type.
     */
    public static enum FMEConfigurationContentType {
        SYSTEM, PROJECTS
    }

    /**
     * Used for both the system import mode (kMigImportMode) and the project import mode
     * (kMigProjImportMode). The two can therefore differ within one import.
     */
    public static enum FMEConfigurationImportMode {
        INSERT, UPDATE
    }

    /**
     * Only QUICK_IMPORT is tested by ImportConfiguration.quickImport(). Every other value makes
     * that method return false.
     */
    public enum RunType {
        QUICK_IMPORT, DRY_RUN, RUN_READY, LEGACY
    }

    /**
     * Default name of an exported configuration package.
     */
    public static final String kDefaultConfigPackageName = "ServerConfigPackage.fsconfig";

    /**
     * Key for the export filter setting.
     */
    public static final String kMigExportFilter = "exportFilter";

    public static final String kMigResourceName = "resourceName";

    public static final String kMigPackagePath = "packagePath";

    public static final String kMigPackageName = "packageName";

    /**
     * Name multi-directives to apply to the workspaces during the export/import workflows.
     */
    public static final String kMigNmDirectives = "nmDirectives";

    /**
     * The import mode, i.e. FMEConfigurationImportMode.
     */
    public static final String kMigImportMode = "importMode";

    /**
     * The project import mode, i.e. FMEConfigurationImportMode.
     */
    public static final String kMigProjImportMode = "projImportMode";

    /**
     * Pause data driven notifications by setting the minimum next scheduled execution datetime for all tasks with start time of the await
     * completed task to max value. Then at the end of migration task update, tasks' next scheduled execution datetime will be updated to the
     * actual value.
     */
    public static final String kMigPauseNotification = "pauseNotification";

    /**
     * Excludes sensitive information from being exported.
     */
    public static final String kMigExcludeSensitiveInfo = "excludeSensitiveInfo";

    /**
     * Key for the disableProjectItems flag that is passed to insertMigrationExportJob.
     */
    public static final String kMigDisableProjectItems = "disableProjectItems";

    /**
     * Key for the skipValidation flag that is passed to insertMigrationExportJob.
     */
    public static final String kMigSkipValidation = "skipValidation";

    /**
     * Pre 2021 config package was exported from a server with the build number up to 20999.
     */
    public static final long kServerBuildNum2021Start = 21000;
}
