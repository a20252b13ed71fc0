package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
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

/**
 * Runs a workspace through a service for form submissions, handling GET and POST alike. Error
 * responses from most services are rendered through the results JSP. Responses from
 * fmejobsubmitter and fmedatadownload are always passed through unchanged.
 */
public class JobRunnerFormREST extends HttpServlet
{
	private JobRunnerHelper jobhelper_;
	private DataUploadHelper uploadhelper_;


// CREATORS
	@Override
	public void init() throws ServletException
	{
		// The helpers live in fields, so one pair is shared by every request this servlet instance
		// handles.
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
			// The path must have exactly three components: service, repository and workspace. Any
			// other count becomes a 400 through the RESTException handler.
			if (path.count != 3)
			{ throw new RESTException(RESTException.ErrorCodes.EInvalid); }

			// the path is of the form /servicename/repository/workspace
			PathObj pathRepoAndWorkspace = path.from(1);
			String sServiceName = path.component[0];

			// need to get the workspace from the repository, it contains the parameters that can valid(ly) be provided to the job
			IFMEWorkspace ws = jobhelper_.getWorkspace(request, pathRepoAndWorkspace);
			if (ws == null)
			{ throw new RESTArgException(RESTException.ErrorCodes.ENull, new String[] { pathRepoAndWorkspace.toString() }); }

			// ensure the workspace may be run by the service
			IFMEService service = jobhelper_.acquireService(request, sServiceName);
			// After path.from(1), component[0] is the repository and component[1] is the
			// workspace.
			jobhelper_.assertRunnable(pathRepoAndWorkspace.component[0], pathRepoAndWorkspace.component[1], service);

			// request that carries the parameters for the job
			RequestInfo cpreq = new RequestInfo();

			// prepare to populate the client request with the parameters found in the request
			PubParamModel ppmodel = PubParamModel.acquire(request, pathRepoAndWorkspace.component[0], pathRepoAndWorkspace.component[1]);
			jobhelper_.populatePubParams(request, ws.getParameters(), ppmodel);

			// look for file inputs
			Map<String, Set<PathObj>> pathsetmap = jobhelper_.collectPaths(ppmodel);
			if (!pathsetmap.isEmpty())
			{
				// locate the specified DataUpload object
				URI uriDataUpload = uploadhelper_.createDataUploadServiceURI(request, pathRepoAndWorkspace);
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
					// A 404 from the Data Upload service is tolerated: file inputs keep their
					// unresolved values and the job still runs. Any other status is rethrown, and
					// the outer handler sends it back to the caller with the same code.
					switch (ex.getCode())
					{
					case HttpServletResponse.SC_NOT_FOUND:
						break;

					default:
						throw ex;
					}
				}
			}
			cpreq.addParameters(ppmodel.toEngineValues());
			// The service is asked for JSON, which is the body the results page receives as
			// "serviceResult" when the job fails.
			cpreq.addParam("opt_responseformat", "json");

			// propagate service directives to the request
			jobhelper_.propagateServiceDirectives(request, cpreq);

			// without a requester email, clear the notification topics that the workspace does not specify
			if (request.getParameter("opt_requesteremail") == null)
			{
				IFMEPropertyAccessor properties = ws.getPropertyAccessor();

				// Check for property Success Topics
				String userPropCategory = sServiceName + "_" + "FMEUSERPROPDATA";
				// The property category is per service, e.g. service "fmejobsubmitter" reads
				// category "fmejobsubmitter_FMEUSERPROPDATA".
				String successTopicsProp = properties.getProperty(userPropCategory, "SUCCESS_TOPICS");
				if (successTopicsProp == null || successTopicsProp.isEmpty())
				{
					// Override nm_jobsuccess_topic only if the properties are not specified
					cpreq.addParam("nm_jobsuccess_topic", "");
				}
				// Check for property Failure Topics
				String failureTopicsProp = properties.getProperty(userPropCategory, "FAILURE_TOPICS");
				if (failureTopicsProp == null || failureTopicsProp.isEmpty())
				{
					// Override nm_jobfailure_topic only if the properties are not specified
					cpreq.addParam("nm_jobfailure_topic", "");
				}
			}

			jobhelper_.propagateTMDirectives(request, cpreq);

			HTTPResponseFacade cres = jobhelper_.runJob(
					request,
					jobhelper_.createServiceURI(request, sServiceName, Pather.of(pathRepoAndWorkspace.toString())),
					cpreq,
					FMEServerUser.getCurrentUser(request.getSession()));

			// Any status of 400 or more goes to the results JSP, unless the service name equals
			// fmejobsubmitter or fmedatadownload, ignoring case. Those two services, and every
			// success, have the service response copied straight to the client.
			if (cres.getStatus() >= HttpServletResponse.SC_BAD_REQUEST
					&& (!sServiceName.equalsIgnoreCase("fmejobsubmitter") && (!sServiceName.equalsIgnoreCase("fmedatadownload"))))
			{
				InputStream in = null;
				try
				{
					// forward the service result to the results page
					in = cres.openStream();
					request.setAttribute("serviceResult", convertStreamToString(in));

					// The body is read completely before forwarding. Any failure while reading or
					// forwarding surfaces as a ServletException.
					request.getRequestDispatcher("/WEB-INF/jsp/run-workspace-results.jsp").forward(request, response);
				}
				catch (Exception e)
				{
					throw new ServletException(e);
				}
				finally
				{
					// closeQuietly accepts null, which covers the case where openStream itself
					// failed.
					IOUtils.closeQuietly(in);
				}
			}
			else
			{
				cres.dump(response);
			}
		}
		catch (FMEServerException ex)
		{
			// Authentication and authorization failures become a 401. Every other
			// FMEServerException type propagates as a ServletException.
			switch (ex.getExceptionType())
			{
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
			// An unresolvable host or refused connection to a service is reported as 503 rather
			// than as a server error.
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
			// stream as a single token. An empty stream throws NoSuchElementException and yields
			// "".
			return new Scanner(is).useDelimiter("\\A").next();
		}
		catch (NoSuchElementException e)
		{
			return "";
		}
	}

}
