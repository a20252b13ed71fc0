/*
 * Declares the configuration operations the dispatcher calls: reading and updating named
 * properties, the public hostname, the system email settings and the proxy settings. Every method
 * may throw FMEServerException.
 */
package COM.elrolix.fmeserver.configuration;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.configuration.IFMESystemEmail;

import java.net.URL;

/**
 * ConfigurationRequestsDispatcher hands out its manager only as this type, through
 * getConfigurationManager.
 */
public interface IConfigurationManager {
    void updatePublicHostname(final URL p0) throws FMEServerException;

    String getConfigProperty(final String p0) throws FMEServerException;

    void updateConfigProperty(final String p0, final String p1) throws FMEServerException;

    IFMESystemEmail getSystemEmail() throws FMEServerException;

    void updateSystemEmail(final IFMESystemEmail p0) throws FMEServerException;

    boolean isSystemEmailDefined() throws FMEServerException;

    boolean isProxyEnabled() throws FMEServerException;

    IFMEProxyConfig getProxyConfig() throws FMEServerException;

    void updateIsProxyEnabled(final boolean p0) throws FMEServerException;

    void updateProxyConfig(final IFMEProxyConfig p0) throws FMEServerException;
}
