/*
 * Serves GET and POST requests whose path names a service, a repository and a workspace: it loads
 * the workspace, checks that the service may run it, fills the published parameters from the
 * request, resolves file inputs to paths through the Data Upload service, and then submits the
 * job. Both helpers are created once in init and shared by every request. For services other than
 * fmejobsubmitter and fmedatadownload, error statuses and empty replies become redirects into the
 * web UI; all other replies are copied straight to the client. Exceptions are turned into HTTP
 * error statuses at the end of handleRequest.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.webui.dataupload.DataUploadHelper;
import COM.elrolix.fmeserver.webui.dataupload.PathResolutionModel;
import COM.elrolix.fmeserver.webui.jobrun.JobRunnerHelper;
import COM.elrolix.fmeserver.webui.jobrun.PubParamModel;
import COM.elrolix.utility.ds.ArrayListExt;
import COM.elrolix.utility.ds.PathObj;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.client.HTTPClientFacade;
import COM.elrolix.web.client.HTTPResponseFacade;
import COM.elrolix.web.client.HTTPStatusException;
import COM.elrolix.web.servlet.RESTArgException;
import COM.elrolix.web.servlet.RESTException;
import COM.elrolix.web.util.RequestInfo;
import COM.elrolix.webservices.security.FMEServerUser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.dom4j.DocumentException;
import org.json.JSONObject;

/**
 * Runs a workspace through a service and streams the service output. When the service reports an error,
 * the caller is redirected to the web UI's job submission or error page instead.
 */
public class JobStreamerREST extends HttpServlet
{
	private JobRunnerHelper jobhelper_;
	private DataUploadHelper uploadhelper_;

// CREATORS
	@Override
	public void init() throws ServletException
	{
		jobhelper_ = new JobRunnerHelper(getServletContext());
		uploadhelper_ = new DataUploadHelper(getServletContext());
	}

// ACCESSORS
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		handleRequest(request, response);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		handleRequest(request, response);
	}

