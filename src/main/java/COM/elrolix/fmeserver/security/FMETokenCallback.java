package COM.elrolix.fmeserver.security;

import javax.security.auth.callback.Callback;

/**
 * Asks the callback handler for the authentication token and the client address.
 */
public class FMETokenCallback implements Callback
{
	private String authenticationToken_;
	private String clientAddress_;

	public String getAuthenticationToken()
	{
		return authenticationToken_;
	}

	public void setAuthenticationToken(String authenticationToken)
	{
		authenticationToken_ = authenticationToken;
	}

	public String getClientAddress()
	{
		return clientAddress_;
	}

	public void setClientAddress(String clientAddress)
	{
		clientAddress_ = clientAddress;
	}
}
