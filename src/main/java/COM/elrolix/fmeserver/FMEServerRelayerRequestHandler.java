/*
 * Relayer-specific request handler built on RequestHandlerBase. It supplies the client request
 * port key and passes each client request to FMEServerRelayer. It adds a second non-blocking
 * server socket for publisher registration on RELAYER_REGISTRATION_PORT. Accept events on that
 * socket's selection key go to the relayer's publisher registration; other keys are reported as
 * not handled here.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Properties;

public class FMEServerRelayerRequestHandler
    extends RequestHandlerBase {
  
    // Constants.
    private static final String kClientRequestPortConfigName = "RELAYER_REQUEST_PORT";
    private static final String kRelayerRegistrationPortConfigName = "RELAYER_REGISTRATION_PORT";
    
    // Member variables.
    private FMEServerRelayer fmeServer_;
    /**
     * Set by loadAdditionalPortConfigParams and read by openAdditionalServerSocketChannels when
     * binding.
     */
    private int relayerRegistrationPort_;
    private ServerSocketChannel sscRelayerRegistration_;
    private SelectionKey sscRelayerRegistrationKey_;
    
    /**
     * Constructor.
     */
    public FMEServerRelayerRequestHandler(FMEServerRelayer fmeServer) {
        super();
        fmeServer_ = fmeServer;
    }

    protected String getClientRequestPortConfigName() { 
        return kClientRequestPortConfigName; 
    }

    protected FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel channel) {
        return fmeServer_.handleFMEServerClientRequest(clientFullRequest, apiVersion, channel);
    }

    /**
     * The channel is non-blocking and registered for OP_ACCEPT on the shared selector_. On an
     * IOException the partly opened channel is closed, a fatal message is logged and false is
     * returned.
     */
    protected boolean openAdditionalServerSocketChannels() {
        try {
            sscRelayerRegistration_ = ServerSocketChannel.open();
            sscRelayerRegistration_.configureBlocking(false);
            sscRelayerRegistration_.socket().bind(
                new InetSocketAddress(relayerRegistrationPort_), maxPendingConnectRequests_);
            sscRelayerRegistrationKey_ = sscRelayerRegistration_.register(selector_, SelectionKey.OP_ACCEPT);
            
        } catch (IOException ex) {
            if (sscRelayerRegistration_ != null) {
                try {
                    sscRelayerRegistration_.close();
                } catch (IOException closeEx) {
                    // Ignore; the original failure is logged below.
                }
            }
            msgLogger_.fatal(
                kResOpenSSCFailed, new Object[] {"FME Server Registration"});
            msgLogger_.logStackTrace(ex);
            return false;
        }
        
        return true;
    }

    protected void loadAdditionalPortConfigParams(Properties configProperties) throws FMEServerException {
        int port = getPortConfigParams(configProperties, kRelayerRegistrationPortConfigName);
        // A result of -1 means the port could not be read; the exception carries the config key
        // name.
        if(port == -1) {
            throw new FMEServerException(kRelayerRegistrationPortConfigName);
        }
        relayerRegistrationPort_ = port;
    }

    protected void logAdditionalInitParamValues() {
        msgLogger_.inform(kResLogConfigNameValuePair,
                           new Object[] {kRelayerRegistrationPortConfigName, relayerRegistrationPort_});
    }

    protected boolean handleServerSocketChannelConnectRequest(SelectionKey key) {
        boolean sscRequest = false;
               
        // Keys are compared by identity. true is returned only for an acceptable event on the
        // registration key; false means this handler did not take the key.
        if(key == sscRelayerRegistrationKey_) {
            if(key.isAcceptable()) {
                fmeServer_.handlePublisherRegistrationRequest(sscRelayerRegistration_);
                sscRequest = true;
            }
        }
        
        return sscRequest;
    }
}
