/*
 * Opens internal sessions to the FME Server core and its helper services, and builds the
 * connection info and directives they use. Each per-service getter reads that service's request
 * port from the given properties, falling back to a fixed default. The private getInternalSession
 * turns those properties into directives, connection info and an initialised session, and the
 * Configuration-based overload does the same from the shared Configuration. The getInternalInfo
 * overloads write CLIENT_ID into the caller's directives map, so the same map must then be passed
 * to init or checkOut.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FMEServerInternalSessionManager 
  implements IFMEServerConfigurationConstants, 
             IFMEInternalSecurityConstants, IFMEServerAPIConstants
{    
    

    public static IFMEServerInternalSession getNotifierSession(Properties configProperties) throws FMEServerException
    {
        // The getters differ only in the port property name and the default used when that
        // property is absent.
        return getInternalSession("NOTIFIER_REQUEST_PORT", "7072", configProperties);
    }

    public static IFMEServerInternalSession getRelayerSession(Properties configProperties) throws FMEServerException
    {
        return getInternalSession("RELAYER_REQUEST_PORT", "7075", configProperties);
    }

    public static IFMEServerInternalSession getSchedulerSession(Properties configProperties) throws FMEServerException
    {
        return getInternalSession("SCHEDULER_REQUEST_PORT", "7073", configProperties);
    }
 
    public static IFMEServerInternalSession getCleanupSession(Properties configProperties) throws FMEServerException
    {
        return getInternalSession("CLEANUP_REQUEST_PORT", "7081", configProperties);
    }
    
    public static IFMEServerInternalSession getSharedResourceSession(Properties configProperties) throws FMEServerException
    {
        return getInternalSession("SHAREDRESOURCE_REQUEST_PORT", "7079", configProperties);
    }    
    
    public static IFMEServerInternalSession getCoreSession(Properties configProperties) throws FMEServerException
    {
        return getInternalSession("REQUEST_PORT", "7071", configProperties);
    }
    
    public static IFMEServerInternalSession getConnectionSession(Properties configProperties) throws FMEServerException
    {
        return getInternalSession("CONNECTION_REQUEST_PORT", "7069", configProperties);
    }

    /**
     * Opens a session to the given service, with host, port, cluster and resource path taken
     * from the shared Configuration.
     */
    public static IFMEServerInternalSession getInternalSession(Configuration.SessionType type) throws FMEServerException
    {
        Configuration configuration = Configuration.configuration();
        Map<String, String> config = new HashMap<String, String>();
        // Unlike the Properties path, only the resource path is copied here; no CLIENT_LOCALE
        // directive is set.
        String resourcePath = configuration.getOptStringOrDefault(Configuration.PropertyKey.RESOURCE_PATH, null);
        if (resourcePath != null)
        {
            config.put("RESOURCE_PATHS", resourcePath);
        }
        FMEServerInternalSession session = new FMEServerInternalSession();
        // Arguments are evaluated left to right, so getInternalInfo has already added CLIENT_ID to
        // config by the time init receives it.
        session.init(getInternalInfo(configuration.host(), configuration.port(type), configuration.securityCluster(), config), config);
        return session;
    }

    /**
     * Builds the connection info for an internal client connection.
     * @param cluster can be null - will become "" 
     */
    public static IFMEServerConnectionInfo getInternalInfo(String host, int port, String cluster, String clientID, Map<String, String> directives)
    {
        // Mutates the caller's map; an existing CLIENT_ID is overwritten.
        directives.put("CLIENT_ID", clientID);

        cluster = cluster != null ? cluster : "";                
        String userId = "internalsuperuser";
        // The password is the internal constant followed by the cluster name, so a null cluster
        // and an empty one give the same password.
        String password = kFMEInternalSuperUserPassword + cluster;
        return new FMEServerConnectionInfo(host, port, userId, password);
    }

    public static IFMEServerConnectionInfo getInternalInfo(String host, int port, String cluster, Map<String, String> directives)
    {
        // Normalises the cluster as well and fixes the client ID to internal_client.
        return getInternalInfo(host, port,  cluster != null ? cluster : "", "internal_client", directives);
    }

    /**
     * Directives for checking out a session whose info came from getInternalInfo without a client ID.
     */
    public static Map<String, String> getInternalDirectives()
    {
        // Carries the same internal_client ID that the four-argument getInternalInfo writes.
        Map<String, String> directives = new HashMap<String, String>();
        directives.put("CLIENT_ID", "internal_client");
        return directives;
    }

    /**
     * Builds the connection info for a connection made with a user's token.
     */
    public static IFMEServerConnectionInfo getInfoWithToken(String host, int port, String token, Map<String, String> directives)
    {
        // Unlike getInternalInfo, this method adds no CLIENT_ID to the directives.
        return new FMEServerConnectionInfo(host, port, token, directives);
    }

    private static IFMEServerInternalSession getInternalSession(
            String portProperty, String portDefault, Properties configProperties)
    throws FMEServerException
    {
        Map<String, String> config = new HashMap<String, String>(); // Any directives to pass to the FME Server core
        mapProperty("RESOURCE_PATH", "RESOURCE_PATHS", config, configProperties);
        mapProperty("LOCALE",        "CLIENT_LOCALE",  config, configProperties);

        FMEServerInternalSession session = new FMEServerInternalSession();
        // A missing host property leaves host null, which is passed on unchanged.
        String host = configProperties.getProperty("FME_SERVER_HOST_NAME");
        // Integer.valueOf throws NumberFormatException when the configured port is not a decimal
        // integer. The default applies only when the property is absent, not when it is empty.
        int port = Integer.valueOf(configProperties.getProperty(portProperty, portDefault));
        // The cluster defaults to DEFAULT here, while the Configuration-based path passes whatever
        // securityCluster returns.
        String cluster = configProperties.getProperty("SECURITY_FME_SERVER_CLUSTER", "DEFAULT");

        IFMEServerConnectionInfo info = getInternalInfo(host, port, cluster, config);
        
        session.init(info, config);
        return session;
    }
    
    private static void mapProperty(String propName, String clientPropName,  Map<String, String> config, Properties configProperties)
    {
        // Copies the value under the client directive name only when it is present, so absent
        // properties add no key.
        String property = configProperties.getProperty(propName);
        if (property != null)
        {
            config.put(clientPropName, property);
        }
    }
    
}
