/*
 * Represents one flat project item identified by type, scope and name, with an optional legacy
 * name, and converts it to and from a PROJECTITEM element. Equality and hashing use type, scope
 * and name only, so two items that differ only in legacy name are equal and collide in hash-based
 * collections.
 */
package COM.elrolix.fmeserver.api.project;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMEProjectItem implements IFMEProjectItem, IFMEServerMessageConstants {
    private final FMEProjectItemType type_;
    private final String scope_;
    private final String name_;
    private final String legacyName_;

    public FMEProjectItem(FMEProjectItemType type, String scope, String name) {
        this(type, scope, name, null);
    }

    public FMEProjectItem(FMEProjectItemType type, String scope, String name, String legacyName) {
        this.type_ = type;
        // Null scope and legacy name are stored as empty strings; the name is kept as given, so it
        // may be null.
        this.scope_ = Objects.requireNonNullElse(scope, "");
        this.legacyName_ = Objects.requireNonNullElse(legacyName, "");
        this.name_ = name;
    }

    public FMEProjectItem(Element node) {
        this.type_ = IFMEProjectItem.FMEProjectItemType.valueOf(node.attributeValue("itemtype"));
        // Attributes are stored as read, so a missing itemscope or itemlegacyname gives null
        // rather than the empty string the other constructors store.
        this.scope_ = node.attributeValue("itemscope");
        this.name_ = node.attributeValue("itemname");
        this.legacyName_ = node.attributeValue("itemlegacyname");
    }

    @Override
    public FMEProjectItemType getType() {
        return this.type_;
    }

    @Override
    public String getScope() {
        return this.scope_;
    }

    @Override
    public String getItemName() {
        return this.name_;
    }

    @Override
    public String getItemLegacyName() {
        return this.legacyName_;
    }

    // The legacy name does not take part in equality or hashing.
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same three fields that equals compares, so equal items always hash alike.
        result = (prime * result) + ((this.type_ == null) ? 0 : this.type_.hashCode());
        result = (prime * result) + ((this.scope_ == null) ? 0 : this.scope_.hashCode());
        result = (prime * result) + ((this.name_ == null) ? 0 : this.name_.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        if (!(o instanceof FMEProjectItem other))
            return false;

        // Type is compared with ==, which is exact for enum constants, and scope and name are
        // compared null-safely. Null and empty differ: an item parsed without itemscope has scope
        // null, which does not equal an item built in code with scope null, stored as "", because
        // null matches only null.
        return this.type_ == other.type_
                && ((this.scope_ == null && other.getScope() == null) || (this.scope_ != null && this.scope_.equals(other.getScope())))
                && ((this.name_ == null && other.getItemName() == null) || (this.name_ != null && this.name_.equals(other.getItemName())));
    }

    public static List<IFMEProjectItem> getProjectItemsFromNode(Element projectItemsNode) {
        // Reads direct PROJECTITEM children only; an element with none gives an empty list.
        return projectItemsNode.elements("PROJECTITEM").stream()
                .<IFMEProjectItem>map(FMEProjectItem::new)
                .collect(Collectors.toList());
    }

    static IFMEProjectItem getProjectItemFromNode(Element projectItemNode) {
        // Reads only the first PROJECTITEM child and returns null when there is none.
        return Optional.ofNullable(projectItemNode.element("PROJECTITEM"))
                .map(FMEProjectItem::new)
                .orElse(null);
    }

    static void addElement(IFMEProjectItem projectItem, Element root) {
        // Writes the four attributes the Element constructor reads, with no nested children.
        Element elem = root.addElement("PROJECTITEM");
        elem.addAttribute("itemtype", projectItem.getType().toString());
        elem.addAttribute("itemscope", projectItem.getScope());
        elem.addAttribute("itemname", projectItem.getItemName());
        elem.addAttribute("itemlegacyname", projectItem.getItemLegacyName());
    }

    @Override
    public void encodeTo(Element root) {
        addElement(this, root);
    }
}
