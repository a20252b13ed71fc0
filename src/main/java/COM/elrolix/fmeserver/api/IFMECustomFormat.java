package COM.elrolix.fmeserver.api;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Interface that defines the basic attributes of an interactive service (custom format) definition.
 *
 */
public interface IFMECustomFormat extends IEncodable {
    /**
     * Accessor for the interactive service name.
     *
     * @return The name of the interactive service
     */
    public String getName();

    /**
     * Accessor for the interactive service title.
     *
     * @return The title of the interactive service
     */
    public String getTitle();

    /**
     * Accessor for the interactive service description.
     *
     * @return The description of the interactive service
     */
    public String getDescription();

    /**
     * Accessor for the list of resources that are used by the interactive service.
     *
     * @return List of IFMEResource objects
     */
    public List<IFMEResource> getResources();

    /**
     * Accessor method for the file size of the interactive service.
     *
     * @return The size of the interactive service in bytes
     */
    public long getFileSize();

    /**
     * Accessor for the category of this service.
     *
     * @return The name of the category
     */
    public String getCategory();

    /**
     * Accessor for the requirements of this service.
     *
     * @return The requirement string
     */
    public String getRequirements();

    /**
     * Accessor for the requirements keyword of this service.
     *
     * @return String of words
     */
    public String getRequirementsKeyword();

    /**
     * Accessor for the usage of this service.
     *
     * @return The usage of this service
     */
    public String getUsage();

    /**
     * Accessor for the history of this service.
     *
     * @return The revision history related to this service
     */
    public String getHistory();

    /**
     * Accessor for the last save date of this service.
     *
     * @return The last service save date
     */
    public String getLastSaveDate();

    /**
     * Accessor for the last save build of this service.
     *
     * @return The last service save build
     */
    public String getLastSaveBuild();

    /**
     * Accessor for the build number of this service.
     *
     * @return The build number for the service.
     */
    public long getBuildNumber();

    /**
     * Accessor for the legal terms and conditions of this service.
     *
     * @return The legal terms and conditions string for the service.
     */
    public String getLegalTermsConditions();

    /**
     * Accessor for the property accessor associated with the interactive service.
     *
     * @return An IFMEPropertyAccessor instance that can be used to access user-definable interactive service properties
     * (e.g. keywords, credits, etc)
     */
    public IFMEPropertyAccessor getPropertyAccessor();

    /**
     * Accessor for the user-name of this service.
     *
     * @return String identifier
     */
    public String getUserName();

    /**
     * @return the ID of the user who last saved this format, or null
     */
    public UUID getUserID();

    /**
     * Accessor for the published date.
     *
     * @return the published date
     */
    public Date getLastPublishDate();

    /**
     * @return whether the item is kept under version control
     */
    public boolean getIsVersioned();
}
