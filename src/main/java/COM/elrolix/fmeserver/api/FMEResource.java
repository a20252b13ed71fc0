package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * An FMEResource object describes an additional file associated with a
 * particular FME Item: its name, description and file size.
 * 
 * @see IFMEResource
 */
public class FMEResource implements IFMEResource, IFMEServerMessageConstants {
    private String name_;			//the name of the resource file 
    private String description_;	//the description of the the resource file 
    private long fileSize_;			//the size of the resource file in bytes

    public FMEResource(String name, String description, long fileSize) {
        name_ = name;
        description_ = description;
        fileSize_ = fileSize;
    }

    public FMEResource(Node node) {
        name_ = node.valueOf("@name");
        description_ = node.valueOf("@description");
        // A missing or non-numeric filesize makes Long.valueOf throw NumberFormatException.
        fileSize_ = Long.valueOf(node.valueOf("@filesize"));
    }

    public String getName() {
        // Fields may be null when built with the first constructor, so the getters pass them
        // through prettyUpString.
        return FMEServerUtils.prettyUpString(name_);
    }

    public String getDescription() {
        return FMEServerUtils.prettyUpString(description_);
    }

    public long getFileSize() {
        return fileSize_;
    }

    /* used to build list of resources for an item summary */
    public static ArrayList<IFMEResource> getResourcesFromNode(Node resourceNodes) {
        ArrayList<IFMEResource> auxResources = new ArrayList<IFMEResource>();
        // Only direct RESOURCE children are read. The list is empty when there are none.
        List<Node> nodes = resourceNodes.selectNodes("./RESOURCE");
        for (Node node: nodes) {
            FMEResource auxResource = new FMEResource(node);
            auxResources.add(auxResource);
        }
        return auxResources;
    }

    /* used to build a single resource for an item summary, only the first is used */
    public static IFMEResource getResourceFromNode(Node resourceNode) {
        FMEResource auxResource = null;
        // Only the first RESOURCE child is used. The result is null when there is none.
        Node node = resourceNode.selectSingleNode("./RESOURCE");
        if (node != null)
            auxResource = new FMEResource(node);
        return auxResource;
    }

    static Element addElement(IFMEResource ar, Element root) {
        Element elem = root.addElement("RESOURCE");
        elem.addAttribute("name", ar.getName());
        elem.addAttribute("description", ar.getDescription());
        // Written as a decimal string, which the Node constructor parses back with Long.valueOf.
        elem.addAttribute("filesize", String.valueOf(ar.getFileSize()));
        return elem;
    }

    public void encodeTo(Element root) {
        addElement(this, root);
    }
}
