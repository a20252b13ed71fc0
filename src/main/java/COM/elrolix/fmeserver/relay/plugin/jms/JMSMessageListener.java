/*
 * Receives JMS messages for one destination, extracts the payload by message type and submits it
 * to a shared JMSMessageQueue tagged with that destination. Text becomes a string, a stream
 * becomes a list of objects, bytes become a string, a map becomes a string-to-string map, and an
 * object message yields its object. Receipt is logged before each submit. The message is
 * acknowledged after a successful submit; if a JMSException occurs, it is logged and queued in
 * place of the payload, and acknowledgement is skipped.
 */
package COM.elrolix.fmeserver.relay.plugin.jms;

import COM.elrolix.fmeserver.plugin.jms.JMSMessageQueue;
import COM.elrolix.fmeserver.plugin.jms.JMSUtility;
import COM.elrolix.utility.MessageLogger;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import COM.elrolix.fmeserver.relay.plugin.IFMEPublisherPluginJMSConstants;

/**
 *  JMS message listener.  Collect the JMS messages.
 */
public class JMSMessageListener
    implements
        MessageListener
{
    /**
     * Every receipt and failure is logged through this logger, with the destination as the message
     * parameter.
     */
    private final MessageLogger messageLogger_;
    /**
     * Tags everything this listener submits, so the queue's reader can tell which destination it
     * came from.
     */
    private final String destination_;
    /**
     * The queue may be shared with other listeners, each submitting under its own destination.
     */
    private final JMSMessageQueue queue_;

    JMSMessageListener(
        MessageLogger messageLogger,
        String destination,
        JMSMessageQueue queue )
    {
        messageLogger_ = messageLogger;
        destination_ = destination;
        queue_ = queue;
    }

    /**
     * Synchronized, so overlapping deliveries to this listener are handled one at a time and reach
     * the queue in the order they are processed.
     */
    public synchronized void onMessage( Message message )
    {
        try
        {
            // Only the first matching branch runs. A message that matches none of the five types
            // is neither logged nor queued, but it is still acknowledged below.
            if ( message instanceof TextMessage )
            {
                messageLogger_.inform(
                    IFMEPublisherPluginJMSConstants.kResOnJmsTextMessageReceived,
                    new Object[] { destination_ }
                );

                TextMessage textMessage = (TextMessage)message;
                queue_.submitText(
                    destination_,
                    textMessage.getText()
                );
            }

            else if ( message instanceof StreamMessage )
            {
                messageLogger_.inform(
                    IFMEPublisherPluginJMSConstants.kResOnJmsStreamMessageReceived,
                    new Object[] { destination_ }
                );

                // The stream body is read into a list by JMSUtility before it is queued.
                List<Object> objects = JMSUtility.read(
                    (StreamMessage)message
                );
                queue_.submitStream( destination_, objects );
            }

            else if ( message instanceof BytesMessage )
            {
                messageLogger_.inform(
                    IFMEPublisherPluginJMSConstants.kResOnJmsBytesMessageReceived,
                    new Object[] { destination_ }
                );

                // The bytes body is read by JMSUtility into a String, which is what the queue
                // receives.
                String bytes = JMSUtility.read( (BytesMessage)message );
                queue_.submitBytes( destination_, bytes );
            }

            else if ( message instanceof MapMessage )
            {
                messageLogger_.inform(
                    IFMEPublisherPluginJMSConstants.kResOnJmsMapMessageReceived,
                    new Object[] { destination_ }
                );

                MapMessage mapMessage = (MapMessage)message;

                // Every entry is converted with getString. Under JMS rules, primitive values
                // become their string form, while a byte-array value raises a
                // MessageFormatException that lands in the catch below.
                Map<String, String> content = new HashMap<String, String>();
                // The raw Enumeration yields Objects, so each name is cast to String.
                Enumeration e = mapMessage.getMapNames();
                while ( e.hasMoreElements() )
                {
                    String name = (String)e.nextElement();
                    String value = mapMessage.getString( name );
                    content.put( name, value );
                }

                queue_.submitMap( destination_, content );
            }

            else if ( message instanceof ObjectMessage )
            {
                messageLogger_.inform(
                    IFMEPublisherPluginJMSConstants.kResOnJmsObjectMessageReceived,
                    new Object[] { destination_ }
                );

                ObjectMessage objectMessage = (ObjectMessage)message;
                queue_.submitObject(
                    destination_,
                    objectMessage.getObject()
                );
            }

            // Acknowledgement comes last, so a message whose read or submit throws is not
            // acknowledged. The call matters only in client-acknowledge sessions; other modes
            // ignore it.
            message.acknowledge();
        }
        catch ( JMSException e )
        {
            messageLogger_.error(
                IFMEPublisherPluginJMSConstants.kResOnException,
                new Object[] { e.getLocalizedMessage() }
            );

            // The exception itself is queued under this destination, so the queue's reader learns
            // of the failure as well as the log.
            queue_.submit( destination_, e );
        }
    }
}
