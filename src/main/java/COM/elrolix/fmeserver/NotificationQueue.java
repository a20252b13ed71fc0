package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * This class is used to pass subscriber requests to subscriber so that request pool may be minimum.
 *
 */
class NotificationQueue implements IUtilityConstants, IFMEServerInternalConstants
{
	/**
	 * Maximum number of notifications to queue, in addition to the external requests.
	 */
	private final int maxQueueSize_;

	/**
	 * Queue containing the latest notification requests. Older notifications will be removed if the queue becomes full.
	 * Any messages sent synchronously should use only the queue_.
	 */
	private final Queue<SubscriberRequest> notificationQueue_ = new ArrayDeque<>();

	/**
	 * Configuration for the subscriber at startup.
	 */
	private IFMESubscriberConfig config_;

	/**
	 * Queue containing the subscription and proxyconfig requests that cannot be removed.
	 */
	private final Queue<SubscriberRequest> queue_ = new ArrayDeque<>();

	/**
	 * Constructor
	 * 
	 * @param maxQueueSize Maximum number of notifications to queue
	 */
	NotificationQueue(int maxQueueSize)
	{
		// This bounds only notificationQueue_, while queue_ is never trimmed. A value of 0 or less
		// drops every notification as soon as it is submitted.
		maxQueueSize_ = maxQueueSize;
	}

	synchronized void submit(IFMESubscriberConfig config)
	{
		// A later config replaces an earlier one that was not yet taken.
		config_ = config;
	}
	/**
	 * This is not synchronized; it is called only from getStartupRequest and getNextRequest, which
	 * hold the lock.
	 */
	private IFMESubscriberConfig pollConfig()
	{
		// Only used once, so discard after each retrieval.
		IFMESubscriberConfig config = config_;
		// The config is cleared, so a second getStartupRequest without a new submit returns
		// SHUTDOWN.
		config_ = null;
		return config;
	}

	/**
	 * Submit a notification to the queue, dropping the oldest notifications when the queue is full
	 * 
	 * @param requestId the request to process
	 * @param notification Notification to add to the queue
	 */
	synchronized void submit(UUID requestId, IFMENotification notification)
	{
		// Offer first, then drop from the head. For example, with a limit of 3, the fourth submit
		// evicts the oldest notification.
		notificationQueue_.offer(new SubscriberRequest(requestId, notification, SubscriberRequest.SubscriberRequestType.NOTIFICATION));
		while(notificationQueue_.size() > maxQueueSize_ && notificationQueue_.poll()!= null);
	}

	/**
	 * Add a subscription request to the queue
	 * 
	 * @param requestId the request to process
	 * @param subscriptionStatus subscriptionInfo 
	 */
	synchronized void submitSubscriptionStatus(UUID requestId, IFMESubscription subscriptionStatus, SubscriberRequest.SubscriberRequestType type)
	{
		queue_.offer(new SubscriberRequest(requestId, subscriptionStatus, type));
	}

	/**
	 * Add a proxy config to the queue
	 * 
	 * @param proxyConfig the new ProxyConfig
	 */
	synchronized void submit(IFMEProxyConfig proxyConfig)
	{
		queue_.offer(new SubscriberRequest(proxyConfig, SubscriberRequest.SubscriberRequestType.REFRESH_PROXYCONFIG));
	}

	/**
	 * Retrieve the next request from the queue
	 * 
	 * @return request from the queue, or null if nothing available
	 */
	synchronized SubscriberRequest getNextRequest()
	{
		// A changed configuration goes first; subscription and proxy requests always drain before
		// any notification.
		if (config_ != null)
			return new SubscriberRequest(pollConfig(), SubscriberRequest.SubscriberRequestType.CONFIGURATION);
		SubscriberRequest request = queue_.poll();
		if (request != null)
			return request;
		return notificationQueue_.poll();
	}

	/**
	 * Retrieve a startup request from the queue
	 * 
	 * @return startup request from the queue, or a shutdown request if nothing available
	 */
	synchronized SubscriberRequest getStartupRequest()
	{
		IFMESubscriberConfig config = pollConfig();
		// Startup proceeds only with a config that has subscriptions or has pending requests in
		// queue_; otherwise SHUTDOWN is returned.
		boolean hasSubscriptions = config != null && !config.getSubscriptions().isEmpty();
		boolean hasRequests = !queue_.isEmpty();
		if (config == null)
			return new SubscriberRequest(SubscriberRequest.SubscriberRequestType.SHUTDOWN);
		if (!hasSubscriptions && !hasRequests)
			return new SubscriberRequest(SubscriberRequest.SubscriberRequestType.SHUTDOWN);
		return new SubscriberRequest(config, SubscriberRequest.SubscriberRequestType.STARTUP);
	}
}
