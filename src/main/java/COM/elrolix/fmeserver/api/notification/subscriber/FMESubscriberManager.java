package COM.elrolix.fmeserver.api.notification.subscriber;

/**
 * Factory of subscriber manager sessions.
 */
public class FMESubscriberManager {

	public static IFMESubscriberManagerSession createSubscriberManagerSession() {
		return new FMESubscriberManagerSession();
	}
}
