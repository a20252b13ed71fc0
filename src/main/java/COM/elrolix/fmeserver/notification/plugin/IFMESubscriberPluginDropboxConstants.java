/*
 * Holds the configuration keys, subscription field names and message codes of an upload plugin
 * built around an access token, a local source path and a remote upload directory.
 */
package COM.elrolix.fmeserver.notification.plugin;

public class IFMESubscriberPluginDropboxConstants {
  /**
   * The private constructor stops instances, so the class serves only as a holder of public static
   * constants.
   */
  private IFMESubscriberPluginDropboxConstants() {
    // empty constructor
  }

  // Parameters
  public static final String kConfServerConfigFile = "FME_INCLUDE_FILE";

  public static final String kConfMaxWorkerThreads = "MAX_WORKER_THREADS";

  public static final String kConfDropboxAccessToken = "DROPBOX_ACCESSTOKEN";

  public static final String kConfDropboxLocalSource = "DROPBOX_LOCAL_SOURCE_PATH";

  public static final String kConfDropboxRemoteDest = "DROPBOX_REMOTE_UPLOAD_DIRECTORY";

  // Subscription fields
  public static final String kDropboxLocalSource = "dropbox_localsource";

  public static final String kDropboxRemoteDest = "dropbox_remotedestination";

  // Response codes
  public static final int kResAppDescriptorCore = 801000;

  public static final int kResOnStartup = 801001;

  public static final int kResOnConfigure = 801002;

  public static final int kResOnShutdown = 801003;

  public static final int kResMissingConfigFileParam = 801004;

  public static final int kResStartMaxWorker = 801005;

  public static final int kResLocalSourceInvalid = 801006;

  public static final int kResSendingNotification = 801007;

  public static final int kResCannotUploadLocalSource = 801008;

  public static final int kResTransferStarted = 801009;

  public static final int kResTransferFinished = 801010;

  public static final int kResTransferFailed = 801011;

  public static final int kResTransferred = 801012;

  public static final int kResExceptionMessage = 801013;

  public static final int kResExpressionParsingZipFunctionRemoved = 801014;

  public static final int kResExpressionParsingException = 801015;

  public static final int kResInvalidAccessToken = 801016;

  public static final int kResSkipUploadIgnoredFiles = 801017;

  public static final int kResOnNotification = 801018;

}
