/*
 * Hands out internal server sessions from one lazily built, process-wide pool: each connect call
 * makes sure the pool exists, turns the host, the port for the session type and the security
 * cluster into connection info, then checks a session out of the pool.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;

import java.util.HashMap;
import java.util.Map;

public class InternalClient
{
	/**
	 * Shared by every caller; null until the first init call.
	 */
	private static FMEServerSessionConnectionPool	pool_ = null;

	/**
	 * Synchronized, so concurrent first calls build only one pool; expiry and logger are read only
	 * at that creation.
	 */
	private static synchronized void init() {
		if ( pool_ == null ) {
			Configuration configuration = Configuration.configuration();
			pool_	= new FMEServerSessionConnectionPool(configuration.connectionExpiryInSeconds(),
																	configuration.logger());
		}
	}

	public static IFMEServerSession	connect(Configuration.SessionType type, String host) throws FMEServerException {
		init();

		Configuration configuration = Configuration.configuration();

		int port						= configuration.port(type);
		String securityCluster			= configuration.securityCluster();
		// Starts empty; the same map instance goes to both calls below.
		Map<String, String> directives	= new HashMap<String, String>();

		IFMEServerConnectionInfo info = FMEServerInternalSessionManager.getInternalInfo(host, port, securityCluster, directives);
		return (IFMEServerSession) pool_.checkOut(info, directives);
	}

	public static IFMEServerSession	connect(Configuration.SessionType type) throws FMEServerException {
		init();

		Configuration configuration = Configuration.configuration();
		String host = configuration.host();
		// Calls init a second time, which does nothing once the pool exists.
		return connect(type, host);
	}
}
