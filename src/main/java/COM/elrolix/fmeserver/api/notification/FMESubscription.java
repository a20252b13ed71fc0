package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationNode;
import COM.elrolix.utility.JsonHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;
import org.json.JSONObject;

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
public class FMESubscription implements IFMESubscription, IFMEServerMessageConstants {

	/**
	 * Subscription name (ex: Dummy Machine Down)
	 */
	private final String name_;
	
	/**
	 * Name of subscriber (ex: EMAIL)
	 */
	private final String subscriberName_;
	
	/**
	 * Collection of topics that the subscription will listen to.
	 * (ex: [Data Download, Data Streaming, Notifications, Run Workspace])
	 */
	private List<String> assignedTopics_;
	
	/**
	 * Collection of subscription settings used to configure the action. Among
	 * other settings, this collection includes the email address of the sender
	 * and receiver of the email, the subject of the email, the body of the email,
	 * etc.
	 */
	private IFMEPropertyAccessor propAccessor_;
	
	/**
	 * UUID of the subscription owner
	 */
	private final UUID ownerID_;
	
	/**
	 * Subscription owner (e.g. Administrator)
	 */
	private final String owner_;
	
	/**
	 * Whether the subscription is shareable with other users
	 */
	private final boolean isShareable_;
	
	/**
	 * Collection of topics to notify if the job required for the message succeeds. 
	 */
	private List<String> successTopics_;
	
	/**
	 * Collection of topics to notify if the job required for the message fails. 
	 */
	private List<String> failureTopics_;

	/**
	 * Creates a subscription without owner information that is not shareable.
	 * 
	 * @param name The name of the subscription
	 * @param subscriberName The name of the subscriber. ie "EMAIL"
	 * @param assignedTopics The list of topics assigned to the subscription. ie "JOBCOMPLETETOPIC"
	 * @param successTopics  The list of topics to be notified on a job success. ie "JOBSUCCESSTOPIC"
	 * @param failureTopics  The list of topics to be notified on a job failure. ie "JOBFAILURETOPIC"
	 */
	public FMESubscription(String name, String subscriberName, List<String> assignedTopics, List<String> successTopics, List<String> failureTopics) {
		// Owner fields default to null and shareable to false. The three topic lists are stored as
		// passed, not copied.
		this(name, subscriberName, assignedTopics, successTopics, failureTopics, null, null, false);
	}

	/**
	 * Creates a subscription with an empty property accessor.
	 * 
	 * @param name The name of the subscription
	 * @param subscriberName The name of the subscriber. ie "EMAIL"
	 * @param assignedTopics The list of topics assigned to the subscription. ie "JOBCOMPLETETOPIC"
	 * @param successTopics  The list of topics to be notified on a job success. ie "JOBSUCCESSTOPIC"
	 * @param failureTopics  The list of topics to be notified on a job failure. ie "JOBFAILURETOPIC"
	 * @param ownerID The uuid of the owner
	 * @param owner   The name of the owner
	 * @param isShareable true if the subscription can be shared/updated by any user - false otherwise
	 */
	public FMESubscription(String name, String subscriberName, List<String> assignedTopics, List<String> successTopics, List<String> failureTopics, UUID ownerID, String owner, boolean isShareable) {
		name_ = name;
		subscriberName_ = subscriberName;
		ownerID_ = ownerID;
		owner_ = owner;
		isShareable_ = isShareable;
		// Each instance gets its own accessor, so the automation setters below never write into
		// another subscription's settings.
		propAccessor_ = new FMEPropertyAccessor();
		// These are stored by reference, so later changes the caller makes to these lists show up
		// in this subscription.
		assignedTopics_ = assignedTopics;
		successTopics_ = successTopics;
		failureTopics_ = failureTopics;
	}
    
