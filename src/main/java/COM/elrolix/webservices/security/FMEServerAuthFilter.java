package COM.elrolix.webservices.security;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import COM.elrolix.fmeserver.api.FMEServerException;

/**
 * Lets a request through only for a user that the server accepted. The user comes from the HTTP
 * session, from the Authorization header (Basic or token), from the single sign-on token cookies,
 * from the subclass's single sign-on or from its default user. Without one, the request is
 * challenged as the security mode says: form mode redirects to the login page (init-param
 * "login-page", default "/login"), Basic mode asks for credentials, the others answer 401.
 */
public abstract class FMEServerAuthFilter implements Filter
{
	/** Servlet context attribute holding the first instance, which the login form servlet uses. */
	static final String kAttrInstance = FMEServerAuthFilter.class.getName();
	/** Session attributes: a login form is being shown, and the page to return to after login. */
	static final String kAttrFormInProgress = FMEServerAuthFilter.class.getName() + ".form";
	static final String kAttrTarget = FMEServerAuthFilter.class.getName() + ".target";
	/** Servlet context attribute holding the tokens given up at logout. */
	private static final String kAttrDisabledTokens = FMEServerAuthFilter.class.getName() + ".disabled";

	public enum AuthStatusType
	{
		OK, AuthenticationFailure, AuthorizationFailure
	}

	public enum SecurityMode
	{
		Form, Basic, Token, Session
	}

	/** Why a login failed; the login page reads it from the request attribute "cause". */
	public enum Cause
	{
		PasswordExpired, PasswordChangeNeeded
	}

	public static class AuthenticationResults
	{
		public final AuthStatusType status;
		public final String username;
		public final String id;
		public final UUID uuid;

		public AuthenticationResults(AuthStatusType status)
		{
			this(status, null, null, null);
		}

		public AuthenticationResults(AuthStatusType status, String id)
		{
			this(status, null, id, null);
		}

		public AuthenticationResults(AuthStatusType status, String username, UUID uuid)
		{
			this(status, username, uuid == null ? null : uuid.toString(), uuid);
		}

		private AuthenticationResults(AuthStatusType status, String username, String id, UUID uuid)
		{
			this.status = status;
			this.username = username;
			this.id = id;
			this.uuid = uuid;
		}
	}

	private FilterConfig config;

	/** Signs in to the server with the credential. */
	protected abstract AuthenticationResults authenticate(HttpServletRequest request, Credential credential)
		throws FMEServerException, ServletException;

	protected abstract SecurityMode getSecurityMode();

	/** The user that unauthenticated requests run as, or null for none. */
	protected FMEServerUser getDefaultUser()
	{
		return null;
	}

	protected boolean isSecurityEnabled()
	{
		return true;
	}

	/**
	 * Called before an unauthenticated request is challenged; returns true when it put an
	 * (unverified) user into the session, e.g. by single sign-on.
	 */
	public boolean onBeforeChallenge(HttpServletRequest request, HttpServletResponse response) throws ServletException
	{
		return false;
	}

	/** Starts a fresh HTTP session, against session fixation, and keeps the user in it. */
	protected void setNewAuthenticatedState(HttpServletRequest req, FMEServerUser user)
	{
		final HttpSession old = req.getSession(false);
		if (old != null)
			old.invalidate();
		FMEServerUser.setCurrentUser(req.getSession(true), user);
	}

	protected boolean isFormAuthenticationInProgress(HttpSession session)
	{
		return Boolean.TRUE.equals(session.getAttribute(kAttrFormInProgress));
	}

	protected FilterConfig getConfig()
	{
		return config;
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException
	{
		config = filterConfig;
		final ServletContext sc = filterConfig.getServletContext();
		synchronized (FMEServerAuthFilter.class) {
			if (sc.getAttribute(kAttrInstance) == null)
				sc.setAttribute(kAttrInstance, this);
			if (sc.getAttribute(kAttrDisabledTokens) == null)
				sc.setAttribute(kAttrDisabledTokens, Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()));
		}
	}

	@Override
	public void destroy()
	{
	}

