package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Result of enabling or disabling an automation, with any warnings or errors, and the node they
 * concern if there is one.
 */
public interface IFMEAutomationStatus extends IEncodable {
    public enum Type {
        Enabled,
        Disabled,
        Error
    }

    public Type getType();
    public List<String> getMessages();
    public String getMessagesConcatenated();
    public Optional<UUID> getNodeId();
}
