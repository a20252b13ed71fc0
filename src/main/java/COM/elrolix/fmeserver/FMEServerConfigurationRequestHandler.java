/*
 * Connects the configuration server to the shared request-handling base: it names
 * CONFIGURATION_REQUEST_PORT as its port property and forwards each client request to
 * FMEServerConfiguration.handleFMEServerClientRequest, returning that response unchanged. The
 * remaining hooks load, log and open nothing extra.
 */
package COM.elrolix.fmeserver;

import java.nio.channels.SocketChannel;
import java.util.Properties;

public class FMEServerConfigurationRequestHandler extends RequestHandlerBase
{
    private FMEServerConfiguration fmeServer_;

    public FMEServerConfigurationRequestHandler(FMEServerConfiguration fmeServer)
    {
        fmeServer_ = fmeServer;
    }

    protected Configuration.PropertyKey getClientRequestPortPropertyKey()
    {
        return Configuration.PropertyKey.CONFIGURATION_REQUEST_PORT;
    }

    protected FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel channel)
    {
        return fmeServer_.handleFMEServerClientRequest(clientFullRequest, apiVersion, channel);
    }

    protected void loadAdditionalPortConfigParams(Properties configProperties)
    {
        // no additional parameters to load
    }

    protected void logAdditionalInitParamValues()
    {
    }

    /**
     * Returns true with nothing to open, so startup proceeds.
     */
    protected boolean openAdditionalServerSocketChannels()
    {
        return true;
    }
}
