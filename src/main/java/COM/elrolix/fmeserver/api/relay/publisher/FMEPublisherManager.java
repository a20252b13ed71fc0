package COM.elrolix.fmeserver.api.relay.publisher;

/**
 * Factory of publisher manager sessions.
 */
public class FMEPublisherManager {

	public static IFMEPublisherManagerSession createPublisherManagerSession() {
		return new FMEPublisherManagerSession();
	}
}
