package COM.elrolix.fmeserver.api.notification.subscriber;

/**
 * Name of a subscriber plug-in and the host it runs on, sent when it registers.
 */
public interface IFMESubscriberPluginInfo {

	public String getName();

	public String getHost();
}
