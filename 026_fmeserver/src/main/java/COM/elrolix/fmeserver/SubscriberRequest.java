package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.subscriber.IFMESubscriberConfig;

/**
 * Represents a request to the subscriber manager (from the notification
 * module) and is used to translate between the notification module and
 * the public subscriber API and its representation.
 */
public class SubscriberRequest {
	
	/**
	 * Enumerated type representing the different types of subscriber requests
	 */
	public static enum SubscriberRequestType {
		STARTUP,
		CONFIGURATION,
		NOTIFICATION,
		SHUTDOWN,
		TEST
	}
	
	private SubscriberRequestType requestType_;
	private IFMESubscriberConfig config_ = null;
	private IFMENotification notification_ = null;
	
	/**
	 * Constructor that initializes a subscriber configuration request.
	 * 
	 * @param configuration The configuration for the request.
	 * @param requestType The request type.
	 */
	public SubscriberRequest(IFMESubscriberConfig configuration, SubscriberRequestType requestType) {
		// Nothing checks that the type matches the payload, and getNotification returns null for
		// requests built here.
		requestType_ = requestType;
		config_ = configuration;
	}

	/**
	 * Constructor that initializes a subscriber notification request.
	 * 
	 * @param notification The notification for the request.
	 * @param requestType The request type.
	 */
	public SubscriberRequest(IFMENotification notification, SubscriberRequestType requestType) {
		requestType_ = requestType;
		notification_ = notification;
	}

	/**
	 * Get the request type.
	 * 
	 * @return The request type.
	 */
	public SubscriberRequestType getRequestType() {
		return requestType_;
	}

	/**
	 * Get the configuration.
	 * 
	 * @return The configuration for the request.
	 */
	public IFMESubscriberConfig getConfiguration() {
		return config_;
	}

	/**
	 * Get the notification.
	 * 
	 * @return The notification for the request.
	 */
	public IFMENotification getNotification() {
		return notification_;
	}
}
