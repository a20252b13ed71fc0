/*
 * Wraps one JMS connection obtained through JNDI, with consumers cached per destination name (each
 * on its own session) and producers that share a single producer session. connect builds the
 * naming context from a JMSConnectionInfo, looks up the connection factory and starts the
 * connection. getConsumer, setMessageListener and sendMessage create and cache the sessions,
 * consumers and producers they need on first use. Every public method synchronizes on the
 * instance, and a JMS failure in these methods clears the connected flag so callers can tell a
 * reconnect is needed. close tears everything down, and the provider's exception callback also
 * runs it.
 */
package COM.elrolix.fmeserver.plugin.jms;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;

public class JMSClient implements ExceptionListener, AutoCloseable
{

    /**
     * Describes where and how messages go: destination and topic names, the delivery mode passed
     * to sends, and a schema flag, compared by value.
     */
    public static class JMSMapping
    {
        public List<String> destinations_ = new ArrayList<String>();
        public List<String> topics_ = new ArrayList<String>();
        /**
         * Defaults to DeliveryMode.PERSISTENT, so messages survive a provider restart unless
         * NON_PERSISTENT is chosen.
         */
        public int deliveryMode_ = DeliveryMode.PERSISTENT;
        public boolean useAutomationSchema_ = false;

        @Override
        public boolean equals(Object other)
        {
            // test null
            if (other == null)
            {
                return false;
            }

            // test identity
            if (other == this)
            {
                return true;
            }

            // test type
            if (other.getClass() != this.getClass())
            {
                return false;
            }

            // cast to correct type
            final JMSMapping rhs = (JMSMapping) other;

            // compare fields
            return this.destinations_.equals(rhs.destinations_) &&
                   this.topics_.equals(rhs.topics_) &&
                   this.deliveryMode_ == rhs.deliveryMode_ &&
                   this.useAutomationSchema_ == rhs.useAutomationSchema_;
        }

        /**
         * Sums the two list hashes and the delivery mode; useAutomationSchema_ is left out, so
         * mappings that differ only in that flag share a hash yet remain unequal under equals.
         */
        @Override
        public int hashCode()
        {
            return this.destinations_.hashCode()
                + this.topics_.hashCode()
                + this.deliveryMode_;
        }
    }

    /**
     * Created by connect and used by lookup; null before connect and after close, in which case
     * lookup returns null.
     */
    private Context context_ = null;
    private Connection connection_ = null;
    /**
     * Becomes true only once the connection has started; close and any JMSException in the
     * accessors reset it, and only connect sets it again.
     */
    private boolean connected_ = false;
    /**
     * One session per cached consumer, kept so close can close them after their consumers.
     */
    private List<Session> consumerSessions_ = new ArrayList<Session>();
    /**
     * Keyed by the destination name exactly as passed to lookup, so two spellings of one
     * destination get separate consumers.
     */
    private Map<String, MessageConsumer> consumers_ = new HashMap<String, MessageConsumer>();
    /**
     * Created on first send and shared by every producer in producers_.
     */
    private Session producerSession_ = null;
    private Map<String, MessageProducer> producers_ = new HashMap<String, MessageProducer>();

    public synchronized void connect(JMSConnectionInfo connection) throws JMSClientException
    {
        try
        {
            // Releases any earlier connection, sessions and cached consumers so a reconnect starts
            // fresh; close failures are dropped so the new connection is still attempted.
            close();
        }
        catch (JMSClientException e)
        {
            // do nothing.
        }

        try
        {
            // properties_ carries the initial-context factory class and provider URL set by
            // JMSConnectionInfo.init.
            context_ = new InitialContext( connection.properties_ );

            ConnectionFactory factory = (ConnectionFactory) lookup( connection.connectionFactory_ );

            // user_ defaults to the empty string, so an unset user means a connection without
            // credentials.
            if( !connection.user_.isEmpty() )
            {
                connection_ = factory.createConnection( connection.user_, connection.pwd_ );
            }
            else
            {
                connection_ = factory.createConnection();
            }
            // Registering this client means a provider-reported failure runs onException, which
            // closes everything.
            connection_.setExceptionListener( this );
            // Message delivery to consumers does not begin until the connection is started.
            connection_.start();
            connected_ = true;
        }
        catch (JMSLookupException e)
        {
            // The lookup exception's objects, such as the looked-up name and, for a Reference, its
            // class name, are carried over for reporting.
            throw new JMSClientException( JMSClientException.Reason.LookupExceptionThrown, e, e.objects() );
        }
        catch (NamingException e)
        {
            throw new JMSClientException( JMSClientException.Reason.NamingExceptionThrown, e );
        }
        catch (JMSException e)
        {
            throw new JMSClientException( JMSClientException.Reason.JmsExceptionThrown, e );
        }
    }

