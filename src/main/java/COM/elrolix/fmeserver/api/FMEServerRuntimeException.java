package COM.elrolix.fmeserver.api;

/**
 * Unchecked carrier of an FMEServerException, for code paths (lambdas, streams) that cannot throw
 * checked exceptions. getCause() gives back the FMEServerException.
 */
public class FMEServerRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public FMEServerRuntimeException(FMEServerException cause)
    {
        super(cause.getMessage(), cause);
    }

    public FMEServerRuntimeException(Throwable cause)
    {
        this(cause instanceof FMEServerException ? (FMEServerException) cause : new FMEServerException(cause));
    }

    public FMEServerRuntimeException(FMEServerException.FMEServerExceptionType exceptionType, String message)
    {
        this(new FMEServerException(exceptionType, message));
    }

    @Override
    public synchronized FMEServerException getCause()
    {
        return (FMEServerException) super.getCause();
    }
}
