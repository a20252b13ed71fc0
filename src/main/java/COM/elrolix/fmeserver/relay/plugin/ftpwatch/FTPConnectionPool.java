package COM.elrolix.fmeserver.relay.plugin.ftpwatch;

import COM.elrolix.utility.MessageLogger;

import it.sauronsoftware.ftp4j.FTPClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one FTPClientPool per distinct config. The config is the map key, so its equals/hashCode
 * decides which callers share a pool.
 */
public class FTPConnectionPool {

    private long maxIdleTime_;
    private Map<FTPWatchClientConfig, FTPClientPool> pools_;
    private MessageLogger msgLogger_;

    /**
     * Creates an object pool with the given maximum idle time, in seconds.
     *
     * @param maxIdleTime the maximum idle time, in seconds
     * @param msgLogger message logger
     */
    FTPConnectionPool(long maxIdleTime, MessageLogger msgLogger)
    {
        pools_ = new ConcurrentHashMap<>();
        maxIdleTime_ = maxIdleTime;
        msgLogger_ = msgLogger;
    }

    /**
     * Synchronized, so two callers with the same new config cannot create two pools.
     */
    public synchronized FTPClient checkOut(FTPWatchClientConfig config)
    {
        FTPClientPool pool = pools_.get(config);

        if (pool == null) {
            pool = new FTPClientPool(config, maxIdleTime_, msgLogger_);
            pools_.put(config, pool);
        }

        return pool.checkOut();
    }

    public synchronized void checkIn(FTPWatchClientConfig config, FTPClient client)
    {
        FTPClientPool pool = pools_.get(config);
        // pool is null for a config never checked out or already cleared; the client is then disconnected.
        if (pool == null) {
            try {
                client.disconnect(false);
            } catch (Exception e) {
                // the connection is being discarded either way
            }
            return;
        }
        pool.checkIn(client);
    }

    public synchronized void clear()
    {
        for (FTPClientPool pool : pools_.values()) {
            // Clients still checked out are not closed here; checking them in later disconnects
            // them above.
            pool.stopCleanUpThread();
        }
        pools_.clear();
    }

}
