package COM.elrolix.fmeserver.api.configuration;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * This FME Server interface allows for management functions
 * on the Server Settings.
 **/

public interface IFMEConfigurationManager
{

    /**
     * Update the public hostname for the FME Server
     *
     * @param hostname the new public hostname
     * @throws FMEServerException if the request fails
     */
    void updatePublicHostname(URL hostname) throws FMEServerException;

    /**
     * Install the default components.
     *
     * @throws FMEServerException if the request fails
     */
    void installDefaultComponents() throws FMEServerException;

    String getConfigProperty(String propName) throws FMEServerException;

    void updateConfigProperty(String propName, String propValue) throws FMEServerException;

    IFMESystemEmail getSystemEmail() throws FMEServerException;

    void updateSystemEmail(IFMESystemEmail email) throws FMEServerException;

    IFMESubscriptionStatus testSystemEmailSubscription(IFMESystemEmail toTest) throws FMEServerException;

    boolean isSystemEmailDefined() throws FMEServerException;

    IFMEProxyConfig createProxyConfig(boolean isProxyEnabled, String host, List<String> nonProxyHosts, int port,
        String scheme, boolean requiresAuthentication, IFMEProxyCredentials proxyCredentials);

    IFMEProxyCredentials createProxyCredentials(String userName, String password,
        IFMEProxyCredentials.AuthenticationMethod authenticationMethod);

    boolean isProxyEnabled() throws FMEServerException;

    IFMEProxyConfig getProxyConfig() throws FMEServerException;

    void updateIsProxyEnabled(boolean isProxyEnabled) throws FMEServerException;

    void updateProxyConfig(IFMEProxyConfig proxyConfig) throws FMEServerException;

    IFMEPasswordExpirationConfig getPasswordExpirationConfig() throws FMEServerException;

    void updatePasswordExpirationConfig(IFMEPasswordExpirationConfig passwordExpirationConfig) throws FMEServerException;

    /**
     * Asks the server to run its broadcast check. The map may be null; when it holds BUILD_STRING,
     * BUILD_NUMBER and PLATFORM, these are sent along.
     */
    void broadcastCheck(Map<String, String> directives) throws FMEServerException;

    void installDefaultSAMLConfig() throws FMEServerException;
}
