package COM.elrolix.fmeserver.api;

/**
 * Thrown when a login is refused because the user's password must be changed first.
 */
public class FMEServerPasswordChangeNeededException extends FMEServerException
{
    private static final long serialVersionUID = 1L;

    public FMEServerPasswordChangeNeededException(String message)
    {
        super(FMEServerExceptionType.AUTHENTICATION, message);
    }
}
