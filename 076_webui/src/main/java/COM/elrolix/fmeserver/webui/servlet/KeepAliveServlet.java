/*
 * Answers a GET with a one-field JSON object holding the current time in milliseconds. It then
 * reads the session's current user and has the server's security manager check that user's token.
 * JSON and server failures are rethrown wrapped in a ServletException.
 */
package COM.elrolix.fmeserver.webui.servlet;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.webservices.security.AuthUtil;
import COM.elrolix.webservices.security.FMEServerUser;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * simple keep-alive servlet to hold onto the session.
 * writes the current time and checks the auth token
 * of the session's current user.
 *
 */

public class KeepAliveServlet extends HttpServlet {
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		JSONObject jsobj = new JSONObject();
		
		try {
			response.setContentType("text/javascript");
			final PrintWriter pw  = response.getWriter();
			
			jsobj.put("date", Calendar.getInstance().getTimeInMillis()); // milliseconds
			jsobj.write(pw);
			
			// getSession(true) creates a session when the request carries none, so the user lookup
			// always has a session to read. The JSON body is already written by this point.
			FMEServerUser user = FMEServerUser.getCurrentUser(request.getSession(true));
			AuthUtil.checkToken(user, ConnectionManager.getServer(request, this).getSecurityManager(), request);
			
		} catch (JSONException | FMEServerException e){
			throw new ServletException(e);
		}
	}
}
