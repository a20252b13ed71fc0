/*
 * Failover handler for the relayer process. It resolves the monitor owner and port from
 * configuration properties. When a failover operation runs, it asks the shared
 * RelayerRequestsDispatcher to refresh its runtime and then logs a warning naming the node type
 * and monitor host.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.failover.FMEServerFailover;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Properties;

/**
 * The FME Failover implementation.
 **/
public class FMERelayerFailover extends FMEServerFailover {

	private RelayerRequestsDispatcher relayer_= null;

	/**
	 * Constructor.
	 * 
	 * @param resBundle The resource bundle.
	 * @param msgLogger The message logger.
	 * @param resourcePath The resource path.
	 * @param notifier The notifier.
	 */
	public FMERelayerFailover(
			IFMEResourceBundle resBundle,
			MessageLogger msgLogger,
			String resourcePath,
			RelayerRequestsDispatcher notifier) {
		super(resBundle, msgLogger, resourcePath);
		relayer_ = notifier;
	}
		
	/**
	 * The owner comes from FAILOVER_RELAYER_OWNER, falling back to FAILOVER_MONITOR_HOST; if
	 * neither is set, null is returned.
	 */
	protected String getOwner(Properties configProperties) {
		String owner = configProperties.getProperty("FAILOVER_RELAYER_OWNER");
		if(owner == null) {
			owner = configProperties.getProperty("FAILOVER_MONITOR_HOST");
		}
		return owner;
	}

	/**
	 * The port is looked up from FAILOVER_MONITOR_PORT_RELAYER, then RELAYER_REQUEST_PORT, then
	 * 7075. A non-numeric value such as "abc" logs a warning and yields 7075.
	 */
	protected int getMonitorPort(Properties configProperties) {
		final int defaultRelayerPort = 7075;
		try {
			String port = configProperties.getProperty("FAILOVER_MONITOR_PORT_RELAYER");
			if(port == null) {
				port = configProperties.getProperty("RELAYER_REQUEST_PORT", String.valueOf(defaultRelayerPort));
			}
			return Integer.parseInt(port);
		} catch (NumberFormatException e) {
			msgLogger_.warn(
					401881,
					new Object[] {
						"FAILOVER_MONITOR_PORT_NOTIFIER",
						defaultRelayerPort});			
		}
		return defaultRelayerPort;
	}

	protected void performFailoverOperation() {
		// A refresh failure is logged with its stack trace but not rethrown, so the closing
		// warning is logged either way.
		try {
			relayer_.runtimeRefresh();
		} catch (FMEServerException e) {
			msgLogger_.error(408318, new Object[0]);
			msgLogger_.logStackTrace(e);
		}
		msgLogger_.warn(408316, new Object[] {getNodeType(), monitorHost_});
	}
}
