package COM.elrolix.fmeserver.api.notification.subscriber;

import java.util.Map;

import COM.elrolix.fmeserver.api.FMEServerException;

/**
 * Session of a subscriber plug-in with the notifier. init registers the plug-in and then serves
 * the notifier's requests through the listener until it is told to shut down.
 */
public interface IFMESubscriberManagerSession {

	public void init(IFMESubscriberManagerConnectionInfo connectionInfo, IFMESubscriberPluginInfo subscriberPluginInfo,
			IFMESubscriberListener listener, Map<String, String> directives) throws FMEServerException;

	public IFMESubscriberManagerConnectionInfo createSubscriberManagerConnectionInfo(String host, int port, String token);

	public IFMESubscriberPluginInfo createSubscriberInfo(String name, String host);
}
