/*
 * Keeps one entry per publisher, keyed by its lowercased thread name, holding the publisher's
 * runnable, its thread and a bounded RelayQueue of pending requests. Registering a client on a
 * server socket channel creates or reuses that entry, queues a configuration (without publications
 * on a non-leader) and starts a fresh thread. Relay-side calls then push configs, relays,
 * publication changes and broadcast commands into the queues, and getNextRequest hands them out by
 * publisher name. A publisher with no live thread is started as a "Publisher_" process through a
 * pooled node session. init must run first, since it sets the limits, port pool, session pool and
 * connection details everything else uses.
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
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * PublisherManager class which will manage all Publishers related interface.
 **/

public class PublisherManager implements IFMEServerInternalConstants, IFMEServerAPIConstants, IUtilityConstants, IFMEServerMessageConstants, IFMEInternalSecurityConstants {

    /**
     * Source of the leader flag, per-publisher configs, all configs and the proxy config.
     */
    private IRelayManager relayMgr_ = null;
    private MessageLogger msgLogger_ = null;
    private IFMEResourceBundle resBundle_ = null;

    /**
     * The queue is always created with the entry, but thread and publisher stay null until the
     * publisher registers, because submitPublicationStatus can create an entry on its own.
     */
    private class PublisherDetails {
		Thread thread = null;
		Publisher publisher = null;
		RelayQueue queue = null;
	}

    /**
     * Keyed by getThreadName, so "Email" and "email" both map to "publisher-thread-email" and
     * share one entry and queue.
     */
    private Map<String, PublisherDetails> publishers_ = new ConcurrentHashMap<String, PublisherDetails>();
	/**
	 * Filled in init; falls back to "0" when the property is absent or its parsing throws.
	 */
	private PortPool publisherPortPool_ = new PortPool();
	private int maxPendingConnectRequests_;
	private int maxPendingRelays_;
	private int maxPublisherAcceptAttempts_;
    /**
     * Passed as the last argument to every Publisher.init call in registerPublisher.
     */
    private final static int channelReadBufferSize_ = 8192;

	private String serverHostname_ = null;

	/**
	 * These three values, set in init, build the connection info used by getNodeSession.
	 */
	private String securityCluster_;
    private int processMonitorPort_;

    private FMEServerNodeSessionConnectionPool nodeSessions_;
	/**
	 * Written by updatePublicationStatus and taken out, once, by getPublicationStatus.
	 */
	private Map<String, IFMEPublicationStatus> statuses_ = new ConcurrentHashMap<String, IFMEPublicationStatus>();

	PublisherManager(
            IRelayManager relayMgr,
            IFMEResourceBundle resourceBundle,
            MessageLogger msgLogger
            ) {
		relayMgr_ = relayMgr;
		resBundle_ = resourceBundle;
		msgLogger_ = msgLogger;
	}

