/*
 * Property keys, and the literal "true", shared by the publisher plugin base and factory when
 * reading configuration.
 */
package COM.elrolix.fmeserver.plugin;

public interface IFMEPublisherPluginConstants
{
    static final String kConfRelayerHostName = "RELAYER_HOST_NAME";
    /**
     * When this key is absent, the publisher's init uses port 7076.
     */
    static final String kConfRelayerRegPort = "RELAYER_REGISTRATION_PORT";
    static final String kConfPublisherName = "PUBLISHER_NAME";
    static final String kConfPublisherHost = "PUBLISHER_HOST";
    static final String kConfPublisherToken = "PUBLISHER_TOKEN";
    static final String kConfResourcePath = "RESOURCE_PATH";
    static final String kConfResourceBundle = "RESOURCE_BUNDLE";
    static final String kConfLogFileName = "LOG_FILE_NAME";
    static final String kConfLogConfigPath = "LOG_CONFIG_PATH";
    static final String kConfLocaleConfigPath = "LOCALE_CONFIG_PATH";
    static final String kConfFmeServerHostName = "FME_SERVER_HOST_NAME";
    static final String kConfNotifierRequestPort = "NOTIFIER_REQUEST_PORT";
    static final String kConfSecurityCluster = "SECURITY_FME_SERVER_CLUSTER";
    /**
     * Used as a category and property name pair on the publisher's property accessor; refresh
     * reloads the key only when the value equals kConfTrue.
     */
    static final String kConfRefresh = "fmerefresh";
    static final String kConfEncryptionKey = "fmeencryptionkey";
    static final String kConfTrue = "true";
}
