/*
 * Declares the operations a transformation manager offers. These cover submitting translation
 * requests and reading back their JobRequest, and listing, counting, aborting and deleting jobs by
 * ID, user, ID range or date. They also cover pausing and refreshing engines, managing queue nodes
 * and engine manager nodes, and reporting health and job metrics. Most methods declare
 * FMEServerException. abortJob and abortJobByUser also declare FMEServerAuthorizationException,
 * and a few accessors and checks declare no checked exception at all.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEEngine;
import COM.elrolix.fmeserver.api.IFMEJob;
import COM.elrolix.fmeserver.api.IFMEJobMetrics;
import COM.elrolix.fmeserver.api.management.transformation.IFMEEngineManagerNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEHealthInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeStatus;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.jobs.EngineManagerNodeClient;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;

import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface ITransformationManager {
    /**
     * The submit call and the result lookup both hand back a JobRequest keyed by the long request
     * ID, so callers use one type for a job before and after it runs.
     */
    JobRequest submitTranslationRequest(final TranslationRequest request) throws FMEServerException;
    JobRequest getJobResultString(final long requestID) throws FMEServerException;
    void abortJob(final long jobID, final String reason) throws FMEServerException, FMEServerAuthorizationException;
    void abortJobByUser(final UUID userID, final String username, final long jobID, final String message) throws FMEServerException, FMEServerAuthorizationException;
    void abortUtilityEngineJob(final String message) throws FMEServerException;
    /**
     * topID, bottomID and reverse page through the job list; getNumJobs takes the same filter map,
     * so a caller can count the matches before fetching pages.
     */
    List<IFMEJob> getJobs(final Map<String, String> filters, long topID, long bottomID, boolean reverse, String lang) throws FMEServerException;
    long getNumJobs(final Map<String, String> filters) throws FMEServerException;
    void updateResultClient(final long requestID, final String keyword, final int resultType) throws FMEServerException;
    boolean abortAllRunningJobs() throws FMEServerException;
    boolean abortAllRunningJobsByUser(final UUID userId) throws FMEServerException;
    boolean abortAllQueuedJobs() throws FMEServerException;
    boolean abortAllQueuedJobsByUser(final UUID userId) throws FMEServerException;
    boolean abortJobs(final long[] jobIDs, final String message) throws FMEServerException;
    boolean abortJobsByUser(final UUID userID, final String username, final long[] jobIDs, final String message) throws FMEServerException;
    boolean abortJobsByRange(final long startID, final long endID, final String message) throws FMEServerException;
    boolean deleteCompletedJobsByDate(final long date) throws FMEServerException;
    boolean deleteCompletedJobs(final long[] jobIDs) throws FMEServerException;
    boolean deleteCompletedJobsByUser(final String message) throws FMEServerException;
    boolean deleteCompletedJobsByRange(final long startID, final long endID) throws FMEServerException;
    boolean deleteAllCompletedJobs() throws FMEServerException;
    List<IFMEEngine> getRunningFMEEngines() throws FMEServerException;
    IFMEJob getJob(final long requestID) throws FMEServerException;
    JobRequest getJobRequest(long requestID) throws FMEServerException;
    FMEServerDBAccess.JobDetails getJobDetails(long requestID) throws FMEServerException;
    long getNumRunningFMEEngines() throws FMEServerException;
    /**
     * The flag passed here is what getIsPaused reports back through the contract; neither is tied
     * to a specific engine.
     */
    void pause(boolean suspend) throws FMEServerException;
    boolean getIsPaused() throws FMEServerException;
    FMEServerJobRouter getJobRouter();
    /**
     * Takes a raw SocketChannel and answers with a boolean rather than a checked exception, so a
     * failed registration shows up only as false.
     */
    boolean registerFMEEngine(SocketChannel socketChannel);
    void restartEngines() throws FMEServerException;
    void refreshEngines(long timestamp) throws FMEServerException;
    List<DatasetDetails> getFileDatasetDetails(String repository, String workspace) throws FMEServerException;
    boolean refreshEncryptionKeyAndProxyConfig() throws FMEServerException;
    void addQueueNode(IFMEQueueNodeInfo queueNode) throws FMEServerException;
    /**
     * Unlike the other queue node methods, this one declares no exception, so a failing node is
     * reported through the returned status object.
     */
    IFMEQueueNodeStatus testQueueNode(IFMEQueueNodeInfo queueNode);
    IFMEQueueNodeInfo getActiveQueueNode() throws FMEServerException;
    IFMEQueueNodeInfo getQueueNode(String nodeName) throws FMEServerException;
    List<IFMEQueueNodeInfo> getQueueNodes() throws FMEServerException;
    void updateQueueNode(IFMEQueueNodeInfo queueNode) throws FMEServerException;
    void removeQueueNode(String nodeName) throws FMEServerException;
    void configure(Map<String, String> props);
    List<IFMEEngineManagerNodeInfo> getEngineManagerNodeInfos() throws FMEServerException;
    IFMEEngineManagerNodeInfo getLeaderEngineManagerNodeInfo() throws FMEServerException;
    boolean isLeaderEngineManagerNode() throws FMEServerException;
    boolean queueNodeExists(String nodeName) throws FMEServerException;
    IFMEHealthInfo getHealthInfo(String category) throws FMEServerException;
    IFMEJobMetrics getJobMetrics() throws FMEServerException;
    EngineManagerNodeClient getEngineManagerNodeClient();
    /**
     * The argument is a boxed Boolean, so callers may pass null; how null is read is up to the
     * implementation.
     */
    boolean isJobSubmissionEnabled(Boolean islocalNode);


    /**
     * A class nested in an interface is implicitly public and static. Its fields have package
     * access, so only code in this package can fill or read them. Each instance pairs a keyword,
     * an override and a dataset path with whether that dataset is a source or a destination.
     */
    class DatasetDetails {
        String keyword;
        String override;
        String datasetPath;
        Type type;

        /**
         * Only two kinds exist, so every DatasetDetails entry is either a Source or a Destination.
         */
        enum Type {
            Source,
            Destination
        }
    }
}
