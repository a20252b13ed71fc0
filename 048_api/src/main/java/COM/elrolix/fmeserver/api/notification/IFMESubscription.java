/*
 * Describes a subscription: a named link from a subscriber to its assigned topics, with topics to
 * notify on success or failure, an owner, a shareable flag and properties, which IEncodable lets
 * it write to a dom4j element.
 */
package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;

import java.util.List;

/**
 *@exclude
 * The interface that represents a subscription
 *
 */
public interface IFMESubscription extends IEncodable {

	public String getName();

	public String getSubscriberName();
    
    /**
     * FMESubscription returns its held list itself, so changes made through it show in later
     * encodes.
     */
    public List<String> getAssignedTopics();
    
    public void setAssignedTopics(List<String> assignedTopics);

    public IFMEPropertyAccessor getPropertyAccessor();    
    
    public List<String> getTopicsToNotifyOnSuccess();
    
    public void setTopicsToNotifyOnSuccess(List<String> successTopics);
    
    public List<String> getTopicsToNotifyOnFailure();
    
    public void setTopicsToNotifyOnFailure(List<String> failureTopics);
    
    public String getOwner();
    
    public boolean isShareable();
    
}
