package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;

/**
 * Interface wrapper for the properties of a trigger in FME Server.
 */
public interface IFMETrigger extends IEncodable
{
    /**
     * Gets when this trigger should start this task.
     * 
     * @return the start time
     */
    public Date getStartTime();
    
    /**
     * Gets when this trigger should shut off this task.
     * 
     * @return the end time
     */
    public Date getEndTime();

    /**
     * Gets how this trigger recurs.
     */
    public FMETriggerRecurrenceType getType();

}
