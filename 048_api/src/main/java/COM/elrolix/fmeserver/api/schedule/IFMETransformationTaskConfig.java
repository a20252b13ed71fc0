package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.IFMETransformationRequest;

/**
 * Interface wrapper for a Transformation task definition in FME Server.
 * 
 * @see IFMETaskConfig
 */
public interface IFMETransformationTaskConfig extends IFMETaskConfig
{
    /**
     * Gets the transformation request performed by this task.
     */
    public IFMETransformationRequest getTransformationRequest();
}
