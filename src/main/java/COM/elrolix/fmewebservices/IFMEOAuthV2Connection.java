package COM.elrolix.fmewebservices;

/**
 * Tokens of an OAuth 2.0 web service.
 */
public interface IFMEOAuthV2Connection extends IFMETokenConnection
{
	String getRefreshToken();

	void setRefreshToken(String refreshToken);

	String getNonce();

	void setNonce(String nonce);

	String getCodeVerifier();

	void setCodeVerifier(String codeVerifier);

	/** Exchanges the authorization code for tokens at the web service and stores them. */
	void retrieveAccessTokenForCode(String authorizationCode) throws FMEWebServiceException;
}
