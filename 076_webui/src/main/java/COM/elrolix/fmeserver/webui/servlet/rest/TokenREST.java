/*
 * Answers GET with a JSON object holding the "auth" cookie value under the key "token". Before
 * reading the cookie, it runs a token check for the session user against the server's security
 * manager.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.ConnectionException;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.servlet.HttpRESTModel;
import COM.elrolix.webservices.security.AuthUtil;
import COM.elrolix.webservices.security.FMEServerUser;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

public class TokenREST extends HttpRESTModel
{

	/**
	 * Returns a new SerializationProps built from the incoming props.
	 */
	protected SerializationProps applySerializationProps(SerializationProps props)
	{
		return new SerializationProps(props);
	}


	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response, JSONWriter out, Pather path) throws IOException, JSONException, ConnectionException {
		FMEServerUser user = FMEServerUser.getCurrentUser(request.getSession());
		try {
			AuthUtil.checkToken(user, ConnectionManager.getServer(request, this).getSecurityManager(), request);
		} catch (FMEServerException e) {
			// A failed token check is ignored; the cookie value is returned regardless
		}
		String token = AuthUtil.getCookie("auth", request);
		// Writes straight to the servlet writer rather than the supplied JSONWriter; with
		// org.json, putting a null token removes the key, so a missing cookie yields "{}".
		response.getWriter().append(new JSONObject().put("token",token).toString());

	}
}
