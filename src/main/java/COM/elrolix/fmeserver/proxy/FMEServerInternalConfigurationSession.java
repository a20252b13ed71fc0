package COM.elrolix.fmeserver.proxy;

import COM.elrolix.fmeserver.api.FMEServerBaseSession;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;

public class FMEServerInternalConfigurationSession
    extends FMEServerBaseSession
    implements IFMEServerInternalConfigurationSession, IFMEServerMessageConstants {

    /**
     * Package-private, so sessions are created only by
     * FMEServerInternalConfigurationSessionConnectionPool.create().
     */
    FMEServerInternalConfigurationSession() {
    }

    /**
     * Gets the Proxy Configuration from FME Server
     *
     * @return the proxy configuration
     */
    @Override
    public IFMEProxyConfig getProxyConfig() throws FMEServerException {
        // create the request message
        IFMEServerRequestMessage request = channel_.createRequestMessage("CONFIG_MNG_GET_PROXY_CONFIG");

        // send the request and return the response
        return channel_.genericRequest(request).getProxyConfig();
    }
}
