package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.UUID;

/**
 * A link on an automation canvas, from the port with id fromId to the node with id toId.
 */
public interface IFMEAutomationLink extends IEncodable {
    public UUID getId();
    public UUID getFromId();
    public UUID getToId();
}
