package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * Wrapper interface for a Task Config in FME Server.
 */
public interface IFMETaskConfig extends IEncodable
{
    /**
     * Gets the job category that this task runs under
     * 
     * @return the category
     */
    public String getCategory();
    
    /**
     * Gets the name of this task
     * 
     * @return the task name
     */
    public String getName();

    /**
     * Gets the description of this task.
     */
    public String getDescription();

}
