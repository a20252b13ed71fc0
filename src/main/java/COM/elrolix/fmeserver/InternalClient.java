/*
 * Hands out server sessions from one lazily created connection pool, building connection info from
 * the shared Configuration. Each public method first calls init, which creates the pool on first
 * use. The connect methods derive host and per-type port, get connection info from
 * FMEServerInternalSessionManager and check a session out of the pool. Token connections use
 * token-based info instead of the security cluster.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;

import java.util.HashMap;
import java.util.Map;

public class InternalClient {

    /**
     * Creates the shared pool once, on first use, from the configured connection expiry and
     * logger. It is synchronized so that concurrent first calls do not build two pools.
     */
    private static synchronized void init()
    {
        if (null == pool_) {
            Configuration configuration = Configuration.configuration();
            pool_ = new FMEServerSessionConnectionPool(configuration.connectionExpiryInSeconds(),
                                                       configuration.logger());
        }
    }

    /**
     * Connection info comes from the configured host, the port for the given session type and the
     * token. Both directive maps are new and empty.
     */
    static public IFMEServerSession
        connectByToken(String token, Configuration.SessionType process) throws FMEServerException
    {
        init();
        Configuration configuration = Configuration.configuration();
        String host = configuration.host();
        int port = configuration.port(process);
        IFMEServerConnectionInfo connectionInfo =
            FMEServerInternalSessionManager.getInfoWithToken(host, port, token, new HashMap<String, String>());
        return pool_.checkOut(connectionInfo, new HashMap<String, String>());
    }

    static public IFMEServerSession connect(Configuration.SessionType type, String host) throws FMEServerException
    {
        init();
        // The same directives map is passed to getConnectionInfo and then to checkOut, so the pool
        // sees whatever that call leaves in it.
        Map<String, String> directives = new HashMap<>();
        IFMEServerConnectionInfo info = getConnectionInfo(type, host, directives);
        return pool_.checkOut(info, directives);
    }

    static public IFMEServerSession connect(Configuration.SessionType type) throws FMEServerException
    {
        init();
        Configuration configuration = Configuration.configuration();
        String host = configuration.host();
        return connect(type, host);
    }

    /**
     * Skips building info, since the caller supplies both the info and the directives.
     */
    static public IFMEServerSession checkOut(IFMEServerConnectionInfo info, Map<String, String> directives) throws FMEServerException
    {
        init();
        return pool_.checkOut(info, directives);
    }

    static public IFMEServerConnectionInfo getConnectionInfo(Configuration.SessionType type, String host, Map<String, String> directives)
    {
        init();
        Configuration configuration = Configuration.configuration();
        // The port depends on the session type and the security cluster comes from configuration;
        // only the host is chosen by the caller.
        int port = configuration.port(type);
        String securityCluster = configuration.securityCluster();
        return FMEServerInternalSessionManager.getInternalInfo(host, port, securityCluster, directives);
    }

    static public IFMEServerConnectionInfo getConnectionInfo(Configuration.SessionType type)
    {
        init();
        Configuration configuration = Configuration.configuration();
        String host = configuration.host();
        Map<String, String> directives = new HashMap<>();
        return getConnectionInfo(type, host, directives);
    }

    /**
     * Set once by init and shared by every caller; it stays null until the first public method
     * runs.
     */
    private static FMEServerSessionConnectionPool pool_;
}
