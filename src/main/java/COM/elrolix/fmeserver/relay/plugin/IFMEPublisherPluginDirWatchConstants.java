/*
 * Gathers, as interface constants, the keys looked up in a directory-watch configuration, two
 * spellings of the create, delete and modify topic names, and integer message resource ids running
 * from 801000 to 801016 with no gaps. A class that implements this interface can use every name
 * unqualified, as the WebSocket plugin does with its own constants interface.
 */
package COM.elrolix.fmeserver.relay.plugin;

public interface IFMEPublisherPluginDirWatchConstants
{
	// Core config file entries
	public static final String kConfDirWatchPath =  "DIRWATCH_PATH";
	public static final String kConfDirWatchRecursive = "DIRWATCH_RECURSIVE";
	public static final String kConfDirWatchFilter =  "DIRWATCH_FILTER";
	public static final String kConfDirWatchPollInterval =  "DIRWATCH_POLLINTERVAL";
	public static final String kConfDirWatchFolder = "DIRWATCH_INCLUDEFOLDER";
	
	// Topic names
	public static final String kENTRY_CREATE = "ENTRY_CREATE";
	public static final String kENTRY_DELETE = "ENTRY_DELETE";
	public static final String kENTRY_MODIFY = "ENTRY_MODIFY";
	
	/**
	 * The same three events without the ENTRY_ prefix, declared alongside the prefixed names
	 * above.
	 */
	public static final String kCREATE = "CREATE";
	public static final String kDELETE = "DELETE";
	public static final String kMODIFY = "MODIFY";
	
	// Message IDs
	static final int kResAppDescriptorCore =    801000;
	/**
	 * Interface fields are implicitly public, static and final, so these ids need no modifiers to
	 * be visible to implementing classes.
	 */
	static final int kResOnStartup =            801001;
	static final int kResOnConfigure =		    801002;
	static final int kResOnShutdown =		    801003;
	static final int kResPublicationDetails =	801004;
	static final int kResPublicationIgnored =	801005;
	static final int kResPublishEventOutput =	801006;
	static final int kResInvalidPath =			801007;
	static final int kResPathDoesNotExist =		801008;
	static final int kResInterrupted =		    801009;
	static final int kResInvalidPollInterval =	801010;
	static final int kResPollingFailed =		801011;
	static final int kResFileStillBeingTransferred = 801012;
	static final int kResFileListingFailed =    801013;
	static final int kResOnAddPublication =     801014;
	static final int kResOnRemovePublication =  801015;
	static final int kResFrequentPollInterval = 801016;
}
