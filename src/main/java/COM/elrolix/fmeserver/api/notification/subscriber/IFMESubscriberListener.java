package COM.elrolix.fmeserver.api.notification.subscriber;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;

/**
 * Plugin developers must define an implementation of this interface in order to handle notification and subscription events.
 * Use {@link IFMESubscriberManagerSession#init(IFMESubscriberManagerConnectionInfo, IFMESubscriberPluginInfo, IFMESubscriberListener, java.util.Map)}
 * with an instance of this interface to start listening for events.
 */
public interface IFMESubscriberListener {
	
	/**
	 * Called when a startup request is received.
	 * @param subscriberConfig  the object representing the subscriber and the subscriptions it contains
	 * @return FMESubscriberStatus the status sent back to FME Server
	 */
	FMESubscriberStatus onStartup(IFMESubscriberConfig subscriberConfig);

	
	/**
	 * Called when a notification request is received.
	 * @param notification  the object representing the notification
	 * @return FMESubscriberStatus the status sent back to FME Server
	 */
	FMESubscriberStatus onNotification(IFMENotification notification);

	/**
	 * Called when a configure request is received, right after {@link #refresh(IFMESubscriberConfig)}.
	 * @param subscriberConfig  the object representing the subscriber and the subscriptions it contains
	 * @return FMESubscriberStatus the status sent back to FME Server
	 */
	FMESubscriberStatus onConfigure(IFMESubscriberConfig subscriberConfig);

	/**
	 * Called when a user requests that a subscription be tested
	 * @param subscription  the object representing the subscription that needs to be tested
	 * @return FMESubscriberStatus the status sent back to FME Server
	 */
	FMESubscriberStatus onTest(IFMESubscription subscription);

	/**
	 * Called when a shutdown request is received; the session disconnects afterwards. A restart request
	 * calls it too, after which the session registers again and {@link #onStartup(IFMESubscriberConfig)} follows.
	 * @return FMESubscriberStatus the status sent back to FME Server
	 */
	FMESubscriberStatus onShutdown();
	
	/**
	 * Called with the new configuration when a configure request is received,
	 * before {@link #onConfigure(IFMESubscriberConfig)}.
	 * @param subscriberConfig  the object representing the subscriber and the subscriptions it contains
	 */
	void refresh(IFMESubscriberConfig subscriberConfig);

	/**
	 * Called with the new proxy configuration when a proxy refresh request is received.
	 * @return FMESubscriberStatus the status sent back to the notifier
	 */
	default FMESubscriberStatus onRefresh(IFMEProxyConfig proxyConfig) {
		return new FMESubscriberStatus(FMESubscriberStatus.Status.SUCCESS);
	}
}
