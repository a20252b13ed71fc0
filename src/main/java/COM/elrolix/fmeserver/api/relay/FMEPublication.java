/*
 * Holds one relay publisher's settings (names, owner, sharing flag, three topic lists and a
 * property accessor) and converts them to and from a dom4j PUBLISHERCONFIG element. The Element
 * constructor reads the same attribute and child names that addElement writes, so one element
 * round-trips to one publication. The topic lists and the accessor can be replaced through
 * setters. The automation methods keep their values as SETTINGS properties in the accessor, which
 * addElement encodes along with the rest.
 */
package COM.elrolix.fmeserver.api.relay;

import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.automation.IFMEAutomation;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * Implementation of IFMEPublication interface.
 */
public class FMEPublication implements IFMEPublication, IFMEServerMessageConstants
{        
    private final String name_;
    private final String publisherName_;

    /**
     * Held by reference: the getter returns this same list and the setter stores the caller's
     * list, so changes on either side are shared; the success and failure lists behave the same
     * way.
     */
    private List<String> assignedTopics_;

    private IFMEPropertyAccessor propAccessor_;
    private final UUID ownerID_;
    private final String owner_;
    private final boolean isShareable_;

    private List<String> successTopics_;
    private List<String> failureTopics_;

    public FMEPublication(final String name, final String publisherName, final List<String> assignedTopics, final List<String> successTopics, final List<String> failureTopics) {
    	// Leaves the owner ID and owner name null and the publisher not shareable; with a null ID,
    	// addElement later omits the ownerid attribute.
    	this(name, publisherName, assignedTopics, successTopics, failureTopics, null, null, false);
    }
    
    public FMEPublication(final String name, final String publisherName, final List<String> assignedTopics, final List<String> successTopics, final List<String> failureTopics,
            final UUID ownerID, final String owner, final boolean isShareable) {
        name_ = name;
        publisherName_ = publisherName;
        ownerID_ = ownerID;
        owner_ = owner;
        isShareable_ = isShareable;
        // Starts with a fresh accessor, so a new publication reports no automation link until
        // setAsAutomationComponent is called.
        propAccessor_ = new FMEPropertyAccessor();
        assignedTopics_ = assignedTopics;
        successTopics_ = successTopics;
        failureTopics_ = failureTopics;
    }
    
    public FMEPublication(final Element node) {
    	name_ = node.attributeValue("name");
    	publisherName_ = node.attributeValue("publisher_name");
    	owner_ = node.attributeValue("owner");
    	// The ownerid attribute is optional: when it is absent the ID is null, which matches
    	// addElement writing it only for a non-null ID. A present but malformed value makes
    	// UUID.fromString throw IllegalArgumentException.
    	ownerID_ = Optional.ofNullable(node.attributeValue("ownerid")).map(UUID::fromString).orElse(null);
    	// Boolean.parseBoolean returns true only for the text true in any letter case, so a
    	// missing or different value reads as false.
    	isShareable_ = Boolean.parseBoolean(node.attributeValue("isshareable"));
    	
    	propAccessor_ = FMEPropertyAccessor.getPropertyAccessorFromNode(node);
    	
    	assignedTopics_ = getTopicsListHelper(node, "ASSIGNEDTOPICS", "ASSIGNEDTOPIC");
    	successTopics_ = getTopicsListHelper(node, "SUCCESSTOPICS", "SUCCESSTOPIC");
    	failureTopics_ = getTopicsListHelper(node, "FAILURETOPICS", "FAILURETOPIC");
    }

    @Override
	public String getName() {
    	return FMEServerUtils.prettyUpString(name_);
    }
    
    @Override
	public String getPublisherName() {
    	return FMEServerUtils.prettyUpString(publisherName_);
    }
    
    @Override
	public List<String> getAssignedTopics() {
        return assignedTopics_;
    }
    
    @Override
	public void setAssignedTopics(final List<String> assignedTopics) {
        assignedTopics_ = assignedTopics;
    }
    
    @Override
	public List<String> getTopicsToNotifyOnSuccess() {
        return successTopics_;
    }
    
    @Override
	public void setTopicsToNotifyOnSuccess(final List<String> successTopics) {
        successTopics_ = successTopics;
    }
    
    @Override
	public List<String> getTopicsToNotifyOnFailure() {
        return failureTopics_;
    }
    
    @Override
	public void setTopicsToNotifyOnFailure(final List<String> failureTopics) {
        failureTopics_ = failureTopics;
    }
    
    @Override
	public IFMEPropertyAccessor getPropertyAccessor() {
        return propAccessor_;
    }
    
