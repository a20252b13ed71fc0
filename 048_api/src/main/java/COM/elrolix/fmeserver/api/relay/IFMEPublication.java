package COM.elrolix.fmeserver.api.relay;

import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

import java.util.List;

/**
 * FMEServer relay publication.
 */
public interface IFMEPublication extends IEncodable {
    
    /**
     * @return The name of this publication.
     */
    public String getName();
    
    /**
     * @return The publisher name for this publication.
     */
    public String getPublisherName();
	
	/**
	 * @return A list of topics that are assinged to this publication.
	 */
	public List<String> getAssignedTopics();
			
	/**
	 * Sets the topics that are assigned to this publication.
	 * @param assignedTopics
	 */
	public void setAssignedTopics(List<String> assignedTopics);
	
	/**
	 * @return The property accessor for this publication.
	 */
	public IFMEPropertyAccessor getPropertyAccessor();
	
	/**
	 * Gets a list of topics to notify on a successful execution of this publication.
	 * @return The list of topics to notify on success.
	 */
	public List<String> getTopicsToNotifyOnSuccess();

	/**
	 * Sets a list of the topics to notify on a successful excecution of this publication.
	 * @param successTopics
	 */
	public void setTopicsToNotifyOnSuccess(List<String> successTopics);
	
	/**
	 * Gets a list of the topics to notify on an unsuccessful execution of this publication.
	 * @return The list of topics to notify on failure.
	 */
	public List<String> getTopicsToNotifyOnFailure();
	
	/**
	 * Sets a list of the topics to notify on an unsuccessful exectuion of this publication.
	 * @param failureTopics
	 */
    public void setTopicsToNotifyOnFailure(List<String> failureTopics);
    
    /** 
     * @return The owner of this publication or null.
     */
    public String getOwner();
    
    /**
     * @return if the publication is shareable.
     */
    public boolean isShareable();
}
