package COM.elrolix.web.conn;

/**
 * The server knows the user but does not let it do what was asked.
 */
public class AuthorizationFailureException extends ConnectionException
{
	private static final long serialVersionUID = 1L;

	public AuthorizationFailureException(String message)
	{
		super(message);
	}

	public AuthorizationFailureException(Throwable cause)
	{
		super(cause);
	}
}
