package COM.elrolix.fmeserver.api.notification.subscriber;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.notification.IFMESubscriber;
import COM.elrolix.fmeserver.api.notification.IFMESubscription;

import java.util.List;

/**
 * Subscriber and its subscriptions, as handed to the listener callbacks.
 */
public interface IFMESubscriberConfig {
	IFMESubscriber getSubscriber();

	List<IFMESubscription> getSubscriptions();

	/**
	 * Returns the proxy settings the plug-in connects through, or null when none were sent.
	 */
	IFMEProxyConfig getProxyConfig();
}