    public synchronized boolean isConnected()
    {
        return connected_;
    }

    public synchronized void close() throws JMSClientException
    {
        // Cleared first so isConnected reports false even if a later step throws.
        connected_ = false;
        JMSException jmsFailure = null;
        // Closes in dependency order: consumers, their sessions, producers, the producer session,
        // the connection, then the naming context.
        for (MessageConsumer consumer : consumers_.values())
        {
            try
            {
                consumer.close();
            }
            catch (JMSException e)
            {
                // Keeps only the first JMS failure and goes on closing the rest, so one bad
                // consumer does not leave the others open.
                jmsFailure = (jmsFailure == null) ? e : jmsFailure;
            }
        }
        // The cache is emptied even after failures, so a later getConsumer builds new consumers.
        consumers_.clear();
        for (Session session : consumerSessions_)
        {
            try
            {
                session.close();
            }
            catch (JMSException e)
            {
                jmsFailure = (jmsFailure == null) ? e : jmsFailure;
            }
        }
        consumerSessions_.clear();
        for (MessageProducer producer : producers_.values())
        {
            try
            {
                producer.close();
            }
            catch (JMSException e)
            {
                jmsFailure = (jmsFailure == null) ? e : jmsFailure;
            }
        }
        producers_.clear();
        if (producerSession_ != null)
        {
            try
            {
                producerSession_.close();
            }
            catch (JMSException e)
            {
                jmsFailure = (jmsFailure == null) ? e : jmsFailure;
            }
            producerSession_ = null;
        }
        if (connection_ != null)
        {
            try
            {
                connection_.close();
            }
            catch (JMSException e)
            {
                jmsFailure = (jmsFailure == null) ? e : jmsFailure;
            }
            connection_ = null;
        }
        if (context_ != null)
        {
            try
            {
                context_.close();
            }
            catch (NamingException e)
            {
                // A naming failure is reported only when no JMS failure occurred; otherwise the
                // JMS failure thrown below takes precedence.
                if (jmsFailure == null)
                {
                    throw new JMSClientException( JMSClientException.Reason.NamingExceptionThrown, e );
                }
            }
            finally
            {
                // Reset in finally so the next connect never reuses a context whose close failed.
                context_ = null;
            }
        }
        if (jmsFailure != null)
        {
            throw new JMSClientException( JMSClientException.Reason.JmsExceptionThrown, jmsFailure );
        }
    }

    /**
     * Tears down the whole client on any provider-reported error; the caller must call connect
     * again to resume.
     */
    @Override
    public synchronized void onException(JMSException e)
    {
        try
        {
            close();
        }
        catch (JMSClientException e1)
        {
            // ignore failures while closing
        }
    }

    public synchronized boolean hasMessageListener(String destination) throws JMSClientException
    {
        try
        {
            // May create and cache a new consumer and session when none exists yet for this
            // destination.
            MessageConsumer consumer = getConsumer( destination );
            return consumer.getMessageListener() != null;
        }
        catch (JMSException e)
        {
            connected_ = false;
            throw new JMSClientException( JMSClientException.Reason.JmsExceptionThrown, e );
        }
    }

    /**
     * The destinations whose consumer has a message listener. A consumer that fails to answer is
     * left out and marks the client disconnected.
     */
    public synchronized Set<String> getMessageListeners()
    {
        Set<String> destinations = new HashSet<String>();
        // Only consumers already cached are checked, so no consumer is created here.
        for (Map.Entry<String, MessageConsumer> entry : consumers_.entrySet())
        {
            try
            {
                if (entry.getValue().getMessageListener() != null)
                    destinations.add(entry.getKey());
            }
            catch (JMSException e)
            {
                connected_ = false;
            }
        }
        return destinations;
    }

    public synchronized void setMessageListener(MessageListener listener, String destination) throws JMSClientException
    {
        try
        {
            // The consumer is created on demand, so setting a listener is also what subscribes to
            // the destination.
            MessageConsumer consumer = getConsumer( destination );
            consumer.setMessageListener( listener );
        }
        catch (JMSException e)
        {
            connected_ = false;
            throw new JMSClientException( JMSClientException.Reason.JmsExceptionThrown, e );
        }
    }

