/*
 * Supplies, as interface constants, the keys for an IMAP mail poller's configuration, the allowed
 * values of its security, fetch and filter settings, the protocol names matching each security
 * choice, and message resource ids from 809000 to 809035. Option values are plain strings, so any
 * comparison with a configured value depends on their exact spelling and case.
 */
package COM.elrolix.fmeserver.relay.plugin;

public interface IFMEPublisherPluginIMAPConstants
{
	// Core config file constants
	public static final String kConfIMAPServer = "IMAP_SERVER";
	public static final String kConfIMAPServerPort = "IMAP_PORT";
	public static final String kConfIMAPAccount = "IMAP_ACCOUNT";
	public static final String kConfIMAPPassword = "IMAP_PASSWORD";
	public static final String kConfIMAPServerSecurity = "IMAP_SECURITY";
	public static final String kConfIMAPVerifySsl = "IMAP_VERIFYSSL";
	/**
	 * Unlike the other keys in this block, this and the following four carry no IMAP_ prefix.
	 */
	public static final String kConfIMAPPollInterval = "POLL_INTERVAL";
	public static final String kConfIMAPFetchOption = "FETCH_OPTION";
	public static final String kConfIMAPAttachmentPath = "ATTACHMENT_PATH";
	public static final String kConfIMAPSubjectFilter = "SUBJECT_FILTER";
	public static final String kConfIMAPFilterType = "FILTER_TYPE";
	
	// Security Options
	public static final String kSecurityTLS = "SSL/TLS";
	public static final String kSecurityStartTLS = "STARTTLS";
	public static final String kSecurityNone = "NONE";
	
	// Security protocol
	public static final String kEncryptedProtocol = "imaps";
	public static final String kUnencryptedProtocol = "imap";
	
	// Fetch options
	public static final String kFetchOptionNEW = "NEW";
	public static final String kFetchOptionUNREAD = "UNREAD";
	
	// Filter type
	public static final String kFilterTypeSimple = "Simple";
	public static final String kFilterTypeRegex = "Regex";
	
	// MessageIDAnchor
	static final int kResAppDescriptorCore = 809000;
	
	static final int kResOnStartup = 809001;
	static final int kResOnConfigure = 809002;
	static final int kResOnShutdown = 809003;
	
	static final int kResErrorSharedResourcePath = 809004;
	
	/**
	 * 809005 and later 809015 are not assigned, so the sequence has two gaps.
	 */
	static final int kResConnecting = 809006;
	static final int kResConnectionSucceed =  809007;
	static final int kResSentToTopic = 809008;
	static final int kResConnectionFailed = 809009;
	static final int kResInterrupted = 809010;
	
	static final int kResFetching = 809011;
	static final int kResErrorSendingTopic = 809012;
	static final int kResErrorFetching = 809013;
	static final int kResErrorContent = 809014;
	static final int kResIntegerForInterval = 809016;
	static final int kResPortNotValid = 809017;
	
	static final int kResFetchingNewMessages = 809018;
	static final int kResFetchingNewMessagesAfter = 809019;
	
	static final int kResInvalidHost = 809020;
	static final int kResInvalidPort = 809021;
	static final int kResInvalidAccount = 809022;
	static final int kResInvalidPassword = 809023;
	static final int kResUnknownHost = 809024;
	static final int kResSocketTimeout = 809025;
	
	static final int kResInvalidCredentials = 809026;
	static final int kResPublicationIgnored = 809027;
	static final int kResSslHandshakeError = 809028;
	
	static final int kResFetchOption = 809029;
	static final int kResFilterType = 809030;
	
	static final int kResInvalidDownloadPath = 809031;
	
	static final int kResWarnDefaultPath = 809032;
	
	static final int kResOnAddPublication = 809033;
	static final int kResOnRemovePublication = 809034;
	
	static final int kResFrequentPollInterval = 809035;
	
	// MessageIDAnchor
		
}
