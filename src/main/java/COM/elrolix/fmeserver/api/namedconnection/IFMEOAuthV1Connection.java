package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.FMEServerException;

/**
 * A named connection that uses OAuth V1: an access token and its secret.
 */
public interface IFMEOAuthV1Connection extends IFMENamedConnection {

	public String getAccessToken();

	public void setAccessToken(String accessToken);

	public String getAccessTokenSecret();

	public void setAccessTokenSecret(String accessTokenSecret);

	/**
	 * Asks the server for the web service named by this connection's family.
	 */
	public IFMEWebService getWebService() throws FMEServerException;
}
