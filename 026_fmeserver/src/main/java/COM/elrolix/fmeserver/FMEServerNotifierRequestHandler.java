/*
 * Extends the base request handler with a second listening socket for subscriber registrations.
 * Its port comes from NOTIFIER_REGISTRATION_PORT through loadAdditionalPortConfigParams, which
 * must run before openAdditionalServerSocketChannels binds the socket. The registration channel is
 * non-blocking and is registered for accepts on the shared selector. Client requests and
 * registration accepts are both handed to the FMEServerNotifier.
 */
package COM.elrolix.fmeserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Properties;

public class FMEServerNotifierRequestHandler extends RequestHandlerBase
{

    private static final String kClientRequestPortConfigName
        = "NOTIFIER_REQUEST_PORT";
    private static final String kSubscriberRegistrationPortConfigName
        = "NOTIFIER_REGISTRATION_PORT";

    private FMEServerNotifier fmeServer_;

    private int subscriberRegistrationPort_;
    private ServerSocketChannel sscSubscriberRegistration_;
    /**
     * Kept so that handleServerSocketChannelConnectRequest can recognize registration accepts by
     * comparing key identity.
     */
    private SelectionKey sscSubscriberRegistrationKey_;

	/**
	 * Constructor.
	 */
	public FMEServerNotifierRequestHandler(FMEServerNotifier fmeServer)
	{
		super();
		fmeServer_ = fmeServer;
	}

	protected String getClientRequestPortConfigName()
	{
		return kClientRequestPortConfigName;
	}

	protected FMEServerResponse handleFMEServerClientRequest(String clientFullRequest,
                                                             int apiVersion,
                                                             SocketChannel channel)
	{
		return fmeServer_.handleFMEServerClientRequest(clientFullRequest, apiVersion, channel);
	}

	protected boolean openAdditionalServerSocketChannels()
	{
	    try
	    {
            // Subscriber Registration socket channel
            sscSubscriberRegistration_ = ServerSocketChannel.open();
            // Non-blocking mode must be set before register, because a selector rejects channels
            // that are in blocking mode.
            sscSubscriberRegistration_.configureBlocking(false);
            sscSubscriberRegistration_.socket().bind(
                    new InetSocketAddress(subscriberRegistrationPort_), maxPendingConnectRequests_);
            sscSubscriberRegistrationKey_ = sscSubscriberRegistration_.register(selector_, SelectionKey.OP_ACCEPT);

            return true;
		}
		catch (IOException ex)
		{
			msgLogger_.fatal(401830, new Object [] { "FME Server Registration" });
			msgLogger_.logStackTrace(ex);
			// The partly opened channel is closed, and any close error is ignored because the
			// method already returns false.
			if (sscSubscriberRegistration_ != null)
			{
				try
				{
					sscSubscriberRegistration_.close();
				}
				catch (IOException closeEx)
				{
				}
			}
			return false;
		}
	}

	protected boolean loadAdditionalPortConfigParams(Properties configProperties)
	{
        int port = getPortConfigParams(configProperties, kSubscriberRegistrationPortConfigName);
        // A result of -1 is treated as failure and leaves subscriberRegistrationPort_ unchanged.
        if (port == -1)
            return false;
        else
            subscriberRegistrationPort_ = port;
        return true;
	}

	protected void logAdditionalInitParamValues()
	{
		msgLogger_.inform(2,
				new Object [] {kSubscriberRegistrationPortConfigName,
						       subscriberRegistrationPort_});
	}

	protected boolean handleServerSocketChannelConnectRequest(SelectionKey key)
	{
        // Returns true only for an acceptable key that belongs to the registration channel, and
        // false for any other key.
        boolean sscRequest = false;

	    // Accept a pending subscriber registration connection.
	    if (key == sscSubscriberRegistrationKey_ && key.isAcceptable())
	    {
            fmeServer_.handleSubscriberRegistrationRequest(sscSubscriberRegistration_);
            sscRequest = true;
	    }

		return sscRequest;
	}

}
