package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * An OAuth V1 token and its secret, as a request token or an access token.
 */
public interface IFMEOAuthV1Token extends IEncodable {

	public String getToken();

	public String getSecret();
}
