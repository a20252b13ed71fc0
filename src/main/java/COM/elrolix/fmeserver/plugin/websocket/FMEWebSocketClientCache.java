/*
 * Pools FMEWebSocketClient connections by target URI and stream id so callers can reuse them.
 * checkOut hands back a connected idle client for that key, closing any disconnected ones it
 * meets, or else opens a new client. checkIn puts a client back with a deadline one expiry period
 * ahead. A scheduled daemon task runs cleanup every period to close clients past their deadline
 * and drop empty keys. close shuts every pooled client and stops that task. All work on the shared
 * map is synchronized on the cache instance.
 */
package COM.elrolix.fmeserver.plugin.websocket;

import COM.elrolix.utility.DaemonThreadFactory;
import COM.elrolix.utility.MessageLogger;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Manages a pool of FMEWebSocketClients
 */
public class FMEWebSocketClientCache {

    /**
     * Serves as both the idle lifetime after checkIn and the cleanup period, so an idle client can
     * survive nearly two periods before cleanup closes it.
     */
    private static final int kExpiryInMilliseconds = 60000;

    /**
     * The key is "uri/streamId". The inner map holds idle clients with their expiry time in epoch
     * milliseconds.
     */
    private final Map<String, Map<FMEWebSocketClient, Long>> cache_ = new HashMap<>();
    private final MessageLogger logger_;
    private final ThreadFactory factory_ = DaemonThreadFactory.createWithPrefix("websocket-cache-");
    private final ScheduledExecutorService executor_ = Executors.newSingleThreadScheduledExecutor(factory_);

    public FMEWebSocketClientCache(MessageLogger logger) {
        logger_ = logger;
        Runnable command = new Runnable() {

            @Override
            public void run() {
                cleanup();
            }
            
        };
        executor_.scheduleAtFixedRate(command, kExpiryInMilliseconds, kExpiryInMilliseconds, TimeUnit.MILLISECONDS);
    }

    private synchronized Map<FMEWebSocketClient, Long> clientsWithKey(URI uri, String streamId) {
        // An empty bucket is created on first use, so callers never receive null.
        String key = uri + "/" + streamId;
        Map<FMEWebSocketClient, Long> clients = cache_.get(key);
        if(clients == null) {
            clients = new HashMap<>();
            cache_.put(key, clients);
        }
        return clients;
    }

    public synchronized FMEWebSocketClient checkOut(String targetUrl, String streamId) throws URISyntaxException, FMEWebSocketException {
        URI uri = new URI(targetUrl);
        Map<FMEWebSocketClient, Long> clients = clientsWithKey(uri, streamId);
        Iterator<FMEWebSocketClient> i = clients.keySet().iterator();
        while(i.hasNext()) {
            FMEWebSocketClient client = i.next();
            // The client is removed from the pool before it is tested, so it is never handed out
            // twice. A disconnected client is closed and the loop tries the next one.
            i.remove();
            if(client.isConnected()) {
                return client;
            }
          
            dispose(client);
        }
        // No usable idle client remains, so a fresh client is opened. It joins the pool only when
        // it is checked in.
        FMEWebSocketClient client = new FMEWebSocketClient(logger_, uri, streamId);
        client.open();
        return client;
    }

    public synchronized void checkIn(FMEWebSocketClient client) {
        Map<FMEWebSocketClient, Long> clients = clientsWithKey( client.getURI(), client.getStreamId());
        long expiry = System.currentTimeMillis() + kExpiryInMilliseconds;
        clients.put(client, expiry);
    }

    private synchronized void cleanup() {
        long now = System.currentTimeMillis();
        Iterator<String> i = cache_.keySet().iterator();
        while(i.hasNext()) {
            String key = i.next();
            Map<FMEWebSocketClient, Long> clients = cache_.get(key);
            Iterator<FMEWebSocketClient> j = clients.keySet().iterator();
            while(j.hasNext()) {
                FMEWebSocketClient client = j.next();
                long expiry = clients.get(client);
                if(expiry > now) {
                    continue;
                }
                j.remove();
                dispose(client);
            }
            // Buckets emptied here or by checkOut are removed only at this point.
            if(clients.isEmpty()) {
                i.remove();
            }
        }
    }

    public void dispose(FMEWebSocketClient client) {
        if(client == null) {
            return;
        }
        client.close();
    }

    public synchronized void close() {
        for(Map<FMEWebSocketClient, Long> value : cache_.values()) {
            for(FMEWebSocketClient client : value.keySet()) {
                client.close();
            }
        }
        executor_.shutdown();
    }
    
}
