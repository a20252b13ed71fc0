/*
 * Immutable holder of a user name, password and client id, each set once by the constructor; none
 * of them is checked, so any may be null.
 */
package COM.elrolix.fmeserver.security;

/**
 * Credentials of a user name and password.
 */
public class FMEUserIDPasswordCredential implements IFMECredential
{
	private final String userID_;
	private final String password_;
	private final String clientID_;

	public FMEUserIDPasswordCredential(String userID, String password, String clientID)
	{
		userID_ = userID;
		password_ = password;
		clientID_ = clientID;
	}

	public String getUserID()
	{
		return userID_;
	}

	public String getPassword()
	{
		return password_;
	}

	@Override
	public String getClientID()
	{
		return clientID_;
	}
}
