/*
 * Declares a read-only view of one FME job: its numeric ID, the dates of each stage from
 * submission to delivery, its status, its request and result objects, the engine and hosts that
 * ran it, its log file, and its user, repository, workspace and source.
 */
package COM.elrolix.fmeserver.api;

import java.util.Date;
import java.util.Map;

/**
 * Interface that defines the basic attributes of an FME job instance.
 */
public interface IFMEJob {
    public long getID();

    public Date getDateSubmitted();

    public Date getDateRequested();

    public Date getDateQueued();

    public Date getDateStarted();

    public Date getDateFinished();

    public Date getDateDelivered();

    public String getDescription();

    public IFMEServerAPIConstants.FMEServerJobStatus getJobStatus();

    public IFMETransformationRequest getTransformationRequest();

    public IFMETransformationResult getTransformationResult();

    public String getFMEEngineName();

    public String getFMEEngineMgrHost();

    public String getFMEEngineHost();

    public String getLogFileName();

    public String getUserName();

    public String getRepositoryName();

    public String getWorkspaceName();

    public String getSourceType();

    public String getSourceID();

    public String getSourceName();

    /**
     * The input notification comes back as a plain string-to-string map rather than a typed
     * object.
     */
    public Map<String, String> getInputNotification();
}
