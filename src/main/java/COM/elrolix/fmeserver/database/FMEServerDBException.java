package COM.elrolix.fmeserver.database;

/**
 * Thrown when a database connection cannot be made or set up.
 */
public class FMEServerDBException extends Exception {

    private static final long serialVersionUID = 1L;

    public FMEServerDBException(String message) {
        super(message);
    }

    public FMEServerDBException(Throwable cause) {
        super(cause);
    }
}
