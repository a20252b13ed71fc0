// Stand-in for the HTTP web services that the web UI relays to and that are not in the repo
// (job submitter, data download, data streaming, data upload, token service): the shared part.
package COM.elrolix.stubs.webservices;

import COM.elrolix.fmeserver.api.FMEServer;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEJob;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMETransformationManager;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMETransformationResult;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Connects to the core with the caller's credential (Authorization header "Basic ..." or
 * "fmetoken token=...", or a token parameter), at SERVER_NAME/SERVER_PORT of the web app's
 * propertiesFile, and answers in the serviceResponse form that the web UI parses.
 */
public abstract class ServiceStub extends HttpServlet
{
	protected String host_ = "localhost";
	protected int port_ = 7071;

	@Override
	public void init() throws ServletException
	{
		final String sFile = getServletContext().getInitParameter("propertiesFile");
		if (sFile == null)
			return;
		final Properties props = new Properties();
		try (InputStream in = getServletContext().getResourceAsStream(sFile)) {
			if (in != null)
				props.load(in);
		} catch (IOException e) {
			throw new ServletException(e);
		}
		host_ = props.getProperty("SERVER_NAME", host_);
		port_ = Integer.parseInt(props.getProperty("SERVER_PORT", Integer.toString(port_)));
	}

	/** A session to the core as the caller; the caller closes it. */
	protected IFMEServerSession connect(HttpServletRequest request) throws FMEServerException
	{
		return connect(request, port_);
	}

	/** A session as the caller to the process on the port; the caller closes it. */
	protected IFMEServerSession connect(HttpServletRequest request, int nPort) throws FMEServerException
	{
		final IFMEServerSession session = FMEServer.createServerSession();
		final String sAuth = request.getHeader("Authorization");
		final Map<String, String> directives = new HashMap<String, String>();
		if (sAuth != null && sAuth.regionMatches(true, 0, "Basic ", 0, 6)) {
			final String pair = new String(Base64.getDecoder().decode(sAuth.substring(6).trim()), StandardCharsets.UTF_8);
			final int colon = pair.indexOf(':');
			session.init(session.createServerConnectionInfo(host_, nPort, pair.substring(0, Math.max(colon, 0)), pair.substring(colon + 1)), directives);
		} else {
			String sToken = request.getParameter("token");
			if (sAuth != null && sAuth.regionMatches(true, 0, "fmetoken token=", 0, 15))
				sToken = sAuth.substring(15).trim();
			if (sToken == null)
				throw new FMEServerException(FMEServerException.FMEServerExceptionType.AUTHENTICATION, "No credentials supplied");
			session.init(session.createServerConnectionInfo(host_, nPort, sToken, directives), directives);
		}
		return session;
	}

	/**
	 * A request for /repository/workspace of the path info, run under the keyword. Parameters
	 * tm_X and nm_X become TM and NM directives X; opt_X and token are for the service; the rest
	 * are published parameters.
	 */
	protected IFMETransformationRequest createRequest(IFMEServerSession session, HttpServletRequest request, String sKeyword)
	{
		final String[] path = pathInfo(request);
		if (path.length != 2)
			throw new IllegalArgumentException("Expected /repository/workspace, got " + request.getPathInfo());
		final IFMETransformationRequest trreq = session.createTransformationRequest(sKeyword, path[0], path[1]);
		for (Map.Entry<String, String[]> ent : request.getParameterMap().entrySet()) {
			final String sName = ent.getKey();
			final String sValue = ent.getValue()[0];
			if (sName.regionMatches(true, 0, "tm_", 0, 3))
				trreq.setTMDirective(sName.substring(3), sValue);
			else if (sName.regionMatches(true, 0, "nm_", 0, 3))
				trreq.setNMDirective(sName.substring(3), sValue);
			else if (!sName.regionMatches(true, 0, "opt_", 0, 4) && !sName.equals("token"))
				trreq.setPublishedParameter(sName, sValue);
		}
		return trreq;
	}

