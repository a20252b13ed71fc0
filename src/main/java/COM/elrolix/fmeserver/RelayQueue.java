package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

/**
 * Represents a relay queue
 */
public class RelayQueue implements IUtilityConstants, IFMEServerInternalConstants {
	/**
	 * Pending work for one publisher: at most one configuration, a capped relay queue, and an
	 * uncapped queue for all other requests.
	 */
	private int maxQueueSize_;
	private Queue<PublisherRequest> relayQueue_ = new ArrayDeque<PublisherRequest>();
	private IFMEPublisherConfig config_;
	private Queue<PublisherRequest> queue_ = new ArrayDeque<PublisherRequest>();

	RelayQueue(final int maxQueueSize) {
		maxQueueSize_ = maxQueueSize;
	}

	public synchronized void submit(final IFMEPublisherConfig config) {
		// Only the newest configuration is kept; a second submit before polling replaces the
		// first.
		config_ = config;
	}

	private IFMEPublisherConfig pollConfig() {
		IFMEPublisherConfig config = config_;
		config_ = null;
		return config;
	}

	public synchronized void submit(final IFMERelay relay) {
		relayQueue_.offer(new PublisherRequest(relay, PublisherRequest.PublisherRequestType.RELAY));
		// truncate queue so it does not get bigger than max
		while (relayQueue_.size() > maxQueueSize_) {
			// With a limit of 2 and a third relay queued, the oldest relay is dropped. A limit of
			// 0 or less keeps none.
			if (relayQueue_.poll() == null)
				break;
		}
	}

	synchronized void submit(final IFMEPublication publication,
			final PublisherRequest.PublisherRequestType type) {
		// Publication and status requests are not capped.
		queue_.offer(new PublisherRequest(publication, type));
	}

	synchronized String submitPublicationStatus(
			final IFMEPublication publication, final PublisherRequest.PublisherRequestType type) {
		final String requestId = UUID.randomUUID().toString();
		queue_.offer(new PublisherRequest(publication, requestId, type));
		return requestId;
	}

	synchronized void submit(final PublisherRequest.PublisherRequestType type) {
		queue_.offer(new PublisherRequest(type));
	}

	// gets next request for the relay
	synchronized PublisherRequest getNextRequest() {
		// config update
		IFMEPublisherConfig config = pollConfig();
		// Priority order: a pending configuration, then non-relay requests in arrival order, then
		// relays.
		if (config != null) {
			// if upgrading, just upgrade and ignore rest of jobs
			clearPublications();
			return new PublisherRequest(config, PublisherRequest.PublisherRequestType.CONFIGURATION);
		}
		// get anything but relays
		PublisherRequest request = queue_.poll();
		if (request != null)
			return request;
		// remove relays
		return relayQueue_.poll();
	}

	// gets initial request for the relay
	synchronized PublisherRequest getStartupRequest() {
		// remove any publications just to make sure
		clearPublications();
		// start up request
		IFMEPublisherConfig config = pollConfig();
		// A configuration without publications still starts the publisher if other requests are
		// waiting.
		boolean hasPublications = config != null
				&& !config.getPublications().isEmpty();
		boolean hasRequests = !queue_.isEmpty();
		// if publisher not initialized
		if (config == null) {
			return new PublisherRequest(PublisherRequest.PublisherRequestType.SHUTDOWN);
		}
		// if no publications or requests
		if (hasPublications == false && hasRequests == false) {
			return new PublisherRequest(PublisherRequest.PublisherRequestType.SHUTDOWN);
		}
		return new PublisherRequest(config, PublisherRequest.PublisherRequestType.STARTUP);
	}

	// removes publications as necessary
	private void clearPublications() {
		// All other request types keep their order, including status, shutdown and enable/disable
		// requests.
		if (queue_.isEmpty())
			return;
		Queue<PublisherRequest> queue = new ArrayDeque<PublisherRequest>();
		while (!queue_.isEmpty()) {
			PublisherRequest request = queue_.poll();
			switch (request.getRequestType()) {
			case ADD:
			case REMOVE:
				break;
			default:
				queue.offer(request);
				break;
			}
		}
		this.queue_ = queue;
	}
}
