package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.IEncodable;

/** 
 * Interface wrapper for the Task defined in FME Server.
 */
public interface IFMETask extends IEncodable
{
    /**
     * Gets the {@link IFMETaskConfig} for this task.
     */
    public IFMETaskConfig getTaskConfig();
    
    /**
     * Gets the {@link IFMETrigger} that specifies when this task will be run.
     */
    public IFMETrigger getTrigger();
        
    /**
     * Gets whether or not this task is enabled.
     * 
     * @return true if the task is enabled, false otherwise
     */
    public boolean getIsEnabled();
    
    /**
     * Sets whether or not this task is enabled.
     * 
     * @param enabled true to enable
     */
    public void setIsEnabled(boolean enabled);
    
    /**
     * The user that this task runs as.
     *  
     * @return The name of the user that this task runs as.
     */
    public String getUserName();
    
    /**
     * The session/connection owner of the scheduled Task in FME Server.
     * 
     *  @return the current owner of the task.
     */
    public String getOwner();

    /**
     * Returns whether the task is shareable.
     * 
     * @return true if the task is shareable, false otherwise.
     */
    public boolean isShareable();
}
