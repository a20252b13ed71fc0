package COM.elrolix.fmeserver.api.automation;

import java.util.Map;
import java.util.UUID;

/**
 * An output port of an automation node, with the event keys it adds to messages.
 */
public interface IFMEAutomationPort {
    public UUID getId();
    public String getName();
    public Map<String, String> getEventKeys();

    default Map<String, String> getEventAttributes() {
        return getEventKeys();
    }
}
