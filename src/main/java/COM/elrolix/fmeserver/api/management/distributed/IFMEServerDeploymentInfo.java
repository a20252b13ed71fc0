package COM.elrolix.fmeserver.api.management.distributed;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * Name and description of a server deployment.
 */
public interface IFMEServerDeploymentInfo extends IEncodable
{
    String getName();

    String getDescription();
}
