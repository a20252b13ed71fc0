package COM.elrolix.fmeserver.api.project;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Set;
import java.util.UUID;

/** 
 * FME Server results of the deleting the project and project objects
 */
public interface IFMEProjectDeleteResult extends IEncodable {

    /**
     * Returns true if the project was deleted, false otherwise.
     * If it returns false, use the returned IFMEProjectItems to 
     * determine which project items were not deleted.
     * 
     * @return true if the project was deleted, false otherwise
     */
    public boolean isProjectDeleted();

    /**
     * Returns the set of project items which could not be deleted.
     * 
     * @return The set of project items which could not be deleted
     */
    public Set<IFMEProjectItem> getItemsNotDeleted();

    /**
     * Returns the ids of the automations deleted with the project.
     */
    public Set<UUID> getAutomationsDeleted();
}
