/*
 * Coordinates notification subscribers. Each subscriber name maps to one record holding its worker
 * thread, its Subscriber and a NotificationQueue, and that queue outlives thread replacements.
 * init must run first to load limits and create the port pool and node-session pool.
 * registerSubscriber reads a registration from a channel, queues the subscriber's configuration
 * and starts or replaces its thread. submitNotification routes a notification's topics through the
 * topic router, queues it for each subscribed name, wakes or launches those subscribers and hands
 * aggregator endpoints to the AggregatorManager. Request IDs go through the request tracker so
 * callers can poll status and completion.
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
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.PortPool;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.nio.channels.SocketChannel;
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

/**
 * Manager for the subscriber threads and their notification queues.
 */
public class SubscriberManager
implements IFMEServerInternalConstants, IFMEServerAPIConstants,
           IUtilityConstants, IFMEServerMessageConstants,
           IFMEInternalSecurityConstants {

   final   private INotificationManager     notificationMgr_;
   final   private AggregatorManager        aggregator_;
   final   private MessageLogger            msgLogger_;
   final   private IFMEResourceBundle       resBundle_;
   /**
    * Records which subscribers and aggregators a request waits on and their statuses; entries are
    * removed here once a poll finds the request complete.
    */
   final   private INotificationRequestTracker requestTracker_;

   /**
    * Read buffer size handed to every Subscriber created in registerSubscriber.
    */
   final   private static int channelReadBufferSize_ = 8192;
   final  private PortPool   subscriberPortPool_    = new PortPool();
   /**
    * These limits are read in init; until then they hold 0, so a queue created before init is
    * built with 0 as its limit.
    */
   private       int         maxPendingConnectRequests_;
   private       int         maxPendingNotifications_;
   private       int         maxNotificationResultSuccesses_;
   private       int         maxNotificationResultFailures_;
   private       int         maxSubscriberAcceptAttempts_;

   private String securityCluster_;
   private       String      processMonitorHostname_;
   private       int         processMonitorPort_;
   /**
    * Assigned in init only after every configuration read succeeds; getNodeSession checks sessions
    * out of it.
    */
   private       FMEServerNodeSessionConnectionPool nodeSessions_;

   // Used to store the thread and subscriber object and queue.
   private static class SubscriberDetails {
      Thread             thread = null;
      Subscriber         subscriber = null;
      /**
       * The queue is created once per name and kept when thread and subscriber are replaced, so
       * requests queued for an old thread are served by the new one.
       */
      NotificationQueue  queue = null;
   }
   /**
    * Keyed by getThreadName, so names differing only in letter case share one entry;
    * computeIfAbsent on this map creates entries atomically.
    */
   final  private Map<String,SubscriberDetails> subscribers_ = new ConcurrentHashMap<String,SubscriberDetails> ();
      
   final private     TopicRouterDB            topicRouter_;

   
   /**
    * Only stores collaborators and builds the topic router over the database pool; init must still
    * be called before use.
    */
   SubscriberManager(INotificationManager notificationMgr, AggregatorManager aggregator,
       INotificationRequestTracker requestTracker, FMEServerDBConnectionPool dbPool, MessageLogger msgLogger, IFMEResourceBundle resourceBundle) {
      
      notificationMgr_     = notificationMgr;
      aggregator_          = aggregator;
      msgLogger_           = msgLogger;
      resBundle_           = resourceBundle;
      requestTracker_       = requestTracker;
      topicRouter_         = new TopicRouterDB(dbPool, msgLogger_, resBundle_);
   }
      

   /**
    * Returns false, leaving the port pool and node sessions unset, when any required configuration
    * value cannot be read; a port pool setting that makes the pool's init throw is logged and
    * replaced by "0".
    */
   public boolean init() {
      Configuration configuration = Configuration.configuration();
      long connectionExpiryInSeconds;
      try {
         processMonitorHostname_        = configuration.getString(Configuration.PropertyKey.FME_SERVER_HOST_NAME);
         processMonitorPort_            = configuration.getInt(Configuration.PropertyKey.NODE_CORE_ADMIN_PORT);
         maxPendingConnectRequests_     = configuration.getInt(Configuration.PropertyKey.MAX_PENDING_CONNECT_REQUESTS);
         maxPendingNotifications_       = configuration.getInt(Configuration.PropertyKey.NOTIFIER_MAX_PENDING_NOTIFICATIONS);
         maxNotificationResultSuccesses_ = configuration.getInt(Configuration.PropertyKey.NOTIFIER_MAX_NOTIFICATION_RESULT_SUCCESSES);
         maxNotificationResultFailures_ = configuration.getInt(Configuration.PropertyKey.NOTIFIER_MAX_NOTIFICATION_RESULT_FAILURES);
         maxSubscriberAcceptAttempts_   = configuration.getInt(Configuration.PropertyKey.NOTIFIER_MAX_SUBSCRIBER_ACCEPT_ATTEMPTS);
         securityCluster_               = configuration.getString(Configuration.PropertyKey.SECURITY_FME_SERVER_CLUSTER);
         connectionExpiryInSeconds      = configuration.getInt(Configuration.PropertyKey.CONNECTIONPOOL_EXPIRY);
      } catch(FMEServerException e) {
         msgLogger_.error(e.getMessage());
         return false;
      }

      // Set under the same monitor that getPortPool and the other synchronized methods use.
      synchronized(this) {
        // initialize the listeners port pool
        try {
           subscriberPortPool_.init(configuration.getStringOrDefault(Configuration.PropertyKey.FME_SERVER_PORT_POOL, "0"));
        }
        catch (Exception ex) {
           msgLogger_.warn(-1, ex.toString());
           msgLogger_.warn(kResSubscriberConfigBadConfigParamPortPoolString, "FME_SERVER_PORT_POOL", "0");
           subscriberPortPool_.init("0");
        }

         nodeSessions_ = new FMEServerNodeSessionConnectionPool(connectionExpiryInSeconds, msgLogger_);
      }

      logInitParamValues();
      return true;
   }

   private void logInitParamValues() {
      msgLogger_.inform(kResLogConfigBlankLine);
      msgLogger_.inform(kResConfigSubscriberParamsHeader);
      msgLogger_.inform(kResLogConfigBlankLine);
      msgLogger_.inform(kResLogConfigNameValuePair, "MAX_PENDING_CONNECT_REQUESTS               ", maxPendingConnectRequests_);
      msgLogger_.inform(kResLogConfigNameValuePair, "NOTIFIER_MAX_PENDING_NOTIFICATIONS         ", maxPendingNotifications_);
      msgLogger_.inform(kResLogConfigNameValuePair, "NOTIFIER_MAX_NOTIFICATION_RESULT_SUCCESSES ", maxNotificationResultSuccesses_);
      msgLogger_.inform(kResLogConfigNameValuePair, "NOTIFIER_MAX_NOTIFICATION_RESULT_FAILURES  ", maxNotificationResultFailures_);
      msgLogger_.inform(kResLogConfigNameValuePair, "NOTIFIER_MAX_SUBSCRIBER_ACCEPT_ATTEMPTS    ", maxSubscriberAcceptAttempts_);
      msgLogger_.inform(kResLogConfigBlankLine);
      msgLogger_.inform(kResConfigInitParamsFooter);
      msgLogger_.inform(kResLogConfigBlankLine);
        
   }
   
   /**
    * For example "Email" becomes "subscriber-thread-email"; a null name gives
    * "subscriber-thread-".
    */
   private static String getThreadName(String subscriberName) {
      String name = subscriberName == null ? "" : subscriberName.toLowerCase();
      return "subscriber-thread-"+name;
   }

   
   synchronized PortPool getPortPool() {
      return subscriberPortPool_;
   }

   
   /**
    * Builds and initializes a Subscriber from the configured limits and lets it read its
    * registration from the channel; if that fails, nothing is stored and no thread starts.
    */
   synchronized  void registerSubscriber(SocketChannel sscRegistrationChannel)  {
      Subscriber subscriber = new Subscriber();
      subscriber.init(msgLogger_, this, maxPendingConnectRequests_, maxNotificationResultSuccesses_, maxNotificationResultFailures_, maxSubscriberAcceptAttempts_, channelReadBufferSize_);
      if (subscriber.registerClient(sscRegistrationChannel)) {
         
         // Get the subscriber threads details.
         String subscriberName = subscriber.getName();
         String threadName = getThreadName(subscriberName);
         SubscriberDetails details = getSubscriberDetails(threadName);
         // Send the subscriber it's configuration.
         try {
            // The configuration is queued before the new thread starts, so it is already waiting
            // in the shared queue; a missing configuration is tolerated.
            IFMESubscriberConfig config = notificationMgr_.getSubscriberConfig(subscriberName);
            submitConfiguration(config);
        } catch (FMEServerException e) {
            // There is no configuration yet.
        }
         // A previous thread for the same name is interrupted and then replaced, once the request it
         // is exchanging with its plug-in is answered (an interrupt closes the channel mid-read).
         if( details.thread!= null) {
            // details.subscriber is assigned together with details.thread, so it is non-null
            // whenever a thread exists.
            synchronized(details.subscriber.mutex_) {
               details.thread.interrupt();
            }
            msgLogger_.inform(kResStoppedOldThread, threadName);
         }

         synchronized(this) {
            details.thread = new Thread(subscriber, threadName);
            details.subscriber = subscriber;
            details.thread.start();
         }
         msgLogger_.inform(kResSubscriberThreadStarted, threadName);
      }
   }
   
   
   /**
    * A live thread is only nudged with abortWait; otherwise the current configuration is queued
    * and the subscriber's process is started, e.g. name "Email" starts process "Subscriber_Email".
    * Names with no entry yet are ignored.
    */
   synchronized void wakeup(String subscriber) throws FMEServerException {
      String threadName = getThreadName(subscriber);
      SubscriberDetails details = subscribers_.get(threadName);
      if (details==null) {
         return;
      }

      if (details.thread!=null && details.thread.isAlive()) {
         details.subscriber.abortWait();
      } else {
         details.queue.submit(notificationMgr_.getSubscriberConfig(subscriber));
         startSubscriber(subscriber);
      }
   }
   

   /**
    * Entries that have a queue but no live thread are skipped.
    */
   synchronized void wakeupAliveSubscribers() {
      for (SubscriberDetails details: subscribers_.values()) {
         Subscriber subscriber = details.subscriber;
         if (details.thread == null || !details.thread.isAlive()) {
            continue;
         }
         subscriber.abortWait();
      }
   }
   

   /**
    * The request is registered with the tracker for this one subscriber and no aggregators before
    * the TEST request is queued, so it is tracked before the subscriber can report on it.
    */
   UUID submitSubscriptionStatus(IFMESubscription subscription)
      throws FMEServerException {
      
       String subscriber = subscription.getSubscriberName();
       
       NotificationQueue queue = getNotificationQueue(subscriber);
       if (queue==null) {
          throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSubscriberNotExist, subscriber));
        }
        
        // Create a request ID for the test notification.
       UUID requestId = UUID.randomUUID();
       
       // submit the request to the request tracker
       requestTracker_.add(requestId, Collections.singletonList(subscriber), Collections.emptyList());

       // submit the request to the subscriber queue
       queue.submitSubscriptionStatus(requestId, subscription, SubscriberRequest.SubscriberRequestType.TEST);
       
       return requestId;
    }

   
   /**
    * Returns the status unchanged; the first call that sees a status on a complete request also
    * removes the request from the tracker.
    */
   Optional<IFMESubscriptionStatus> getSubscriptionStatus(UUID requestId, String subscriber)
      throws FMEServerException {

       Optional<IFMESubscriptionStatus> status = requestTracker_.getStatus(requestId, subscriber);
       if (status.isPresent() && requestTracker_.isRequestComplete(requestId)) {
          requestTracker_.remove(requestId);
       }
       return status;
    } 


    /**
     * Stores the status reported for one subscriber of a tracked request.
     */
    void updateSubscriptionStatus(UUID requestId, String subscriber, IFMESubscriptionStatus status)
       throws FMEServerException {

       requestTracker_.setStatus(requestId, subscriber, status);
     }


   /**
    * Creates the entry if absent, so calling this for any name leaves an entry in subscribers_.
    */
   private NotificationQueue getNotificationQueue(String subscriberName) {
      String threadName = getThreadName(subscriberName);

      SubscriberDetails details = getSubscriberDetails(threadName);
      return details.queue;
   }

   /**
    * Concurrent callers for one name get the same details and queue because creation happens
    * inside computeIfAbsent.
    */
   private SubscriberDetails getSubscriberDetails(String threadName) {
      return subscribers_.computeIfAbsent(threadName, key -> {
         SubscriberDetails details = new SubscriberDetails();
         details.queue = new NotificationQueue(maxPendingNotifications_);
         return details;
      });
   }

   /**
    * Returns a snapshot list; entries added afterwards are not included.
    */
   private List<NotificationQueue> getNotificationQueues() {
      List<NotificationQueue> queues = new ArrayList<NotificationQueue>();
      for (SubscriberDetails details: subscribers_.values()) {
         queues.add(details.queue);
      }
      return queues;
   }

   public synchronized void submitNotification(IFMENotification notification)
                                                throws FMEServerException {
               
       submitNotification(notification, /*wait*/false);
    }

   /**
    * If topics A and B both route to subscriber "x", "x" gets one queued copy, since subscribers
    * and aggregator IDs are collected into sets. A request ID is always created and passed to the
    * queues and aggregator, but it is registered with the tracker only when wait is true.
    */
   public synchronized UUID submitNotification(IFMENotification notification, boolean wait)
                                                throws FMEServerException {

       // Get endpoints (subscribers and/or aggregators)
       List<TopicRouterDB.TopicEndpoints> endpointsList = topicRouter_.getEndpoints(notification.getTopicNames());

       // Collect the set of subscribers from the endpoints
       Set<String> subscribers = endpointsList.stream().flatMap(it -> it.subscribers.stream()).collect(Collectors.toSet());

       // Collect the set of aggregator IDs from the endpoints
       Set<UUID> aggregatorIds = endpointsList.stream().flatMap(it -> it.aggregatorIds.stream()).collect(Collectors.toSet());
       
       UUID requestId = UUID.randomUUID();
       if (wait) {
          requestTracker_.add(requestId, subscribers, aggregatorIds);
       }

       for (String subscriber: subscribers) {
          submitNotification(subscriber, requestId, notification);
          // A wakeup failure for one subscriber is logged and does not stop delivery to the rest.
          try {
             wakeup(subscriber);
          } catch (FMEServerException e) {
             msgLogger_.error(e.getMessage());
          }
       }
       
       // submit only those endpoints that have aggregators.
       endpointsList.removeIf(it -> it.aggregatorIds.isEmpty());
       // endpointsList now holds only endpoints with aggregators; it is passed even when that
       // leaves it empty.
       aggregator_.processMessage(requestId, notification, endpointsList, wait);

       return requestId;
    }


    /**
     * Getting the queue creates the subscriber's entry if it has none, which lets the wakeup that
     * follows in the caller find it instead of returning early.
     */
    private synchronized void submitNotification(String subscriberName, UUID publishId, IFMENotification notification) {
       NotificationQueue notificationQueue = getNotificationQueue(subscriberName);
       if (notificationQueue==null) {
          return;
       }
       notificationQueue.submit(publishId, notification);
    }

    /**
     * When done, the request is removed from the tracker as part of this check.
     */
    boolean isRequestComplete(UUID requestId) throws FMEServerException {
      boolean done = requestTracker_.isRequestComplete(requestId);
      if (done) {
         requestTracker_.remove(requestId);
      }
      return done;
   }



   /**
    * Routes by the config's subscriber name; the queue is created if needed, so configuration can
    * be queued before that subscriber registers.
    */
   synchronized void submitConfiguration(IFMESubscriberConfig config) {
      String subscriberName = config.getSubscriber().getName();
      NotificationQueue notificationQueue = getNotificationQueue(subscriberName);
      if (notificationQueue==null) {
         return;
      }
      notificationQueue.submit(config);
   }


   /**
    * Pushes the proxy configuration into every queue, including those with no live thread; it is
    * fetched again for each queue.
    */
   synchronized void refreshProxyConfig() {
      for (NotificationQueue queue: getNotificationQueues()) {
         queue.submit(notificationMgr_.getProxyConfig());
      }
   }


   /**
    * Enabling and disabling act on the topic router only, not on threads or queues.
    */
   synchronized void disableAll() throws FMEServerException {
      topicRouter_.setEnabled(false);
   }

   synchronized void enableAll() throws FMEServerException {
      topicRouter_.setEnabled(true);
  }

  
   /**
    * Runs under the same monitor as registerSubscriber, which interrupts the old thread while
    * holding it, so the interrupt check and taking a request cannot interleave with a replacement.
    * started chooses between the normal request and the startup request.
    */
   synchronized SubscriberRequest getNextRequest(String subscriberName, boolean started) {
       NotificationQueue notificationQueue = getNotificationQueue(subscriberName);
       // A replaced (interrupted) thread leaves the pending requests to the new one.
       if (notificationQueue==null || Thread.currentThread().isInterrupted()) {
          return null;
       }
       if (started) {
          return notificationQueue.getNextRequest();
       } else {
          return notificationQueue.getStartupRequest();
       }
   }

   
   /**
    * A missing process configuration and a failed start are both rethrown with the start-failed
    * message wrapping the inner text; try-with-resources closes the session either way.
    */
   private void startSubscriber(String subscriber) throws FMEServerException {
      
      try (IFMEServerNodeSession session = getNodeSession()) {
         String processName = subscriberProcessName(subscriber);
         if (!session.processConfigExists(processName)) {
            throw new FMEServerException(resBundle_.getMessage(kResSubscriberProcessNotFoundPartial, subscriber));
         }
         session.startProcess(processName);
      } catch (FMEServerException e) {
         throw new FMEServerException(resBundle_.getMessage(kResSubscriberProcessesStartFailed, e.getLocalizedMessage()));
      }
   }


   /**
    * Same steps as startSubscriber, stopping the process named from the subscriber instead.
    */
   void stopSubscriber(String subscriber) throws FMEServerException {
      
      try (IFMEServerNodeSession session = getNodeSession()) {
         String processName = subscriberProcessName(subscriber);
         if (!session.processConfigExists(processName)) {
            throw new FMEServerException(resBundle_.getMessage(kResSubscriberProcessNotFoundPartial, subscriber));
         }
         session.stopProcess(processName);
      } catch (FMEServerException e) {
         throw new FMEServerException(resBundle_.getMessage(kResPublisherProcessesStopFailed, e.getLocalizedMessage()));
      }
   }
   

   /**
    * Each call builds connection info for the process monitor host, port and security cluster from
    * init and checks out a session, passing resource path and client locale both to the info and
    * to the checkout.
    */
   private IFMEServerNodeSession getNodeSession() throws FMEServerException {
      Map<String,String> config = new HashMap<String,String>();
      config.put("RESOURCE_PATHS", resBundle_.getFileResourcePath());
      config.put("CLIENT_LOCALE", resBundle_.getLocale().toString());
      IFMEServerConnectionInfo info = FMEServerInternalSessionManager.getInternalInfo(processMonitorHostname_, processMonitorPort_, securityCluster_,config);
      
      return nodeSessions_.checkOut(info,config);      
   }
   
   
   /**
    * Case is kept, so "Email" gives "Subscriber_Email", unlike the lowercased thread key.
    */
   private static String subscriberProcessName(String protocol) {
      return "Subscriber_"+protocol;
   }


}
