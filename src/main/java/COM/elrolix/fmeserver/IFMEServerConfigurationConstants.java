package COM.elrolix.fmeserver;

/**
 * Keys for server configuration properties. Every value is a string. A key ending in Default is
 * paired with the key of the same name, which is why ports are kept as strings such as "7069"
 * rather than numbers.
 */
public interface IFMEServerConfigurationConstants
{
	// server host name
	String kConfFMEServerHostName = "FME_SERVER_HOST_NAME";
	
	// The URL to the FME Server Web service. e.g. http://<hostname>:8080/fmeserver/
	String kConfFMEServerWebURL = "FME_SERVER_WEB_URL";

	// the connection request port
	String kConfConnectionRequestPort = "CONNECTION_REQUEST_PORT";
	String kConfConnectionRequestPortDefault = "7069";

	// core request port
	String kConfCoreRequestPort = "REQUEST_PORT";
	String kConfCoreRequestPortDefault = "7071";
	// scheduler request port
	String kConfSchedulerRequestPort = "SCHEDULER_REQUEST_PORT";
	String kConfSchedulerRequestPortDefault = "7073";
	// notifier request port
	String kConfNotifierRequestPort = "NOTIFIER_REQUEST_PORT";
	String kConfNotifierRequestPortDefault = "7072";
	// relayer request port
	String kConfRelayerRequestPort = "RELAYER_REQUEST_PORT";
	String kConfRelayerRequestPortDefault = "7075";
	// shared resource request port
	String kConfSharedResourceRequestPort = "SHAREDRESOURCE_REQUEST_PORT";
	String kConfSharedResourceRequestPortDefault = "7079";
	// cleanup request port
	String kConfCleanupRequestPort = "CLEANUP_REQUEST_PORT";
	String kConfCleanupRequestPortDefault = "7081";

	String kConfSecurityFMEServerCluster = "SECURITY_FME_SERVER_CLUSTER";
	String kConfSecurityFMEServerClusterDefault = "DEFAULT";
	
	String kConfResourcePath = "RESOURCE_PATH";
	String kConfLocale = "LOCALE";
	
	/**
	 * This is a property key string like the others, even though its name starts with kServer
	 * rather than kConf.
	 */
	String kServerConnectionPoolExpiry = "CONNECTIONPOOL_EXPIRY";
}
