/*
 * Keeps reusable ftp4j clients for one FTP server configuration on top of a generic expiring
 * object pool. create builds a client with fixed 60-second timeouts and the configured encryption,
 * connection type and SSL check, then connects it. validate reports whether a client is still
 * connected. expire hands disconnection to a background thread. The shown code only opens the
 * connection and does not log in.
 */
package COM.elrolix.fmeserver.relay.plugin.ftpwatch;

import COM.elrolix.fmeserver.api.HomogeneousObjectPool;
import COM.elrolix.fmeserver.plugin.ftp.FTPUtility;
import COM.elrolix.utility.MessageLogger;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPConnector;
import it.sauronsoftware.ftp4j.connectors.DirectConnector;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FTPClientPool extends HomogeneousObjectPool<FTPClient,RuntimeException>
{

    private Executor executor_;
    private FTPWatchClientConfig config_;
    private MessageLogger     msgLogger_;

    /**
     * Creates an object pool with the given expiration time, in seconds.
     *
     * @param config FTP client config
     * @param expirationTimeInSeconds the expiration time, in seconds
     * @param msgLogger message logger
     */
    FTPClientPool(FTPWatchClientConfig config, long expirationTimeInSeconds, MessageLogger msgLogger)
    {
        super(expirationTimeInSeconds);
        config_ = config;
        msgLogger_ = msgLogger;
        // A cached thread pool reuses idle threads and grows as needed, so several expirations can
        // disconnect at once.
        executor_ = Executors.newCachedThreadPool();
    }

    @Override
    protected FTPClient create()
    {
        // If connect throws, the error is logged and the unconnected client is still returned;
        // validate then reports false for it.
        FTPClient client = null;
        try
        {
            client = new FTPClient();
            setClientSettings(client);
            client.connect(config_.getHost(), config_.getPort());

        }
        catch (Exception e)
        {
            msgLogger_.logStackTrace(e);
        }

        return client;
    }

    @Override
    protected boolean validate(FTPClient client)
    {
        return client.isConnected();
    }

    @Override
    protected void expire(FTPClient client)
    {
        // Disconnecting may wait on the network, so it runs off the calling thread.
        executor_.execute(new ExpireTask(client));
    }

    private void setClientSettings(FTPClient client)
    {
        FTPConnector connector = new DirectConnector();
        // ftp4j connector timeouts are in seconds, so each limit is one minute.
        connector.setCloseTimeout(60);
        connector.setConnectionTimeout(60);
        connector.setReadTimeout(60);

        client.setConnector(connector);

        FTPUtility.setFTPConnectionDetails(
                client,
                config_.getEncryption(),
                config_.getConnectionType(),
                config_.getVerifySSL(),
                msgLogger_);
    }

    private static class ExpireTask implements Runnable {

        private FTPClient client_;

        ExpireTask(FTPClient client)
        {
            client_ = client;
        }

        @Override
        public void run()
        {
            try
            {
                // true sends QUIT before closing; any failure is only printed, since the client is
                // being discarded.
                client_.disconnect(true);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

}
