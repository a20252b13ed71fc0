/*
 * Declares the job operations: transactJob gets the result back in the same call, while submitJob
 * and scheduleJob return a long job id. That id is then used to fetch the job, its result or its
 * log, to abort it or to resubmit it. Listing and counting methods take a filter map, and their
 * host overloads also take a host name. Engines can be listed, restarted and refreshed, and job
 * processing paused or resumed.
 */
package COM.elrolix.fmeserver.api;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IFMETransformationManager
{
	/**
	 * The name-based form returns a String, while the request form returns a full
	 * IFMETransformationResult.
	 */
	public String transactJob(String repositoryName, String workspaceName, Map<String, Object> tmDirectives) throws FMEServerException;
	public IFMETransformationResult transactJob(IFMETransformationRequest request) throws FMEServerException;
	/**
	 * The batch forms return List<Object>, so the caller must check the type of each element.
	 */
	public List<Object> transactJobs(List<IFMETransformationRequest> requests) throws FMEServerException;
	
	public void abortJob(long jobId) throws FMEServerException;

	/**
	 * Aborts a job, giving the reason that the server records for it.
	 */
	public void abortJob(long jobId, String reason) throws FMEServerException;
	
	/**
	 * The returned id is the key for getJob, getJobResult, logFileExists, abortJob and
	 * resubmitJob.
	 */
	public long submitJob(String repositoryName, String workspaceName, Map<String, Object> tmDirectives) throws FMEServerException;
	public long submitJob(IFMETransformationRequest request) throws FMEServerException;
	/**
	 * Submits the job on behalf of the user with the given ID.
	 */
	public long submitJob(IFMETransformationRequest request, UUID userID) throws FMEServerException;
	public List<Object> submitJobs(List<IFMETransformationRequest> requests) throws FMEServerException;
	
	public long scheduleJob(String repositoryName, String workspaceName, long scheduledRunTime, Map<String, Object> tmDirectives) throws FMEServerException;
	public long scheduleJob(IFMETransformationRequest request, long scheduledRunTime) throws FMEServerException;
	
	/**
	 * Fills the caller's result object rather than returning one, and the boolean reports the
	 * outcome; createTransformationResult on the session supplies an object to pass in.
	 */
	public boolean getJobResult(long jobID, IFMETransformationResult result) throws FMEServerException;
	
	/**
	 * Each list method has a count method taking the same filter, so a caller can get a total
	 * without fetching the jobs.
	 */
	public ArrayList<IFMEJob> getRunningJobs(Map<String, String> filter) throws FMEServerException;
	public long getNumRunningJobs(Map<String, String> filter) throws FMEServerException;
	public ArrayList<IFMEJob> getQueuedJobs(Map<String, String> filter) throws FMEServerException;
	public long getNumQueuedJobs(Map<String, String> filter) throws FMEServerException;
	public ArrayList<IFMEJob> getCompletedJobs(Map<String, String> filter) throws FMEServerException;
	public long getNumCompletedJobs(Map<String, String> filter) throws FMEServerException;
	/**
	 * Counts the jobs of any status that match the job filter (JOB_STATUS, JOB_SOURCE_ID, ...).
	 */
	public long getNumJobs(Map<String, String> jobFilter) throws FMEServerException;
	
	/**
	 * Acts on every job the filter matches, so a broad filter reaches many jobs in one call.
	 */
	public void abortJobs(Map<String, String> filter) throws FMEServerException;
	public void deleteCompletedJobs(Map<String, String> filter) throws FMEServerException;
	
	public ArrayList<IFMEEngine> getFMEEngines(Map<String, String> filter) throws FMEServerException;
	public long getNumFMEEngines(Map<String, String> filter) throws FMEServerException;
	
	public IFMEJob getJob(long jobID) throws FMEServerException;	
	public boolean logFileExists(long jobID) throws FMEServerException;
	public IFMELogFileInfo getLogFileInfo(long jobID) throws FMEServerException;
	/**
	 * logFileExists and getLogFileInfo take the same job id and can be called before fetching the
	 * file.
	 */
	public boolean getLogFile(long jobID, String logFileName) throws FMEServerException;
	
	/**
	 * Stream overload: readers and writers come from the session's createStreamReader and
	 * createStreamWriter.
	 */
	public long submitJob(IFMETransformationRequest request, ArrayList<IFMEStreamReader> inputs, ArrayList<IFMEStreamWriter> outputs) throws FMEServerException;
	
	/**
	 * pause(true) pauses and pause(false) resumes; isPaused reads the state back.
	 */
	public void pause(boolean isPaused) throws FMEServerException;
	public boolean isPaused() throws FMEServerException;
	
	/**
	 * These host overloads run the same queries as above, narrowed to one host name.
	 */
	public ArrayList<IFMEJob> getRunningJobs(String host, Map<String, String> filter) throws FMEServerException;
	public long getNumRunningJobs(String host, Map<String, String> filter) throws FMEServerException;
	public ArrayList<IFMEJob> getQueuedJobs(String host, Map<String, String> filter) throws FMEServerException;
	public long getNumQueuedJobs(String host, Map<String, String> filter) throws FMEServerException;
	public ArrayList<IFMEJob> getCompletedJobs(String host, Map<String, String> filter) throws FMEServerException;
	public long getNumCompletedJobs(String host, Map<String, String> filter) throws FMEServerException;
	
	/**
	 * Takes String directive values, unlike the Object values used for job TM directives.
	 */
	public void restartFMEEngines(Map<String, String> tmDirectives) throws FMEServerException;

	/**
	 * ENGINE_MAX_QUEUED_NOTIFY_REQUESTS in the directives, if given, is passed on to the engines.
	 */
	public void refreshFMEEngines(Map<String, String> directives) throws FMEServerException;

	/**
	 * Identifies the job by a String request id rather than the long job id used elsewhere.
	 */
	public void abortUtilityEngineJob(String requestID) throws FMEServerException;

	public void resubmitJob(long jobID) throws FMEServerException;

	/**
	 * The delay is sent in whole seconds.
	 */
	public void resubmitJob(long jobID, Duration submissionDelay) throws FMEServerException;
}
