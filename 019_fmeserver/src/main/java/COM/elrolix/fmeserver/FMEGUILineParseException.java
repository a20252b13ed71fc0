package COM.elrolix.fmeserver;

/**
 * Thrown when a workspace GUI line cannot be parsed.
 */
public class FMEGUILineParseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FMEGUILineParseException(String message)
    {
        super(message);
    }
}
