package COM.elrolix.fmeserver.relay.plugin;

/**
 * Configuration keys and resource string IDs for the WebSocket publisher plugin. Its resource
 * numbers start at 801000, the same values that the UDP constants and the directory-watch thread
 * pass to their loggers.
 */
public interface IFMEPublisherPluginWebSocketConstants  
{ 
	//Configuration parameters  
	static final String kConfTargetURL  = "WS_URL"; 
	static final String kConfStreamID   = "WS_STREAM_ID"; 
	static final String kConfMaxWorkerThreads = "MAX_WORKER_THREADS"; 
	static final String kConfKeyManagerAlgorithm = "WEBSOCKET_KEY_MANAGER_ALGORITHM";
	/**
	 * These are key names only. The keystore password and path are read from configuration under
	 * these names.
	 */
	static final String kConfKeyStorePassword = "WEBSOCKET_KEYSTORE_FILE_PASSWORD";
	static final String kConfKeyStoreFilePath = "WEBSOCKET_KEYSTORE_FILE_PATH";
	/**
	 * The boolean switch that enables SSL is read under this key name.
	 */
	static final String kConfKeyEnableSSL = "WEBSOCKET_ENABLE_SSL";
	
	// Resource Strings  
	static final int kResAppDescriptorCore = 801000;	// #  
	
	// On startup  
	// Recording the plugin version, etc.  
	// (Do not generate NT event log entry)  
	static final int kResOnStartup         = 801001;  // s  
	
	// On configure
	// This string indicates the Publisher plugin has been configured.  
	// (Do not generate NT event log entry)  
	static final int kResOnConfigure       = 801002;  // s  
	
	// On shutdown  
	// (Do not generate NT event log entry)  
	static final int kResOnShutdown        = 801003;  // SI  
	
	// On publication added  
	// This string indicates the publication has been added.  
	static final int kResPublicationAdded   = 801004;  // I  
	
	// On publication skipped  
	static final int kResPublicationIgnored   = 801005;  // W  
	
	// On invalid target
    static final int kResInvalidTarget = 801008;
    
	// On invalid publication stream  
	static final int kResInvalidStream = 801009;  // W 
    
    // On unable to resolve target address
    static final int kResCannotResolveAddress = 801010;
    
    // On target connection refused
    static final int kResConnectionRefused = 801011; 
    
    // On add new publication
    // This string indicates the publication is successfully added.
    static final int kResOnAddPublication     = 801012;  // SI

    // On remove existing publication
    // This string indicates the publication is successfully removed.
    static final int kResOnRemovePublication  = 801013;  // S
 
}
