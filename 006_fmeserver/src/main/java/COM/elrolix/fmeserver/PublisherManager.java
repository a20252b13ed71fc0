/*
 * Keeps one request queue per publisher and hands each publisher thread its next request, so
 * configuration, relays, publication changes, status checks and shutdown or enable/disable orders
 * all flow through that queue. Entries are keyed by a lowercased thread name, and each entry holds
 * the queue plus the current thread and Publisher. When registerPublisher accepts a connecting
 * publisher over a socket channel, it queues the publisher's configuration and starts a fresh
 * thread for it. wakeup and startAllPublishers either signal a live publisher or start its
 * "Publisher_" process through pooled node sessions. init must run first: it reads the limits,
 * host, port and cluster, and builds the port pool and the session pool.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerNodeSessionConnectionPool;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerNodeSession;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublicationStatus;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherConfig;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.PortPool;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PublisherManager implements IFMEServerInternalConstants,
		IFMEServerAPIConstants, IUtilityConstants, IFMEServerMessageConstants,
		IFMEInternalSecurityConstants {
	private IRelayManager relayMgr_;
	private IFMEResourceBundle resBundle_;
	private MessageLogger msgLogger_;
	/**
	 * Per-publisher entry. The queue is created with the entry and kept when the thread is
	 * replaced, so pending requests survive a reconnect. thread and publisher stay null until a
	 * publisher registers.
	 */
	private static class PublisherDetails {
		Thread thread = null;
		Publisher publisher = null;
		RelayQueue queue = null;
	}

	/**
	 * Keys come from getThreadName, so publisher names that differ only in case share one entry.
	 */
	private Map<String, PublisherDetails> publishers_ = new ConcurrentHashMap<String, PublisherDetails>();
	private PortPool publisherPortPool_ = new PortPool();

	/**
	 * These are zero until init reads them. The first and last are handed to each new Publisher;
	 * maxPendingRelays_ caps each RelayQueue's relay backlog.
	 */
	private int maxPendingConnectRequests_, maxPendingRelays_,
			maxPublisherAcceptAttempts_;
	private final static int channelReadBufferSize_ = 8 * 1024;
	private String serverHostname_ = null;
	private String securityCluster_;
	private int processMonitorPort_;
	private FMEServerNodeSessionConnectionPool nodeSessions_;
	// publication statuses by request id; an entry is removed once it is read
	private Map<String, IFMEPublicationStatus> statuses_ = new ConcurrentHashMap<String, IFMEPublicationStatus>();

	PublisherManager(final IRelayManager relayMgr,
			final IFMEResourceBundle resourceBundle,
			final MessageLogger msgLogger) {
		relayMgr_ = relayMgr;
		resBundle_ = resourceBundle;
		msgLogger_ = msgLogger;
	}

	/**
	 * Initializes the Publisher Manager with configuration data.
	 */
	public boolean init() {
		final Configuration configuration = Configuration.configuration();

		// If any required key fails, init logs the error and returns false before the port pool or
		// session pool is set up.
		long connectionExpiryInSeconds;
		try {
			maxPendingConnectRequests_ = configuration
					.getInt(Configuration.PropertyKey.MAX_PENDING_CONNECT_REQUESTS);
			maxPendingRelays_ = configuration
					.getInt(Configuration.PropertyKey.RELAYER_MAX_PENDING_RELAYS);
			maxPublisherAcceptAttempts_ = configuration
					.getInt(Configuration.PropertyKey.RELAYER_MAX_PUBLISHER_ACCEPT_ATTEMPTS);
			connectionExpiryInSeconds = configuration
					.getInt(Configuration.PropertyKey.CONNECTIONPOOL_EXPIRY);
			securityCluster_ = configuration
					.getString(Configuration.PropertyKey.SECURITY_FME_SERVER_CLUSTER);
			serverHostname_ = configuration.getStringOrDefault(
					Configuration.PropertyKey.FME_SERVER_HOST_NAME, "localhost");
			processMonitorPort_ = configuration
					.getInt(Configuration.PropertyKey.NODE_CORE_ADMIN_PORT);
		} catch (FMEServerException e) {
			msgLogger_.error(e.getMessage());
			return false;
		}
		// Uses the same lock as getPortPool and registerPublisher, so they never see a
		// half-initialised pool.
		synchronized (this) {
			try {
				publisherPortPool_.init(configuration
						.getStringOrDefault(Configuration.PropertyKey.FME_SERVER_PORT_POOL,
								"0"));
			} catch (Exception ex) {
				// A port pool setting that fails to parse is logged, and the pool falls back to
				// "0".
				msgLogger_.warn(-1, ex.toString());
				msgLogger_.warn(407030,
						"FME_SERVER_PORT_POOL", "0");
				publisherPortPool_.init("0");
			}
			nodeSessions_ = new FMEServerNodeSessionConnectionPool(
					connectionExpiryInSeconds, msgLogger_);
		}
		logInitParamValues();
		return true;
	}

	// logging init values - just for reference
	private void logInitParamValues() {
		msgLogger_.inform(0);
		msgLogger_.inform(407001);
		msgLogger_.inform(0);
		msgLogger_.inform(2, "MAX_PENDING_CONNECT_REQUESTS               ",
				maxPendingConnectRequests_);
		msgLogger_.inform(2, "RELAYER_MAX_PENDING_RELAYS                 ",
				maxPendingRelays_);
		msgLogger_.inform(2,
				"RELAYER_MAX_PUBLISHER_ACCEPT_ATTEMPTS      ",
				maxPublisherAcceptAttempts_);
		msgLogger_.inform(0);
		msgLogger_.inform(401811);
		msgLogger_.inform(0);
	}

	/**
	 * For example, "Email" maps to "publisher-thread-email", and a null name maps to
	 * "publisher-thread-".
	 */
	private static String getThreadName(final String publisherName) {
		String name = publisherName == null ? "" : publisherName.toLowerCase();
		return "publisher-thread-" + name;
	}

	synchronized PortPool getPortPool() {
		return publisherPortPool_;
	}

	// accepts new clients
	synchronized void registerPublisher(
			final ServerSocketChannel sscRegistrationChannel) {
		Publisher publisher = new Publisher();
		publisher.init(msgLogger_, this, maxPendingConnectRequests_,
				maxPublisherAcceptAttempts_, channelReadBufferSize_);
		// Nothing is recorded unless registerClient returns true; otherwise the new Publisher is
		// simply dropped.
		if (publisher.registerClient(sscRegistrationChannel)) {

			final String publisherName = publisher.getName();
			final String threadName = getThreadName(publisherName);
			PublisherDetails details = publishers_.get(threadName);
			if (details == null) {
				details = new PublisherDetails();
				details.queue = new RelayQueue(maxPendingRelays_);
				publishers_.put(threadName, details);
			}
			try {
				// A failure to read the leader state or the configuration is only logged; the
				// thread below still starts, but without a newly queued configuration.
				boolean isLeader = relayMgr_.isLeader();
				IFMEPublisherConfig config = relayMgr_
						.getPublisherConfig(publisherName);
				// A follower runs the publisher without any publications
				if (!isLeader) {
					config = new FMEPublisherConfig(config.getPublisher(),
							new ArrayList<>(),
							relayMgr_.getProxyConfig());
					msgLogger_.inform(407093,
							config.getPublisher().getName());
				}
				// The entry already exists here, so the config is stored; RelayQueue keeps only
				// the latest pending config and replaces any earlier one.
				submitConfiguration(config);
			} catch (FMEServerException e) {
				msgLogger_.error(e.getLocalizedMessage());
				msgLogger_.logStackTrace(e);
			}
			// The previous thread for this name is interrupted before its entry is overwritten, so
			// at most one thread is recorded per publisher.
			if (details.thread != null) {
				details.thread.interrupt();
				msgLogger_.inform(407028, threadName);
			}
			// Re-enters the monitor this synchronized method already holds.
			synchronized (this) {
				details.thread = new Thread(publisher, threadName);
				details.publisher = publisher;
				details.thread.start();
			}
			msgLogger_.inform(407027, threadName);
		}
	}

	/**
	 * Three cases: there is no entry or no thread yet, so the process is started; the thread is
	 * alive, so it is signalled with abortWait; or the thread has died, so a fresh config is
	 * queued first and the process is restarted.
	 */
	synchronized void wakeup(final String publisher) throws FMEServerException {
		final String threadName = getThreadName(publisher);
		PublisherDetails details = publishers_.get(threadName);
		if (details == null || details.thread == null) {
			// first time
			startPublisher(publisher);
		} else {
			if (details.thread.isAlive()) {
				details.publisher.abortWait();
			} else {
				// Without a pending config, getStartupRequest answers SHUTDOWN, so this keeps the
				// restarted publisher from exiting at once.
				details.queue
						.submit(relayMgr_.getPublisherConfig(publisher));
				startPublisher(publisher);
			}
		}
	}

	// wake up any alive publishers
	synchronized void wakeupAlivePublishers() {
		// Threads that are null or dead are skipped, so only running publishers get the abortWait
		// call.
		for (PublisherDetails details : publishers_.values()) {
			Publisher publisher = details.publisher;
			if (details.thread == null || !details.thread.isAlive())
				continue;
			publisher.abortWait();
		}
	}

	// start all publisher threads
	synchronized void startAllPublishers() {
		List<IFMEPublisher> publishers = null;
		try {
			// Fetches the whole range from index 0 so every known publisher is woken; a failure
			// to wake one is logged and the loop goes on.
			publishers = relayMgr_.getPublishers(0, relayMgr_.getNumPublishers());
			for (final IFMEPublisher publisher : publishers) {
				try {
					wakeup(publisher.getName());
				} catch (FMEServerException e) {
					msgLogger_.error(e.getLocalizedMessage());
					msgLogger_.logStackTrace(e);
				}
			}
		} catch (FMEServerException e) {
			msgLogger_.error(e.getLocalizedMessage());
			msgLogger_.logStackTrace(e);
		}
	}

	// ask all alive publisher threads to shut down
	synchronized void stopAllPublishers() {
		// SHUTDOWN goes on the general queue, which getNextRequest serves after any pending config
		// and before relays; abortWait is then called on the publisher.
		for (PublisherDetails details : publishers_.values()) {
			Publisher publisher = details.publisher;
			if (details.thread == null || !details.thread.isAlive())
				continue;
			details.queue.submit(PublisherRequest.PublisherRequestType.SHUTDOWN);
			publisher.abortWait();
		}
	}

	/**
	 * Creates an entry (queue only, no thread) for an unknown publisher, so the request can wait
	 * for it. Returns the UUID request id that RelayQueue generates; the caller later passes it to
	 * getPublicationStatus.
	 */
	synchronized String submitPublicationStatus(final IFMEPublication publication,
			final PublisherRequest.PublisherRequestType type) throws FMEServerException {
		final String publisher = publication.getPublisherName();
		
		RelayQueue queue = getRelayQueue(publisher);
		if (queue == null) {
			final String threadName = getThreadName(publisher);
			PublisherDetails details = publishers_.get(threadName);
			
			// create an entry for a publisher that has not registered yet so
			// the status request can be queued
			if (details == null) {				
				details = new PublisherDetails();
				details.queue = new RelayQueue(maxPendingRelays_);
				publishers_.put(threadName, details);
			}
			
			queue = getRelayQueue(publisher);
			// Only reached if the entry still has no queue after creation; this raises NOT_FOUND.
			if (queue == null) {
				throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(408202, publisher));
			}
		}
			return queue.submitPublicationStatus(publication, type);
	}

	/**
	 * Removing on read means a status can be fetched only once; a second call, or a call made
	 * before updatePublicationStatus, returns null.
	 */
	IFMEPublicationStatus getPublicationStatus(final String requestId) {
		return statuses_.remove(requestId);
	}

	void updatePublicationStatus(final String requestId,
			final IFMEPublicationStatus status) {
		statuses_.put(requestId, status);
	}

	/**
	 * Returns null for a publisher with no entry. Every caller that submits then drops its request
	 * silently, except submitPublicationStatus, which creates the entry.
	 */
	private RelayQueue getRelayQueue(final String publisherName) {
		final String threadName = getThreadName(publisherName);
		final PublisherDetails details = publishers_.get(threadName);
		if (details == null)
			return null;
		return details.queue;
	}

	// used by disableAll and enableAll
	private List<RelayQueue> getRelayQueues() {
		final List<RelayQueue> queues = new ArrayList<RelayQueue>();
		for (final PublisherDetails details : publishers_.values()) {
			queues.add(details.queue);
		}
		return queues;
	}

	/**
	 * Queued ADD and REMOVE requests are discarded by RelayQueue once a configuration is polled or
	 * a startup request is built.
	 */
	synchronized void addPublication(final IFMEPublication publication) {
		final String publisher = publication.getPublisherName();
		RelayQueue queue = getRelayQueue(publisher);
		if (queue == null)
			return;
		queue.submit(publication, PublisherRequest.PublisherRequestType.ADD);
	}

	synchronized void removePublication(final IFMEPublication publication) {
		final String publisher = publication.getPublisherName();
		RelayQueue queue = getRelayQueue(publisher);
		if (queue == null)
			return;
		queue.submit(publication, PublisherRequest.PublisherRequestType.REMOVE);
	}

	// submit a publisher configuration refresh job
	synchronized void submitConfiguration(final IFMEPublisherConfig config) {
		final String publisherName = config.getPublisher().getName();
		RelayQueue relayQueue = getRelayQueue(publisherName);
		if (relayQueue == null)
			return;
		relayQueue.submit(config);
	}

	// submit a relay to correct publisher
	synchronized void submitRelay(final IFMERelay relay) {
		final String publisherName = relay.getPublisherName();
		RelayQueue relayQueue = getRelayQueue(publisherName);
		if (relayQueue == null)
			return;
		relayQueue.submit(relay);
	}

	/**
	 * Only publishers that already have an entry receive the refreshed configs; the rest are
	 * skipped by submitConfiguration.
	 */
	synchronized void refreshProxyConfig() throws FMEServerException {
		final Map<String, IFMEPublisherConfig> configs = relayMgr_
				.getAllPublisherConfigs();
		
		for(final IFMEPublisherConfig config : configs.values()) {
			submitConfiguration(config);
		}
	}

	/**
	 * Goes to every entry's queue, including entries whose thread has not started yet.
	 */
	synchronized void disableAll() {
		for (RelayQueue queue: getRelayQueues()) {
			queue.submit(PublisherRequest.PublisherRequestType.DISABLE_ALL);
		}
	}

	synchronized void enableAll() {
		for (RelayQueue queue: getRelayQueues()) {
			queue.submit(PublisherRequest.PublisherRequestType.ENABLE_ALL);
		}
	}

	// gets the next request for this publisher
	synchronized PublisherRequest getNextRequest(final String publisherName,
			final boolean started) {
		RelayQueue relayQueue = getRelayQueue(publisherName);
		if (relayQueue == null)
			return null;
		return started ? relayQueue.getNextRequest() : relayQueue
				.getStartupRequest();
	}

	/**
	 * The session is closed by try-with-resources. Every FMEServerException, including the
	 * missing-process one thrown inside, is rewrapped under message 408213.
	 */
	private void startPublisher(String publisher) throws FMEServerException {
		try (IFMEServerNodeSession session = getNodeSession()) {
			String processName = publisherProcessName(publisher);

			if (session.processConfigExists(processName)) {
				session.startProcess(processName);
			} else {
				// Can't start a process that isn't configured
				throw new FMEServerException(
						resBundle_.getMessage(408210, publisher));
			}
		} catch (FMEServerException e) {
			throw new FMEServerException(
					resBundle_.getMessage(408213, e.getLocalizedMessage()));
		}
	}

	/**
	 * Mirrors startPublisher, but stops the process and rewraps failures under message 407077.
	 */
	void stopPublisher(final String publisher) throws FMEServerException {
		try (IFMEServerNodeSession session = getNodeSession()) {
			String processName = publisherProcessName(publisher);

			if (session.processConfigExists(processName)) {
				session.stopProcess(processName);
			} else {
				// Can't stop a process that isn't configured
				throw new FMEServerException(
						resBundle_.getMessage(408210, publisher));
			}
		} catch (FMEServerException e) {
			throw new FMEServerException(
					resBundle_.getMessage(407077,	e.getLocalizedMessage()));
		}
	}

	/**
	 * Passes the resource path and client locale both into the connection info for the configured
	 * host, port and cluster, and into the pool checkout.
	 */
	private IFMEServerNodeSession getNodeSession() throws FMEServerException {
		Map<String, String> config = new HashMap<>();
		config.put("RESOURCE_PATHS", resBundle_.getFileResourcePath());
		config.put("CLIENT_LOCALE", resBundle_.getLocale().toString());

		IFMEServerConnectionInfo info;
		info = FMEServerInternalSessionManager.getInternalInfo(serverHostname_, processMonitorPort_, securityCluster_, config);
		return (IFMEServerNodeSession) nodeSessions_.checkOut(info, config);
	}

	/**
	 * For example, "Email" becomes "Publisher_Email". Case is kept here, unlike in getThreadName.
	 */
	private static String publisherProcessName(final String protocol) {
		return "Publisher_" + protocol;
	}
}
