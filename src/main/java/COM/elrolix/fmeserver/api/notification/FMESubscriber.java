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
 * A subscriber.
 */
public class FMESubscriber implements IFMESubscriber, IFMEServerMessageConstants {
	/** Subscriber name. */
	private String name_;

	/** Subscriber display name. */
	private String displayName_;
	
	/** Prop Accessor. */
	private IFMEPropertyAccessor propAccessor_;
	
	/**
	 * Constructor.
	 * 
	 * @param name subscriber name
	 * @param displayName display name
	 */
	public FMESubscriber(String name, String displayName) {
		name_ = name;
		displayName_ = displayName;
		// Each new subscriber gets its own fresh property accessor, so getPropertyAccessor() is
		// not null for objects built this way.
		propAccessor_ = new FMEPropertyAccessor();
	}
	
	/**
	 * Constructor based on the specified Node.
	 * @param node      Node
	 */
	public FMESubscriber(Node node) {
		// Missing attributes read as empty strings. These names must match those written by
		// addElement.
		name_ = node.valueOf("@name");
		displayName_ = node.valueOf("@display_name");
		// The properties are read from the same SUBSCRIBER node that addElement nests them in.
		propAccessor_ = FMEPropertyAccessor.getPropertyAccessorFromNode(node);		
	}
	
	/**
	 * Returns the name of the subscriber.
	 * @return String  The name of the subscriber.
	 */	
	public String getName() {
		return FMEServerUtils.prettyUpString(name_);
	}
	
	/**
	 * Returns the display name of the subscriber.
	 * @return String  The display name of the subscriber.
	 */	
	public String getDisplayName() {
		return FMEServerUtils.prettyUpString(displayName_);
	}
	
	/**
	 * Retrieve the property accessor.
	 * 
	 * @return the property accessor.
	 */
	public IFMEPropertyAccessor getPropertyAccessor() {
		return propAccessor_;
	}

	/**
	 * Builds an object from a node of the message.
	 * @param objectNode		Object Node
	 * @return	Object
	 */
	public static IFMESubscriber getSubscriberFromNode(Node objectNode) {
		FMESubscriber obj = null;
		// Only the first SUBSCRIBER child is used. Returns null when there is none.
		Node node = objectNode.selectSingleNode("./" + "SUBSCRIBER");
		if (node != null) 
			obj = new FMESubscriber(node);
		return obj;
	}

	/**
	 * Builds a list of objects from a node of the message.
	 * @param objectsNode		Objects Node
	 * @return	list of objects
	 */
	public static List<IFMESubscriber> getSubscribersFromNode(Node objectsNode) {
		List<IFMESubscriber> objects = new ArrayList<IFMESubscriber>();
		// Returns an empty list, never null, when there is no SUBSCRIBER child. The order follows
		// the document.
		List<Node> nodes = objectsNode.selectNodes("./" + "SUBSCRIBER");
		for (Node node : nodes) {
			FMESubscriber object = new FMESubscriber(node);
			objects.add(object);			
		}
		return objects;
	}
	
	/**
	 * Add a node to the specified root.
	 * @param obj	Object
	 * @param root	Root Element
	 * @return Element  The added element
	 */
	public static Element addElement(IFMESubscriber obj, Element root) {
		Element elem = root.addElement("SUBSCRIBER");
		// The prettied values from the getters are written, not the raw fields.
		elem.addAttribute("name", obj.getName());
		elem.addAttribute("display_name", obj.getDisplayName());
		// The properties are nested inside SUBSCRIBER, because that is where the Node constructor
		// looks for them.
		FMEPropertyAccessor.addElement(obj.getPropertyAccessor(), elem);
		return elem;
	}

	/**
	 * Adds the XML nodes from this object to the specified root.
	 * @param root Element   The root
	 */
	public void encodeTo(Element root) {
		addElement(this, root);
	}
}
