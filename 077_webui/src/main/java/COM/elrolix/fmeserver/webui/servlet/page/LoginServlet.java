/*
 * Renders the login page and its password-reset variants, and handles single sign-on login posts.
 * fetchDefault picks the JSP from the failure status and the cause attribute, ends the session on
 * a login/end request, and otherwise shows login.jsp. doPost either starts an SSO redirect or
 * defers to the inherited form login, which gets credentials from getAuthDetails. Server-app and
 * gallery names are parsed from the Referer header's query string and copied into attributes so
 * the next page keeps them.
 */
package COM.elrolix.fmeserver.webui.servlet.page;

import COM.elrolix.fmeserver.webui.ApplicationProperties;
import COM.elrolix.webservices.security.AuthFormServlet;
import COM.elrolix.webservices.security.AuthUtil;
import COM.elrolix.webservices.security.FMEServerAuthFilter;
import COM.elrolix.webservices.security.FMEServerUser;
import COM.elrolix.webservices.security.SingleSignOnProperties;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;

public class LoginServlet extends AuthFormServlet  {

    private static final String kReqLoginPassword = "password";
    private static final String kReqLoginUsername = "username";
    private static final String kReqLoginInProgress = "loginInProgress";
    private static final String kCause = "cause";
    
    /**
     *  fetchDefault forwards to the correct JSP from FMEServer viewpoint
     */
    @Override 
    protected void fetchDefault(HttpServletRequest req, HttpServletResponse resp, AuthFormServlet.StatusType enFailure) throws ServletException, IOException {
        // An expired password leads to the expired-password page with the submitted username kept;
        // the password is not carried over.
        if (enFailure != null && enFailure.equals(AuthFormServlet.StatusType.AuthenticationFailed) 
              && req.getAttribute(kCause) != null && req.getAttribute(kCause).equals(FMEServerAuthFilter.Cause.PasswordExpired)) {
            req.setAttribute(kReqLoginUsername, req.getParameter(kReqLoginUsername));
            propagateServerApp(req);
            propagateGallery(req);

            req.getRequestDispatcher("/WEB-INF/jsp/resetExpiredPassword.jsp").forward(req, resp);
            return;
        }
        else if (enFailure != null && enFailure.equals(AuthFormServlet.StatusType.AuthenticationFailed)  
              && req.getAttribute(kCause) != null && req.getAttribute(kCause).equals(FMEServerAuthFilter.Cause.PasswordChangeNeeded)) {
            // When a change is required, both username and password are copied into attributes for
            // reset.jsp.
            req.setAttribute(kReqLoginUsername, req.getParameter(kReqLoginUsername));
            req.setAttribute(kReqLoginPassword, req.getParameter(kReqLoginPassword));
            propagateServerApp(req);
            propagateGallery(req);
            req.getRequestDispatcher("/WEB-INF/jsp/reset.jsp").forward(req, resp);
            return;
        }
        
        // The session is created if absent, and ssoInProgress stays false when the attribute was
        // never stored.
        HttpSession sess = req.getSession(true);
        boolean  ssoInProgress = false; 
        if(sess != null && sess.getAttribute("ssoInProgress") != null)
            ssoInProgress = (Boolean)sess.getAttribute("ssoInProgress");
        
        //ending login session by removing session data
        if (req.getRequestURI().contains("login/end") && !ssoInProgress) {
            //invalidate the session
            if(sess != null)
                sess.invalidate();
            // After the session is invalidated, the inherited auth token and the auth cookie are
            // cleared too; this logout is skipped while an SSO flow is in progress.
            super.disableAuthToken(req);
            AuthUtil.removeAuthCookie(req, resp); //remove cookie as well
            // getSession(true) here returns a new session because the old one was just
            // invalidated, and the Disabled SSO state is recorded on it.
            SingleSignOnProperties.getFrom( req.getSession( true ) ).setState( SingleSignOnProperties.State.Disabled,req,resp );
        }
        
        // Only the /login/now servlet path carries the app and gallery names forward onto
        // login.jsp.
        if (req.getServletPath().equals("/login/now")) {
            propagateServerApp(req);
            propagateGallery(req);
        }
        
        req.setAttribute( "status", enFailure );
        req.setAttribute( kReqLoginInProgress, true );
        req.getRequestDispatcher( "/WEB-INF/jsp/login.jsp" ).forward( req, resp );
    }

