package COM.elrolix.fmeserver.api.project;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * FME Server project item provides access to item related to the project
 */
public class FMEProjectItem implements IFMEProjectItem, IFMEServerMessageConstants {
    private final FMEProjectItemType type_;
    private final String scope_;
    private final String name_;

    /**
     * Constructs a new project item with the given parameters.
     * 
     * @param type The project item type which cannot be null
     * @param scope The project item scope (depends on the type)
     * @param name The project item name
     */
    public FMEProjectItem(FMEProjectItemType type, String scope, String name) {
        // type is not checked here, but addElement calls getType().toString(), so an item with a
        // null type fails when it is encoded.
        type_ = type;
        // A null scope is stored as an empty string, so items built here never have a null scope.
        // That is the same form removeItem treats as unscoped.
        if (scope != null)
            scope_ = scope;
        else
            scope_ = ""; //$NON-NLS-1$
        name_ = name;
    }

    /**
     * itemtype must be exactly the name of an FMEProjectItemType constant. An unknown or missing
     * value makes Enum.valueOf throw IllegalArgumentException. A missing itemscope or itemname
     * reads as an empty string.
     */
    public FMEProjectItem(Node node) {
        type_ = FMEProjectItemType.valueOf(node.valueOf("@itemtype")); //$NON-NLS-1$
        scope_ = node.valueOf("@itemscope"); //$NON-NLS-1$
        name_ = node.valueOf("@itemname"); //$NON-NLS-1$
    }

    /**
     * Returns the project item type
     * 
     * @return The project item type
     */
    public FMEProjectItemType getType() {
        return type_;
    }

    /**
     * Returns the project item scope 
     * 
     * @return The project item scope
     */
    public String getScope() {
        return scope_;
    }

    /**
     * Returns the project item name 
     * 
     * @return The project item name
     */
    public String getItemName() {
        return name_;
    }

    /**
     * Hashes the same three fields that equals compares, which keeps equal items together in the
     * HashSet used by FMEProjectDeleteResult.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((type_ == null) ? 0 : type_.hashCode());
        result = prime * result + ((scope_ == null) ? 0 : scope_.hashCode());
        result = prime * result + ((name_ == null) ? 0 : name_.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        // Only FMEProjectItem instances can be equal; another IFMEProjectItem implementation with
        // the same values is not.
        if (!(o instanceof FMEProjectItem))
            return false;
        FMEProjectItem item = (FMEProjectItem) o;

        return (type_ == item.type_) && ((scope_ == null && item.getScope() == null) || (scope_ != null && scope_.equals(item.getScope())))
                && ((name_ == null && item.getItemName() == null) || (name_ != null && name_.equals(item.getItemName())));
    }

    /**
     * Only direct PROJECTITEM children are read. The result is an empty list when there are none.
     */
    public static ArrayList<IFMEProjectItem> getProjectItemsFromNode(Node projectItemsNode) {
        ArrayList<IFMEProjectItem> items = new ArrayList<IFMEProjectItem>();
        List<?> nodes = projectItemsNode.selectNodes("./PROJECTITEM"); //$NON-NLS-1$
        Iterator<?> iter = nodes.iterator();
        while (iter.hasNext()) {
            Node node = (Node) iter.next();
            FMEProjectItem item = new FMEProjectItem(node);
            items.add(item);
        }
        return items;
    }

    public static IFMEProjectItem getProjectItemFromNode(Node projectItemNode) {
        IFMEProjectItem item = null;
        Node node = projectItemNode.selectSingleNode("./PROJECTITEM");
        if (node != null)
            item = new FMEProjectItem(node);
        return item;
    }

    /**
     * The attribute names must match those read by the Node constructor.
     */
    static Element addElement(IFMEProjectItem projectItem, Element root) {
        Element elem = root.addElement("PROJECTITEM"); //$NON-NLS-1$
        elem.addAttribute("itemtype", projectItem.getType().toString()); //$NON-NLS-1$
        elem.addAttribute("itemscope", projectItem.getScope()); //$NON-NLS-1$
        elem.addAttribute("itemname", projectItem.getItemName()); //$NON-NLS-1$
        return elem;
    }
}
