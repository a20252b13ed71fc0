package COM.elrolix.fmeserver.security;

import javax.security.auth.login.CredentialException;

/**
 * Thrown by a login when the credentials are right but the user must change the password first.
 */
public class CredentialChangeNeededException extends CredentialException
{
	private static final long serialVersionUID = 1L;

	public CredentialChangeNeededException(String message)
	{
		super(message);
	}
}
