package COM.elrolix.fmeserver.api.relay.publisher;

import java.util.Map;

import COM.elrolix.fmeserver.api.FMEServerException;

/**
 * Session of a publisher plug-in with the relayer. init registers the plug-in and then serves
 * the relayer's requests through the listener until it is told to shut down.
 */
public interface IFMEPublisherManagerSession {

	public void init(IFMEPublisherManagerConnectionInfo connectionInfo, IFMEPublisherPluginInfo publisherPluginInfo,
			IFMEPublisherListener listener, Map<String, String> directives) throws FMEServerException;

	public IFMEPublisherManagerConnectionInfo createPublisherManagerConnectionInfo(String host, int port, String token);

	public IFMEPublisherPluginInfo createPublisherInfo(String name, String host);
}
