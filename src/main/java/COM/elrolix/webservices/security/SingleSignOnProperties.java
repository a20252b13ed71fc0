package COM.elrolix.webservices.security;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The single sign-on state of an HTTP session. The state is also kept in the "sso_state" cookie,
 * so that it outlives the session that the login page ends.
 */
public class SingleSignOnProperties implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String kCookie = "sso_state";

	private static final String kAttr = SingleSignOnProperties.class.getName();

	public enum State
	{
		Disabled, Unauthenticated, Authenticated
	}

	private State state = State.Disabled;

	/** The properties of the session, created in the Disabled state when absent. */
	public static SingleSignOnProperties getFrom(HttpSession session)
	{
		synchronized (session) {
			SingleSignOnProperties props = (SingleSignOnProperties) session.getAttribute(kAttr);
			if (props == null) {
				props = new SingleSignOnProperties();
				session.setAttribute(kAttr, props);
			}
			return props;
		}
	}

	/** The properties of the request's session, with the state of the "sso_state" cookie if set. */
	public static SingleSignOnProperties getFrom(HttpServletRequest request)
	{
		final SingleSignOnProperties props = getFrom(request.getSession());
		final String sCookie = AuthUtil.getCookie(kCookie, request);
		if (sCookie != null)
			try {
				props.state = State.valueOf(sCookie);
			} catch (IllegalArgumentException e) {
				// A foreign value leaves the session's state as it is.
			}
		return props;
	}

	public State state()
	{
		return state;
	}

	public void setState(State state)
	{
		this.state = state;
	}

	public void setState(State state, HttpServletRequest request, HttpServletResponse response)
	{
		this.state = state;
		AuthUtil.setCookie(kCookie, state.toString(), request, response);
	}

	/** Moves these properties into another session. */
	public void migrate(HttpSession session)
	{
		session.setAttribute(kAttr, this);
	}
}
