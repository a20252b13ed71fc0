/*
 * Extends the base session with node management for a deployment. It lists, counts, looks up, adds
 * and removes nodes, and separately registers and deregisters them by name.
 */
package COM.elrolix.fmeserver.api.management.distributed;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerBaseSession;

import java.util.List;
import java.util.Map;

/**
 * A session that manages the nodes of a server deployment.
 */
public interface IFMEServerDeploymentSession extends IFMEServerBaseSession
{
    /**
     * The only method here that declares no FMEServerException. Its result has the
     * IFMEServerNodeInfo type that addNode takes.
     */
    IFMEServerNodeInfo createServerNodeInfo(String name, String description, String host, int coreAdminPort,
        int engineAdminPort);

    IFMEServerDeploymentInfo getDeploymentInfo() throws FMEServerException;

    boolean nodeExists(String name) throws FMEServerException;

    /**
     * getNodeInfos and getNumNodes take the same directives map type, so one filter map can be
     * passed to both.
     */
    List<IFMEServerNodeInfo> getNodeInfos(Map<String, String> directives) throws FMEServerException;

    long getNumNodes(Map<String, String> directives) throws FMEServerException;

    IFMEServerNodeInfo getNodeInfo(String name) throws FMEServerException;

    void addNode(IFMEServerNodeInfo node) throws FMEServerException;

    boolean removeNode(String name) throws FMEServerException;

    boolean isNodeRegistered(String name) throws FMEServerException;

    void registerNode(String name) throws FMEServerException;

    boolean deregisterNode(String name) throws FMEServerException;
}
