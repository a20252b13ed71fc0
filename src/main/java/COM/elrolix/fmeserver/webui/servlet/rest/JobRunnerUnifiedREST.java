package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.webui.dataupload.AsyncMultipartRelay;
import COM.elrolix.fmeserver.webui.dataupload.DataUploadHelper;
import COM.elrolix.fmeserver.webui.dataupload.FileUploadResponse;
import COM.elrolix.fmeserver.webui.dataupload.PathResolutionModel;
import COM.elrolix.fmeserver.webui.jobrun.JobRunnerHelper;
import COM.elrolix.fmeserver.webui.jobrun.PubParamModel;
import COM.elrolix.utility.ds.ArrayListExt;
import COM.elrolix.utility.ds.PathObj;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.FileHttpRequest;
import COM.elrolix.web.client.HTTPClientFacade;
import COM.elrolix.web.client.HTTPResponseFacade;
import COM.elrolix.web.client.HTTPStatusException;
import COM.elrolix.web.servlet.RESTArgException;
import COM.elrolix.web.servlet.RESTException;
import COM.elrolix.web.util.RequestInfo;
import COM.elrolix.webservices.security.FMEServerUser;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;
import org.apache.http.conn.HttpHostConnectException;
import org.dom4j.DocumentException;

/**
 * Runs a workspace through a service.
 *
 * <pre>
 * URL: base_url/servicename/repository/workspace
 *
 * Parameters may be provided as a regular form request, or as a multipart request whose
 * content is relayed to the Data Upload service before the job is run.
 *</pre>
 */
public class JobRunnerUnifiedREST extends HttpServlet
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
		// Only POST is overridden, so GET falls to HttpServlet's default handling, which refuses
		// it.
		AsyncMultipartRelay hauler = null;
		try
		{
			// decode the URL path
			PathObj path = PathObj.of(request.getPathInfo(), PathObj.Type.relative);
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
			jobhelper_.assertRunnable(pathRepoAndWorkspace.component[0], pathRepoAndWorkspace.component[1], service);

			// multipart requests are relayed to the Data Upload service
			// A multipart body is relayed to the Data Upload service before any parameters are
			// read. The Data Upload URI is computed here from the original request.
			if (FileHttpRequest.isMultipartContent(request))
			{
				hauler = uploadhelper_.createUploadHauler(request);

				URI uriDataUpload = uploadhelper_.createDataUploadServiceURI(request, pathRepoAndWorkspace);
				if (uriDataUpload == null)
				{ throw new RESTArgException(RESTException.ErrorCodes.EExist, new String[] { "Data Upload" }); }

				hauler.submit(uriDataUpload.toURL());
				// From here on, request is the relay's replacement. Parameter parsing, service
				// directives and runJob all read from it, not from the original multipart request.
				request = hauler.getNewRequest();
			}
			// request that carries the parameters for the job
			RequestInfo cpreq = new RequestInfo();

			// prepare to populate the client request with the parameters found in the request
			PubParamModel ppmodel = PubParamModel.acquire(request, pathRepoAndWorkspace.component[0], pathRepoAndWorkspace.component[1]);
			jobhelper_.populatePubParams(request, ws.getParameters(), ppmodel);

			// look for file inputs
			Map<String, Set<PathObj>> pathsetmap = jobhelper_.collectPaths(ppmodel);
			if (!pathsetmap.isEmpty())
			{
				// The full-path and archive-extraction options are set only when the workspace
				// has file inputs; finish() is called either way. This happens before getResponse() is
				// read below.
				if (hauler != null)
				{
					hauler.set("opt_fullpath", Boolean.toString(true));
					hauler.set("opt_extractarchive", Boolean.toString(true));
					hauler.finish();
				}

				// The Data Upload URI is looked up again, this time from the replaced request.
				URI uriDataUpload = uploadhelper_.createDataUploadServiceURI(request, pathRepoAndWorkspace);
				if (uriDataUpload == null)
				{ throw new RESTArgException(RESTException.ErrorCodes.EExist, new String[] { "Data Upload" }); }

				PathResolutionModel pathmodel = jobhelper_.acquirePathResolutionModel(pathsetmap);

				// Multipart uploads are resolved from the relay's own response, with no second
				// call to Data Upload. On the form path, an HTTPStatusException from resolvePaths
				// is not caught here, so even a 404 reaches the outer handler and is echoed to the
				// caller.
				if (hauler != null)
				{
					pathmodel.resolve(FileUploadResponse.createInstance(hauler.getResponse()));
				}
				else
				// not a multipart request
				{
					// resolve the file inputs into paths through the Data Upload service
					uploadhelper_.resolvePaths(
							pathmodel,
							HTTPClientFacade.getSessionInstance(request),
							uriDataUpload,
							FMEServerUser.getCurrentUser(request.getSession()));
				}

				// now go back to the pub params and adjust any file inputs to paths if path information is available
				jobhelper_.propagatePathsToPubParamModel(ppmodel, pathmodel);
			}
			else if (hauler != null)
			{
				hauler.finish();
			}
			// convert the published parameters into engine values
			cpreq.addParameters(ppmodel.toEngineValues());

			// propagate service directives to the request
			jobhelper_.propagateServiceDirectives(request, cpreq);

			HTTPResponseFacade cres = jobhelper_.runJob(
					request,
					jobhelper_.createServiceURI(request, sServiceName, Pather.of(pathRepoAndWorkspace.toString())),
					cpreq,
					FMEServerUser.getCurrentUser(request.getSession()));

			// The service response is copied to the client whatever its status. No response format
			// or transformation manager directives are added on this path.
			cres.dump(response);
		}
		catch (FMEServerException ex)
		{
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
		catch (URISyntaxException ex)
		{
			// A URISyntaxException is reported as a 400 carrying its reason text.
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getReason());
		}
		catch (FileUploadException ex)
		{
			// A failure to parse the multipart body is reported as a 500.
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
		}
		finally
		{
			if (hauler != null)
			{
				try
				{ hauler.shutdown(); }
				catch (Exception ex)
				{ }
			}
		}
	}
}
