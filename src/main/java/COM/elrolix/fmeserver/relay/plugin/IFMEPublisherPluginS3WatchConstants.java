/*
 * Holds, as interface constants, the keys for watching an S3 bucket (credentials, bucket, path,
 * poll interval, recursion, filter), the create, delete and modify topic names, the path
 * separator, and message resource ids from 801000 to 801022.
 */
package COM.elrolix.fmeserver.relay.plugin;

public interface IFMEPublisherPluginS3WatchConstants
{
	// Core config file entries
	public static final String kConfS3WatchAccessKey =   "S3WATCH_ACCESSKEY";
	public static final String kConfS3WatchSecretKey =   "S3WATCH_SECRETKEY";
	public static final String kConfS3WatchBucketName =  "S3WATCH_BUCKETNAME";
	public static final String kConfS3WatchPath = "S3WATCH_PATH";
	public static final String kConfS3WatchPollInterval = "S3WATCH_POLLINTERVAL";
	public static final String kConfS3WatchRecursive = "S3WATCH_RECURSIVE";
	public static final String kConfS3WatchFilter = "S3WATCH_FILTER";
	
	// Topic names
	public static final String kCREATE = "CREATE";
	public static final String kDELETE = "DELETE";
	public static final String kMODIFY = "MODIFY";

	// Path Separator
	public static final String kS3PathSeparator = "/";
	
	// Message IDs
	static final int kResAppDescriptorCore = 801000;
	static final int kResOnStartup =         801001;
	static final int kResOnConfigure =       801002;
	static final int kResOnShutdown =        801003;

	/**
	 * 801004, 801006 and 801013 are not assigned in this interface.
	 */
	static final int kResNotificationPublished = 801005;
	static final int kResInvalidPollInterval = 801007;
	static final int kResPublicationDetails  = 801008;
	static final int kResErrorOccurred      = 801009;
	static final int kResInterrupted        = 801010;
	static final int kResPathNotFound       = 801011;
	static final int kResPathFound		  	  = 801012;

	static final int kResBucketNotSpecified = 801014;
	static final int kResAccessKeyNotSpecified        = 801015;
	static final int kResSecretKeyNotSpecified        = 801016;
	static final int kResWatchingPathNotFound  = 801017;

	static final int kResOnAddPublication	 = 801018;
	static final int kResOnRemovePublication   = 801019;
	static final int kResFrequentPollInterval = 801020;

	static final int kResIncorrectSecretKey = 801021;
	static final int kResIncorrectAccessKey = 801022;
}
