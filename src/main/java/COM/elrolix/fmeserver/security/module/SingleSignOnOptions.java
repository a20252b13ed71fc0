package COM.elrolix.fmeserver.security.module;

import COM.elrolix.utility.MessageLogger;

import org.apache.commons.lang3.StringUtils;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Settings of single sign-on: whether it is used, and the service account the server logs in with
 * to accept the clients' SPNEGO tokens. The defaults turn single sign-on off.
 */
public class SingleSignOnOptions
{
	private static final String kSpnegoOid = "1.3.6.1.5.5.2";

	private final boolean useSso_;
	private final String username_;
	private final String password_;
	private final boolean debug_;
	private final MessageLogger logger_;

	public SingleSignOnOptions()
	{
		this(false, "", "", false, null);
	}

	public SingleSignOnOptions(boolean useSso, String username, String password, boolean debug, MessageLogger logger)
	{
		useSso_ = useSso;
		username_ = username == null ? "" : username;
		password_ = password == null ? "" : password;
		debug_ = debug;
		logger_ = logger;
	}

	/**
	 * Single sign-on needs the service account; without single sign-on any settings are valid.
	 */
	public boolean valid()
	{
		return !useSso_ || (StringUtils.isNotEmpty(username_) && StringUtils.isNotEmpty(password_));
	}

	public boolean useSingleSignOn()
	{
		return useSso_;
	}

	public String preauthenticatedUsername()
	{
		return username_;
	}

	public String preauthenticatedPassword()
	{
		return password_;
	}

	public boolean debug()
	{
		return debug_;
	}

	public MessageLogger logger()
	{
		return logger_;
	}

	public Oid spnegoOid()
	{
		try
		{
			return new Oid(kSpnegoOid);
		}
		catch (GSSException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
