/*
 * Keeps one polling thread per publication name, all in one thread group. start replaces any
 * thread already registered under that name, launches a new DirWatchPollingThread and logs the
 * publication's settings; stop, stopAll and shutdown interrupt threads, block until they have
 * ended and then forget them.
 */
package COM.elrolix.fmeserver.relay.plugin.dirwatch;

import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.relay.plugin.IFMEPublisherPluginDirWatchConstants;
import COM.elrolix.fmeserver.relay.plugin.Utility;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import java.util.HashMap;
import java.util.Map;

public class DirWatchServer implements IFMEPublisherPluginDirWatchConstants, IUtilityConstants {

  private ThreadGroup dirWatchThreadGroup_;
  private Map<String, Thread> threads_;
  private FMEPublisherPluginBase plugin_;

  public DirWatchServer(FMEPublisherPluginBase plugin) {
    dirWatchThreadGroup_ = new ThreadGroup("FMEDirWatchGroup");
    threads_ = new HashMap<String, Thread>();
    plugin_ = plugin;
  }

  public void start(String publication, DirWatchConfig configuration, LogCallback logger, boolean useAutomationSchema) {
    // Stopping first means reconfiguring a publication replaces its old thread instead of leaving
    // it watching alongside the new one.
    stop(publication);
    DirWatchPollingThread dirWatchPollingThread = new DirWatchPollingThread(dirWatchThreadGroup_,
                                                                            logger,
                                                                            configuration,
                                                                            publication,
                                                                            plugin_,
                                                                            useAutomationSchema);
    
    dirWatchPollingThread.start();
    
    threads_.put(publication, dirWatchPollingThread);
    
    // The poll interval is logged in words, for example 300 seconds as "5 minutes".
    logger.inform(kResPublicationDetails, configuration.getPath(),
                          configuration.getRecursive(),
                          configuration.getIncludeFolder(),
                          configuration.getFilter(),
                          Utility.toHumanReadable(configuration.getPollInterval()));
  }

  public void stopAll() {
    Utility.stopThreads(threads_.values());
    threads_.clear();
  }


  public void stop(String publication) {
    // Removing before stopping means an unknown name returns at once and a repeated stop for the
    // same name does nothing.
    Thread thread = threads_.remove(publication);
    if (thread == null)
      return;

    Utility.stopThread(thread);
  }



  public void shutdown() {
    stopAll();
  }
}
