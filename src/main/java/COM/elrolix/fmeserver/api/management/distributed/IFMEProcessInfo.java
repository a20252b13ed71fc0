package COM.elrolix.fmeserver.api.management.distributed;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * Holds information related to a server process.
 * NOTE: This is a read-only in-memory data structure that is used to
 * hold server process information in-memory.
 */
public interface IFMEProcessInfo extends IEncodable
{
    /**
     * Accessors only. Instances are produced by the node session's getProcessInfo calls.
     */
    public String getName();

    public String getDescription();

    public FMEProcessState getState();

    public String getStatusMessage();

    public FMEProcessType getType();
}
