package COM.elrolix.fmeserver.webui;

import COM.elrolix.web.client.AbstractHTTPRequestFacade;
import COM.elrolix.web.client.DefaultHTTPRequestFacade;
import COM.elrolix.web.client.HTTPClientFacade;
import COM.elrolix.web.client.HTTPResponseFacade;
import COM.elrolix.web.client.HTTPStatusException;
import COM.elrolix.web.conn.AuthenticationFailureException;
import COM.elrolix.web.conn.AuthorizationFailureException;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.conn.DefaultConnectionInstance;
import COM.elrolix.web.util.RequestInfo;
import COM.elrolix.webservices.security.AuthUtil;
import COM.elrolix.webservices.security.Credential;
import COM.elrolix.webservices.security.FMEServerAuthFilter;
import COM.elrolix.webservices.security.FMEServerUser;
import COM.elrolix.webservices.security.SingleSignOnProperties;
import COM.elrolix.webservices.security.TokenCredential;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;

/**
 * Authentication, SSO relay and security-mode selection for the web UI, layered on
 * FMEServerAuthFilter.
 */
public class AuthFilter
	extends FMEServerAuthFilter
{
	/**
	 * Authenticates the given credential by acquiring a server connection for the session.
	 */
	protected AuthenticationResults authenticate(HttpServletRequest request, Credential credential)
		throws ServletException {
		HttpSession sess = request.getSession();
		ConnectionManager conman = ConnectionManager.acquireInstance(super.getConfig().getServletContext());
		try {
			// Acquiring the connection is what validates the credential; the returned identity ID
			// becomes the authenticated user ID.
			DefaultConnectionInstance conn = conman.acquireConnection(sess, credential);			
			return new AuthenticationResults(AuthStatusType.OK, conn.getServer().getIdentity().getID());
		}
		catch (AuthenticationFailureException ex) {
			// Drops any server sessions bound to this HTTP session so a rejected credential leaves
			// no live connection behind.
			conman.destroySeverSessions(sess);
			return new AuthenticationResults(AuthStatusType.AuthenticationFailure);
		}
		catch (AuthorizationFailureException ex) {
			conman.destroySeverSessions(sess);
			return new AuthenticationResults(AuthStatusType.AuthorizationFailure);
		}
	}

	/**
	 * Sets the authenticated state, keeping the connection state across a session change.
	 */
	@Override
	protected void setNewAuthenticatedState(HttpServletRequest req, FMEServerUser user) {
		// Freeze before the parent call, which may replace the session; the frozen state is moved
		// to the current session afterwards only if one exists and the state is still frozen.
		ConnectionManager.freeze(req);
		super.setNewAuthenticatedState(req, user);
		HttpSession session = req.getSession(false);
		if (session != null && ConnectionManager.isFrozen(req))
			ConnectionManager.migrate(req, session);
	}


	/**
	 * Called immediately before issuing a challenge.
	 */
	public boolean onBeforeChallenge(HttpServletRequest request, HttpServletResponse response) {

		if (isSingleSignOnEnabled()) {
			HttpSession session = request.getSession();
			// Serializes SSO attempts per session, since the steps below read and write shared
			// session attributes.
			synchronized(session) {
				/**
				 * If a form authentication is in progress, abandon the SSO logic and let the
				 * form action happen.
				 */
				SingleSignOnProperties ssoProperties = SingleSignOnProperties.getFrom(request);

				if (isFormAuthenticationInProgress(session)) {
					ssoProperties.setState(SingleSignOnProperties.State.Disabled, request, response);
					return false;
				}

				/**
				 * If the user is not yet authenticated via SSO, attempt to authenticate against the
				 * backing server.
				 */

				if (ssoProperties.state() == SingleSignOnProperties.State.Unauthenticated) {
					// The only path that returns true; every other outcome returns false and lets
					// the challenge go out.
					switch (ssoAuthenticate(request, response)) {
					case OK:
						request.getSession().removeAttribute("ssoAttempted");
						request.getSession().setAttribute("ssoInProgress", false);
						ssoProperties.setState(SingleSignOnProperties.State.Authenticated, request, response);
						return true;

					case AuthorizationFailure:
					case AuthenticationFailure:
						/**
						 * The method did not result in authentication.  If a 'WWW-Authenticate' header was
						 * set and SSO was not already attempted, the SSO negotiation continues.  Otherwise
						 * SSO is disabled for this user.
						 */
						boolean stop = false;
						// ssoAttempted is set by ssoAuthenticate from the cookie; true means an
						// earlier attempt was made, so negotiation stops.
						if (request.getSession().getAttribute("ssoAttempted") != null)
							stop = (Boolean) request.getSession().getAttribute("ssoAttempted");
						// The relay's WWW-Authenticate header, copied onto this response, signals
						// that the negotiation has another round.
						if (!stop && isSsoAuthenticationInProgress(response))
							request.getSession().setAttribute("ssoInProgress", true);
						else {
							request.getSession().removeAttribute("ssoAttempted");
							request.getSession().setAttribute("ssoInProgress", false);
							ssoProperties.setState(SingleSignOnProperties.State.Disabled, request, response);
						}						
					}
				}

				/**
				 * SSO processing is complete, so let the challenge be emitted.
				 */

				return false;
			}
		}

		/**
		 * If SSO is disabled we can continue processing this request as usual.
		 */

		ssoResetAttributes(request.getSession());
		return false;
	}

	private void ssoResetAttributes(HttpSession session) {
		session.setAttribute("ssoInProgress", false);
		session.setAttribute("ssoFailed", false);
		session.setAttribute("ssoInvalidUser", false);
	}

	private boolean isSingleSignOnEnabled() {
		ServletContext context = super.getConfig().getServletContext();
		ApplicationProperties properties = ApplicationProperties.getInstance(context);
		return properties.ssoLogin;
	}

	private boolean isSsoAuthenticationInProgress(HttpServletResponse response) {
		return response.containsHeader("WWW-Authenticate");
	}

	private AuthStatusType ssoAuthenticate(HttpServletRequest request, HttpServletResponse response) {
		ServletContext context = super.getConfig().getServletContext();
		ApplicationProperties props = ApplicationProperties.getInstance(context);
		URI uri = URI.create(props.ssoAuthUrl);

		boolean stop = false;
		// A present ssoAttempted cookie marks a repeat attempt, and any status failure then turns
		// SSO off.
		String ssoAttemptedCookieValue = AuthUtil.getCookie("ssoAttempted", request);
		if (ssoAttemptedCookieValue == null)
			request.getSession().setAttribute("ssoAttempted", false);
		else {
			request.getSession().setAttribute("ssoAttempted", true);
			stop = true;
		}

		try {
			HTTPClientFacade client = HTTPClientFacade.getStatelessContextInstance(context);
			RequestInfo reqInfo = new RequestInfo();			
			reqInfo.addParam("isWebUiLogin", "true");
			DefaultHTTPRequestFacade relayRequest = client.createRequest(uri, reqInfo, 
					AbstractHTTPRequestFacade.RequestMethod.GET);
			// Only the Authorization header is relayed, and only when the client sent one.
			forwardHeader(request, relayRequest);
			HTTPResponseFacade relayResponse = client.execute(relayRequest);
			try {				
				// Copied before assertOK so a challenge header still reaches the client when the
				// relay answers with an error status.
				forwardHeader(relayResponse, response);
				relayResponse.assertOK();
				InputStream stream = relayResponse.openStream();
				// Response body: username,token,tokenName
				String[] parts = IOUtils.toString(stream).split(",");
				String username = parts[0];
				String token = parts[1];
				String tokenName = parts[2];
				String clientAddress = request.getRemoteAddr();
				Credential credential = new TokenCredential(username, token, clientAddress, tokenName);				
				HttpSession session = request.getSession();
				FMEServerUser.setCurrentUser(session, new FMEServerUser(credential));
				ssoResetAttributes(session);
				return AuthStatusType.OK;
			} finally {
				// Always releases the relay response, on success and on failure.
				relayResponse.finish();
			}						
		} catch (HTTPStatusException e) {
			request.getSession().setAttribute("ssoFailed", true);
			// Marking this session's attempt makes onBeforeChallenge disable SSO for this session
			// only; the shared ssoLogin flag is left alone.
			if (stop)
				request.getSession().setAttribute("ssoAttempted", true);
			// A 403 always disables SSO and flags the user as invalid; other status codes count as
			// authentication failures.
			if (e.getCode() == 403) {
				request.getSession().setAttribute("ssoAttempted", true);
				request.getSession().setAttribute("ssoInvalidUser", true);
				return AuthStatusType.AuthorizationFailure;
			} 
			else
				return AuthStatusType.AuthenticationFailure;
		} catch (IOException e) {
			// I/O failures mark the attempt failed but leave ssoLogin unchanged, so SSO is tried
			// again later.
			request.getSession().setAttribute("ssoFailed", true);	
			return AuthStatusType.AuthenticationFailure;
		}					
	}
	
	private void forwardHeader(HttpServletRequest from, DefaultHTTPRequestFacade to) {
		String header = from.getHeader("Authorization");
		if (header != null)
			to.addHeader("Authorization", header);
	}

	private void forwardHeader(HTTPResponseFacade from, HttpServletResponse to) {
		String header = from.getHeader("WWW-Authenticate");
		if (header != null)
			to.addHeader("WWW-Authenticate", header);
	}

	/**
	 * Determines the security mode for this session based on the properties.
	 */
	protected SecurityMode getSecurityMode() {
		ApplicationProperties props = ApplicationProperties.getInstance(super.getConfig().getServletContext());
		ApplicationProperties.SecurityMode eMode = props.secmode;
		/**
		 * If form login is enabled, then return that security mode.
		 */
		if (props.formlogin)
			return SecurityMode.Form;

		/**
		 * Otherwise, fall to the configured mode.
		 */
		if (eMode == null)
			return null;

		switch (eMode) {
		case HTTP_BASIC:
			return SecurityMode.Basic;
		case TOKEN:
			return SecurityMode.Token;
		// Any secmode other than HTTP_BASIC or TOKEN is rejected.
		default:
			throw new IllegalArgumentException("Unrecognized security mode identifier: " + eMode);
		}
	}

	protected FMEServerUser getDefaultUser() {
		// No default user; requests without credentials are not given a fallback identity.
		return null;
	}
}