	public boolean init(Properties initParams) {
		long connectionExpiryInSeconds;
		try {
			// Any missing or non-numeric value here returns false before the port pool, session
			// pool or hostname is set; the cause is logged by getIntegerConfigParamValue.
			maxPendingConnectRequests_ = getIntegerConfigParamValue(initParams, "MAX_PENDING_CONNECT_REQUESTS");
			maxPendingRelays_ = getIntegerConfigParamValue(initParams, "RELAYER_MAX_PENDING_RELAYS");
			maxPublisherAcceptAttempts_ = getIntegerConfigParamValue(initParams, "RELAYER_MAX_PUBLISHER_ACCEPT_ATTEMPTS");
			connectionExpiryInSeconds = getIntegerConfigParamValue(initParams, "CONNECTIONPOOL_EXPIRY");
		} catch (FMEServerException e) {
			return false;
		}

		synchronized (this) {
			try {
				// Either a missing property or an exception from init falls back to "0", with a
				// warning naming the property and the value used.
				String propertyString = initParams.getProperty("FME_SERVER_PORT_POOL");
				if (propertyString == null) {
					msgLogger_.warn(407029, new Object[]{"FME_SERVER_PORT_POOL","0"});
					publisherPortPool_.init("0");
				} else {
					publisherPortPool_.init(propertyString);
				}
			} catch (Exception ex) {
					msgLogger_.warn(-1, new Object[]{ex.toString()});
					msgLogger_.warn(407030, new Object[]{"FME_SERVER_PORT_POOL","0"});
					publisherPortPool_.init("0");
			}

			// Sessions are held for CONNECTIONPOOL_EXPIRY seconds; getNodeSession fails with a
			// NullPointerException if this pool was never created.
			nodeSessions_ = new FMEServerNodeSessionConnectionPool(connectionExpiryInSeconds, msgLogger_);
		}

		// Runs before the cluster and port checks, so the values are logged even when init then
		// returns false.
		logInitParamValues();

		securityCluster_ = initParams.getProperty("SECURITY_FME_SERVER_CLUSTER");
		if (securityCluster_ == null)
			return false;
		// Defaults to "localhost" when FME_SERVER_HOST_NAME is unset.
		serverHostname_ = initParams.getProperty("FME_SERVER_HOST_NAME", "localhost");
		// A missing or non-numeric NODE_CORE_ADMIN_PORT makes init return false.
		try {
			processMonitorPort_ = Integer.valueOf(initParams.getProperty("NODE_CORE_ADMIN_PORT"));
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}

	/**
	 * Null value logs 407025 and throws "not found"; a value such as "12a" or " 5" fails parseInt,
	 * logs 407026 and throws with the NumberFormatException wrapped.
	 */
	private int getIntegerConfigParamValue(Properties props, String paramName)
			throws FMEServerException {
		String paramValueString = props.getProperty(paramName);
		int paramIntegerValue = 0;

		if (paramValueString == null) {
			msgLogger_.error(407025, new Object[]{paramName});
			throw new FMEServerException("not found");
		}

		try {
			paramIntegerValue = Integer.parseInt( paramValueString );
		} catch ( NumberFormatException e ) {
			msgLogger_.error(407026, new Object[]{paramName,paramValueString});
			throw new FMEServerException(e);
		}

		return paramIntegerValue;
	}

	private void logInitParamValues() {
		msgLogger_.inform(0, new Object[]{});
		msgLogger_.inform(407001, new Object[]{});
		msgLogger_.inform(0, new Object[]{});
		// The padded names line the values up in one column in the log.
		msgLogger_.inform(2, new Object[]{"MAX_PENDING_CONNECT_REQUESTS               ",maxPendingConnectRequests_});
		msgLogger_.inform(2, new Object[]{"RELAYER_MAX_PENDING_RELAYS                 ",maxPendingRelays_});
		msgLogger_.inform(2, new Object[]{"RELAYER_MAX_PUBLISHER_ACCEPT_ATTEMPTS      ",maxPublisherAcceptAttempts_});
		msgLogger_.inform(0, new Object[]{});
		msgLogger_.inform(401811, new Object[]{});
		msgLogger_.inform(0, new Object[]{});
	}

    private static String getThreadName(final String publisherName) {
		// A null name gives "publisher-thread-"; "Email" gives "publisher-thread-email".
		String name = (publisherName == null) ? "" : publisherName.toLowerCase();
		return "publisher-thread-" + name;
    }

    synchronized PortPool getPortPool() {
		return publisherPortPool_;
    }

    synchronized void registerPublisher(final ServerSocketChannel sscRegistrationChannel) {
		// A new Publisher is built on every call, but only kept if registerClient succeeds;
		// otherwise nothing is recorded or started.
		Publisher publisher = new Publisher();
		publisher.init(msgLogger_, this,
				maxPendingConnectRequests_,
				maxPublisherAcceptAttempts_,
				channelReadBufferSize_);

		if (publisher.registerClient(sscRegistrationChannel)) {
			String publisherName = publisher.getName();
			String threadName = getThreadName(publisherName);
			// An existing entry is reused so requests already queued for this name survive the new
			// registration.
			PublisherDetails details = publishers_.get(threadName);
			if (details == null) {
				details = new PublisherDetails();
				details.queue = new RelayQueue(maxPendingRelays_);
				// queue should be accessed via the publishers map
				publishers_.put(threadName, details);
			}
			try {
				boolean isLeader = relayMgr_.isLeader();

				// Initialize the publisher with a configuration
				IFMEPublisherConfig config = relayMgr_.getPublisherConfig(publisherName);
				if (!isLeader) {
					// followers get the publisher without any publications
					config = new FMEPublisherConfig(config.getPublisher(), new ArrayList<>(), relayMgr_.getProxyConfig());
					msgLogger_.inform(407093, new Object[]{config.getPublisher().getName()});
				}
				submitConfiguration(config);

			} catch (FMEServerException e) {
				msgLogger_.error(e.getLocalizedMessage());
				msgLogger_.logStackTrace(e);
			}

			// The old thread is interrupted but not joined; its reference is then overwritten by
			// the new thread.
			if (details.thread != null) {
				// if a previous thread is about to abort, try to interrupt it.
				details.thread.interrupt();
				msgLogger_.inform(407028, new Object[]{threadName});
			}

			synchronized (this) {
				// Make a new thread for the publisher
				details.thread = new Thread(publisher, threadName);
				details.publisher = publisher;
				details.thread.start();
			}
			msgLogger_.inform(407027, new Object[]{threadName});
		}
    }

    /**
     * @param publisher name
     */
    synchronized void wakeup(String publisher) throws FMEServerException {
		// An alive thread only has its wait aborted; a dead thread gets a fresh config queued and
		// its process started; with no entry or no thread the process is started directly and may
		// throw if no process config exists.
		String threadName = getThreadName(publisher);
        PublisherDetails details = publishers_.get(threadName);
        if (details != null && details.thread != null) {
			// check to see if the thread has stopped
			if (details.thread.isAlive()) {
				details.publisher.abortWait();
			} else {
				//Make sure the config is updated before starting the Publisher thread.
				details.queue.submit(relayMgr_.getPublisherConfig(publisher));
				startPublisher(publisher);
			}
        } else {
            // no thread for this publisher
			startPublisher(publisher);
		}
	}

    synchronized void wakeupAlivePublishers() {
	    for (PublisherDetails details : publishers_.values()) {
			final Publisher publisher = details.publisher;
			// Entries created only by submitPublicationStatus have no thread and are skipped.
			if (details.thread == null || !details.thread.isAlive()) continue;
			publisher.abortWait();
		}
	}

	/**
	 * Fetches every publisher from offset 0. An FMEServerException from one wakeup is logged and
	 * the remaining publishers are still started.
	 */
	synchronized void startAllPublishers() {
		try {
			// If counting or listing publishers throws, the outer catch logs it and no publisher
			// is woken.
			for (IFMEPublisher publisher : relayMgr_.getPublishers(0L, relayMgr_.getNumPublishers())) {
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

	synchronized void stopAllPublishers() {
	    for (PublisherDetails details : publishers_.values()) {
			final Publisher publisher = details.publisher;
			if (details.thread == null || !details.thread.isAlive()) continue;
			// SHUTDOWN is queued before abortWait so a waiting publisher finds it as soon as it
			// wakes; the threads are not joined.
			details.queue.submit(PublisherRequest.PublisherRequestType.SHUTDOWN);
			publisher.abortWait();
		}
	}

	/**
	 * Only the entry creation is synchronized. It creates the entry when missing, so a status
	 * request can be queued before the publisher ever registers.
	 */
	String submitPublicationStatus(final IFMEPublication publication, final PublisherRequest.PublisherRequestType type) throws FMEServerException {
		String publisher = publication.getPublisherName();
        RelayQueue queue = getRelayQueue(publisher);
        // When no entry exists one is created under the lock, then the queue is read again from
        // the map.
        if (queue == null) {
			String threadName = getThreadName(publisher);
			synchronized (this) {
				PublisherDetails details = publishers_.get(threadName);
				if (details == null) {
					details = new PublisherDetails();
					details.queue = new RelayQueue(maxPendingRelays_);
					// queue should be accessed via the publishers map
					publishers_.put(threadName, details);
				}
			}
            queue = getRelayQueue(publisher);
            // Thrown with message 408202 naming the publisher if the map still has no entry.
            if (queue == null) {
				throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
					resBundle_.getMessage(408202,new Object[]{publisher}));
			}
		}
		// The string returned by the queue is passed back to the caller unchanged.
		return queue.submitPublicationStatus(publication, type);
	}

    IFMEPublicationStatus getPublicationStatus(final String requestId) {
        // Removing means each status can be read once; a second call, or a call before the status
        // arrives, returns null.
        return statuses_.remove(requestId);
    }

    void updatePublicationStatus(final String requestId, final IFMEPublicationStatus status) {
        // A later status for the same id overwrites the earlier one; ConcurrentHashMap rejects a
        // null id or status with a NullPointerException.
        statuses_.put(requestId, status);
    }

    /**
     * Not synchronized itself; it relies on the ConcurrentHashMap and returns null when the
     * publisher has no entry.
     */
    private RelayQueue getRelayQueue(final String publisherName) {
		String threadName = getThreadName(publisherName);
		PublisherDetails details = publishers_.get(threadName);
		if (details == null) return null;
		return details.queue;
    }

	private List<RelayQueue> getRelayQueues() {
		// A snapshot list, including queues of entries that have no thread yet.
		List<RelayQueue> queues = new ArrayList<RelayQueue>();
	    for (PublisherDetails details : publishers_.values()) {
			queues.add(details.queue);
		}
		return queues;
	}

	synchronized void addPublication(final IFMEPublication publication) {
		String publisher = publication.getPublisherName();
        RelayQueue queue = getRelayQueue(publisher);
        // Unlike submitPublicationStatus, a publisher with no entry silently drops the request.
        if (queue == null) return;
		queue.submit(publication, PublisherRequest.PublisherRequestType.ADD);
    }

    synchronized void removePublication(final IFMEPublication publication) {
		String publisher = publication.getPublisherName();
        RelayQueue queue = getRelayQueue(publisher);
        if (queue == null) return;
		queue.submit(publication, PublisherRequest.PublisherRequestType.REMOVE);
    }

    synchronized void submitConfiguration(final IFMEPublisherConfig config) {
		String publisherName = config.getPublisher().getName();
        RelayQueue relayQueue = getRelayQueue(publisherName);
        // Configs for publishers that never registered are dropped here; registerPublisher depends
        // on the entry existing before it calls this.
        if (relayQueue == null) return;
		relayQueue.submit(config);
    }

    synchronized void submitRelay(final IFMERelay relay) {
		String publisherName = relay.getPublisherName();
        RelayQueue relayQueue = getRelayQueue(publisherName);
        if (relayQueue == null) return;
		relayQueue.submit(relay);
    }

    synchronized void refreshEncryptionKey() {
        // Queued even for publishers not running, where it waits until the queue is read.
        for (RelayQueue queue : getRelayQueues()) {
			queue.submit(PublisherRequest.PublisherRequestType.REFRESH_ENCRYPTION_KEY);
		}
    }

	synchronized void refreshProxyConfig() throws FMEServerException {
		// An exception from the relay manager propagates before any configuration is submitted.
		Map<String, IFMEPublisherConfig> configs = relayMgr_.getAllPublisherConfigs();
        for (IFMEPublisherConfig config : configs.values()) {
			submitConfiguration(config);
		}
	}

    synchronized void disableAll() {
        for (RelayQueue queue : getRelayQueues()) {
			queue.submit(PublisherRequest.PublisherRequestType.DISABLE_ALL);
		}
    }

    synchronized void enableAll() {
		for (RelayQueue queue : getRelayQueues()) {
			queue.submit(PublisherRequest.PublisherRequestType.ENABLE_ALL);
		}
	}

	synchronized PublisherRequest getNextRequest(String publisherName, boolean started) {
        RelayQueue relayQueue = getRelayQueue(publisherName);
        // Returns null when the publisher has no entry.
        if (relayQueue == null) return null;
		if (started) {
	        return relayQueue.getNextRequest();
		} else {
			// if not yet started, only give out the startup request
	        return relayQueue.getStartupRequest();
		}
    }

    /**
     * @param publisher name
     * @invariant Publisher must exist before startProcess can be successful.
     */
    private void startPublisher(String publisher) throws FMEServerException {
        // The session is closed when the block ends, whether or not the start succeeds.
        try (IFMEServerNodeSession session = getNodeSession())
		{
			String processName = publisherProcessName(publisher);
			if (!session.processConfigExists(processName)) {
				throw new FMEServerException(resBundle_.getMessage(408210, new Object[]{publisher}));
			}
			session.startProcess(processName);
		} catch (FMEServerException e) {
			// Both a missing process config and any session failure are rewrapped with 408213;
			// only the localized message of the original is carried over.
			throw new FMEServerException(resBundle_.getMessage(408213,new Object[]{e.getLocalizedMessage()}));
		}
	}

    /**
     * Mirrors startPublisher but stops the process and rewraps failures with 407077; it is not
     * synchronized.
     */
    void stopPublisher(String publisher) throws FMEServerException {
        try (IFMEServerNodeSession session = getNodeSession())
		{
			String processName = publisherProcessName(publisher);
			if (!session.processConfigExists(processName)) {
				throw new FMEServerException(resBundle_.getMessage(408210, new Object[]{publisher}));
			}
			session.stopProcess(processName);
		} catch (FMEServerException e) {
			throw new FMEServerException(resBundle_.getMessage(407077,new Object[]{e.getLocalizedMessage()}));
		}
	}

    private IFMEServerNodeSession getNodeSession() throws FMEServerException {
        // The resource path and locale travel with the request, and the same map is given to
        // checkOut together with the connection info.
        Map<String,String> config = new HashMap<String,String>();
        config.put("RESOURCE_PATHS", resBundle_.getFileResourcePath());
        config.put("CLIENT_LOCALE", resBundle_.getLocale().toString());
        IFMEServerConnectionInfo info = FMEServerInternalSessionManager.getInternalInfo(serverHostname_,
                processMonitorPort_,
                securityCluster_,
                config );

        return (IFMEServerNodeSession) nodeSessions_.checkOut(info, config);
    }

    /**
     * The name is not lowercased, so "Email" gives "Publisher_Email", unlike the map key.
     */
    private static String publisherProcessName(String protocol) {
        return "Publisher_" + protocol;
    }
}
