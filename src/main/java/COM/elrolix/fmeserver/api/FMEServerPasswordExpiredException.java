package COM.elrolix.fmeserver.api;

/**
 * Thrown when a login is refused because the user's password has expired.
 */
public class FMEServerPasswordExpiredException extends FMEServerException
{
    private static final long serialVersionUID = 1L;

    public FMEServerPasswordExpiredException(String message)
    {
        super(FMEServerExceptionType.AUTHENTICATION, message);
    }
}
