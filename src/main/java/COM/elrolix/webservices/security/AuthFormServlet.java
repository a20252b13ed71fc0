package COM.elrolix.webservices.security;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * The login form. GET shows it; POST signs in with the details the subclass reads from the form,
 * through the authentication filter, and on success redirects to the page the user first asked
 * for (or the context root).
 */
public abstract class AuthFormServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	public enum StatusType
	{
		AuthenticationFailed, AuthorizationFailed
	}

	/** Shows the login form, with the status of a failed attempt or null. */
	protected abstract void fetchDefault(HttpServletRequest req, HttpServletResponse resp, StatusType enFailure)
		throws ServletException, IOException;

	/** The user details entered in the form. */
	protected abstract FMEServerUser getAuthDetails(HttpServletRequest req, HttpServletResponse resp);

	protected ServletContext getContext()
	{
		return getServletContext();
	}

	/** Keeps the token of the request's token cookie from signing in again. */
	protected void disableAuthToken(HttpServletRequest req)
	{
		final String token = AuthUtil.getCookie(AuthUtil.kCookieAuth, req);
		if (token != null && !token.isEmpty())
			FMEServerAuthFilter.disabledTokens(getServletContext()).add(token);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		req.getSession().setAttribute(FMEServerAuthFilter.kAttrFormInProgress, Boolean.TRUE);
		StatusType status = null;
		final String sStatus = req.getParameter("status");
		if (sStatus != null)
			try {
				status = StatusType.valueOf(sStatus);
			} catch (IllegalArgumentException e) {
				// An unknown status shows the plain form.
			}
		fetchDefault(req, resp, status);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		final FMEServerUser user = getAuthDetails(req, resp);
		final FMEServerAuthFilter filter = FMEServerAuthFilter.getInstance(getServletContext());
		if (user == null || user.getUsername() == null || user.getUsername().isEmpty() || filter == null) {
			fetchDefault(req, resp, StatusType.AuthenticationFailed);
			return;
		}
		final HttpSession old = req.getSession();
		final Object target = old.getAttribute(FMEServerAuthFilter.kAttrTarget);
		switch (filter.login(req, user)) {
		case OK:
			req.getSession().removeAttribute(FMEServerAuthFilter.kAttrFormInProgress);
			resp.sendRedirect(target instanceof String ? (String) target : req.getContextPath() + "/");
			break;
		case AuthorizationFailure:
			fetchDefault(req, resp, StatusType.AuthorizationFailed);
			break;
		default:
			fetchDefault(req, resp, StatusType.AuthenticationFailed);
		}
	}
}
