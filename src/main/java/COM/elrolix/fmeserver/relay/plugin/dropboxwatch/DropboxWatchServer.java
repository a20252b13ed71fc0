/*
 * Keeps one polling thread per publication name, all in a shared thread group. start stops any
 * thread already held under that name, then records a new thread only if its init succeeds and it
 * has been started. stop and stopAll hand threads to Utility to stop and remove them from the map.
 */
package COM.elrolix.fmeserver.relay.plugin.dropboxwatch;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.relay.plugin.IFMEPublisherPluginDropboxWatchConstants;
import COM.elrolix.fmeserver.relay.plugin.Utility;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import java.util.HashMap;
import java.util.Map;

public class DropboxWatchServer implements IFMEPublisherPluginDropboxWatchConstants, IUtilityConstants
{
    private ThreadGroup dropboxWatchThreadGroup_ = new ThreadGroup("FMEDropboxWatchGroup");
    /**
     * Only started threads are stored, so stop on a publication whose init failed returns at once.
     */
    private Map<String,Thread> threads_ = new HashMap<String,Thread>();
    private FMEPublisherPluginBase plugin_;

    public DropboxWatchServer(FMEPublisherPluginBase plugin)
    {
        plugin_ = plugin;
    }

    public void start(String publication, DropboxWatchConfig configuration, LogCallback logger, boolean useAutomationSchema, IFMEProxyConfig proxyConfig)
    {
        // Stopping first means restarting a publication replaces its thread instead of leaving two
        // threads polling the same path.
        stop(publication);
        DropboxWatchPollingThread dropboxWatchPollingThread = new DropboxWatchPollingThread(dropboxWatchThreadGroup_, logger, configuration, publication, plugin_, useAutomationSchema, proxyConfig);
        if (dropboxWatchPollingThread.init())
        {
            logger.inform(kResPublicationDetails, configuration.getPathToWatch(), configuration.getRecursive(), configuration.getFilter());
            dropboxWatchPollingThread.start();
            threads_.put(publication, dropboxWatchPollingThread);
        }
    }

    public void stopAll()
    {
        Utility.stopThreads(threads_.values());
        threads_.clear();
    }

    public void stop(String publication)
    {
        Thread thread = threads_.remove(publication);
        if (thread == null)
        {
            return;
        }
        Utility.stopThread(thread);
    }
}
