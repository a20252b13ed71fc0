package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.distributed.FMEServerNodeSession;
import COM.elrolix.fmeserver.api.management.distributed.IFMEServerNodeSession;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.publisher.FMEPublisherStatus;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.PortPool;
import COM.elrolix.utility.i18n.IFMEResourceBundle;
import COM.elrolix.utility.string.StringUtil;

import java.nio.channels.ServerSocketChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages Publisher instances dynamically. Publisher instances reside in their
 * own threads.
 * 
 */
public class PublisherManager
    implements IFMEServerInternalConstants,
               IFMEServerAPIConstants,
               IUtilityConstants,
               IFMEServerMessageConstants,
               IFMEInternalSecurityConstants
{

    /**
     * Relay manager that supplies the stored publisher configurations when init runs.
     */
    private IRelayManager      relayMgr_;
    private MessageLogger      msgLogger_;
    private IFMEResourceBundle resBundle_;

    /**
     * This class contains all relevant information for a publisher.  This
     * information is indexed in the publishers_ field.
     */
    private class PublisherDetails
    {
        Thread thread = null;
        Publisher publisher = null;
        RelayQueue queue = null;
    }

    private PortPool               publisherPortPool_       = new PortPool();
    /**
     * Keyed by getThreadName(publisher name), so the keys are lower-cased and one entry exists per
     * name regardless of case.
     */
    private Map<String, PublisherDetails> publishers_;
    private int                    maxPendingConnectRequests_;
    private int                    maxPendingRelays_;
    private int                    maxPublisherAcceptAttempts_;
    /**
     * Read buffer size given to every Publisher created by registerPublisher.
     */
    private static final int       channelReadBufferSize_   = 8192;
    /**
     * Keyed by the publisher name exactly as given, unlike publishers_, so lookups here are
     * case-sensitive.
     */
    private Map<String, IFMEPublisherConfig>  configsByPublisherName_;
    private String                 serverHostname_ = null;
    private String                 securityCluster_;
    private int                    processMonitorPort_;
    
    /**
     * Constructor of PublisherManager.
     * 
     * @param                     relayMgr A reference to the Relay Manager.
     * @param resourceBundle      A reference to the resource bundle object used by this PublisherManager.
     * @param msgLogger           A reference to the message logger object used by this PublisherManager.
     */
    public PublisherManager(IRelayManager relayMgr, IFMEResourceBundle resourceBundle, MessageLogger msgLogger)
    {
        relayMgr_ = relayMgr;
        resBundle_ = resourceBundle;
        msgLogger_ = msgLogger;
    }
    

    /**
     * Initializes the maximum pending connect requests property and the list of FME Server ports for relaying to Publisher FDSocket connections
     * 
     * @param                     initParams Properties for initializing the publisher manager.
     * @return                    true if the initialization succeeded, false otherwise.
     */
    public boolean init(Properties initParams)
    {
        try
        {
            // Loaded before anything else. If it throws, init returns false with publishers_ still
            // unset, so no other method may be called after a failed init.
            configsByPublisherName_ = relayMgr_.getAllPublisherConfigs();
            
            // get the configuration parameters from the init properties
            maxPendingConnectRequests_ = getIntegerConfigParamValue(initParams, "MAX_PENDING_CONNECT_REQUESTS");
            // Also becomes the size limit of every RelayQueue created in registerPublisher.
            maxPendingRelays_ = getIntegerConfigParamValue(initParams, "RELAYER_MAX_PENDING_RELAYS");
            maxPublisherAcceptAttempts_ = getIntegerConfigParamValue(initParams, "RELAYER_MAX_PUBLISHER_ACCEPT_ATTEMPTS");
        }
        catch (FMEServerException e)
        {
            return false;
        }
        
        // Takes the same monitor as the synchronized methods, so they see the finished map and
        // port pool.
        synchronized (this)
        {
            // A concurrent map because testPublication iterates it without holding the monitor.
            publishers_ = new ConcurrentHashMap<String, PublisherDetails>();

            // get the port pool
            try
            {
                String propertyString = initParams.getProperty("FME_SERVER_PORT_POOL");

                // default to 0 if not set
                if(propertyString == null)
                {
                    msgLogger_.warn(407029, new Object[]{"FME_SERVER_PORT_POOL", "0"});
                    // An unset pool falls back to the spec "0", with a warning.
                    publisherPortPool_.init("0");
                }
                else
                {
                    publisherPortPool_.init(propertyString);
                }

            }
            catch (Exception ex)
            {
                // Any failure to parse the configured spec is logged, and the pool falls back to
                // "0".
                msgLogger_.warn(-1, new Object[] { ex.toString() });
                msgLogger_.warn(407030, new Object[]
                {
                    "FME_SERVER_PORT_POOL", "0"
                });
                publisherPortPool_.init("0");
            }
        }

        logInitParamValues();
        
        securityCluster_ = initParams.getProperty("SECURITY_FME_SERVER_CLUSTER");
        // A missing cluster fails init even though the map and port pool are already set up.
        if(securityCluster_ == null)
            return false;
        serverHostname_ = initParams.getProperty("FME_SERVER_HOST_NAME", "localhost");
        // A missing or non-numeric NODE_CORE_ADMIN_PORT makes init return false.
        try
        {
            processMonitorPort_ = Integer.valueOf(initParams.getProperty("NODE_CORE_ADMIN_PORT"));
        }
        catch (NumberFormatException e)
        {
            return false;
        }
        return true;
    }
    

    /**
     * Gets the value of a given integer configuration parameter given its name. 
     * If the value is invalid or unretrievable, an exception is thrown.
     * 
     * @param          props The properties object containing the configuration parameters.
     * @param          paramName The name of the configuration parameter to get.
     */
    private int getIntegerConfigParamValue(Properties props, String paramName) throws FMEServerException
    {
        String paramValueString = props.getProperty(paramName);
        
        // can't proceed if value not found
        if (paramValueString == null)
        {
            // Logged here so the caller only has to return false.
            msgLogger_.error(407025, new Object[]{paramName});
            throw new FMEServerException("not found");
        }
        
        try
        {
            // No range check: negative values are accepted. Surrounding whitespace is rejected, so
            // " 5" fails.
            return Integer.parseInt(paramValueString);
        }
        catch (NumberFormatException e)
        {
            msgLogger_.error(407026, new Object[]{paramName, paramValueString});
            throw new FMEServerException(e);
        }
    }


    /**
     * Log the values that were read from the properties file.
     */
    private void logInitParamValues()
    {
        msgLogger_.inform(0, new Object[] {});
        msgLogger_.inform(407001, new Object[] {});
        msgLogger_.inform(0, new Object[] {});
        // The names are padded to one width so the logged values line up in a column.
        msgLogger_.inform(2, new Object[] {"MAX_PENDING_CONNECT_REQUESTS               ", maxPendingConnectRequests_});
        msgLogger_.inform(2, new Object[] {"RELAYER_MAX_PENDING_RELAYS                 ", maxPendingRelays_});
        msgLogger_.inform(2, new Object[] {"RELAYER_MAX_PUBLISHER_ACCEPT_ATTEMPTS      ", maxPublisherAcceptAttempts_});
        msgLogger_.inform(0, new Object[] {});
        msgLogger_.inform(401811, new Object[] {});
        msgLogger_.inform(0, new Object[] {});
    }
 
 
    private static String getThreadName(String publisherName)
    {
        // A null name maps to the key "publisher-thread-". Lower-casing uses the default locale
        // and makes "MyPub" and "mypub" share one entry.
        String name = (publisherName == null) ? "" : publisherName.toLowerCase();
        return "publisher-thread-" + name;
    }
    
    
    /**
     * This method retrieves the publisher port pool.
     * 
     * @return                    The publisher port pool.
     */
    public synchronized PortPool getPortPool()
    {
        return publisherPortPool_;
    }
    
    
    /**
     * Registers a publisher client connecting on the given channel and starts a thread for it.
     * A thread already running for the same publisher is interrupted and replaced.
     * @param sscRegistrationChannel The publisher client receiving endpoint
     */
    public synchronized boolean registerPublisher(ServerSocketChannel sscRegistrationChannel)
    {
        // Every call builds a new Publisher. It is kept only if its client registers.
        Publisher publisher = new Publisher(channelReadBufferSize_);
        publisher.init(msgLogger_, this, maxPendingConnectRequests_, maxPublisherAcceptAttempts_);
        boolean registered = publisher.registerPublisherClient(sscRegistrationChannel);
        if(registered)
        {
            // publishers are indexed by a thread name derived from their publisher name
            String publisherName = publisher.getName();
            String threadName = getThreadName(publisherName);
            // An existing entry is reused, so its RelayQueue and any pending requests survive a
            // re-registration.
            PublisherDetails details = publishers_.get(threadName);
            if (details == null)
            {
                details = new PublisherDetails();
                publishers_.put(threadName, details);
            }

            // The old thread is only interrupted, not joined, so it may still run briefly
            // alongside the new one.
            if (details.thread != null)
            {
                // if this thread is already running, stop it.
                details.thread.interrupt();
                msgLogger_.inform(407028, new Object[] {
                        threadName });
            }

            // ensure only one thread modifies publisher details at a time.
            synchronized (this)
            {
                details.thread = new Thread(publisher, threadName);
                // The queue is created once per name and never replaced.
                if (details.queue == null)
                    details.queue = new RelayQueue(maxPendingRelays_);
                details.publisher = publisher;
                // Started only after every field is set, so the new thread sees a complete entry.
                details.thread.start();
            }
            msgLogger_.inform(407027, new Object[] {
                threadName});
        }
        // Returns whether the client registered.
        return registered;
    }


    /**
     * Wake up all the publishers
     */
    public synchronized void wakeupAllPublishers()
    {
        // Holds the monitor, so no entry is half-filled while registerPublisher runs.
        for (Iterator<PublisherDetails> it = publishers_.values().iterator(); it.hasNext();)
        {
            PublisherDetails details = it.next();
            Publisher publisher = details.publisher;
            publisher.abortWait();
        }
    }
    
    
    /**
     * This method asks the matching publisher to test the given publication.
     * 
     * @param                  publication The publication object describing the publication to test.
     * @return                 The test result, or an error status if no matching publisher is registered.
     */
    public FMEPublisherStatus testPublication(IFMEPublication publication)
    {
        // Runs without the monitor and relies on the concurrent map's iteration.
        for (Iterator<PublisherDetails> it = publishers_.values().iterator(); it.hasNext();)
        {
            PublisherDetails details = it.next();
            Publisher publisher = details.publisher;
            
            // Case-insensitive match. With several matches, the first one iterated wins.
            if (publisher != null && publisher.getName().equalsIgnoreCase(publication.getPublisherName()))
            {
                return publisher.onTest(publication);
            }
        }
        
        return new FMEPublisherStatus(FMEPublisherStatus.Status.ERROR, "Could not find publisher.");
    }
    
    
    /**
     * This method retrieves the request queue of the specified publisher.
     * @param publisherName The name of the publisher for which to find the request queue.  This name is used to index the publishers_ object.
     * @return The RelayQueue object associated with the requested publisher.
     */
    private RelayQueue getRelayQueue(String publisherName)
    {
        // be safe, check for null
        if (publisherName == null)
            return null;

        // All callers hold the monitor. A name with no registered publisher gives null.
        String threadName = getThreadName(publisherName);
        PublisherDetails details = publishers_.get(threadName);
        // make sure details are valid
        if (details == null)
            return null;

        return details.queue;
    }

    
    /**
     * This method will set a new publisher configuration
     * @param config The publisher configuration object describing the configuration details
     */
    public synchronized void submitConfiguration(IFMEPublisherConfig config)
    {
        String publisherName = config.getPublisher().getName();
        RelayQueue relayQueue = getRelayQueue(publisherName);
        // For an unregistered publisher nothing is queued; the configuration is only stored below.
        if (relayQueue != null)
        {
            try
            {
                // A failure to queue is ignored; the stored copy below still takes effect.
                relayQueue.submit(config);
            }
            catch (FMEServerException e)
            {
                // ignored
            }
        }
        // Stored whether or not it was queued, so a later STARTUP request returns it.
        setPublisherConfig(publisherName, config);
    }
    
    
    /**
     * This method inserts a new relay object into the proper publisher's Relay Queue.
     * Accepts all requests up to the maximum pending relays value.
     * FIFO: if the queue received a relay but the relay queue is full, remove the oldest relay on the queue and
     * add the new one.
     * @param relay The relay to insert into the Relay Queue of its specified publisher
     */
    public synchronized void submitRelay(IFMERelay relay)
    {
        String publisherName = relay.getPublisherName();
        RelayQueue relayQueue = getRelayQueue(publisherName);
        if (relayQueue != null)
        {
            try
            {
                // Relays for an unregistered publisher are dropped without notice.
                relayQueue.submit(relay);
            }
            catch (FMEServerException e)
            {
                // ignored
            }
        }
    }

    
    /**
     * This method returns the next request for a given publisher.  If the publisher has started, it returns
     * the next request from its queue: the latest pending configuration if there is one, otherwise the
     * oldest pending relay.  If the publisher has just started up, it returns a STARTUP request with the
     * stored configuration of that publisher; if there is none, pending configurations are cleared.
     * If there is nothing to return (or the queue doesn't exist), it returns null. 
     * 
     * @param publisherName The name of the publisher object
     * @param started If true, the publisher has submitted a get request to retrieve the first geometry relay.  If false, the publisher has simply started up.
     * @return The PublisherRequest object describing the next action for the publisher.
     */
    public synchronized PublisherRequest getNextRequest(String publisherName, boolean started)
    {
        if (started)
        {
            RelayQueue relayQueue = getRelayQueue(publisherName);
            if (relayQueue != null)
            {
                try
                {
                    // Any pending configuration is returned before relays.
                    return relayQueue.getNextRequest();
                }
                catch (FMEServerException e)
                {
                    // fall through and return null
                }
            }
            return null;
        }
        else if (publisherName != null)
        {
            // Exact-case lookup. A publisher whose name differs in case from the stored key gets
            // no STARTUP request.
            IFMEPublisherConfig publisherConfig = configsByPublisherName_.get(publisherName);
            if (publisherConfig != null)
            {
                // Queued configurations are left in place on this path.
                return new PublisherRequest(publisherConfig, PublisherRequest.PublisherRequestType.STARTUP);
            }
        }

        // when publisher just started, clear any old stale requests
        RelayQueue relayQueue = getRelayQueue(publisherName);
        if (relayQueue != null)
        {
            // Only configurations are cleared. Queued relays stay and are delivered after start.
            relayQueue.clear();
        }

        return null;
     }
    
    
    /**
     * This method will set a new publisher configuration
     * @param config The publisher configuration object describing the configuration details
     */
    private synchronized void setPublisherConfig(String publisherName, IFMEPublisherConfig config)
    {
        configsByPublisherName_.put(publisherName, config);
    }
    
    
    /**
     * Removes a publisher configuration.
     *
     * @param {String} publisherName Name of publisher to delete.
     */
    public synchronized void removePublisherConfig(String publisherName)
    {
        // The publisher's thread and queue are left as they are.
        configsByPublisherName_.remove(publisherName);
    }


    /**
     * Force all publisher processes to start.
     *
     * @throws  FMEServerException if there is an exception that prevents publishers from starting.
     */
    public void startSubscribers() throws FMEServerException 
    {
        // Errors are collected so one failing process does not stop the others from starting.
        List<String> errors = new ArrayList<String> ();
        // A new node session is opened for each call and disconnected before any errors are
        // reported.
        IFMEServerNodeSession session = getNodeSession();
        for (String protocol : configsByPublisherName_.keySet()) {
            try {
               // Every stored configuration name is treated as a protocol for naming the process.
               String processName = publisherProcessName(protocol);
               if (session.processConfigExists(processName) == true) {
                   session.startProcess(processName);
               } 
               else {
                    errors.add(resBundle_.getMessage(408210, 
                                                     new Object[]{protocol}));
               }
            }
            catch (FMEServerException fse) {
                errors.add(resBundle_.getMessage(408211, 
                                                 new Object[]{protocol, fse.getLocalizedMessage()}));
            }
        }
        session.disconnect();
        if (errors.size() > 0) {
            // A single exception lists every failure, joined with ", ".
            throw new FMEServerException(resBundle_.getMessage(408213, 
                                                               new Object[]{StringUtil.join(", ", errors)}));
        }
    }


    /**
     * Force all publisher processes to stop.
     *
     * @throws  FMEServerException if there is an exception that prevents publishers from stopping.
     */
    public void stopSubscribers() throws FMEServerException 
    {
        // As in startSubscribers, each failure is recorded and the loop continues.
        List<String> errors = new ArrayList<String> ();
        IFMEServerNodeSession session = getNodeSession();
        for (String protocol : configsByPublisherName_.keySet()) {
            try {
               String processName = publisherProcessName(protocol);
               if (session.processConfigExists(processName) == true) {
                   session.stopProcess(processName);
               } 
               else {
                    errors.add(resBundle_.getMessage(407075, 
                                                     new Object[]{protocol}));
               }
            }
            catch (FMEServerException fse) {
                errors.add(resBundle_.getMessage(407076, 
                                                 new Object[]{protocol, fse.getLocalizedMessage()}));
            }
        }
        session.disconnect();
        if (errors.size() > 0) {
            // A single exception lists every failure, joined with ", ".
            throw new FMEServerException(resBundle_.getMessage(407077, 
                                                               new Object[]{StringUtil.join(", ", errors)}));
        }
    }
    
    
    private IFMEServerNodeSession getNodeSession() throws FMEServerException
    {
        IFMEServerNodeSession session = new FMEServerNodeSession();
        Map<String,String> config = new HashMap<String,String>();
        // The session gets the same resource path and locale as this manager, so its messages are
        // localized the same way.
        config.put("RESOURCE_PATHS", resBundle_.getFileResourcePath());
        config.put("CLIENT_LOCALE", resBundle_.getLocale().toString() );
        // Host, port and cluster come from init, which must have succeeded first.
        IFMEServerConnectionInfo info = FMEServerInternalSessionManager.getInternalInfo(serverHostname_, 
                                                                                        processMonitorPort_, 
                                                                                        securityCluster_, 
                                                                                        config);
        session.init(info, config);
        return session;
    }


    private String publisherProcessName(String protocol) {
        // The name keeps its case, e.g. "abc" gives "Publisher_abc", unlike the lower-cased thread
        // names.
        return "Publisher_" + protocol;
    }
    
}
