/*
 * Adapts the shared FME Server authentication filter to the Web UI. A credential counts as valid
 * when ConnectionManager can open a server connection with it. The security mode comes from
 * ApplicationProperties, and an optional single sign-on step runs before the client is challenged.
 * The SSO step relays the browser's Authorization header to the configured SSO URL and relays any
 * WWW-Authenticate reply back, so a negotiation can stretch over several requests. Progress is
 * kept in the session attributes ssoAttempted, ssoInProgress, ssoFailed and ssoInvalidUser and in
 * an ssoAttempted cookie; onBeforeChallenge and ssoAuthenticate both read and write them.
 */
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
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpStatus;

public class AuthFilter extends FMEServerAuthFilter
{

    /* (non-Javadoc)
     * @see COM.elrolix.webservices.security.FMEServerAuthFilter#authenticate(javax.servlet.http.HttpServletRequest, COM.elrolix.webservices.security.Credential)
     */
    @Override
    protected AuthenticationResults authenticate(HttpServletRequest request, Credential credential) 
                                                throws ServletException
    {
        HttpSession sess = request.getSession();
        ConnectionManager conman = ConnectionManager.acquireInstance(super.getConfig().getServletContext());
        
        try
        {
            // Authentication succeeds when a connection opens for this session and credential; the
            // returned user name and id come from the server identity on that connection.
            DefaultConnectionInstance conn = conman.acquireConnection(sess, credential);
            String username = conn.getServer().getIdentity().getUserName();
            UUID id = conn.getServer().getIdentity().getId();
            return new AuthenticationResults(AuthStatusType.OK, username, id);
        }
        catch (AuthenticationFailureException ex)
        {
            // Both kinds of failure clear this session's server sessions before reporting which
            // check failed.
            conman.destroySeverSessions(sess);
            return new AuthenticationResults(AuthStatusType.AuthenticationFailure);
        }
        catch (AuthorizationFailureException ex)
        {
            conman.destroySeverSessions(sess);
            return new AuthenticationResults(AuthStatusType.AuthorizationFailure);
        }
    }

    
    
    @Override
    protected void setNewAuthenticatedState(HttpServletRequest req, FMEServerUser user)
    {
        // The freeze comes before the base class updates the authenticated state. Afterwards, if
        // the request has a session and is still frozen, migrate carries the connection state into
        // that session.
        ConnectionManager.freeze(req);
        
        super.setNewAuthenticatedState(req, user);
        
        HttpSession session = req.getSession(false);
        
        if (session != null && ConnectionManager.isFrozen(req))
            ConnectionManager.migrate(req, session);
    }
    
    
    @Override
    public boolean onBeforeChallenge(HttpServletRequest request, HttpServletResponse response)
    {
        // When SSO is disabled, the branch below resets the three SSO session flags to false.
        if(isSingleSignOnEnabled())
        {
            HttpSession session = request.getSession();
            // Locking on the session makes concurrent requests from one session read and change
            // the SSO state and flags one at a time.
            synchronized (session)
            {
                SingleSignOnProperties ssoProperties = SingleSignOnProperties.getFrom(request);
                
                // A form login that is in progress turns SSO off for this session.
                if(isFormAuthenticationInProgress(session))
                {
                    ssoProperties.setState(SingleSignOnProperties.State.Disabled, request, response);
                }
                else
                {
                    // Only the Unauthenticated state triggers an SSO attempt; in any other state
                    // the method returns false and the normal challenge goes ahead.
                    switch(ssoProperties.state())
                    {
                        case Unauthenticated:
                            switch (ssoAuthenticate(request, response)) 
                            {
                                case OK:
                                	request.getSession().removeAttribute("ssoAttempted");
                                	request.getSession().setAttribute("ssoInProgress", false);
                                    ssoProperties.setState(SingleSignOnProperties.State.Authenticated, request, response);
                                    // Returning true reports that the user is now signed in
                                    // through SSO; every other path returns false.
                                    return true;

                                case AuthenticationFailure:
                                case AuthorizationFailure:
                                	// stop takes the session's ssoAttempted flag, which
                                	// ssoAuthenticate sets to true when the ssoAttempted cookie is
                                	// present or the SSO server answered 403.
                                	boolean stop = false;
                                	if (request.getSession().getAttribute("ssoAttempted") != null)
                                	{
                                		stop = (boolean) request.getSession().getAttribute("ssoAttempted");
                                	}
                                	// SSO stays on only if no earlier attempt is recorded and the
                                	// SSO server's WWW-Authenticate header was copied onto this
                                	// response. For example, a first try answered 401 with a
                                	// challenge sets ssoInProgress, while a 403 leaves stop true
                                	// and disables SSO.
                                	if (!stop && isSsoAuthenticationInProgress(response))
                                	{
		                            	request.getSession().setAttribute("ssoInProgress", true);
                                	}
                                	else
                                	{
                                		request.getSession().removeAttribute("ssoAttempted");
                                		request.getSession().setAttribute("ssoInProgress", false);
		                            	ssoProperties.setState(SingleSignOnProperties.State.Disabled, request, response);                          		
                                	}
	                                break; 
                            }
                        break;
                    }
                }
            }
        }
        else
            ssoResetAttributes(request.getSession());
        
        return false;
    }
   
    private void ssoResetAttributes(HttpSession session)
    {
    	session.setAttribute("ssoInProgress", false);
    	session.setAttribute("ssoFailed", false);
    	session.setAttribute("ssoInvalidUser", false);
    }
    
