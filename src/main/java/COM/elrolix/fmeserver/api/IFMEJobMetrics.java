package COM.elrolix.fmeserver.api;

import java.util.Map;

/*
 *  Contain some metrics on the jobs.
 */
public interface IFMEJobMetrics extends IEncodable {

	/*
	 * Get the total number of running jobs.
	 */
	long getTotalRunningJobs();
	
	
	/*
	 * Get the total number of running jobs per job queue.
	 */
	Map<String, Long> getTotalRunningJobsByJobQueue();
	
	/*
	 * Get the total number of completed jobs.
	 */
	long getTotalCompletedJobs();
	
	/*
	 * Get the total number of queued jobs.
	 */
	long getTotalQueuedJobs();
	
	/*
	 * Get the total number of queued jobs per job queue.
	 */
	Map<String, Long> getTotalQueuedJobsByJobQueue();
	
}
