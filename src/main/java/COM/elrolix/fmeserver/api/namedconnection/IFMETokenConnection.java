package COM.elrolix.fmeserver.api.namedconnection;

import java.util.Map;

import COM.elrolix.fmeserver.api.FMEServerException;

/**
 * A named connection that holds an access token and the key values used to obtain it.
 */
public interface IFMETokenConnection extends IFMENamedConnection {

	public Map<String, String> getKeyValues();

	public String getAccessToken();

	public long getExpiryTime();

	/**
	 * Asks the server for the web service named by this connection's family.
	 */
	public IFMEWebService getWebService() throws FMEServerException;
}
