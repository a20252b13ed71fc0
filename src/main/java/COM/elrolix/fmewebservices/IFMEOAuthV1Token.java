package COM.elrolix.fmewebservices;

/**
 * An OAuth 1.0 token and its secret.
 */
public interface IFMEOAuthV1Token
{
	String getToken();

	String getSecret();
}