	/**
	 * This constructor retrieves all XML elements and attributes required to create a subscription
	 * from the specified root node.
	 * @param node The dom4j root node to retrieve all subscription data from.
	 */
	public FMESubscription(Element node) {
		name_ = node.attributeValue("name");
		subscriberName_ = node.attributeValue("subscriber_name");
		owner_ = node.attributeValue("owner");
		// A missing "ownerid" attribute gives a null owner ID. A present but malformed one makes
		// UUID.fromString throw IllegalArgumentException.
		ownerID_ = Optional.ofNullable(node.attributeValue("ownerid")).map(UUID::fromString).orElse(null);
		// A missing attribute or any text other than "true" (any case) reads as false.
		isShareable_ = Boolean.parseBoolean(node.attributeValue("isshareable"));
		propAccessor_ = FMEPropertyAccessor.getPropertyAccessorFromNode(node);
		// A missing container element reads as an empty list. addElement always
		// writes all three, so its output reads back here.
		assignedTopics_ = getTopicsListHelper(node, "ASSIGNEDTOPICS", "ASSIGNEDTOPIC");
		successTopics_ = getTopicsListHelper(node, "SUCCESSTOPICS", "SUCCESSTOPIC");
		failureTopics_ = getTopicsListHelper(node, "FAILURETOPICS", "FAILURETOPIC");
	}
    
    /**
     * Retrieves the name of the subscription.
     * @return The string name of the subscription.
     */
    @Override
	public String getName() {
        // The getters pass stored text through prettyUpString. addElement writes the getter
        // results, so the XML holds the prettied form rather than the raw field.
        return FMEServerUtils.prettyUpString(name_);
    }
    
    /**
     * Retrieves the name of the subscriber.
     * @return The string name of the subscriber.
     */
    @Override
	public String getSubscriberName() {
        return FMEServerUtils.prettyUpString(subscriberName_);
    }

    /**
     * Retrieves the list of topics assigned to the subscription.
     * @return The list of topics assigned to the subscription.
     */
    @Override
	public List<String> getAssignedTopics() {
        // This returns the stored list itself. Changing it changes this subscription's topics.
        return assignedTopics_;
    }

    /**
	 * Sets the list of topics to set for this subscription.
	 * @param assignedTopics The list of topics to set for this subscription.
	 */
	@Override
	public void setAssignedTopics(List<String> assignedTopics) {
		assignedTopics_ = assignedTopics;
	}

    /**
     * Retrieves the property accessor for this subscription.
     * @return The property accessor for this subscription.
     */
    @Override
	public IFMEPropertyAccessor getPropertyAccessor() {
        return propAccessor_;
    }

	/**
	 * Retrieves the list of topics to be published on job success.
	 * @return The list of topics to be published on job success.
	 */
	@Override
	public List<String> getTopicsToNotifyOnSuccess() {
		return successTopics_;
	}
	
	/**
	 * Sets the list of topics to publish on job success.
	 * @param successTopics The list of topics to publish on job success.
	 */
	@Override
	public void setTopicsToNotifyOnSuccess(List<String> successTopics) {
		successTopics_ = successTopics;
	}

	/**
	 * Retrieves the list of topics to be published on job failure.
	 * @return The list of topics to be published on job failure.
	 */
	@Override
	public List<String> getTopicsToNotifyOnFailure() {
		return failureTopics_;
	}
	
	/**
	 * Sets the list of topics to publish on job failure.
	 * @param failureTopics The list of topics to publish on job failure.
	 */
	@Override
	public void setTopicsToNotifyOnFailure(List<String> failureTopics) {
		failureTopics_ = failureTopics;
	}
    
	/**
     * Retrieves the UUID of the owner for this subscription (may be null).
     * @return The UUID of the owner, or null if not available.
     */
    @Override
	public UUID getOwnerID() {
        return ownerID_;
    }

    /**
     * Retrieves the name of the owner for this subscription (may be null).
     * @return The name of the owner, or null if not available.
     */
    @Override
	public String getOwner() {
        return FMEServerUtils.prettyUpString(owner_);
    }

    /**
     * Determines if the subscription is shareable with other users.
     * @return True if the subscription is shareable, false otherwise.
     */
    @Override
	public boolean isShareable() {
		return isShareable_;
	}
    
