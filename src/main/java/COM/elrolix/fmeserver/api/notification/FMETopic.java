package COM.elrolix.fmeserver.api.notification;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 
 * Implementation of IFMETopic. Contains notification topic information
 *
 */
public class FMETopic implements IFMETopic, IFMEServerMessageConstants {

	/**
	 * Fields hold raw values; the getters pass them through FMEServerUtils.prettyUpString.
	 */
	private String name_;
	private String owner_;
	private String description_;
	private boolean isShareable_;
	private boolean isEnabled_;
	private UUID ownerID_;
	
	public FMETopic(String name, String description)
	{
		// Owner defaults to null and shareable to false.
		this(name, description, null);
	}
	
	public FMETopic(String name, String description, String owner)
	{
		this(name, description, owner, false);
	}
	
	public FMETopic(String name, String description, String owner, boolean isShareable)
	{
		this(name, description, true, null, owner, isShareable);
	}

	public FMETopic(String name, String description, boolean isEnabled, String owner, boolean isShareable)
	{
		this(name, description, isEnabled, null, owner, isShareable);
	}

	public FMETopic(String name, String description, boolean isEnabled, UUID ownerID, String owner, boolean isShareable)
	{
		isEnabled_ = isEnabled;
		ownerID_ = ownerID;
		name_ = name;
		description_ = description;
		owner_ = owner;
		isShareable_ = isShareable;
	}
	
	public FMETopic(Node node)
	{
		// Missing attributes become empty strings; isshareable is true only for the text "true" in
		// any case.
		this(node.valueOf("@name"), 
				node.valueOf("@description"),
				node.valueOf("@owner"),
				Boolean.valueOf(node.valueOf("@isshareable")).booleanValue());		
		// A topic written without the attribute is enabled.
		isEnabled_ = !"false".equalsIgnoreCase(node.valueOf("@isenabled"));
		String ownerID = node.valueOf("@ownerid");
		ownerID_ = ownerID.isEmpty() ? null : UUID.fromString(ownerID);
	}

	@Override
	public boolean isEnabled()
	{
		return isEnabled_;
	}

	@Override
	public UUID getOwnerID()
	{
		return ownerID_;
	}
	
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.notification.IFMETopic#getName()
	 */
	public String getName() 
	{
		return FMEServerUtils.prettyUpString(name_);
	}
	
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.notification.IFMETopic#getOwner()
	 */
	public String getOwner()
	{
		return FMEServerUtils.prettyUpString(owner_);
	}

	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.notification.IFMETopic#getDescription()
	 */
	public String getDescription()
	{
		return FMEServerUtils.prettyUpString(description_);
	}
	
	/* (non-Javadoc)
	 * @see COM.elrolix.fmeserver.api.notification.IFMETopic#isShareable()
	 */
	public boolean isShareable()
	{
		return isShareable_;
	}
	
	/*
     * This method looks for TOPIC node under the supplied node
     * and returns a IFMETopic object built from it.
     * The Objects built from this data can be used to manage notifications for the FME Server.
     */
    public static IFMETopic getTopicFromNode(Node objectNode) {
        FMETopic object = null;
		// Only the first direct TOPIC child is used; returns null when there is none.
		Node node = objectNode.selectSingleNode("./TOPIC");
		if (node != null) {
			object = new FMETopic(node);
		}
		return object;
	}
    
    /*
     * This method looks for all TOPIC elements directly under the objectsNode
     * node and returns a list of IFMETopic objects built from them.
     * The Objects built from this data can be used to manage topics.
     */
	@SuppressWarnings("unchecked")
	public static List<IFMETopic> getTopicsFromNode(Node objectsNode) {
		List<IFMETopic> objects = new ArrayList<IFMETopic>();
		// Direct children only; returns an empty list, never null, when none match.
		List<Node> nodes = objectsNode.selectNodes("./TOPIC");
		for (Node node : nodes) {
			FMETopic object = new FMETopic(node);
			objects.add(object);
		}
		return objects;
	}
	
	/*
	 * Adds a TOPIC element under the supplied element root describing
	 * the topic specified by the obj object.
	 */
	static Element addElement(IFMETopic obj, Element root) {
		
		Element elem = root.addElement("TOPIC");
    	// Written from the getters, so the XML holds the prettyUpString values, and reading it
    	// back gives those rather than the raw fields.
    	elem.addAttribute("name", obj.getName());
    	elem.addAttribute("description", obj.getDescription());
    	elem.addAttribute("owner", obj.getOwner());
    	elem.addAttribute("isshareable", String.valueOf(obj.isShareable()));    		
    	elem.addAttribute("isenabled", String.valueOf(obj.isEnabled()));
    	if (obj.getOwnerID() != null)
    		elem.addAttribute("ownerid", obj.getOwnerID().toString());
        
        return elem;
	}
	
	/**
	 * Write the class data to the provided root element
	 */
	public void encodeTo(Element root) {
        // Delegates to the static writer so every IFMETopic is encoded the same way.
        addElement(this, root);
    }
}
