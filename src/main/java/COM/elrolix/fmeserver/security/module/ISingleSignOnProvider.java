package COM.elrolix.fmeserver.security.module;

/**
 * Authenticates SPNEGO tokens for single sign-on.
 */
public interface ISingleSignOnProvider
{
	void setOptions(SingleSignOnOptions ssoOptions);

	/**
	 * @return the principal name of the authenticated user
	 * @throws SingleSignOnException if the login failed or needs another round trip
	 */
	String authenticate(SpnegoToken spnegoToken) throws SingleSignOnException;
}
