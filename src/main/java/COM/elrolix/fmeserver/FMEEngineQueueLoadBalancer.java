/*
 * Builds the ordered list of queue names an engine polls, along with its remote, system and stream
 * queues grouped by tag type. Before that, a standard engine may be re-registered with the job
 * router to refresh its tags, while child engines and remote engines use the tags already
 * assigned. Per-tag counts live in one map shared across calls and engines until reset; the last
 * processed queue's count is raised when allowed, and the props are sorted through a TreeSet. A
 * "_pzero_" queue for the engine always comes first.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEJobRouterTagType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.jobs.JobCommandType;
import COM.elrolix.fmeserver.jobs.JobTagProp;
import COM.elrolix.fmeserver.remoteengineclient.RemoteEngineClientManager;
import COM.elrolix.utility.MessageLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class FMEEngineQueueLoadBalancer {
    /**
     * Keyed by tag name only, so engines sharing a tag share one count, which persists between
     * calls until reset.
     */
    private final Map<String, Integer> jobTagCountMap =
            new HashMap<String, Integer>();

    public void reset() {
        jobTagCountMap.clear();
    }

    /**
     * Remote engines use their UUID string as the engine name and skip any router registration.
     */
    public FMEAssignedQueueInfo getAssignedQueueNames(
            RemoteEngineClientManager clientManager, UUID remoteEngineID,
            String lastQueueProcessedName, boolean allowIncrement)
            throws FMEServerException {
        List<JobTagProp> jobTagProps = clientManager
                .getAssignedTagProps(remoteEngineID);
        return getAssignedQueueNames(jobTagProps, remoteEngineID.toString(),
                lastQueueProcessedName, allowIncrement);
    }

    private FMEAssignedQueueInfo getAssignedQueueNames(
            List<JobTagProp> jobTagProps, String engineName,
            String lastQueueProcessedName, boolean allowIncrement) {
        // A TreeSet uses JobTagProp's own ordering, and props comparing equal keep a single entry,
        // so the final array is sized from the set rather than the input list.
        Set<JobTagProp> jobTagPropsSet = new TreeSet<JobTagProp>();
        List<String> assignedSystemQueues = new ArrayList<String>();
        List<String> assignedRemoteQueues = new ArrayList<String>();
        List<String> assignedStreamQueues = new ArrayList<String>();

        for (JobTagProp jobTagProp : jobTagProps) {
            String jobTagName = jobTagProp.getName();
            Integer count = jobTagCountMap.get(jobTagName);
            if (count == null) {
                count = 0;
            }

            // Example: with stored counts A=2 and B=0, lastQueueProcessedName "A" and
            // allowIncrement true, A becomes 3 and B stays 0; unseen tags start at 0.
            if (allowIncrement && jobTagName.equals(
                    lastQueueProcessedName)) {
                count++;
            }

            // The count is set on the prop before it enters the set, so the ordering sees the
            // updated value, and it is stored back even when unchanged.
            jobTagProp.setCount(count);
            jobTagCountMap.put(jobTagName, count);

            jobTagPropsSet.add(jobTagProp);
            // Tags of any other type appear only in the combined ordered array, not in the
            // per-type lists.
            if (jobTagProp.getType() == FMEJobRouterTagType.STANDARD_REMOTE) {
                assignedRemoteQueues.add(jobTagName);
            } else if (jobTagProp.getType() == FMEJobRouterTagType.STREAM) {
                assignedStreamQueues.add(jobTagName);
            } else if (jobTagProp.getType() == FMEJobRouterTagType.STANDARD_SYSTEM) {
                assignedSystemQueues.add(jobTagName);
            }
        }

        String[] assignedAllQueuesInOrder =
                new String[jobTagPropsSet.size() + 1];

        // Slot 0 is reserved for this engine's own "_pzero_" queue, e.g. engine "e1" with tags X
        // and Y yields ["_pzero_e1", X, Y] in set order.
        assignedAllQueuesInOrder[0] = "_pzero_" + engineName;

        int i = 1;
        for (JobTagProp jobTagProp : jobTagPropsSet) {
            assignedAllQueuesInOrder[i++] = jobTagProp.getName();
        }

        return new FMEAssignedQueueInfo(assignedAllQueuesInOrder,
                assignedRemoteQueues, assignedSystemQueues,
                assignedStreamQueues);
    }

    /**
     * Child engines never re-register here. A standard engine re-registers when it has no tags or
     * the command is REFRESH, or when the queued-jobs rule exists and its refresh period has
     * passed.
     */
    public FMEAssignedQueueInfo getAssignedQueueNames(MessageLogger logger,
                                                      FMEServerJobRouter jobRouter, FMEEngineInstance engineInstance,
                                                      JobCommandType jobCommandType, String engineName,
                                                      String lastQueueProcessedName, boolean allowIncrement) throws FMEServerException {
        List<JobTagProp> jobTagProps = jobRouter.getEngineTagProps(engineName);
        if (!engineInstance.isChildEngine()) {
            // A full registration replaces the tag list and clears the rule evaluator's
            // engine-assignment cache so the new tags take effect.
            if (jobTagProps.isEmpty() ||
                    jobCommandType == JobCommandType.REFRESH) {
                jobTagProps = jobRouter.registerEngine(
                        engineInstance.getEngineType(),
                        engineInstance.getEngineName(),
                        engineInstance.isChildEngine(),
                        engineInstance.getQueueNamesForRegistration(),
                        engineInstance.getEnginePropsForRegistration(),
                        engineInstance.getPhysicalMemory(),
                        engineInstance.getProcessorCount());

                jobRouter.getEngineRuleEvaluator().resetEngineAssignRulesCache();
                logger.inform(IFMEServerInternalConstants.kResTMgrEngineSelfRefresh, engineName,
                        engineInstance.getEngineHost(),
                        Utils.tagsToString(jobTagProps),
                        engineInstance.getPID(),
                        engineInstance.getFMEBuildNumber());
            } else if (jobRouter.getEngineRuleEvaluator()
                    .hasQueuedJobsEngineRule()) {
                // A negative timeout turns periodic refresh off; e.g. with 30000 ms, the first
                // call after the expiry re-registers, passing the current tags, and the expiry
                // moves to now plus 30000.
                if (engineInstance.getEngineRuleRefreshTimeoutMillis() >= 0
                        && System.currentTimeMillis() > engineInstance
                        .getEngineRuleRefreshExpiry()) {
                    // timeout
                    jobTagProps = jobRouter.registerEngine(
                            engineInstance.getEngineType(),
                            engineInstance.getEngineName(),
                            engineInstance.isChildEngine(),
                            engineInstance.getQueueNamesForRegistration(),
                            engineInstance.getEnginePropsForRegistration(),
                            engineInstance.getPhysicalMemory(),
                            engineInstance.getProcessorCount(),
                            jobTagProps);
                    engineInstance.setEngineRuleRefreshExpiry(
                            System.currentTimeMillis() + engineInstance
                                    .getEngineRuleRefreshTimeoutMillis());
                }
            }
        }
        return getAssignedQueueNames(jobTagProps, engineName,
                lastQueueProcessedName, allowIncrement);
    }
}
