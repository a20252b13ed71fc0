package COM.elrolix.fmeserver.notification.plugin.jms;

import COM.elrolix.fmeserver.notification.plugin.FMESubscriberUtilities;
import COM.elrolix.fmeserver.notification.plugin.IFMESubscriberPluginJMSConstants;
import COM.elrolix.fmeserver.plugin.jms.JMSClient;
import COM.elrolix.fmeserver.plugin.jms.JMSClientException;
import COM.elrolix.fmeserver.plugin.jms.JMSConnectionInfo;
import COM.elrolix.fmeserver.plugin.jms.JMSLookupException;
import COM.elrolix.fmeserver.plugin.jms.TopicListener;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.naming.Context;

/**
 * Implementation of the listener interface which receives messages from JMS and
 * sends them on to the notification subscriber's JMS clients.
 */
public class FMETopicListener implements TopicListener,
        IFMESubscriberPluginJMSConstants, IUtilityConstants {
    /**
     * These fields stay null until init runs, and onMessage dereferences template_, client_,
     * connection_ and messageLogger_ without checks, so init must be called before the first
     * message arrives.
     */
    private JMSClient client_ = null;
    private JMSConnectionInfo connection_ = null;
    private MessageLogger messageLogger_ = null;
    private String template_ = null;

    // This is a map of the delivery mode => list of destinations for that mode
    private Map<Integer, List<String>> destinations_ = new HashMap<Integer, List<String>>();

    /**
	 * Sets the instance variables. Once these are set, they are not modified,
	 * so this is a one-time initialization.
	 * 
	 * @param client
	 *            initialized JMS client instance
	 * @param connection
	 *            connection specification to the JMS server
	 * @param messageLogger
	 *            message logging facility
	 * @param template
	 *            the notification message template
	 */
    public void init(JMSClient client, JMSConnectionInfo connection,
                     MessageLogger messageLogger, String template) {
        client_ = client;
        connection_ = connection;
        messageLogger_ = messageLogger;
        template_ = template;
    } // End of init ---------------------------------------------------------

    /**
	 * Receives a message from JMS and sends it on to all JMS destinations of
	 * the given notification subscriber.
	 * 
	 * @param contents
	 *            JMS message content
	 * @throws JMSClientException
	 *             if JMS cannot be connected to or javax.jms throws an
	 *             exception
	 */
    public synchronized void onMessage(Map<String, String> contents)
            throws JMSClientException {
        // Do the macro expansion first
        String message = FMESubscriberUtilities
                .createNotificationContent(template_, contents);

        // Verify the connection
        if (!ensureConnected())
            return;

        // Iterate through each possible delivery mode
        for (Map.Entry<Integer, List<String>> entry : destinations_.entrySet()) {
            // onMessage and addDestinations both synchronize on this listener, so the lists cannot
            // change while they are being iterated. HashMap gives no ordering, so which delivery
            // mode is sent first is unspecified.
            int deliveryMode = entry.getKey().intValue();
            List<String> destinations = entry.getValue();

            // A failed send throws out of onMessage, and the remaining destinations get nothing
            // for this message. A destination listed twice receives the message twice.
            for (String destination : destinations)
                sendMessage(message, destination, deliveryMode);
        }
    } // End of onMessage ----------------------------------------------------

    /**
	 * Adds multiple destinations to the single delivery mode list.
	 * 
	 * @param destinationsToAdd
	 *            the collection of destinations to add
	 * @param deliveryMode
	 *            the delivery mode (persistent or non-persistent)
	 */
    public synchronized void addDestinations(
            Collection<String> destinationsToAdd, int deliveryMode) {
        // Pull the list for the particular delivery mode
        List<String> destinations = destinations_.get(deliveryMode);
        // Lists are created the first time a delivery mode is seen. Nothing here deduplicates or
        // removes entries, so repeated calls keep appending.
        if (destinations == null) {
            destinations = new ArrayList<String>();
            destinations_.put(deliveryMode, destinations);
        }

        // Just append the input list to the delivery mode list
        destinations.addAll(destinationsToAdd);
    } // End of addDestinations ----------------------------------------------

    /**
	 * Makes sure that the message sending client has a healthy connection.
	 * 
	 * @return true if the JMS connection is open and ready to send messages
	 *         false otherwise
	 */
    private boolean ensureConnected() {
        // Check if we're connected already
        if (client_.isConnected())
            return true;

        // We're not connected so we need to connect first
        try {
            // This is logged before the attempt, with the provider URL and the initial context
            // factory, so a hang or failure in connect can be traced to its target.
            messageLogger_
                    .inform(
                            kResOnJmsProviderConnecting,
                            new Object[] {
                                    connection_.properties_
                                            .getProperty(Context.PROVIDER_URL),
                                    connection_.properties_
                                            .getProperty(Context.INITIAL_CONTEXT_FACTORY) });
            client_.connect(connection_);
            messageLogger_.inform(kResOnJmsProviderConnected, new Object[0]);
            return true;
        } catch (JMSClientException e) {
            // Do everything we can to pull the required trace information out
            // of the exception chain
            reportException(e);

            // Log the failure to connect
            messageLogger_
                    .error(
                            kResFailedJmsProviderConnection,
                            new Object[] {
                                    connection_.properties_
                                            .getProperty(Context.PROVIDER_URL),
                                    connection_.properties_
                                            .getProperty(Context.INITIAL_CONTEXT_FACTORY) });
        }

        // On a failed connect the caller returns without sending and without throwing. The message
        // is dropped after the errors are logged, and the next message tries to connect again.
        return false;
    } // End of ensureConnected ----------------------------------------------

    /**
	 * Sends an interpolated message to a JMS destination.
	 * 
	 * @param message
	 *            the message to send to the JMS destination
	 * @param destination
	 *            the JMS destination
	 * @param deliveryMode
	 *            the delivery mode (persistent or non-persistent)
	 * @throws JMSClientException
	 *             if Java Messaging cannot complete a call
	 */
    private void sendMessage(String message, String destination,
                             int deliveryMode) throws JMSClientException {
        // Only PERSISTENT selects message 806010. Every other value, including NON_PERSISTENT,
        // logs 806017.
        boolean isPersistent = (deliveryMode == DeliveryMode.PERSISTENT);

        try {
            client_.sendMessage(message, destination, deliveryMode);
            messageLogger_.inform(
                    isPersistent ? kResOnJmsPersistentMessageSent : kResOnJmsNonPersistentMessageSent,
                    new Object[] { destination });
        } catch (JMSClientException e) {
            reportException(e);
            messageLogger_.error(kResFailedJmsMessageSend,
                    new Object[] { destination });
            // Callers always see reason JmsExceptionThrown. The original reason survives only as
            // the cause.
            throw new JMSClientException(
                    JMSClientException.Reason.JmsExceptionThrown, e,
                    new Object[0]);
        }
    } // End of sendMessage --------------------------------------------------

    /**
	 * Logs the message matching the cause of an exception received from the
	 * JMS client. For lookup failures the wrapped lookup exception is examined.
	 */
    private void reportException(Exception e) {
        if (e instanceof JMSClientException) {
            JMSClientException jce = (JMSClientException) e;
            switch (jce.reason()) {
                case LookupExceptionThrown: {
                    // This relies on a LookupExceptionThrown reason always carrying a
                    // JMSLookupException as its cause. Any other cause fails the cast, and a null
                    // cause fails at jle.reason().
                    JMSLookupException jle = (JMSLookupException) (Object) jce
                            .getCause();
                    // Lookup reasons other than these two log nothing.
                    switch (jle.reason()) {
                        case LookupReturnedReference:
                            messageLogger_.error(kResFailedJmsObjectInstantiation,
                                    jle.objects());
                            break;
                        case LookupFailed:
                            messageLogger_.error(kResFailedJmsObjectLookup, jle
                                    .objects());
                            break;
                    }
                }
                break;

                default:
                    messageLogger_.error(kResOnException,
                            new Object[] { jce.getLocalizedMessage() });
            }
        } else
            messageLogger_.error(kResOnException, new Object[] { e
                    .getLocalizedMessage() });
    } // End of reportException ----------------------------------------------
}
