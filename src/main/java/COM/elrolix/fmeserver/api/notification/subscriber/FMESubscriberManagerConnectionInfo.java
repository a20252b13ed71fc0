/*
 * Immutable value holder: the constructor stores host, port and token in final fields, and each
 * getter returns its field unchanged, with no checks on null or port range.
 */
package COM.elrolix.fmeserver.api.notification.subscriber;

public class FMESubscriberManagerConnectionInfo implements IFMESubscriberManagerConnectionInfo {

	private final String host;
	private final int port;
	private final String token;

	public FMESubscriberManagerConnectionInfo(String host, int port, String token) {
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
