/*
 * Represents a project item together with the items it depends on, forming a tree that maps onto
 * nested PROJECTITEM elements. The Element constructor and getProjectDependencyItemsFromNode call
 * each other to read that tree recursively, and addElement recurses the same way to write it.
 * toProjectItem turns one node into a flat FMEProjectItem that keeps the type, scope and name but
 * drops the dependencies.
 */
package COM.elrolix.fmeserver.api.project;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Element;

/**
 * Implementation of an FME Project dependency item.
 */
public class FMEProjectDependencyItem implements IFMEProjectDependencyItem, IFMEServerMessageConstants
{
    private final FMEProjectDependencyItemType type_;
    private final String scope_;
    private final String name_;
    /**
     * Starts empty in the field constructors and is filled by addDependencies; the XML constructor
     * fills it from nested children instead.
     */
    private final List<IFMEProjectDependencyItem> dependencies_;

    public FMEProjectDependencyItem(FMEProjectDependencyItemType type,
                                    String scope,
                                    String name)
    {
        this.type_ = type;
        // A null scope becomes an empty string here, but the XML constructor stores whatever the
        // attribute gives, so a missing itemscope stays null there.
        this.scope_ = (scope == null ? "" : scope);
        this.name_ = name;
        this.dependencies_ = new ArrayList<>();
    }

    // Convenience constructor for items without a scope
    public FMEProjectDependencyItem(FMEProjectDependencyItemType type,
                                    String name) {
        this(type, null, name);
    }

    public FMEProjectDependencyItem(Element node)
    {
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when itemtype is missing.
        this.type_ = FMEProjectDependencyItemType.valueOf(node.attributeValue("itemtype"));
        this.scope_ = node.attributeValue("itemscope");
        this.name_ = node.attributeValue("itemname");
        // Recurses into the nested PROJECTITEM children, so the whole subtree is built before this
        // constructor returns.
        this.dependencies_ = getProjectDependencyItemsFromNode(node);
    }

    @Override
    public FMEProjectDependencyItemType getType()
    {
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
    public List<IFMEProjectDependencyItem> getDependencies() {
        return this.dependencies_;
    }

    @Override
    public void addDependencies(List<IFMEProjectDependencyItem> dependencies) {
        // Appends the given items without removing duplicates; the list returned by
        // getDependencies is this same live list.
        this.dependencies_.addAll(dependencies);
    }

    public static List<IFMEProjectDependencyItem> getProjectDependencyItemsFromNode(Element node)
    {
        // Reads only direct children; deeper levels are reached through the constructor's own call
        // back into this method.
        return node.elements("PROJECTITEM").stream()
                .<IFMEProjectDependencyItem>map(FMEProjectDependencyItem::new)
                .collect(Collectors.toList());
    }

    static void addElement(IFMEProjectDependencyItem item, Element root) {
        Element elem = root.addElement("PROJECTITEM");
        elem.addAttribute("itemtype", item.getType().toString());
        elem.addAttribute("itemscope", item.getScope());
        elem.addAttribute("itemname", item.getItemName());
        // Recursion writes each dependency as a PROJECTITEM nested inside its parent, the shape
        // the XML constructor reads back.
        for (IFMEProjectDependencyItem dependency : item.getDependencies())
            FMEProjectDependencyItem.addElement(dependency, elem);
    }

    @Override
    public void encodeTo(Element root) {
        addElement(this, root);
    }

    @Override
    public IFMEProjectItem toProjectItem() {
        // Dependencies are not carried over, and the three-argument FMEProjectItem constructor
        // leaves the legacy name empty.
        return new FMEProjectItem(toProjectItemType(type_), this.scope_, this.name_);
    }

    private IFMEProjectItem.FMEProjectItemType toProjectItemType(FMEProjectDependencyItemType dependencyItemType) {
        IFMEProjectItem.FMEProjectItemType type = null;
        // Most names carry over unchanged, but SHAREDRESOURCECONNECTION becomes SHAREDRESOURCE and
        // CONNECTION becomes NAMEDCONNECTION. A constant with no case here leaves type null.
        switch (dependencyItemType) {
            case WORKSPACE:
                type = IFMEProjectItem.FMEProjectItemType.WORKSPACE;
                break;
            case SCHEDULE:
                type = IFMEProjectItem.FMEProjectItemType.SCHEDULE;
                break;
            case TOPIC:
                type = IFMEProjectItem.FMEProjectItemType.TOPIC;
                break;
            case SHAREDRESOURCEPATH:
                type = IFMEProjectItem.FMEProjectItemType.SHAREDRESOURCEPATH;
                break;
            case SHAREDRESOURCECONNECTION:
                type = IFMEProjectItem.FMEProjectItemType.SHAREDRESOURCE;
                break;
            case USERACCOUNT:
                type = IFMEProjectItem.FMEProjectItemType.USERACCOUNT;
                break;
            case USERTOKEN:
                type = IFMEProjectItem.FMEProjectItemType.USERTOKEN;
                break;
            case APP:
                type = IFMEProjectItem.FMEProjectItemType.APP;
                break;
            case APPAUTOMATION:
                type = IFMEProjectItem.FMEProjectItemType.APPAUTOMATION;
                break;
            case CONNECTION:
                type = IFMEProjectItem.FMEProjectItemType.NAMEDCONNECTION;
                break;
            case AUTOMATION:
                type = IFMEProjectItem.FMEProjectItemType.AUTOMATION;
                break;
            case PACKAGE:
                type = IFMEProjectItem.FMEProjectItemType.PACKAGE;
                break;
            case DEPLOYMENTPARAMETER:
                type = IFMEProjectItem.FMEProjectItemType.DEPLOYMENTPARAMETER;
                break;
            case APPAR:
                type = IFMEProjectItem.FMEProjectItemType.APPAR;
                break;
        }
        return type;
    }
}
