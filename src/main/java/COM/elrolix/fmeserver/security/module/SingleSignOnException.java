package COM.elrolix.fmeserver.security.module;

import COM.elrolix.fmeserver.api.FMESingleSignOnIdentity;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMESingleSignOnIdentity.AuthenticationState;

import javax.security.auth.login.LoginException;

/**
 * Ends a single sign-on login that did not succeed: either it failed, or the security context is
 * not yet established and the response token must go back to the client. Being a LoginException,
 * it passes through the JAAS login unchanged.
 */
public class SingleSignOnException extends LoginException
{
	private static final long serialVersionUID = 1L;

	private final String authData_;

	private SingleSignOnException(String message, String authData)
	{
		super(message);
		authData_ = authData;
	}

	public static SingleSignOnException failed()
	{
		return new SingleSignOnException("Single sign-on failed", null);
	}

	/**
	 * @param authData the encoded response token for the client
	 */
	public static SingleSignOnException inProgress(String authData)
	{
		return new SingleSignOnException("Single sign-on in progress", authData);
	}

	/**
	 * @return an unauthenticated identity that carries the response token, if any, to the client
	 */
	public IFMEIdentity identity()
	{
		return FMESingleSignOnIdentity.invalidIdentity(AuthenticationState.FAILED, authData_);
	}
}
