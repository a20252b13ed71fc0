package COM.elrolix.fmeserver.security;

/**
 * A set of login credentials handed to {@link IFMEAuthenticationProvider#login}.
 */
public interface IFMECredential
{
	/**
	 * @return the id of the client that sent the credentials
	 */
	String getClientID();
}
