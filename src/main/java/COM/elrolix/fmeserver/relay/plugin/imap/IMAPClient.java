package COM.elrolix.fmeserver.relay.plugin.imap;

import COM.elrolix.fmeserver.plugin.FMEPublisherPluginBase;
import COM.elrolix.fmeserver.relay.plugin.FMEPublisherPluginIMAP;
import COM.elrolix.fmeserver.relay.plugin.Utility;
import COM.elrolix.utility.LogCallback;

import java.util.HashMap;
import java.util.Map;

/**
 *	IMAP client service interface.
 *	
 *	This library class provides the basis for creating threads to monitor
 *      an email account and forwards notifications to the FME Server engine.
 */
public class IMAPClient
{
    // The following members are user-supplied:
    private FMEPublisherPluginBase plugin_;

    // The following members are construction-provided:
    private ThreadGroup pollingThreads_ = new ThreadGroup( "FMEIMAPPollingThreads" );

    /**
     *  Polling threads keyed by publication name.
     */
    private Map<String, Thread> threads_ = new HashMap<String, Thread>();

    /**
     *  Constructor requires publisher plugin instance for event submit.
     */
    public IMAPClient( FMEPublisherPluginBase plugin )
    {
        plugin_ = plugin;
    }

    /**
     *  Starts the IMAP polling thread.
     */
    public synchronized void start( FMEPublisherPluginIMAP.IMAPConfig imapConfig,
                                    String publicationName,
                                    LogCallback logger,
                                    boolean useAutomationSchema )
    {
        stop( publicationName );

        IMAPPollingThread imapPollingThread = new IMAPPollingThread(
            pollingThreads_ ,
            logger ,
            imapConfig ,
            publicationName ,
            plugin_ ,
            useAutomationSchema
        );

        imapPollingThread.start();

        threads_.put( publicationName , imapPollingThread );
    }

    /**
     *  Stops the IMAP polling thread.
     */
    public synchronized void stop( String publication )
    {
        Thread thread = threads_.remove( publication );
        if ( thread == null )
        {
            // No thread was started for this publication.
           return;
        };

        Utility.stopThread( thread );
    }

    public synchronized void stopAll ()
    {
        // Stop every polling thread.
        Utility.stopThreads ( threads_.values() );

        // All the threads have been recycled.
        threads_.clear();
    }
}
