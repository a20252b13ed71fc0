/*
 * Keeps one JMS client connected and listening on a changing set of destinations, using a
 * background thread that the constructor starts. Callers make requests through setDestinations and
 * abort, which put actions on a queue. The thread handles them in order, and when the queue stays
 * empty for ten seconds it acts as if an update was requested, so failed connects and listener
 * adds are retried. Each update takes a snapshot of the wanted destinations and disconnects when
 * there are none. Otherwise it connects and brings the client's listeners in line with the set,
 * reporting events to the logger and results to the callback.
 */
package COM.elrolix.fmeserver.plugin.jms;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.MessageListener;
import javax.naming.Context;

public class JMSConsumerConnectionTask
{
    enum Action
    {
        UpdateDestinations,
        Abort,
    }

    /**
     * The poll wait, which is also the retry interval when no requests arrive.
     */
    private static final long kTimeoutInMilliseconds = 10000;

    final private JMSClient client_ = new JMSClient();
    final private JMSConnectionInfo connection_;
    final private BlockingQueue<Action> queue_;
    final private Callback callback_;
    final private IConsumerLogger logger_;
    /**
     * Written by callers and read by the worker; the lock around clear/addAll and around the copy
     * keeps the worker from seeing a half-replaced set.
     */
    final private Set<String> destinations_;

    public static interface Callback
    {
        /*
         * Called once for each destination that still needs a listener.
         */
        MessageListener createListener(String destination);
        /**
         * Gets true with a null message on success, or false with the exception's localized
         * message on failure.
         */
        void onMessageListenerAdded(String destination, boolean successful, String errorMessage);
    }

    public JMSConsumerConnectionTask(JMSConnectionInfo connection, Callback callback, IConsumerLogger logger)
    {
        connection_ = connection;
        queue_ = new LinkedBlockingQueue<>();
        logger_ = logger;
        callback_ = callback;
        destinations_ = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        // The thread starts here, so the task runs as soon as it is constructed and keeps running
        // until abort or interruption.
        start();
    }

    private Action pollQueue() throws InterruptedException
    {
        final Action action = queue_.poll(kTimeoutInMilliseconds, TimeUnit.MILLISECONDS);
        // A timeout becomes UpdateDestinations, which drives the periodic retry.
        return (action == null) ? Action.UpdateDestinations : action;
    }

    private void start()
    {
        final Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    while (true)
                    {
                        final Action action = pollQueue();
                        if (action == Action.Abort) { break; }
                        if (action == Action.UpdateDestinations)
                        {
                            final Set<String> destinations;
                            synchronized (destinations_) { destinations = new HashSet<>(destinations_); }
                            // An empty set closes the connection instead of leaving it idle; a
                            // later non-empty set reconnects.
                            if (destinations.isEmpty())
                            {
                                disconnect();
                            }
                            else if (ensureConnected())
                            {
                                attachMessageListeners(destinations);
                            }
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    // stop the task; the connection is closed below
                }
                finally
                {
                    // Runs after Abort and after interruption, so the connection is closed
                    // whenever the loop ends.
                    disconnect();
                }
            }
        });

        thread.start();
    }

    public void abort()
    {
        // The queue is FIFO, so updates posted before abort are handled first.
        queue_.add(Action.Abort);
    }

    private boolean ensureConnected()
    {
        if (client_.isConnected()) { return true; }

        final String url = connection_.properties_.getProperty(Context.PROVIDER_URL);
        final String initialContextFactory = connection_.properties_.getProperty(Context.INITIAL_CONTEXT_FACTORY);

        try
        {
            logger_.onProviderConnecting(url, initialContextFactory);
            client_.connect(connection_);
            logger_.onProviderConnected();
            return true;
        }
        catch (JMSClientException e)
        {
            reportException(e);
            logger_.onFailedProviderConnection(url, initialContextFactory);
            // Returning false skips the listener work; the next cycle tries to connect again.
            return false;
        }
    }

    private void disconnect()
    {
        // Does nothing when already closed, so an empty-set disconnect followed by the finally
        // block closes the connection only once.
        if (!client_.isConnected()) { return; }

        try
        {
            logger_.onProviderDisconnecting();
            client_.close();
            logger_.onProviderDisconnected();
        }
        catch (JMSClientException e)
        {
            reportException(e);
        }
    }

    private void attachMessageListeners(Set<String> destinations)
    {
        // Example: with listeners on {A, B} and wanted {B, C}, A is detached, B is skipped as
        // already attached, and C is created, attached and reported to the callback.
        final Set<String> destinationsToRemove = client_.getMessageListeners();
        destinationsToRemove.removeAll(destinations);
        for (String destination : destinationsToRemove)
        {
            try
            {
                client_.setMessageListener(null, destination);
            }
            catch (JMSClientException e)
            {
                reportException(e);
                logger_.onException(e.getLocalizedMessage());
            }
        }

        for (String destination : destinations)
        {
            try
            {
                // Only destinations without a listener reach createListener, so repeated updates
                // leave working listeners in place.
                if (client_.hasMessageListener(destination)) { continue; }
                logger_.onMessageListenerAdding(destination);
                final MessageListener listener = callback_.createListener(destination);
                client_.setMessageListener(listener, destination);
                logger_.onMessageListenerAdded(destination);
                callback_.onMessageListenerAdded(destination, true, null);
            }
            catch (JMSClientException e)
            {
                reportException(e);
                logger_.onFailedMessageListenerAdd(destination);
                callback_.onMessageListenerAdded(destination, false, e.getLocalizedMessage());
            }
        }
    }

    private void reportException(Exception e)
    {
        if (e instanceof JMSClientException)
        {
            final JMSClientException jce = (JMSClientException) e;
            switch (jce.reason())
            {
                case LookupExceptionThrown:
                    // Lookup failures carry their details in the cause: objects[0] is the object
                    // name and, for a returned reference, objects[1] is the class name.
                    final JMSLookupException jle = (JMSLookupException) jce.getCause();
                    final Object[] objects = jle.objects();
                    switch (jle.reason())
                    {
                        case LookupReturnedReference:
                            logger_.onFailedObjectInstantiation((String) objects[0], (String) objects[1]);
                            break;
                        case LookupFailed:
                            logger_.onFailedObjectLookup((String) objects[0]);
                            break;
                    }
                    break;
                default:
                    logger_.onException(jce.getLocalizedMessage());
                    break;
            }
        }
        else
        {
            logger_.onException(e.getLocalizedMessage());
        }
    }

    public void setDestinations(Set<String> destinations)
    {
        synchronized (destinations_)
        {
            destinations_.clear();
            destinations_.addAll(destinations);
        }
        // The update is queued after the set is stored, so the worker sees the new set when it
        // handles the request.
        queue_.add(Action.UpdateDestinations);
    }
}
