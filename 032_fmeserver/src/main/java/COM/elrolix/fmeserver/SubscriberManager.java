/*
 * Coordinates subscriber connections and the queues that feed them. Each subscriber name maps,
 * through a lowercased thread name, to one entry holding its queue, its Subscriber and the thread
 * running it. Because queues are created on first lookup, work submitted before a subscriber
 * registers waits in its queue. Notifications are routed by topic to subscribers and aggregators
 * and placed in each subscriber's queue. The subscriber is then woken, or its process is started
 * through a pooled node session if its thread is not running. Subscriber threads pull work back
 * through getNextRequest, and init must run first because it sets the limits and the session pool.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerNodeSessionConnectionPool;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerNodeSession;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.IFMESubscriptionStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.plugin.TopicRouterDB;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.PortPool;

import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class SubscriberManager
        implements IFMEServerInternalConstants, IFMEServerAPIConstants, IUtilityConstants,
        IFMEServerMessageConstants, IFMEInternalSecurityConstants {

    private final INotificationManager notificationMgr_;
    private final AggregatorManager aggregator_;
    private final COM.elrolix.utility.MessageLogger msgLogger_;
    private final COM.elrolix.utility.i18n.IFMEResourceBundle resBundle_;

    private static final int channelReadBufferSize_ = 8192;

    private final COM.elrolix.utility.PortPool subscriberPortPool_ = new COM.elrolix.utility.PortPool();

    /**
     * These limits stay zero until init succeeds; registerSubscriber hands them to each new
     * Subscriber, and maxPendingNotifications_ sizes each new queue.
     */
    private int maxPendingConnectRequests_;
    private int maxPendingNotifications_;
    private int maxNotificationResultSuccesses_;
    private int maxNotificationResultFailures_;
    private int maxSubscriberAcceptAttempts_;

    private String securityCluster_;
    private String processMonitorHostname_;
    private int processMonitorPort_;
    /**
     * Created in init, and getNodeSession checks sessions out of it, so starting or stopping a
     * subscriber relies on init having run.
     */
    private FMEServerNodeSessionConnectionPool nodeSessions_;

    /**
     * One entry per subscriber: the queue is made with the entry, while thread and subscriber stay
     * null until the first successful registration and are replaced on each re-registration.
     */
    private static class SubscriberDetails {
        Thread              thread = null;
        Subscriber          subscriber = null;
        NotificationQueue queue = null;
    }

    /**
     * Keyed by getThreadName, so names that differ only in case share one entry.
     */
    private final Map<String, SubscriberDetails> subscribers_ = new ConcurrentHashMap<>();

    private final TopicRouterDB topicRouter_;
    private final NotificationRequestTracker requestTracker_;


    SubscriberManager(INotificationManager notificationMgr,
                      AggregatorManager aggregator,
                      NotificationRequestTracker requestTracker,
                      FMEServerDBConnectionPool dbPool,
                      COM.elrolix.utility.MessageLogger msgLogger,
                      COM.elrolix.utility.i18n.IFMEResourceBundle resourceBundle)
    {
        notificationMgr_ = notificationMgr;
        aggregator_ = aggregator;
        requestTracker_ = requestTracker;
        msgLogger_ = msgLogger;
        resBundle_ = resourceBundle;
        // The router maps topic names to subscriber names and aggregator ids, read through the
        // database pool given here.
        topicRouter_ = new TopicRouterDB(dbPool, msgLogger_, resBundle_);
    }


    /**
     * Reads every setting first; any FMEServerException is logged and init returns false before
     * the port pool or the session pool is touched.
     */
    public boolean init() {
        Configuration configuration = Configuration.configuration();

        long connectionExpiryInSeconds;

        try {
            processMonitorHostname_ = configuration.getString(Configuration.PropertyKey.FME_SERVER_HOST_NAME);
            processMonitorPort_ = configuration.getInt(Configuration.PropertyKey.NODE_CORE_ADMIN_PORT);

            maxPendingConnectRequests_ = configuration.getInt(Configuration.PropertyKey.MAX_PENDING_CONNECT_REQUESTS);
            maxPendingNotifications_ = configuration.getInt(Configuration.PropertyKey.NOTIFIER_MAX_PENDING_NOTIFICATIONS);
            maxNotificationResultSuccesses_ = configuration.getInt(Configuration.PropertyKey.NOTIFIER_MAX_NOTIFICATION_RESULT_SUCCESSES);
            maxNotificationResultFailures_ = configuration.getInt(Configuration.PropertyKey.NOTIFIER_MAX_NOTIFICATION_RESULT_FAILURES);
            maxSubscriberAcceptAttempts_ = configuration.getInt(Configuration.PropertyKey.NOTIFIER_MAX_SUBSCRIBER_ACCEPT_ATTEMPTS);
            securityCluster_ = configuration.getString(Configuration.PropertyKey.SECURITY_FME_SERVER_CLUSTER);
            // Read as an int and widened to long for the session pool constructor.
            connectionExpiryInSeconds = configuration.getInt(Configuration.PropertyKey.CONNECTIONPOOL_EXPIRY);
        }
        catch (FMEServerException e) {
            msgLogger_.error(e.getMessage());
            return false;
        }

        // Held under the same lock that getPortPool takes, so readers never see the pool half set
        // up.
        synchronized (this) {
            try {
                subscriberPortPool_.init(configuration.getStringOrDefault(Configuration.PropertyKey.FME_SERVER_PORT_POOL, "0"));
            }
            catch (Exception ex) {
                // A bad port pool setting is not fatal: the error and the fallback are both
                // logged, then the pool is set up from "0" as for an unset property.
                msgLogger_.warn(-1, new Object[]{ex.toString()});
                msgLogger_.warn(
                        407030,
                        new Object[]{"FME_SERVER_PORT_POOL",
                        "0"});
                // Default to allowing anything
                subscriberPortPool_.init("0");
            }

            nodeSessions_ = new FMEServerNodeSessionConnectionPool(connectionExpiryInSeconds, msgLogger_);
        }

        logInitParamValues();

        return true;
    }

    /**
     * Logs each limit read by init as a name/value pair; the names are padded to one width so the
     * values line up.
     */
    private void logInitParamValues() {
        msgLogger_.inform(0, new Object[0]);
        msgLogger_.inform(407001, new Object[0]);
        msgLogger_.inform(0, new Object[0]);

        msgLogger_.inform(2, new Object[]{"MAX_PENDING_CONNECT_REQUESTS               ", maxPendingConnectRequests_});
        msgLogger_.inform(2, new Object[]{"NOTIFIER_MAX_PENDING_NOTIFICATIONS         ", maxPendingNotifications_});
        msgLogger_.inform(2, new Object[]{"NOTIFIER_MAX_NOTIFICATION_RESULT_SUCCESSES ", maxNotificationResultSuccesses_});
        msgLogger_.inform(2, new Object[]{"NOTIFIER_MAX_NOTIFICATION_RESULT_FAILURES  ", maxNotificationResultFailures_});
        msgLogger_.inform(2, new Object[]{"NOTIFIER_MAX_SUBSCRIBER_ACCEPT_ATTEMPTS    ", maxSubscriberAcceptAttempts_});

        msgLogger_.inform(0, new Object[0]);
        msgLogger_.inform(401811, new Object[0]);
        msgLogger_.inform(0, new Object[0]);
    }


    /**
     * Lowercasing makes "Email" and "email" the same key, giving "subscriber-thread-email"; a null
     * name gives "subscriber-thread-".
     */
    private static String getThreadName(String subscriberName) {
        String name = subscriberName == null ? "" : subscriberName.toLowerCase();
        return "subscriber-thread-" + name;
    }


    synchronized PortPool getPortPool() {
        return subscriberPortPool_;
    }


    /**
     * Builds a Subscriber with the limits from init and lets it complete the client handshake on
     * the registration channel; if registerClient returns false nothing is stored or started.
     */
    synchronized void registerSubscriber(ServerSocketChannel sscRegistrationChannel) {
        Subscriber subscriber = new Subscriber();

        subscriber.init(
                msgLogger_,
                this,
                maxPendingConnectRequests_,
                maxNotificationResultSuccesses_,
                maxNotificationResultFailures_,
                maxSubscriberAcceptAttempts_,
                channelReadBufferSize_);

        if(subscriber.registerClient(sscRegistrationChannel)) {
            String subscriberName = subscriber.getName();
            String threadName = getThreadName(subscriberName);
            SubscriberDetails details = getSubscriberDetails(threadName);

            // The current config is queued before the thread starts, so it is already waiting when
            // the subscriber asks for work.
            try {
                // Queue the registered subscriber's current configuration
                IFMESubscriberConfig config = notificationMgr_.getSubscriberConfig(subscriberName);
                submitConfiguration(config);
            }
            catch (FMEServerException e) {
                // Continue registering even if the configuration can't be fetched.
            }

            if (details.thread != null) {
                // If we've refreshed the connection for the same subscriber, make sure
                // to stop the old connection.
                details.thread.interrupt();
                msgLogger_.inform(407028, new Object[]{threadName});
            }

            synchronized(this) {
                // Replacing both fields makes wakeup and wakeupAliveSubscribers act on the new
                // connection from here on.
                details.thread = new Thread(subscriber, threadName);
                details.subscriber = subscriber;
                details.thread.start();
            }
            msgLogger_.inform(407027, new Object[]{threadName});
        }
    }


    /**
     * A running thread is told to stop waiting so it picks up queued work; otherwise the current
     * config is queued and the subscriber's process is started. Names with no entry are ignored,
     * because this uses get rather than getSubscriberDetails.
     */
    synchronized void wakeup(String subscriber)
            throws FMEServerException {

        String threadName = getThreadName(subscriber);
        SubscriberDetails details = subscribers_.get(threadName);
        if (details == null) {
            // Unknown subscriber
            return;
        }

        if (details.thread != null && details.thread.isAlive()) {
            details.subscriber.abortWait();
        } else {
            // Queued ahead of the start so the config is already waiting when the process
            // connects.
            details.queue.submit(notificationMgr_.getSubscriberConfig(subscriber));
            startSubscriber(subscriber);
        }
    }


    synchronized void wakeupAliveSubscribers() {
        Subscriber subscriber;
        // wake all running subscribers
        for(SubscriberDetails details: subscribers_.values()) {
            subscriber = details.subscriber;

            // Threads not yet created or already finished are skipped; unlike wakeup, no process
            // is started here.
            if (details.thread == null || !details.thread.isAlive()) {
                continue;
            }

            subscriber.abortWait();
        }
    }


    /**
     * Queues a TEST request for one subscription and returns the id to poll with
     * getSubscriptionStatus; the tracker expects a status from this subscriber alone and from no
     * aggregator.
     */
    UUID submitSubscriptionStatus(IFMESubscription subscription)
            throws FMEServerException {

        String subscriber = subscription.getSubscriberName();

        NotificationQueue queue = getNotificationQueue(subscriber);
        if (queue == null) {
            // If null, the subscriber isn't registered
            throw new FMEServerException(
                    FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(407054, new Object[]{subscriber}));
        }

        UUID requestId = UUID.randomUUID();
        requestTracker_.add(requestId, Collections.singletonList(subscriber), Collections.emptyList());

        queue.submitSubscriptionStatus(requestId, subscription, SubscriberRequest.SubscriberRequestType.TEST);

        return requestId;
    }


    /**
     * Returns whatever status is known so far; once the tracker reports the whole request
     * complete, its entry is removed, so this is the last call that reads it from the tracker.
     */
    Optional<IFMESubscriptionStatus> getSubscriptionStatus(UUID requestId, String subscriber) {

        Optional<IFMESubscriptionStatus> status = requestTracker_.getStatus(requestId, subscriber);

        if (requestTracker_.isRequestComplete(requestId)) {
            requestTracker_.remove(requestId);
        }

        return status;
    }


    void updateSubscriptionStatus(UUID requestId, String subscriber, IFMESubscriptionStatus status) {
        requestTracker_.setStatus(requestId, subscriber, status);
    }


    /**
     * Creates the entry and its queue if the name is new, so this returns the queue for that name
     * whether or not the subscriber has registered.
     */
    private NotificationQueue getNotificationQueue(String subscriberName) {
        String threadName = getThreadName(subscriberName);
        SubscriberDetails details = getSubscriberDetails(threadName);

        return details.queue;
    }


    /**
     * Check and insert happen in one atomic step, so every caller sees one entry per
     * name.
     */
    private SubscriberDetails getSubscriberDetails(String threadName) {
        return subscribers_.computeIfAbsent(threadName, key -> {
            SubscriberDetails details = new SubscriberDetails();
            details.queue = new NotificationQueue(maxPendingNotifications_);
            return details;
        });
    }


    /**
     * A snapshot of every queue in the map, including those of subscribers that never registered.
     */
    private List<NotificationQueue> getNotificationQueues() {
        List<NotificationQueue> queues = new ArrayList<>();

        for(SubscriberDetails details: subscribers_.values()) {
            queues.add(details.queue);
        }

        return queues;
    }


    public synchronized void submitNotification(IFMENotification notification) throws FMEServerException {
        submitNotification(notification, false);
    }


    /**
     * Collects the subscribers and aggregator ids for all of the notification's topics; the sets
     * merge duplicates, so two topics both routed to subscriber A give A one queued copy. Each
     * subscriber is then woken, and a wakeup failure is logged without stopping the loop. A
     * request id is returned even when wait is false, but it is tracked only when wait is true.
     */
    public synchronized UUID submitNotification(IFMENotification notification, boolean wait) throws FMEServerException {

        List<TopicRouterDB.TopicEndpoints> endpointsList = topicRouter_.getEndpoints(notification.getTopicNames());

        Set<String> subscribers = endpointsList.stream()
                .flatMap(it -> it.subscribers.stream())
                .collect(Collectors.toSet());

        Set<UUID> aggregatorIds = endpointsList.stream()
                .flatMap(it -> it.aggregatorIds.stream())
                .collect(Collectors.toSet());

        UUID requestId = UUID.randomUUID();

        if (wait) {
            // Add the request before submitting any notifications to clients as
            // the client might return a status before this method completes.
            requestTracker_.add(requestId, subscribers, aggregatorIds);
        }

        for (String subscriber: subscribers) {
            submitNotification(subscriber, requestId, notification);
            try {
                wakeup(subscriber);
            } catch (FMEServerException e) {
                msgLogger_.error(e.getMessage());
            }
        }

        // Only endpoints with at least one aggregator id go to the aggregator, together with the
        // wait flag.
        endpointsList.removeIf(it -> it.aggregatorIds.isEmpty());
        aggregator_.processMessage(requestId, notification, endpointsList, wait);

        return requestId;
    }


    /**
     * Appends the notification under the publish id to the named subscriber's queue, creating the
     * entry if the name is new.
     */
    private synchronized void submitNotification(String subscriberName, UUID publishId, IFMENotification notification) {
        NotificationQueue notificationQueue = getNotificationQueue(subscriberName);
        if(notificationQueue == null) {
            return;
        }

        notificationQueue.submit(publishId, notification);
    }


    /**
     * Reading completion also clears the tracker entry, so a completed request is removed as soon
     * as this sees it complete.
     */
    boolean isRequestComplete(UUID requestId) {
        boolean done = requestTracker_.isRequestComplete(requestId);

        if (done) {
            requestTracker_.remove(requestId);
        }

        return done;
    }


    /**
     * The queue is chosen by the subscriber named inside the config itself, not by a name the
     * caller passes.
     */
    private synchronized void submitConfiguration(IFMESubscriberConfig config) {
        String subscriberName = config.getSubscriber().getName();
        NotificationQueue notificationQueue = getNotificationQueue(subscriberName);
        if(notificationQueue == null) {
            return;
        }

        notificationQueue.submit(config);
    }


    /**
     * Gives every known queue the current proxy config, fetching it from the notification manager
     * once per queue.
     */
    synchronized void refreshProxyConfig() {
        for(NotificationQueue queue: getNotificationQueues()) {
            queue.submit(notificationMgr_.getProxyConfig());
        }
    }


    /**
     * Only flips the router's enabled state; running subscriber threads and already queued work
     * are left as they are.
     */
    synchronized void disableAll() throws FMEServerException {
        topicRouter_.setEnabled(false);
    }


    synchronized void enableAll() throws FMEServerException {
        topicRouter_.setEnabled(true);
    }


    /**
     * Polled by subscriber threads: started false returns the queue's startup request, and true
     * returns the next queued request.
     */
    synchronized SubscriberRequest getNextRequest(String subscriberName, boolean started) {
        NotificationQueue notificationQueue = getNotificationQueue(subscriberName);
        if(notificationQueue == null) {
            return null;
        }

        if (started) {
            return notificationQueue.getNextRequest();
        }
        return notificationQueue.getStartupRequest();
    }


    /**
     * Uses the name as given, without the lowercasing used for thread names, so "Email" gives
     * "Subscriber_Email".
     */
    private static String subscriberProcessName(String subscriberName) {
        return "Subscriber_" + subscriberName;
    }

    /**
     * The session is closed by try-with-resources before any error is rewrapped. A missing process
     * config is raised inside the try, so the caller sees that message wrapped in the outer
     * message like any other session error.
     */
    private void startSubscriber(String subscriber) throws FMEServerException {
        try {
            try (IFMEServerNodeSession session = getNodeSession()) {
                String processName = subscriberProcessName(subscriber);
                if (!session.processConfigExists(processName))
                    throw new FMEServerException(resBundle_.getMessage(407075, new Object[]{subscriber}));
                session.startProcess(processName);
            }
        } catch (FMEServerException e) {
            throw new FMEServerException(resBundle_.getMessage(407078, new Object[]{e.getLocalizedMessage()}));
        }
    }

    /**
     * Follows the same steps as startSubscriber but stops the process and wraps errors in its own
     * outer message; unlike startSubscriber it is not synchronized.
     */
    void stopSubscriber(String subscriber) throws FMEServerException {
        try {
            try (IFMEServerNodeSession session = getNodeSession()) {
                String processName = subscriberProcessName(subscriber);
                if (!session.processConfigExists(processName))
                    throw new FMEServerException(resBundle_.getMessage(407075, new Object[]{subscriber}));
                session.stopProcess(processName);
            }
        } catch (FMEServerException e) {
            throw new FMEServerException(resBundle_.getMessage(408212, new Object[]{e.getLocalizedMessage()}));
        }
    }

    /**
     * Builds connection info for the host and port read by init, carrying the bundle's resource
     * path and locale, and checks a session out of the pool; callers close it through
     * try-with-resources.
     */
    private IFMEServerNodeSession getNodeSession() throws FMEServerException {
        Map<String, String> config = new HashMap<>();
        config.put("RESOURCE_PATHS", resBundle_.getFileResourcePath());
        config.put("CLIENT_LOCALE", resBundle_.getLocale().toString());
        IFMEServerConnectionInfo connectionInfo = FMEServerInternalSessionManager.getInternalInfo(
                processMonitorHostname_, processMonitorPort_,
                securityCluster_, config);
        return (IFMEServerNodeSession) nodeSessions_.checkOut(connectionInfo, config);
    }
}
