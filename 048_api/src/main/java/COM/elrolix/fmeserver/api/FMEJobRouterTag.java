package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Provides a tagName, engines, and repositories.
 */
public class FMEJobRouterTag implements IFMEJobRouterTag, IFMEServerMessageConstants, IFMEServerAPIConstants {
	/**
     * The name of the tag.
     */
    private String tagName_;
    
	/**
     * The description of the tag.
     */
    private String tagDescription_ = "";
    
    /**
     * The repositories of the tag.
     */
    private List<String> repositories_ = new ArrayList<String>();
    
    /**
     * The engines of the tag.
     */
    private List<String> engines_ = new ArrayList<String>();
    
    /**
     * The default state of the tag.
     */
    private boolean isDefault_;
    
    /**
     * The constructor of the tag.
     * 
     * @param name The name for the tag.
     * @param description The description for the tag.
     * @param engines The engine associations for the tag.
     * @param repositories The repository associations for the tag.
     */
    public FMEJobRouterTag(String name, String description, List<String> engines, List<String> repositories) {
    	// The name is stored unchecked. FMEJobRouterManager rejects a null or empty name only when
    	// the tag is sent. A null description or list keeps the empty default, so these getters
    	// never return null for a tag built here.
    	tagName_ = name;
    	
    	if (description != null) {
    		tagDescription_ = description;
    	}
    	
    	if (engines != null) {
    		// The caller's list is kept by reference, not copied, so later changes to it also
    		// change this tag.
    		engines_ = engines;
    	}
    	
    	if (repositories != null) {
    		repositories_ = repositories;
    	}
    	
    	isDefault_ = false;
    }
    
    /**
     * The constructor of the tag, that takes an XML node as a parameter, 
     * and fills the data.
     * 
     * @param node The XML node holding the tag's fields.
     */
    public FMEJobRouterTag(Node node) {
    	// dom4j's valueOf gives an empty string for a missing attribute. Boolean.valueOf is true
    	// only for the text "true" in any case, so an absent or other isdefault value means not
    	// default.
    	tagName_ = node.valueOf("@name");
    	tagDescription_ = node.valueOf("@description");
        isDefault_ = Boolean.valueOf(node.valueOf("@isdefault"));
        
    	// These append to the lists created by the field initializers, so a node without
    	// assignment elements yields empty lists.
    	getAssignmentsListHelper(node, "ASSIGNEDENGINES", "ASSIGNEDENGINE", "engine", engines_);
    	getAssignmentsListHelper(node, "ASSIGNEDREPOSITORIES", "ASSIGNEDREPOSITORY", "repository", repositories_);
    }
    
    /**
     * Retrieves the tagName from the object.
     * @return tagName
     */
    @Override
    public String getName() {
        return tagName_;
    }
    
    /**
     * Retrieves the tagDescription from the object.
     * @return tagDescription
     */
    @Override
    public String getDescription() {
    	return tagDescription_;
    }
    
    /**
     * Retrieves the engines from the object.
     * @return engines.
     */
    @Override
    public List<String> getEngineAssociations() {
    	// The internal list itself is returned, so a caller that modifies it changes this tag.
    	return engines_;
    }
    
    /**
     * Retrieves the repositories from the object.
     * @return repositories.
     */
    @Override
    public List<String> getRepositoryAssociations() {
    	return repositories_;
    }
    
    /**
     * Indicates whether this tag is the default tag.
     * 
     * @return True if this is the default tag, false otherwise.
     */
	@Override
	public boolean isDefaultTag() {
		return isDefault_;
	}

	/**
     * Sets whether or not this tag is the default tag.
     * @param isDefaultTag True to make this tag the default tag, false otherwise.
     */
	public void setDefaultTag(boolean isDefaultTag) {
		this.isDefault_ = isDefaultTag;
	}

	/**
	 * Extracts the tagName, engines and repositories from an XML node that contains an
	 * IFMEJobRouterTag.
	 * 
	 * @param tagNode A node holding the IFMEJobRouterTag's fields.
	 * 
	 * @return An IFMEJobRouterTag extracted from the node, or null if no node was found.
	 */
	public static IFMEJobRouterTag getJobRouterTagFromNode(Node tagNode) {
		FMEJobRouterTag tag = null;
		Node node;
		// if node is JOBROUTERTAG, create the object, return
		node = tagNode.selectSingleNode("./JOBROUTERTAG");
		// Only a direct JOBROUTERTAG child is looked at, and only the first if there are several.
		// With none, the result is null.
		if (node != null) {
			tag = new FMEJobRouterTag(node);
		}
		
		return tag;
	}

