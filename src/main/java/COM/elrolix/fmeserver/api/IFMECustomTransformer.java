package COM.elrolix.fmeserver.api;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * This interface provides access to transformer descriptors returned by the FME Server.
 *
 */
public interface IFMECustomTransformer extends IEncodable {
    /**
     * Accessor for the name of the Transformer
     *
     * @return The name of the Transformer
     */
    public String getName();

    /**
     * Accessor for the title of the Transformer
     *
     * @return The title of the Transformer
     */
    public String getTitle();

    /**
     * Accessor for the description of the Transformer
     *
     * @return The short description of the Transformer
     */
    public String getDescription();

    /**
     * Accessor for the list of resources that are used by the Transformer.
     *
     * @return List of IFMEResource objects
     */
    public List<IFMEResource> getResources();

    /**
     * Accessor method for the file size of the Transformer.
     *
     * @return The size of the Transformer in bytes
     */
    public long getFileSize();

    /**
     * Accesor for the categroy name of this Custom Transformer.
     *
     * @return Name of category
     */
    public String getCategory();

    /**
     * Accessor for the requirements of this Custom Transformer.
     *
     * @return Name of requirements
     */
    public String getRequirements();

    /**
     * Accessor for the requirements keyword of this Custom Transformer.
     *
     * @return String of words
     */
    public String getRequirementsKeyword();

    /**
     * Accessor for the usage of this Custom Transformer.
     *
     * @return identifying string
     */
    public String getUsage();

    /**
     * Accessor for the history of this CustomTransformer.
     *
     * @return Identifying string
     */
    public String getHistory();

    /**
     * Accessor for the last save date parameter of this Custom Transformer.
     *
     * @return identifying string
     */
    public String getLastSaveDate();

    /**
     * Accessor for the last save build parameter of this Custom Transformer.
     *
     * @return identifying string
     */
    public String getLastSaveBuild();

    /**
     * Accessor for the build number for this Custom Transformer.
     *
     * @return number of build
     */
    public long getBuildNumber();

    /**
     * Accessor for the legal terms and conditions for this Custom Transformer.
     *
     * @return identifying string
     */
    public String getLegalTermsConditions();

    /**
     * Accessor for the version of this transformer.
     *
     * @return version number.
     */
    public long getVersion();

    /**
     * Accessor for the GUID string for this Custom Transformer.
     *
     * @return GUID string.
     */
    public String getGUID();

    /**
     * returns whether or not this is deprecated.
     *
     * @return Whether or not this is deprecated
     */
    public boolean getIsDeprecated();

    /**
     * Accessor for the previous GUID identifiers for the transformer
     *
     * @return String representation of all previous GUID identifiers.
     */
    public String getPriorGUIDs();

    /**
     * Accessor for the property accessor associated with the Custom Transformer.
     *
     * @return An IFMEPropertyAccessor instance that can be used to access user-definable properties (e.g.
     * keywords, credits, etc)
     */
    public IFMEPropertyAccessor getPropertyAccessor();

    /**
     * Accessor for the user-name of this transformer.
     *
     * @return String identifier
     */
    public String getUserName();

    /**
     * @return the ID of the user who last saved this transformer, or null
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
