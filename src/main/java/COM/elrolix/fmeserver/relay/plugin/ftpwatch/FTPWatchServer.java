/*
 * Keeps one polling thread per publication name, all in one thread group and sharing one
 * connection pool. Starting a publication first stops any thread already running under that name,
 * and a thread is registered only after its init() succeeds.
 */
package COM.elrolix.fmeserver.relay.plugin.ftpwatch;

import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.relay.plugin.IFMEPublisherPluginFTPWatchConstants;
import COM.elrolix.fmeserver.relay.plugin.Utility;
import COM.elrolix.utility.LogCallback;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.Map;

public class FTPWatchServer implements IFMEPublisherPluginFTPWatchConstants{

    private ThreadGroup ftpWatchThreadGroup_ = new ThreadGroup("FMEFTPWatchGroup");
    private Map<String, Thread> threads_ = new HashMap<String, Thread>();
    private FMEPublisherPluginBase plugin_;
    private FTPConnectionPool pool_;

    public FTPWatchServer(MessageLogger msgLogger, FMEPublisherPluginBase plugin){
        plugin_ = plugin;
        pool_ = new FTPConnectionPool(25L, msgLogger);
    }
    
    /**
     * If init() fails the publication is left with no thread, since the old one was already
     * stopped; init() itself reports the failure.
     */
    public void start(String publication, FTPWatchConfig configuration, LogCallback logger, boolean useAutomationSchema) {
        stop(publication);

        FTPWatchPollingThread ftpWatchPollingThread = new FTPWatchPollingThread(ftpWatchThreadGroup_, logger, configuration, publication, plugin_, pool_, useAutomationSchema);

        if(ftpWatchPollingThread.init()){
            logger.inform(kResPublicationDetails, configuration.getHost(), configuration.getPathToWatch(), configuration.getRecursive(), configuration.getFilter(), Utility.toHumanReadable(configuration.getPollInterval()));
            ftpWatchPollingThread.start();
	
            threads_.put(publication, ftpWatchPollingThread);
        }
    }
    
    public void stop(String publication) {
        Thread thread = threads_.remove(publication);

        if (thread == null) {
            return;
        }

        Utility.stopThread(thread);
    }

    /**
     * Stops every registered thread before clearing the pool they share.
     */
    public void stopAll() {
        Utility.stopThreads(threads_.values());
        threads_.clear();
        pool_.clear();
    }

}
