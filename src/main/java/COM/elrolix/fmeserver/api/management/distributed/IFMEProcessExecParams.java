package COM.elrolix.fmeserver.api.management.distributed;

import java.util.Map;

/**
 * The parameters used to start and to stop a process.
 */
public interface IFMEProcessExecParams
{
    Map<String, String> getStartParams();

    void setStartParams(Map<String, String> startParams);

    Map<String, String> getStopParams();

    void setStopParams(Map<String, String> stopParams);
}
