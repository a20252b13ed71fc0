package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Interface to an FME Server automation object.
 *
 * Interface exposes automation properties and allows for their update.
 * Fields exposed in this interface can also be updated using the
 * corresponding methods in IFMEAutomationManager.
 *
 * @see IFMEAutomationManager
 */
public interface IFMEAutomation extends IEncodable {

    /**
     * Automation Id. Unique id that identifies automation on server.
     *
     * @return UUID identifying automation.
     */
    UUID getId();

    /**
     * Name of automation.
     */
    String getName();

    /**
     * IFMEAutomationManager.updateAutomation sends the name to the server together with the id and
     * tags.
     */
    void setName(String name);

    /**
     * Descriptive tags associated with automation.
     */
    List<String> getTags();

    /**
     * In updateAutomation the tag list is sent in the same request as the name, under the key
     * "tags".
     */
    void setTags(List<String> tags);

    /**
     *  Date and time automation was created on server.
     */
    Date getDateCreated();

    /**
     * Date and time when automation last updated.
     */
    Date getDateUpdated();

    /**
     * Whether automation is enabled and can be triggered.
     */
    boolean getIsEnabled();

    /**
     * Id of runtime automation user.
     *
     * User that automation will run as on server at runtime.
     */
    UUID getOwnerID();

    /**
     * Name of runtime automation user.
     *
     * User that automation will run as on server at runtime.
     */
    String getOwner();

    /**
     * Whether automation has at least one manual trigger.
     */
    boolean getHasManualTrigger();

    /**
     * Whether automation has a JSON prompt.
     */
    boolean getHasJsonPrompt();

    /**
     * Returns the logging mode of automation.
     */
    FMEAutomationLoggingMode getLoggingMode();
}