	@Override
	protected FMEServerUser getAuthDetails(HttpServletRequest req,
			HttpServletResponse resp) {
	    // Username and password come straight from the form parameters, and either is null if it
	    // was not posted.
	    return new FMEServerUser( req.getParameter(kReqLoginUsername), req.getParameter(kReqLoginPassword) );
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// A missing or non-true sso parameter parses as false.
		boolean sso = Boolean.parseBoolean(req.getParameter("sso"));
		ApplicationProperties properties = ApplicationProperties.getInstance(super.getContext()); 
		// The OR lets this call set the flag but never clear it.
		properties.ssoLogin |= sso;
		
	    if(sso){
	    	
	    	String sReferer = req.getParameter("referer");
	    	AuthUtil.removeAuthCookie(req,resp); //remove cookie if there is any old cookie exists
	    	// Any old auth cookie is dropped, and the SSO state cookie starts as Unauthenticated
	    	// before the redirect.
	    	AuthUtil.setCookie("sso_state", SingleSignOnProperties.State.Unauthenticated.toString(), req, resp);
	    	
	    	String serverAppName = getServerAppName(req);
	    	
	    	if(StringUtils.isNotEmpty(serverAppName))
		    {
		    	// With a Referer ending in "?appLogin=myApp&gallery=g", this builds
		    	// "<context>?appLogin=myApp&gallery=g".
		    	String newUrl = req.getContextPath() + "?appLogin=" + serverAppName;
		    	String galleryName = getGalleryName(req);
		    	if(StringUtils.isNotEmpty(galleryName))
		    		newUrl = newUrl + "&gallery=" + galleryName;
		    	
		    	resp.sendRedirect(newUrl);
		    }
		    else if ( sReferer == null || sReferer.length() == 0 || sReferer.charAt(0) != '/'
		            || sReferer.startsWith("//") || sReferer.startsWith("/\\") ) {
		        // The referer parameter is used only if it starts with a single slash; empty or
		        // absolute values, and values starting with "//" or "/\", fall back to the context
		        // root.
		        resp.sendRedirect( req.getContextPath() );
		    }
		    else {
		        resp.sendRedirect( sReferer );
		    }	          
		} else {
			// Without SSO, the inherited form login handles the post.
			super.doPost(req, resp);
		}
    }
	
	private void propagateServerApp(HttpServletRequest req)
	{
		// get server app
		String serverAppName = getServerAppName(req);
		
		if(StringUtils.isNotEmpty(serverAppName))
		{			
			req.setAttribute("serverAppName", serverAppName);
		}
	}
	private String getServerAppName(HttpServletRequest req)
	{
		try
		{
			String referer = req.getHeader("referer");
	    	
	    	// appLogin must be the first query parameter, because the match includes the '?'.
	    	if(!StringUtils.isNotEmpty(referer)|| !referer.contains("?appLogin="))
	    		return null;
	    	
	    	String serverAppName = referer.split("\\?")[1].split("=")[1].split("&")[0];
	    	
	    	return serverAppName;
	    	
		}
		catch(Exception e)
		{
			// An empty value such as "?appLogin=" leaves no element at index 1, so the exception
			// maps to null.
			return null;
		}
	}
	
	private void propagateGallery(HttpServletRequest req)
	{
		// get gallery
		String gallery = getGalleryName(req);
		if(StringUtils.isNotEmpty(gallery))
		{			
			req.setAttribute("gallery", gallery);
		}
	}
	private String getGalleryName(HttpServletRequest req)
	{
		try
		{
			String referer = req.getHeader("referer");
	    	
	    	if(!StringUtils.isNotEmpty(referer)|| !referer.contains("gallery="))
	    		return null;
	    	
	    	// Scans the parameters after the first '?' and returns the first gallery value, for
	    	// example "g" from "?appLogin=a&gallery=g"; a name such as xgallery= does not match.
	    	for(String param : referer.split("\\?")[1].split("&"))
	    		if(param.startsWith("gallery="))
	    			return param.substring("gallery=".length());
	    	
	    	return null;
	    	
		}
		catch(Exception e)
		{
			// A referer that contains gallery= but has no '?' fails at index 1 and yields null.
			return null;
		}
	}
}
