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

/**
 * Get authentication details by means of a username and a password and an accompanying html form.
 */
public class LoginServlet extends AuthFormServlet {

    private static final String kReqLoginPassword = "password"; // must match login.jsp naming of field 
     
    private static final String kReqLoginUsername = "username"; // must match login.jsp naming of field 
    private static final String kReqLoginInProgress = "loginInProgress";
    private static final String kCause = "cause";  // must match login.jsp naming of field
    
     /**
     * @see COM.elrolix.webservices.security.AuthFormServlet#fetchDefault(HttpServletRequest, HttpServletResponse, StatusType) 
     */
    @Override
    protected void fetchDefault(HttpServletRequest req, HttpServletResponse resp, StatusType enFailure) throws ServletException, IOException {

        if (enFailure != null
            && enFailure.equals(StatusType.AuthenticationFailed)
            && req.getAttribute(kCause) != null
            && req.getAttribute(kCause).equals(FMEServerAuthFilter.Cause.PasswordExpired))
        {
          // only on failed login attempt in session will it be set
          req.setAttribute(kReqLoginUsername,req.getParameter(kReqLoginUsername));
          propagateServerApp(req);
          propagateGallery(req);
          req.getRequestDispatcher("/WEB-INF/jsp/resetExpiredPassword.jsp").forward(req, resp);
          return;
      }

        if (enFailure != null
            && enFailure.equals(StatusType.AuthenticationFailed)
            && req.getAttribute(kCause) != null
            && req.getAttribute(kCause).equals(FMEServerAuthFilter.Cause.PasswordChangeNeeded))
        {
            // only on failed login attempt in session will it be set
            req.setAttribute(kReqLoginUsername, req.getParameter(kReqLoginUsername));
            req.setAttribute(kReqLoginPassword, req.getParameter(kReqLoginPassword));
            propagateServerApp(req);
            propagateGallery(req);
            req.getRequestDispatcher("/WEB-INF/jsp/reset.jsp").forward(req, resp);
            return;
        }
        
        HttpSession sess = req.getSession(true);
        boolean ssoInProgress = false;
        if(sess != null && sess.getAttribute("ssoInProgress") != null) {
            ssoInProgress = (boolean)sess.getAttribute("ssoInProgress");
        } 
        // logout
        if (req.getRequestURI().contains("login/end") && ssoInProgress == false ) {
            if (sess != null) {
                sess.invalidate();
            }
        
            super.disableAuthToken(req);
        
            // remove the auth cookie
            AuthUtil.removeAuthCookie(req, resp);
        
            // reset to unauthenticated
            SingleSignOnProperties.getFrom(req.getSession(true)).setState(SingleSignOnProperties.State.Disabled, req, resp);
                       
            if (req.getParameter("status")!= null && req.getParameter("status").equals("AuthenticationFailed")) {
                resp.sendRedirect("/fmeserver?status=AuthenticationFailed");
                return;
            }
        } 
        
         // GET /login/now => SSO or non-SSO
        if (req.getServletPath().equals("/login/now")) {
            // Between login/redirect and login/now, for SSO the server app will put a paramater "appLogin":"serverAppName" in the referer
            // PropagateServerApp passes serverAppName to login.jsp through attribute "serverAppName"
            propagateServerApp(req);
            // In case we have a gallery in the referer, propagate it through
            propagateGallery(req);
        }

        // This is the login form
        req.setAttribute("status", enFailure);
        req.setAttribute("loginInProgress", true);
        req.getRequestDispatcher("/WEB-INF/jsp/login.jsp").forward(req, resp);
    }

    /**
     * @see COM.elrolix.webservices.security.AuthFormServlet#getAuthDetails(HttpServletRequest, HttpServletResponse) 
     */
    @Override
    protected FMEServerUser getAuthDetails(HttpServletRequest req, HttpServletResponse resp) {
        return new FMEServerUser(req.getParameter(kReqLoginUsername), req.getParameter(kReqLoginPassword));
    }
    
    
    /**
     * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse) 
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        boolean sso = Boolean.parseBoolean(req.getParameter("sso"));
        ApplicationProperties properties = ApplicationProperties.getInstance(super.getContext());
        properties.ssoLogin |= sso;

        if (sso) {
            // Make sure we're cleared of any "ex sessions".  This gets the fme auth token cleared from the browser
            String sReferer = req.getParameter("referer");
            
            AuthUtil.removeAuthCookie(req, resp);
            AuthUtil.setCookie("sso_state", SingleSignOnProperties.State.Unauthenticated.toString(),req,resp);

            String serverAppName = getServerAppName(req);
            if (StringUtils.isNotEmpty(serverAppName)) {
                String newUrl = req.getContextPath() + "?appLogin=" +serverAppName;
                String galleryName = getGalleryName(req);
                if(StringUtils.isNotEmpty(galleryName)){
                   newUrl += "&gallery=" +galleryName;
                }
                resp.sendRedirect(newUrl);
            } else if (sReferer != null && sReferer.length() != 0 && sReferer.charAt(0) == '/'
                    && (sReferer.length() == 1 || (sReferer.charAt(1) != '/' && sReferer.charAt(1) != '\\'))) {
                // only local paths, not protocol-relative URLs
                resp.sendRedirect(sReferer);
            } else {
                resp.sendRedirect(req.getContextPath());
            }
        } else {
            super.doPost(req, resp);
        }
    }
     /**
     *  On GET /login/now, propagate the serverApp.
     * 
     * @param req request
     */
    private void propagateServerApp(HttpServletRequest req)
    {
        String serverAppName = getServerAppName(req);
        if (StringUtils.isNotEmpty(serverAppName)) {
            req.setAttribute("serverAppName", serverAppName);
        }
    }
    
     /**
    *  Retrieve the server app name from the request.
    * 
    * @param req
    * @return serverAppName
    */
    private String getServerAppName(HttpServletRequest req){
        try {
            String referer = req.getHeader("referer");
             
            if (StringUtils.isNotEmpty(referer) && referer.contains("?appLogin=")) {
               //means that a server app has been configured for SSO  => exemple referer += "&appLogin=appliname.fmw&gallery=gallery/webApp&referer=/project/{projectname}/
                String[] refArray = referer.split("\\?");// split with more than one parameter
                String[] paramArray = refArray[1].split("=");// split the first parameter(appLogin) and the rest
                String[] restArray = paramArray[1].split("&"); // split the second parameter (server app) and the rest
                String serverAppName = restArray[0]; // retrieve the server app name 

                return serverAppName;
            }
        } catch (Exception e) {
            return null;
        }
        return null;   
    }
     /**
     *  On GET /login/now, propagate the gallery.
     * 
     * @param req request
     */
    private void propagateGallery(HttpServletRequest req) 
    {
        String gallery = getGalleryName(req);
        if (StringUtils.isNotEmpty(gallery)) {
            req.setAttribute("gallery", gallery);
        }
    }
    
     /**
     *  Retrieve the gallery from the request.
     * 
     * @param req
     * @return gallery
     */  
    private String getGalleryName(HttpServletRequest req)
    {
        try {
            String referer = req.getHeader("referer");
            
            if (StringUtils.isNotEmpty(referer) && referer.contains("gallery=")) {
                String[] refArray = referer.split("\\?");// split with more than one parameter
                String[] paramArray = refArray[1].split("&");// split the parameters at each '&'
                for (String param : paramArray) {
                    if (param.startsWith("gallery=")) {
                        return param.substring("gallery=".length()); // retrieve the gallery name 
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
