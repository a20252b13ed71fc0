package COM.elrolix.fmeserver.proxy;

import COM.elrolix.fmeserver.FMEServerInternalSessionManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A class to make it easier to apply Network Proxy configuration from FME Server
 *
 */
public class NetworkProxyHelper {

	private static FMEServerInternalConfigurationSessionConnectionPool internalCfgSessionPool_ = null;          

	/**
	 * synchronized so that only one shared pool is ever created. Returns null when the request
	 * fails with FMEServerException; that error is logged, not thrown.
	 */
	public static synchronized IFMEProxyConfig getProxyConfig(Properties config,
            MessageLogger msgLogger){
	
		// Only the first call's expiry takes effect, because the pool is built once. A missing or
		// non-integer value logs an error and falls back to 300 seconds.
		long connectionExpiryInSeconds = getIntegerProperty(
		        config,
		        msgLogger,
		        "CONNECTION_POOL_EXPIRY",
		        300);
		
		if( internalCfgSessionPool_ == null) {
			internalCfgSessionPool_ = new FMEServerInternalConfigurationSessionConnectionPool(
					connectionExpiryInSeconds, msgLogger);			
		}
				
		Map<String, String> directives = getInternalConnectionDirectives(config );
		IFMEServerInternalConfigurationSession session = null;
		IFMEProxyConfig proxyConfig = null;
			 
		try {
		    // getInternalConnectionInfo runs inside the try, but a non-numeric port throws
		    // NumberFormatException, which is not caught here and leaves this method.
		    session = internalCfgSessionPool_.checkOut(
		            getInternalConnectionInfo(config, directives),
		            directives);
		    proxyConfig = session.getProxyConfig();
		    
		} catch (FMEServerException e) {
		    msgLogger.error(e.getLocalizedMessage());
		    msgLogger.logStackTrace(e);
		} finally {
			  // Runs even when checkOut failed, so session may still be null at this point.
			  internalCfgSessionPool_.checkIn(session);
		}
	
		return proxyConfig;
	
	}
	
	/**
	 * Extracts an integer property from the <code>Properties</code>.  If it
	 * has not been specified or is illegal then a message is logged and the default
	 * value is returned.
	 */
	private static int getIntegerProperty(
	    Properties config,
	    MessageLogger msgLogger,
	    String key,
	    int defaultValue) {
	
	    // get the property
	    String value = getProperty(config, msgLogger, key);
	    if (value == null) {
	        return defaultValue;
	    }
	    try {
	        return Integer.parseInt(value);
	    } catch (NumberFormatException e) {
	        // A value that is present but not an integer logs this error code with the key.
	        msgLogger.error(401806, new Object[] { key });
	        return defaultValue;
	    }
	}
	
	/**
	* Extracts the specified configuration key from the <code>Properties</code>.
	* If it has not been specified then a message is logged and null is returned.
	*/
	private static String getProperty(Properties config, MessageLogger msgLogger, String key) {
	
	    // get the property
	    String value = config.getProperty(key);
	    if (value == null) {
	        // A missing key is logged on every lookup, including keys that have defaults.
	        msgLogger.error(401805, new Object[] { key });
	    }
	    return value;
	}
	
	/**
	* Constructs the directives to be used when connecting to the FME Server
	* configuration service.
	*
	* @param config the configuration property object.
	* @return a map of key/value pairs representing the directives
	*/
	private static Map<String, String> getInternalConnectionDirectives(Properties config) {
		Map<String, String> directives = new HashMap<String, String>();
		mapProperty("RESOURCE_PATH", "RESOURCE_PATHS", directives, config);
		mapProperty("LOCALE", "CLIENT_LOCALE", directives, config);
		return directives;
	}
	
	private static IFMEServerConnectionInfo getInternalConnectionInfo(Properties config, Map<String, String> directives) {
	
		String host = config.getProperty("SERVER_NAME");
		// Defaults when unset: host "localhost", port 7077, cluster "DEFAULT".
		if (host == null) {
		    host = "localhost";
		}
		int port = Integer.valueOf(config.getProperty("CONFIGURATION_REQUEST_PORT", "7077"));
		String cluster = config.getProperty("SECURITY_FME_SERVER_CLUSTER", "DEFAULT");
		return FMEServerInternalSessionManager.getInternalInfo(host, port, cluster, directives);
	}
	
	/**
	 * Here config is the directives map. A property is copied under its client name only when it
	 * is present, so absent keys never map to null.
	 */
	private static void mapProperty(String propName, String clientPropName, Map<String, String> config, Properties properties) {
		String property = properties.getProperty(propName);
		if (property != null) {
		    config.put(clientPropName, property);
		}
	}
	
}
