package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.relay.IFMEPublication;
import COM.elrolix.fmeserver.api.relay.IFMEPublisher;
import COM.elrolix.fmeserver.api.relay.publisher.IFMEPublisherConfig;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;

import java.util.List;
import java.util.Map;

/**
 * <code>IRelayManager</code> defines a generic interface to perform relay management functionality.
 */
public interface IRelayManager {

    ///////////////////////////////////////////////////////////
    // Methods for IFMEPublishers
    ///////////////////////////////////////////////////////////
    
    public long getNumPublishers() throws FMEServerException;
    
   /**
     * Returns the IFMEPublisher with the given name.
     * 
     * @param  name - the name of the publisher.
     * @return The publisher or null if not found.
     */
    public IFMEPublisher getPublisher(String name) throws FMEServerException;    
 
    /**
     * Returns the IFMEPublisher objects in ascending order by publisher name.
     * 
     * @param start The index to the first IFMEPublisher to return.
     * @param count The number of IFMEPublishers to return.
     * @return the IFMEPublishers in the requested range.
     */
    public List<IFMEPublisher> getPublishers(long start, long count) throws FMEServerException;
  
    /**
     * Existence is checked by name, like getPublisher, which returns null when not found.
     */
    public boolean publisherExists(String name )throws FMEServerException;
  
    public String addPublisher(IFMEPublisher publisher) throws FMEServerException;    
           
    public String updatePublisher(IFMEPublisher publisher)
        throws  FMEServerException;
    
    /**
     * Publishers are removed by name, not by object.
     */
    public boolean removePublisher(String name)
       throws  FMEServerException;
    
    ///////////////////////////////////////////////////////////
    // Methods for IFMEPublications
    ///////////////////////////////////////////////////////////
  
    public IFMEPublication getPublication(IFMEIdentity identity, String name) throws FMEServerException;

    /**
     * Unlike getPublishers, this takes the caller's identity and may throw
     * FMEServerAuthorizationException, so results can depend on who asks. It is paged by start and
     * count.
     */
    public List<IFMEPublication> getPublications(IFMEIdentity identity,
                                    long start, long count) throws FMEServerException, FMEServerAuthorizationException;
    
    /**
     * Returns the number of publications for either all users or a specific user.
     * 
     * @param user The user.  If null then return the number of publications for all users.
     * @return The publications count.
     */
    public long getNumPublications(String user) throws FMEServerException;
    
    /**
     * Returns the publications owned by a specified user in
     * ascending order by publication name.
     * 
     * @param identity - the caller's identity
     * @param user - the name (including domain) of the to match against the publication's owner. 
     * Cannot be null or empty.
     * @param start The index to the first publication to return.
     * @param count The number of publications to return.
     * @return the user's publications in the requested range.
     */
    public List<IFMEPublication> getPublicationsOwned(IFMEIdentity identity,
                                    String user, long start, long count) throws FMEServerException, FMEServerAuthorizationException;
    
    /**
     * Returns the number of publications owned by a specified user.
     * 
     * @param user - the name (including domain) of the to match against the publication's owner.
     * @return the number of publications owned by user
     */
    public long getNumPublicationsOwned(String user)
        throws FMEServerException;
    
    /**
     * Returns true if a publication with the given name exists.
     * 
     * @param name The name.
     * @return true if the publication exists.
     */
    public boolean publicationExists(String name)
        throws FMEServerException;
     
    /**
     * Adding names the publisher separately. updatePublication takes no publisher name, so an
     * update cannot move a publication to another publisher.
     */
    public String addPublication(String publisherName, IFMEPublication publication, boolean cloning)
        throws FMEServerException;
   
    public String updatePublication(IFMEPublication publication, boolean cloning)
        throws FMEServerException;
    
    /**
     * Publications are removed by name.
     */
    public boolean removePublication(String publicationName) throws FMEServerException;
    
    ///////////////////////////////////////////////////////////
    // Auxillary methods for resolving runtime object reqs
    ///////////////////////////////////////////////////////////    

    public Map<String, IFMEPublisherConfig> getAllPublisherConfigs() throws FMEServerException;
    
    /**
     * Configuration for one publisher by name. getAllPublisherConfigs above returns all of them in
     * a map keyed by String.
     */
    public IFMEPublisherConfig getPublisherConfig(String publisherName) throws FMEServerException;

    /**
     * Each publication has three topic lists: assigned, success and failure. Each list has its own
     * exists and add method, keyed by publication name and topic name.
     */
    public boolean publicationAssignedTopicExists(String publicationName, String topicName)
        throws FMEServerException;
    
    public boolean publicationSuccessTopicExists(String publicationName, String topicName)
        throws FMEServerException;
    
    public boolean publicationFailureTopicExists(String publicationName, String topicName)
        throws FMEServerException;
    
    /**
     * Only add operations are declared for topics. Use the matching exists method first to avoid
     * adding a topic twice.
     */
    public void addPublicationAssignedTopic(String publicationName, String topicName)
        throws FMEServerException;
    
    public void addPublicationSuccessTopic(String publicationName, String topicName)
        throws FMEServerException;
    
    public void addPublicationFailureTopic(String publicationName, String topicName)
        throws FMEServerException;  

    /**
     * Refresh the encryption key passed to the runtime when started (or restarted)
     * @return true if the key was refreshed, otherwise false (e.g. key is null).
     * @throws FMEServerException
     */
    public boolean refreshEncryptionKey() throws FMEServerException;
}