    /**
     * Sets the property accessor for this subscription.
     * @param propAccessor The property accessor to set.
     */
	public void setPropertyAccessor(IFMEPropertyAccessor propAccessor) {
    	propAccessor_ = propAccessor;
    }
	
    /**
     * Retrieve the subscription object data from the specified root node.
     * @param objectNode The dom4j root node to retrieve the subscription data from.
     * @return A subscription object with all the values provided by the specified node, or null if none.
     */
    public static IFMESubscription getSubscriptionFromNode(Element objectNode) {
    	// Only the first CONFIGURATION child is read. Null is returned when there is none.
    	return Optional.ofNullable(objectNode.element("CONFIGURATION")).map(FMESubscription::new).orElse(null);
	}
	
    /**
     * Retrieve a list of subscription objects from the specified root node.
     * @param objectsNode The dom4j root node to retrieve the list of subscriptions from.
     * @return A list of subscription objects encapsulating all the values provided by the specified node.
     */
	public static List<IFMESubscription> getSubscriptionsFromNode(Element objectsNode) {
    	// Returns an empty list when there are no CONFIGURATION children. Child order is kept.
    	return objectsNode.elements("CONFIGURATION").stream().map(FMESubscription::new).collect(Collectors.toList());
    }
    
    /**
     * Adds a subscription to the specified root node.
     * @param obj The subscription to add.
     * @param root The dom4j root node to add the subscription data to.
     * @return The newly added element containing the subscription information.
     */
    public static Element addElement(IFMESubscription obj, Element root) {	
        Element elem = root.addElement("CONFIGURATION");
        elem.addAttribute("name", obj.getName());
        elem.addAttribute("subscriber_name", obj.getSubscriberName());
        elem.addAttribute("owner", obj.getOwner());
        // ownerid is written only when set, so reading it back yields null again rather than a
        // parse failure.
        if (obj.getOwnerID() != null) {
        	elem.addAttribute("ownerid", obj.getOwnerID().toString());
        }
        // Written as "true" or "false", which Boolean.parseBoolean in the reading constructor
        // reads back unchanged.
        elem.addAttribute("isshareable", String.valueOf(obj.isShareable()));
        // All three containers are written even for empty lists. None of the lists may be null.
        addTopicElementHelper(elem, "ASSIGNEDTOPICS", "ASSIGNEDTOPIC", obj.getAssignedTopics());
        addTopicElementHelper(elem, "SUCCESSTOPICS", "SUCCESSTOPIC", obj.getTopicsToNotifyOnSuccess());
        addTopicElementHelper(elem, "FAILURETOPICS", "FAILURETOPIC", obj.getTopicsToNotifyOnFailure());
        FMEPropertyAccessor.addElement(obj.getPropertyAccessor(), elem);
        return elem;
    }
    
    /**
     * Reads the "topic" attribute of each child in document order. A child without that attribute
     * adds a null entry.
     */
    private static List<String> getTopicsListHelper(Element node, String topicsElementName, String topicElementName) {
    	Element topicsNode = node.element(topicsElementName);
    	if (topicsNode == null) {
    		return new ArrayList<>();
    	}
    	return topicsNode.elements(topicElementName).stream()
		    		  	 .map(topicNode -> topicNode.attributeValue("topic"))
		    		  	 .collect(Collectors.toList());
    }
    
    /**
     * The container is written first and kept even when the list has no topics. Topic order is
     * preserved.
     */
    private static void addTopicElementHelper(Element elem, String topicsElementName, String topicElementName, List<String> topics) {
    	 Element assignedTopicsElem = elem.addElement(topicsElementName);
         for(String topic : topics) {
        	 Element assignedTopicElem = assignedTopicsElem.addElement(topicElementName);
             assignedTopicElem.addAttribute("topic", topic);
         }
    }

	/**
	 * Wraps the <code>addElement</code> method to be fluidly accessed from an element interface reference.
	 */
	@Override
	public void encodeTo(Element root) {
		// The element created by addElement is discarded here.
		addElement(this, root);
	}
	
