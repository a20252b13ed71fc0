/*
 * WebSocket subscriber plugin constants: SSL keystore configuration keys, target URL and stream
 * keys, operation and topic keywords, and logger message codes numbered 803000 to 803020.
 * Implementing classes use them unqualified.
 */
package COM.elrolix.fmeserver.notification.plugin;

public interface IFMESubscriberPluginWebSocketConstants
{
    /**
     * These four keys cover SSL: the key manager algorithm, the keystore password and path, and
     * the enable switch.
     */
    String kConfKeyManagerAlgorithm = "WEBSOCKET_KEY_MANAGER_ALGORITHM";
    String kConfKeyStorePassword = "WEBSOCKET_KEYSTORE_FILE_PASSWORD";
    String kConfKeyStoreFilePath = "WEBSOCKET_KEYSTORE_FILE_PATH";
    String kConfKeyEnableSSL = "WEBSOCKET_ENABLE_SSL";

    String	kConfTargetURL                   = "WS_URL";
    String	kConfStreamID                    = "WS_STREAM_ID";

	/**
	 * Lower-case keyword names, unlike the upper-case configuration keys.
	 */
	String	kWebSocketOp					= "ws_op";
	String	kWebSocketTopic					= "ws_topic";
    /**
     * A value rather than a key, unlike the two keywords above.
     */
    String  kWebSocketOpSenderSend          = "subscriber_send";

	// message codes
    int     kResAppDescriptorCore           = 803000;
    int     kResOnStartup                   = 803001;
    int     kResOnConfigure                 = 803002;
    int     kResOnShutdown                  = 803003;
    int     kResEventConfig                 = 803004;
    int     kResClientChannelClosed         = 803005;
    int     kResClientChannelConnected      = 803006;
    int     kResUnexpectedHttpResponse      = 803007;
    int		kResClientReceivedMsg			= 803008;
    int     kResClientReceivedPong          = 803009;
    int     kResClientReceivedClosing       = 803010;
    int     kResClientReceivedPing          = 803011;
    int     kResUnsupportedProtocol         = 803012;
    int     kResClientConnecting            = 803013;
    int     kResClientSendingMsg            = 803014;
    int     kResClientSendingClose          = 803015;
	int     kResMissingStreamAndClients     = 803016;
	int     kResInvalidTarget               = 803017;
	int 	kResInvalidStream               = 803018;
	int     kResCannotResolveHost           = 803019;
	int     kResConnectionRefused           = 803020;
}
