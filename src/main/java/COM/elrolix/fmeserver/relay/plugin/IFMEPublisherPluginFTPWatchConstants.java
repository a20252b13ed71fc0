/*
 * Lists, as interface constants, the configuration keys for reaching and polling an FTP server
 * (host, port, credentials, encryption, connection type, path, recursion, interval, filter, SSL
 * verification), the create, modify and delete topic names in prefixed and plain form, and message
 * resource ids from 801000 to 801029. In the WebSocket plugin the same pattern passes such ids to
 * messageLogger_.inform.
 */
package COM.elrolix.fmeserver.relay.plugin;

public interface IFMEPublisherPluginFTPWatchConstants
{
	// String resources used by the FTP Watch Publisher Plugin.

	// Core config file entries
	public static final String kConfFTPWatchHost = "FTPWATCH_HOST";
	/**
	 * Values are looked up by these exact strings, as the WebSocket plugin does with
	 * configFile_.getProperty, so changing a string changes which configuration entry is read.
	 */
	public static final String kConfFTPWatchPort = "FTPWATCH_PORT";
	public static final String kConfFTPWatchUsername = "FTPWATCH_USERNAME";
	public static final String kConfFTPWatchPassword = "FTPWATCH_PASSWORD";
	public static final String kConfFTPWatchEncryption = "FTPWATCH_ENCRYPTION";
	public static final String kConfFTPWatchPathToWatch = "FTPWATCH_PATH";
	public static final String kConfFTPWatchRecursive = "FTPWATCH_RECURSIVE";
	public static final String kConfFTPWatchPollInterval = "FTPWATCH_INTERVAL";
	public static final String kConfFTPWatchConnectionType = "FTPWATCH_CONNECTION";
	public static final String kConfFTPWatchFilter = "FTPWATCH_FILTER";
	public static final String kConfFTPVerifySSL = "FTPWATCH_VERIFYSSL";

	// Topic names
	public static final String kEntryCreate = "ENTRY_CREATE";
	public static final String kEntryModify = "ENTRY_MODIFY";
	public static final String kEntryDelete = "ENTRY_DELETE";	
	/**
	 * Plain topic names repeat the events of the ENTRY_ names above.
	 */
	public static final String kCREATE = "CREATE";
	public static final String kMODIFY = "MODIFY";
	public static final String kDELETE = "DELETE";
	
	// MessageIDAnchor
	static final int kResAppDescriptorCore = 		801000;
	static final int kResOnStartup =        		801001;
	static final int kResOnConfigure =      		801002;
	static final int kResOnShutdown =       		801003;
	
	/**
	 * 801006 is not assigned; ids jump from 801005 to 801007.
	 */
	static final int kResFtp4jError =       		801004;
	static final int kResInterrupted =      		801005;
	
	static final int kResPublicationDetails =  		801007;
	static final int kResInvalidPollInterval =  	801008;
	static final int kResNotificationPublished =  	801009;
	static final int kResConnectedToFTPServer =  	801010;
	 static final int kResPollingFailed = 			801011;
	static final int kResVerifySSL = 				801012;
	static final int kResInvalidHostname = 			801013;
	static final int kResInvalidPortNumber = 		801014;
	static final int kResSSLHandshakeError = 		801015;
	static final int kResSSLException = 			801016;
	static final int kResNoUsername = 				801017;
	static final int kResSocketTimeout = 			801018;
	static final int kResPathNotFound = 			801019;
	static final int kResPathFound = 				801020;
	
	/**
	 * Ids resume after the path messages and continue without gaps to 801029.
	 */
	static final int kResPublicationIgnored =       801021;
	static final int kResUnexpectedError =       	801022;
	
	static final int kResBadCredentials =       	801023;
	static final int kResBadPath =       			801024;
	static final int kResIllegalReply =       		801025;
	static final int kResWatchingPathNotFound = 	801026;
	
	static final int kResOnAddPublication =     	801027;
	static final int kResOnRemovePublication =  	801028;	
	static final int kResFrequentPollInterval = 	801029;
	
	// MessageIDAnchor
}
