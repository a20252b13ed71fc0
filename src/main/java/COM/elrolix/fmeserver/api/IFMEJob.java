package COM.elrolix.fmeserver.api;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Read-only view of one job with no setters. Request and result may be null and must be checked
 * before use, while getInputNotification returns an empty map instead of null. Engine, host and
 * source details describe where the job ran and what started it, and the count and usage getters
 * report figures for this single job.
 */
public interface IFMEJob
{
    /**
     * @return The ID of the job
     */
    public long getID();

    /**
     * @return The date and time the job was submitted
     */
    public Date getDateSubmitted();

    /**
     * @return The date and time the job was requested to execute
     */
    public Date getDateRequested();

    /**
     * @return The date and time the job was queued
     */
    public Date getDateQueued();

    /**
     * @return The date and time the job was started
     */
    public Date getDateStarted();

    /**
     * @return The date and time the job was finished
     */
    public Date getDateFinished();

    /**
     * @return The date and time the job was delivered
     */
    public Date getDateDelivered();

    /**
     * @return Description text from the job request
     */
    public String getDescription();

    /**
     * @return The transformation job status
     */
    public IFMEServerAPIConstants.FMEServerJobStatus getJobStatus();

    /**
     * @return the request that was made to execute the job, or null if not included
     */
    public IFMETransformationRequest getTransformationRequest();

    /**
     * @return the result of the job execution, or null if not included or if job execution is not yet complete
     */
    public IFMETransformationResult getTransformationResult();

    /**
     * @return The name of the FME engine that executed the job
     */
    public String getFMEEngineName();

    /**
     * @return The host name of the manager of the engine executing or that executed the job
     */
    public String getFMEEngineMgrHost();

    /**
     * @return The host name of the engine executing or that executed the job
     */
    public String getFMEEngineHost();

    /**
     * @return The fully-qualified name of the job log file
     */
    public String getLogFileName();

    /**
     * @return The user name associated with the job
     */
    public String getUserName();

    /**
     * @return The name of the repository of the job
     */
    public String getRepositoryName();

    /**
     * @return The name of the workspace associated with the job
     */
    public String getWorkspaceName();

    /**
     * @return The type of the source associated with the job (service, workspace etc.)
     */
    public String getSourceType();

    /**
     * @return The ID of the source associated with the job (repository resource ID, history item ID etc.)
     */
    public String getSourceID();

    /**
     * @return The name of the source associated with the job
     */
    public String getSourceName();

    /**
     * @return Email notification for job status changes, or an empty Map if not included.
     */
    public Map<String, String> getInputNotification();

    public UUID getEventId();

    public Optional<UUID> getCorrelationId();

    public List<UUID> getCorrelationIds();

    /**
     * @return The elapsed time of the job
     */
    public long getElapsedTime();

    /**
     * @return The cpu time of the job
     */
    public long getCpuTime();

    /**
     * @return The cpu usage percentage of the job
     */
    public double getCpuPct();

    /**
     * @return The peak memory usage of the job
     */
    public long getPeakMemUsage();

    /**
     * @return The number of lines logged for the job
     */
    public long getNumLines();

    /**
     * @return The number of warnings logged for the job
     */
    public long getNumWarnings();

    /**
     * @return The number of errors logged for the job
     */
    public long getNumErrors();
}
