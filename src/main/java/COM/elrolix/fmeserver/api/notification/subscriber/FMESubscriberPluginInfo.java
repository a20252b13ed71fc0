/*
 * Immutable pair of plug-in name and host, set once by the constructor and returned as given, with
 * nulls stored unchecked.
 */
package COM.elrolix.fmeserver.api.notification.subscriber;

public class FMESubscriberPluginInfo implements IFMESubscriberPluginInfo {

	private final String name;
	private final String host;

	public FMESubscriberPluginInfo(String name, String host) {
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
