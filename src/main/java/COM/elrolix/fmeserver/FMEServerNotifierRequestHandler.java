/*
 * Runs the notifier's network side on top of RequestHandlerBase: ordinary client requests on the
 * notifier request port are passed straight to FMEServerNotifier, and a second non-blocking
 * listening socket on the registration port accepts subscriber registrations through the same
 * selector. loadAdditionalPortConfigParams must run before openAdditionalServerSocketChannels, or
 * the bind uses port 0 and Java picks any free port. Accepted registration connections are tracked
 * by their selection keys. When one becomes readable, it is handed to the notifier once, then
 * closed, dropped from the set and cancelled.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * The Notifier Request Handler
 *
 */
public class FMEServerNotifierRequestHandler extends RequestHandlerBase {


    private final FMEServerNotifier fmeServer_;
    /**
     * The port used for subscriber registration
     */
    private int subscriberRegistrationPort_;
    private ServerSocketChannel sscSubscriberRegistration_;
    private SelectionKey sscSubscriberRegistrationKey_;
    /**
     * Keys of accepted registration connections. Being in this set is how
     * handleRegistrationRequest tells a registration client's read event apart from other keys on
     * the shared selector.
     */
    private final Set<SelectionKey> registrationClientKeySet_ = Collections.synchronizedSet(new HashSet<>());


    /**
     * Constructor
     */
    public FMEServerNotifierRequestHandler(FMEServerNotifier fmeServer) {
        super();
        fmeServer_ = fmeServer;
    }


    @Override
    protected Configuration.PropertyKey getClientRequestPortPropertyKey() {

        return Configuration.PropertyKey.NOTIFIER_REQUEST_PORT;
    }

    @Override
    protected FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel channel){
        return fmeServer_.handleFMEServerClientRequest(clientFullRequest, apiVersion, channel);

    }

    @Override
    protected boolean openAdditionalServerSocketChannels() {
        try {
            // Create the FME Server Subscriber Registration Socket Channel
            sscSubscriberRegistration_ = ServerSocketChannel.open();
            sscSubscriberRegistration_.configureBlocking(false);
            sscSubscriberRegistration_.socket().bind(new InetSocketAddress(subscriberRegistrationPort_),
                    maxPendingConnectRequests_);
            // The key is kept so accept events on this channel can be recognised by identity in
            // handleRegistrationRequest.
            sscSubscriberRegistrationKey_ = sscSubscriberRegistration_.register(selector_, SelectionKey.OP_ACCEPT);
            return true;
        } catch (IOException ex) {
            msgLogger_.fatal(kResOpenSSCFailed, "FME Server Registration");
            msgLogger_.logStackTrace(ex);
            // False reports the failure to the caller instead of throwing.
            return false;
        }

    }

    @Override
    protected void loadAdditionalPortConfigParams(Properties configProperties) throws FMEServerException {
        subscriberRegistrationPort_ = Configuration.configuration().getInt(Configuration.PropertyKey.NOTIFIER_REGISTRATION_PORT);
    }

    @Override
    protected void logAdditionalInitParamValues() {
        msgLogger_.inform(kResLogConfigNameValuePair,
                Configuration.PropertyKey.NOTIFIER_REGISTRATION_PORT, subscriberRegistrationPort_);
    }

    @Override
    protected void handleRegistrationRequest(SelectionKey key) {
        // ---------- Handle FME Server Registration Requests --------
        if ((key == sscSubscriberRegistrationKey_) && key.isAcceptable()) {
            // The listening channel and the tracking set are passed together, and only clients
            // whose key is in that set are read from below.
            handleClientConnectRequest(sscSubscriberRegistration_, registrationClientKeySet_, "subscriber", false);
        } else if (registrationClientKeySet_.contains(key) && key.isValid() && key.isReadable()) {
            handleSocketChannelClientRequest(key);
        }

    }

    void handleSocketChannelClientRequest(SelectionKey key) {
        // hand the subscriber registration over to the notifier

        try (SocketChannel socketChannel = (SocketChannel) key.channel()) {
            fmeServer_.handleSubscriberRegistrationRequest(socketChannel);
        } catch (Exception ex) {
            // Catching Exception keeps a failed registration from escaping into the selector loop.
            msgLogger_.error(kResIOExceptionSubscriberRegistration);
        } finally {
            // always remove client from set and cancel key once handling is complete
            registrationClientKeySet_.remove(key);
            // This runs on failure too, so the set never keeps keys of closed channels.
            key.cancel();
        }
    }
}
