package COM.elrolix.fmeserver.api.relay.publisher;

/**
 * Name of a publisher plug-in and the host it runs on, sent when it registers.
 */
public interface IFMEPublisherPluginInfo {

	public String getName();

	public String getHost();
}
