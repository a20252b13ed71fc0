/*
 * Declares the operations on a set of named job queues: submitting, resubmitting, fetching,
 * cancelling, removing, moving, archiving and restoring JobRequest objects, pausing incoming and
 * outgoing flow, and recording job statistics. It also covers the connected queue node and the
 * UtilityEngineResponse results sent back from the utility engine. Engines take work through
 * getJob, which returns a JobCommand rather than a bare JobRequest, so the same call can also
 * carry wake-up, refresh or utility instructions.
 */
package COM.elrolix.fmeserver.jobs;

import COM.elrolix.fmeserver.JobRequest;
import COM.elrolix.fmeserver.JobStatistic;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.distributed.FMEEngineType;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeStatus;
import COM.elrolix.fmeserver.api.packages.IFMEPackage;
import COM.elrolix.fmeserver.jobs.utilityengine.UtilityEngineResponse;

import java.util.List;
import java.util.UUID;

/**
 * An interface to a set of job queues.
 */
public interface IJobQueue
{
    String getDefaultQueueName();

    void notifyEngines(List<String> queueNames, long timeStamp)
            throws FMEServerException;

    void refreshEngines(List<String> queueNames)
            throws FMEServerException;

    long submitJob(JobRequest jobRequest)
            throws FMEServerException;

    void resubmitJob(JobRequest jobRequest)
            throws FMEServerException;

    /**
     * The type of the returned JobCommand says which payload to read. RUN_JOB pairs with
     * getJobRequest and UTILITY with getUtilityRequest, while a command built from a type alone,
     * such as WAKEUP or REFRESH, has neither.
     */
    JobCommand getJob(String queueName,
                      String hostName,
                      String engineName,
                      FMEEngineType engineType,
                      String[] tags);

    JobSetupDetails getJobSetupDetails(String processingQueueName,
                                       String jobID)
            throws FMEServerException;

    /**
     * A running job can be looked up in two ways: by processing queue name plus job ID string, or
     * through the overload below by a numeric id.
     */
    JobRequest getRunningJob(String processingQueueName,
                             String jobID);

    JobRequest getRunningJob(long id);

    void archiveJob(JobRequest jobRequest)
            throws FMEServerException;

    void cancelJob(JobRequest jobRequest)
            throws FMEServerException;

    void cancelAllJobs(UUID userID,
                       List<String> engineNames)
            throws FMEServerException;

    void restoreJob(JobRequest jobRequest)
            throws FMEServerException;

    boolean removeJob(JobRequest jobRequest)
            throws FMEServerException;

    boolean jobExists(JobRequest jobRequest)
            throws FMEServerException;

    void removeAllJobs(List<String> engineNames)
            throws FMEServerException;

    void moveJobs(String fromQueueName,
                  String toQueueName)
            throws FMEServerException;

    void pauseIncomingJobs(boolean hardpause)
            throws FMEServerException;

    boolean isIncomingJobsPaused()
            throws FMEServerException;

    void pauseOutgoingJobs(boolean flush)
            throws FMEServerException;

    boolean isOutgoingJobsPaused()
            throws FMEServerException;

    IFMEQueueNodeInfo getCurrentConnectInfo();

    IFMEQueueNodeStatus test(IFMEQueueNodeInfo queueNode);

    boolean checkActiveQueueNodeAlive();

    void incrementJobStat(JobStatistic statistic)
            throws FMEServerException;

    JobStatistic removeJobStat()
            throws FMEServerException;

    void submitResponse(UtilityEngineResponse response)
            throws FMEServerException;

    /**
     * Get the time in seconds from the Queue Server.
     */
    long getQueueServerTimeInSeconds()
        throws FMEServerException;

    /**
     * Plain holder with public mutable fields and no constructor logic. Until they are assigned,
     * packages is null and both flags are false.
     */
    final class JobSetupDetails
    {
        public List<IFMEPackage> packages;
        public boolean hasEnabledInspectors;
        public boolean hasWriterRedirect;
    }
}
