/*
 * Declares the job-running operations of a server client: transactJob overloads that return an
 * IFMETransformationResult, submitJob overloads that return a long, and methods that take a long
 * requestID to wait on, read, abort, resubmit or fetch the log of a single job. Bulk queries and
 * actions take Map<String, String> criteria, and engine and queue controls such as pause, restart
 * and refresh sit beside them. Every method declares FMEServerException, so each caller must catch
 * or propagate it.
 */
package COM.elrolix.fmeserver.api;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IFMETransformationManager {
	IFMETransformationResult transactJob(IFMETransformationRequest request) throws FMEServerException;

	IFMETransformationResult transactJob(IFMETransformationRequest request, String userName, String password,
			String engineName, UUID id) throws FMEServerException;

	/**
	 * Batch form of transactJob; it returns List<Object> rather than a typed list, so callers must
	 * check the element type themselves.
	 */
	List<Object> transactJobs(List<IFMETransformationRequest> requests) throws FMEServerException;

	IFMETransformationResult transactJob(IFMETransformationRequest request, int millis) throws FMEServerException;

	IFMETransformationResult transactJob(IFMETransformationRequest request, UUID id, String userName, String password,
			int millis) throws FMEServerException;

	/**
	 * The timeout is an int count of milliseconds, and the long requestID here has the same type
	 * as the value the submitJob overloads return.
	 */
	IFMETransformationResult waitForJob(long requestID, int timeoutMillis) throws FMEServerException;

	void abortJob(long requestID) throws FMEServerException;

	void abortJob(long requestID, String reason) throws FMEServerException;

	void abortUtilityEngineJob(String jobID) throws FMEServerException;

	long submitJob(IFMETransformationRequest request) throws FMEServerException;

	long submitJob(IFMETransformationRequest request, UUID id) throws FMEServerException;

	long submitJob(IFMETransformationRequest request, UUID id, String engineName, UUID engineHost)
			throws FMEServerException;

	long submitRemoteEngineJob(IFMETransformationRequest request, UUID id, String userName, String password)
			throws FMEServerException;

	long submitJob(IFMETransformationRequest request, String userName, String password, String engineName, UUID id)
			throws FMEServerException;

	long submitJob(IFMETransformationRequest request, UUID id, String deploymentDate, String engineName)
			throws FMEServerException;

	List<Object> submitJobs(List<IFMETransformationRequest> requests) throws FMEServerException;

	/**
	 * Unlike waitForJob, this takes a caller-supplied result object and reports back with a
	 * boolean rather than returning a result.
	 */
	boolean getJobResult(long requestID, IFMETransformationResult result) throws FMEServerException;

	/**
	 * Criteria and options are plain string-to-string maps; getNumJobs takes the same kind of
	 * criteria map but no options.
	 */
	List<IFMEJob> getJobs(Map<String, String> criteria, Map<String, String> options) throws FMEServerException;

	long getNumJobs(Map<String, String> criteria) throws FMEServerException;

	List<IFMEJob> getRunningJobs(Map<String, String> criteria) throws FMEServerException;

	List<IFMEJob> getQueuedJobs(Map<String, String> criteria) throws FMEServerException;

	List<IFMEJob> getCompletedJobs(Map<String, String> criteria) throws FMEServerException;

	void abortJobs(Map<String, String> criteria) throws FMEServerException;

	void deleteCompletedJobs(Map<String, String> criteria) throws FMEServerException;

	List<IFMEEngine> getFMEEngines(Map<String, String> criteria) throws FMEServerException;

	long getNumFMEEngines(Map<String, String> criteria) throws FMEServerException;

	IFMEJob getJob(long requestID) throws FMEServerException;

	boolean logFileExists(long requestID) throws FMEServerException;

	IFMELogFileInfo getLogFileInfo(long requestID) throws FMEServerException;

	boolean getLogFile(long requestID, String filePath) throws FMEServerException;

	/**
	 * This overload passes lists of stream readers and writers along with the request.
	 */
	long submitJob(IFMETransformationRequest request, List<IFMEStreamReader> readers, List<IFMEStreamWriter> writers)
			throws FMEServerException;

	void pause(boolean paused) throws FMEServerException;

	boolean isPaused() throws FMEServerException;

	void restartFMEEngines(Map<String, String> criteria) throws FMEServerException;

	void refreshFMEEngines(Map<String, String> criteria) throws FMEServerException;

	IFMEJobMetrics getJobMetrics() throws FMEServerException;

	void resubmitJob(long requestID) throws FMEServerException;

	/**
	 * Same as the one-argument form, but with a Duration added to the resubmission.
	 */
	void resubmitJob(long requestID, Duration submissionDelay) throws FMEServerException;

	void refreshFMERemoteEngines() throws FMEServerException;
}
