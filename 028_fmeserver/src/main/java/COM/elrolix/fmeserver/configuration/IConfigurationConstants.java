package COM.elrolix.fmeserver.configuration;

/**
 * Appended directly to ROOT_PATH, so ROOT_PATH should not end with a slash.
 */
interface IConfigurationConstants
{
    /**
     * Base on top of rootPath_ where the config file is located. The file is expected to exist already, so 
     * this is for modification of the existing file
     */
    public static final String kFmeServerConfigFileBasePath = "/Server/fmeServerConfig.txt";
}
