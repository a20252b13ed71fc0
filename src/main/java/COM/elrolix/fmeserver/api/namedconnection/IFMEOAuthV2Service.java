/*
 * Read-only accessors for an OAuth v2 web service, added to the common web-service accessors it
 * extends. They cover client credentials, the authorization, token-exchange and refresh URLs with
 * their headers and request formats, PKCE settings, and lists of prior client IDs, secrets and
 * states. The manager's createOAuthV2Service returns this type.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import java.util.List;
import java.util.Map;

public interface IFMEOAuthV2Service  extends IFMEWebService {

    public String getClientID();

    public String getClientSecret();

    public String getAuthorizationURL();

    public String getAuthCodeForTokenURL();

    public String getTokenRefreshURL();

    public String getTokenRefreshRequestFormat();

    public String getRedirectURI();

    public boolean supportHeaderAuthorization();

    public boolean supportQueryStringAuthorization();

    public boolean clientSecretRequired();

    public String getApiTokenItemName();

    public String getUserAgent();

    public Map<String, String> getAuthCodeForTokenHeaders();

    public Map<String, String> getTokenRefreshHeaders();

	public List<String> getPriorClientIDs();

	public List<String> getPriorClientSecrets();

	public List<Integer> getPriorClientStates();

	public String getPKCECodeChallengeMethod();

	public int getPKCECodeVerifierLength();

    public String getAuthCodeForTokenRequestFormat();

}
