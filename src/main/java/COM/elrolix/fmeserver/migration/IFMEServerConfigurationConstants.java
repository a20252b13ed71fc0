package COM.elrolix.fmeserver.migration;

/**
 * The value starts and ends with "/", so it is treated as a directory path.
 */
public interface IFMEServerConfigurationConstants {

    /**
     * When importing, the local repository to extract the files to.
     */
    String kMigrationImportTempPackagePath = "/temp/import/"; // NO_I18N
}
