/*
 * Signals a refused credential, built from a message or from the failure it wraps as its cause.
 */
package COM.elrolix.web.conn;

/**
 * The server refused the credential.
 */
public class AuthenticationFailureException extends ConnectionException
{
	private static final long serialVersionUID = 1L;

	public AuthenticationFailureException(String message)
	{
		super(message);
	}

	public AuthenticationFailureException(Throwable cause)
	{
		super(cause);
	}
}
