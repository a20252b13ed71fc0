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
 * Workspace runner REST front-end which handles the running of FME
 * workspaces, including multi-part requests carrying uploaded files.
 */
public class JobRunnerUnifiedREST extends HttpServlet
{
  @Override public void init() throws ServletException
  {
    jobhelper_ = new JobRunnerHelper(getServletContext());
    uploadhelper_ = new DataUploadHelper(getServletContext());
  }

  @Override protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    AsyncMultipartRelay hauler = null;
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
      
      // If the request is multi-part, hold on to its contents until we know
      // we will need to upload anything.
      if (FileHttpRequest.isMultipartContent(request)) {
        hauler = uploadhelper_.createUploadHauler(request);
        URI uriDataUpload = uploadhelper_.createDataUploadServiceURI(request, pathRepoAndWorkspace);
        if (uriDataUpload == null)
          throw new RESTArgException(RESTException.ErrorCodes.EExist, new String[] {"Data Upload"});
        
        hauler.submit(uriDataUpload.toURL());
        // Update the request to reference the new content of the actual
        // 'multipart-ified' request.
        request = hauler.getNewRequest();
      }
      
      // Update model with new request contents, and accumulate all paths
      RequestInfo cpreq = new RequestInfo();
      PubParamModel ppmodel = PubParamModel.acquire(request, pathRepoAndWorkspace.component[0], pathRepoAndWorkspace.component[1]);
      jobhelper_.populatePubParams(request, ws.getParameters(), ppmodel);
      Map<String,Set<PathObj>> pathsetmap = jobhelper_.collectPaths(ppmodel);
      
      // If some paths were discovered, resolve them against the data upload
      // service (either for a multi-part / file-upload case, or for a
      // non-upload but with-path-parameter case).
      if (!pathsetmap.isEmpty()) {
        if (hauler != null) {
          // Since the hauler already exists for a file-upload/multi-part
          // case, configure it for full paths and archive extraction, then
          // finish the relay.
          hauler.set("opt_fullpath", Boolean.toString(true));
          hauler.set("opt_extractarchive", Boolean.toString(true));
          hauler.finish();
        }
        URI uriDataUpload = uploadhelper_.createDataUploadServiceURI(request, pathRepoAndWorkspace);
        if (uriDataUpload == null)
          throw new RESTArgException(RESTException.ErrorCodes.EExist, new String[] {"Data Upload"});
        
        PathResolutionModel pathmodel = jobhelper_.acquirePathResolutionModel(pathsetmap);
        String sNamespace = request.getParameter("opt_namespace");
        
        if (hauler != null) {
          // If a hauler exists here, it has relayed files to the data upload
          // service, so incorporate its results.
          pathmodel.resolve(FileUploadResponse.createInstance(hauler.getResponse()));
        } else {
          // No files were relayed, so resolve the requested paths directly
          // against the data upload service.
          uploadhelper_.resolvePaths(pathmodel, HTTPClientFacade.getSessionInstance(request), uriDataUpload, FMEServerUser.getCurrentUser(request.getSession()), sNamespace);
        }
        
        // Propagate the resolved path values to the public parameter model.
        jobhelper_.propagatePathsToPubParamModel(ppmodel, pathmodel);
      } else if (hauler != null) {
        hauler.finish();
      }
      
      // Update request parameter list with workspace values from parameter
      // model.
      cpreq.addParameters(ppmodel.toEngineValues());
      
      // Send REST-related options on to the service being invoked.
      jobhelper_.propagateServiceDirectives(request, cpreq);
     
      // Run the job, with errors propagating via exceptions; and return via
      // response.
      HTTPResponseFacade cres = jobhelper_.runJob(request, jobhelper_.createServiceURI(request, sServiceName, Pather.of(pathRepoAndWorkspace.toString())), cpreq, FMEServerUser.getCurrentUser(request.getSession()));
      cres.dump(response);   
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
    } catch (URISyntaxException e) {
      response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getReason());
    } catch (FileUploadException e) {
      response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    } finally {
      if (hauler != null) {
        try { hauler.shutdown(); } catch (Exception e) { }
      }
    }
  }
  
  // Core objects in handling job request
  
  private JobRunnerHelper jobhelper_;
  private DataUploadHelper uploadhelper_;
}