	/////////////////////////////////////////
	/// Automation Specific Definitions /////
	/////////////////////////////////////////
    
    @Override
    public boolean isAutomationComponent() {
    	// The node-type setting alone marks a subscription as an automation component. The
    	// one-argument setAsAutomationComponent is enough to set it.
    	return propAccessor_.hasProperty("SETTINGS", "AUTOMATION_NODE_TYPE");
    }
    
    @Override
    public String getAutomationName() {
    	return propAccessor_.getProperty("SETTINGS", "AUTOMATION_NAME");
    }
    
    @Override
    public String getAutomationLoggingMode() {
    	return propAccessor_.getProperty("SETTINGS", "AUTOMATION_LOGGING_MODE");
    }
    
    @Override
    public Optional<UUID> getAutomationId() {
        // A stored ID that is not a valid UUID makes UUID.fromString throw
        // IllegalArgumentException.
        return propAccessor_.hasProperty("SETTINGS", "AUTOMATION_ID") ? 
        		Optional.of(UUID.fromString(propAccessor_.getProperty("SETTINGS", "AUTOMATION_ID"))) : 
        		Optional.empty();
    }
    
    @Override
    public Optional<IFMEAutomationNode.NodeType> getAutomationNodeType() {
        // The stored text comes from NodeType.toString(). valueOf throws IllegalArgumentException
        // unless that text matches a constant name exactly.
        return isAutomationComponent() ? 
        		Optional.of(IFMEAutomationNode.NodeType.valueOf(propAccessor_.getProperty("SETTINGS", "AUTOMATION_NODE_TYPE"))) : 
        		Optional.empty(); 
    }
    
    @Override
    public Map<String, String>getAutomationGlobals() {
        // Both the automation marker and the JSON setting must be present. Text that is not a
        // valid JSON object makes the JSONObject constructor throw.
        if(isAutomationComponent() && propAccessor_.hasProperty("SETTINGS", "AUTOMATION_GLOBALS")) {
        	return JsonHelper.toStringMap(new JSONObject(propAccessor_.getProperty("SETTINGS", "AUTOMATION_GLOBALS")));
        }
        // Collections.emptyMap() is immutable, so callers cannot add entries to the result.
        return Collections.emptyMap();
    }
    
    @Override
    public Map<String, String> getAutomationDeploymentParams() {
        if(isAutomationComponent() && propAccessor_.hasProperty("SETTINGS", "AUTOMATION_DEPLOYMENT_PARAMS")) {
        	return JsonHelper.toStringMap(new JSONObject(propAccessor_.getProperty("SETTINGS", "AUTOMATION_DEPLOYMENT_PARAMS")));
        }
        return Collections.emptyMap();
    }
    
    @Override
	public void setAsAutomationComponent(IFMEAutomation automation, IFMEAutomationNode node, Map<String, String> automationParameters, Map<String, String> deploymentParams){
        // Overwrites all six automation settings, including the node-type key that
        // isAutomationComponent checks.
        propAccessor_.setProperty("SETTINGS", "AUTOMATION_NAME", automation.getName());
        propAccessor_.setProperty("SETTINGS", "AUTOMATION_ID", automation.getId().toString());
        propAccessor_.setProperty("SETTINGS", "AUTOMATION_NODE_TYPE", node.getType().toString());
        propAccessor_.setProperty("SETTINGS", "AUTOMATION_GLOBALS", JsonHelper.toJSON(automationParameters).toString());
        propAccessor_.setProperty("SETTINGS", "AUTOMATION_DEPLOYMENT_PARAMS", JsonHelper.toJSON(deploymentParams).toString());
        propAccessor_.setProperty("SETTINGS", "AUTOMATION_LOGGING_MODE", automation.getLoggingMode().toString());
	}
    
    @Override
	public void setAsAutomationComponent(IFMEAutomationNode.NodeType type){
        // Sets only the node type. Any name, ID, parameters or logging mode already stored are
        // left as they were.
        propAccessor_.setProperty("SETTINGS", "AUTOMATION_NODE_TYPE", type.toString());
	}
}
