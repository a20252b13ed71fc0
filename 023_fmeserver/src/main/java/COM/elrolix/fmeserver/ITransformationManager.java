package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEEngine;
import COM.elrolix.fmeserver.api.IFMEJob;
import COM.elrolix.fmeserver.api.IFMEJobMetrics;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.management.transformation.IFMEEngineManagerNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEHealthInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeStatus;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;

import java.nio.channels.ServerSocketChannel;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface ITransformationManager {

    /**
     * Plain holder with package-private fields and no constructor. Fields are set one at a time,
     * so any of them may still be null.
     */
    class DatasetDetails {
        enum Type { Source, Destination }

        String keyword;
        // Path/URL to a specific dataset or workspace.
        String override;
        // Path to the dataset without ETags and Etag ordinal
        String datasetPath;
        Type type;
    }

    /**
     * Translates the specified workspace according to the specified parameters.
     * @param repositoryName - Name of the repository where the workspace resides.
     * @param workspaceName - Name of the workspace to be executed.
     * @param requestKeyword - Keyword associated with the request.
     * @param jobPriority - Priority of the job.
     * @param dateQueued - Time at which the request was sent, in UTC milliseconds.
     * @param expirationDate - Time at which the request expires, in UTC milliseconds.
     * @param submittedByAutomation - Whether the request came from an automation.
     * @param jobType - Type of job to be run.
     * @param nmDirectives - The list of notification service directives to be parsed for the request.
     * @param automationId - The automation ID that is set to identify the request with an automation.
     * @param inputNotification - The notification originally received by the driver responsible for setting up the workspace to be run.
     * @param resultMode - Determines the result of the workspace.
     * @param resultNotificationService - Message service to share the FME results with.
     * @param logFile - Path to a file to log job information.
     * @param resultClient - Address of the client that originated the job request.
     * @param connectionPort - Port of the client that originated the job request.
     * @return the submitted job request.
     * @throws FMEServerException when the submission of the request was unsuccessful.
     */
    JobRequest submitTranslationRequest(
            String repositoryName,
            String workspaceName,
            String srcDataPub,
            String destDataPub,
            String requestKeyword,
            int jobPriority,
            long dateQueued,
            long expirationDate,
            boolean submittedByAutomation, 
            int jobType,
            String syncDetails,
            Map<String, String> nmDirectives,
            UUID automationId, 
            String inputNotification,
            IFMETransformationRequest.ResultMode resultMode,
            String resultNotificationService,
            String logFile,
            String resultClient,
            int connectionPort) 
                    throws FMEServerException;

    /**
     * Overload that takes the request as one object instead of separate arguments.
     */
    JobRequest submitTranslationRequest(TranslationRequest request) throws FMEServerException;

    /**
     * Despite the name, this returns the whole JobRequest; the result text is read from it through
     * getResult.
     */
    JobRequest getJobResultString(long jobID) throws FMEServerException;

    /**
     * Aborts the specified job.
     * @param jobID - ID of the job to be aborted.
     * @param errorMessage - Error message to be sent to the client
     * @throws FMEServerException when the abort is unsuccessful.
     */
    void abortJob(long jobID, String errorMessage)
            throws FMEServerException, FMEServerAuthorizationException;

    /**
     * Aborts the specified job as a user.
     * @param userID - The ID of the user under which the task is run.
     * @param userToken - An authentication token specific to both the userID and the URL.
     * @param jobID - ID of the job to be aborted.
     * @param errorMessage - Error message to be sent to the client.
     * @throws FMEServerException when the abort is unsuccessful.
     */
     void abortJobByUser(UUID userID, String userToken, 
           long jobID, String errorMessage)
            throws FMEServerException, FMEServerAuthorizationException;
     /**
      * Returns a list of the currently scheduled and/or running jobs.
      * @param filters Map of SQL query elements.
      * @param beginIndex sets the index within the filtered list of jobs where a list of keywords/pairs is generated.
      * @param endIndex sets the upper bound of this list.
      * @param isDescending Sets list to be in descending order.
      * @param orderByField Sets the field the list is sorted by.
      * @return the matching jobs.
      * @throws FMEServerException 
      */
    List<IFMEJob> getJobs(Map<String, String> filters, 
            long beginIndex, long endIndex, boolean isDescending, String orderByField)
            throws FMEServerException;

    /**
     * Gets the number of currently scheduled and/or running jobs.
     * @param filters Map of sql query elements.
     * @throws FMEServerException when the search fails.
     */
    long getNumJobs(Map<String, String> filters)
            throws FMEServerException;

    /**
     * Redirects where a job's result goes after submission; these are the counterparts of
     * resultClient and connectionPort at submit time.
     */
    void updateResultClient(long jobId, String clientAddress, int clientPort)
            throws FMEServerException;

    /**
     * Covers every user; abortAllRunningJobsByUser limits it to one.
     */
    boolean abortAllRunningJobs()
            throws FMEServerException;

    /**
     * Aborts all running jobs of the specified user.
     * @param userID - A user ID whose jobs are to be aborted
     * @throws FMEServerException
     */
    boolean abortAllRunningJobsByUser(UUID userID)
            throws FMEServerException;

    /**
     * Covers every user; abortAllQueuedJobsByUser limits it to one.
     */
    boolean abortAllQueuedJobs()
            throws FMEServerException;
    
    /**
     * Aborts all jobs queued for the specified user.
     * Aborted jobs are deleted from the queue, and return FMEServerJobStatus.ABORTED.
     * @param userID - The ID of the queued user's jobs to be aborted.
     * @throws FMEServerException 
     */
    boolean abortAllQueuedJobsByUser(UUID userID)
            throws FMEServerException;
    
    /**
     * Aborts all specified jobs.
     * Aborted jobs are deleted from the queue, and return FMEServerJobStatus.ABORTED.
     * @param jobIDList - An array list containing an unknown number of job IDs to be aborted.
     * @throws FMEServerException when the deletion was unsuccessful.
     */
    boolean abortJobs(long[] jobIDList, String message)
            throws FMEServerException;
    
    /**
     * Aborts all specified jobs as a user.
     * Aborted jobs are deleted from the queue, and return FMEServerJobStatus.ABORTED.
     * @param jobIDList - An array list containing an unknown number of job IDs to be aborted.
     * @param accessToken - An authentication token specific to both the userID and the URL
     * @throws FMEServerException when the deletion was unsuccessful.
     */
    boolean abortJobsByUser(UUID userID, String accessToken, long[] jobIDList, String message)
            throws FMEServerException;

     /**
      * Aborts all jobs within the specified range.
      * Aborted jobs are deleted from the queue, and return FMEServerJobStatus.ABORTED.
      * @param startJobID - The start limit of the range of jobs.
      * @param endJobID - The end limit of the range of jobs.
      * @throws FMEServerException when the deletion was unsuccessful.
      */
    boolean abortJobsByRange(long startJobID, long endJobID, String message)
            throws FMEServerException;

    /**
     * Deletes all jobs that were completed before the specified date.
     * @param deletionDate - Must be returned in unix Milliseconds.
     * @return true on success
     * @throws COM.elrolix.fmeserver.api.FMEServerException if the deletion was unsuccessful.
     */
    boolean deleteCompletedJobsByDate(long deletionDate)
            throws FMEServerException;

    /**
     * Deletes all specified jobs.
     * @param jobIDList - An array list containing an unknown number of job IDs to be deleted.
     * @throws FMEServerException when the deletion was unsuccessful.
     */
    boolean deleteCompletedJobs(long[] jobIDList)
            throws FMEServerException;

    /**
     * Delete all jobs of a particular user that have completed execution.
     * @param userToken - An authentication token specific to both the userID and the URL.
     * @return true on success.
     * @throws FMEServerException when the deletion was unsuccessful.
     */
    boolean deleteCompletedJobsByUser(String userToken)
            throws FMEServerException;


    /**
     * Delete all jobs with IDs within the range specified that have completed execution.
     * @param startJobID - The start limit of the range of jobId characters.
     * @param endJobID - The end limit of the range of jobId characters.
     * @return true on success.
     * @throws FMEServerException when the deletion was unsuccessful.
     */
    boolean deleteCompletedJobsByRange(long startJobID, long endJobID)
            throws FMEServerException;

    /**
     * Delete all jobs that have completed execution.
     * @return true on success.
     * @throws FMEServerException when the deletion was unsuccessful.
     */
    boolean deleteAllCompletedJobs()
            throws FMEServerException;

    List<IFMEEngine> getRunningFMEEngines() throws FMEServerException;

    /**
     * getJob, getJobRequest and getJobDetails give three views of the same job ID: the API job,
     * the request, and the database record.
     */
    IFMEJob getJob(long jobID) throws FMEServerException;

    JobRequest getJobRequest(long jobID) throws FMEServerException;

    FMEServerDBAccess.JobDetails getJobDetails(long jobId) throws FMEServerException;

    /**
     * Count to go with getRunningFMEEngines.
     */
    long getNumRunningFMEEngines() throws FMEServerException;

    /**
     * One call both pauses and resumes, chosen by the flag; getIsPaused reads the state back.
     */
    void pause(boolean pause) throws FMEServerException;
    boolean getIsPaused() throws FMEServerException;

    /**
     * Returns the router directly and declares no exception.
     */
    FMEServerJobRouter getJobRouter(); 

    /**
     * Returns a flag instead of throwing, so callers must check it to learn whether the engine was
     * registered.
     */
    boolean registerFMEEngine(ServerSocketChannel serverChannel);

    /**
     * Both restartEngines and refreshEngines act on all engines and take no engine ID.
     */
    void restartEngines() throws FMEServerException;
    void refreshEngines() throws FMEServerException;
    /**
     * Lists the workspace's datasets, each tagged Source or Destination.
     */
    List<DatasetDetails> getFileDatasetDetails(String repositoryName, String workspaceName) throws FMEServerException;
    /**
     * Returns a flag in addition to being able to throw.
     */
    boolean refreshEncryptionKeyAndProxyConfig() throws FMEServerException;

    // Methods to add / check / edit / list / remove queue nodes
    void addQueueNode(IFMEQueueNodeInfo queueNode) throws FMEServerException;
    /**
     * Declares no checked exception, so the outcome of the test comes back through the returned
     * status.
     */
    IFMEQueueNodeStatus testQueueNode(IFMEQueueNodeInfo queueNode);
    /**
     * One of the nodes listed by getQueueNodes; the others are reached by name.
     */
    IFMEQueueNodeInfo getActiveQueueNode() throws FMEServerException;
    IFMEQueueNodeInfo getQueueNode(String nodeName) throws FMEServerException;
    List<IFMEQueueNodeInfo> getQueueNodes() throws FMEServerException;
    void updateQueueNode(IFMEQueueNodeInfo queueNode) throws FMEServerException;
    void removeQueueNode(String nodeName) throws FMEServerException;

    /**
     * Takes plain string properties and declares no checked exception.
     */
    void configure(Map<String, String> props);

    List<IFMEEngineManagerNodeInfo> getEngineManagerNodeInfos() throws FMEServerException;
    IFMEEngineManagerNodeInfo getLeaderEngineManagerNodeInfo() throws FMEServerException;
    
    /**
     * Answers for this node only; getLeaderEngineManagerNodeInfo names the leader.
     */
    boolean isLeaderEngineManagerNode() throws FMEServerException;

    /**
     * Lets callers check a name before getQueueNode, updateQueueNode or removeQueueNode.
     */
    boolean queueNodeExists(String nodeName) throws FMEServerException;

    /**
     * The kind string selects which health report is returned.
     */
    IFMEHealthInfo getHealthInfo(String kind) throws FMEServerException;

    IFMEJobMetrics getJobMetrics() throws FMEServerException;
}
