// Stand-in for the token service, which is not in the repo: the web UI (TokenGenerateREST) posts
// the client's parameters to <TOKEN_PROVIDER>/service/generate.json.
package COM.elrolix.stubs.webservices;

import COM.elrolix.fmeserver.api.FMEServer;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Signs in as the caller (parameters user and password, or the Authorization header), replaces the
 * caller's user token by a new one that expires after expiration timeunits (default 1 hour;
 * timeunit second, minute, hour or day) through the security manager, and answers with the value
 * the core made for it (the core keeps only its hash). The token is bound to no client address, as
 * the web UI and these stand-ins sign in with tokens without one.
 */
public class TokenServiceServlet extends ServiceStub
{
	/** Signs in with the parameters user and password where given. */
	@Override
	protected IFMEServerSession connect(HttpServletRequest request) throws FMEServerException
	{
		if (request.getParameter("user") == null)
			return super.connect(request);
		final IFMEServerSession session = FMEServer.createServerSession();
		session.init(session.createServerConnectionInfo(host_, port_, request.getParameter("user"), request.getParameter("password")), new HashMap<String, String>());
		return session;
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		if (!"/service/generate.json".equals(request.getPathInfo())) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try (IFMEServerSession session = connect(request)) {
			final String sExpiration = request.getParameter("expiration");
			final String sUnit = request.getParameter("timeunit");
			final long nSeconds = TimeUnit.valueOf((sUnit == null ? "hour" : sUnit).toUpperCase() + 'S')
				.toSeconds(sExpiration == null ? 1 : Long.parseLong(sExpiration));
			final IFMESecurityManager secman = session.getSecurityManager();
			final String sUser = session.getIdentity().getUserName();
			if (secman.userTokenExists(sUser))
				secman.removeUserToken(sUser);
			final String sToken = secman.addUserToken(sUser, secman.createUserToken(null, "", nSeconds));
			final IFMEUserToken stored = secman.getUserToken(sUser);
			writeJSON(response, HttpServletResponse.SC_OK, new JSONObject().put("serviceResponse", new JSONObject()
				.put("statusInfo", status(true, null))
				.put("token", sToken)
				.putOpt("expirationDate", stored.getExpirationDate() == null ? null : stored.getExpirationDate().getTime())));
		} catch (Exception e) {
			writeError(response, e);
		}
	}
}
