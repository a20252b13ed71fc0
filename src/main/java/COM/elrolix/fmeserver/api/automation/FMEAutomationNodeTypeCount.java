/*
 * Immutable record pairing an ID and node type with protocol type, protocol name and an integer
 * count.
 */
package COM.elrolix.fmeserver.api.automation;

import java.util.UUID;

public record FMEAutomationNodeTypeCount (
        UUID id,
        IFMEAutomationNode.NodeType nodeType,
        String protocolType,
        String protocol,
        int count
) implements IFMEAutomationNodeTypeCount {
}
