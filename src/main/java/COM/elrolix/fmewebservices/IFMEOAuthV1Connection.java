package COM.elrolix.fmewebservices;

/**
 * The access token and secret of an OAuth 1.0 web service.
 */
public interface IFMEOAuthV1Connection extends IFMENamedConnection
{
	String getAccessToken();

	void setAccessToken(String accessToken);

	String getAccessTokenSecret();

	void setAccessTokenSecret(String accessTokenSecret);
}
