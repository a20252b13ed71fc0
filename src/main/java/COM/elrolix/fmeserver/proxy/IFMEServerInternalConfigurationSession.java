package COM.elrolix.fmeserver.proxy;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerBaseSession;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;

/**
 * Represents an administration session to the FME Server Configuration Manager Service.
  *
 */
public interface IFMEServerInternalConfigurationSession extends IFMEServerBaseSession {

    /**
     * Gets the FMEProxyConfiguration configured with FMEServer.
     *
     * @return The Proxy Configuration.
     * @throws FMEServerException If an error occurs while communicating with FME Server.
     */
    public IFMEProxyConfig getProxyConfig() throws FMEServerException;

}
