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
 * Implementation of a relay publisher for FMEServer
 */
public class FMEPublisher implements IFMEPublisher, IFMEServerMessageConstants {
    /**
     * Constructs a new publisher.
     * @param name The name of the publisher.
     * @param displayName The dispaly name for the publisher.
     */
    public FMEPublisher(String name, 
                        String displayName) {
        name_ = name;
        displayName_ = displayName;
        // A new publisher starts with an empty property accessor. The node constructor reads
        // properties from the PUBLISHER element instead.
        propAccessor_ = new FMEPropertyAccessor();
    }
    
    
    /**
     * Constructs a new publisher from an XML node.
     */
    public FMEPublisher(Node node) {
        // Missing attributes read as "", not null.
        name_ = node.valueOf("@name");
        displayName_ = node.valueOf("@display_name");
        propAccessor_ = FMEPropertyAccessor.getPropertyAccessorFromNode(node);
    }
    
    @Override
    public String getName() {
        return FMEServerUtils.prettyUpString(name_);
    }
    
    @Override
    public String getDisplayName() {
        return FMEServerUtils.prettyUpString(displayName_);
    }
        
    @Override
    public IFMEPropertyAccessor getPropertyAccessor() {
        return propAccessor_;
    }
    
    /**
     * Creates a publisher from an XML node.
     * @param objectNode
     * @return The publisher or null.
     */
    public static IFMEPublisher getPublisherFromNode(Node objectNode) {
        FMEPublisher obj = null;
        // Get the node for the object.
        Node node = objectNode.selectSingleNode("./PUBLISHER");
        if (node != null) {
            obj = new FMEPublisher(node);
        } 
        return obj;
    }
    
    /**
     * Creates a list of publishers from an XML node.
     * @param objectsNode
     * @return The list of publishers.
     */
    public static List<IFMEPublisher> getPublishersFromNode(Node objectsNode) {
        // An empty list, never null, when no PUBLISHER children exist.
        List<IFMEPublisher> objects = new ArrayList<IFMEPublisher>();
        // Get the node for the object.
        List<Node> nodes = objectsNode.selectNodes("./PUBLISHER");
        for (Node node : nodes) {
            FMEPublisher object = new FMEPublisher(node);
            objects.add(object);
        } 
        return objects;
    }
    
    /**
     * Adds an IFMEPublisher to the specified element.
     * @param obj The IFMEPublisher to add.
     * @param root The element to add to.
     * @return The element added to.
     */
    public static Element addElement(IFMEPublisher obj, Element root) {		
        // Attribute names must match those read by the node constructor. The values written are
        // the prettyUpString forms.
        Element elem = root.addElement("PUBLISHER");		
        elem.addAttribute("name", obj.getName());
        elem.addAttribute("display_name", obj.getDisplayName());
        FMEPropertyAccessor.addElement(obj.getPropertyAccessor(), elem);
        return elem;
    }
    
    /**
     * Encodes this publisher into the given element.
     */
    @Override
    public void encodeTo(Element root) {
        // Each call appends a new PUBLISHER element to root.
        addElement(this, root);
    }
    
    
    /* Attribute Members */
    
    private String name_;
    private String displayName_;
    private IFMEPropertyAccessor propAccessor_;
}
