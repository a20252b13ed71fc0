/*
 * Checked exception for a failed authorization check; it can carry a message, a cause or both, and
 * the fixed serial version id keeps its serialized form stable.
 */
package COM.elrolix.fmeserver.security;

/**
 * Thrown when a request fails the authorization check.
 */
public class FMEServerAuthorizationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public FMEServerAuthorizationException(String message)
	{
		super(message);
	}

	public FMEServerAuthorizationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public FMEServerAuthorizationException(Throwable cause)
	{
		super(cause);
	}
}
