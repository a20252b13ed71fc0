package COM.elrolix.fmeserver.api.project;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/** 
 * FME Server Project.
 * <p/>
 * A Project object is a container of various types of FME Server objects (such as 
 * workspaces) that share some relationship. A project can be either shareable or non 
 * shareable. 
 * <p/>
 * This interface provides container access to the various types of FME Server 
 * objects related to the project, and the project's properties. 
 */
public interface IFMEProject extends IEncodable {

    public UUID getID();
    public String getUid();
    public String getFmeHubPublisherUid();
    public UUID getOwnerID();
    public String getReadme();
    public String getVersion();
    public UUID getUserID();
    public boolean hasIcon();

    /**
     * Returns the name of the Project.
     * 
     * @return The name of the Project
     */
    public String getName();

    /**
     * Returns the owner of the Project.
     * 
     * @return The owner of the Project
     */
    public String getOwner();

    /**
     * Returns the description of the Project.
     * 
     * @return The description of the Project
     */
    public String getDescription();

    /**
     * Returns the last save date of the project.
     * 
     * @return The last save date of the project
     */
    public Date getLastSaveDate();

    /**
     * Returns the username associated with the project.
     * 
     * @return The username associated with the project
     */
    public String getUserName();

    /**
     * Returns the list of project items associated with the project.
     * 
     * @return The list of project items
     */
    public List<IFMEProjectItem> getItems();

    /**
     * Adds a project item to the project.
     * 
     * @param type The type of the project item which cannot be null
     * @param scope The scope of the project item or empty if the type requires no scope
     * @param itemName The name of the project item (e.g. name of a workspace, or repository...)
     */
    public void addItem(IFMEProjectItem.FMEProjectItemType type, String scope, String itemName);

    /**
     * As addItem, with the item's name before a rename.
     */
    public void addItem(IFMEProjectItem.FMEProjectItemType type, String scope, String itemName, String itemLegacyName);

    /**
     * Removes a project item from the project. The project items are 
     * compared using the type, scope and itemName and not using the "equal" method. That 
     * means that the method will find if a project item with the same
     * type, scope and itemName is in the list of items of this project. 
     * 
     * @param type The type of the project item which cannot be null
     * @param scope The scope of the project item or empty if the type requires no scope
     * @param itemName The name of the project item (e.g. name of a workspace, or repository...)
     */
    public void removeItem(IFMEProjectItem.FMEProjectItemType type, String scope, String itemName);

    /**
     * Returns true if the project is shareable, otherwise false
     * 
     * @return true if the project is shareable, otherwise false
     */
    public boolean isShareable();
}
