package COM.elrolix.fmeserver.api.automation;

import java.util.UUID;

/**
 * Contains types and counts of automation nodes.
 *
 */
public interface IFMEAutomationNodeTypeCount {

    UUID id();

    IFMEAutomationNode.NodeType nodeType();

    String protocolType();

    String protocol();

    /**
     * Number of automation nodes for this entry's node type and protocol.
     */
    int count();
}
