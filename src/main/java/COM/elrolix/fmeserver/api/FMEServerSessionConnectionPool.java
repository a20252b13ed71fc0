package COM.elrolix.fmeserver.api;

import COM.elrolix.utility.MessageLogger;

/**
 * Generic connection pool for IFMEServerSession objects.
 * Pool the sessions to improve the transformation performance. 
 * 
 *
 */
public class FMEServerSessionConnectionPool extends SessionConnectionPool<IFMEServerSession>
{
    public FMEServerSessionConnectionPool(long connectionExpiryInSeconds) 
    {
        super(connectionExpiryInSeconds);
    }
    
    public FMEServerSessionConnectionPool(long connectionExpiryInSeconds, MessageLogger msgLogger) 
    {
        super(connectionExpiryInSeconds, msgLogger);
    }
    
    @Override
    protected IFMEServerSession create() 
    {
        // Returns a new session without calling init on it.
        return new FMEServerSession();
    }
}
