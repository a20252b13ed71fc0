/*
 * Turns each JMS consumer event into a localized log message by passing a resource key and the
 * event's arguments to a MessageLogger. Connection failures, lookup and instantiation failures,
 * and exceptions are logged as errors; progress events such as connecting, adding a listener or
 * disconnecting are logged at inform level. The only state is the logger given at construction,
 * and the callbacks keep no memory of earlier events, so they may arrive in any order.
 */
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
    /**
     * Assigned only by the constructor, and every callback uses it, so a null logger makes each
     * callback throw NullPointerException.
     */
    private MessageLogger messageLogger_ = null;

    /**
     * Package-private, so instances are created only from within this package.
     */
    ConsumerLogger( MessageLogger messageLogger )
    {
        messageLogger_ = messageLogger;
    }

    public void onException( String message )
    {
        // The consumer's text is the single message parameter, so it reaches the log unchanged.
        messageLogger_.error(
            kResOnException,
            new Object[] { message }
        );
    }

    public void onProviderConnecting( String url , String initialContextFactory )
    {
        // The URL and the initial context factory class name are passed in that order as the
        // message parameters.
        messageLogger_.inform(
            kResOnJmsProviderConnecting,
            new Object[] { url , initialContextFactory }
        );
    }

    public void onProviderConnected()
    {
        // An empty parameter array is passed because this event carries no details.
        messageLogger_.inform(
            kResOnJmsProviderConnected,
            new Object[] { }
        );
    }

    public void onFailedProviderConnection( String url , String initialContextFactory )
    {
        // The same URL and factory pair as the connecting event is logged, so a failure can be
        // matched to the attempt that preceded it.
        messageLogger_.error(
            kResFailedJmsProviderConnection,
            new Object[] { url , initialContextFactory }
        );
    }

    public void onMessageListenerAdding( String destination )
    {
        messageLogger_.inform(
            kResOnJmsMessageListenerAdding,
            new Object[] { destination }
        );
    }

    public void onMessageListenerAdded( String destination )
    {
        messageLogger_.inform(
            kResOnJmsMessageListenerAdded,
            new Object[] { destination }
        );
    }

    public void onFailedMessageListenerAdd( String destination )
    {
        messageLogger_.error(
            kResFailedJmsMessageListenerAdd,
            new Object[] { destination }
        );
    }

    public void onFailedObjectInstantiation( String objectName , String className )
    {
        // The object name comes before the class name that could not be instantiated.
        messageLogger_.error(
            kResFailedJmsObjectInstantiation,
            new Object[] { objectName , className }
        );
    }

    public void onFailedObjectLookup( String objectName )
    {
        messageLogger_.error(
            kResFailedJmsObjectLookup,
            new Object[] { objectName }
        );
    }

    public void onProviderDisconnecting()
    {
        // Like the connected event, the disconnect events carry no parameters.
        messageLogger_.inform(
            kResOnJmsProviderDisconnecting,
            new Object[] {}
        );
    }

    public void onProviderDisconnected()
    {
        messageLogger_.inform(
            kResOnJmsProviderDisconnected,
            new Object[] {}
        );
    }
}
