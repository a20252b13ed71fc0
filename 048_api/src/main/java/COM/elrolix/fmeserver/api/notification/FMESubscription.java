package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 
 * Implementation of IFMESubscription
 *
 */
public class FMESubscription implements IFMESubscription, IFMEServerMessageConstants {

    /**
     * Name, subscriber and owner are kept raw; their getters pass them through
     * FMEServerUtils.prettyUpString.
     */
    private String 				name_;
    private String 				subscriberName_;
    /**
     * These initial lists are only used by the Node constructor, which appends parsed topics to
     * them; the list constructors replace them with the caller's lists.
     */
    private List<String> 		assignedTopics_			= new ArrayList<String>();
    private IFMEPropertyAccessor propAccessor_; 
    private String 				owner_;
    private boolean 			isShareable_;
    private List<String>		successTopics_			= new ArrayList<String>();
    private List<String>		failureTopics_			= new ArrayList<String>();

    /**
     * Constructor
     * @param name The subscription name
     * @param subscriberName The subscriber name
     * @param assignedTopics The assigned topics
     * @param successTopics The topics to notify on success
     * @param failureTopics The topics to notify on failure
     */
	public FMESubscription(String name, String subscriberName, List<String> assignedTopics, List<String> successTopics, List<String> failureTopics) {
		// Owner defaults to null and shareable to false through the chained constructors.
		this(name, subscriberName, assignedTopics, successTopics, failureTopics, null);
	}
	
	/**
	 * Constructor
	 * @param name
	 * @param subscriberName
	 * @param assignedTopics
	 * @param successTopics
	 * @param failureTopics
	 * @param owner
	 */
	public FMESubscription(String name, String subscriberName, List<String> assignedTopics, List<String> successTopics, List<String> failureTopics, String owner){
		this(name, subscriberName, assignedTopics, successTopics, failureTopics, owner, false);
	}
	
	/**
	 * Constructor
	 * @param name
	 * @param subscriberName
	 * @param assignedTopics
	 * @param successTopics
	 * @param failureTopics
	 * @param owner
	 * @param isShareable
	 */
	public FMESubscription(String name, String subscriberName, List<String> assignedTopics, List<String> successTopics, List<String> failureTopics, String owner, boolean isShareable){
		name_ = name;
        subscriberName_ = subscriberName;
        owner_ = owner;
        isShareable_ = isShareable;
        propAccessor_ = new FMEPropertyAccessor();     
        // The caller's lists are stored by reference, not copied, so later changes by the caller
        // or through the getters are shared. A null list makes addElement fail when it iterates
        // the topics.
        assignedTopics_ = assignedTopics;        
        successTopics_ = successTopics;
        failureTopics_ = failureTopics;
	}
	
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public FMESubscription(Node node) {    	
    	// Missing attributes read as empty strings, not null.
    	name_	= node.valueOf("@name");    	
    	subscriberName_	= node.valueOf("@subscriber_name");
    	owner_	= node.valueOf("@owner");
    	// Only the text "true", in any case, gives true; a missing or other value gives false.
    	isShareable_ = Boolean.valueOf(node.valueOf("@isshareable"));
    	propAccessor_ = FMEPropertyAccessor.getPropertyAccessorFromNode(node);
    	// Each helper appends into the list made by the field initializer, so a missing container
    	// leaves that list empty rather than null.
    	getTopicsListHelper(node, "ASSIGNEDTOPICS", "ASSIGNEDTOPIC", assignedTopics_);
    	getTopicsListHelper(node, "SUCCESSTOPICS", "SUCCESSTOPIC", successTopics_);
    	getTopicsListHelper(node, "FAILURETOPICS", "FAILURETOPIC", failureTopics_);  	       
    }

    /* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.notification.IFMESubscription#getName()
	 */
    public String getName() {
        return FMEServerUtils.prettyUpString(name_);
    }

    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.notification.IFMESubscription#getSubscriberName()
     */
    public String getSubscriberName() {
        return FMEServerUtils.prettyUpString(subscriberName_);
    }
    
    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.notification.IFMESubscription#getAssignedTopics()
     */
    public List<String> getAssignedTopics() {    	
    	// Returns the stored list itself, so edits by the caller change this subscription.
    	return assignedTopics_;
    }
    
    /* (non-Javadoc)
     * @see COM.elrolix.fmeserver.api.notification.IFMESubscription#setAssignedTopics(java.util.List)
     */
    public void setAssignedTopics(List<String> assignedTopics)
    {
    	assignedTopics_ = assignedTopics;
    }

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.notification.IFMESubscription#getPropertyAccessor()
	 */
    public IFMEPropertyAccessor getPropertyAccessor() {
    	return propAccessor_;
    }
    
    public List<String> getTopicsToNotifyOnSuccess() {
    	return successTopics_;
    }
    
    public void setTopicsToNotifyOnSuccess(List<String> successTopics) {
    	successTopics_ = successTopics;
    }
    
    public List<String> getTopicsToNotifyOnFailure() {
    	return failureTopics_;
    }
    
