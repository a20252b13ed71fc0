package COM.elrolix.fmeserver.webui.servlet.page;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.web.conn.ConnectionException;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.webservices.security.TokenCredential;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class PasswordResetServlet extends HttpServlet {

	private static final String kReqToken = "token";

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String queryParamToken = request.getParameter(kReqToken);
		// A missing token gets a 400. An empty token still goes through validation.
		if (queryParamToken != null) {
			HttpSession session = request.getSession(false);
			// Only a session from an earlier request is dropped. One created during this request
			// is kept.
			if (session != null && !session.isNew()) {
				//Invalidate an existing session
				session.invalidate();
			}
			try {
				// check if it's a valid token by getting connection with it
				TokenCredential token = new TokenCredential(null,
						queryParamToken, null);
				ConnectionManager conman = ConnectionManager
						.acquireInstance(getServletContext());
				// The token counts as valid when a connection can be acquired with it.
				// getSession() creates a new session after the invalidate above. Only
				// ConnectionException leads to the 404 page; other exceptions propagate.
				conman.acquireConnection(request.getSession(), token);
				request.setAttribute(kReqToken, queryParamToken);
				request.getRequestDispatcher("/WEB-INF/jsp/reset.jsp").forward(
						request, response);
			}
			catch (ConnectionException e) {
				//Bad parameters, display 404
				request.getRequestDispatcher("/WEB-INF/jsp/404.jsp").forward(
						request, response);
			}
		} else {
			// Let the container display a 400 Bad Request error page.
			response.sendError(
					HttpServletResponse.SC_BAD_REQUEST,
					"Missing 'token' query-string variable");
		}
	}

	/**
	 * The reset page's form: the connection doGet made with the token sets the new password, then
	 * the user logs in with it.
	 */
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		IFMEServerSession server = ConnectionManager.getServer(request, this);
		try {
			server.getSecurityManager().resetUserAccountPassword(server.getIdentity().getUserName(),
					request.getParameter(kReqToken), request.getParameter("password"));
		} catch (FMEServerException e) {
			throw new ServletException(e);
		}
		response.sendRedirect(request.getContextPath() + "/login");
	}

}
