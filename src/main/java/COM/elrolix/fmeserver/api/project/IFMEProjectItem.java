package COM.elrolix.fmeserver.api.project;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * FME Server project item provides access to item related to the project
 */
public interface IFMEProjectItem extends IEncodable {

    /**
     * Enum of possible FME Server objects that can be associated with projects
     */
    public enum FMEProjectItemType {
        /**
         * The constant names are written verbatim as the itemtype attribute and parsed back with
         * valueOf. Renaming or removing one breaks reading XML that uses the old name.
         */
        PROJECT, REPOSITORY, WORKSPACE, CUSTOMFORMAT, CUSTOMTRANSFORM, TEMPLATE, SCHEDULE, TOPIC, SUBSCRIPTION, PUBLICATION, SHAREDRESOURCE, SHAREDRESOURCEPATH, CLEANUPTASK, NAMEDCONNECTION, USERACCOUNT, USERROLE,
        USERTOKEN, AUTOMATION, APP, APPSUITE, APPAUTOMATION, APPAR, STREAM, PACKAGE, DEPLOYMENTPARAMETER
    }

    /**
     * Returns the project item type
     * 
     * @return The project item type
     */
    public FMEProjectItemType getType();

    /**
     * Returns the project item scope 
     * 
     * @return The project item scope
     */
    public String getScope();

    /**
     * Returns the project item name 
     * 
     * @return The project item name
     */
    public String getItemName();

    /**
     * Returns the project item's name before a rename, if any
     * 
     * @return The project item legacy name
     */
    public String getItemLegacyName();
}
