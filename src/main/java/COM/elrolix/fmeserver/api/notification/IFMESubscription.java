package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Represents the configuration object for a FME Server subscription. This object contains
 * the metadata associated to a FME Server subscription. A subscription couples the publication
 * of a message triggered on a messaging channel (topic) to an <em>action</em> consuming this
 * message.
 * 
 * Example Subscription XML:
 * <pre>
 * {@code <CONFIGURATION subscriber_name="EMAIL" name="Dummy Machine Down">
 *  <ASSIGNEDTOPICS  >
 *    <ASSIGNEDTOPIC topic="Data Download"/>
 *    <ASSIGNEDTOPIC topic="Data Streaming"/>
 *    <ASSIGNEDTOPIC topic="Notifications"/>
 *    <ASSIGNEDTOPIC topic="Run Workspace"/>
 *  </ASSIGNEDTOPICS>
 *  <SETTINGS  >
 *    <PROPERTY category="BODY" value="The subscription &apos;Dummy Machine Down&apos; was updated and it can be used for demonstration purposes.&#xD;&#xA;This message is intended for the subscriber %{USERPARAMETER.MESSAGESUBSCRIBER.Name} " name="NOTIFICATION"/>
 *  </SETTINGS>
 * </CONFIGURATION>}
 * </pre>
 */
public interface IFMESubscription extends IEncodable {
    /**
     * In FMESubscription the name, subscriber name and owner pass through prettyUpString before
     * being returned.
     */
    String getName();
    String getSubscriberName();
    /**
     * FMESubscription returns its stored list, so changes to the result change the subscription.
     */
    List<String> getAssignedTopics();
    void setAssignedTopics(List<String> assignedTopics);
    IFMEPropertyAccessor getPropertyAccessor();
    List<String> getTopicsToNotifyOnSuccess();
    void setTopicsToNotifyOnSuccess(List<String> successTopics);
	List<String> getTopicsToNotifyOnFailure();
	void setTopicsToNotifyOnFailure(List<String> failureTopics);
	/**
	 * May be null when no owner was given or the "ownerid" attribute was absent.
	 */
	UUID getOwnerID();
    String getOwner();
    boolean isShareable();
	
	/////////////////////////////////////////
	/// Automation Specific Definitions /////
	/////////////////////////////////////////

    boolean isAutomationComponent();
    /**
     * In FMESubscription this and the logging mode are raw settings, and are null-capable when
     * never set.
     */
    String getAutomationName();
    String getAutomationLoggingMode();
    Optional<UUID> getAutomationId();
    Optional<IFMEAutomationNode.NodeType> getAutomationNodeType();
    Map<String, String> getAutomationGlobals();
    Map<String, String> getAutomationDeploymentParams();
	/**
	 * Writes every automation setting, including the node type that marks the subscription as an
	 * automation component.
	 */
	void setAsAutomationComponent(IFMEAutomation automation, IFMEAutomationNode node, Map<String, String> automationParameters, Map<String, String> deploymentParams);
	/**
	 * Sets only the node type. That is enough for isAutomationComponent to return true.
	 */
	void setAsAutomationComponent(IFMEAutomationNode.NodeType type);
	
}
