package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Represents a single FME Automation instance.
 */
public interface IFMEAutomation
    extends IEncodable
{
    /**
     * Returns the unique identifier for this Automation.
     */
    UUID getId();

    /**
     * Returns the display name of the Automation.
     */
    String getName();

    /**
     * Sets the display name of the Automation.
     */
    void setName(String name);

    /**
     * Gets the list of tags associated with the Automation.
     */
    List<String> getTags();

    /**
     * Sets the list of tags associated with the Automation.
     */
    void setTags(List<String> tags);

    /**
     * Gets the date the Automation was created.
     */
    Date getDateCreated();

    /**
     * Gets the date the Automation was last updated.
     */
    Date getDateUpdated();

    /**
     * Gets the enabled state of the Automation.
     */
    boolean getIsEnabled();

    /**
     * Gets the owner of the Automation.
     */
    String getOwner();
}
