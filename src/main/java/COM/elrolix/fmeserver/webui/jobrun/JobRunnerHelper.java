/*
 * Supports a job-run web endpoint: it resolves the target workspace, gathers file-upload parameter
 * paths, and writes resolved physical paths back into the published-parameter model. It copies
 * "opt_" and "tm_" request parameters and any token credential into a RequestInfo, then POSTs that
 * to a service URI, relaying the caller's Accept headers and credentials. The map returned by
 * collectPaths has the shape acquirePathResolutionModel takes, and the resulting model feeds
 * propagatePathsToPubParamModel. assertRunnable rejects a service that is null, disabled, closed
 * to workspace registration, or not registered for the repository and workspace.
 */
package COM.elrolix.fmeserver.webui.jobrun;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.webui.ParamManager;
import COM.elrolix.fmeserver.webui.ServletHelper;
import COM.elrolix.fmeserver.webui.beans.AbstractParamBean;
import COM.elrolix.fmeserver.webui.beans.MultiFileParamBean;
import COM.elrolix.fmeserver.webui.beans.SingleFileParamBean;
import COM.elrolix.fmeserver.webui.dataupload.PathResolutionModel;
import COM.elrolix.fmeserver.webui.servlet.rest.JobRunnerFormREST;
import COM.elrolix.utility.ds.PathObj;
import COM.elrolix.web.client.AbstractHTTPRequestFacade;
import COM.elrolix.web.client.DefaultHTTPRequestFacade;
import COM.elrolix.web.client.HTTPClientFacade;
import COM.elrolix.web.client.HTTPResponseFacade;
import COM.elrolix.web.conn.ConnectionException;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.servlet.RESTArgException;
import COM.elrolix.web.servlet.RESTException;
import COM.elrolix.web.util.RequestInfo;
import COM.elrolix.webservices.security.Credential;
import COM.elrolix.webservices.security.FMEServerUser;
import COM.elrolix.webservices.security.TokenCredential;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class JobRunnerHelper extends ServletHelper {

  public JobRunnerHelper(ServletContext context) {
    super(context);
  }

  /**
   * Looks up the workspace once per request: component[0] of the path selects the repository and
   * component[1] the workspace. The result is cached as a request attribute.
   */
  public IFMEWorkspace getWorkspace(HttpServletRequest request, PathObj path) throws ConnectionException, FMEServerException {
    // avoid re-creating IFMEWorkspace objects from repeat getWorkspace() calls
    String sReqAttrName = IFMEWorkspace.class.getName() + '@' + path;
    IFMEWorkspace ws = (IFMEWorkspace)request.getAttribute(sReqAttrName);

    if (ws == null) {
      try {
        ws = ConnectionManager.getRepoMan(request, getServletContext()).getRepository(path.component[0]).getWorkspace(path.component[1]);
        request.setAttribute(sReqAttrName, ws);
      } catch (NullPointerException npe) {
        ws = null;
      }
    }

    return ws;
  }

  /**
   * Matches header names that begin with "Accept" followed by a word boundary, ignoring case:
   * "Accept", "accept-language" and "Accept-Encoding" match, while "AcceptX" does not.
   */
  public static final Pattern PTN_AcceptHeaderPrefix = Pattern.compile("^Accept\\b", Pattern.CASE_INSENSITIVE);

  public PathResolutionModel acquirePathResolutionModel(Map<String,Set<PathObj>> pathsetmap) {
    PathResolutionModel pathmodel = new PathResolutionModel();

    for (Map.Entry<String,Set<PathObj>> ent : pathsetmap.entrySet())
      pathmodel.addVirtualPathSet(ent.getKey(), ent.getValue());

    return pathmodel;
  }

  /**
   * For every key of the path model, the bean's current value is resolved to physical paths. A
   * multi-file bean takes the whole set. Any other bean needs exactly one path; a set of any other
   * size, zero included, only logs a warning and leaves the bean unchanged.
   */
  public void propagatePathsToPubParamModel(PubParamModel ppmodel, PathResolutionModel pathmodel) {
    for (String sKey : pathmodel.keySet()) {
      AbstractParamBean param = ppmodel.getParam(sKey);

      Set<String> pathset = pathmodel.getPhysicalPathSet(sKey, param.getValue());

      if (param instanceof MultiFileParamBean) {
        ((MultiFileParamBean)param).setPhysicalPaths(pathset);
      } else if (pathset.size() == 1) {
        // singleline text params may be converted back to single
        if (param instanceof SingleFileParamBean)
          ((SingleFileParamBean)param).setPhysicalPath(pathset.iterator().next());
        else
          param.setValue(pathset.iterator().next());
      } else {
        // The warning is logged under JobRunnerFormREST's logger name, not this class's.
        Logger.getLogger(JobRunnerFormREST.class.getName()).warning(
          MessageFormat.format("Parameter ''{0}'' dropped, expected single value but got multiple: {1}", param.getName(), pathset)
        );
      }
    }
  }

  /**
   * Parameter names are tested case-insensitively but copied unchanged, so "OPT_x" is forwarded as
   * "OPT_x" along with every one of its values.
   */
  public void propagateServiceDirectives(HttpServletRequest request, RequestInfo cfreq) {
    for (Enumeration en = request.getParameterNames(); en.hasMoreElements(); ) {
      String sParam = (String)en.nextElement();

      if (sParam.toLowerCase().startsWith("opt_")) for (String sParamValue : request.getParameterValues(sParam))
        cfreq.addParam(sParam, sParamValue);
    }
  }

  /**
   * Uses the same rule as propagateServiceDirectives, but for the "tm_" prefix.
   */
  public void propagateTMDirectives(HttpServletRequest request, RequestInfo cfreq) {
    for (Enumeration en = request.getParameterNames(); en.hasMoreElements(); ) {
      String sParam = (String)en.nextElement();

      if (sParam.toLowerCase().startsWith("tm_")) for (String sParamValue : request.getParameterValues(sParam))
        cfreq.addParam(sParam, sParamValue);
    }
  }

  /**
   * Adds a "token" parameter only for a TokenCredential; a null user or any other credential type
   * adds nothing.
   */
  public void propagateTokenCredentials(FMEServerUser user, RequestInfo cfreq) {
    if (user != null) {
      Credential credential = user.getCredential();
      if (credential instanceof TokenCredential) {
        cfreq.addParam("token", ((TokenCredential)credential).token());
      }
    }
  }

  /**
   * The token parameter is added to reqInfo before the relay request is created from it.
   */
  public HTTPResponseFacade runJob(HttpServletRequest request, URI uriService, RequestInfo reqInfo, FMEServerUser user) throws IOException {
    try {
      propagateTokenCredentials(user, reqInfo);

      HTTPClientFacade client = HTTPClientFacade.getStatelessContextInstance(getServletContext());

      DefaultHTTPRequestFacade relayReq = client.createRequest(uriService, reqInfo, AbstractHTTPRequestFacade.RequestMethod.POST);

      // relay all Accept* headers of the incoming request
      for (Enumeration en = request.getHeaderNames(); en.hasMoreElements();) {
        String sHeader = (String)en.nextElement();

        // Every value of a matching header is added, so headers that repeat keep all their values.
        if (PTN_AcceptHeaderPrefix.matcher(sHeader).find()) {
          for (Enumeration en2 = request.getHeaders(sHeader); en2.hasMoreElements();) {
            relayReq.addHeader(sHeader, (String)en2.nextElement());
          }
        }
      }

      // pass credentials (if they were submitted)
      if (user != null)
        relayReq.setAuthentication(user.getCredential());

      // Other IOExceptions from execute propagate to the caller unchanged.
      return client.execute(relayReq);
    } catch (UnknownHostException uhe) {
      // The rethrown exception names only the host and does not carry the original as its cause.
      throw new UnknownHostException(MessageFormat.format("Failed to resolve host for {0}", uriService.getHost()));
    }
  }

  /**
   * Only file-upload parameters are considered. A multi-file bean contributes each listed value,
   * and a single bean contributes its value only when isSet() is true. UNC paths are skipped, and
   * a parameter left with no path gets no map entry.
   */
  public Map<String,Set<PathObj>> collectPaths(PubParamModel ppmodel) {
    Map<String,Set<PathObj>> pathsetmap = new Hashtable<String,Set<PathObj>>();

    for (AbstractParamBean p : ppmodel.all())
      if (ParamManager.isFileUpload(p.getMeta())) {
        Set<PathObj> set = new HashSet<PathObj>();
        if (p instanceof MultiFileParamBean) {
          for (CharSequence chseq : ((MultiFileParamBean)p).getValueList()) {
            PathObj path = PathObj.of(chseq.toString());
            if (path.type != PathObj.Type.UNC)
              set.add(path);
          }
        } else if (p.isSet()) {
          PathObj path = PathObj.of(p.getValue());
          if (path.type != PathObj.Type.UNC)
            set.add(path);
        }

        if (!set.isEmpty())
          pathsetmap.put(p.getName(), set);
      }

    return pathsetmap;
  }

  /**
   * Each workspace parameter reuses the model's bean or gets a new one. A bean created here joins
   * the model only if the request posted a value for it. An existing bean whose value was not
   * posted keeps its old value.
   */
  public void populatePubParams(HttpServletRequest request, Collection<IFMEParameter> parameters, PubParamModel ppmodel) {
    for (IFMEParameter p : parameters) {
      boolean bHasParam = ppmodel.hasParam(p.getName());

      // get or create PPB
      AbstractParamBean ppb = bHasParam ? ppmodel.getParam(p.getName()) : ParamManager.createParameter(p);

      // determine if this pub-param was posted
      String sVal = request.getParameter(ppb.getName());
      // getParameter returns the first value of a multi-valued parameter, and an empty string
      // still counts as posted.
      if (sVal != null) {
        ppb.setValue(sVal);

        if (!bHasParam)
          ppmodel.addParam(ppb);
      }
    }
  }

  /*
   * Sanity-check service-on-repo ensuring its an enabled, valid, runnable job.
   *
   * @param sRepositoryName repository name
   * @param sWorkspaceName  workspace name
   * @param service         service being accessed/posted
   * @throws RESTArgException
   * @throws FMEServerException
   */
  public void assertRunnable(String sRepositoryName, String sWorkspaceName, IFMEService service) throws RESTArgException, FMEServerException {
    // The checks run in order. A null service gives ENull naming "service". A disabled service, or
    // one that disallows workspace registration, gives EInvalid with the service name.
    if (service == null) {
      throw new RESTArgException(RESTException.ErrorCodes.ENull, new String[] { "service" });
    } else if (!service.getIsEnabled() || !service.getIsWorkspaceRegistrationAllowed()) {
      throw new RESTArgException(RESTException.ErrorCodes.EInvalid, new String[] { service.getName() });
    } else if (!service.isItemRegistered(sRepositoryName, sWorkspaceName)) {
      // The argument reads repository/workspace/service, for example
      // "Samples/austria.fmw/fmedatadownload".
      throw new RESTArgException(RESTException.ErrorCodes.EInvalid, new String[] { sRepositoryName + '/' + sWorkspaceName + '/' + service.getName() });
    }
  }

}
