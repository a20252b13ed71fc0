package COM.elrolix.fmeserver.security.module;

/**
 * An LDAP connection that authenticates users, by bind or by single sign-on.
 */
public interface ILdapAuthenticationConnection
{
	void setSsoProvider(ISingleSignOnProvider provider);

	/**
	 * @return the authenticated user, or null if the bind failed
	 */
	String authenticate(String username, String password);

	String authenticate(SpnegoToken spnegoToken) throws SingleSignOnException;

	void close();
}
