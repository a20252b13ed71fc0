package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;
import java.util.UUID;

/**
 * One event that passed through an automation, by id and the time it was logged.
 */
public interface IFMEAutomationEventId extends IEncodable {
    public Date getTime();
    public UUID getEventId();
}