    @Override
	public UUID getOwnerID() {
    	return ownerID_;
    }

    @Override
	public String getOwner() {
    	return FMEServerUtils.prettyUpString(owner_);
    }

    @Override
	public boolean isShareable() {
        return isShareable_;
    }
    
    /**
     * Replacing the accessor also replaces the automation settings, because isAutomationComponent
     * and the getAutomation methods read whichever accessor is current.
     */
    public void setPropertyAccessor(final IFMEPropertyAccessor propAccessor) {
        propAccessor_ = propAccessor;
    }
    
    public static IFMEPublication getPublicationFromNode(final Element objectNode) {
		// Uses only the first PUBLISHERCONFIG child and returns null when the node has none.
		return Optional.ofNullable(objectNode.element("PUBLISHERCONFIG")).map(FMEPublication::new).orElse(null);
	}
	
	public static List<IFMEPublication> getPublicationsFromNode(final Element objectsNode) {
		// Builds one publication per PUBLISHERCONFIG child in document order; with no such
		// children the result is an empty list.
		return objectsNode.elements("PUBLISHERCONFIG").stream().map(FMEPublication::new).collect(Collectors.toList());
	}
	
	public static Element addElement(final IFMEPublication obj, final Element root) {
		Element elem = root.addElement("PUBLISHERCONFIG");
		elem.addAttribute("name", obj.getName());
        elem.addAttribute("publisher_name", obj.getPublisherName());
        elem.addAttribute("owner", obj.getOwner());
        if (obj.getOwnerID() != null) {
        	elem.addAttribute("ownerid", obj.getOwnerID().toString());
        }
        elem.addAttribute("isshareable", String.valueOf(obj.isShareable()));
        // The wrapper elements are written even for empty lists, and the reader depends on this
        // because it looks up each wrapper before reading its children.
        addTopicElementHelper(elem, "ASSIGNEDTOPICS", "ASSIGNEDTOPIC", obj.getAssignedTopics());
        addTopicElementHelper(elem, "SUCCESSTOPICS", "SUCCESSTOPIC", obj.getTopicsToNotifyOnSuccess());
        addTopicElementHelper(elem, "FAILURETOPICS", "FAILURETOPIC", obj.getTopicsToNotifyOnFailure());
        FMEPropertyAccessor.addElement(obj.getPropertyAccessor(), elem);
        return elem;
	}
	
	private static List<String> getTopicsListHelper(final Element node, final String topicsElementName, final String topicElementName) {
		// The wrapper must be present, since node.element returns null when it is missing.
		Element topicsNode = node.element(topicsElementName);
		// Collects the topic attribute of each child in order. A child without that attribute
		// contributes null, and an empty wrapper gives an empty list.
		return topicsNode.elements(topicElementName).stream().map(topicNode -> topicNode.attributeValue("topic")).collect(Collectors.toList());
	}
	
	private static void addTopicElementHelper(final Element elem, final String topicsElementName, final String topicElementName, final List<String> topics) {
		Element assignedTopicsElem = elem.addElement(topicsElementName);
		for (String topic : topics) {
			Element assignedTopicElem = assignedTopicsElem.addElement(topicElementName);
			assignedTopicElem.addAttribute("topic", topic);
		}
	}

	@Override
	public void encodeTo(Element root) {
		addElement(this, root);
	}
	
	@Override
	public boolean isAutomationComponent() {
		// Only the automation ID decides whether the publication is an automation component; the
		// name and logging mode stored beside it are not checked.
		return propAccessor_.hasProperty("SETTINGS", "AUTOMATION_ID");
	}

	@Override
	public void setAsAutomationComponent(final IFMEAutomation automation) {
		// Stores all three values as strings under SETTINGS, where getAutomationId,
		// getAutomationName and getAutomationLoggingMode read them back.
		propAccessor_.setProperty("SETTINGS", "AUTOMATION_ID", automation.getId().toString());
		propAccessor_.setProperty("SETTINGS", "AUTOMATION_NAME", automation.getName());
		propAccessor_.setProperty("SETTINGS", "AUTOMATION_LOGGING_MODE", automation.getLoggingMode().toString());
	}

	@Override
	public String getAutomationId() {
		return propAccessor_.getProperty("SETTINGS", "AUTOMATION_ID");
	}

	@Override
	public String getAutomationName() {
		return propAccessor_.getProperty("SETTINGS", "AUTOMATION_NAME");
	}

	@Override
	public String getAutomationLoggingMode() {
		return propAccessor_.getProperty("SETTINGS", "AUTOMATION_LOGGING_MODE");
	}
}
