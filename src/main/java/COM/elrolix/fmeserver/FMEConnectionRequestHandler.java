/*
 * Hands RequestHandlerBase the configuration name CONNECTION_REQUEST_PORT, and passes each
 * request's full text, API version and socket channel to the connection object given at
 * construction, returning its response as is.
 */
package COM.elrolix.fmeserver;

import java.nio.channels.SocketChannel;

/**
 * Listens on CONNECTION_REQUEST_PORT and routes every request to the Connection process.
 */
public class FMEConnectionRequestHandler extends RequestHandlerBase {

    private static final String kClientRequestPortConfigName = "CONNECTION_REQUEST_PORT";

    private FMEServerConnection fmeServer_;

    public FMEConnectionRequestHandler(FMEServerConnection fmeServer) {
        fmeServer_ = fmeServer;
    }

    protected String getClientRequestPortConfigName() {
        return kClientRequestPortConfigName;
    }

    /**
     * Adds no checks, so any unchecked exception from the connection object reaches the caller.
     */
    protected FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel channel) {
        return fmeServer_.handleFMEServerClientRequest(clientFullRequest, apiVersion, channel);
    }
}