	/** How long a service waits for its job before it answers that the job is still pending. */
	protected static final long kWaitMillis = 5000;

	/**
	 * Submits the job and waits up to kWaitMillis for its result. A job that has not finished by
	 * then (it stays queued while no engine takes it) is answered 202 with its id and status, and
	 * null is returned.
	 */
	protected static IFMETransformationResult transact(IFMEServerSession session, IFMETransformationRequest trreq, HttpServletResponse response)
		throws FMEServerException, IOException, InterruptedException
	{
		final IFMETransformationManager tm = session.getTransformationManager();
		final long id = tm.submitJob(trreq);
		final IFMETransformationResult result = session.createTransformationResult();
		for (final long end = System.currentTimeMillis() + kWaitMillis; System.currentTimeMillis() < end; Thread.sleep(250))
			if (tm.getJobResult(id, result))
				return result;
		final IFMEJob job = tm.getJob(id);
		final String sStatus = String.valueOf(job == null ? null : job.getJobStatus());
		writeJSON(response, HttpServletResponse.SC_ACCEPTED, new JSONObject().put("serviceResponse", new JSONObject()
			.put("statusInfo", status(true, "Job " + id + " is " + sStatus))
			.put("fmeTransformationResult", new JSONObject().put("fmeServerResponse",
				new JSONObject().put("id", Long.toString(id)).put("jobStatus", sStatus)))));
		return null;
	}

	protected static String[] pathInfo(HttpServletRequest request)
	{
		final String s = request.getPathInfo() == null ? "" : request.getPathInfo().replaceAll("^/+|/+$", "");
		return s.isEmpty() ? new String[0] : s.split("/+");
	}

	/** serviceResponse { statusInfo, fmeTransformationResult { fmeServerResponse, fmeEngineResponse } } */
	protected static JSONObject resultJSON(IFMETransformationResult result) throws FMEServerException
	{
		final JSONObject server = new JSONObject()
			.put("id", Long.toString(result.getID()))
			.put("statusNumber", result.getStatusNumber())
			.put("statusMessage", result.getStatusMessage())
			.put("jobStatus", String.valueOf(result.getJobStatus()));
		final JSONObject engine = new JSONObject(result.getAllProperties());
		final boolean bSuccess = result.getTransformationSuccess();
		return new JSONObject().put("serviceResponse", new JSONObject()
			.put("statusInfo", status(bSuccess, bSuccess ? null : result.getStatusMessage()))
			.put("fmeTransformationResult", new JSONObject().put("fmeServerResponse", server).put("fmeEngineResponse", engine)));
	}

	protected static JSONObject status(boolean bSuccess, String sMessage)
	{
		return new JSONObject().put("status", bSuccess ? "success" : "failure").putOpt("message", sMessage);
	}

	protected static void writeJSON(HttpServletResponse response, int nStatus, JSONObject json) throws IOException
	{
		response.setStatus(nStatus);
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(json.toString());
	}

	/** The HTTP status of a failure: 401/403 for credentials, 503 when the core can't be reached. */
	protected static int statusOf(Exception e)
	{
		if (e instanceof IllegalArgumentException)
			return HttpServletResponse.SC_BAD_REQUEST;
		if (!(e instanceof FMEServerException))
			return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		switch (((FMEServerException) e).getExceptionType()) {
		case AUTHENTICATION: return HttpServletResponse.SC_UNAUTHORIZED;
		case AUTHORIZATION: return HttpServletResponse.SC_FORBIDDEN;
		case NOT_FOUND: return HttpServletResponse.SC_NOT_FOUND;
		case COMMUNICATION: return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
		default: return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}
	}

	protected static void writeError(HttpServletResponse response, Exception e) throws IOException
	{
		writeJSON(response, statusOf(e), new JSONObject().put("serviceResponse",
			new JSONObject().put("statusInfo", status(false, String.valueOf(e.getMessage())))));
	}
}