	static FMEServerAuthFilter getInstance(ServletContext sc)
	{
		return (FMEServerAuthFilter) sc.getAttribute(kAttrInstance);
	}

	@SuppressWarnings("unchecked")
	static Set<String> disabledTokens(ServletContext sc)
	{
		return (Set<String>) sc.getAttribute(kAttrDisabledTokens);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException
	{
		final HttpServletRequest req = (HttpServletRequest) request;
		final HttpServletResponse resp = (HttpServletResponse) response;
		FMEServerUser user = FMEServerUser.getCurrentUser(req.getSession(false));
		if (user != null && user.isAuthenticated()) {
			chain.doFilter(req, resp);
			return;
		}
		if (!isSecurityEnabled()) {
			final FMEServerUser duser = getDefaultUser();
			if (duser != null)
				FMEServerUser.setCurrentUser(req.getSession(), duser);
			chain.doFilter(req, resp);
			return;
		}
		if (user == null)
			user = userFromRequest(req);
		if (user == null && onBeforeChallenge(req, resp))
			user = FMEServerUser.getCurrentUser(req.getSession());
		if (user == null)
			user = getDefaultUser();
		AuthStatusType status = null;
		if (user != null) {
			status = login(req, user);
			if (status == AuthStatusType.OK) {
				chain.doFilter(req, resp);
				return;
			}
		}
		challenge(req, resp, status);
	}

	/** The credential of the Authorization header, or of the token cookies not given up at logout. */
	private FMEServerUser userFromRequest(HttpServletRequest req)
	{
		final Credential cred = CredentialFactory.deserialize(req.getHeader("Authorization"), req.getRemoteAddr());
		if (cred != null)
			return new FMEServerUser(cred);
		final String token = AuthUtil.getCookie(AuthUtil.kCookieAuth, req);
		if (token != null && !token.isEmpty() && !disabledTokens(config.getServletContext()).contains(token))
			return new FMEServerUser(new TokenCredential(AuthUtil.getCookie(AuthUtil.kCookieAuthName, req), token, req.getRemoteAddr()));
		return null;
	}

	/**
	 * Signs the user in to the server; on success starts the authenticated session state, on
	 * failure drops the user from the session.
	 */
	AuthStatusType login(HttpServletRequest req, FMEServerUser user) throws ServletException
	{
		AuthenticationResults res;
		try {
			res = authenticate(req, user.getCredential());
		} catch (FMEServerException e) {
			res = new AuthenticationResults(e.getExceptionType() == FMEServerException.FMEServerExceptionType.AUTHORIZATION
				? AuthStatusType.AuthorizationFailure : AuthStatusType.AuthenticationFailure);
		}
		if (res.status == AuthStatusType.OK) {
			user.setAuthenticated(res.username, res.id, res.uuid);
			setNewAuthenticatedState(req, user);
		} else {
			final HttpSession sess = req.getSession(false);
			if (sess != null)
				sess.removeAttribute(FMEServerUser.kAttr);
		}
		return res.status;
	}

	private void challenge(HttpServletRequest req, HttpServletResponse resp, AuthStatusType status) throws IOException
	{
		if (resp.isCommitted())
			return;
		if (resp.containsHeader("WWW-Authenticate")) {
			// A single sign-on challenge of the identity provider, relayed by the subclass.
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		final SecurityMode mode = getSecurityMode();
		if (mode == SecurityMode.Form && "GET".equals(req.getMethod())) {
			final String target = req.getRequestURI() + (req.getQueryString() == null ? "" : '?' + req.getQueryString());
			req.getSession().setAttribute(kAttrTarget, target);
			final String page = config.getInitParameter("login-page");
			resp.sendRedirect(req.getContextPath() + (page == null ? "/login" : page));
		} else if (status == AuthStatusType.AuthorizationFailure) {
			resp.sendError(HttpServletResponse.SC_FORBIDDEN);
		} else {
			if (mode == SecurityMode.Basic)
				resp.setHeader("WWW-Authenticate", "Basic realm=\"" + req.getContextPath() + "\"");
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
		}
	}
}
