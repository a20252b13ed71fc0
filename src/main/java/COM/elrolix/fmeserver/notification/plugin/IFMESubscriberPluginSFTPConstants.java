package COM.elrolix.fmeserver.notification.plugin;

///////////////////////////////////////////////////////////////////////////////////////////////////
/**
 * Subscription constants used for the SFTP plugin, mostly resource IDs
 */
public final class IFMESubscriberPluginSFTPConstants
{
    // ---------------------------------------------
    // subscription plugin configuration xml tags
    // ---------------------------------------------

    /** Maximum number of worker threads*/
    public static final String kConfMaxWorkerThreads  = "MAX_WORKER_THREADS";

    /** The name of the file containing the configuration information,
        this is no included in the tags in the subscription, but can
        be included in the trigger.*/
    public static final String kConfServerConfigFile  = "SERVER_CONFIG_FILE_NAME";

    /* SFTP: IP address or name of the remote host.*/
    public static final String kConfHost  = "HOST";

    /** SFTP: Port to connect to.*/
    public static final String kConfPort  = "PORT";

    /** SFTP: Username to use for login.*/
    public static final String kConfUsername  = "USERNAME";

    /** SFTP: Password to use for login.*/
    public static final String kConfPassword  = "PASSWORD";

    /** SFTP: Remote path of the destination directory.*/
    public static final String kConfRemoteDest  = "REMOTE_UPLOAD_DIRECTORY";

    /** SFTP: Path of the local source file.*/
    public static final String kConfLocalSource  = "LOCAL_SOURCE_PATH";

    /** SFTP: Path of the known hosts file.*/
    public static final String kConfKnownHosts = "KNOWN_HOSTS_FILE";

    /** SFTP: Verify the remote server's host key?*/
    public static final String kConfVerifyHost   = "VERIFY_HOST_KEY";

    // ---------------------------------------------
    // params used for constructing and setting up the SFTP plugin subscription
    public static final String kSFTPHost	= "sftp_host";
    /**
     * Lowercase sftp_ parameter names used when setting up the subscription. They are separate
     * strings from the uppercase configuration tags above, so the two sets are not
     * interchangeable.
     */
    public static final String kSFTPPort	= "sftp_port";
    public static final String kSFTPUsername	= "sftp_username";
    public static final String kSFTPPassword	= "sftp_password";
    public static final String kSFTPRemoteDest	= "sftp_remotedestination";
    public static final String kSFTPLocalSource = "sftp_localsource";
    public static final String kSFTPKnownHosts  = "sftp_knownhosts";
    public static final String kSFTPVerifyHost  = "sftp_verifyhost";
    // ---------------------------------------------

    // ---------------------------------------------
    // resource id codes for the  plugin
    // ---------------------------------------------
    public static final int kResAppDescriptorCore           = 801000;
    /**
     * Ids are kResAppDescriptorCore plus an offset, e.g. kResOnStartup = 801001. Offsets run from
     * 1 to 26 with no gaps and must stay under 1000 to keep clear of the 803000 WebSocket block.
     */
    public static final int kResOnStartup                   = kResAppDescriptorCore + 1;
    public static final int kResOnConfigure                 = kResAppDescriptorCore + 2;
    public static final int kResOnShutdown                  = kResAppDescriptorCore + 3;
    /**
     * kResMissingConfigFileParam (801004) comes before kResStartMaxWorker, so in this plugin
     * StartMaxWorker is +5, not +4 as in the JMS and S3 lists.
     */
    public static final int kResMissingConfigFileParam      = kResAppDescriptorCore + 4;
    public static final int kResStartMaxWorker              = kResAppDescriptorCore + 5;

    public static final int kResLocalSourceInvalid  		= kResAppDescriptorCore + 6;

	/**
	 * This is 801007. The similarly named kResPortInvalid below is a separate id, 801017, not an
	 * alias.
	 */
	public static final int kResInvalidPort               	= kResAppDescriptorCore + 7;
    public static final int kResSendingNotification       	= kResAppDescriptorCore + 8;
	
    // SFTP-specific
    public static final int kResCannotUploadLocalSource     = kResAppDescriptorCore + 9;
    public static final int kResTransferStarted             = kResAppDescriptorCore + 10;
    public static final int kResTransferFinished            = kResAppDescriptorCore + 11;
    public static final int kResTransferFailed              = kResAppDescriptorCore + 12;
    public static final int kResTransferred                 = kResAppDescriptorCore + 13;
    public static final int kResHostKeyVerificationOff      = kResAppDescriptorCore + 14;
    public static final int kResHostsFileInvalid            = kResAppDescriptorCore + 15;
    
    //Error/Warning Messages 
    public static final int kResHostNotSpecified            = kResAppDescriptorCore + 16;
    /**
     * Distinct from kResInvalidPort (801007). Code looking up one will not match the other.
     */
    public static final int kResPortInvalid                 = kResAppDescriptorCore + 17;
    public static final int kResUsernameNotSpecified        = kResAppDescriptorCore + 18;
    public static final int kResKnownHostsNotSpecified      = kResAppDescriptorCore + 19;
    public static final int kResHostInvalid                 = kResAppDescriptorCore + 20;
    public static final int kResConnectionRefused           = kResAppDescriptorCore + 21;
    public static final int kResFileNotFound                = kResAppDescriptorCore + 22;
    public static final int kResNoHostKey                   = kResAppDescriptorCore + 23;
      
    //explostSubscriberExpression
    public static final int kResExpressionParsingZipFunctionRemoved            = kResAppDescriptorCore + 24;
    /**
     * Offsets 24 and 25 give 801024 and 801025. The next free offset after kResSubscriptionIgnored
     * is 27.
     */
    public static final int kResExpressionParsingException            = kResAppDescriptorCore + 25;
    
  //IFMESubscription
    public static final int kResSubscriptionIgnored = kResAppDescriptorCore + 26;
    /**
     * The private constructor and the final class make this a constants holder that cannot be
     * instantiated or subclassed.
     */
    private IFMESubscriberPluginSFTPConstants(){
    }

}
