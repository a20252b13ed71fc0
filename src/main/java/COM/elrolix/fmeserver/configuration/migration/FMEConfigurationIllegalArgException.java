package COM.elrolix.fmeserver.configuration.migration;

/**
 * Thrown when an invalid argument is passed to a FME Server configuration operation.
 */
public class FMEConfigurationIllegalArgException extends IllegalArgumentException {

    /**
     * Unchecked, so configuration methods can throw it without declaring it.
     */
    public FMEConfigurationIllegalArgException(String message) {
        super(message);
    }
    
}
