/*
 * Resource IDs passed to MessageLogger, which uses them to look up and format log and error texts.
 * The IDs form one consecutive block.
 */
package COM.elrolix.fmeserver.plugin.websocket;

public interface IFMEWebSocketClientConstants {

	//
	// Resource IDs
	//

	public int kResAppDescriptorCore				= 803000;
	public int kResOnStartup 						= 803001;
	public int kResOnConfigure 						= 803002;
	public int kResOnShutdown 						= 803003;
	public int kResEventConfig 						= 803004;
	/**
	 * The IDs from here to kResClientReceivedPing are used by the publisher client handler for
	 * channel, handshake and frame events.
	 */
	public int kResClientChannelClosed              = 803005;
    public int kResClientChannelConnected           = 803006;
    public int kResUnexpectedHttpResponse           = 803007;
    public int kResClientReceivedMsg                = 803008;
    public int kResClientReceivedPong               = 803009;
    public int kResClientReceivedClosing            = 803010;
    public int kResClientReceivedPing               = 803011;
    public int kResUnsupportedProtocol              = 803012;
    public int kResClientConnecting                 = 803013;
    public int kResClientSendingMsg                 = 803014;
    public int kResClientSendingClose               = 803015;

}
