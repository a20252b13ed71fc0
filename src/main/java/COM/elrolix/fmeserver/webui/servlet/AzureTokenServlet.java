/*
 * Handles GET requests by passing the auth and authName query parameters to AuthUtil.setCookie
 * under the same names, then redirecting the client to /fmeserver.
 */
package COM.elrolix.fmeserver.webui.servlet;

import COM.elrolix.webservices.security.AuthUtil;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AzureTokenServlet extends HttpServlet {
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// Each parameter is passed as read, so a missing one arrives as null.
		AuthUtil.setCookie("auth", request.getParameter("auth"), request, response);
		AuthUtil.setCookie("authName", request.getParameter("authName"), request, response);
		response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
		response.sendRedirect("/fmeserver");

	}
}