    private boolean isSingleSignOnEnabled()
    {
        ServletContext context = super.getConfig().getServletContext();
        return ApplicationProperties.getInstance(context).ssoLogin;
    }
    
    private boolean isSsoAuthenticationInProgress(HttpServletResponse response)
    {
    	return response.containsHeader("WWW-Authenticate");
    }
    
	private AuthStatusType ssoAuthenticate(HttpServletRequest request, HttpServletResponse response)
    {
        ServletContext context = super.getConfig().getServletContext();
        ApplicationProperties props = ApplicationProperties.getInstance(context);
        URI uri = URI.create(props.ssoAuthUrl);
        boolean stop = false;
       	// A present ssoAttempted cookie sets the session flag and stop to true, which later leads
       	// onBeforeChallenge to give up on SSO after a failure.
       	String ssoAttemptedCookieValue = AuthUtil.getCookie("ssoAttempted", request);
       	if(ssoAttemptedCookieValue == null)
    	{
        	request.getSession().setAttribute("ssoAttempted", false);
    	}
       	else
       	{
       		request.getSession().setAttribute("ssoAttempted", true);
       		stop = true;
       	}
		try
        {
            // A GET to ssoAuthUrl with isWebUiLogin=true is sent, carrying the browser's
            // Authorization header if there is one.
            HTTPClientFacade client = HTTPClientFacade.getStatelessContextInstance(context);
            RequestInfo reqInfo = new RequestInfo();
            reqInfo.addParam("isWebUiLogin", "true");
            DefaultHTTPRequestFacade relayRequest = client.createRequest(uri, reqInfo, 
                                                                AbstractHTTPRequestFacade.RequestMethod.GET);
            
            forwardHeader(request, relayRequest);
            
            HTTPResponseFacade relayResponse = client.execute(relayRequest);
            
            try
            {
                // WWW-Authenticate is copied to the browser before the status is checked, so a
                // challenge from the SSO server reaches the client even when assertOK fails.
                forwardHeader(relayResponse, response);
                relayResponse.assertOK();
       
                InputStream stream = relayResponse.openStream();
	            // The body must hold at least four comma-separated fields: user name, token, token
	            // name and user id. For example, "admin,abc123,webui,<uuid>" gives user admin,
	            // token abc123 and token name webui, and the fourth field must parse as a UUID.
	            String[] parts = IOUtils.toString(stream).split(",");
                String username = parts[0];
                String token =  parts[1];
				String tokenName =  parts[2];
				String userID =  parts[3];
				String clientAddress = request.getRemoteAddr();
				// The token credential also records the client's remote address.
				Credential credential = new TokenCredential(username, token, clientAddress, tokenName);
				
                HttpSession session = request.getSession();
                FMEServerUser.setCurrentUser(session, new FMEServerUser(credential, UUID.fromString(userID)));
                
                // On success, ssoInProgress, ssoFailed and ssoInvalidUser are reset to false.
                ssoResetAttributes(session);
                
                return AuthStatusType.OK;            
            }
            finally
            {
            	// finish runs whether or not assertOK or parsing throws.
            	relayResponse.finish();
            }
        }
        catch(HTTPStatusException e)
        {
        	// Any status failure sets ssoFailed. A 403 also sets ssoAttempted and ssoInvalidUser,
        	// so onBeforeChallenge disables SSO, while any other status is reported as an
        	// authentication failure.
        	request.getSession().setAttribute("ssoFailed", true);
        	if(stop)
        	{
        		request.getSession().setAttribute("ssoAttempted", true);
        	}
        	if (e.getCode() == HttpStatus.SC_FORBIDDEN)
        	{
            	request.getSession().setAttribute("ssoAttempted", true);
            	request.getSession().setAttribute("ssoInvalidUser", true);
        		return AuthStatusType.AuthorizationFailure;
        	}
        	else
        	{
        		return AuthStatusType.AuthenticationFailure;
        	}

        }
        catch(IOException e)
        {
        	// Transport or read errors count as an authentication failure and leave ssoAttempted
        	// as it was set above.
        	request.getSession().setAttribute("ssoFailed", true);
        	return AuthStatusType.AuthenticationFailure;        	
        }
    }
    
    private void forwardHeader(HttpServletRequest from, DefaultHTTPRequestFacade to)
    {
        // The Authorization header is relayed only when the browser sent one.
        String header = from.getHeader("Authorization");
        if (header != null)
        	to.addHeader("Authorization", header);
    }


    private void forwardHeader(HTTPResponseFacade from, HttpServletResponse to)
    {
        // The SSO server's WWW-Authenticate header is copied back only when one is present.
        String header = from.getHeader("WWW-Authenticate");
        if (header != null)
        	to.addHeader("WWW-Authenticate", header);
    }

    
    
    
    
    @Override
    protected SecurityMode getSecurityMode()
    {
        ApplicationProperties props = ApplicationProperties.getInstance(super.getConfig().getServletContext());
        ApplicationProperties.SecurityMode eMode = props.secmode;

        // The form-login setting overrides secmode. Without it, a null secmode returns null and an
        // unlisted value throws.
        if(props.formlogin)
            return SecurityMode.Form;
        
        if (eMode == null)
            return null;
        
        switch (eMode)
        {
            case HTTP_BASIC:
                return SecurityMode.Basic;
                
            case TOKEN:
                return SecurityMode.Token;
        }
        
        throw new IllegalArgumentException("Unrecognized security mode identifier: " + eMode);
    }

    @Override
    protected FMEServerUser getDefaultUser()
    {       
        // This filter supplies no default user.
        return null;
    }
}
