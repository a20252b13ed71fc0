/*
 * Holds the S3 subscriber plugin constants as static fields of a final class rather than an
 * interface, so callers reference them through the class name and the class cannot be subclassed.
 * It pairs upper-case configuration keys with lower-case keys for the same eight settings, lists
 * six permission names and assigns logger message codes.
 */
package COM.elrolix.fmeserver.notification.plugin;

public final class IFMESubscriberPluginS3Constants {

	/**
	 * The constructor is private, so no instance can be created outside this class; every member
	 * is static.
	 */
	private IFMESubscriberPluginS3Constants() {
		// no-op constructor
	}

	final public static String	kConfAccessKey					= "S3_ACCESS";
	final public static String	kConfSecretKey					= "S3_SECRET";
	final public static String	kConfBucket						= "S3_BUCKET";
	final public static String	kConfRemoteDest					= "S3_REMOTE_UPLOAD_DIRECTORY";
	final public static String	kConfLocalSource				= "S3_LOCAL_SOURCE_PATH";
	final public static String	kConfEncryption					= "S3_ENCRYPTION";
	final public static String	kConfVersion					= "S3_VERSION";
	final public static String	kConfPermission					= "S3_PERMISSION";
	final public static String 	kConfMaxWorkerThreads 			= "MAX_WORKER_THREADS";

	/**
	 * Lower-case keys for the same settings as the kConf keys above, in the same order: access
	 * key, secret key, bucket, remote destination, local source, encryption, version and
	 * permission.
	 */
	final public static String	kS3AccessKey					= "aws_access_key";
	final public static String	kS3SecretKey					= "aws_secret_key";
	final public static String	kS3Bucket						= "s3_bucket";
	final public static String	kS3RemoteDest					= "s3_remote_dest";
	final public static String	kS3LocalSource					= "s3_local_src";
	final public static String	kS3Encryption					= "s3_encryption";
	final public static String	kS3Version						= "s3_version";
	final public static String	kS3Permission					= "s3_permission";

	/**
	 * Six permission names, kept as upper-case strings with underscores.
	 */
	final public static String	kPermissionPrivate				= "PRIVATE";
	final public static String	kPermissionPublicRead			= "PUBLIC_READ";
	final public static String	kPermissionPublicWrite			= "PUBLIC_WRITE";
	final public static String	kPermissionAuthRead				= "AUTH_READ";
	final public static String	kPermissionBucketRead			= "BUCKET_READ";
	final public static String	kPermissionBucketFull			= "BUCKET_FULL";

	/**
	 * Codes 808000 to 808013 run consecutively in declaration order.
	 */
	final public static int		kResAppDescriptorCore           = 808000;
	final public static int		kResOnStartup                   = 808001;
	final public static int		kResOnConfigure                 = 808002;
	final public static int		kResOnShutdown                  = 808003;
	final public static int		kResStartMaxWorker				= 808004;
	final public static int		kResOnAmazonException			= 808005;
	final public static int		kResOnFail						= 808006;
	final public static int		kResOnResolveMacros				= 808007;
	final public static int		kResOnZipFile					= 808008;
	final public static int		kResCannotUploadLocalSource		= 808009;
	final public static int		kResCannotUpdateVersion			= 808010;
	final public static int		kResNoLocalSource				= 808011;
	final public static int		kResEmptyFolderFail				= 808012;
	final public static int		kResUploadInterrupted			= 808013;

	/**
	 * The remaining codes come from the 803015 to 803025 range rather than the 808000 block, so a
	 * lookup by number must use these exact values.
	 */
	final public static int		kResLocalSourceUnknown			= 803015;
	final public static int		kResSubscriptionIgnored			= 803016;
	final public static int		kResStartingUpload				= 803017;
	final public static int		kResFinishedUploading			= 803018;
	final public static int		kResInvalidProperty				= 803019;
	final public static int		kResExpressionParsingZipFunctionRemoved	= 803020;
	final public static int		kResExpressionParsingException	= 803021;
	final public static int		kResBucketNotSpecified			= 803022;
	final public static int		kResAccessKeyNotSpecified		= 803023;
	final public static int		kResSecretKeyNotSpecified		= 803024;

	final public static int		kResPathNotFound				= 803025;

}
