/*
 * Holds the string keys and numeric message ids for the FTP notification plugin. The kConf strings
 * name plug-in document settings. The kFTP strings are the JSON field names the notifier uses when
 * it logs its configuration. The kRes numbers are passed to the message logger to choose which
 * message it writes.
 */
package COM.elrolix.fmeserver.notification.plugin.ftp;

/*==========================================================================================================
 - This class contains all the constants for the FTP Notification plugin
 ==========================================================================================================*/
public final class IFMESubscriberPluginFTPConstants
	{
	
	/**
	 * The private constructor keeps the class from being instantiated, so it is used only through
	 * its static members.
	 */
	private IFMESubscriberPluginFTPConstants()
		{
		}
	
	// Plug-in document keys.
	public static final String kConfMaxWorkerThreads = "MAX_WORKER_THREADS";
	/**
	 * Timeout settings that feed the notifier's connector; a negative timeout leaves that timeout
	 * unset.
	 */
	public static final String kConfTimeoutClose = "TIMEOUT_CLOSE";
	public static final String kConfTimeoutConnection = "TIMEOUT_CONNECTION";
	public static final String kConfTimeoutRead = "TIMEOUT_READ";
	
	public static final String kConfHost = "HOST";
	public static final String kConfPort = "PORT";
	public static final String kConfUserName = "USERNAME";
	public static final String kConfPassword = "PASSWORD";
	public static final String kConfEncryption = "ENCRYPTION";
	public static final String kConfTransferType = "TRANSFER_TYPE";
	public static final String kConfRemoteDest = "REMOTE_UPLOAD_DIRECTORY";
	public static final String kConfLocalSource = "LOCAL_SOURCE_PATH";
	public static final String kConfConnectionType = "CONNECTION_TYPE";
	public static final String kConfVerifySSL = "VERIFY_SSL";
	
	/**
	 * Field names used by the notifier's configToString; kFTPPassword is not one of the fields it
	 * writes.
	 */
	public static final String kFTPHost = "ftp_host";
	public static final String kFTPPort = "ftp_port";
	public static final String kFTPUserName = "ftp_username";
	public static final String kFTPPassword = "ftp_password";
	public static final String kFTPEncryption = "ftp_encryption";
	public static final String kFTPTransferType = "ftp_transfertype";
	public static final String kFTPRemoteUploadPath = "ftp_destpath";
	public static final String kFTPLocalSourcePath = "ftp_sourcepath";
	public static final String kFTPConnectionType = "ftp_connectiontype";
	public static final String kFTPVerifySSL = "ftp_verifySSL";

	/**
	 * Message ids in the 803000 range; they are public static but not final, so any code can
	 * reassign them at runtime.
	 */
	public static int kResAppDescriptorCore					= 803000;
	public static int kResOnStartup							= 803001;	
	public static int kResOnConfigure						= 803002;
	public static int kResOnShutdown						= 803003;	
	public static int kResSendingPayload					= 803005;	
	public static int kResNotificationException				= 803007;	
	public static int kResStartMaxWorker					= 803008;	
	public static int kResTransferAborted					= 803009;	
	public static int kResTransferCompleted					= 803010;
	public static int kResTransferFailed					= 803011;
	public static int kResTransferStarted					= 803012;
	public static int kResTransferTransferred				= 803013;
	public static int kResCannotUploadLocalSource			= 803014;	
	public static int kResSubscriptionIgnored				= 803015;	
	/**
	 * Ids in the 801000 range, kept separate from the 803000 range used for startup and transfer
	 * messages.
	 */
	public static int kResInvalidHostname					= 801018;
	public static int kResInvalidPortNumber					= 801019;
	public static int kResSSLHandshakeError					= 801020;
	public static int kResSSLException						= 801021;
	public static int kResNoUsername						= 801022;
	public static int kResSocketTimeout						= 801023;
	/**
	 * These two ids are final and cannot be reassigned, unlike the other ints here.
	 */
	public static final int kResExpressionParsingZipFunctionRemoved = 801024;
	public static final int kResExpressionParsingException  = 801025;
	public static int kResSubscriptionIgnoredError				= 801026;
	public static int kResUnexpectedError						= 801027;
	
	/**
	 * Ids used for reply, credential and destination path messages; kResDestDirNotFound and
	 * kResDestDirCreated are logged by changeDirectory before and after it creates missing remote
	 * folders.
	 */
	public static int kResIllegalReply				= 801028;
	public static int kResBadCredentials				= 801029;	
	public static int kResBadDestPath				= 801030;	
	public static int kResDestDirNotFound			= 801031;	
	public static int kResDestDirCreated			= 801032;	
	
	}
