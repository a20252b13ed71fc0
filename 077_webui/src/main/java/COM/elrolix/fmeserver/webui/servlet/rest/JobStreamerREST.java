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
import org.apache.commons.lang.StringUtils;
import org.apache.http.conn.HttpHostConnectException;
import org.dom4j.DocumentException;
import org.json.JSONObject;

/**
 * REST front-end which runs a workspace and streams the service response
 * back to the client, redirecting to an error view when the job fails.
 */
public class JobStreamerREST extends HttpServlet
{
  @Override public void init() throws ServletException
  {
    jobhelper_ = new JobRunnerHelper(getServletContext());
    uploadhelper_ = new DataUploadHelper(getServletContext());
  }

  @Override protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    handleRequest(request, response);
  }
  
  @Override protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    handleRequest(request, response);
  }
  
  private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    try { 
      PathObj path = PathObj.of(request.getPathInfo(), PathObj.Type.relative);
      if (path.count != 3)
        throw new RESTException(RESTException.ErrorCodes.EInvalid);
      PathObj pathRepoAndWorkspace = path.from(1);
      
      String sServiceName = path.component[0];
      IFMEWorkspace ws = jobhelper_.getWorkspace(request, pathRepoAndWorkspace);
      if (ws == null)
        throw new RESTArgException(RESTException.ErrorCodes.ENull, new String[] {pathRepoAndWorkspace.toString()});
      IFMEService service = jobhelper_.acquireService(request, sServiceName);
      jobhelper_.assertRunnable(pathRepoAndWorkspace.component[0], pathRepoAndWorkspace.component[1], service);
      
      // Update model with new request contents, and accumulate all paths
      RequestInfo cpreq = new RequestInfo();
      PubParamModel ppmodel = PubParamModel.acquire(request, pathRepoAndWorkspace.component[0], pathRepoAndWorkspace.component[1]);
      jobhelper_.populatePubParams(request, ws.getParameters(), ppmodel);
      Map<String,Set<PathObj>> pathsetmap = jobhelper_.collectPaths(ppmodel);
      
      // If some paths were discovered, resolve them against the data upload
      // service.
      if (!pathsetmap.isEmpty()) {
        try {
          URI uriDataUpload = uploadhelper_.createDataUploadServiceURI(request, pathRepoAndWorkspace);
          if (uriDataUpload == null)
            throw new RESTArgException(RESTException.ErrorCodes.EExist, new String[] {"Data Upload"});
        
          PathResolutionModel pathmodel = jobhelper_.acquirePathResolutionModel(pathsetmap);
          String sNamespace = request.getParameter("opt_namespace");
        
          // Resolve the requested source paths against the data upload service.
          uploadhelper_.resolvePaths(pathmodel, HTTPClientFacade.getSessionInstance(request), uriDataUpload, FMEServerUser.getCurrentUser(request.getSession()), sNamespace);
        
          // Propagate the resolved path values to the public parameter model.
          jobhelper_.propagatePathsToPubParamModel(ppmodel, pathmodel);
        }
        catch (HTTPStatusException e) {
          // If Data Upload is not available, there is no need to alert
          // the client at the error-handling layer.
          if (e.getCode() != HttpServletResponse.SC_NOT_FOUND)
            throw e;
        }
        catch (FMEServerException e) {
          // Path resolution failures from the server are ignored; the job
          // runs with the unresolved parameter values.
        }
      }
      
      // Update request parameter list with workspace values from parameter
      // model.
      cpreq.addParameters(ppmodel.toEngineValues());
      
      // Request JSON service-response output.
      cpreq.addParam("opt_responseformat", "json");

      jobhelper_.propagateServiceDirectives(request, cpreq);
      jobhelper_.propagateTMDirectives(request, cpreq);

      // Run the job, with errors propagating via exceptions; and return via
      // response.
      HTTPResponseFacade cres = jobhelper_.runJob(request, jobhelper_.createServiceURI(request, sServiceName, Pather.of(pathRepoAndWorkspace.toString())), cpreq, FMEServerUser.getCurrentUser(request.getSession()));
      if (cres.getStatus() >= 400 && !sServiceName.equalsIgnoreCase("fmejobsubmitter") && !sServiceName.equalsIgnoreCase("fmedatadownload")) {
        InputStream in = null;
        try {
          in = cres.openStream();
          if (cres.getStatus() == 500) {
            redirectToErrorView(request, response, errorSubmittingJob);
          } else if (isServerApp(request)) {
            redirectToErrorView(request, response, errorUnknown);
          } else { // regular workspace was run
            JSONObject json = new JSONObject(convertStreamToString(in));
            String id = json.getJSONObject("serviceResponse").getJSONObject("fmeTransformationResult").getJSONObject("fmeServerResponse").getString("id");
            // check that the returned job id is numeric
            Integer.parseInt(id);
            response.sendRedirect(getBaseUrl(request, response) + "/#/workspaces/submit/" + id);
          }
        } catch (Exception e) {
          redirectToErrorView(request, response, errorUnknown);
        } finally {
          IOUtils.closeQuietly(in);
        }
      } else {
        if (cres.getStatus() == 204)
          redirectToErrorView(request, response, errorNoOutput);
        else
          cres.dump(response);
      }
    } 
    // Error handling / mapping for exceptions thrown back to client.
    
    catch (FMEServerException e) {
      // Set more precise HTTP error codes for known error-types
      switch (e.getExceptionType()) {
        case AUTHENTICATION:
        case AUTHORIZATION:
          response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
          return;
        // Uncategorized server exceptions get converted into global page errors
        default:
          throw new ServletException( e );
      }
    } catch (HTTPStatusException e) {
      // Communication failures represented by a status code 
      response.sendError(e.getCode(), e.getMessage());
    } catch (UnknownHostException e) {
      // Failed call to destination host
      response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, e.getLocalizedMessage());
    } catch (HttpHostConnectException e) {
      // Failed call to destination host
      response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, e.getLocalizedMessage());
    } catch (DocumentException e) {
      // XML parsing failure of some kind
      throw new ServletException(e);
    } catch (RESTArgException e) {
      String arg = new ArrayListExt<Object>(e.getArgs()).join(", ");
      switch (e.getCode()) {
        case EInvalid: response.sendError(HttpServletResponse.SC_BAD_REQUEST, arg); break;
        case EExist:
        case ENull: response.sendError(HttpServletResponse.SC_NOT_FOUND, arg); break;
      }
    } catch (RESTException e) {
      switch (e.getCode()) {
        case EInvalid: response.sendError(HttpServletResponse.SC_BAD_REQUEST); break;
        case EExist:
        case ENull: response.sendError(HttpServletResponse.SC_NOT_FOUND); break;
      }
    } 
  }
  
  private void redirectToErrorView(HttpServletRequest request, HttpServletResponse response, String errorKey) throws IOException, ServletException {
    if (isServerApp(request)) {
      String responseUrl = request.getContextPath() + "/apps/";
      if (isServerAppRunFromGallery(request)) responseUrl += request.getParameter("opt_gallery") + "/";
      responseUrl += request.getParameter("opt_serverapp") + "?error=" + errorKey;
      response.sendRedirect(responseUrl);
    } else {
      response.sendRedirect(getBaseUrl(request, response) + "/#/workspaces/error?msg=" + errorKey);
    }
  }
  
  private String getBaseUrl(HttpServletRequest request, HttpServletResponse response) {
    String baseUrl = request.getContextPath();
    if (StringUtils.isNotEmpty(request.getParameter("opt_run")))
      baseUrl += "?opt_run=" + request.getParameter("opt_run") + "&";
    return baseUrl;
  }
  
  private Boolean isServerApp(HttpServletRequest request) {
    return StringUtils.isNotEmpty(request.getParameter("opt_serverapp"));
  }
  
  private Boolean isServerAppRunFromGallery(HttpServletRequest request) {
    return StringUtils.isNotEmpty(request.getParameter("opt_gallery"));
  }

  private String convertStreamToString(InputStream is) {
    try {
      return new Scanner(is).useDelimiter("\\A").next();
    } catch (NoSuchElementException e) {
      return "";
    }
  }
 
  // Core objects in handling job request
  
  private String errorUnknown = "unknownError";
  private String errorNoOutput = "noOutputReceived";
  private String errorSubmittingJob = "jobSubmitError";
  private JobRunnerHelper jobhelper_;
  private DataUploadHelper uploadhelper_;
}
