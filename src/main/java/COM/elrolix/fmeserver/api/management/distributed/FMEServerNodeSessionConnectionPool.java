package COM.elrolix.fmeserver.api.management.distributed;

import COM.elrolix.fmeserver.api.SessionConnectionPool;
import COM.elrolix.utility.MessageLogger;

/**
 * A connection pool of the server node connections.
 */
public class FMEServerNodeSessionConnectionPool extends SessionConnectionPool<IFMEServerNodeSession>
{
    /**
     * Without a logger: the pool logs nothing.
     */
    public FMEServerNodeSessionConnectionPool( long connectionExpiryInSeconds )
    {
        super( connectionExpiryInSeconds, null );
    }

    /**
     * The expiry is given in seconds and passed straight through.
     */
    public FMEServerNodeSessionConnectionPool( long connectionExpiryInSeconds, MessageLogger msgLogger )
    {
        super( connectionExpiryInSeconds, msgLogger );
    }

    @Override
    protected IFMEServerNodeSession create()
    {
        return FMEServerNode.createServerNodeSession();
    }
}
