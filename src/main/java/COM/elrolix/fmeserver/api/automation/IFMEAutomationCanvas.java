package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;
import java.util.Map;

/**
 * The canvas of one automation. It reads nodes, links and globals and sets them all at once
 * through commit. Every method may throw FMEServerException.
 */
public interface IFMEAutomationCanvas {
    /**
     * Returns the list of nodes in the canvas.
     */
    List<IFMEAutomationNode> getNodes() throws FMEServerException;

    /**
     * Returns the list of links in the canvas.
     */
    List<IFMEAutomationLink> getLinks() throws FMEServerException;

    /**
     * Returns the globals in the canvas.
     */
    Map<String, String> getGlobals() throws FMEServerException;

    /** The automation parameters, which are the canvas globals. */
    default Map<String, String> getAutomationParameters() throws FMEServerException {
        return getGlobals();
    }

    /**
     * Set the canvas to contain the given nodes and links.
     */
    void commit(List<IFMEAutomationNode> nodes, List<IFMEAutomationLink> links) throws FMEServerException;

    /**
     * Set the canvas to contain the given nodes, links and globals.
     */
    void commit(List<IFMEAutomationNode> nodes, List<IFMEAutomationLink> links,
                Map<String, String> globals) throws FMEServerException;
}
