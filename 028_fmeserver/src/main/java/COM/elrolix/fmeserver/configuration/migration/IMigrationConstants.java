/*
 * Holds constants shared by configuration migration: a default package file name, string property
 * keys and two enums for content type and import mode.
 */
package COM.elrolix.fmeserver.configuration.migration;

public interface IMigrationConstants {

    String kDefaultConfigPackageName = "ServerConfigPackage.fsconfig";

    /**
     * As interface fields, these keys are implicitly public static final compile-time constants.
     */
    String kMigExportFilter = "exportFilter";
    String kMigResourceName = "resourceName";
    String kMigPackagePath = "packagePath";
    String kMigPackageName = "packageName";
    String kMigNmDirectives = "nmDirectives";
    String kMigImportMode = "importMode";
    String kMigProjImportMode = "projImportMode";
    String kMigPauseNotification = "pauseNotification";
    String kMigExcludeSensitiveInfo = "excludeSensitiveInfo";
    String kMigDisableProjectItems = "disableProjectItems";


    /**
     * Part of configuration to export/import
     *
     */
    enum FMEConfigurationContentType {
        /**
         * IMigrationManager job and lookup methods take this enum as their contentType argument.
         */
        SYSTEM,
        PROJECTS
    }

    /**
     * Description of import mode for one type of components
     *
     */
    enum FMEConfigurationImportMode {
        /**
         * Import jobs take this enum twice, once for system content and once for projects.
         */
        INSERT,
        UPDATE
    }
}
