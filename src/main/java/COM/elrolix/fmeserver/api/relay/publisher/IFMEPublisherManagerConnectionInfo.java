package COM.elrolix.fmeserver.api.relay.publisher;

/**
 * Where a publisher plug-in registers: host, registration port and token.
 */
public interface IFMEPublisherManagerConnectionInfo {

	public String getHost();

	public int getPort();

	public String getToken();
}
