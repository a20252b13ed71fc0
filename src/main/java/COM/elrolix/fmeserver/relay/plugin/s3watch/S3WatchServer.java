/*
 * Runs one S3 polling thread per publication, all in a shared thread group, and keeps them in a
 * map keyed by publication name. start replaces any existing thread for that publication. It
 * starts and records the new thread only when init succeeds. stop and stopAll end threads through
 * Utility and drop them from the map.
 */
package COM.elrolix.fmeserver.relay.plugin.s3watch;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.relay.plugin.IFMEPublisherPluginS3WatchConstants;
import COM.elrolix.fmeserver.relay.plugin.Utility;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.LogCallback;

import java.util.HashMap;
import java.util.Map;

public class S3WatchServer implements IFMEPublisherPluginS3WatchConstants, IUtilityConstants
{
  // Thread group for Watch threads
  private ThreadGroup s3WatchThreadGroup_ = new ThreadGroup( "FMES3WatchGroup" );
  private Map<String, Thread> threads_ = new HashMap<String, Thread>();
  private FMEPublisherPluginBase plugin_;

  public S3WatchServer( FMEPublisherPluginBase plugin )
  {
    plugin_ = plugin;
  }

  public void start( String publication, S3WatchConfig configuration, LogCallback logger, boolean useAutomationSchema, IFMEProxyConfig proxyConfig )
  {
    // Stopping first means a restart with new settings never leaves the previous thread polling
    // alongside the new one.
    stop( publication );
    S3WatchPollingThread s3WatchPollingThread = new S3WatchPollingThread( s3WatchThreadGroup_, logger, configuration, publication, plugin_, useAutomationSchema, proxyConfig );
    // When init fails, the thread is neither started nor stored, so the publication ends up with
    // no entry.
    if( s3WatchPollingThread.init() )
    {
      logger.inform( kResPublicationDetails, new Object[]
              {
                      configuration.getBucketName(),
                      configuration.getPath(),
                      configuration.getRecursive(),
                      configuration.getFilter(),
                      Utility.toHumanReadable( configuration.getPollInterval() )
              } );

      s3WatchPollingThread.start();
      threads_.put( publication, s3WatchPollingThread );
    }
  }

  public void stopAll()
  {
    Utility.stopThreads( threads_.values() );
    threads_.clear();
  }

  public void stop( String publication )
  {
    // remove returns null for an unknown publication, making stop a no-op for it.
    Thread thread = threads_.remove( publication );
    if( thread == null )
      return;

    Utility.stopThread( thread );
  }
}