// MUTATORS
	private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			// decode the URL path
			PathObj path = PathObj.of(request.getPathInfo(), PathObj.Type.relative);
			// The path must have exactly three components. For example, "/svc/repo/ws.fmw" gives
			// service "svc" and the repository/workspace path "repo/ws.fmw"; any other count ends
			// as a 400 through the RESTException handler.
			if (path.count != 3)
			{ throw new RESTException(RESTException.ErrorCodes.EInvalid); }

			// the path is of the form /servicename/repository/workspace
			PathObj pathRepoAndWorkspace = path.from(1);
			String sServiceName = path.component[0];

			// need to get the workspace from the repository, it contains the parameters that can valid(ly) be provided to the job
			IFMEWorkspace ws = jobhelper_.getWorkspace(request, pathRepoAndWorkspace);
			// A workspace that cannot be found becomes a 404 whose message is the
			// repository/workspace path.
			if (ws == null)
			{ throw new RESTArgException(RESTException.ErrorCodes.ENull, new String[] { pathRepoAndWorkspace.toString() }); }

			// ensure the workspace may be run by the service
			IFMEService service = jobhelper_.acquireService(request, sServiceName);
			jobhelper_.assertRunnable(pathRepoAndWorkspace.component[0], pathRepoAndWorkspace.component[1], service);

			// request that carries the parameters for the job
			RequestInfo cpreq = new RequestInfo();

			// prepare to populate the client request with the parameters found in the request
			PubParamModel ppmodel = PubParamModel.acquire(request, pathRepoAndWorkspace.component[0], pathRepoAndWorkspace.component[1]);
			jobhelper_.populatePubParams(request, ws.getParameters(), ppmodel);

			// look for file inputs
			Map<String, Set<PathObj>> pathsetmap = jobhelper_.collectPaths(ppmodel);
			// The Data Upload service is contacted only when the published parameters contain file
			// inputs; otherwise the parameter values go to the job unchanged.
			if (!pathsetmap.isEmpty())
			{
				// locate the specified DataUpload object
				URI uriDataUpload = uploadhelper_.createDataUploadServiceURI(request, pathRepoAndWorkspace);
				// A null URI ends as a 404 with the message "Data Upload".
				if (uriDataUpload == null)
				{ throw new RESTArgException(RESTException.ErrorCodes.EExist, new String[] { "Data Upload" }); }

				PathResolutionModel pathmodel = jobhelper_.acquirePathResolutionModel(pathsetmap);

				try
				{
					// resolve the file inputs into paths through the Data Upload service
					uploadhelper_.resolvePaths(
							pathmodel,
							HTTPClientFacade.getSessionInstance(request),
							uriDataUpload,
							FMEServerUser.getCurrentUser(request.getSession()));

					// now go back to the pub params and adjust any file inputs to paths if path information is available
					jobhelper_.propagatePathsToPubParamModel(ppmodel, pathmodel);
				}
				catch (HTTPStatusException ex)
				{
					switch (ex.getCode())
					{
					// A 404 from the Data Upload service is ignored, so the job still runs, but
					// with the file parameters as given and no path substitution. Any other status
					// is rethrown and reaches the outer HTTPStatusException handler, which sends
					// that status.
					case HttpServletResponse.SC_NOT_FOUND:
						break;

					default:
						throw ex;
					}
				}
			}
			cpreq.addParameters(ppmodel.toEngineValues());
			// The service is asked for a JSON reply because the error branch below parses that
			// reply to read the job id.
			cpreq.addParam("opt_responseformat", "json");

			// propagate service directives to the request
			jobhelper_.propagateServiceDirectives(request, cpreq);

			jobhelper_.propagateTMDirectives(request, cpreq);

			HTTPResponseFacade cres = jobhelper_.runJob(
					request,
					jobhelper_.createServiceURI(request, sServiceName, Pather.of(pathRepoAndWorkspace.toString())),
					cpreq,
					FMEServerUser.getCurrentUser(request.getSession()));

			// The redirect branch is taken only when the status is 400 or higher and the service
			// name is neither fmejobsubmitter nor fmedatadownload, compared without regard to
			// case. For those two names, every status is copied through unchanged by dump.
			if (cres.getStatus() >= HttpServletResponse.SC_BAD_REQUEST
					&& (!sServiceName.equalsIgnoreCase("fmejobsubmitter") && (!sServiceName.equalsIgnoreCase("fmedatadownload"))))
			{
				InputStream in = null;
				try
				{
					in = cres.openStream();

					// A 500 redirects to the jobSubmitError page without reading the body; the
					// finally block still closes the stream opened above.
					if (cres.getStatus() == HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
					{
						response.sendRedirect(request.getContextPath() + "/#/workspaces/error?msg=jobSubmitError");
						return;
					}
					// The id is read from
					// serviceResponse.fmeTransformationResult.fmeServerResponse.id. A body that is
					// not JSON, or that lacks any of these keys, throws, and the catch below
					// redirects to the unknownError page.
					JSONObject json = new JSONObject(convertStreamToString(in));
					String id = json
							.getJSONObject("serviceResponse")
							.getJSONObject("fmeTransformationResult")
							.getJSONObject("fmeServerResponse")
							.getString("id");

					// Ensure the job id is numeric
					try
					{
						// Only an id that parses as an int goes into the redirect path; for
						// example, "42" leads to "/#/workspaces/submit/42". A non-numeric id, or
						// one beyond the int range, leads to the unknownError page.
						Integer.parseInt(id);
						response.sendRedirect(request.getContextPath() + "/#/workspaces/submit/" + id);
					}
					catch (NumberFormatException e)
					{
						response.sendRedirect(request.getContextPath() + "/#/workspaces/error?msg=unknownError");
					}
				}
				catch (Exception e)
				{
					response.sendRedirect(request.getContextPath() + "/#/workspaces/error?msg=unknownError");
				}
				finally
				{
					IOUtils.closeQuietly(in);
				}
			}
			else
			{
				// A 204 from any service except the two excluded names means the job produced
				// nothing to show, so the caller is sent to the noOutputReceived page instead of
				// receiving an empty body.
				if (cres.getStatus() == HttpServletResponse.SC_NO_CONTENT && (!sServiceName.equalsIgnoreCase("fmejobsubmitter")
						&& (!sServiceName.equalsIgnoreCase("fmedatadownload"))))
				{
					// no content to display
					response.sendRedirect(request.getContextPath() + "/#/workspaces/error?msg=noOutputReceived");
				}
				else
				{
					// Copies the service's reply, including error statuses for the two excluded
					// services, to the client.
					cres.dump(response);
				}
			}
		}
		catch (FMEServerException ex)
		{
			switch (ex.getExceptionType())
			{
			// Authentication and authorization failures become a 401 carrying the server's
			// message; every other FMEServerException type is rethrown wrapped in a
			// ServletException.
			case AUTHENTICATION:
			case AUTHORIZATION:
				response.sendError(HttpServletResponse.SC_UNAUTHORIZED, ex.getMessage());
				break;

			default:
				throw new ServletException(ex);
			}
		}
		catch (HTTPStatusException ex)
		{
			response.sendError(ex.getCode(), ex.getMessage());
		}
		catch (UnknownHostException ex)
		{
			// Failing to resolve or connect to the service host yields a 503.
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, ex.getLocalizedMessage());
		}
		catch (HttpHostConnectException ex)
		{
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, ex.getLocalizedMessage());
		}
		catch (DocumentException ex)
		{
			throw new ServletException(ex);
		}
		catch (RESTArgException ex)
		{
			// The exception's arguments, joined with ", ", become the error message; for example,
			// a missing workspace gives a 404 naming its path.
			String arg = new ArrayListExt(ex.getArgs()).join(", ");
			switch (ex.getCode())
			{
			case EInvalid:
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, arg);
				break;

			case ENull:
			case EExist:
				response.sendError(HttpServletResponse.SC_NOT_FOUND, arg);
				break;
			}
		}
		catch (RESTException ex)
		{
			switch (ex.getCode())
			{
			case EInvalid:
				response.sendError(HttpServletResponse.SC_BAD_REQUEST);
				break;

			case ENull:
			case EExist:
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				break;
			}
		}
	}

	private String convertStreamToString(InputStream is)
	{
		try
		{
			// The "\\A" delimiter matches only at the start of input, so next() returns the whole
			// stream as a single token. An empty stream throws NoSuchElementException, which
			// yields "".
			return new Scanner(is).useDelimiter("\\A").next();
		}
		catch (NoSuchElementException e)
		{
			return "";
		}
	}

}
