package COM.elrolix.webservices.security;

import java.io.Serializable;

/**
 * A user name and password with which the web UI signs in to the server.
 */
public class Credential implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String username;
	private final String password;

	public Credential(String username, String password)
	{
		this.username = username;
		this.password = password;
	}

	public String getUserName()
	{
		return username;
	}

	public String getPassword()
	{
		return password;
	}
}
