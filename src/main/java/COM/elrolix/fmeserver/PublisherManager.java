/*
 * Manages publisher threads and the per-publisher request queues that feed them. init must run
 * first: it reads the queue and accept limits, the port pool, the node-session pool, the cluster
 * name and the admin port. registerPublisher accepts a publisher's registration connection,
 * creates or reuses its PublisherDetails entry, queues its configuration and then starts a thread
 * running it. The other methods post requests (configurations, relays, publication add/remove and
 * status, enable/disable, shutdown) into those queues and call abortWait on live publishers.
 * getNextRequest hands requests back out. When a publisher has no live thread, its process is
 * started through a pooled node session.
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

import java.io.IOException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements the constant interfaces so the message keys (kRes...) can be used without
 * qualification.
 */
public class PublisherManager
        implements
        IFMEServerInternalConstants,
        IFMEServerAPIConstants,
        IUtilityConstants,
        IFMEServerMessageConstants,
        IFMEInternalSecurityConstants
{
    /**
     * Supplies publisher configurations, leader status, proxy configuration and the publisher
     * list.
     */
    private IRelayManager     relayMgr_;

    private MessageLogger     msgLogger_;

    private IFMEResourceBundle resBundle_;

    /**
     * An entry can hold only a queue, with thread and publisher still null, when
     * submitPublicationStatus creates it before the publisher has registered.
     */
    private static class PublisherDetails
    {
        Thread    thread    = null;
        Publisher publisher = null;
        RelayQueue queue    = null;
    }

    /**
     * Keyed by getThreadName(publisherName), not the raw name, so names that differ only in case
     * share one entry. It is concurrent because submitPublicationStatus and getRelayQueue read it
     * without holding this object's lock.
     */
    private Map<String, PublisherDetails> publishers_     = new ConcurrentHashMap<String, PublisherDetails>();


    /**
     * Set up by init from FME_SERVER_PORT_POOL, and handed out only through the synchronized
     * getPortPool.
     */
    private PortPool   publisherPortPool_    = new PortPool();


    private int maxPendingConnectRequests_;  // backlog to pass to SSC accept() (aka listen in C)
    private int maxPendingRelays_;           // max queue size
    private int maxPublisherAcceptAttempts_; // number of accept() calls before giving up
    /**
     * Passed to every Publisher created in registerPublisher.
     */
    private static final int channelReadBufferSize_ = 8192;

    private String      serverHostname_          = null;
    private String      securityCluster_;
    private int         processMonitorPort_;
    private FMEServerNodeSessionConnectionPool nodeSessions_;

    /**
     * Publication statuses keyed by request id, filled by updatePublicationStatus and drained by
     * getPublicationStatus.
     */
    private Map<String, IFMEPublicationStatus> statuses_ = new ConcurrentHashMap<String, IFMEPublicationStatus>();


    PublisherManager(IRelayManager relayMgr, IFMEResourceBundle resourceBundle, MessageLogger msgLogger)
    {
        relayMgr_ = relayMgr;
        resBundle_ = resourceBundle;
        msgLogger_ = msgLogger;
    }

    /**
     * Returns false if any of the four integer parameters is missing or not numeric, if
     * SECURITY_FME_SERVER_CLUSTER is missing, or if NODE_CORE_ADMIN_PORT is bad. Fields already
     * assigned before that point keep their values. A bad port pool does not fail init; it falls
     * back to "0".
     */
    public boolean init(Properties initParams)
    {
        long connectionExpiryInSeconds;
        try {
            maxPendingConnectRequests_  = getIntegerConfigParamValue(initParams, "MAX_PENDING_CONNECT_REQUESTS");
            maxPendingRelays_           = getIntegerConfigParamValue(initParams, "RELAYER_MAX_PENDING_RELAYS");
            maxPublisherAcceptAttempts_ = getIntegerConfigParamValue(initParams, "RELAYER_MAX_PUBLISHER_ACCEPT_ATTEMPTS");
            // Parsed as an int by the shared helper, then widened to long for the connection pool.
            connectionExpiryInSeconds   = getIntegerConfigParamValue(initParams, "CONNECTIONPOOL_EXPIRY");
        } catch (FMEServerException e) {
            return false;
        }

        // Done under this object's lock because getPortPool is synchronized, so a caller of
        // getPortPool does not see the pool part-way through init.
        synchronized(this) {
            try
            {
                String propertyString = initParams.getProperty("FME_SERVER_PORT_POOL");
                if (propertyString == null)
                {
                    // A missing pool is logged as a warning and treated as "0".
                    msgLogger_.warn(kResSubscriberConfigParamMissingUsingDefault, new Object[]{"FME_SERVER_PORT_POOL", "0"});
                    publisherPortPool_.init("0");
                }
                else
                {
                    publisherPortPool_.init(propertyString);
                }
            }
            catch (Exception ex)
            {
                // Any exception from parsing the configured pool string is logged, and the pool
                // falls back to "0".
                msgLogger_.warn(-1, new Object[]{ex.toString()});
                msgLogger_.warn(kResSubscriberConfigBadConfigParamPortPoolString, new Object[]{"FME_SERVER_PORT_POOL", "0"});
                publisherPortPool_.init("0");
            }

            nodeSessions_ = new FMEServerNodeSessionConnectionPool(connectionExpiryInSeconds, msgLogger_);
        }

        // Logs only the three queue and accept limits, not the expiry, host or port.
        logInitParamValues();

        securityCluster_ = initParams.getProperty("SECURITY_FME_SERVER_CLUSTER");
        if (securityCluster_ == null)
        {
            return false;
        }
        // Falls back to "localhost" when the host name is absent.
        serverHostname_ = initParams.getProperty("FME_SERVER_HOST_NAME", "localhost");
        // A missing or non-numeric NODE_CORE_ADMIN_PORT makes init return false.
        try
        {
            processMonitorPort_ = Integer.parseInt(initParams.getProperty("NODE_CORE_ADMIN_PORT"));
        }
        catch (NumberFormatException e)
        {
            return false;
        }

        return true;
    }

    /**
     * Looks up paramName and parses it as a decimal int. For example, "12" returns 12. A missing
     * value, or one like "12a", is logged with the parameter name and raised as
     * FMEServerException, which init turns into a false return.
     */
    private int getIntegerConfigParamValue(Properties props, String paramName) throws FMEServerException 
    {
        String paramValueString;
        int paramValue;

        paramValueString = props.getProperty(paramName);
        if(paramValueString == null) {
            msgLogger_.error(kResSubscriberConfigParamMissing, new Object[]{paramName});
            throw new FMEServerException("not found");
        }
        try {
            paramValue = Integer.parseInt(paramValueString);
        } catch (NumberFormatException e) {
            msgLogger_.error(kResSubscriberConfigParamNumericValue, new Object[]{paramName, paramValueString});
            throw new FMEServerException(e);
        }
        return paramValue;
    }

    private void logInitParamValues()
    {
        msgLogger_.inform(kResLogConfigBlankLine, new Object[]{});
        msgLogger_.inform(kResConfigSubscriberParamsHeader, new Object[]{});
        msgLogger_.inform(kResLogConfigBlankLine, new Object[]{});
        msgLogger_.inform(kResLogConfigNameValuePair, new Object[]{"MAX_PENDING_CONNECT_REQUESTS               ", maxPendingConnectRequests_});
        msgLogger_.inform(kResLogConfigNameValuePair, new Object[]{"RELAYER_MAX_PENDING_RELAYS                 ", maxPendingRelays_});
        msgLogger_.inform(kResLogConfigNameValuePair, new Object[]{"RELAYER_MAX_PUBLISHER_ACCEPT_ATTEMPTS      ", maxPublisherAcceptAttempts_});
        msgLogger_.inform(kResLogConfigBlankLine, new Object[]{});
        msgLogger_.inform(kResConfigInitParamsFooter, new Object[]{});
        msgLogger_.inform(kResLogConfigBlankLine, new Object[]{});
    }

    /**
     * Enforces the Threading policy, which is
     * A thread is started for each Publisher.
     *
     * @param publisherName
     *            The name of the publisher. May be <code>null</code>.
     * @return The name of the publisher thread.
     */
    private static String getThreadName(final String publisherName)
    {
        // Lowercasing makes "Ftp" and "ftp" map to the same key, "publisher-thread-ftp". A null
        // name maps to "publisher-thread-".
        final String name = (publisherName == null) ? "" : publisherName.toLowerCase();
        return "publisher-thread-" + name; //$NON-NLS-1$
    }

    synchronized PortPool getPortPool()
    {
        return publisherPortPool_;
    }

    /**
     * Nothing is recorded or started if accept throws, accept returns null (as a non-blocking
     * channel does with no pending connection), or registerClient rejects the connection. The name
     * used for the queue and thread comes from the publisher after registerClient has run.
     */
    synchronized void registerPublisher(ServerSocketChannel sscRegistrationChannel)
    {
        Publisher publisher = new Publisher();
        publisher.init(msgLogger_, 
                       this, 
                       maxPendingConnectRequests_, 
                       maxPublisherAcceptAttempts_, 
                       channelReadBufferSize_);
        
        
        // The relayer hands over its listening channel: accept the publisher's registration connection on it.
        SocketChannel regCh = null;
        try {
            regCh = sscRegistrationChannel.accept();
        } catch (IOException e) {
            msgLogger_.logStackTrace(e);
        }
        if ( regCh != null && publisher.registerClient(regCh))
        {
            // add a control queue for the new Publisher
            String publisherName = publisher.getName();
            String threadName = getThreadName(publisherName);
            // Reusing an existing entry keeps any requests already queued for this publisher, such
            // as status requests posted before it registered.
            PublisherDetails details = publishers_.get(threadName);

            if (details == null) {
                details = new PublisherDetails();
                details.queue = new RelayQueue(maxPendingRelays_);
                publishers_.put(threadName, details);
            }

            // send configuration out to new publisher
            try {
                final boolean isLeader = relayMgr_.isLeader();
                IFMEPublisherConfig config = relayMgr_.getPublisherConfig(publisherName);
                // A node that is not the leader sends the publisher a configuration rebuilt from
                // the same publisher, an empty list and the relay manager's proxy configuration,
                // and logs the publisher-shutdown message.
                if (!isLeader)
                {
                    config = new FMEPublisherConfig(config.getPublisher(), new ArrayList<>(), relayMgr_.getProxyConfig());
                    msgLogger_.inform(kResPublisherShutdown, new Object[]{config.getPublisher().getName()});
                }

                // The configuration is queued before the thread starts, so it is waiting when the
                // publisher first reads its queue. If the lookup fails, the error is logged and the
                // publisher starts without it.
                submitConfiguration(config);
            } catch (FMEServerException e) {
                msgLogger_.error(e.getLocalizedMessage());
                msgLogger_.logStackTrace(e);
            }

            // Adjust the Publisher's thread
            if (details.thread != null)
            {
                details.thread.interrupt();
                msgLogger_.inform(kResStoppedOldThread, new Object[]{threadName});
            }

            // Create a thread to manage the Publisher
            synchronized (this) {
                details.thread = new Thread(publisher, threadName);
                details.publisher = publisher;
                details.thread.start();
            }

            msgLogger_.inform(kResSubscriberThreadStarted, new Object[]{threadName});

        }
    }

    /**
     * Wake up a publisher to process requests that have been posted to its queue.  If the
     * publisher is alive, its wait is aborted.  Otherwise the publisher is started.
     * @param publisher - the name of the publisher.
     */
    synchronized void wakeup(final String publisher) throws FMEServerException
    {
        final String threadName = getThreadName(publisher);
        final PublisherDetails details = publishers_.get(threadName);

        if ( details != null && details.thread  != null)
        {
            if ( details.thread.isAlive() )
            {
                details.publisher.abortWait();
            }
            else
            {
                details.queue.submit(relayMgr_.getPublisherConfig(publisher));
                startPublisher(publisher);
            }
        }
        else
        {
            startPublisher(publisher);
        }
    }

    /**
     * Wakeup all publishers that are alive.  
     */
    synchronized void wakeupAlivePublishers()
    {
        // Entries created only for queueing have no thread and are skipped, as are dead threads.
        for (final PublisherDetails details : publishers_.values())
        {
            final Publisher publisher = details.publisher;

            if ( details.thread == null || ! details.thread.isAlive() )
            {
                continue;
            }

            publisher.abortWait();
        }
    }

    synchronized void startAllPublishers()
    {
        try
        {
            // An exception from wakeup is logged and the loop moves on to the next publisher.
            // Any other exception is logged, not thrown.
            for ( final IFMEPublisher publisher : relayMgr_.getPublishers(0, relayMgr_.getNumPublishers()) )
            {
                try
                {
                    wakeup(publisher.getName());
                }
                catch (FMEServerException e)
                {
                    msgLogger_.error(e.getLocalizedMessage());
                    msgLogger_.logStackTrace(e);
                }
            }
        }
        catch (FMEServerException e)
        {
            msgLogger_.error(e.getLocalizedMessage());
            msgLogger_.logStackTrace(e);
        }
    }

    /**
     * Ask all alive publishers to shut down.
     */
     synchronized void stopAllPublishers()
    {
        // SHUTDOWN is queued before abortWait, so the woken publisher finds the request when it
        // next reads its queue. Publishers without a live thread receive nothing.
        for (final PublisherDetails details : publishers_.values())
        {
            final Publisher publisher = details.publisher;

            if ( details.thread == null || !details.thread.isAlive() )
            {
                continue;
            }

            details.queue.submit(PublisherRequest.PublisherRequestType.SHUTDOWN);

            publisher.abortWait();
        }
    }

    /**
     * Not synchronized as a whole. The lookup is lock-free, and only creating a missing entry
     * takes the lock, re-checking so that two callers do not both create queues. The returned
     * string comes from the queue's submitPublicationStatus.
     */
    String submitPublicationStatus(final IFMEPublication publication, PublisherRequest.PublisherRequestType type) throws FMEServerException
    {
        final String publisher = publication.getPublisherName();
        RelayQueue queue = getRelayQueue(publisher);

        if (queue == null)
        {
            final String threadName = getThreadName(publisher);
            synchronized (this) {
                PublisherDetails details = publishers_.get(threadName);
                if (details == null) {
                    details = new PublisherDetails();
                    details.queue = new RelayQueue(maxPendingRelays_);
                    publishers_.put(threadName, details);
                }
            }
            queue = getRelayQueue(publisher);
            if (queue == null)
            {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResPublisherNotExist, new Object[]{publisher}));
            }
        }
        
        return queue.submitPublicationStatus(publication, type);
    }
    
    /**
     * Removing on read means each status can be fetched once; the result is null if none has been
     * stored under that id.
     */
    IFMEPublicationStatus getPublicationStatus(final String requestId)
    {
        return statuses_.remove(requestId);
    }
    
    void updatePublicationStatus(final String requestId, final IFMEPublicationStatus status)
    {
        statuses_.put(requestId, status);
    }

    /**
     * Returns null when no entry exists for the publisher's key. The submit methods below treat
     * that as a silent drop.
     */
    private RelayQueue getRelayQueue(final String publisherName)
    {
        final String threadName = getThreadName(publisherName);
        final PublisherDetails details = publishers_.get(threadName);
        if (details == null)
        {
            return null;
        }

        return details.queue;
    }


    /**
     * Copies the queues into a new list, so callers iterate a snapshot rather than the live map.
     */
    private List<RelayQueue> getRelayQueues()
    {
        List<RelayQueue> queues = new ArrayList<RelayQueue>();
        for (final PublisherDetails details : publishers_.values())
        {
            queues.add(details.queue);
        }

        return queues;
    }

    /**
     * A publication whose publisher has no entry yet is ignored rather than queued.
     */
    synchronized void addPublication(final IFMEPublication publication)
    {
        final String publisher = publication.getPublisherName();
        RelayQueue queue = getRelayQueue(publisher);

        if (queue == null)
        {
            return;
        }
        
        queue.submit(publication, PublisherRequest.PublisherRequestType.ADD);
    }

    /**
     * Same as addPublication but queues a REMOVE, likewise dropped for an unknown publisher.
     */
    synchronized void removePublication(final IFMEPublication publication)
    {
        final String publisher = publication.getPublisherName();
        RelayQueue queue = getRelayQueue(publisher);

        if (queue == null)
        {
            return;
        }

        queue.submit(publication, PublisherRequest.PublisherRequestType.REMOVE);
    }

    /**
     * The target queue is found from the publisher named inside the configuration. Before
     * registerPublisher or submitPublicationStatus has created the entry, the configuration is
     * discarded.
     */
    synchronized void submitConfiguration(IFMEPublisherConfig config)
    {
        final String publisherName = config.getPublisher().getName();
        RelayQueue relayQueue = getRelayQueue(publisherName);
        
        if (relayQueue == null)
        {
            return;
        }

        relayQueue.submit(config);
    }

    /**
     * Relays for a publisher with no entry are discarded.
     */
    synchronized void submitRelay(final IFMERelay relay)
    {
        final String publisherName = relay.getPublisherName();
        RelayQueue relayQueue = getRelayQueue(publisherName);
        
        if (relayQueue == null)
        {
            return;
        }

        relayQueue.submit(relay);
    }

    /**
     * After pulling the latest configuration from FME Server, update all publishers.
     */
    synchronized void refreshProxyConfig() throws FMEServerException
    {
        // Configurations for publishers that have no entry are dropped inside submitConfiguration.
        // Only known publishers are updated.
        final Map<String, IFMEPublisherConfig> configs = relayMgr_.getAllPublisherConfigs();
        for (final IFMEPublisherConfig config : configs.values())
        {
            submitConfiguration(config);
        }
    }

    /**
     * Disable publishers.
     */
    synchronized void disableAll()
    {
        // DISABLE_ALL goes to every entry, including ones with no live thread. It is not followed
        // by abortWait.
        for (RelayQueue queue : getRelayQueues())
        {
            queue.submit(PublisherRequest.PublisherRequestType.DISABLE_ALL);
        }
    }

    /**
     * Enable publishers.
     */
    synchronized void enableAll()
    {
        for( RelayQueue queue : getRelayQueues())
        {
            queue.submit(PublisherRequest.PublisherRequestType.ENABLE_ALL);
        }
    }

    /**
     * The started flag picks the source: true takes the next general request, and false takes the
     * startup request. Null means the publisher has no entry.
     */
    synchronized PublisherRequest getNextRequest(final String publisherName, final boolean started)
    {
        final RelayQueue relayQueue = getRelayQueue(publisherName);

        if (relayQueue == null)
        {
            return null;
        }

        if (started)
        {
            return relayQueue.getNextRequest();
        }
        else
        {
            return relayQueue.getStartupRequest();
        }
    }

    /**
     * Process names are built with publisherProcessName, and the session is closed by
     * try-with-resources. Any FMEServerException, including the not-found case, is rethrown with
     * the start-failed message; only its localized text is carried over.
     */
    private void startPublisher(final String publisher) throws FMEServerException
    {
        try (final IFMEServerNodeSession session = getNodeSession()) {
            final String processName = publisherProcessName(publisher);
            if(!session.processConfigExists(processName)) {
                throw new FMEServerException(resBundle_.getMessage(kResPublisherProcessNotFoundPartial, new Object[]{publisher}));
            }
            session.startProcess(processName);
        } catch (FMEServerException e) {
            throw new FMEServerException(resBundle_.getMessage(kResPublisherProcessesStartFailed, new Object[]{e.getLocalizedMessage()}));
        }
    }

    /**
     * Same flow as startPublisher but stops the process and rethrows with the stop-failed message.
     */
    void stopPublisher(final String publisher) throws FMEServerException
    {
        try (final IFMEServerNodeSession session = getNodeSession()) {
            final String processName = publisherProcessName(publisher);
            if (!session.processConfigExists(processName)) {
                throw new FMEServerException(resBundle_.getMessage(kResPublisherProcessNotFoundPartial, new Object[]{publisher}));
            }
            session.stopProcess(processName);
        } catch (FMEServerException e) {
            throw new FMEServerException(resBundle_.getMessage(kResSubscriberProcessesStopFailed, new Object[]{e.getLocalizedMessage()}));
        }
    }

    /**
     * Requires init to have run, since it uses nodeSessions_, the host, the admin port and the
     * cluster. The session carries the resource path and client locale, and is checked out from
     * the pool for the built connection info. Callers close it to return it.
     */
    private IFMEServerNodeSession getNodeSession() throws FMEServerException
    {
        final Map<String, String> config = new HashMap<String, String>();
        config.put("RESOURCE_PATHS", resBundle_.getFileResourcePath());
        config.put("CLIENT_LOCALE", resBundle_.getLocale().toString());

        final IFMEServerConnectionInfo info = FMEServerInternalSessionManager.getInternalInfo(serverHostname_, processMonitorPort_, securityCluster_, config);
        return nodeSessions_.checkOut(info, config);
    }

    /**
     * Prefixes the name as given, without lowercasing, so "Ftp" gives "Publisher_Ftp" even though
     * its thread key is lowercase.
     */
    private static String publisherProcessName(final String protocol)
    {
        return "Publisher_" + protocol;
    }
}
