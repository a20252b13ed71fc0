package COM.elrolix.fmeserver.relay.plugin.jms;

import COM.elrolix.fmeserver.plugin.jms.IConsumerLogger;
import COM.elrolix.fmeserver.relay.plugin.IFMEPublisherPluginJMSConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

/**
 *  Wrapper to turn JMSConsumer logging events into
 *  user friendly messages.
 */
public class ConsumerLogger
    implements
    IConsumerLogger ,
    IFMEPublisherPluginJMSConstants,
    IUtilityConstants
{
    private MessageLogger messageLogger_ = null;

    ConsumerLogger( MessageLogger messageLogger )
    {
        messageLogger_ = messageLogger;
    }

    public void onException( String message )
    {
        messageLogger_.error(
            805013,
            new Object[] { message }
        );
    }

    public void onProviderConnecting( String url , String initialContextFactory )
    {
        messageLogger_.inform(
            805005,
            new Object[] { url , initialContextFactory }
        );
    }

    public void onProviderConnected()
    {
        messageLogger_.inform(
            805006,
            new Object[] { }
        );
    }

    public void onFailedProviderConnection( String url , String initialContextFactory )
    {
        messageLogger_.error(
            805014,
            new Object[] { url , initialContextFactory }
        );
    }

    public void onMessageListenerAdding( String destination )
    {
        messageLogger_.inform(
            805011,
            new Object[] { destination }
        );
    }

    public void onMessageListenerAdded( String destination )
    {
        messageLogger_.inform(
            805012,
            new Object[] { destination }
        );
    }

    public void onFailedMessageListenerAdd( String destination )
    {
        messageLogger_.error(
            805015,
            new Object[] { destination }
        );
    }

    public void onFailedObjectInstantiation( String objectName , String className )
    {
        messageLogger_.error(
            805009,
            new Object[] { objectName , className }
        );
    }

    public void onFailedObjectLookup( String objectName )
    {
        messageLogger_.error(
            805008,
            new Object[] { objectName }
        );
    }

    public void onProviderDisconnecting()
    {
        messageLogger_.inform(
            805024,
            new Object[] {}
        );
    }

    public void onProviderDisconnected()
    {
        messageLogger_.inform(
            805007,
            new Object[] {}
        );
    }
}
