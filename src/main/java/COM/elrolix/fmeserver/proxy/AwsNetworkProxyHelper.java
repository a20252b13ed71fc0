package COM.elrolix.fmeserver.proxy;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;

import com.amazonaws.ClientConfiguration;

/**
 * A class to populate Aws Network proxy configuration
 *
 */
public class AwsNetworkProxyHelper {

    /**
     * SYNCHRONIZED constructs a configuration structure that is required to create an
     * AWS client with proxy configuration.
     *
     * @return The {@link ClientConfiguration} configuration
     */
    public static synchronized ClientConfiguration getClientConfiguration(IFMEProxyConfig proxyConfig) {
    	// A new ClientConfiguration is built on every call. With a null config or proxy disabled
    	// it is returned with no proxy settings applied.
    	ClientConfiguration clientConfiguration = new ClientConfiguration();
        if (proxyConfig != null && proxyConfig.getIsProxyEnabled()) {
            String sessProxyHost = proxyConfig.getHost();
            int sessProxyPort = proxyConfig.getPort();
            clientConfiguration.setProxyHost(sessProxyHost);
            clientConfiguration.setProxyPort(sessProxyPort);
            // Credentials are read only when authentication is required. A null user name or
            // password is skipped, so that field keeps its ClientConfiguration default.
            if ( proxyConfig.getRequiresAuthentication() ) {
	            String proxyUsername = proxyConfig.getAuthenticationCredentials().getUserName();
	            if (proxyUsername != null) {
	            	clientConfiguration.setProxyUsername(proxyUsername);
	            }
	            String proxyPassword = proxyConfig.getAuthenticationCredentials().getPassword();
	            if (proxyPassword != null) {
	            	clientConfiguration.setProxyPassword(proxyPassword);
	            }
            }
        }
        return clientConfiguration;
    }
}
