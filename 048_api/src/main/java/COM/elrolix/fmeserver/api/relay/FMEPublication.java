package COM.elrolix.fmeserver.api.relay;

import COM.elrolix.fmeserver.api.FMEPropertyAccessor;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Implementation of a relay publication for FMEServer
 */
public class FMEPublication implements IFMEPublication, IFMEServerMessageConstants {
    /**
     * Constructs a new publication.
     * @param name The name of this publication.
     * @param publisherName The name of the publisher.
     * @param assignedTopics The list of topis to which the new publication will publish to.
     * @param successTopics The list of topis to which the new publication will publish to on success.
     * @param failureTopics The list of topis to which the new publication will publish to on failure.
     */
    public FMEPublication(String name, 
                          String publisherName,
                          List<String> assignedTopics,
                          List<String> successTopics,
                          List<String> failureTopics) {
        // Delegates with no owner, so getOwner passes a null field to
        // FMEServerUtils.prettyUpString.
        this(name, publisherName, assignedTopics, successTopics, failureTopics, null);
    }
    
    /**
     * Constructs a new publication.
     * @param name The name of this publication.
     * @param publisherName The name of the publisher.
     * @param assignedTopics The list of topis to which the new publication will publish to.
     * @param successTopics The list of topis to which the new publication will publish to on success.
     * @param failureTopics The list of topis to which the new publication will publish to on failure.
     * @param owner The owner of this publication.
     */
    public FMEPublication(String name, 
                          String publisherName,
                          List<String> assignedTopics,
                          List<String> successTopics,
                          List<String> failureTopics,
                          String owner) {
        // New publications are not shareable unless the seven-argument constructor is used.
        this(name, publisherName, assignedTopics, successTopics, failureTopics, owner, false);
    }
    
    /**
     * Constructs a new publication.
     * @param name The name of this publication.
     * @param publisherName The name of the publisher.
     * @param assignedTopics The list of topis to which the new publication will publish to.
     * @param successTopics The list of topis to which the new publication will publish to on success.
     * @param failureTopics The list of topis to which the new publication will publish to on failure.
     * @param owner The owner of this publication.
     * @param isShareable If the publication is shareable or not.
     */
    public FMEPublication(String name, 
                          String publisherName,
                          List<String> assignedTopics,
                          List<String> successTopics,
                          List<String> failureTopics,
                          String owner,
                          boolean isShareable) {
        name_ = name;
        publisherName_ = publisherName;
        owner_ = owner;
        isShareable_ = isShareable;
        propAccessor_ = new FMEPropertyAccessor();
        // The three lists are stored as given, not copied, so later changes by the caller show up
        // here. They must not be null, because addElement iterates each of them.
        assignedTopics_ = assignedTopics;
        successTopics_ = successTopics;
        failureTopics_ = failureTopics;
        
    }
    
    
    /**
     * Constructs a new publication from an XML node.
     */
    public FMEPublication(Node node) {
        // In dom4j a missing attribute reads as the empty string, not null, so a decoded
        // publication with no owner attribute has owner "".
        name_ = node.valueOf("@name");
        publisherName_ = node.valueOf("@publisher_name");
        owner_ = node.valueOf("@owner");
        // Only "true", in any case, gives true. A missing or malformed attribute gives false.
        isShareable_ = Boolean.valueOf(node.valueOf("@isshareable")).booleanValue();
        propAccessor_ = FMEPropertyAccessor.getPropertyAccessorFromNode(node);
        
        // Field initializers run before this constructor body, so the three lists are already
        // empty ArrayLists here. Topics from every matching container are appended in document
        // order, and duplicates are kept.
        getTopicsListHelper(node, "ASSIGNEDTOPICS", "ASSIGNEDTOPIC", assignedTopics_);
        getTopicsListHelper(node, "SUCCESSTOPICS", "SUCCESSTOPIC", successTopics_);
        getTopicsListHelper(node, "FAILURETOPICS", "FAILURETOPIC", failureTopics_);
    }
    
    @Override
    public String getName() {
        // The getters return the field passed through FMEServerUtils.prettyUpString. addElement
        // writes that value, not the raw field.
        return FMEServerUtils.prettyUpString(name_);
    }
    
    @Override
    public String getPublisherName() {
        return FMEServerUtils.prettyUpString(publisherName_);
    }
    	
    @Override
    public List<String> getAssignedTopics() {
        // Returns the live list, so changes made through it change this publication.
        return assignedTopics_;
    }
    
    @Override
    public void setAssignedTopics(List<String> assignedTopics) {
        // Replaces the list reference. A null here makes a later addElement fail.
        assignedTopics_ = assignedTopics;
    }

    /**
     * Gets a list of topics to notify on a successful execution of this publication.
     * @return The list of topics to notify on success.
     */
    @Override
    public List<String> getTopicsToNotifyOnSuccess() {
        return successTopics_;
    }
    

    /**
     * Sets a list of the topics to notify on a successful excecution of this publication.
     * @param successTopics
     */
    @Override
    public void setTopicsToNotifyOnSuccess(List<String> successTopics) {
        successTopics_ = successTopics;
    }

    /**
     * Gets a list of the topics to notify on an unsuccessful execution of this publication.
     * @return The list of topics to notify on failure.
     */
    @Override
    public List<String> getTopicsToNotifyOnFailure() {
        return failureTopics_;
    }

    /**
     * Sets a list of the topics to notify on an unsuccessful exectuion of this publication.
     * @param failureTopics
     */
    @Override
    public void setTopicsToNotifyOnFailure(List<String> failureTopics) {
        failureTopics_ = failureTopics;
    }
        
