package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerNodeSession;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerNodeSession;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.subscriber.FMESubscriberStatus;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.PortPool;
import COM.elrolix.utility.i18n.IFMEResourceBundle;
import COM.elrolix.utility.string.StringUtil;

import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Owns the subscriber threads, their notification queues and the topic routing built from the
 * subscriber configurations. init must succeed before any other method is used, because the maps
 * are only created there.
 */
public class SubscriberManager implements IFMEServerInternalConstants, IFMEServerAPIConstants,
		IUtilityConstants, IFMEServerMessageConstants, IFMEInternalSecurityConstants {

	private INotificationManager notificationMgr_;
	private MessageLogger msgLogger_;
	private IFMEResourceBundle resBundle_;

	// The size in bytes of the channel's read buffer.
	private static final int channelReadBufferSize_ = 8192;

	// Manages the assignment of subscriber ports
	private PortPool subscriberPortPool_ = new PortPool();

	private int maxPendingConnectRequests_;
	private int maxPendingNotifications_;
	private int maxNotificationResultSuccesses_;
	private int maxNotificationResultFailures_;
	private int maxSubscriberAcceptAttempts_;
	private String securityCluster_;
	private String processMonitorHostname_;
	private int processMonitorPort_;

	/**
	 * Keyed by the thread name from getThreadName, which lowercases the subscriber name, so names
	 * that differ only in case share one entry.
	 */
	private Map<String, SubscriberDetails> subscribers_;
	private Map<String, IFMESubscriberConfig> subscriberNameToConfig_;
	/**
	 * Keyed by the subscriber name exactly as the configuration gives it, so lookups here are
	 * case-sensitive, unlike subscribers_.
	 */
	private Map<String, Set<String>> subscriberNameToTopics_;

	/**
	 * Kept per thread name across reconnects. The thread and subscriber are replaced on each
	 * registration, but the queue stays.
	 */
	private class SubscriberDetails {
		Thread thread = null;
		Subscriber subscriber = null;
		NotificationQueue queue = null;
	}

	/**
	 * Constructs a new SubscriberManager.
	 * 
	 * @param notificationMgr
	 *            reference to the notification manager that this subscriber is
	 *            running within
	 * @param resourceBundle
	 *            reference to the resource bundle used to log messages
	 * @param msgLogger
	 *            reference to the message logger used to log messages
	 */
	public SubscriberManager(INotificationManager notificationMgr, IFMEResourceBundle resourceBundle,
			MessageLogger msgLogger) {
		notificationMgr_ = notificationMgr;
		msgLogger_ = msgLogger;
		resBundle_ = resourceBundle;
	}

	/**
	 * Initializes this object.
	 *
	 * @param initParams
	 *            Properties object containing this process's init parameters.
	 *
	 * @return boolean true if init succeeded, and false otherwise.
	 * 
	 */
	public boolean init(Properties initParams) {
		try {
			// Later put and remove calls for configurations write into this same map from the
			// notification manager.
			subscriberNameToConfig_ = notificationMgr_.getAllSubscriberConfigs();

			processMonitorHostname_ = initParams.getProperty("FME_SERVER_HOST_NAME");
			processMonitorPort_ = getIntegerConfigParamValue(initParams,
					"NODE_CORE_ADMIN_PORT");
			
			maxPendingConnectRequests_ = getIntegerConfigParamValue(initParams,
					"MAX_PENDING_CONNECT_REQUESTS");

			maxPendingNotifications_ = getIntegerConfigParamValue(initParams,
					"NOTIFIER_MAX_PENDING_NOTIFICATIONS");

			maxNotificationResultSuccesses_ = getIntegerConfigParamValue(initParams,
					"NOTIFIER_MAX_NOTIFICATION_RESULT_SUCCESSES");

			maxNotificationResultFailures_ = getIntegerConfigParamValue(initParams,
					"NOTIFIER_MAX_NOTIFICATION_RESULT_FAILURES");

			maxSubscriberAcceptAttempts_ = getIntegerConfigParamValue(initParams,
					"NOTIFIER_MAX_SUBSCRIBER_ACCEPT_ATTEMPTS");
			// Returning here leaves the routing maps and port pool unset, so the manager must not
			// be used after a false result.
			securityCluster_ = initParams.getProperty("SECURITY_FME_SERVER_CLUSTER");
			if (securityCluster_ == null) {
				return false;
			}

		} catch (FMEServerException fse) {
			// errors have been logged by getIntegerConfigParamValue
			return false;
		}

		// Set up the data structures for the subscriber threads

		// These objects can be accessed by multiple threads. Rather than using
		// the default HashMap implementation, which is not thread safe, use
		// ConcurrentHashMap which *is* thread safe and has better scalability
		// characteristics then Hashtable
		// (Hashtable doesn't scale well because all access to the hashtable is
		// synchronized, even if multiple readers and multiple writers can work
		// independently).
		synchronized (this) {
			// Only created once every integer parameter and the security cluster are known to be
			// present.
			subscribers_ = new ConcurrentHashMap<String, SubscriberDetails>();
			subscriberNameToTopics_ = new ConcurrentHashMap<String, Set<String>>();

			// Routing covers only subscribers that have a configuration at init time; later ones
			// are added through submitConfiguration.
			for (IFMESubscriberConfig subscriberConfig : subscriberNameToConfig_.values()) {
				addTopicRouting(subscriberConfig);
			}

			try {
				String propertyString = initParams.getProperty("FME_SERVER_PORT_POOL");
				if (propertyString == null) {
					// assign any free ephemeral port
					msgLogger_.warn(407029,
							new Object[] { "FME_SERVER_PORT_POOL", "0" });
					subscriberPortPool_.init("0");
				} else {
					// assign specified ephemeral port(s)
					subscriberPortPool_.init(propertyString);
				}
			} catch (Exception ex) {
				// Any failure, including a malformed pool string, falls back to a single free port
				// rather than failing init.
				msgLogger_.warn(-1, new Object[] { ex.toString() });
				msgLogger_.warn(407030,
						new Object[] { "FME_SERVER_PORT_POOL", "0" });
				subscriberPortPool_.init("0");
			}
		}

		// Log all the initialization parameters used by this process
		logInitParamValues();
		// Still true when the port pool fell back to "0".
		return true;
	}

	private void addTopicRouting(IFMESubscriberConfig subscriberConfig) {
		// Construct the set of topics a particular subscriber is interested in receiving notifications
		// for. A hash set is used so that the lookup time is a fast as possible.
		Set<String> topicNames = new HashSet<String>();
		for (IFMESubscription subscription : subscriberConfig.getSubscriptions()) {
			topicNames.addAll(subscription.getAssignedTopics());
		}
		// Replaces any earlier topic set for the same name. A subscriber with no subscriptions
		// gets an empty set and receives no notifications.
		subscriberNameToTopics_.put(subscriberConfig.getSubscriber().getName(), topicNames);
	}
	
	private void updateTopicRouting(IFMESubscriberConfig newSubscriberConfig) {
		// Both steps run under the caller's lock, so no notification sees the name missing between
		// them.
		removeTopicRouting(newSubscriberConfig.getSubscriber().getName());
		addTopicRouting(newSubscriberConfig);
	}

	private void removeTopicRouting(String subscriberName) {
		subscriberNameToTopics_.remove(subscriberName);
	}

	/**
	 * Utility method to get the specified integer init parameter value.
	 * 
	 * @param props
	 *            the Properties object containing the init params
	 * @param paramName
	 *            the name of the parameter whose integer value is desired
	 * 
	 * @return the value
	 * 
	 * @throws FMEServerException
	 *             if there's no value for the specified parameter name or if
	 *             the value is invalid
	 */
	private int getIntegerConfigParamValue(Properties props, String paramName) throws FMEServerException {
		// A missing value is logged and thrown. A value that is not a plain integer is also
		// rejected: Integer.parseInt fails on "12a" and on " 5".
		String paramValueString = props.getProperty(paramName);
		if (paramValueString == null) {
			msgLogger_.error(407025, new Object[] { paramName });
			throw new FMEServerException("not found");
		}

		try {
			return Integer.parseInt(paramValueString);
		} catch (NumberFormatException nfe) {
			msgLogger_.error(407026, new Object[] { paramName, paramValueString });
			throw new FMEServerException(nfe);
		}
	}

	/**
	 * Utility method to log the values of the initialization parameters used by
	 * this process.
	 */
	private void logInitParamValues() {
		msgLogger_.inform(0, new Object[] {});
		msgLogger_.inform(407001, new Object[] {});
		msgLogger_.inform(0, new Object[] {});

		// Parameter names are padded with spaces to one width so the logged values line up.
		msgLogger_.inform(2,
				new Object[] { "MAX_PENDING_CONNECT_REQUESTS               ", maxPendingConnectRequests_ });

		msgLogger_.inform(2,
				new Object[] { "NOTIFIER_MAX_PENDING_NOTIFICATIONS         ", maxPendingNotifications_ });

		msgLogger_.inform(2,
				new Object[] { "NOTIFIER_MAX_NOTIFICATION_RESULT_SUCCESSES ", maxNotificationResultSuccesses_ });

		msgLogger_.inform(2,
				new Object[] { "NOTIFIER_MAX_NOTIFICATION_RESULT_FAILURES  ", maxNotificationResultFailures_ });

		msgLogger_.inform(2,
				new Object[] { "NOTIFIER_MAX_SUBSCRIBER_ACCEPT_ATTEMPTS    ", maxSubscriberAcceptAttempts_ });

		msgLogger_.inform(0, new Object[] {});

		msgLogger_.inform(401811, new Object[] {});
		msgLogger_.inform(0, new Object[] {});
	}

	/**
	 * Utility method to internally create a thread name based on the specifed
	 * subscriber name.
	 * 
	 * @param subscriberName
	 *            a null value may be used
	 * 
	 * @return a non-null string
	 */
	private static String getThreadName(String subscriberName) {
		// Lowercasing makes "Email" and "EMAIL" both map to "subscriber-thread-email". A null name
		// gives "subscriber-thread-".
		String name = subscriberName == null ? "" : subscriberName.toLowerCase();
		return "subscriber-thread-" + name;
	}

	/**
	 * Returns the manager for the ports used by the subscribers.
	 * 
	 * @return the port pool used by the subscribers
	 */
	public synchronized PortPool getPortPool() {
		return subscriberPortPool_;
	}

	/**
	 * Accepts a subscriber on the specified socket, registers it in
	 * the notification module and starts up a thread for it.
	 *
	 * @param sscRegistrationChannel socket that subscriber is trying
	 * to connect to
	 *
	 * @return always true
	 */
	public synchronized boolean registerSubscriber(ServerSocketChannel sscRegistrationChannel) {
		// Create a subscriber
		Subscriber subscriber = new Subscriber(channelReadBufferSize_);

		// Make subscriber register itself
		subscriber.init(msgLogger_, this, maxPendingConnectRequests_, maxNotificationResultSuccesses_,
				maxNotificationResultFailures_, maxSubscriberAcceptAttempts_);
		// A failed registration stores nothing, and the method still returns true.
		if (subscriber.registerSubscriberClient(sscRegistrationChannel)) {
			String subscriberName = subscriber.getName();
			String threadName = getThreadName(subscriberName);

			// Reusing an existing entry is what lets a reconnecting subscriber keep its queued
			// backlog.
			SubscriberDetails details = subscribers_.get(threadName);
			if (details == null) {
				// Initialize the details.
				details = new SubscriberDetails();
				subscribers_.put(threadName, details);
			}

			// clean up the subscriber

			if (details.thread != null) {
				// interrupt only signals the old thread and does not wait for it, so it may still
				// be running while the new one starts.
				details.thread.interrupt();
				msgLogger_.inform(407028, new Object[] { threadName });
			}

			// All the work that is done below forms an atomic unit. Nobody else should be
			// allowed to update the subscribers until this work is completed.
			synchronized (this) {
				// A queue is created for each new subscriber thread. If there was an existing
				// queue for the same subscriber thread that is being replaced, then reuse the
				// existing queue, so that its backlog of notifications is preserved.

				details.thread = new Thread(subscriber, threadName);
				// The queue's capacity is fixed when it is first created and is not changed by
				// reconnects.
				if (details.queue == null) {
					details.queue = new NotificationQueue(maxPendingNotifications_);
				}
				details.subscriber = subscriber;

				// Start up subscriber thread
				details.thread.start();
			}
			// Logged only after the new thread has been started.
			msgLogger_.inform(407027, new Object[] { threadName });
		}
		return true;
	}

	/**
	 * Wakes up all Subscribers.
	 */
	public synchronized void wakeupAllSubscribers() {
		Iterator<SubscriberDetails> iter = subscribers_.values().iterator();
		SubscriberDetails details = null;
		Subscriber subscriber;
		while (iter.hasNext()) {
			details = iter.next();
			subscriber = details.subscriber;
			// Each entry's subscriber is always set before the method that adds the entry releases
			// the lock, so it is non-null here.
			subscriber.abortWait();
		}
	}

	/**
	 * Tests a subscription configuration.
	 * 
	 * @param subscription
	 *            The subscription configuration.
	 * 
	 * @return The status of the subscription test.
	 */
	public FMESubscriberStatus testSubscription(IFMESubscription subscription) {

		// Not synchronized. The iteration over the ConcurrentHashMap values may miss a
		// registration made while it runs.
		Iterator<SubscriberDetails> iter = subscribers_.values().iterator();
		SubscriberDetails details = null;
		Subscriber subscriber;
		while (iter.hasNext()) {
			details = iter.next();
			subscriber = details.subscriber;

			// The match ignores case, and the first matching subscriber handles the test on the
			// caller's thread.
			if (subscriber != null && subscriber.getName().equalsIgnoreCase(subscription.getSubscriberName())) {
				return subscriber.onTest(SubscriberRequest.SubscriberRequestType.TEST, subscription);
			}
		}

		// A subscriber that is configured but not yet registered also ends up here.
		return new FMESubscriberStatus(FMESubscriberStatus.Status.ERROR, "Could not find subscriber.");
	}

	/**
	 * Returns null both for a null name and for a subscriber that has never registered. Callers
	 * treat null as nothing to deliver to.
	 */
	private NotificationQueue getNotificationQueue(String subscriberName) {
		if (subscriberName == null) {
			return null;
		}

		String threadName = getThreadName(subscriberName);
		SubscriberDetails details = subscribers_.get(threadName);
		if (details == null) {
			return null;
		}

		return details.queue;
	}

	/**
	 * The specified notification is submitted to the notification queue of every
	 * subscriber whose subscriptions are assigned to the notification's topic.
	 * 
	 * @param notification
	 *            notification to submit
	 */
	public synchronized void submitNotification(IFMENotification notification) {
		String topicName = notification.getTopicName();
		// Routing is keyed by configured names, so a configured subscriber with no registered
		// queue is skipped silently in the per-name submit.
		for (String subscriberName : subscriberNameToTopics_.keySet()) {
			// Every write to the routing map happens under this lock, so the entry read here is
			// never null.
			if (subscriberNameToTopics_.get(subscriberName).contains(topicName)) {
				submitNotification(subscriberName, notification);
			}
		}
	}

	/**
	 * Submits a notification to a notification queue.
	 * 
	 * @param subscriberName
	 *            the name identifying the notification queue that the
	 *            notification should be submitted to
	 * @param notification
	 *            notification to submit
	 */
	public synchronized void submitNotification(String subscriberName, IFMENotification notification) {
		NotificationQueue notificationQueue = getNotificationQueue(subscriberName);
		if (notificationQueue != null) {
			try {
				// A rejected notification is dropped without logging.
				notificationQueue.submit(notification);
			} catch (FMEServerException fse) {
				// the notification could not be queued and is discarded
			}
		}
	}

	/**
	 * Submits a subscriber configuration. The identifying subscriber information
	 * is taken from the configuration itself.
	 * 
	 * @param config
	 *            The subscriber configuration.
	 */
	public synchronized void submitConfiguration(IFMESubscriberConfig config) {

		// Routing is updated first, so notifications submitted after this call follow the new
		// topics.
		updateTopicRouting(config);

		String subscriberName = config.getSubscriber().getName();
		NotificationQueue notificationQueue = getNotificationQueue(subscriberName);
		if (notificationQueue != null) {
			try {
				notificationQueue.submit(config);
			} catch (FMEServerException fse) {
				// the configuration could not be queued and is discarded
			}
		}
		// Stored even when no queue exists yet, so a later startup request for this subscriber
		// uses this configuration.
		setSubscriberConfig(subscriberName, config);
	}

	/**
	 * Gets the next request for a subscriber.
	 * 
	 * @param subscriberName
	 *            the name identifying the notification queue from which a
	 *            request is desired
	 * @param started
	 *            whether the subscriber has already started; if not, a
	 *            startup request is returned when a configuration exists
	 * 
	 * @return the next request, or null if there is none
	 */
	public synchronized SubscriberRequest getNextRequest(String subscriberName, boolean started) {
		// When started, this returns the next queued request or null. When not started, it returns
		// a STARTUP request if a configuration exists; otherwise it empties the queue and returns
		// null.
		SubscriberRequest request = null;
		if (started) {
			NotificationQueue notificationQueue = getNotificationQueue(subscriberName);
			if (notificationQueue != null) {
				try {
					request = notificationQueue.getNextRequest();
				} catch (FMEServerException ex) {
					// no request is available
				}
			}
		} else {
			if (subscriberName != null) {
				// Exact-case lookup by name, unlike the thread-name lookups.
				IFMESubscriberConfig subscriberConfig = subscriberNameToConfig_
						.get(subscriberName);
				if (subscriberConfig != null) {
					// Returns before the clear below, so a queue with pending items keeps them
					// when a configuration exists.
					return new SubscriberRequest(subscriberConfig, SubscriberRequest.SubscriberRequestType.STARTUP);
				}
			}
			// The subscriber is only looking for a signal to startup, so we
			// don't block on the notification queue - but we should empty the
			// notification queue.
			NotificationQueue notificationQueue = getNotificationQueue(subscriberName);
			if (notificationQueue != null) {
				notificationQueue.clear();
			}
		}
		return request;
	}

	/**
	 * Set the subscriber configuration for the specified subscriber.
	 * 
	 * @param subscriberName
	 * @param config
	 */
	private synchronized void setSubscriberConfig(String subscriberName, IFMESubscriberConfig config) {
		subscriberNameToConfig_.put(subscriberName, config);
	}

	/**
	 * Only the stored configuration is dropped; topic routing and any queue for the name remain.
	 */
	public synchronized void removeSubscriberConfig(String subscriberName) {
		subscriberNameToConfig_.remove(subscriberName);
	}

	/**
	 * Starts all the defined subscriber processes.
	 * 
	 * @throws FMEServerException
	 */
	public void startSubscribers() throws FMEServerException {
		// Every configured subscriber is attempted. Failures are collected and reported together
		// in one exception after the session is closed.
		List<String> errors = new ArrayList<String>();
		IFMEServerNodeSession session = getNodeSession();

		// Configuration keys are used as protocol names for the process names.
		for (String protocol : subscriberNameToConfig_.keySet()) {
			try {
				String processName = subscriberProcessName(protocol);
				if (session.processConfigExists(processName)) {
					session.startProcess(processName);
				} else {
					errors.add(resBundle_.getMessage(407075, new Object[] { protocol }));
				}
			} catch (FMEServerException e) {
				errors.add(resBundle_.getMessage(407076,
						new Object[] { protocol, e.getLocalizedMessage() }));
			}
		}
		session.disconnect();
		if (errors.size() > 0) {
			throw new FMEServerException(
					resBundle_.getMessage(407078, new Object[] { StringUtil.join(", ", errors) }));
		}
	}

	/**
	 * Stops all the defined/running subscriber processes.
	 * 
	 * @throws FMEServerException
	 */
	public void stopSubscribers() throws FMEServerException {
		List<String> errors = new ArrayList<String>();
		IFMEServerNodeSession session = getNodeSession();

		for (String protocol : subscriberNameToConfig_.keySet()) {
			try {
				String processName = subscriberProcessName(protocol);
				if (session.processConfigExists(processName)) {
					session.stopProcess(processName);
				} else {
					errors.add(resBundle_.getMessage(408210, new Object[] { protocol }));
				}
			} catch (FMEServerException e) {
				errors.add(resBundle_.getMessage(408211,
						new Object[] { protocol, e.getLocalizedMessage() }));
			}
		}
		session.disconnect();
		if (errors.size() > 0) {
			throw new FMEServerException(
					resBundle_.getMessage(408212, new Object[] { StringUtil.join(", ", errors) }));
		}
	}

	/**
	 * Opens a new session to the process monitor at the host and port read in init. The caller
	 * must disconnect it.
	 */
	private IFMEServerNodeSession getNodeSession() throws FMEServerException {
		IFMEServerNodeSession session = new FMEServerNodeSession();
		Map<String, String> config = new HashMap<String, String>();
		config.put("RESOURCE_PATHS", resBundle_.getFileResourcePath());
		config.put("CLIENT_LOCALE", resBundle_.getLocale().toString());
		IFMEServerConnectionInfo info = FMEServerInternalSessionManager.getInternalInfo(processMonitorHostname_,
				processMonitorPort_, securityCluster_, config);
		session.init(info, config);
		return session;
	}

	private String subscriberProcessName(String protocol) {
		// Case is preserved, e.g. "email" gives "Subscriber_email".
		return "Subscriber_" + protocol;
	}
}