    public synchronized MessageConsumer getConsumer(String destination) throws JMSClientException
    {
        // A cached consumer is returned without checking whether the connection is still up.
        MessageConsumer consumer = consumers_.get( destination );
        if (consumer != null)
        {
            return consumer;
        }

        try
        {
            if (connection_ == null)
            {
                // Thrown as a JMSException so the handler below clears connected_ and wraps it
                // like any other JMS failure.
                throw new JMSException( "Not connected" );
            }
            // Non-transacted with AUTO_ACKNOWLEDGE, so each message is acknowledged once receive
            // or the listener's onMessage returns.
            Session session = connection_.createSession( false, Session.AUTO_ACKNOWLEDGE );
            try
            {
                consumer = session.createConsumer( (Destination) lookup( destination ) );
            }
            catch (Exception e)
            {
                // Closes the fresh session when the lookup or consumer creation fails so it is not
                // leaked; precise rethrow keeps the exception's original checked type.
                session.close();
                throw e;
            }
            // Session and consumer are recorded only after both exist, keeping the two collections
            // in step.
            consumerSessions_.add( session );
            consumers_.put( destination, consumer );
            return consumer;
        }
        catch (JMSLookupException e)
        {
            // Lookup failures concern the name, not the connection, so connected_ is left
            // unchanged on this path.
            throw new JMSClientException( JMSClientException.Reason.LookupExceptionThrown, e, e.objects() );
        }
        catch (JMSException e)
        {
            connected_ = false;
            throw new JMSClientException( JMSClientException.Reason.JmsExceptionThrown, e );
        }
    }

    public synchronized void sendMessage(String content, String destination, int deliveryMode) throws JMSClientException
    {
        try
        {
            Session session = getProducerSession();
            Message message = session.createTextMessage( content );
            MessageProducer producer = getProducer( destination );
            // Sends with the caller's delivery mode, default priority 4 and a time-to-live of 0,
            // meaning the message never expires.
            producer.send( message, deliveryMode, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE );
        }
        catch (JMSException e)
        {
            connected_ = false;
            throw new JMSClientException( JMSClientException.Reason.JmsExceptionThrown, e );
        }
    }

    private Session getProducerSession() throws JMSClientException
    {
        // The session is created once and reused until close nulls it.
        if (producerSession_ != null)
        {
            return producerSession_;
        }

        try
        {
            if (connection_ == null)
            {
                throw new JMSException( "Not connected" );
            }
            producerSession_ = connection_.createSession( false, Session.AUTO_ACKNOWLEDGE );
            return producerSession_;
        }
        catch (JMSException e)
        {
            connected_ = false;
            throw new JMSClientException( JMSClientException.Reason.JmsExceptionThrown, e );
        }
    }

    private MessageProducer getProducer(String destination) throws JMSClientException
    {
        // Producers are cached per destination name and all share the producer session.
        MessageProducer producer = producers_.get( destination );
        if (producer != null)
        {
            return producer;
        }

        try
        {
            Session session = getProducerSession();
            // A destination that cannot be found surfaces as a JMSLookupException, which is
            // rewrapped below without clearing connected_.
            producer = session.createProducer( (Destination) lookup( destination ) );
            producers_.put( destination, producer );
            return producer;
        }
        catch (JMSLookupException e)
        {
            throw new JMSClientException( JMSClientException.Reason.LookupExceptionThrown, e, e.objects() );
        }
        catch (JMSException e)
        {
            connected_ = false;
            throw new JMSClientException( JMSClientException.Reason.JmsExceptionThrown, e );
        }
    }

    private Object lookup(String lookup) throws JMSLookupException
    {
        Object object = null;

        // With no context, that is before connect or after close, the result is null.
        if (context_ != null)
        {
            try
            {
                object = context_.lookup( lookup );

                /*
                 * If the object is bound with a Reference object, the lookup
                 * returns the reference instead of the referenced object.
                 * In that case we throw an exception to notify the user.
                 */
                if (object instanceof Reference)
                {
                    Reference reference = (Reference) object;

                    // The cause is null, and the looked-up name and the reference's class name
                    // become the exception's objects.
                    throw new JMSLookupException( JMSLookupException.Reason.LookupReturnedReference,
                                                  null,
                                                  lookup,
                                                  reference.getClassName() );
                }
            }
            catch (NamingException e)
            {
                // Wraps any naming failure together with the name that was being looked up.
                throw new JMSLookupException( JMSLookupException.Reason.LookupFailed, e, lookup );
            }
        }
        return object;
    }
}
