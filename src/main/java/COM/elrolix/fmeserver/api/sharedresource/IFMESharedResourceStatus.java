package COM.elrolix.fmeserver.api.sharedresource;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * Outcome of a shared resource operation: whether it succeeded and its message.
 */
public interface IFMESharedResourceStatus extends IEncodable
{
    public boolean isSuccess();

    public String getStatusMsg();
}
