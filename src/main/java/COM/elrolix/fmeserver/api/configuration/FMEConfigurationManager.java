/*
 * Sends configuration operations to the server through one channel. Each request-sending method
 * creates a message named for its operation, appends its arguments under fixed field names and
 * passes it to genericRequest. Where a result is expected, the method reads it from the response
 * with a typed getter. The class keeps no state besides the channel, so calls do not depend on
 * each other's order. The two create methods differ: they only build proxy value objects and send
 * nothing.
 */
package COM.elrolix.fmeserver.api.configuration;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;
import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;

import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Implementation of IFMEConfigurationManager which manages configuration settings.
 *
 */
public class FMEConfigurationManager implements IFMEConfigurationManager, IFMEServerMessageConstants {
    /**
     * The only field; every request-sending method builds a fresh message from it.
     */
    private final IFMEServerChannel channelHelper_;

    public FMEConfigurationManager(IFMEServerChannel channelHelper) {
        channelHelper_ = channelHelper;
    }

    public FMEConfigurationManager(FMEServerResourceHelper resourceHelper, IFMEServerChannel channelHelper) {
        this(channelHelper);
    }

    @Override
    public void updatePublicHostname(URL hostname) throws FMEServerException {
        // The hostname travels as a URL field rather than a string, and the response is discarded.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MNG_UPDATE_PUBLIC_HOSTNAME");
        request.appendURL("configurationHostname", hostname);
        channelHelper_.genericRequest(request);
    }

    @Override
    public void installDefaultComponents() throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MNG_INSTALL_DEFAULT_COMPONENTS");
        channelHelper_.genericRequest(request);
    }

    @Override
    public String getConfigProperty(String propName) throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MNG_GET_CONFIGPROP");
        request.appendString("configurationPropName", propName);
        // The property value is the response's string; only the name is sent.
        return channelHelper_.genericRequest(request).getString();
    }

    @Override
    public void updateConfigProperty(String propName,
                                     String propValue) throws FMEServerException {
        // Name and value go as two string fields of one request, so both are set in a single round
        // trip.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MNG_UPDATE_CONFIGPROP");
        request.appendString("configurationPropName", propName);
        request.appendString("configurationPropValue", propValue);
        channelHelper_.genericRequest(request);
    }

    @Override
    public IFMESystemEmail getSystemEmail() throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MNG_GET_SYS_EMAIL_PROPS");
        return channelHelper_.genericRequest(request).getSystemEmail();
    }

    @Override
    public void updateSystemEmail(IFMESystemEmail email) throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MNG_UPDATE_SYS_EMAIL_PROPS");
        request.append("configurationSystemEmail", email);
        channelHelper_.genericRequest(request);
    }

    @Override
    public IFMESubscriptionStatus testSystemEmailSubscription(IFMESystemEmail toTest) throws FMEServerException {
        // Sends the candidate settings under the same field name as updateSystemEmail but with the
        // test operation, and returns the subscription status from the response.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MNG_TEST_SYS_EMAIL_PROPS");
        request.append("configurationSystemEmail", toTest);
        return channelHelper_.genericRequest(request).getSubscriptionStatus();
    }

    @Override
    public boolean isSystemEmailDefined() throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MNG_IS_SYS_EMAIL_DEFINED");
        return channelHelper_.genericRequest(request).getBoolean();
    }

    @Override
    public IFMEProxyConfig createProxyConfig(boolean isProxyEnabled,
                                             String host,
                                             List<String> nonProxyHosts,
                                             int port,
                                             String scheme,
                                             boolean requiresAuthentication,
                                             IFMEProxyCredentials proxyCredentials) {
        // No request is sent here; to store the settings, pass the result to updateProxyConfig.
        return new FMEProxyConfig(isProxyEnabled, host, nonProxyHosts, port, scheme, requiresAuthentication, proxyCredentials);
    }

    @Override
    public IFMEProxyCredentials createProxyCredentials(String userName,
                                                       String password,
                                                       IFMEProxyCredentials.AuthenticationMethod authenticationMethod) {
        // Built locally without a request; the result can be given as the last argument of
        // createProxyConfig.
        return new FMEProxyCredentials(userName, password, authenticationMethod);
    }

    @Override
    public boolean isProxyEnabled() throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MNG_IS_PROXY_ENABLED");
        return channelHelper_.genericRequest(request).getBoolean();
    }

    @Override
    public IFMEProxyConfig getProxyConfig() throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MNG_GET_PROXY_CONFIG");
        return channelHelper_.genericRequest(request).getProxyConfig();
    }

    @Override
    public void updateIsProxyEnabled(boolean isProxyEnabled) throws FMEServerException {
        // Changes only the enabled flag, as its own request, apart from the full settings that
        // updateProxyConfig sends.
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MNG_UPDATE_PROXY_ENABLED");
        request.appendBool("configurationIsProxyEnabled", isProxyEnabled);
        channelHelper_.genericRequest(request);
    }

    @Override
    public void updateProxyConfig(IFMEProxyConfig proxyConfig) throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MNG_UPDATE_PROXY_CONFIG");
        request.append("configurationProxyConfig", proxyConfig);
        channelHelper_.genericRequest(request);
    }

    @Override
    public IFMEPasswordExpirationConfig getPasswordExpirationConfig() throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MNG_GET_PASSWORD_EXPIRATION_CONFIG");
        return channelHelper_.genericRequest(request).getPasswordExpirationConfig();
    }

    @Override
    public void updatePasswordExpirationConfig(IFMEPasswordExpirationConfig passwordExpirationConfig) throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MNG_UPDATE_PASSWORD_EXPIRATION_CONFIG");
        request.append("configurationPasswordExpirationConfig", passwordExpirationConfig);
        channelHelper_.genericRequest(request);
    }

    @Override
    public void broadcastCheck(Map<String, String> directives) throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MNG_BROADCAST_CHECK");
        // A null map skips the build details, and the request is still sent with no arguments.
        if (directives != null) {
            final String kBuildString = "BUILD_STRING";
            final String kBuildNumber = "BUILD_NUMBER";
            final String kPlatform = "PLATFORM";
            // All three keys must be present or none are appended. Example: a map with
            // BUILD_STRING and PLATFORM but no BUILD_NUMBER adds nothing.
            if (directives.containsKey(kBuildString) &&
                    directives.containsKey(kBuildNumber) &&
                    directives.containsKey(kPlatform)) {
                request.appendString("configurationBuildString", directives.get(kBuildString));
                request.appendString("configurationBuildNumber", directives.get(kBuildNumber));
                request.appendString("configurationPlatform", directives.get(kPlatform));
            }
        }
        // Sent in every case, so the check goes out even when no build details were appended.
        channelHelper_.genericRequest(request);
    }

    @Override
    public void installDefaultSAMLConfig() throws FMEServerException {
        IFMEServerRequestMessage request = channelHelper_.createRequestMessage("CONFIG_MNG_INSTALL_DEFAULT_SAML_CONFIG");
        channelHelper_.genericRequest(request);
    }
}
