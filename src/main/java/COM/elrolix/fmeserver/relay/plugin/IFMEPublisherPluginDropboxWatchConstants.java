/*
 * Defines the configuration keys, the create, delete and modify topic names and the message
 * resource ids of a Dropbox-watch publisher as interface constants. The ids share the 801000 block
 * with other constants interfaces here, so a class implementing two of them would have to qualify
 * each shared name, since Java rejects an unqualified reference to a field inherited from two
 * interfaces.
 */
package COM.elrolix.fmeserver.relay.plugin;

public interface IFMEPublisherPluginDropboxWatchConstants
{
	// Core config file entries
	public static final String kConfDropboxWatchAccessToken =  "DROPBOXWATCH_ACCESSTOKEN";
	
	public static final String kConfDropboxWatchPathToWatch = "DROPBOXWATCH_PATH";
	public static final String kConfDropboxWatchRecursive =   "DROPBOXWATCH_RECURSIVE";
	public static final String kConfDropboxWatchFilter =      "DROPBOXWATCH_FILTER";
	
	// Topic names
	public static final String kCREATE = "CREATE";
	public static final String kDELETE = "DELETE";
	public static final String kMODIFY = "MODIFY";
	
	// Message IDs
	static final int kResAppDescriptorCore    = 801000;
	static final int kResOnStartup            = 801001;
	static final int kResOnConfigure		  = 801002;
	static final int kResOnShutdown		      = 801003;
	static final int kResPublicationDetails	  = 801004;

	/**
	 * 801005 is not assigned in this interface, so the ids jump from 801004 to 801006.
	 */
	static final int kResPathNotFound		  = 801006;
	static final int kResPathFound		  	  = 801007;
	static final int kResNotificationPublished = 801008;

	static final int kResPollingThreadInterrupted = 801009;
	static final int kResInvalidAccessToken = 801010;
	static final int kResUnknownPathIssue = 801011;
	static final int kResWaitBackoff  = 801012;

	static final int kResWatchingPathNotFound  = 801013;
	static final int kResOnAddPublication	 = 801014;
	static final int kResOnRemovePublication   = 801015;
	static final int kResErrorOccurred		 = 801016;
}
