/*
 * Carries one queued publisher request: a type plus at most one payload, chosen by which
 * constructor is used. There are no setters, and the getters return null for any payload the
 * chosen constructor did not set.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;

/**
 * PublisherRequest class stores request details from Publisher.
 **/

public class PublisherRequest {

	/**
	 * PublisherManager queues SHUTDOWN, ADD, REMOVE, REFRESH_ENCRYPTION_KEY, DISABLE_ALL and
	 * ENABLE_ALL by type; the other types are set by whoever builds the request.
	 */
	public enum PublisherRequestType {
		STARTUP,
		CONFIGURATION,
		RELAY,
		TEST,
		STATUS,
		SHUTDOWN,
		ADD,
		REMOVE,
		REFRESH_ENCRYPTION_KEY,
		DISABLE_ALL,
		ENABLE_ALL,
	}
	
	private PublisherRequestType requestType_ ;
    private IFMEPublisherConfig config_ = null;
    private IFMERelay relay_ = null;
    private IFMEPublication publication_ = null;
	private IFMEProxyConfig proxyConfig_ = null;
	/**
	 * Set only by the four-argument publication constructor and null otherwise; its getter is
	 * package-private.
	 */
	private String requestId_;

	PublisherRequest(IFMEPublisherConfig configuration, PublisherRequestType requestType) {
		requestType_ = requestType;
		config_ = configuration;
	}

	PublisherRequest(IFMERelay relay, PublisherRequestType requestType) {
		requestType_ = requestType;
		relay_ = relay;
	}

	PublisherRequest(IFMEPublication publication, PublisherRequestType requestType) {
		requestType_ = requestType;
		publication_ = publication;
	}

    PublisherRequest(IFMEPublication publication, String requestId, PublisherRequestType requestType) {
		requestType_ = requestType;
		publication_ = publication;
		requestId_ = requestId;
	}

	PublisherRequest(IFMEProxyConfig proxyConfig, PublisherRequestType requestType) {
		requestType_ = requestType;
		proxyConfig_ = proxyConfig;
	}

	PublisherRequest(PublisherRequestType requestType) {
		requestType_ = requestType;
	}

	public PublisherRequestType getRequestType() {
		return requestType_;
	}

	public IFMEPublisherConfig getConfiguration() {
		return config_;
	}

	public IFMERelay getRelay() {
		return relay_;
	}

	public IFMEProxyConfig getProxyConfig() {
		return proxyConfig_;
	}

	public IFMEPublication getPublication() {
		return publication_;
	}

	String getRequestId() {
        return requestId_;
    }

}
