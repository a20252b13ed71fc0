/*
 * Serves the login form and the SSO post-back on top of AuthFormServlet, and chooses which JSP the
 * user sees after a failed or fresh login. fetchDefault sends password-expired and
 * password-change-needed failures to reset pages and handles the "login/end" logout path. In every
 * other case it forwards to login.jsp with the failure status. doPost either passes the post on to
 * the superclass or, for an SSO post, clears the auth cookie, resets the SSO cookie state and
 * redirects. The app name and gallery shown on these pages come from the Referer header's query
 * string, not from request parameters.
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

public class LoginServlet extends AuthFormServlet {

	private static final String kReqLoginPassword = "password";

	private static final String kReqLoginUsername = "username";
	
	private static final String kReqLoginInProgress = "loginInProgress";
	
    /**
     * Request attribute whose value is compared against FMEServerAuthFilter.Cause constants to
     * pick a reset page.
     */
    private static final String kCause = "cause";

	@Override
	protected void fetchDefault(HttpServletRequest req, HttpServletResponse resp,
			StatusType enFailure) throws ServletException, IOException {
		// Both reset branches need an AuthenticationFailed status plus a matching cause attribute;
		// any other failure, or a null status, falls through to the normal login page.
		if((enFailure != null) && enFailure.equals(StatusType.AuthenticationFailed) && (req.getAttribute(kCause) != null) &&
				(req.getAttribute(kCause).equals(FMEServerAuthFilter.Cause.PasswordExpired))){
			//Display reset expired pwd form
			req.setAttribute(kReqLoginUsername, req.getParameter(kReqLoginUsername));
			
			// Propagate gallery app
			propagateServerApp(req);
			
			// Propagate gallery name
			propagateGallery(req);
			
			// The expired-password form receives only the submitted username, not the password.
			req.getRequestDispatcher("/WEB-INF/jsp/resetExpiredPassword.jsp")
					.forward(req, resp);
			return;
		} else if((enFailure != null) && enFailure.equals(StatusType.AuthenticationFailed) && (req.getAttribute(kCause) != null) &&
				(req.getAttribute(kCause).equals(FMEServerAuthFilter.Cause.PasswordChangeNeeded))){
			//Display reset pwd form
			req.setAttribute(kReqLoginUsername, req.getParameter(kReqLoginUsername));
			// Unlike the expired case, the change-needed form also receives the submitted password
			// as a request attribute.
			req.setAttribute(kReqLoginPassword, req.getParameter(kReqLoginPassword));
			
			// Propagate gallery app
			propagateServerApp(req);
			
			// Propagate gallery name
			propagateGallery(req);
			
			req.getRequestDispatcher("/WEB-INF/jsp/reset.jsp")
					.forward(req, resp);
			return;
		}

		// getSession(true) creates a session when none exists, so a first visit reads the SSO flag
		// as false.
		HttpSession sess = req.getSession(true);
		/* check for ssoInProgress variable */
		boolean ssoInProgress = false;
		if(sess != null && sess.getAttribute("ssoInProgress") != null){
			ssoInProgress = (Boolean)sess.getAttribute("ssoInProgress");
		}
		// On the logout path with no SSO in progress, the session, token, cookie and SSO state are
		// torn down; while SSO is in progress they are left alone and the login page is shown.
		if (req.getRequestURI().contains("login/end")) { 
			if(!ssoInProgress) {
				if(sess != null){
					sess.invalidate();
				}
				super.disableAuthToken(req);
				// The session was invalidated above, so the getSession(true) in the next statement
				// creates a new session, and the Disabled SSO state is stored on that new session.
				AuthUtil.removeAuthCookie(req, resp);
				// Set the SSO state to disabled
				SingleSignOnProperties.getFrom(req.getSession(true)).setState(
						SingleSignOnProperties.State.Disabled, req, resp);
				// A logout reporting AuthenticationFailed redirects to the fixed path
				// "/fmeserver?status=AuthenticationFailed" rather than to the context path; any
				// other logout falls through and renders login.jsp.
				if (req.getParameter("status") != null && req.getParameter("status").equals("AuthenticationFailed")) {
					resp.sendRedirect("/fmeserver?status=AuthenticationFailed");
					return;
				}
			}
		}
		
		// Propagate gallery app
		if (req.getServletPath().equals("/login/now")) {
			// App name and gallery are copied only for the "/login/now" servlet path.
			propagateServerApp(req);
			
			propagateGallery(req);
		}
		
		// status is null when the page is shown without a failed attempt.
		req.setAttribute("status", enFailure);
		/* mark the login page as having a login in progress */
		req.setAttribute("loginInProgress", true);
		req.getRequestDispatcher("/WEB-INF/jsp/login.jsp").forward(req,
				resp);

	}

	@Override
	protected FMEServerUser getAuthDetails(HttpServletRequest req,
			HttpServletResponse resp) {
		// Either field is null if the form omitted that parameter.
		return new FMEServerUser(req
				.getParameter(kReqLoginUsername), req
				.getParameter(kReqLoginPassword));
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        
		// parseBoolean yields true only for "true" in any letter case; a missing parameter gives
		// false.
		boolean sso = Boolean.parseBoolean(req.getParameter("sso"));
		
		ApplicationProperties properties = ApplicationProperties.getInstance(super.getContext());
		// This is written before branching; a non-SSO post leaves it on for the other sessions,
		// whose own SSO state decides.
		properties.ssoLogin |= sso;
		
		if (sso) {
			String sReferer = req.getParameter("referer");
			// remove the auth cookie
			AuthUtil.removeAuthCookie(req, resp);
			
			// set cookie back to unauthenticated
			AuthUtil.setCookie("sso_state", SingleSignOnProperties.State.Unauthenticated.toString(), req, resp);
            
            // Redirect choice, in order: an appLogin in the Referer header, then the "referer"
            // form parameter if it begins with the context path, otherwise the context root.
            String serverAppName = getServerAppName(req);
            if (StringUtils.isNotEmpty(serverAppName)) {
                // E.g. context "/fmeserver", app "abc" and gallery "g" give
                // "/fmeserver?appLogin=abc&gallery=g".
                String newUrl = req.getContextPath() + "?appLogin=" + serverAppName;
                
                String galleryName = getGalleryName(req);
                if (StringUtils.isNotEmpty(galleryName)) {
                    newUrl += "&gallery=" + galleryName;
                }
                
                resp.sendRedirect(newUrl);
            } else if (sReferer == null || sReferer.length() == 0 || sReferer.indexOf(req.getContextPath()) != 0) {
				resp.sendRedirect(req.getContextPath());
			} else {
				resp.sendRedirect(sReferer);
			}
		} else {
			// Non-SSO posts go through the superclass's form-login handling.
			super.doPost(req, resp);
		}
 	}
	
	/********************************************************
     * Propagate server app name for login page
     ********************************************************/
    private void propagateServerApp(HttpServletRequest req) {
        // Propagate server app name
        String serverAppName = getServerAppName(req);
        // An empty or missing name leaves the attribute unset rather than storing null.
        if (StringUtils.isNotEmpty(serverAppName)) {
            req.setAttribute("serverAppName", serverAppName);
        }
    }
    
    /********************************************************
     * Get server app name from referer request header
     ********************************************************/
    private String getServerAppName(HttpServletRequest req) {
        try {
            String referer = req.getHeader("referer");
            // Requires "?appLogin=" right after the first '?', so the app name is always the first
            // query parameter.
            if (!StringUtils.isNotEmpty(referer) || !referer.contains("?appLogin=")) {
                return null;
            }

            String serverAppName = referer.split("\\?")[1].split("=")[1].split("&")[0];
            return serverAppName;
        } catch (Exception e) {
            // A referer ending in "?appLogin=" with no value makes the "=" split one element long,
            // so the index fails and null is returned instead of an error.
            return null;
        }
    }
    
    /********************************************************
     * Propagate gallery name for login page
     ********************************************************/
    private void propagateGallery(HttpServletRequest req) {
        // Propagate gallery name
        String gallery = getGalleryName(req);
        if (StringUtils.isNotEmpty(gallery)) {
            req.setAttribute("gallery", gallery);
        }
    }
    
    /********************************************************
     * Get gallery name from referer request header
     ********************************************************/
    private String getGalleryName(HttpServletRequest req) {
        try {
            String referer = req.getHeader("referer");
            if (!StringUtils.isNotEmpty(referer) || !referer.contains("gallery=")) {
                return null;
            }

            // The value of the query's "gallery" parameter, wherever it stands, e.g. "g" for
            // "?appLogin=abc&gallery=g" or "?gallery=g&x=y".
            for (String param : referer.split("\\?")[1].split("&")) {
                if (param.startsWith("gallery=")) {
                    return param.substring("gallery=".length());
                }
            }
            return null;
        } catch (Exception e) {
            // A referer that contains "gallery=" but no '?' makes the split index fail, and that
            // case also returns null.
            return null;
        }
    }

}
