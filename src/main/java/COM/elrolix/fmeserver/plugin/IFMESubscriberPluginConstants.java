/*
 * Declares string constants, shared by implementing or referencing this interface: key names for
 * plugin configuration entries, and one configuration value string.
 */
package COM.elrolix.fmeserver.plugin;

//
// Constants used specifically by the FMESubscriberPlugin.
//
public interface IFMESubscriberPluginConstants
{
  // Plugin Configuration keys.
  public static final String kConfNotifierHostName = "NOTIFIER_HOST_NAME";
  public static final String kConfNotifierRegPort = "NOTIFIER_REGISTRATION_PORT";
  public static final String kConfSubscriberName = "SUBSCRIBER_NAME";
  public static final String kConfSubscriberHost = "SUBSCRIBER_HOST";
  public static final String kConfSubscriberToken = "SUBSCRIBER_TOKEN";
  public static final String kConfResourcePath = "RESOURCE_PATH";
  public static final String kConfResourceBundle = "RESOURCE_BUNDLE";
  public static final String kConfLogFileName = "LOG_FILE_NAME";
  public static final String kConfLogConfigPath = "LOG_CONFIG_PATH";
  public static final String kConfLocaleConfigPath = "LOCALE_CONFIG_PATH";
  public static final String kConfFmeServerHostName = "FME_SERVER_HOST_NAME";
  public static final String kConfNotifierRequestPort = "NOTIFIER_REQUEST_PORT";
  /**
   * The key text carries a SECURITY_ prefix and names an FME server cluster, though the constant
   * name omits both.
   */
  public static final String kConfSecurityCluster = "SECURITY_FME_SERVER_CLUSTER";
  /**
   * These two key strings are lower case, unlike the upper-case keys above, and must be passed
   * exactly as written.
   */
  public static final String kConfRefresh = "fmerefresh";
  public static final String kConfEncryptionKey = "fmeencryptionkey";

  // Configuration value strings
  public static final String kConfTrue = "true";

}
