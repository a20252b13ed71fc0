/*
 * Holds the credentials of one login at a time. Each setter switches loginType_ and stores only
 * its own fields, so values from earlier setters stay in place. handle then answers every callback
 * from those fields, and hands the logger, config properties and authentication manager to server
 * callbacks. A setter must run before the login whose callbacks it is meant to answer.
 */
package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.security.module.AuthenticationManager;
import COM.elrolix.fmeserver.security.module.FMELoginModuleBase.LoginModuleType;
import COM.elrolix.utility.MessageLogger;

import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * JAAS callback handler of the authentication provider. The provider sets the credentials of the
 * next login; the login modules pull them, and the shared server objects, through callbacks.
 * The resource path is accepted for the provider's sake; no login module reads it.
 */
public class FMECallbackHandler implements CallbackHandler
{
	/**
	 * Tells the login module which kind of credentials the current login carries.
	 */
	public static class LoginTypeCallback implements Callback
	{
		public LoginModuleType loginType;
	}

	private final MessageLogger msgLogger_;
	private final Properties configProperties_;
	private final AuthenticationManager authenticationManager_;

	/**
	 * Username and password is the login type until a setter says otherwise.
	 */
	private LoginModuleType loginType_ = LoginModuleType.UsernamePassword;
	private String userID_;
	private String password_;
	private String token_;
	private String clientAddress_;
	private SingleSignOnCredential ssoCredential_;

	public FMECallbackHandler(MessageLogger msgLogger, Properties configProperties, String resourcePath,
			AuthenticationManager authenticationManager)
	{
		msgLogger_ = msgLogger;
		configProperties_ = configProperties;
		authenticationManager_ = authenticationManager;
	}

	/**
	 * Does not clear token_, clientAddress_ or ssoCredential_; only loginType_ tells the login
	 * module which credentials apply.
	 */
	public void setCredentials(String userID, String password)
	{
		loginType_ = LoginModuleType.UsernamePassword;
		userID_ = userID;
		password_ = password;
	}

	public void setTokenCredentials(String token, String clientAddress)
	{
		loginType_ = LoginModuleType.AuthenticationToken;
		token_ = token;
		clientAddress_ = clientAddress;
	}

	/**
	 * A null credential is stored as given and later handed to the SSO callback as null.
	 */
	public void setSsoCredential(SingleSignOnCredential ssoCredential)
	{
		loginType_ = LoginModuleType.SingleSignOn;
		ssoCredential_ = ssoCredential;
	}

	/**
	 * Callbacks are filled in array order. If an unknown callback comes after known ones, the
	 * earlier ones are already filled when the exception is thrown.
	 */
	@Override
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException
	{
		for (Callback callback : callbacks)
		{
			if (callback instanceof FMEServerCallback)
			{
				FMEServerCallback serverCallback = (FMEServerCallback) callback;
				serverCallback.setConfigProperties(configProperties_);
				serverCallback.setMessageLogger(msgLogger_);
				// The authentication manager is assigned to a field directly, unlike the
				// properties and logger, which go through setters.
				serverCallback.authenticationManager = authenticationManager_;
			}
			else if (callback instanceof LoginTypeCallback)
			{
				((LoginTypeCallback) callback).loginType = loginType_;
			}
			else if (callback instanceof NameCallback)
			{
				((NameCallback) callback).setName(userID_);
			}
			else if (callback instanceof PasswordCallback)
			{
				((PasswordCallback) callback).setPassword(password_ == null ? null : password_.toCharArray());
			}
			else if (callback instanceof FMETokenCallback)
			{
				((FMETokenCallback) callback).setAuthenticationToken(token_);
				((FMETokenCallback) callback).setClientAddress(clientAddress_);
			}
			else if (callback instanceof SingleSignOnCredential.Callback)
			{
				((SingleSignOnCredential.Callback) callback).set(ssoCredential_);
			}
			else
			{
				// Any callback type not matched above stops the handling here.
				throw new UnsupportedCallbackException(callback);
			}
		}
	}
}
