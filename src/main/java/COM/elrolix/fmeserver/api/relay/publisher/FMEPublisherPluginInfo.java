/*
 * Holds a publisher plug-in's name and host, set once in the constructor and returned unchanged by
 * the getters.
 */
package COM.elrolix.fmeserver.api.relay.publisher;

public class FMEPublisherPluginInfo implements IFMEPublisherPluginInfo {

	private final String name;
	private final String host;

	public FMEPublisherPluginInfo(String name, String host) {
		this.name = name;
		this.host = host;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getHost() {
		return host;
	}
}
