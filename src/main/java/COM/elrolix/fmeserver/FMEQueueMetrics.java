/*
 * Holds four maps of long values keyed by string, passed in once through the constructor and read
 * back unchanged, one getter per map.
 */
package COM.elrolix.fmeserver;

import java.util.Map;

public class FMEQueueMetrics
{
	private Map<String, Long> totalQueuedJobsByJobQueue;
	private Map<String, Long> queuedJobsTimeByJobQueue;
	private Map<String, Long> queuedJobsTotalCPUByJobQueue;
	private Map<String, Long> queuedJobsTotalElapsedTimeByJobQueue;

	/**
	 * Each map is kept as the same reference the caller passed, with no copy or null check, so
	 * later edits by the caller show through the getters.
	 */
	public FMEQueueMetrics(Map<String, Long> totalQueuedJobsByJobQueue, Map<String, Long> queuedJobsTimeByJobQueue,
			Map<String, Long> queuedJobsTotalCPUByJobQueue, Map<String, Long> queuedJobsTotalElapsedTimeByJobQueue)
	{
		this.totalQueuedJobsByJobQueue = totalQueuedJobsByJobQueue;
		this.queuedJobsTimeByJobQueue = queuedJobsTimeByJobQueue;
		this.queuedJobsTotalCPUByJobQueue = queuedJobsTotalCPUByJobQueue;
		this.queuedJobsTotalElapsedTimeByJobQueue = queuedJobsTotalElapsedTimeByJobQueue;
	}

	public Map<String, Long> getTotalQueuedJobsByJobQueue()
	{
		return this.totalQueuedJobsByJobQueue;
	}

	public Map<String, Long> getQueuedJobsTimeByJobQueue()
	{
		return this.queuedJobsTimeByJobQueue;
	}

	public Map<String, Long> getQueuedJobsTotalCPUByJobQueue()
	{
		return this.queuedJobsTotalCPUByJobQueue;
	}

	/**
	 * Like the other getters, it returns the stored map itself, so callers can change this
	 * object's contents.
	 */
	public Map<String, Long> getQueuedJobsTotalElapsedTimeByJobQueue()
	{
		return this.queuedJobsTotalElapsedTimeByJobQueue;
	}
}
