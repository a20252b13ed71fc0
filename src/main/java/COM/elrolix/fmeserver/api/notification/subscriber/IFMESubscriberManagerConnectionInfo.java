package COM.elrolix.fmeserver.api.notification.subscriber;

/**
 * Where a subscriber plug-in registers: host, registration port and token.
 */
public interface IFMESubscriberManagerConnectionInfo {

	public String getHost();

	public int getPort();

	public String getToken();
}
