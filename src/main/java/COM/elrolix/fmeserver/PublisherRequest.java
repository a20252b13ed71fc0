package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;

/**
 * Represents a request to be performed by a publisher.
 */
public class PublisherRequest {
	/**
	 * The type tells the publisher thread which payload field to read; the other payload fields
	 * stay null.
	 */
	public enum PublisherRequestType {
		STARTUP, CONFIGURATION, RELAY, TEST, STATUS, SHUTDOWN, ADD, REMOVE, REFRESH_ENCRYPTION_KEY, DISABLE_ALL, ENABLE_ALL
	}

	/**
	 * The constructors do not check that type and payload match, so each caller is responsible for
	 * a sensible pairing.
	 */
	private PublisherRequestType requestType_;
	// null if not upgrading/reinitializing
	private IFMEPublisherConfig config_ = null;
	// null if not relaying a packet
	private IFMERelay relay_ = null;
	// null if the request has no publication
	private IFMEPublication publication_ = null;
	// the updated proxy configuration
	private IFMEProxyConfig proxyConfig_ = null;
	// request id used for status tracking
	private String requestId_;

	/**
	 * Instantiates a publisher request for starting the publisher or updating
	 * its configuration
	 * 
	 * @param configuration
	 *            the publisher configuration
	 * @param requestType
	 *            the request type
	 */
	PublisherRequest(final IFMEPublisherConfig configuration,
			final PublisherRequestType requestType) {
		// RelayQueue builds both STARTUP and CONFIGURATION requests with this constructor.
		requestType_ = requestType;
		config_ = configuration;
	}

	/**
	 * Instantiates a publisher request for relaying a packet
	 * 
	 * @param relay
	 *            the relay operation to perform
	 * @param requestType
	 *            the request type
	 */
	PublisherRequest(final IFMERelay relay,
			final PublisherRequestType requestType) {
		requestType_ = requestType;
		relay_ = relay;
	}

	/**
	 * Instantiate a publisher request for the specified publication
	 * 
	 * @param publication
	 *            the publication
	 * @param requestType
	 *            the request type
	 */
	PublisherRequest(final IFMEPublication publication,
			final PublisherRequestType requestType) {
		// Used for ADD and REMOVE, which RelayQueue discards whenever a new configuration is
		// handed out.
		requestType_ = requestType;
		publication_ = publication;
	}

	/**
	 * Instantiate a publisher request for checking the status of the specified
	 * publication
	 * 
	 * @param publication
	 *            the publication to check
	 * @param requestId
	 *            the status request id
	 * @param requestType
	 *            the request type
	 */
	PublisherRequest(final IFMEPublication publication,
			final String requestId, final PublisherRequestType requestType) {
		requestType_ = requestType;
		publication_ = publication;
		// The id is the key under which the result is later stored in the status map of
		// PublisherManager.
		requestId_ = requestId;
	}

	/**
	 * Instantiate a publisher request carrying an updated proxy configuration
	 * 
	 * @param proxyConfig
	 *            the new proxy configuration
	 * @param requestType
	 *            the request type
	 */
	PublisherRequest(final IFMEProxyConfig proxyConfig,
			final PublisherRequestType requestType) {
		requestType_ = requestType;
		proxyConfig_ = proxyConfig;
	}

	/**
	 * Instantiate the various kinds of publisher requests that only require the
	 * type be specified
	 * 
	 * @param requestType
	 *            the request type
	 */
	PublisherRequest(final PublisherRequestType requestType) {
		// Used for SHUTDOWN, DISABLE_ALL and ENABLE_ALL, which carry no payload.
		requestType_ = requestType;
	}

	/**
	 * @return the request type
	 */
	public PublisherRequestType getRequestType() {
		return requestType_;
	}

	/**
	 * @return the publisher configuration to use
	 */
	public IFMEPublisherConfig getConfiguration() {
		return config_;
	}

	/**
	 * @return the relay to service
	 */
	public IFMERelay getRelay() {
		return relay_;
	}

	/**
	 * @return the updated proxy configuration to use
	 */
	public IFMEProxyConfig getProxyConfig() {
		return proxyConfig_;
	}

	/**
	 * @return the publication of this request
	 */
	public IFMEPublication getPublication() {
		return publication_;
	}

	/**
	 * @return the status request id
	 */
	String getRequestId() {
		// Null for every request not built with the status constructor.
		return requestId_;
	}
}
