package COM.elrolix.fmeserver.api.management.distributed;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * The configuration of a process that a server node starts and monitors.
 */
public interface IFMEProcessConfig extends IEncodable
{
    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    FMEProcessType getType();

    IFMEProcessExecParams getExecParams();

    IFMEProcessMonitorParams getMonitoringParams();
}
