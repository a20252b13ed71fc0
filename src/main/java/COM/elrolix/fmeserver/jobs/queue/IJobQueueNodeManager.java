/*
 * Contract for keeping the set of named queue nodes. It can add, look up, list, update, remove and
 * test the existence of a node by name, and fetch the node flagged active. Every operation is
 * declared to throw FMEServerException.
 */
package COM.elrolix.fmeserver.jobs.queue;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeInfo;

import java.util.List;

/**
 * An interface for the job queue node manager.
 */
public interface IJobQueueNodeManager
{
    void addQueueNode(IFMEQueueNodeInfo queueNode)
            throws FMEServerException;

    IFMEQueueNodeInfo getActiveQueueNode()
            throws FMEServerException;

    IFMEQueueNodeInfo getQueueNode(String name)
            throws FMEServerException;

    List<IFMEQueueNodeInfo> getQueueNodes()
            throws FMEServerException;

    void updateQueueNode(IFMEQueueNodeInfo queueNode)
            throws FMEServerException;

    void removeQueueNode(String name)
            throws FMEServerException;

    boolean queueNodeExists(String name)
            throws FMEServerException;
}
