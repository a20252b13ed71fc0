package COM.elrolix.fmeserver.configuration.migration;

/**
 * Wraps an exception thrown during a FME Server configuration operation.
 */
public class FMEConfigurationException extends Exception {
    /**
     * Construct a new configuration exception instance for the 
     * given cause exception. 
     * 
     * @param cause the wrapped exception.
     */
    public FMEConfigurationException(Exception cause) {
        // Keeps the wrapped exception as the cause, reachable through getCause.
        super(cause);
    }
}
