/*
 * Adapts the shared-resource server to the generic request handler by supplying the port config
 * property name and forwarding each client request to the server.
 */
package COM.elrolix.fmeserver;

import java.nio.channels.SocketChannel;

public class FMESharedResourceRequestHandler extends RequestHandlerBase {

    public FMESharedResourceRequestHandler(FMEServerSharedResource fmeServer) {
        fmeServer_ = fmeServer;
    }

    protected String getClientRequestPortConfigName() {
        return kClientRequestPortConfigName;
    }

    /**
     * The response comes unchanged from the server's dispatch method, including the ERROR replies
     * it builds from caught server exceptions.
     */
    protected FMEServerResponse handleFMEServerClientRequest(String clientFullRequest,  int apiVersion, SocketChannel channel) {
        return fmeServer_.handleFMEServerClientRequest(clientFullRequest, apiVersion, channel);
    }

    private static final String kClientRequestPortConfigName = "SHAREDRESOURCE_REQUEST_PORT";

    private FMEServerSharedResource fmeServer_;

}
