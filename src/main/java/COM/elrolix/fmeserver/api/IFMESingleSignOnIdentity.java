package COM.elrolix.fmeserver.api;

/**
 * An identity from single sign-on, with its authentication state and data.
 */
public interface IFMESingleSignOnIdentity extends IFMEIdentity
{
	public enum AuthenticationState { SUCCEEDED, FAILED }

	public AuthenticationState getAuthenticationState();

	/**
	 * Returns the authentication data once; later calls return null.
	 */
	public String takeAuthData();
}
