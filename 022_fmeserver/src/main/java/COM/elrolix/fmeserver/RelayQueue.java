package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.IUtilityConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * The RelayQueue class handles the queuing of PublisherRequest objects for an individual
 * Publisher.  This class ensures that only the "latest" configuration instruction
 * is sent the Publisher, and that no more than "maxQueueSize" number of pending relay
 * requests are sent to the Publisher.  If more than maxQueueSize number of relay requests
 * are sent to the Publisher, the oldest relay requests will be deleted until the queue
 * size returns to maxQueueSize.
 * 
 */
public class RelayQueue
    implements IUtilityConstants,
               IFMEServerInternalConstants
{
    /**
     * The same limit applies separately to configurations and relays. It must be at least 1 (see
     * submit).
     */
    private int maxQueueSize_;
    private List<IFMERelay> relayQueue_;
    private List<IFMEPublisherConfig> configQueue_;
    
    
    public RelayQueue(int maxQueueSize)
    {
        // Both lists are guarded by this object's monitor.
        this.relayQueue_ = new ArrayList<IFMERelay>();
        this.configQueue_ = new ArrayList<IFMEPublisherConfig>();
        this.maxQueueSize_ = maxQueueSize;
    }

    
    /**
     * Submits a publisher configuration request to the queue.  No more than maxQueueSize
     * configuration requests are kept in the queue; the oldest ones are removed
     * and discarded.
     */
    public synchronized void submit(IFMEPublisherConfig config) throws FMEServerException
    {
        if (this.configQueue_ != null)
        {
            // Drops the oldest entry, e.g. with a limit of 3, [a,b,c] plus d becomes [b,c,d]. A
            // limit of 0 or less makes remove(0) on an empty list throw IndexOutOfBoundsException.
            if (this.configQueue_.size() >= maxQueueSize_)
            {
                this.configQueue_.remove(0);
            }
            
            this.configQueue_.add(config);
        }
    }
    
    
    /**
     * Submits a subscriber geometry relay object to the queue.  The maximum number of geometry
     * relays allowed in the queue is governed by the property: RELAYER_MAX_PENDING_RELAYS.  
     */
    public synchronized void submit(IFMERelay relay) throws FMEServerException
    {
        // A null relay is ignored.
        if (relay != null)
        {
            if (this.relayQueue_.size() >= maxQueueSize_)
            {
                this.relayQueue_.remove(0);
            }
            
            this.relayQueue_.add(relay);
        }
    }
    
    
    /**
     * Retrieves the oldest pending geometry relay object in the queue.
     */
    public synchronized IFMERelay getNextRelay() throws FMEServerException
    {
        if (this.relayQueue_.size() > 0)
        {
            // FIFO: the oldest relay goes first.
            return this.relayQueue_.remove(0);
        }
        else
        {
            return null;
        }
    }
    
    
    /**
     * Retrieves the most recent configuration request object in the queue.  If there
     * is no configuration in the queue, returns null.
     */
    public synchronized IFMEPublisherConfig getNextConfiguration() throws FMEServerException
    {
        int size = this.configQueue_.size();
        
        if (size > 0)
        {
            // Takes the newest entry and discards the rest, e.g. [c1,c2,c3] returns c3 and leaves
            // the queue empty.
            IFMEPublisherConfig config = this.configQueue_.remove(size-1);
            this.configQueue_.clear();
            return config;
        }
        else
        {
            return null;
        }        
    }
    
    
    /**
     * This method returns a PublisherRequest object of type either CONFIGURATION or RELAY.
     * When looking for new requests, a Publisher will always prefer the most recent configuration.
     * Therefore, a configuration will ALWAYS take precedence over the removal of the oldest
     * geometry relay object.  If a new configuration is found, that configuration instruction will
     * be returned and the older configurations will be lost.
     * @see getNextConfiguration
     * @see getNextRelay
     */
    public synchronized PublisherRequest getNextRequest() throws FMEServerException
    {
        // Configurations come first, so relays wait while any configuration is pending.
        IFMEPublisherConfig config = getNextConfiguration();
        if (config != null)
        {
            return new PublisherRequest(config, PublisherRequest.PublisherRequestType.CONFIGURATION);
        }
        
        IFMERelay relay = getNextRelay();
        if (relay != null)
        {
            return new PublisherRequest(relay, PublisherRequest.PublisherRequestType.RELAY);
        }
        
        return null;
    }


    /**
     * Clears pending configuration requests.
     */
    public synchronized void clear()
    {
        // Relays are kept; only configurations are cleared.
        this.configQueue_.clear();
    }

}
