/*
 * Adds single sign-on (SSO) to the base servlet authentication filter and backs credential checks
 * with server connections for the web UI. authenticate checks a credential by acquiring a
 * connection for the session from the context's ConnectionManager. setNewAuthenticatedState moves
 * connections and SSO state onto the session the base class leaves in place. Before a challenge,
 * onBeforeChallenge calls ssoAuthenticate, which relays the browser's Authorization header to the
 * configured SSO URL. Session attributes track the attempt so that a failed negotiation is retried
 * once before SSO is disabled for that session. All settings come from the ApplicationProperties
 * stored in the servlet context.
 */
package COM.elrolix.fmeserver.webui;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.web.client.AbstractHTTPRequestFacade;
import COM.elrolix.web.client.DefaultHTTPRequestFacade;
import COM.elrolix.web.client.HTTPClientFacade;
import COM.elrolix.web.client.HTTPResponseFacade;
import COM.elrolix.web.client.HTTPStatusException;
import COM.elrolix.web.conn.AuthenticationFailureException;
import COM.elrolix.web.conn.AuthorizationFailureException;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.conn.DefaultConnectionInstance;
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

public class AuthFilter extends FMEServerAuthFilter {

    /**
     * Session attribute names: the first three hold Booleans that ssoResetAttributes sets to
     * false, while OPT_SSO_ATTEMPTED is absent before the first SSO relay, false after it and true
     * on any later relay.
     */
    private static final String OPT_SSO_INPROGRESS = "ssoInProgress";
    private static final String OPT_SSO_FAILED     = "ssoFailed";
    private static final String OPT_SSO_INVALID_USER     = "ssoInvalidUser";
    private static final String OPT_SSO_ATTEMPTED = "ssoAttempted";

    /**
     * The credential counts as valid when a server connection can be acquired for it, and the
     * result then carries the server identity's ID. On either failure the session's server
     * sessions are destroyed so nothing stays bound to it, and the exception type picks the
     * matching status.
     */
    protected FMEServerAuthFilter.AuthenticationResults authenticate(
            final HttpServletRequest req,
            final Credential cred
            ) throws FMEServerException, ServletException {
        // getSession() creates a session when none exists, since the connection manager keys its
        // connections by session.
        final HttpSession sess = req.getSession();
        final ConnectionManager conman = ConnectionManager.acquireInstance(
                super.getConfig().getServletContext());

        try {
            final DefaultConnectionInstance conn = conman.acquireConnection(sess, cred);
            return new AuthenticationResults(AuthStatusType.OK,
                    conn.getServer().getIdentity().getID());
        } catch (AuthenticationFailureException ex) {
            conman.destroySeverSessions(sess);
            return new AuthenticationResults(AuthStatusType.AuthenticationFailure);
        } catch (AuthorizationFailureException ex) {
            conman.destroySeverSessions(sess);
            return new AuthenticationResults(AuthStatusType.AuthorizationFailure);
        }
    }

    @Override
    protected void setNewAuthenticatedState(
            final HttpServletRequest req,
            final FMEServerUser user) {
        SingleSignOnProperties ssoprops = null;

        // Carry the connection and single sign-on state over to the session set up by the base class.
        final HttpSession preSession = req.getSession(false);
        if (null != preSession) {
            // SSO properties are read from the session as it is before the base class runs;
            // afterwards getSession(false) may return a different session.
            ssoprops = SingleSignOnProperties.getFrom(preSession);
        }
        // Frozen before the base class call so the connections held for this request can be moved
        // afterwards; isFrozen then tells whether there is anything to migrate.
        ConnectionManager.freeze(req);
        super.setNewAuthenticatedState(req, user);
        final HttpSession postSession = req.getSession(false);
        if (null != postSession) {
            if (ConnectionManager.isFrozen(req)) {
                ConnectionManager.migrate(req, postSession);
            }
            if (null != ssoprops) {
                final HttpSession session = postSession;
                if (null != session)
                    ssoprops.migrate(session);
            }
        }
    }

