package COM.elrolix.fmeserver.api.relay.publisher;

/**
 * What a publisher plug-in answers to a request: success or error, with a message.
 */
public class FMEPublisherStatus {

	public enum Status { SUCCESS, ERROR }

	private final Status status;
	private final String message;

	public FMEPublisherStatus(Status status) {
		this(status, "");
	}

	public FMEPublisherStatus(Status status, String message) {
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
