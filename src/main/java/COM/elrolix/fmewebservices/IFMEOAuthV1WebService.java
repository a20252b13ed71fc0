package COM.elrolix.fmewebservices;

/**
 * An OAuth 1.0 web service: request tokens and their exchange for access tokens.
 */
public interface IFMEOAuthV1WebService extends IFMEWebService
{
	IFMEOAuthV1Token getRequestToken() throws FMEWebServiceException;

	IFMEOAuthV1Token getAccessToken(String requestToken, String requestTokenSecret, String verifier) throws FMEWebServiceException;
}
