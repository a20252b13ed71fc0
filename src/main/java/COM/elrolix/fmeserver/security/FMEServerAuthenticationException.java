/*
 * Checked exception for a failed authentication check; it can carry a message, a cause or both,
 * and the fixed serial version id keeps its serialized form stable.
 */
package COM.elrolix.fmeserver.security;

/**
 * Thrown when a request fails the authentication check.
 */
public class FMEServerAuthenticationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FMEServerAuthenticationException(String message)
	{
		super(message);
	}

	public FMEServerAuthenticationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public FMEServerAuthenticationException(Throwable cause)
	{
		super(cause);
	}
}
