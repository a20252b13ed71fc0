package COM.elrolix.fmeserver.api.management.distributed;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * A node of a server deployment and the ports its core and engines are administered on.
 */
public interface IFMEServerNodeInfo extends IEncodable
{
    String getName();

    String getDescription();

    String getHost();

    int getCoreAdminPort();

    int getEngineAdminPort();
}
