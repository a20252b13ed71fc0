package COM.elrolix.fmeserver.api.management.distributed;

import COM.elrolix.fmeserver.api.FMEServerBaseSession;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;

import java.util.List;
import java.util.Map;

/**
 * Each method builds one named request on the inherited channel and maps the reply. Node names
 * always travel in the nodeName field.
 */
public class FMEServerDeploymentSession extends FMEServerBaseSession
	implements IFMEServerDeploymentSession, IFMEServerMessageConstants
{
    public IFMEServerNodeInfo createServerNodeInfo(String name,
        String description,
        String host,
        int coreAdminPort,
        int engineAdminPort)
    {
    	// Builds the info object locally. Nothing is sent to the server until it is passed to
    	// addNode.
    	return new FMEServerNodeInfo(name, description, host, coreAdminPort, engineAdminPort);
    }

    /**
     * Return information describing the node deployment in the distributed topology.
     *
     * @return Information describing the distributed topology of the current node.
     * @throws FMEServerException if the request fails.
     */
    public IFMEServerDeploymentInfo getDeploymentInfo() throws FMEServerException
    {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_GETDEPLOYMENTINFO");
        return channel_.genericRequest(requestMsg).getDeploymentInfo();
    }

    /**
     * Checks whether a node exists.
     *
     * @param name The name of the node to check for.
     *
     * @return True if the node exists, False otherwise.
     *
     * @throws FMEServerException If the request fails.
     */
    public boolean nodeExists(String name) throws FMEServerException
    {
        validateParamNotNull("name", name);

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_EXISTS");
        requestMsg.appendString("nodeName", name);

        return channel_.genericRequest(requestMsg).getBoolean();
    }

    /**
     * Retrieves info about nodes that match the criteria set in the input map.
     *
     * @param directives Optional criteria used for retrieving nodes. Key/value pairs are: "NODE_FILTER"/["ALL", "REGISTERED"]. A null map means "ALL".
     *
     * @return A List containing information about nodes.
     *
     * @throws FMEServerException  If the filter value is not recognized
     * or if the request fails.
     */
    public List<IFMEServerNodeInfo> getNodeInfos(Map<String, String> directives) throws FMEServerException
    {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_GETNODEINFOS");

        // There are three cases. A null map sends the All filter. A map without NODE_FILTER sends
        // no nodeFilter field at all. Otherwise the value must be exactly REGISTERED or ALL, or an
        // FMEServerException is thrown before any request goes out.
        if (directives == null)
			requestMsg.appendString("nodeFilter", "All");
        else if (directives.containsKey("NODE_FILTER"))
        {
            String directiveValue = directives.get("NODE_FILTER");
			// Matching is case-sensitive, so "registered" is rejected, and a null value under
			// NODE_FILTER fails here with NullPointerException. The request itself uses the
			// different spellings Registered and All.
			if (directiveValue.equals("REGISTERED"))
                requestMsg.appendString("nodeFilter", "Registered");
			else if (directiveValue.equals("ALL"))
                requestMsg.appendString("nodeFilter", "All");
            else
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
                    new Object[]{"directives", directives}));
        }

        return channel_.genericRequest(requestMsg).getNodeInfos();
    }

    /**
     * Retrieves the count of nodes that match the criteria set in the input map.
     *
     * @param directives Optional criteria used for retrieving nodes. Key/value pairs are: "NODE_FILTER"/["ALL", "REGISTERED"]. A null map means "ALL".
     *
     * @return The number of nodes that match the criteria set by directives.
     *
     * @throws FMEServerException  If the filter value is not recognized
     * or if the request fails.
     */
    public long getNumNodes(Map<String, String> directives) throws FMEServerException
    {
        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_GETNUMNODES");

        // The filter rules are the same as in getNodeInfos, so keep the two in step.
        if (directives == null)
			requestMsg.appendString("nodeFilter", "All");
        else if (directives.containsKey("NODE_FILTER"))
        {
            String directiveValue = directives.get("NODE_FILTER");
			if (directiveValue.equals("REGISTERED"))
                requestMsg.appendString("nodeFilter", "Registered");
			else if (directiveValue.equals("ALL"))
                requestMsg.appendString("nodeFilter", "All");
            else
                throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
                    new Object[]{"directives", directives}));
        }

        return channel_.genericRequest(requestMsg).getNumber();
    }

    /**
     * Retrieves the info about a particular node.
     *
     * @param name       The name of the node.
     *
     * @return Information about a node.
     *
     * @throws FMEServerException  If the request fails.
     */
    public IFMEServerNodeInfo getNodeInfo(String name) throws FMEServerException
    {
        validateParamNotNull("name", name);

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_GETNODEINFO");
        requestMsg.appendString("nodeName", name);

        return channel_.genericRequest(requestMsg).getNodeInfo();
    }

    /**
     * Adds a node to the distributed topology.
     *
     * @param node The info node identifying the properties of the node to be added.
     *
     * @throws FMEServerException  If the request fails.
     */
    public void addNode(IFMEServerNodeInfo node) throws FMEServerException
    {
        validateParamNotNull("node", node);

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_ADDNODE");
        // The whole info object is appended, not a name, unlike the other node requests.
        requestMsg.append("nodeInfoObject", node);

        // The reply is not read. Only a thrown FMEServerException signals failure.
        channel_.genericRequest(requestMsg);
    }

    /**
     * Removes a node from the distributed topology.
     *
     * @param name Name of the node to be removed.
     *
     * @return True if the node was successfully removed, False otherwise.
     *
     * @throws FMEServerException  If the request fails.
     */
    public boolean removeNode(String name) throws FMEServerException
    {
        validateParamNotNull("name", name);

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_REMOVENODE");
        requestMsg.appendString("nodeName", name);

        return channel_.genericRequest(requestMsg).getBoolean();
    }

    /**
     * Checks if a node is registered with the FMEServer system.
     *
     * @param name Name of the node whose registered status is desired.
     *
     * @return True if the node is registered, False otherwise.
     *
     * @throws FMEServerException  If the request fails.
     */
    public boolean isNodeRegistered(String name) throws FMEServerException
    {
        validateParamNotNull("name", name);

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_ISREGISTERED");
        requestMsg.appendString("nodeName", name);

        return channel_.genericRequest(requestMsg).getBoolean();
    }

    /**
     * Registers the named node with a FMEServer application.
     *
     * @param name Name of the node to register.
     *
     * @throws FMEServerException  If the request fails.
     */
    public void registerNode(String name) throws FMEServerException
    {
        validateParamNotNull("name", name);

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_REGISTER");
        requestMsg.appendString("nodeName", name);

        // getBoolean is called but its value is dropped. Unlike deregisterNode, callers learn
        // nothing beyond the absence of an exception.
        channel_.genericRequest(requestMsg).getBoolean();
    }

    /**
     * Deregisters the named node from a FMEServer application.
     *
     * @param name Name of the node to deregister.
     *
     * @return True if the node was successfully deregistered, False otherwise.
     *
     * @throws FMEServerException  If the request fails.
     */
    public boolean deregisterNode(String name)  throws FMEServerException
    {
        validateParamNotNull("name", name);

        IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("NODE_DEREGISTER");
        requestMsg.appendString("nodeName", name);

        return channel_.genericRequest(requestMsg).getBoolean();
    }

}
