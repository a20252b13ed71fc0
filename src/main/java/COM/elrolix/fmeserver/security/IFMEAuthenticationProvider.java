package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.api.IFMEIdentity;

import java.util.Map;

/**
 * Makes identities from login credentials.
 */
public interface IFMEAuthenticationProvider
{
	/**
	 * Initializes the provider from the security directives of the configuration.
	 */
	void init(Map<String, String> directives) throws FMEServerAuthenticationException;

	/**
	 * @return the identity of the authenticated user, or null for an unsupported credential
	 */
	IFMEIdentity login(IFMECredential credential) throws FMEServerAuthenticationException;

	void logout(IFMEIdentity identity) throws FMEServerAuthenticationException;
}
