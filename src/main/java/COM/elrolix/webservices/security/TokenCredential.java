package COM.elrolix.webservices.security;

/**
 * A session token with which the web UI signs in to the server, in place of a password.
 */
public class TokenCredential extends Credential
{
	private static final long serialVersionUID = 1L;

	private final String token;
	private final String clientAddress;
	private final String tokenName;

	public TokenCredential(String username, String token, String clientAddress)
	{
		this(username, token, clientAddress, null);
	}

	public TokenCredential(String username, String token, String clientAddress, String tokenName)
	{
		super(username, null);
		this.token = token;
		this.clientAddress = clientAddress;
		this.tokenName = tokenName;
	}

	public String token()
	{
		return token;
	}

	public String clientAddress()
	{
		return clientAddress;
	}

	public String tokenName()
	{
		return tokenName;
	}
}
