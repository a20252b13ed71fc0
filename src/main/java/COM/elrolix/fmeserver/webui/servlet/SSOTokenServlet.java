/*
 * Stores the auth and authName query parameters as cookies, then redirects to a path derived from
 * relayState. A relayState is kept only if it starts with /apps/ and its last segment passes the
 * app-name check. Anything else, blank included, redirects to /fmeserver.
 */
package COM.elrolix.fmeserver.webui.servlet;

import COM.elrolix.web.paths.PathPattern;
import COM.elrolix.webservices.security.AuthUtil;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class SSOTokenServlet extends HttpServlet {

  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException{

    AuthUtil.setCookie("auth", request.getParameter("auth"), request, response);
    AuthUtil.setCookie("authName", request.getParameter("authName"), request, response);
    response.setStatus(HttpServletResponse.SC_FOUND);
    response.sendRedirect(getRedirectUrl(request.getParameter("relayState")));
		
  	}
  
  	// Don't allow unexpected relaystate values.
  	private String getRedirectUrl(String relayState) throws MalformedURLException {
  		if(StringUtils.isNotBlank(relayState) && relayState.startsWith("/apps/")) {
  			// For "/apps/g/myapp" the checked name is "myapp" and the redirect is
  			// "/fmeserver/apps/g/myapp". A rejected name throws out of doGet.
  			String appName = relayState.substring(relayState.lastIndexOf("/") + 1); // last path segment
  			PathPattern.ensureSafeAppName(appName);
  			return "/fmeserver" + relayState;
  		}
  		return "/fmeserver";
  	}

}
