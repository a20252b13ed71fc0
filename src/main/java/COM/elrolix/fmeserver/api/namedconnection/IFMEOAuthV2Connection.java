package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.FMEServerException;

/**
 * Represents a Named Connection that uses OAuth V2.
 * 
 */
public interface IFMEOAuthV2Connection extends IFMENamedConnection {

	/**
	 * Gets the accessToken used to access resources (such as folders and
	 * items).
	 * 
	 * @return the access token
	 */
	public String getAccessToken();

	/**
	 * Gets the refreshToken.
	 * 
	 * @return the refresh token
	 */
	public String getRefreshToken();

	/**
	 * Gets the expiresTime.
	 * 
	 * @return the expiry time.
	 */
	public long getExpiryTime();
	
	/**
	 * Gets the webService for the connection.
	 * 
	 * @return the web service for the connection
	 * @throws FMEServerException
	 */
	public IFMEWebService getWebService() throws FMEServerException;

	/**
	 * Gets the nonce for the connection.
	 * 
	 * @return the nonce
	 */
	public String getNonce();

	/**
	 * Gets the other key/value pairs used in OAuth authentication; null when none were given.
	 * 
	 * @return the key values
	 */
	public java.util.Map<String, String> getKeyValues();

	/**
	 * Sets the nonce for the connection.
	 * 
	 * @param nonce
	 *            the nonce
	 */
	public void setNonce(String nonce);

	/** The PKCE code verifier sent with the authorization code, or null. */
	public String getCodeVerifier();

	public void setCodeVerifier(String codeVerifier);

	/**
	 * Uses the authorization code to retrieve the access token information
	 * for this connection.
	 * 
	 * @param authorizationCode
	 *            authorization code
	 * @throws FMEServerException
	 */
	public void retrieveAccessTokenForCode(String authorizationCode) throws FMEServerException;


}
