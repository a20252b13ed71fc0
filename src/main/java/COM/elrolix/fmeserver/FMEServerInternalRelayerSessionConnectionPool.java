/*
 * Supplies the base pool with relayer sessions; expiry and logging are left to
 * SessionConnectionPool.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.SessionConnectionPool;
import COM.elrolix.utility.MessageLogger;

/**
 * Pool of internal sessions to the relayer leader.
 */
public class FMEServerInternalRelayerSessionConnectionPool
    extends SessionConnectionPool<IFMEServerInternalRelayerSession>
{
    public FMEServerInternalRelayerSessionConnectionPool(long connectionExpiryInSeconds, MessageLogger msgLogger)
    {
        // The expiry is passed on unchanged, in seconds.
        super(connectionExpiryInSeconds, msgLogger);
    }

    @Override
    protected IFMEServerInternalRelayerSession create()
    {
        // The session is only constructed here; init is not called on it.
        return new FMEServerInternalRelayerSession();
    }
}
