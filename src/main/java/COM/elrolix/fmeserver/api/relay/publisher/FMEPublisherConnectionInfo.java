/*
 * Immutable host, port and token, made by
 * FMEPublisherManagerSession.createPublisherManagerConnectionInfo. init uses the port only for
 * registration, and the host and token for both channels.
 */
package COM.elrolix.fmeserver.api.relay.publisher;

public class FMEPublisherConnectionInfo implements IFMEPublisherManagerConnectionInfo {

	private final String host;
	private final int port;
	private final String token;

	public FMEPublisherConnectionInfo(String host, int port, String token) {
		this.host = host;
		this.port = port;
		this.token = token;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public String getToken() {
		return token;
	}
}