    @Override
    public IFMEPropertyAccessor getPropertyAccessor() {
        return propAccessor_;
    }
    
    /** 
     * The owner of this publication.
     * @return The owner of this publication or null.
     */
    @Override
    public String getOwner() {
        return FMEServerUtils.prettyUpString(owner_);
    }

    /**
     * Whether or not the publication is shareable.
     * @return true if the publication is shareable.
     */
    @Override
    public boolean isShareable() {
        return isShareable_;
    }

    /**
     * Sets the property accessor.
     * @param propAccessor
     */
    public void setPropertyAccessor(IFMEPropertyAccessor propAccessor) {
        // Not part of IFMEPublication, so callers holding only the interface cannot reach it.
        propAccessor_ = propAccessor;
    }
        
    /**
     * Creates a publication from an XML node.
     * @param objectNode
     * @return The publication or null.
     */
    public static IFMEPublication getPublicationFromNode(Node objectNode) {
        // Returns null when objectNode has no direct PUBLISHERCONFIG child. If there are several,
        // selectSingleNode uses only the first.
        FMEPublication object = null;
        // Get the node for the object.
        Node node = objectNode.selectSingleNode("./PUBLISHERCONFIG");
        if (node != null) {
            object = new FMEPublication(node);
        } 
        return object;
    }
    
    /**
     * Creates a list of publications from an XML node.
     * @param objectsNode
     * @return The list of publications.
     */
    public static List<IFMEPublication> getPublicationsFromNode(Node objectsNode) {
        // An objectsNode with no PUBLISHERCONFIG children yields an empty list, never null.
        List<IFMEPublication> objects = new ArrayList<IFMEPublication>();
        // Get the node for the object.
        List<Node> nodes = objectsNode.selectNodes("./PUBLISHERCONFIG");
        for (Node node : nodes) {
            FMEPublication object = new FMEPublication(node);
            objects.add(object);
        } 
        return objects;
    }
    
    /**
     * Adds an IFMEPublication to the specified element.
     * @param obj The IFMEPublication to add.
     * @param root The element to add to.
     * @return The element added to.
     */
    public static Element addElement(IFMEPublication obj, Element root) {
        
        // Attribute and child names must match the node constructor and getTopicsListHelper
        // exactly, or a round trip loses data. Reading is by name, so child order does not matter
        // to it.
        Element elem = root.addElement("PUBLISHERCONFIG");		
        elem.addAttribute("name", obj.getName());
        elem.addAttribute("publisher_name", obj.getPublisherName());
        // dom4j adds no attribute for a null value. A null owner therefore comes back as "" after
        // decoding.
        elem.addAttribute("owner", obj.getOwner());
        // Written as "true" or "false", which matches the Boolean.valueOf parse on read.
        elem.addAttribute("isshareable", String.valueOf(obj.isShareable()));
        
        // Each topics container is written even when its list is empty. Reading an empty container
        // adds nothing.
        addTopicElementHelper(elem, "ASSIGNEDTOPICS", "ASSIGNEDTOPIC", obj.getAssignedTopics());
        addTopicElementHelper(elem, "SUCCESSTOPICS", "SUCCESSTOPIC", obj.getTopicsToNotifyOnSuccess());
        addTopicElementHelper(elem, "FAILURETOPICS", "FAILURETOPIC", obj.getTopicsToNotifyOnFailure());
        
        // The property element is a child of PUBLISHERCONFIG, where getPropertyAccessorFromNode
        // reads it.
        FMEPropertyAccessor.addElement(obj.getPropertyAccessor(), elem);
                
        return elem;
    }
    
    /*
     * Helper method for getting a publication's topics list from an xml node
     * @param node
     * @param topicsElementName
     * @param topicElementName
     * @param topics
     */
    private void getTopicsListHelper(Node node, String topicsElementName, String topicElementName, List<String> topics) {
        // Only direct children are searched, so nested containers are ignored. A topic element
        // without a topic attribute contributes "".
        List<Node> topicsNodes = node.selectNodes("./" + topicsElementName);
        for (Node topicsNode : topicsNodes) {
            List<Node> topicNodes = topicsNode.selectNodes("./" + topicElementName);
            for (Node topicNode : topicNodes) {
                String topicName = topicNode.valueOf("@topic");
                topics.add(topicName);
            }        
        }
    }
    
    /*
     * Helper method for adding a list of topics to an XML element.
     * @param elem
     * @param topicsElementName
     * @param topicElementName
     * @param topics
     */
    private static void addTopicElementHelper(Element elem, String topicsElementName, String topicElementName, List<String> topics) {
        // The container is always created. Iterating a null list throws before any topic element
        // is added.
        Element assignedTopicsElem = elem.addElement(topicsElementName);
        
        for (String topic : topics) {
            Element assignedTopicElem = assignedTopicsElem.addElement(topicElementName);
            assignedTopicElem.addAttribute("topic", topic);            
        }    
    }    
    
    /**
     * Encodes this publication into the given element.
     */
    @Override
    public void encodeTo(Element root) {
        // Each call appends a new PUBLISHERCONFIG element. Encoding twice into the same root
        // yields two copies.
        addElement(this, root);
    }
    
    /* Attribute Members */
    
    private String name_;
    private String publisherName_;
    /**
     * These initial lists matter only to the node constructor. The other constructors and the
     * setters replace them.
     */
    private List<String> assignedTopics_ = new ArrayList<String>();
    private IFMEPropertyAccessor propAccessor_;
    private String owner_;
    private boolean isShareable_;
    private List<String> successTopics_ = new ArrayList<String>();
    private List<String> failureTopics_ = new ArrayList<String>();
}
