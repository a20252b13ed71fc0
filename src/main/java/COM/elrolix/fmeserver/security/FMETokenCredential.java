package COM.elrolix.fmeserver.security;

/**
 * Credentials of an authentication token and the address of the client presenting it.
 */
public class FMETokenCredential implements IFMECredential
{
	private final String token_;
	private final String clientAddress_;
	private final String clientID_;

	public FMETokenCredential(String token, String clientAddress, String clientID)
	{
		token_ = token;
		clientAddress_ = clientAddress;
		clientID_ = clientID;
	}

	public String getToken()
	{
		return token_;
	}

	public String getClientAddress()
	{
		return clientAddress_;
	}

	@Override
	public String getClientID()
	{
		return clientID_;
	}
}
