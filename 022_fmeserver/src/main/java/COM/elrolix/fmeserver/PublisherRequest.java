package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.relay.IFMERelay;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;

/**
 * The Publisher manager will return this type of object when publishers make
 * requests for new configurations, geometry relays, etc.  
 *
 * @see RelayQueue
 * @see PublisherManager
 */
public class PublisherRequest
{
    //Enumeration of possible publisher requests
    public enum PublisherRequestType {STARTUP, CONFIGURATION, RELAY, TEST, SHUTDOWN}
    
    /**
     * Only one of config_ and relay_ is set, matching the constructor used; the other stays null.
     */
    private PublisherRequestType requestType_;
    private IFMEPublisherConfig       config_ = null;
    private IFMERelay        relay_ = null;
    
    /**
     * This constructor is for requests of type CONFIGURATION and STARTUP
     */
    public PublisherRequest(IFMEPublisherConfig configuration, PublisherRequestType requestType)
    {
        // STARTUP and CONFIGURATION both use this constructor. The type is stored as given.
        this.requestType_ = requestType;
        this.config_ = configuration;
    }
    
    
    /**
     * This constructor is for requests of type RELAY
     */
    public PublisherRequest(IFMERelay relay, PublisherRequestType requestType)
    {
        // The type is stored as given, with no check against the relay.
        this.requestType_ = requestType; 
        this.relay_ = relay;
    }
    
    
    /**
     * Returns this publisher request's type.
     */
    public PublisherRequestType getRequestType()
    {
        return this.requestType_;
    }
    
    
    /**
     * Returns this publisher request's configuration, or null if it does not contain a configuration.
     */
    public IFMEPublisherConfig getConfiguration()
    {
        // Null for requests built with a relay.
        return this.config_;
    }

    /**
     * Returns this publisher request's geometry relay object, or null if it does not contain a geometry relay object.
     */
    public IFMERelay getRelay()
    {
        return this.relay_;
    }
}
