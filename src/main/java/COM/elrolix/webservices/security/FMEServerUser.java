package COM.elrolix.webservices.security;

import java.io.Serializable;
import java.util.UUID;

import javax.servlet.http.HttpSession;

/**
 * The user of an HTTP session: the credential it signs in with and, once the server accepted it,
 * the identity the server gave.
 */
public class FMEServerUser implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** Session attribute that holds the current user. */
	public static final String kAttr = FMEServerUser.class.getName();

	private Credential credential;
	private String username;
	private UUID uuid;
	private String id;
	private boolean authenticated;

	public FMEServerUser(String username, String password)
	{
		this(new Credential(username, password));
	}

	public FMEServerUser(Credential credential)
	{
		this.credential = credential;
		this.username = credential.getUserName();
	}

	public FMEServerUser(Credential credential, UUID uuid)
	{
		this(credential);
		this.uuid = uuid;
	}

	public static FMEServerUser getCurrentUser(HttpSession session)
	{
		return session == null ? null : (FMEServerUser) session.getAttribute(kAttr);
	}

	public static void setCurrentUser(HttpSession session, FMEServerUser user)
	{
		session.setAttribute(kAttr, user);
	}

	public Credential getCredential()
	{
		return credential;
	}

	public String getUsername()
	{
		return username;
	}

	/** Replaces the password of a password credential, e.g. after the user changed it. */
	public void setPassword(String password)
	{
		if (!(credential instanceof TokenCredential))
			credential = new Credential(username, password);
	}

	public UUID getUUID()
	{
		return uuid;
	}

	public String getID()
	{
		return id;
	}

	public boolean isAuthenticated()
	{
		return authenticated;
	}

	/** Records the identity the server gave on accepting the credential. */
	void setAuthenticated(String username, String id, UUID uuid)
	{
		if (username != null)
			this.username = username;
		if (id != null)
			this.id = id;
		if (uuid != null)
			this.uuid = uuid;
		this.authenticated = true;
	}
}