    public void setTopicsToNotifyOnFailure(List<String> failureTopics) {
    	failureTopics_ = failureTopics;
    }
    
    public String getOwner() {  
        return FMEServerUtils.prettyUpString(owner_);
    }
    
    public boolean isShareable() {
    	return isShareable_;
    }
    
    /**
     * Sets properties to the FMESubscription    	
     * @param propAccessor The FMEPropertyAccessor to set
     */
    public void setPropertyAccessor(IFMEPropertyAccessor propAccessor) {  
    	
        propAccessor_ = propAccessor;
    }
    
    /*
     * This method looks for CONFIGURATION node under the supplied node
     * and returns a IFMESubscription object built from it.
     * The Objects built from this data can be used to manage a subscription
     * for the FME Server.
     */
    public static IFMESubscription getSubscriptionFromNode(Node objectNode) {
        FMESubscription object = null;
		// Only the first direct CONFIGURATION child is used; returns null when there is none.
		Node node = objectNode.selectSingleNode("./CONFIGURATION");
		if (node != null) {
			object = new FMESubscription(node);
		}
		return object;
	}
    
    /*
     * This method looks for all CONFIGURATION elements directly under the
     * objectsNode node and returns a list of IFMESubscription objects built from them.
     * The Objects built from this data can be used to manage subscriptions.
     */
	@SuppressWarnings("unchecked")
	public static List<IFMESubscription> getSubscriptionsFromNode(Node objectsNode) {
		List<IFMESubscription> objects = new ArrayList<IFMESubscription>();
		// Direct children only; returns an empty list, never null, when none match.
		List<Node> nodes = objectsNode.selectNodes("./CONFIGURATION");
		for (Node node : nodes) {
			FMESubscription object = new FMESubscription(node);
			objects.add(object);
		}
		return objects;
	}

    /*
	 * Adds a CONFIGURATION element under the supplied element root describing
	 * the subscription specified by the obj object.
	 */
    public static Element addElement(IFMESubscription obj, Element root) {
		Element elem = root.addElement("CONFIGURATION");
    	// Values come from the getters, so the written strings are the prettyUpString forms, not
    	// the raw fields.
    	elem.addAttribute("name", obj.getName());
    	elem.addAttribute("subscriber_name", obj.getSubscriberName());
        elem.addAttribute("owner", obj.getOwner());
        elem.addAttribute("isshareable", String.valueOf(obj.isShareable()));
    	
        // add the topic list elements and their topic entries
        addTopicElementHelper(elem, "ASSIGNEDTOPICS", "ASSIGNEDTOPIC", obj.getAssignedTopics());

        addTopicElementHelper(elem, "SUCCESSTOPICS", "SUCCESSTOPIC", obj.getTopicsToNotifyOnSuccess());
        
        addTopicElementHelper(elem, "FAILURETOPICS", "FAILURETOPIC", obj.getTopicsToNotifyOnFailure());
        
        FMEPropertyAccessor.addElement(obj.getPropertyAccessor(), elem);
        
        return elem;
	}
    
    /**
     * Helper method get topics from a node
     * @param node Dom4j Node
     * @param topicsElementName Dom4j element name representing the collection of topics
     * @param topicElementName Dom4j element name representing the singular name
     * @param topics List to add topics to
     */
    @SuppressWarnings("unchecked")
	private void getTopicsListHelper(Node node, String topicsElementName, String topicElementName, List<String> topics) {
    	// Every matching container is read and their topics are merged in document order, so
    	// repeated containers add up rather than overwrite.
    	List<Node> topicsNodes = node.selectNodes("./" + topicsElementName);
    	
    	for(Node topicsNode : topicsNodes) {
    		List<Node> topicNodes = topicsNode.selectNodes("./" + topicElementName);
    		
    		for(Node topicNode : topicNodes) {
    			// A topic element without the topic attribute adds an empty string.
    			String topicName = topicNode.valueOf("@topic");    			
    			topics.add(topicName);
    		}
    	}
    }
    
    /**
     * Helper method to add topics to a element
     * @param elem Root element to add to
     * @param topicsElementName Dom4j element name representing the collection of topics
     * @param topicElementName Dom4j element name representing the singular name
     * @param topics Topics to write
     */
    private static void addTopicElementHelper(Element elem, String topicsElementName, String topicElementName,
    		List<String> topics) {
    	// The container is written even for an empty list, so reading it back gives an empty list.
    	Element assignedTopicsElem = elem.addElement(topicsElementName);
        for (String topic : topics) {
        	Element assignedTopicElem = assignedTopicsElem.addElement(topicElementName);
            assignedTopicElem.addAttribute("topic", topic);
        }
    }

    /* (non-Javadoc)
	 * @see
	 * COM.elrolix.fmeserver.api.IEncodable#encodeTo(org.dom4j.Element)
	 */
	public void encodeTo(Element root) {
        // Delegates to the static writer so every IFMESubscription is encoded the same way.
        addElement(this, root);
    }

}
