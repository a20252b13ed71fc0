/*
 * Acts as a client-side handle to one automation canvas on the server, identified by a UUID and
 * reached through a shared channel. Each read builds a named request carrying the canvas id, sends
 * it with genericRequest, and takes the matching typed result from the reply. commit sends nodes,
 * links and parameters together in a single request. The object keeps no copy of the canvas
 * contents, so every getter asks the server again.
 */
package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FMEAutomationCanvas implements IFMEAutomationCanvas {
    /**
     * Package-private, so instances are created only by code in this package that already holds
     * the canvas id and a channel.
     */
    FMEAutomationCanvas(
            UUID id,
            IFMEServerChannel channel) {
        id_ = id;
        channel_ = channel;
    }

    public List<IFMEAutomationNode> getNodes() throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_NODES");
        request.appendString("id", id_.toString());
        return channel_.genericRequest(request).getAutomationNodes();
    }

    public List<IFMEAutomationLink> getLinks() throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_LINKS");
        request.appendString("id", id_.toString());
        return channel_.genericRequest(request).getAutomationLinks();
    }

    public Map<String, String> getGlobals() throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_GET_AUTOMATION_PARAMETERS");
        request.appendString("id", id_.toString());
        return channel_.genericRequest(request).getStringMap();
    }

    public void commit(
            List<IFMEAutomationNode> nodes,
            List<IFMEAutomationLink> links) throws FMEServerException {
        // Passes an empty map rather than null, so appendStringMap always receives a map for
        // automationParameters.
        commit(nodes, links, Collections.emptyMap());
    }

    public void commit(
            List<IFMEAutomationNode> nodes,
            List<IFMEAutomationLink> links,
            Map<String, String> globals) throws FMEServerException {
        IFMEServerRequestMessage request = channel_.createRequestMessage("AUTOMATION_COMMIT");
        request.appendString("id", id_.toString());
        request.appendList("nodes", nodes);
        request.appendList("links", links);
        request.appendStringMap("automationParameters", globals);
        // The reply is not read; commit reports problems only through the FMEServerException it
        // declares.
        channel_.genericRequest(request);
    }

    private final UUID id_;
    private final IFMEServerChannel channel_;
}
