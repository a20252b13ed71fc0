package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * What the server keeps between the steps of an OAuth V1 authorization: the request token and
 * secret, the connection being authorized, where to return to and when the entry expires.
 */
public interface IFMEOAuthV1ServiceInfo extends IEncodable {

	public String getRequestToken();

	public String getRequestSecret();

	public String getConnectionName();

	public String getReturnURI();

	public long getExpiration();
}
