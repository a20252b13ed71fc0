package COM.elrolix.fmeserver.api.project;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.List;

/**
 * An item a project item depends on, with the items it depends on in turn.
 */
public interface IFMEProjectDependencyItem extends IEncodable {

    /**
     * The constant names are written verbatim as the itemtype attribute and parsed back with
     * valueOf.
     */
    public enum FMEProjectDependencyItemType {
        WORKSPACE, SCHEDULE, TOPIC, SHAREDRESOURCEPATH, SHAREDRESOURCECONNECTION, USERACCOUNT, USERTOKEN,
        APP, APPAUTOMATION, APPAR, CONNECTION, AUTOMATION, PACKAGE, DEPLOYMENTPARAMETER
    }

    public FMEProjectDependencyItemType getType();
    public String getScope();
    public String getItemName();
    public List<IFMEProjectDependencyItem> getDependencies();
    public void addDependencies(List<IFMEProjectDependencyItem> dependencies);

    /**
     * Returns the project item of the same type, scope and name.
     */
    public IFMEProjectItem toProjectItem();
}
