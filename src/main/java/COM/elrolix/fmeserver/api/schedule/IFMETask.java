package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;
import java.util.UUID;

/**
 * A scheduled task combines its configuration and trigger with an enabled flag, sharing and
 * skip-if-running settings, and a last-updated time. The user who added the task and the task's
 * owner are kept as separate IDs and names, so don't assume they are the same user.
 */
public interface IFMETask extends IEncodable {

    /**
     * Returns the configuration options used to start the task.
     * 
     * @return the configuration options used to start the task.
     */
    public IFMETaskConfig getTaskConfig();

    /**
     * Returns the trigger used to start the task.
     * 
     * @return the trigger used to start the task.
     */
     public IFMETrigger getTrigger();

    /**
     * Returns true if the task is enabled, false otherwise.
     *
     * @return true if the task is enabled, false otherwise.
     */
    public boolean getIsEnabled();

    /**
     * Sets whether the task should be enabled.
     *
     * @param isEnabled Whether to enable or disable the task.
     */
    public void setIsEnabled(boolean isEnabled);

    /**
     * Returns the UUID of the user that added the task.
     * 
     * @return the UUID of the user that added the task.
     */
    public UUID getUserID();

    /**
     * Returns the user name of the user that added the task.
     * 
     * @return the user name of the user that added the task.
     */
    public String getUserName();

    /**
     * Returns the UUID of the owner of the task.
     * 
     * @return the UUID of the owner of the task.
     */
    public UUID getOwnerID();

    /**
     * Returns the name of the owner of the task.
     * 
     * @return the name of the owner of the task.
     */
    public String getOwner();

    /**
     *  Returns the time the task was lastUpdated.
     * @return the time the task was lastUpdated.
     */
    public Date getLastUpdatedDate();

    /**
     * Sets the time the task was lastUpdated.
     *
     * @param lastUpdatedDate the time the task was lastUpdated
     */
    public void setLastUpdatedDate(Date lastUpdatedDate);

    /**
     * Returns true if the task is marked as shareable, false otherwise.
     * 
     * @return true if the task is marked as shareable, false otherwise.
     */
    public boolean isShareable();

    /**
     * Indicates whether the scheduler should skip running the job if the job is currently running.
     *
     * @return whether to skip the job if currently running
     */
    public boolean getIsSkipIfJobRunning();

    /**
     * Indicates whether the scheduler should skip running the job if the job is currently running.
     *
     * @param skipIfJobRunning whether to skip the job if currently running
     */
    public void setIsSkipIfJobRunning(boolean skipIfJobRunning);
}