	/**
	 * Extracts a List of IFMEJobRouterTag objects from an XML node that contains an 
	 * encoded list of this remote node's IFMEJobRouterTag.
	 * 
	 * @param repositoryNodes A node holding the list of IFMEJobRouterTag.
	 * 
	 * @return A List containing the IFMEJobRouterTag objects.
	 */
	public static ArrayList<IFMEJobRouterTag> getJobRouterTagsFromNode(Node repositoryNodes) {
		ArrayList<IFMEJobRouterTag> tags = new ArrayList<IFMEJobRouterTag>();
		
		List<org.dom4j.Node> nodes = repositoryNodes.selectNodes("./JOBROUTERTAG");
		// Each direct JOBROUTERTAG child becomes one tag, in document order. With no children the
		// result is an empty list, never null.
		for (Node node : nodes) {
			FMEJobRouterTag tag = new FMEJobRouterTag(node);
			tags.add(tag);
		}
		
		return tags;
	}
	
    /**
     * Gets an assigned <ASSIGNEDENGINES>, <ASSIGNEDENGINE>,
     * or <ASSIGNEDREPOSITORIES>, <ASSIGNEDREPOSITORY> list from given an xml node
     * to get the list from.
     * @param node The node containing the assignments.
     * @param assignmentsElementName The name of the assignments element to look for. (Plural)
     * @param assignmentElementName The name of the assignment element to look for. (Singular)
     * @param assignmentName The name of the assignment identifier.
     * @param assignments The list to put the assignments into.
     */
    private void getAssignmentsListHelper(Node node, String assignmentsElementName, 
    									  String assignmentElementName, 
    									  String assignmentName, List<String> assignments) {
    	// Every matching container is read and its entries appended in document order, so two
    	// ASSIGNEDENGINES elements merge into one list. Entries already in the list are kept.
    	List<org.dom4j.Node> topicsNodes = node.selectNodes("./" + assignmentsElementName);
    	
    	for (org.dom4j.Node topicsNode : topicsNodes) {
			List<org.dom4j.Node> topicNodes = topicsNode.selectNodes("./" + assignmentElementName);
			
			for (org.dom4j.Node topicNode : topicNodes) {
				String topicName = topicNode.valueOf("@" + assignmentName);
				assignments.add(topicName);
			}
		}
    }
    
    /**
     * Adds a tag, and its assigned engines and repositories to the DOM4j XML
     * tag.
     * 
     * @param tag The tag to add.
     * @param root The DOM4j parent element to add the tag to.
     * 
     * @return The added element.
     */
    static Element addElement(IFMEJobRouterTag tag, Element root) {
    	// These element and attribute names must match the ones read by the Node constructor and
    	// getAssignmentsListHelper, or an encoded tag will not read back the same.
    	Element elem = root.addElement("JOBROUTERTAG");
    	elem.addAttribute("name", tag.getName());
    	elem.addAttribute("description", tag.getDescription());
    	elem.addAttribute("isdefault", String.valueOf(tag.isDefaultTag()));
    	
    	addAssignedElementHelper(elem, "ASSIGNEDENGINES", "ASSIGNEDENGINE", 
    							 "engine", tag.getEngineAssociations());
    	
    	addAssignedElementHelper(elem, "ASSIGNEDREPOSITORIES", "ASSIGNEDREPOSITORY",
    							 "repository", tag.getRepositoryAssociations());
    	
    	return elem;
    }
    
    /**
     * Helper method to add assignments to the DOM4j XML assignment elements.
     * @param elem The parent element.
     * @param assignmentsElementName The name of the <assignments></assignments> element.
     * @param assignmentElementName The name of the <assignment></assignment> element.
     * @param assignmentName The name of the element's attribute.
     * @param assignments The list of assignments to create.
     */
    private static void addAssignedElementHelper(Element elem, String assignmentsElementName, 
    		          		String assignmentElementName, String assignmentName, List<String> assignments) {
    	// The plural container is always written, even for an empty list, and it reads back as an
    	// empty list.
    	Element assignmentsElement = elem.addElement(assignmentsElementName);
    	
    	for (String assignment : assignments) {
			Element assignmentElement = assignmentsElement.addElement(assignmentElementName);
			assignmentElement.addAttribute(assignmentName, assignment);
		}
    }
    
    /**
     * Encodes this object's IFMEJobRouterTag data into the XML element that is
     * passed in.
     *
     * @param root The XML element that will have the IFMEJobRouterTag's properties encoded into it.
     */
	@Override
	public void encodeTo(Element root) {
		FMEJobRouterTag.addElement(this, root);
	}
}
