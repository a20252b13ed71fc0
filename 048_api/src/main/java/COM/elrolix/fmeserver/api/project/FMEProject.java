package COM.elrolix.fmeserver.api.project;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/** 
 * FME Server local objects implementation of IFMEProject. This 
 * class supports the serialization of the object from and to 
 * XML formatted data. 
 */
public class FMEProject implements IFMEProject, IFMEServerMessageConstants {
    private String name_;
    private String owner_;
    private String description_;
    private Date lastSaveDate_;
    private String userName_;
    private List<IFMEProjectItem> items_;
    private boolean isShareable_;

    /**
     * Constructs a new FMEProject object. 
     * 
     * @param name The name of the Project
     * @param description The description of the Project
     */
    public FMEProject(String name, String description) {
        this(name, description, null, null, null, false);
    }

    /** 
     * Constructs a FMEProject object from the set of directives provided. 
     * 
     * @param name The name of the Project
     * @param description The description of the Project
     * @param lastSaveDate The date the project was last saved
     * @param userName The username associated with the project
     * @param owner The owner of the project
     * @param isShareable Whether this is a shareable project
     */
    public FMEProject(String name, String description, Date lastSaveDate, String userName, String owner, boolean isShareable) {
        items_ = new ArrayList<IFMEProjectItem>();
        name_ = name;
        description_ = description;
        lastSaveDate_ = lastSaveDate;
        userName_ = userName;
        owner_ = owner;
        isShareable_ = isShareable;
    }

    /**
     * Builds a project from a PROJECT element using the attributes that addElement writes. A
     * missing attribute reads as an empty string, and isshareable is true only for the text
     * "true", ignoring case.
     */
    public FMEProject(Node node) {
        this(node.valueOf("@name"), //$NON-NLS-1$
                node.valueOf("@description"), //$NON-NLS-1$
                FMEServerUtils.parseDateValue(node.valueOf("@lastSaveDate")), //$NON-NLS-1$
                node.valueOf("@username"), //$NON-NLS-1$ 
                node.valueOf("@owner"), //$NON-NLS-1$
                Boolean.valueOf(node.valueOf("@isshareable")).booleanValue()); //$NON-NLS-1$
        // This replaces the empty list set up by the delegated constructor with the PROJECTITEM
        // children of the node.
        items_ = FMEProjectItem.getProjectItemsFromNode(node);
    }

    /**
     * Returns the name of the Project.
     * 
     * @return The name of the Project
     */
    public String getName() {
        // The getters return the prettyUpString form rather than the raw field, and addElement
        // writes these getter values. The XML therefore carries the processed form.
        return FMEServerUtils.prettyUpString(name_);
    }

    /**
     * Returns the owner of the Project.
     * 
     * @return The owner of the Project
     */
    public String getOwner() {
        return FMEServerUtils.prettyUpString(owner_);
    }

    /**
    * Returns the description of the Project.
    * 
    * @return The description of the Project
    */
    public String getDescription() {
        return FMEServerUtils.prettyUpString(description_);
    }

    /**
     * Returns the last save date of the project.
     * 
     * @return The last save date of the project
     */
    public Date getLastSaveDate() {
        return lastSaveDate_;
    }

    /**
     * Returns the username associated with the project.
     * 
     * @return The username associated with the project
     */
    public String getUserName() {
        return FMEServerUtils.prettyUpString(userName_);
    }

    /**
     * Returns the list of project items associated with the project.
     * 
     * @return The list of project items
     */
    public List<IFMEProjectItem> getItems() {
        // Returns the live list, so changes made by the caller change this project and what
        // encodeTo writes.
        return items_;
    }

    /**
     * Adds a project item to the project.
     * 
     * @param type The type of the project item which cannot be null
     * @param scope The scope of the project item or empty if the type requires no scope
     * @param itemName The name of the project item (e.g. name of a workspace, or repository...)
     */
    public void addItem(IFMEProjectItem.FMEProjectItemType type, String scope, String itemName) {
        IFMEProjectItem item = new FMEProjectItem(type, scope, itemName);
        items_.add(item);
    }

    /**
     * Removes a project item from the project. The project items are
     * compared by type, scope and itemName for equality and not using the "equal" method. That 
     * means that the method will find if a project item with the same
     * type, scope and itemName is in the list of items of this project. 
     * 
     * @param type The type of the project item which cannot be null
     * @param scope The scope of the project item or empty if the type requires no scope
     * @param itemName The name of the project item (e.g. name of a workspace, or repository...)
     */
    public void removeItem(IFMEProjectItem.FMEProjectItemType type, String scope, String itemName) {
        // Removes every matching item, not just the first. Type is compared by identity, which is
        // enough for enum constants, and the name must match exactly.
        Iterator<IFMEProjectItem> iterator = items_.iterator();

        while (iterator.hasNext()) {
            IFMEProjectItem item = iterator.next();
            // An item with a null or empty scope matches whatever scope is passed. An item with a
            // scope matches only an equal scope, so a null scope argument removes only unscoped
            // items.
            if (item.getType() == type && item.getItemName().equals(itemName)) {
                // items without a scope match regardless of the given scope
                if (item.getScope() == null || item.getScope().isEmpty()) {
                    iterator.remove();
                    continue;
                }
                if (item.getScope().equals(scope))
                    iterator.remove();
            }
        }
    }

    /**
     * Returns true if the project is shareable 
     * 
     * @return True if the project is shareable
     */
    public boolean isShareable() {
        return isShareable_;
    }

    /**
     * Only direct PROJECT children are read. The result is an empty list when there are none,
     * never null.
     */
    public static ArrayList<IFMEProject> getProjectsFromNode(Node projectsNode) {
        ArrayList<IFMEProject> projects = new ArrayList<IFMEProject>();
        List<Node> nodes = projectsNode.selectNodes("./PROJECT");
        for (Node node : nodes) {
            FMEProject project = new FMEProject(node);
            projects.add(project);
        }
        return projects;
    }

    /**
     * Returns null when the node has no direct PROJECT child. If there are several, only the first
     * is used.
     */
    public static IFMEProject getProjectFromNode(Node taskNode) {
        FMEProject project = null;
        Node node = taskNode.selectSingleNode("./PROJECT");
        if (node != null)
            project = new FMEProject(node);
        return project;
    }

    /**
     * The attribute names here must stay in step with those read by the Node constructor, or a
     * round trip loses values. The items are written as PROJECTITEM children, where the Node
     * constructor looks for them.
     */
    static Element addElement(IFMEProject project, Element root) {
        Element elem = root.addElement("PROJECT"); //$NON-NLS-1$
        elem.addAttribute("name", project.getName()); //$NON-NLS-1$
        elem.addAttribute("description", project.getDescription()); //$NON-NLS-1$
        elem.addAttribute("lastSaveDate", FMEServerUtils.formatDate(project.getLastSaveDate())); //$NON-NLS-1$
        elem.addAttribute("username", project.getUserName()); //$NON-NLS-1$
        elem.addAttribute("owner", project.getOwner()); //$NON-NLS-1$
        elem.addAttribute("isshareable", String.valueOf(project.isShareable())); //$NON-NLS-1$
        for (IFMEProjectItem item : project.getItems()) {
            FMEProjectItem.addElement(item, elem);
        }
        return elem;
    }

    @Override
    public void encodeTo(Element root) {
        FMEProject.addElement(this, root);
    }
}
