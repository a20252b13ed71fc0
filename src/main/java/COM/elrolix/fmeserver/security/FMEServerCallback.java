package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.security.module.AuthenticationManager;
import COM.elrolix.utility.MessageLogger;

import java.util.Properties;

import javax.security.auth.callback.Callback;

/**
 * Asks the callback handler for what the server shares with its login modules: the configuration,
 * the message logger and the authentication manager.
 */
public class FMEServerCallback implements Callback
{
	private Properties configProperties_;
	private MessageLogger messageLogger_;

	/**
	 * Read by the login modules once the handler has filled the callback.
	 */
	public AuthenticationManager authenticationManager;

	public Properties getConfigProperties()
	{
		return configProperties_;
	}

	public void setConfigProperties(Properties configProperties)
	{
		configProperties_ = configProperties;
	}

	public MessageLogger getMessageLogger()
	{
		return messageLogger_;
	}

	public void setMessageLogger(MessageLogger messageLogger)
	{
		messageLogger_ = messageLogger;
	}
}
