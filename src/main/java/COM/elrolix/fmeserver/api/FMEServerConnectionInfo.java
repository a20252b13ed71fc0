/*
 * Holds the host, port and credentials for one TCP/IP connection. Which of the three constructors
 * runs fixes the credential type: user and password, token with directives, or single sign-on with
 * directives only. Fields the chosen constructor does not set stay null; for example, token_ is
 * null under USER_PASSWORD. Only the host can be changed later, through setHost; the port and
 * credentials stay as built.
 */
package COM.elrolix.fmeserver.api;

import java.util.HashMap;
import java.util.Map;

/**
 * TCP/IP connection info. The constructor used decides the credential type.
 */
public class FMEServerConnectionInfo implements IFMEServerConnectionInfo
{
	private String host_;
	private int port_;
	private String userID_ = null;
	private String password_ = null;
	private String token_ = null;
	private Map<String, String> directives_;
	private CredentialType credentialType_;

	public FMEServerConnectionInfo(String host, int port, String userID, String password)
	{
		host_ = host;
		port_ = port;
		userID_ = userID;
		password_ = password;
		// The user and password constructor always gets its own empty map, so getDirectives never
		// returns null.
		directives_ = new HashMap<String, String>();
		credentialType_ = CredentialType.USER_PASSWORD;
	}

	public FMEServerConnectionInfo(String host, int port, String token, Map<String, String> directives)
	{
		host_ = host;
		port_ = port;
		token_ = token;
		// A null map is replaced with an empty one. A non-null map is kept by reference, so the
		// caller's later changes show through getDirectives.
		directives_ = directives != null ? directives : new HashMap<String, String>();
		credentialType_ = CredentialType.TOKEN;
	}

	public FMEServerConnectionInfo(String host, int port, Map<String, String> directives)
	{
		host_ = host;
		port_ = port;
		directives_ = directives != null ? directives : new HashMap<String, String>();
		credentialType_ = CredentialType.SINGLE_SIGN_ON;
	}

	public ConnectionType getType()
	{
		return ConnectionType.TCPIP;
	}

	public CredentialType getCredentialType()
	{
		return credentialType_;
	}

	public String getHost()
	{
		return host_;
	}

	/**
	 * Used by the channel to move to the next failover host.
	 */
	public void setHost(String host)
	{
		host_ = host;
	}

	public int getPort()
	{
		return port_;
	}

	public String getUserID()
	{
		return userID_;
	}

	public String getPassword()
	{
		return password_;
	}

	public String getToken()
	{
		return token_;
	}

	public Map<String, String> getDirectives()
	{
		return directives_;
	}
}
