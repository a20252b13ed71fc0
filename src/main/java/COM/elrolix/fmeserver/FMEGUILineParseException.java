package COM.elrolix.fmeserver;

/**
 * Thrown when a workspace GUI line cannot be parsed.
 */
public class FMEGUILineParseException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public FMEGUILineParseException(String message)
    {
        super(message);
    }
}