    /**
     * Check if already authenticated, if not attempt ssoAuthentication
     */
    public void onBeforeChallenge(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {
        // With SSO switched off, the three flags are reset to false on every challenge so no SSO
        // appears to be in progress.
        if (isSingleSignOnEnabled()) {
            final HttpSession session = request.getSession();
            // Synchronized on the session so that concurrent requests from one browser neither
            // relay SSO twice nor race on its state.
            synchronized (session) {
                SingleSignOnProperties ssoProperties = SingleSignOnProperties.getFrom(session);
                // A form login in progress wins and turns SSO off for this session; only the
                // Unauthenticated state starts an SSO attempt, and Authenticated or Disabled
                // change nothing.
                if (isFormAuthenticationInProgress(session)) {
                    ssoProperties.setState(SingleSignOnProperties.State.Disabled);
                } else if (ssoProperties.state() == SingleSignOnProperties.State.Unauthenticated) {
                    switch (ssoAuthenticate(request, response)) {
                        case OK:
                            request.getSession().removeAttribute(OPT_SSO_ATTEMPTED);
                            request.getSession().setAttribute(OPT_SSO_INPROGRESS, false);
                            ssoProperties.setState(SingleSignOnProperties.State.Authenticated);
                            break;
                        case AuthenticationFailure:
                        case AuthorizationFailure:
                            // Trace: on the first request ATTEMPTED is absent, ssoAuthenticate
                            // sets it to false, and the relay fails with 401 and a copied
                            // WWW-Authenticate header. stop is then false, so INPROGRESS becomes
                            // true and the state stays Unauthenticated while the browser answers
                            // the challenge. On the next request ATTEMPTED becomes true, so a
                            // second failure takes the else branch and disables SSO.
                            boolean stop = false;
                            if (request.getSession().getAttribute(OPT_SSO_ATTEMPTED) != null) {
                                stop = (Boolean) request.getSession().getAttribute(OPT_SSO_ATTEMPTED);
                            }
                            if ((!stop) && isSsoAuthenticationInProgress(response)) {
                                request.getSession().setAttribute(OPT_SSO_INPROGRESS, true);
                            } else {
                                request.getSession().removeAttribute(OPT_SSO_ATTEMPTED);
                                request.getSession().setAttribute(OPT_SSO_INPROGRESS, false);
                                ssoProperties.setState(SingleSignOnProperties.State.Disabled);
                            }
                            break;
                    }
                }
            }
        } else {
            ssoResetAttributes(request.getSession());
        }
    }

    private void ssoResetAttributes(HttpSession session) {
        session.setAttribute(OPT_SSO_INPROGRESS, false);
        session.setAttribute(OPT_SSO_FAILED, false);
        session.setAttribute(OPT_SSO_INVALID_USER, false);
    }

    private boolean isSingleSignOnEnabled() {
        final ServletContext context = super.getConfig().getServletContext();
        final ApplicationProperties properties = ApplicationProperties.getInstance(context);
        return properties.ssoLogin;
    }

    /**
     * A WWW-Authenticate header on the outgoing response means the SSO endpoint issued a
     * challenge, which forwardHeader copied here, so negotiation continues on the browser's next
     * request.
     */
    private boolean isSsoAuthenticationInProgress(HttpServletResponse response) {
        return response.containsHeader("WWW-Authenticate");
    }

    /**
     * Sends a GET to ssoAuthUrl carrying the request's Authorization header and copies any
     * challenge back to the client. A successful body is read as "username,token". Those two parts
     * and the client's remote address form a TokenCredential that becomes the session's current
     * user, and the SSO flags are then reset.
     */
    private AuthStatusType ssoAuthenticate(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException {
        final ServletContext context = super.getConfig().getServletContext();
        final ApplicationProperties props = ApplicationProperties.getInstance(context);
        final URI uri = URI.create(props.ssoAuthUrl);
        boolean stop = false;
        // The first call in a session marks ATTEMPTED false; every later call marks it true and
        // sets stop, so a failure on the retry disables SSO.
        if (request.getSession().getAttribute(OPT_SSO_ATTEMPTED) == null) {
            request.getSession().setAttribute(OPT_SSO_ATTEMPTED, false);
        } else {
            request.getSession().setAttribute(OPT_SSO_ATTEMPTED, true);
            stop = true;
        }
        try {
            HTTPClientFacade client = HTTPClientFacade.getStatelessContextInstance(context);
            DefaultHTTPRequestFacade relayRequest = client.createRequest(uri, null, AbstractHTTPRequestFacade.RequestMethod.GET);
            forwardHeader(request, relayRequest);
            HTTPResponseFacade relayResponse = client.execute(relayRequest);
            try {
                // The challenge header is copied before assertOK so that a failing status still
                // passes its WWW-Authenticate on to the browser; finish is called on every path
                // out of this block.
                forwardHeader(relayResponse, response);
                relayResponse.assertOK();
                InputStream stream = relayResponse.openStream();
                String[] parts = IOUtils.toString(stream).split(",");
                String username = parts[0];
                String token = parts[1];
                String clientAddress = request.getRemoteAddr();
                Credential credential = new TokenCredential(username, token, clientAddress);
                HttpSession session = request.getSession();
                FMEServerUser.setCurrentUser(session, new FMEServerUser(credential));
                ssoResetAttributes(session);
                return AuthStatusType.OK;
            } finally {
                relayResponse.finish();
            }
        } catch (HTTPStatusException e) {
            request.getSession().setAttribute(OPT_SSO_FAILED, true);
            if (stop) {
                SingleSignOnProperties.getFrom(request.getSession()).setState(SingleSignOnProperties.State.Disabled);
            }
            // A 403 disables SSO outright and sets the invalid-user flag, returning
            // AuthorizationFailure. Any other status counts as an authentication failure, which
            // the caller may retry once.
            if (e.getCode() == 403) {
                SingleSignOnProperties.getFrom(request.getSession()).setState(SingleSignOnProperties.State.Disabled);
                request.getSession().setAttribute(OPT_SSO_INVALID_USER, true);
                return AuthStatusType.AuthorizationFailure;
            } else {
                return AuthStatusType.AuthenticationFailure;
            }
        } catch (IOException e) {
            // An I/O failure marks the attempt as failed but leaves the SSO state as it is.
            request.getSession().setAttribute(OPT_SSO_FAILED, true);
            return AuthStatusType.AuthenticationFailure;
        }
    }

    /**
     * Of the incoming headers, only Authorization is relayed to the SSO endpoint.
     */
    private void forwardHeader(HttpServletRequest from, DefaultHTTPRequestFacade to) {
        final String header = from.getHeader("Authorization");
        if (header != null) {
            to.addHeader("Authorization", header);
        }
    }

    private void forwardHeader(HTTPResponseFacade from, HttpServletResponse to) {
        final String header = from.getHeader("WWW-Authenticate");
        if (header != null) {
            to.addHeader("WWW-Authenticate", header);
        }
    }

    /**
     * Form login overrides the configured mode. With no mode configured, null is returned, and any
     * mode other than HTTP_BASIC or TOKEN raises IllegalArgumentException.
     */
    protected FMEServerAuthFilter.SecurityMode getSecurityMode() {
        // Turn the security mode identifier into the one for the base class.
        final ApplicationProperties props = ApplicationProperties.getInstance(
                super.getConfig().getServletContext());
        final ApplicationProperties.SecurityMode eMode = props.secmode;
        if (props.formlogin) return SecurityMode.Form;
        if (null == eMode) return null;

        switch (eMode) {
            case HTTP_BASIC:
                return SecurityMode.Basic;
            case TOKEN:
                return SecurityMode.Token;
            default:
                throw new IllegalArgumentException("Unrecognized security mode identifier: " + eMode);
        }
    }

    /**
     * Returns null, so this filter supplies no default user.
     */
    protected FMEServerUser getDefaultUser() {
        return null;
    }

    protected boolean isSecurityEnabled() {
        try {
            return ApplicationProperties.getInstance(
                    super.getConfig().getServletContext()).security;
        } catch (NullPointerException ex) {
            // Assume the absence of security if there are no configuration properties.
            return false;
        }
    }

}
