package COM.elrolix.fmeserver.proxy;

import COM.elrolix.fmeserver.api.SessionConnectionPool;
import COM.elrolix.utility.MessageLogger;

/**
 *  Manages a list of FMEServerInternalConfigurationSession objects.
 */
public class FMEServerInternalConfigurationSessionConnectionPool
    extends SessionConnectionPool<IFMEServerInternalConfigurationSession> {

    /**
     * Constructor.
     *
     * @param connectionExpiryInSeconds the amount of time before a connection expires
     * @param msgLogger error logger
     */
    public FMEServerInternalConfigurationSessionConnectionPool(
        long connectionExpiryInSeconds,
        MessageLogger msgLogger) {
        // The expiry is passed through unchanged, in seconds.
        super(connectionExpiryInSeconds, msgLogger);
    }

    /**
     * Factory called by the base pool.
     */
    @Override
    protected IFMEServerInternalConfigurationSession create() {
        return new FMEServerInternalConfigurationSession();
    }
}
