/*
 * Carries the queue assignment for one case as four values handed in at construction: an ordered
 * array of all assigned queues, plus separate lists of remote, system and stream queues. The
 * constructor stores the given references without copying, and each getter returns its field as
 * stored, so a null argument comes back as null.
 */
package COM.elrolix.fmeserver;

import java.util.List;

public class FMEAssignedQueueInfo {
    private String[] assignedAllQueuesInOrder;
    private List<String> assignedRemoteQueues;
    private List<String> assignedSystemQueues;
    private List<String> assignedStreamQueues;

    public FMEAssignedQueueInfo(String[] allQueuesInOrder,
                                       List<String> remote,
                                       List<String> system,
                                       List<String> stream) {
        assignedAllQueuesInOrder = allQueuesInOrder;
        assignedRemoteQueues = remote;
        assignedSystemQueues = system;
        assignedStreamQueues = stream;
    }

    public String[] getAssignedAllQueuesInOrder() {
        return assignedAllQueuesInOrder;
    }

    public List<String> getAssignedRemoteQueues() {
        return assignedRemoteQueues;
    }

    public List<String> getAssignedSystemQueues() {
        return assignedSystemQueues;
    }

    public List<String> getAssignedStreamQueues() {
        return assignedStreamQueues;
    }
}
