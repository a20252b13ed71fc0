/*
 * Fetches the server's proxy configuration over a pooled internal configuration session whose
 * connection details come from a Properties object. On its first call, getProxyConfig creates the
 * shared pool, with an expiry of CONNECTIONPOOL_EXPIRY seconds (default 300); later calls reuse
 * that pool whatever expiry they read. Each call then builds directives and connection info from
 * the properties, checks out a session, reads the proxy config and checks the session back in.
 * Server failures are logged and give a null result, and synchronization on the class serializes
 * pool creation and use.
 */
package COM.elrolix.fmeserver.proxy;

import COM.elrolix.fmeserver.FMEServerInternalSessionManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class NetworkProxyHelper {
	/* **** Pooling session **** **/
	private static FMEServerInternalConfigurationSessionConnectionPool internalCfgSessionPool_ = null;

	public static synchronized IFMEProxyConfig getProxyConfig(final Properties config, final MessageLogger msgLogger) {
		// A missing key is logged as an error even though the default 300 is then used.
		long connectionExpiryInSeconds = getIntegerProperty(config, msgLogger, "CONNECTIONPOOL_EXPIRY", 300);
		if (internalCfgSessionPool_ == null) {
			internalCfgSessionPool_ = new FMEServerInternalConfigurationSessionConnectionPool(
					connectionExpiryInSeconds, msgLogger);
		}

		Map<String, String> directives = getInternalConnectionDirectives(config);
		IFMEProxyConfig proxyConfig = null;
		IFMEServerInternalConfigurationSession session = null;
		try {
			// open a session
			session = internalCfgSessionPool_
					.checkOut(getInternalConnectionInfo(config, directives), directives);

			// get the proxy configuration from FMEServer
			proxyConfig = session.getProxyConfig();
		} catch (FMEServerException e) {
			msgLogger.error(e.getLocalizedMessage());
			msgLogger.logStackTrace(e);
		} finally {
			// Runs on both paths; if checkOut threw, session is still null when handed back here.
			internalCfgSessionPool_.checkIn(session);
		}
		return proxyConfig;
	}

	private static int getIntegerProperty(final Properties config, final MessageLogger msgLogger, final String key,
			final int defaultValue) {
		String value = getProperty(config, msgLogger, key);
		if (value == null) return defaultValue;
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			msgLogger.error(IFMEServerInternalConstants.kResConfigParamNumericValue, new Object[]{key});
		}
		// An unparsable value such as "5m" is logged and falls back to the default.
		return defaultValue;
	}

	private static String getProperty(final Properties config, final MessageLogger msgLogger, final String key) {
		String value = config.getProperty(key);
		if (value == null)
			msgLogger.error(IFMEServerInternalConstants.kResConfigParamMissing, new Object[]{key});
		return value;
	}

	private static Map<String, String> getInternalConnectionDirectives(final Properties config) {
		Map<String, String> directives = new HashMap<String, String>();

		// Keys absent from the properties are left out of the map rather than stored as null.
		mapProperty("RESOURCE_PATH", "RESOURCE_PATHS", directives, config);
		mapProperty("LOCALE", "CLIENT_LOCALE", directives, config);

		return directives;
	}

	private static IFMEServerConnectionInfo getInternalConnectionInfo(final Properties config,
			final Map<String, String> directives) {
		String host = config.getProperty("SERVER_NAME");
		if (host == null)
			host = "localhost";

		// A non-numeric port throws NumberFormatException, which getProxyConfig does not catch, so
		// it escapes that method.
		int port = Integer.valueOf(config.getProperty("CONFIGURATION_REQUEST_PORT", "7077")).intValue();

		String cluster = config.getProperty("SECURITY_FME_SERVER_CLUSTER", "DEFAULT");

		return FMEServerInternalSessionManager.getInternalInfo(host, port, cluster, directives);
	}

	private static void mapProperty(final String propName, final String clientPropName,
			final Map<String, String> config, final Properties properties) {
		String property = properties.getProperty(propName);
		if (property != null)
			config.put(clientPropName, property);
	}
}
