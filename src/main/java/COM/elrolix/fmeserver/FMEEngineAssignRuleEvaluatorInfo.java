/*
 * Holds job and engine counters kept per String key in five maps, together with one engine's name,
 * property list, host physical memory and processor count. The engine fields are final and fixed
 * at construction. The five maps can be swapped through setters at any time. The short constructor
 * passes five new empty HashMaps to the full one. Neither constructor nor any accessor copies a
 * map or list, so callers and this object share the same instances.
 */
package COM.elrolix.fmeserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FMEEngineAssignRuleEvaluatorInfo
{
    /**
     * Not final, so each map reference can be replaced after construction; a null given to the
     * constructor or a setter is stored as is.
     */
    private Map<String, Long> totalQueuedJobsByJobQueue;
    private Map<String, Long> queuedJobsTimeByJobQueue;
    private Map<String, Long> queuedJobsTotalCPUByJobQueue;
    private Map<String, Long> queuedJobsTotalElapsedTimeByJobQueue;
    private Map<String, Long> totalEnginesByJobQueue;

    /**
     * Only the reference is final: the list's contents stay open to change by whoever else holds
     * it.
     */
    private final List<String> engineProps;
    private final String engineName;
    private final long engineHostPhysicalMemory;
    private final long engineHostProcessorCount;

    public FMEEngineAssignRuleEvaluatorInfo(List<String> engineProps, String engineName,
                                            long engineHostPhysicalMemory, long engineHostProcessorCount) {
        // Fresh maps here mean the getters return empty, non-null maps until a caller fills them
        // or a setter swaps them.
        this(new HashMap<String, Long>(), new HashMap<String, Long>(), new HashMap<String, Long>(),
            new HashMap<String, Long>(), new HashMap<String, Long>(), engineProps, engineName,
            engineHostPhysicalMemory, engineHostProcessorCount);
    }

    public FMEEngineAssignRuleEvaluatorInfo(Map<String, Long> totalQueuedJobsByJobQueue,
                                            Map<String, Long> queuedJobsTimeByJobQueue,
                                            Map<String, Long> queuedJobsTotalCPUByJobQueue,
                                            Map<String, Long> queuedJobsTotalElapsedTimeByJobQueue,
                                            Map<String, Long> totalEnginesByJobQueue, List<String> engineProps, String engineName,
                                            long engineHostPhysicalMemory, long engineHostProcessorCount) {
        // Every argument is kept by reference with no null check or defensive copy.
        this.totalQueuedJobsByJobQueue = totalQueuedJobsByJobQueue;
        this.queuedJobsTimeByJobQueue = queuedJobsTimeByJobQueue;
        this.queuedJobsTotalCPUByJobQueue = queuedJobsTotalCPUByJobQueue;
        this.queuedJobsTotalElapsedTimeByJobQueue = queuedJobsTotalElapsedTimeByJobQueue;
        this.totalEnginesByJobQueue = totalEnginesByJobQueue;
        this.engineProps = engineProps;
        this.engineName = engineName;
        this.engineHostPhysicalMemory = engineHostPhysicalMemory;
        this.engineHostProcessorCount = engineHostProcessorCount;
    }

    /**
     * Returns the constructor's list itself, not a copy.
     */
    public List<String> getEngineProps() {
        return engineProps;
    }

    public String getEngineName() {
        return engineName;
    }

    public long getEngineHostPhysicalMemory() {
        return engineHostPhysicalMemory;
    }

    public long getEngineHostProcessorCount() {
        return engineHostProcessorCount;
    }

    /**
     * Hands out the live map, so entries a caller puts or removes through it change this object's
     * counts directly.
     */
    public Map<String, Long> getTotalQueuedJobsByJobQueue()
    {
        return totalQueuedJobsByJobQueue;
    }

    public Map<String, Long> getQueuedJobsTimeByJobQueue()
    {
        return queuedJobsTimeByJobQueue;
    }

    public Map<String, Long> getQueuedJobsTotalCPUByJobQueue()
    {
        return queuedJobsTotalCPUByJobQueue;
    }

    public Map<String, Long> getQueuedJobsTotalElapsedTimeByJobQueue()
    {
        return queuedJobsTotalElapsedTimeByJobQueue;
    }

    public Map<String, Long> getTotalEnginesByJobQueue()
    {
        return totalEnginesByJobQueue;
    }

    /**
     * Swaps the reference only; a map obtained earlier from the getter is no longer the one this
     * object holds.
     */
    public void setTotalQueuedJobsByJobQueue(Map<String, Long> totalQueuedJobsByJobQueue)
    {
        this.totalQueuedJobsByJobQueue = totalQueuedJobsByJobQueue;
    }

    public void setQueuedJobsTimeByJobQueue(Map<String, Long> queuedJobsTimeByJobQueue)
    {
        this.queuedJobsTimeByJobQueue = queuedJobsTimeByJobQueue;
    }

    public void setQueuedJobsTotalCPUByJobQueue(Map<String, Long> queuedJobsTotalCPUByJobQueue)
    {
        this.queuedJobsTotalCPUByJobQueue = queuedJobsTotalCPUByJobQueue;
    }

    public void setQueuedJobsTotalElapsedTimeByJobQueue(Map<String, Long> queuedJobsTotalElapsedTimeByJobQueue)
    {
        this.queuedJobsTotalElapsedTimeByJobQueue = queuedJobsTotalElapsedTimeByJobQueue;
    }

    public void setTotalEnginesByJobQueue(Map<String, Long> totalEnginesByJobQueue)
    {
        this.totalEnginesByJobQueue = totalEnginesByJobQueue;
    }
}
