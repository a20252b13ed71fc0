/*
 * Keeps one record per subscriber protocol, holding a notification queue, the current worker
 * thread and its Subscriber, keyed by a lower-cased thread name. Notifications are routed through
 * a database-backed topic router: queues are filled for the matching subscribers, and the message
 * goes to the aggregator for endpoints that carry aggregator ids. When a subscriber has no live
 * thread, its external process is started or stopped through pooled node sessions. The constructor
 * and then init must run before registration, waking or process control, because init sets the
 * limits, the port pool and the node-session pool. Most methods share the subscriber map under
 * this object's monitor.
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

import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.json.JSONObject;

@SuppressWarnings ("javadoc")
public class SubscriberManager
		implements IFMEServerInternalConstants, IFMEServerAPIConstants, IUtilityConstants, IFMEServerMessageConstants
		, IFMEInternalSecurityConstants {

	// Per-subscriber record. The queue is created once with the entry and kept when threads are
	// replaced, so items queued before or between threads stay waiting. The thread and subscriber
	// stay null until registerSubscriber succeeds.
	private static class SubscriberDetails {
		Thread				thread = null;
		Subscriber			subscriber = null;	// this is only valid for alive subscribers
		NotificationQueue	queue = null;
	}

	/*
	 *-------------------------------------------------------------------------------------------------
	 *	DATA MEMBERS
	 *-------------------------------------------------------------------------------------------------
	 */

	// Server interfaces
	private final INotificationManager notificationMgr_;
	// Receives notifications whose topic endpoints list aggregator ids, together with the
	// notification's correlation id.
	private final AggregatorManager aggregator_;
	private MessageLogger msgLogger_;

	// Resources
	private IFMEResourceBundle resBundle_;

	// Network
	private static final int channelReadBufferSize_ = 8 * 1024;		// Read buffer size handed to each Subscriber
	// Set up in init from FME_SERVER_PORT_POOL, falling back to "0", and handed out by the
	// synchronized getPortPool.
	private PortPool subscriberPortPool_ = new PortPool();			// Socket port pool (synchronized access)

	// Init params
	private int		maxPendingConnectRequests_;				// Max number of pending connect requests
	// Read when a subscriber entry is first created and used as that queue's capacity, so changing
	// it later does not resize existing queues.
	private int		maxPendingNotifications_;				// Max number of pending notifications per subscriber queue
	// This and the next two limits are passed into every Subscriber built in registerSubscriber.
	private int		maxNotificationResultSuccesses_;		// Max number of historical successful notification results
	private int		maxNotificationResultFailures_;			// Max number of historical failed notification results
	private int		maxSubscriberAcceptAttempts_;			// Max number of subscriber accept attempts
	// Required by init, which fails without it, and passed into the internal connection info used
	// for node sessions.
	private String	securityCluster_;

	// Server interaction : node sessions for starting and stopping subscriber processes
	private String processMonitorHostname_;
	private int processMonitorPort_;
	// Created in init with the configured expiry. getNodeSession checks sessions out of it, so
	// process control needs init to have run.
	private FMEServerNodeSessionConnectionPool nodeSessions_;

	// Internal data
	private Map<String, SubscriberDetails> subscribers_ = new ConcurrentHashMap<>(); // threadName -> details
	private TopicRouterDB topicRouter_;
	// Holds results per request id. updateSubscriptionStatus stores a result and
	// getSubscriptionStatus removes it, so each result can be read only once.
	private Map<String, IFMESubscriptionStatus> statuses_ = new ConcurrentHashMap<>();

	/*
	 *-------------------------------------------------------------------------------------------------
	 *	PUBLIC METHODS
	 *-------------------------------------------------------------------------------------------------
	 */

	/**
	 *	Constructor.<br>
	 *
	 * @param msgLogger (MessageLogger)
	 * @param resourceBundle (IFMEResourceBundle)
	 */
	SubscriberManager(INotificationManager notificationMgr, AggregatorManager aggregator, FMEServerDBConnectionPool dbPool
			, MessageLogger msgLogger, IFMEResourceBundle resourceBundle) {

		notificationMgr_ = notificationMgr;
		aggregator_ = aggregator;
		msgLogger_ = msgLogger;
		resBundle_ = resourceBundle;
		// The router reads topic-to-endpoint mappings through the shared database pool.
		topicRouter_ = new TopicRouterDB(dbPool, msgLogger_, resBundle_);
	} // Constructor()

	/********************************************************************************************
	*	Initialise the manager from init params.<br>
	 *
	 * @param initParams (Properties)
	 * @return true if successful, false if failure
	 ********************************************************************************************
	 */
	public boolean init(Properties initParams) {

		// Initialise the manager from init params
		// NOTE: missing integer parameters are treated as a failure

		try {
			processMonitorHostname_ = initParams.getProperty("FME_SERVER_HOST_NAME");
			// A missing or non-integer value throws FMEServerException, which the outer catch
			// turns into a false return. Fields assigned before the failing one keep their new
			// values.
			processMonitorPort_ = getIntegerConfigParamValue(initParams, "NODE_CORE_ADMIN_PORT");

			maxPendingConnectRequests_ = getIntegerConfigParamValue(initParams, "MAX_PENDING_CONNECT_REQUESTS");
			maxPendingNotifications_ = getIntegerConfigParamValue(initParams, "NOTIFIER_MAX_PENDING_NOTIFICATIONS");
			maxNotificationResultSuccesses_ = getIntegerConfigParamValue(initParams, "NOTIFIER_MAX_NOTIFICATION_RESULT_SUCCESSES");
			maxNotificationResultFailures_ = getIntegerConfigParamValue(initParams, "NOTIFIER_MAX_NOTIFICATION_RESULT_FAILURES");
			maxSubscriberAcceptAttempts_ = getIntegerConfigParamValue(initParams, "NOTIFIER_MAX_SUBSCRIBER_ACCEPT_ATTEMPTS");

			// Checked only for null. Returning false here leaves the port pool and node-session
			// pool uninitialised.
			securityCluster_ = initParams.getProperty("SECURITY_FME_SERVER_CLUSTER");
			if (securityCluster_ == null) {
				return false;
			}

			String propertyName = "CONNECTIONPOOL_EXPIRY";
			// The int from the helper is widened to long for the pool's expiry.
			long connectionExpiryInSeconds = getIntegerConfigParamValue(initParams, propertyName);

			// Uses the same monitor as getPortPool and the synchronized methods, so no caller can
			// see a half-initialised port pool.
			synchronized (this) {	// lock the port pool
				try {
					// Retrieve the port pool and init the port pool
					String propertyString = null;
					propertyName = "FME_SERVER_PORT_POOL";
					propertyString = initParams.getProperty(propertyName);
					if (propertyString == null) {
						msgLogger_.warn(407029, new Object[] {propertyName, "0"}); // using a reasonable default value
						subscriberPortPool_.init("0");
					} else {
						subscriberPortPool_.init(propertyString);
					}
				} catch (Exception ex) {
					msgLogger_.warn(-1, new Object[] {ex.toString()});
					msgLogger_.warn(407030, new Object[] {propertyName, "0"});	// using a reasonable default value
					subscriberPortPool_.init("0");
				}

				nodeSessions_ = new FMEServerNodeSessionConnectionPool(connectionExpiryInSeconds, msgLogger_);
			}
		} catch (FMEServerException e) {
			return false;
		}

		// The parameter values are logged only when init succeeds.
		logInitParamValues();
		return true;

	} // init()

	// Returns the parsed value, or logs and throws when the property is absent or unparsable. For
	// example "8" gives 8, while "8.0" or " 8" fails, because Integer.parseInt does not trim or
	// accept decimals.
	private int getIntegerConfigParamValue(Properties props, String paramName) throws FMEServerException {
		String paramValueString = props.getProperty(paramName);
		if (paramValueString == null) {
			msgLogger_.error(407025, new Object[] {paramName});
			throw new FMEServerException("not found");
		}

		try {
			return Integer.parseInt(paramValueString);
		} catch (NumberFormatException e) {
			msgLogger_.error(407026, new Object[] {paramName, paramValueString});
			throw new FMEServerException(e);
		}
	} // getIntegerConfigParamValue()

	/********************************************************************************************
	 *	Log the init param values.<br>
	 ********************************************************************************************
	 */
	private void logInitParamValues() {
		msgLogger_.inform(0, new Object[0]);
		msgLogger_.inform(407001, new Object[0]);
		msgLogger_.inform(0, new Object[0]);
		// The padded names keep the logged values lined up in one column.
		msgLogger_.inform(2, new Object[] {"MAX_PENDING_CONNECT_REQUESTS               ", maxPendingConnectRequests_});
		msgLogger_.inform(2, new Object[] {"NOTIFIER_MAX_PENDING_NOTIFICATIONS         ", maxPendingNotifications_});
		msgLogger_.inform(2, new Object[] {"NOTIFIER_MAX_NOTIFICATION_RESULT_SUCCESSES ", maxNotificationResultSuccesses_});
		msgLogger_.inform(2, new Object[] {"NOTIFIER_MAX_NOTIFICATION_RESULT_FAILURES  ", maxNotificationResultFailures_});
		msgLogger_.inform(2, new Object[] {"NOTIFIER_MAX_SUBSCRIBER_ACCEPT_ATTEMPTS    ", maxSubscriberAcceptAttempts_});
		msgLogger_.inform(0, new Object[0]);
		msgLogger_.inform(401811, new Object[0]);
		msgLogger_.inform(0, new Object[0]);
	} // logInitParamValues()

	/********************************************************************************************
	 *	Construct a subscriber thread name.<br>
	 *
	 * @param subscriberName
	 * @return thread name
	 ********************************************************************************************
	 */
	private static String getThreadName(String subscriberName) {
		// Thread names are set to "subscriber-thread-[protocol]"
		// 	e.g. "subscriber-thread-nats"
		// 		 "subscriber-thread-http"
		String name = (subscriberName == null) ? "" : subscriberName.toLowerCase();
		// For example "NATS" gives "subscriber-thread-nats", and a null name gives
		// "subscriber-thread-".
		return "subscriber-thread-" + name;

	} // getThreadName()

	/********************************************************************************************
	 *	Gets the subscriber port pool.<br>
	 *
	 * @return port pool
	 ********************************************************************************************
	 */
	/*package*/ synchronized PortPool getPortPool() {
		return this.subscriberPortPool_;
	} // getPortPool()

	/********************************************************************************************
	 *	Add a client connection for registration with a subscriber.<br>
	 *
	 * @param sscRegistrationChannel registration channel (ServerSocketChannel)
	 ********************************************************************************************
	 */
	/*package*/ synchronized void registerSubscriber(ServerSocketChannel sscRegistrationChannel) {
		// Builds a Subscriber with the configured limits and proceeds only if registerClient
		// returns true. The name is read after registration, so it comes from the connected
		// client.
		Subscriber subscriber;

		subscriber = new Subscriber();	// Constructor
		subscriber.init(msgLogger_
				, this
				, maxPendingConnectRequests_
				, maxNotificationResultSuccesses_
				, maxNotificationResultFailures_
				, maxSubscriberAcceptAttempts_
				, channelReadBufferSize_);

		if (subscriber.registerClient(sscRegistrationChannel)) {
			String subscriberName = subscriber.getName();
			// Make sure the thread name is threadified and take care of null subscriber names
			String threadName = SubscriberManager.getThreadName(subscriberName);
			// Creates the entry if absent. An existing entry keeps its queue, so notifications
			// already queued for this name carry over to the new thread.
			SubscriberDetails details = getSubscriberDetails(threadName);

			// A failed config lookup is ignored and the thread still starts. On success, the
			// config is queued before the new thread starts.
			try {
				IFMESubscriberConfig config = notificationMgr_.getSubscriberConfig(subscriberName);
				submitConfiguration(config);
			} catch (FMEServerException e) {
				// Continue without submitting a configuration
			}

			// interrupt only signals the old thread and does not wait for it. The reference is
			// then overwritten, so the old and new threads may overlap briefly.
			if (details.thread != null) {
				details.thread.interrupt();
				msgLogger_.inform(407028, new Object[] {threadName});	// interrupted existing thread
			}

			// Create and start a new thread for the subscriber
			synchronized (this) {
				details.thread = new Thread(subscriber, threadName);
				details.subscriber = subscriber;
				details.thread.start();
			}

			msgLogger_.inform(407027, new Object[] {threadName});		// created new thread
		}

	} // registerSubscriber()

	/********************************************************************************************
	 *	Cause the subscriber to poll its queues for the next available notification.<br>
	 *
	 * @param subscriber (String)
	 ********************************************************************************************
	 */
	/*package*/ synchronized void wakeup(String subscriber) throws FMEServerException {
		// Uses get rather than getSubscriberDetails, so an unknown name creates no entry and is
		// ignored.
		String threadName = getThreadName(subscriber);
		SubscriberDetails details = subscribers_.get(threadName);
		if (details == null) {
			return;
		}

		// A live thread is nudged with abortWait to poll its queue. Otherwise the current config
		// is queued and the external process is started. A config lookup failure throws before any
		// start attempt.
		if (details.thread != null && details.thread.isAlive()) {
			details.subscriber.abortWait();
		} else {
			details.queue.submit(notificationMgr_.getSubscriberConfig(subscriber));
			startSubscriber(subscriber);
		}
	}

	/*package*/ synchronized void wakeupAliveSubscribers() {
		for (SubscriberDetails details : subscribers_.values()) {
			Subscriber subscriber = details.subscriber;
			// Skips entries that never had a thread and those whose thread has ended.
			if (details.thread == null || !details.thread.isAlive()) {
				continue;
			}
			subscriber.abortWait();
		}
	}

	/*package*/ String submitSubscriptionStatus(IFMESubscription subscription, SubscriberRequest.SubscriberRequestType requestType) throws FMEServerException {
		String subscriber = subscription.getSubscriberName();
		// Creates the queue entry on demand, so the lookup yields a queue even for a subscriber
		// that has not registered yet.
		NotificationQueue queue = getNotificationQueue(subscriber);
		if (queue == null) {
			throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
					resBundle_.getMessage(407054, new Object[] {subscriber}));
		}
		return queue.submitSubscriptionStatus(subscription, requestType);
	}

	/*package*/ IFMESubscriptionStatus getSubscriptionStatus(String requestId) {
		// Removing on read means a second call with the same id returns null.
		return statuses_.remove(requestId);
	}

	/*package*/ void updateSubscriptionStatus(String requestId, IFMESubscriptionStatus status) {
		statuses_.put(requestId, status);
	}

	private NotificationQueue getNotificationQueue(String subscriberName) {
		String threadName = getThreadName(subscriberName);
		SubscriberDetails details = getSubscriberDetails(threadName);
		return details.queue;
	}

	private SubscriberDetails getSubscriberDetails(String threadName) {
		// computeIfAbsent on the concurrent map runs the factory at most once per key, giving one
		// queue per thread name.
		return subscribers_.computeIfAbsent(threadName, key -> {
			SubscriberDetails details = new SubscriberDetails();
			details.queue = new NotificationQueue(maxPendingNotifications_);
			return details;
		});
	}

	// Returns a snapshot list, so callers iterate without touching the live map.
	private List<NotificationQueue> getNotificationQueues() {
		List<NotificationQueue> queues = new ArrayList<NotificationQueue>();
		for (SubscriberDetails details : subscribers_.values()) {
			queues.add(details.queue);
		}
		return queues;
	}

	/********************************************************************************************
	 *	Routes a notification to its subscribers and aggregators.<br>
	 *
	 * @param notification
	 ********************************************************************************************
	 */
	public synchronized void submitNotification(IFMENotification notification) throws FMEServerException {
		// Example: topic A maps to subscribers {nats} with no aggregators, and topic B to {nats,
		// http} with aggregator x. The set holds nats and http once each, so nats gets one copy.
		// Only B's endpoints then reach the aggregator.
		List<TopicRouterDB.TopicEndpoints> endpointsList = topicRouter_.getEndpoints(notification.getTopicNames());

		Set<String> subscribers = endpointsList.stream()
				.flatMap(it -> it.subscribers.stream())
				.collect(Collectors.toSet());

		for (String subscriber : subscribers) {
			submitNotification(subscriber, notification);
			// A failed wakeup is logged and the loop continues, so the other subscribers still get
			// the notification.
			try {
				wakeup(subscriber);
			} catch (FMEServerException e) {
				msgLogger_.error(e.getMessage());
			}
		}

		// Removes, in place, the endpoints that have no aggregator ids. With none left, the
		// aggregator is not called at all.
		endpointsList.removeIf(it -> it.aggregatorIds.isEmpty());
		if (endpointsList.isEmpty()) {
			return;
		}
		UUID correlationId = notification.getCorrelationId();
		String json = new JSONObject(notification.getMessage()).toString();
		aggregator_.processMessage(correlationId, endpointsList, json);
	}

	// Queues a notification for one subscriber without waking it. The public overload does the
	// waking.
	private synchronized void submitNotification(String subscriberName, IFMENotification notification) {
		NotificationQueue notificationQueue = getNotificationQueue(subscriberName);
		if (notificationQueue == null) {
			return;
		}
		notificationQueue.submit(notification);
	}

	/********************************************************************************************
	 *	Submits a subscriber configuration to the subscriber's notification queue.<br>
	 *
	 * @param config
	 ********************************************************************************************
	 */
	private synchronized void submitConfiguration(IFMESubscriberConfig config) {
		// The config's own subscriber name picks the queue, so the same lowercasing applies as for
		// notifications.
		String subscriberName = config.getSubscriber().getName();
		NotificationQueue notificationQueue = getNotificationQueue(subscriberName);
		if (notificationQueue == null) {
			return;
		}
		notificationQueue.submit(config);
	}

	/********************************************************************************************
	 *	Refreshes the proxy configurations for all the registered clients
	 ********************************************************************************************
	 */
	/*package*/ synchronized void refreshProxyConfig() {
		for (NotificationQueue queue : getNotificationQueues()) {
			// The proxy config is fetched again for each queue, including queues whose threads are
			// not running.
			queue.submit(notificationMgr_.getProxyConfig());
		}

	} // refreshProxyConfig()

	/********************************************************************************************
	 *	Disable all the subscribers
	 *
	 * @throws FMEServerException
	 ********************************************************************************************
	 */
	synchronized void disableAll() throws FMEServerException {
		// Only switches the router's enabled flag. Threads, queues and processes are left as they
		// are.
		topicRouter_.setEnabled(false);
	}

	/********************************************************************************************
	 *	Enable all the subscribers
	 *
	 * @throws FMEServerException
	 ********************************************************************************************
	 */
	synchronized void enableAll() throws FMEServerException {
		topicRouter_.setEnabled(true);
	}

	/*package*/ synchronized SubscriberRequest getNextRequest(String subscriberName, boolean started) {
		// A subscriber that has not started gets the queue's startup request. Once started, it
		// gets the next request in the queue.
		NotificationQueue notificationQueue = getNotificationQueue(subscriberName);
		if (notificationQueue == null) {
			return null;
		} else if (started) {
			return notificationQueue.getNextRequest();
		}
		return notificationQueue.getStartupRequest();
	}

	// Starts the external process named from the protocol. A missing process config, and any other
	// session failure, are re-thrown wrapped in message 407078. The session is closed by
	// try-with-resources.
	private void startSubscriber(String subscriber) throws FMEServerException {
		try (IFMEServerNodeSession session = getNodeSession()) {
			String processName = subscriberProcessName(subscriber);
			if (session.processConfigExists(processName)) {
				session.startProcess(processName);
			} else {
				throw new FMEServerException(resBundle_.getMessage(407075, new Object[] {subscriber}));
			}
		} catch (FMEServerException e) {
			throw new FMEServerException(resBundle_.getMessage(407078, new Object[] {e.getLocalizedMessage()}));
		}
	}

	/*package*/ void stopSubscriber(String subscriber) throws FMEServerException {
		// Mirrors startSubscriber but stops the process, wrapping failures in message 408212.
		try (IFMEServerNodeSession nodeSession = getNodeSession()) {
			String processName = subscriberProcessName(subscriber);
			if (nodeSession.processConfigExists(processName)) {
				nodeSession.stopProcess(processName);
			} else {
				throw new FMEServerException(resBundle_.getMessage(407075, new Object[] {subscriber}));
			}
		} catch (FMEServerException e) {
			throw new FMEServerException(resBundle_.getMessage(408212, new Object[] {e.getLocalizedMessage()}));
		}
	}

	// Each call builds a config with the bundle's resource path and locale, derives connection
	// info from the process-monitor host, port and security cluster, and checks a session out of
	// the pool.
	private IFMEServerNodeSession getNodeSession() throws FMEServerException {
		Map<String, String> config = new HashMap<>();
		config.put("RESOURCE_PATHS", resBundle_.getFileResourcePath());
		config.put("CLIENT_LOCALE", resBundle_.getLocale().toString());
		IFMEServerConnectionInfo info = FMEServerInternalSessionManager.getInternalInfo(
				processMonitorHostname_, processMonitorPort_, securityCluster_, config);
		return (IFMEServerNodeSession) nodeSessions_.checkOut(info, config);
	}

	private static String subscriberProcessName(String protocol) {
		// Case is kept, unlike thread names. For example "nats" gives "Subscriber_nats".
		return "Subscriber_" + protocol;
	}
} // SubscriberManager Class
