package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.security.module.SpnegoToken;

/**
 * Credentials of single sign-on authentication data (an encoded SPNEGO token). The data is
 * replaced by the response token during the login.
 */
public class SingleSignOnCredential implements IFMECredential
{
	private String authData_;
	private final String clientID_;

	public SingleSignOnCredential(String authData, String clientID)
	{
		authData_ = authData;
		clientID_ = clientID;
	}

	/**
	 * One-shot read: later calls return null until {@link #setAuthData} is called.
	 */
	public String takeAuthData()
	{
		String authData = authData_;
		authData_ = null;
		return authData;
	}

	public void setAuthData(String authData)
	{
		authData_ = authData;
	}

	@Override
	public String getClientID()
	{
		return clientID_;
	}

	/**
	 * Shows a shortened token only, so it can be logged.
	 */
	@Override
	public String toString()
	{
		return authData_ == null ? "" : SpnegoToken.format(authData_);
	}

	/**
	 * Carries the credential through a JAAS callback handler to the login module.
	 */
	public static class Callback implements javax.security.auth.callback.Callback
	{
		private SingleSignOnCredential credential_;

		public SingleSignOnCredential get()
		{
			return credential_;
		}

		public void set(SingleSignOnCredential credential)
		{
			credential_ = credential;
		}
	}
}
