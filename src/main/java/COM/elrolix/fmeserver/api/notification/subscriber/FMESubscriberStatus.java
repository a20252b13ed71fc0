package COM.elrolix.fmeserver.api.notification.subscriber;

/**
 * What a subscriber plug-in answers to a request: success or error, with a message.
 */
public class FMESubscriberStatus {

	public enum Status { SUCCESS, ERROR }

	private final Status status;
	private final String message;

	public FMESubscriberStatus(Status status) {
		this(status, "");
	}

	public FMESubscriberStatus(Status status, String message) {
		this.status = status;
		this.message = message;
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
