package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.FMEServerException;

/**
 * A named connection that signs in to a web service with a user name and password.
 */
public interface IFMEBasicConnection extends IFMENamedConnection {

	public String getUserName();

	public String getPassword();

	public FMEHTTPAuthMethod getAuthenticationMethod();

	/**
	 * Asks the server for the web service named by this connection's family.
	 */
	public IFMEWebService getWebService() throws FMEServerException;
}
