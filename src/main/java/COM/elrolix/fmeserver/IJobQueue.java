package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;

/**
 * Interface between the worker thread and its queue that exposes operations which
 * the worker thread needs from its job queue. This interface provides an intermediate
 * layer between the worker thread and the queue, allowing any kind of queue implementation
 * to interface with the worker thread.
 *
 */
public interface IJobQueue {

    /**
     * @return a new job id if the job could be successfully queued. 
     * @throws FMEServerException
     */
    long submitJob(JobRequest jobRequest) throws FMEServerException;

    /**
     * Put an existing job request back into the queue.
     */
    void resubmitJob(JobRequest jobRequest) throws FMEServerException;

    /**
     * 
     * @param jobID ID of the job to be retrieved
     * @param userName if not null, the job must belong to the given user in order to successfully
     *                 retrieve the job
     * @return the job with the given ID
     */
	JobRequest getJob(String jobID, String userName);

	/** 
	 * Archive the job.
	 */
	void archiveJob(JobRequest jobRequest) throws FMEServerException;
	
    /**
     * Mark the job as canceled and make it unrunnable.
     * 
     * @param jobRequest the job to be canceled.
     * @throws FMEServerException
     */
    void cancelJob(JobRequest jobRequest) throws FMEServerException;

	/**
	 * Cancels jobs selected by user name. The name is a String, and how it selects jobs depends on
	 * the implementation.
	 */
	void cancelAllJobs(String userName) throws FMEServerException;

	/**
	 * Get the job from the archived store to the user's queue.
	 */
	void restoreJob(JobRequest jobRequest) throws FMEServerException;

	/**
	 * Remove job from the job queue or archive.
	 */
	boolean removeJob(JobRequest jobRequest) throws FMEServerException;
	
	/**
	 * The boolean argument sets the paused state that isPaused reports.
	 */
	void pause(boolean pause);
	boolean isPaused();
	
	/**
	 * Takes the queue that receives this queue's jobs. It may fail with FMEServerException, as the
	 * other submit operations can.
	 */
	void resubmitJobsToSystemQueue(IJobQueue systemQueue) throws FMEServerException;
	
}
