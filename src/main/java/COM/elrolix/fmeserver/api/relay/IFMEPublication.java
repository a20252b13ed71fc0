package COM.elrolix.fmeserver.api.relay;

import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;

import java.util.List;
import java.util.UUID;

/**
 * Encapsulates a publisher created with the FME Server Relay. 
 */
public interface IFMEPublication extends IEncodable 
{
    /**
     * Returns the name of the publisher.
     * 
     * @return Name of the publisher.
     */
    public String getName();
    
    /**
     * Returns the name used by FME Server when processing this publisher.
     * 
     * @return String - Name used by services which process this publisher.
     */
    public String getPublisherName();
    
    /**
     * Returns IDs of all the topics assigned to this publisher.
     * 
     * @return IDs of all the assigned topics.
     */
    public List<String> getAssignedTopics();
    
    /**
     * Sets the list of all the topics assigned to this publisher.
     * 
     * @param assignedTopics  A list of topic values.
     */
    public void setAssignedTopics(final List<String> assignedTopics);
    
    /**
     * Returns the property accessor for this relay object.
     * 
     * @return IFMEPropertyAccessor for updating private properties.
     */
    public IFMEPropertyAccessor getPropertyAccessor();
    
    /**
     * Returns IDs of all the topics to notify when a job invoked by this 
     * publisher succeeds.
     * 
     * @return IDs of all the topics to notify when a job invoked by this publisher succeeds.
     */
    public List<String> getTopicsToNotifyOnSuccess();
    
    /**
     * Sets the list of topics to notify when a job invoked by this publisher
     * succeeds.
     * 
     * @param successTopics  A list of topic values.
     */
    public void setTopicsToNotifyOnSuccess(final List<String> successTopics);

    /**
     * Returns IDs of all the topics to notify when a job invoked by this 
     * publisher fails.
     * 
     * @return IDs of all the topics to notify when a job invoked by this publisher fails.
     */
    public List<String> getTopicsToNotifyOnFailure();
    
    /**
     * Sets the list of topics to notify when a job invoked by this publisher
     * fails.
     * 
     * @param failureTopics A list of topic values.
     */
    public void setTopicsToNotifyOnFailure(final List<String> failureTopics);
    
    /**
     * Returns the unique id of the owner who created the publisher.
     * 
     * @return The unique id of the owner who created the publisher.
     */
    public UUID getOwnerID();
    
    /**
     * Returns the name of the publisher's owner.
     * 
     * @return Name of the publisher's owner.
     */
    public String getOwner();
    
    /**
     * Returns true if the publisher can be shared.
     * 
     * @return True if the publisher can be shared, false otherwise.
     */
    public boolean isShareable();
    
    /**
     * Checks to see if this publisher is being used as an automation component.
     * 
     * @return True if this publisher is being used as an automation component.
     */
    public boolean isAutomationComponent();
    
    /**
     * Sets this publisher as a component of the given automation.
     * 
     * @param automation The automation to which this publisher is being set.
     */
    public void setAsAutomationComponent(final IFMEAutomation automation);
    
    /**
     * Returns the id of the automation that is using this publisher.
     * 
     * @return Id of the automation.
     */
    public String getAutomationId();
    
    /**
     * Returns the name of the automation that is using this publisher.
     * 
     * @return Name of the automation.
     */
    public String getAutomationName();
    
    /**
     * Returns the logging mode of the automation that is using this publisher.
     * 
     * @return Logging mode of the automation.
     */
    public String getAutomationLoggingMode();
}
