package COM.elrolix.fmeserver;

import java.nio.channels.SocketChannel;

/**
 * The FME Server Node FMEServerNodeRequestHandler is the socket listener thread that listens
 * for client requests and passes off incoming client requests to an FME Server for processing.
 *
 * The FME Server Node port used to listen for client requests is specified in the FME Server Node config file.
 */
public class FMEServerNodeRequestHandler extends RequestHandlerBase implements IFMEServerNodeConstants
{
    private FMEServerNode fmeServer_;

    /**
     * Creates a new FME Server Node socket listener thread, used to create a user-mode
     * socket thread that listens for incoming network client requests.
     *
     * @param  fmeServer  the reference to the FME Server Node main object used to process requests
     */
    public FMEServerNodeRequestHandler(FMEServerNode fmeServer)
    {
        fmeServer_ = fmeServer;
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.RequestHandlerBase#getClientRequestPortConfigName()
     */
    @Override
    protected String getClientRequestPortConfigName()
    {
        return "NODE_ADMIN_PORT";
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.RequestHandlerBase#handleFMEServerClientRequest(java.lang.String, int, java.nio.channels.SocketChannel)
     */
    @Override
    protected FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel channel)
    {
        return fmeServer_.handleFMEServerClientRequest(clientFullRequest, apiVersion, channel);
    }
}
