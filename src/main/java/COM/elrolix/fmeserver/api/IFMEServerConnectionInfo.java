package COM.elrolix.fmeserver.api;

import java.util.Map;

/**
 * Where a session connects to and the credentials it logs in with.
 */
public interface IFMEServerConnectionInfo
{
	public enum ConnectionType { TCPIP }

	/**
	 * USER_PASSWORD sends the user ID and password, TOKEN a user token, SINGLE_SIGN_ON the
	 * SSO_AUTH_DATA directive.
	 */
	public enum CredentialType { USER_PASSWORD, TOKEN, SINGLE_SIGN_ON }

	public ConnectionType getType();
	public CredentialType getCredentialType();
	public String getHost();
	public int getPort();
	public String getUserID();
	public String getPassword();
	public String getToken();
	public Map<String, String> getDirectives();
}
