/*
 * Serves GET and POST alike by running a workspace job and turning its reply into a response or
 * redirect for the browser. The request path names a service, repository and workspace; the
 * workspace must exist and be runnable under that service. Its published parameters and directives
 * become engine parameters, and the helper built in init runs the job as the session user. A
 * successful reply is forwarded, except a 204, which goes to an error view. Other replies redirect
 * to the job's submit page or to an error view chosen by opt_serverapp and opt_gallery, and thrown
 * exceptions map to HTTP error codes.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.webui.jobrun.JobRunnerHelper;
import COM.elrolix.fmeserver.webui.jobrun.PubParamModel;
import COM.elrolix.utility.ds.ArrayListExt;
import COM.elrolix.utility.ds.PathObj;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.client.HTTPResponseFacade;
import COM.elrolix.web.client.HTTPStatusException;
import COM.elrolix.web.servlet.RESTArgException;
import COM.elrolix.web.servlet.RESTException;
import COM.elrolix.web.util.RequestInfo;
import COM.elrolix.webservices.security.FMEServerUser;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.NoSuchElementException;
import java.util.Scanner;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONObject;

public class JobStreamerREST extends HttpServlet
{
	/**
	 * Built once in init and shared by every request; it does the workspace lookup, service
	 * acquisition, parameter population and the job run itself.
	 */
	private JobRunnerHelper jobhelper_;

	/**
	 * Error keys are passed to the error view as the error or msg query value, so the view must
	 * recognise these exact strings.
	 */
	private String errorUnknown ="unknownError";
	private String errorNoOutput ="noOutputReceived";
	private String errorSubmittingJob ="jobSubmitError";

	public void init() throws ServletException
	{
		jobhelper_ = new JobRunnerHelper(getServletContext());
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		handleRequest(request,response);
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		handleRequest(request,response);
	}

	private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try
		{
			PathObj path = PathObj.of(request.getPathInfo(), PathObj.Type.relative);
			// The path must have exactly three parts, e.g. "svc/repo/ws" gives service "svc" and
			// workspace "repo/ws"; any other count is answered with 400 through the RESTException
			// handler.
			if (path.count != 3)
				throw new RESTException(RESTException.ErrorCodes.EInvalid);

			// Dropping the first part leaves the repository at component[0] and the workspace at
			// component[1], which the later calls rely on.
			PathObj pathRepoAndWorkspace = path.from(1);
			String sServiceName = path.component[0];
			IFMEWorkspace ws = jobhelper_.getWorkspace(request, pathRepoAndWorkspace);
			// An unknown workspace is answered with 404, with the repository/workspace path as the
			// message.
			if (ws == null)
				throw new RESTArgException(RESTException.ErrorCodes.ENull, new String[]{pathRepoAndWorkspace.toString()});
			IFMEService service = jobhelper_.acquireService(request, sServiceName);
			jobhelper_.assertRunnable(pathRepoAndWorkspace.component[0], pathRepoAndWorkspace.component[1], service);
			RequestInfo cpreq = new RequestInfo();
			PubParamModel ppmodel = PubParamModel.acquire(request, pathRepoAndWorkspace.component[0], pathRepoAndWorkspace.component[1]);
			jobhelper_.populatePubParams(request, ws.getParameters(), ppmodel);
			cpreq.addParameters(ppmodel.toEngineValues());
			// JSON is requested so that a failed reply can be parsed for the job id below.
			cpreq.addParam("opt_responseformat", "json");

			// Propagate directives
			jobhelper_.propagateServiceDirectives(request, cpreq);
			jobhelper_.propagateTMDirectives(request,cpreq);

			HTTPResponseFacade cres = jobhelper_.runJob(request, jobhelper_.createServiceURI(request,sServiceName,Pather.of(pathRepoAndWorkspace.toString())), cpreq, FMEServerUser.getCurrentUser(request.getSession()));

			// Forward output to browser on success, or always for the job submitter and data download services
			if (cres.getStatus() < 400 || sServiceName.equalsIgnoreCase("fmejobsubmitter") || sServiceName.equalsIgnoreCase("fmedatadownload"))
			{
				// A 204 reply has no output to forward, so the noOutputReceived error view is
				// shown instead.
				if (cres.getStatus() == 204) {
					redirectToErrorView(request, response, errorNoOutput);
					return;
				}

				cres.dump(response);
				return;
			}
			// Declared outside the try so the finally block can close the stream on every return
			// path.
			InputStream in = null;
			try {
				in = cres.openStream();
				if(cres.getStatus()==500){
					// A server error is reported as a failed job submission
					redirectToErrorView(request, response, errorSubmittingJob);
					return;
				}
				// Server apps never take the id path; any failed reply sends them to their app
				// with unknownError.
				if(isServerApp(request)){
					redirectToErrorView(request, response,errorUnknown);
					return;
				}
				// Extract the job id; any failure sends the user to the error view
				JSONObject json_in = new JSONObject(convertStreamToString(in));
				// Expects the id at serviceResponse.fmeTransformationResult.fmeServerResponse.id;
				// a missing key throws and lands in the catch below.
				String id =json_in.getJSONObject("serviceResponse").getJSONObject("fmeTransformationResult").getJSONObject("fmeServerResponse").getString("id");
				// A non-numeric id throws NumberFormatException, so only an integer id reaches the
				// redirect URL.
				Integer.parseInt(id); // Ensures that it is an integer
				// E.g. context "/fmeserver" with opt_run=1 and id 42 gives
				// "/fmeserver?opt_run=1&/#/workspaces/submit/42".
				response.sendRedirect(getBaseUrl(request,response) + "/#/workspaces/submit/" + id);
			} catch (Exception e) {
				// Any failure in this block, whether parsing, a missing key or a bad id, ends in
				// the unknownError view.
				redirectToErrorView(request, response, errorUnknown);
				return;
			} finally {
				IOUtils.closeQuietly(in);
			}
		}
		catch (FMEServerException e)
		{
			// Authentication and authorisation failures become 401; every other server exception
			// is rethrown wrapped in a ServletException.
			switch (e.getExceptionType())
			{
				case AUTHENTICATION:
				case AUTHORIZATION:
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
					return;
				default:
					throw new ServletException(e);
			}
		}
		catch (HTTPStatusException e)
		{
			// The status exception's own code and message are passed straight to the client.
			response.sendError(e.getCode(), e.getMessage());
			return;
		}
		catch (UnknownHostException e)
		{
			// Both an unresolvable host and a refused connection are answered with 503.
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, e.getLocalizedMessage());
			return;
		}
		catch (HttpHostConnectException e)
		{
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, e.getLocalizedMessage());
			return;
		}
		catch (RESTArgException e)
		{
			// The exception's arguments are joined with ", " to form the error message.
			String arg = new ArrayListExt(e.getArgs()).join(", ");
			switch (e.getCode())
			{
				case EInvalid:
					response.sendError(HttpServletResponse.SC_BAD_REQUEST,arg);
					return;
				case ENull:
				case EExist:
					response.sendError(HttpServletResponse.SC_NOT_FOUND,arg);
				// ENull and EExist fall through here after sending 404; any other code returns
				// with no error sent.
				default:
					return;
			}
		}
		catch (RESTException e)
		{
			switch (e.getCode())
			{
				case EInvalid:
					response.sendError(HttpServletResponse.SC_BAD_REQUEST);
					return;
				case ENull:
				case EExist:
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				default:
					return;
			}
		}
}

	/**
	 * Redirects to the error view suited to the caller, passing the error key
	 */
	private void redirectToErrorView(HttpServletRequest request, HttpServletResponse response, String errorKey) throws IOException, ServletException{
		if(isServerApp(request)){
			// E.g. context "/fmeserver", opt_gallery "g" and opt_serverapp "app" give
			// "/fmeserver/apps/g/app?error=unknownError".
			String responseUrl = request.getContextPath() + "/apps/";
			if(isServerAppRunFromGallery(request)){
				responseUrl += request.getParameter("opt_gallery")+"/";
			}
			responseUrl += request.getParameter("opt_serverapp")+"?error=" + errorKey;
			response.sendRedirect(responseUrl);
		}else{
			// Callers that are not server apps get the web UI's error route, prefixed by any
			// opt_run value.
			response.sendRedirect(getBaseUrl(request,response) + "/#/workspaces/error?msg=" + errorKey);
		}
	}

	/**
	 * Returns the proper baseURL to access the redirected pages
	 */
	private String getBaseUrl(HttpServletRequest request, HttpServletResponse response){
		String baseUrl = request.getContextPath();
		// opt_run is carried into the redirect only when present and non-empty.
		if(StringUtils.isNotEmpty(request.getParameter("opt_run"))){
			baseUrl += "?opt_run=" + request.getParameter("opt_run") + "&";
		}
		return baseUrl;
	}

	/**
	 * Checks if the call is for a server app
	 */
	private Boolean isServerApp(HttpServletRequest request){
		return StringUtils.isNotEmpty(request.getParameter("opt_serverapp"));
	}

	/**
	 * Check if the call is for a server app coming from the gallery
	 */
	private Boolean isServerAppRunFromGallery(HttpServletRequest request) {
		return StringUtils.isNotEmpty(request.getParameter("opt_gallery"));
	}

	/**
	 * Reads the whole stream into a string; returns an empty string for an empty stream
	 */
	private String convertStreamToString(InputStream is) {
		java.util.Scanner s;
		try {
			// "\\A" matches only at the start of input, so next() returns the whole stream as a
			// single token; an empty stream makes next() throw, which the catch turns into "".
			s = new java.util.Scanner(is).useDelimiter("\\A");
			return s.next();
		}catch (NoSuchElementException e){
			return "";
		}
	}
}
