/*
 * Adapts the shared request-handling base to the configuration process: it supplies the name of
 * the port setting and forwards each client request, with its API version and channel, to the
 * FMEServerConfiguration given at construction, returning that object's response. The extra port,
 * logging and socket hooks do no work.
 */
package COM.elrolix.fmeserver;

import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Properties;

/**
 * class FMEServerConfigurationRequestHandler.
 * 
 * This class is used to handle client requests to the FME Server Configuration process and passes 
 * them on to the FMEServerConfiguration.
 */


public class FMEServerConfigurationRequestHandler extends RequestHandlerBase
{

    /**
     * Name handed to the base class as the port setting for client requests.
     */
    private static final String kClientRequestPortConfigName 
                                         = "CONFIGURATION_REQUEST_PORT";
    
    private FMEServerConfiguration fmeServer_;
    
    public FMEServerConfigurationRequestHandler(FMEServerConfiguration fmeServer)
    {
        fmeServer_ = fmeServer;
    }
    
    protected String getClientRequestPortConfigName()
    {
        return kClientRequestPortConfigName;
    }

    protected FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel channel)
    {
        return fmeServer_.handleFMEServerClientRequest(clientFullRequest, apiVersion, channel);
    }
    
    protected boolean loadAdditionalPortConfigParams(Properties configProperties)
    {
        return true;
    }
    
    protected void logAdditionalInitParamValues()
    {
    }

    protected boolean openAdditionalServerSocketChannels()
    {
        return true;
    }

    /**
     * Returns false because this handler opens no additional server sockets whose connect requests
     * it could accept.
     */
    protected boolean handleServerSocketChannelConnectRequest(SelectionKey key)
    {
        return false;
    }
}
