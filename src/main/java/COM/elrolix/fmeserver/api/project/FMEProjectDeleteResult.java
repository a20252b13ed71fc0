package COM.elrolix.fmeserver.api.project;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.dom4j.Element;
import org.dom4j.Node;

/** 
 * FME Server results of the deleting the project and project objects
 */
public class FMEProjectDeleteResult implements IFMEProjectDeleteResult, IFMEServerMessageConstants {
    private boolean isProjectDeleted_;
    private Set<IFMEProjectItem> itemsNotDeleted_;
    private final Set<UUID> automationsDeleted_ = new HashSet<UUID>();

    /**
     * Constructs a new default project delete result object.
     */
    public FMEProjectDeleteResult() {
        // The default result is "deleted" with nothing left over; callers record failures with
        // setIsProjectDeleted and addItemNotDeleted.
        isProjectDeleted_ = true;
        itemsNotDeleted_ = new HashSet<IFMEProjectItem>();
    }

    /**
     * Constructs a new project delete result object from the
     * given parameters.
     * 
     * @param isProjectDeleted Whether the project was deleted or not.
     * @param itemsNotDeleted The project items which could not be deleted
     */
    public FMEProjectDeleteResult(boolean isProjectDeleted, List<IFMEProjectItem> itemsNotDeleted) {
        isProjectDeleted_ = isProjectDeleted;
        // The items are copied into a new HashSet, so the caller's list is not kept. Items equal
        // under FMEProjectItem.equals collapse into one, and the list order is lost. A null list
        // throws NullPointerException from addAll.
        itemsNotDeleted_ = new HashSet<IFMEProjectItem>();
        itemsNotDeleted_.addAll(itemsNotDeleted);
    }

    /**
     * isDeleted is true only for the text "true", ignoring case, so a missing attribute means not
     * deleted. The items come from direct PROJECTITEM children.
     */
    public FMEProjectDeleteResult(Node node) {
        this(Boolean.valueOf(node.valueOf("@isDeleted")).booleanValue(), //$NON-NLS-1$
                FMEProjectItem.getProjectItemsFromNode((Element) node));
    }

    /**
     * Returns true if the project was deleted, false otherwise.
     * If it returns false, use the returned IFMEProjectItems to 
     * determine which project items were not deleted.
     * 
     * @return true if the project was deleted, false otherwise
     */
    public boolean isProjectDeleted() {
        return isProjectDeleted_;
    }

    /**
     * Updates whether the project was deleted or not
     *   
     * @param isProjectDeleted  Whether the project was deleted or not
     */
    public void setIsProjectDeleted(boolean isProjectDeleted) {
        isProjectDeleted_ = isProjectDeleted;
    }

    /**
     * Returns the set of project items which could not be deleted.
     * 
     * @return The set of project items which could not be deleted
     */
    public Set<IFMEProjectItem> getItemsNotDeleted() {
        // Returns the live set, so changes made by the caller are written by encodeTo.
        return itemsNotDeleted_;
    }

    /**
     * Adds a project item to the set of project items which could 
     * not be deleted.
     * 
     * @param item The project item which could not be deleted
     */
    public void addItemNotDeleted(IFMEProjectItem item) {
        itemsNotDeleted_.add(item);
    }

    public Set<UUID> getAutomationsDeleted() {
        return automationsDeleted_;
    }

    public void addAutomationDeleted(UUID automationId) {
        automationsDeleted_.add(automationId);
    }

    /**
     * Returns null when there is no direct PROJECTDELETERESULT child.
     */
    public static IFMEProjectDeleteResult getProjectDeleteResultFromNode(Node projectDeleteResultNode) {
        FMEProjectDeleteResult projectDeleteResult = null;
        Node node = projectDeleteResultNode.selectSingleNode("./PROJECTDELETERESULT");
        if (node != null)
            projectDeleteResult = new FMEProjectDeleteResult(node);
        return projectDeleteResult;
    }

    static Element addElement(IFMEProjectDeleteResult projectDeleteResult, Element root) {
        Element elem = root.addElement("PROJECTDELETERESULT"); //$NON-NLS-1$
        elem.addAttribute("isDeleted", String.valueOf(projectDeleteResult.isProjectDeleted())); //$NON-NLS-1$
        // HashSet iteration order is not defined, so the order of PROJECTITEM children can differ
        // between encodings of equal results.
        for (IFMEProjectItem item : projectDeleteResult.getItemsNotDeleted()) {
            FMEProjectItem.addElement(item, elem);
        }
        return elem;
    }

    @Override
    public void encodeTo(Element root) {
        FMEProjectDeleteResult.addElement(this, root);
    }
}
