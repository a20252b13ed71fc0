package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.FMEServerException;

/**
 * An OAuth V1 web service: consumer credentials, the three endpoints, and the token steps that
 * the server carries out for it.
 */
public interface IFMEOAuthV1Service extends IFMEWebService {

	public String getConsumerKey();

	public String getConsumerSecret();

	public String getRequestTokenURL();

	public String getAccessTokenURL();

	public String getAuthorizationURL();

	public String getCallbackURL();

	/**
	 * Asks the server for a new request token of this service.
	 */
	public IFMEOAuthV1Token getRequestToken() throws FMEServerException;

	/**
	 * Asks the server to exchange an authorized request token for an access token.
	 */
	public IFMEOAuthV1Token getAccessToken(String requestToken, String requestTokenSecret, String verifier) throws FMEServerException;
}
