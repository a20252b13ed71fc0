package COM.elrolix.fmeserver.webui.jobrun;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.webui.ServletHelper;
import COM.elrolix.fmeserver.webui.beans.AbstractParamBean;
import COM.elrolix.fmeserver.webui.beans.PubParamMeta;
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
import COM.elrolix.webservices.security.AuthUtil;
import COM.elrolix.webservices.security.FMEServerUser;

import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Enumeration;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * A helper class for the job submission based on {@link ServletHelper}.
 */
public class JobRunnerHelper extends ServletHelper {
	
	/** The Constant PTN_AcceptHeaderPrefix. */
	public static final Pattern PTN_AcceptHeaderPrefix = Pattern.compile("^Accept\\b", Pattern.CASE_INSENSITIVE);
	
	/**
	 * Instantiates a new job runner helper.
	 *
	 * @param ctx the ctx
	 */
	public JobRunnerHelper(ServletContext ctx) {
		super(ctx);
	}

	/**
	 * Gets the workspace for a repository/workspace path, cached on the request.
	 *
	 * @param request the request
	 * @param path the repository/workspace path
	 * @return the workspace, or null if it could not be resolved
	 */
	public IFMEWorkspace getWorkspace(HttpServletRequest request, PathObj path) throws ConnectionException, FMEServerException {		
		// Generate a string that can refer to this instance in a uniquely enough manner
		String sReqAttrName = IFMEWorkspace.class.getName() + '@' + path;		
		// See if we've set it already
		IFMEWorkspace ws = (IFMEWorkspace) request.getAttribute(sReqAttrName);
		if (ws == null) {
			// not stored: check out a new copy
			try {
				ws = ConnectionManager.getRepoMan(request, getServletContext()).getRepository(path.component[0]).getWorkspace(path.component[1]);
				// store
				request.setAttribute(sReqAttrName, ws);
			}
			catch (NullPointerException e) {
				// OK, so maybe we tried to checkout a null repo/ws set
				ws = null;
			}
		}
		return ws;
	}
	
	/**
	 * Extract service directive properties (opt_ prefixed parameters)
	 *
	 * @param request the request
	 * @param cfreq the RequestInfo holder
	 */
	public void propagateServiceDirectives(HttpServletRequest request, RequestInfo cfreq) {
		// write properly-prefixed parameters as ancillary properties
		for (Enumeration en = request.getParameterNames();en.hasMoreElements();) {
			String sParam = (String)en.nextElement();
			if (sParam.toLowerCase().startsWith("opt_")) {
				// associate properties and multivalues
				for (String sParamValue : request.getParameterValues(sParam)) {
					cfreq.addParam(sParam, sParamValue);
				}
			}
		}
	}
	
	/**
	 * Extract Temp Manager properties
	 *
	 * @param request the request
	 * @param cfreq the RequestInfo holder
	 */
	public void propagateTMDirectives(HttpServletRequest request, RequestInfo cfreq) {
		// write properly-prefixed parameters as ancillary properties
		for (Enumeration en = request.getParameterNames();en.hasMoreElements();) {
			String sParam = (String)en.nextElement();
			if (sParam.toLowerCase().startsWith("tm_")) {
				// associate properties and multivalues
				for (String sParamValue : request.getParameterValues(sParam)) {
					cfreq.addParam(sParam, sParamValue);
				}
			}
		}
	}
	
	/**
	 * Execute a job request. Arguments are collated through the servlet request and the caller itself
	 *
	 * @param request the request
	 * @param uriService the uri service
	 * @param reqInfo the req info
	 * @param user the user
	 * @return the stateless response
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public HTTPResponseFacade runJob(HttpServletRequest request, URI uriService, RequestInfo reqInfo, FMEServerUser user) throws IOException {
		try {
			final HTTPClientFacade client = HTTPClientFacade.getStatelessContextInstance(getServletContext());
			final DefaultHTTPRequestFacade relayReq = client.createRequest(uriService, reqInfo, AbstractHTTPRequestFacade.RequestMethod.POST);
			// Forward all the Accept* headers
			for (Enumeration en = request.getHeaderNames();en.hasMoreElements();) {
				String sHeader = (String)en.nextElement();
				if (PTN_AcceptHeaderPrefix.matcher(sHeader).find()) {
					for (Enumeration en2 = request.getHeaders(sHeader);en2.hasMoreElements();) {
						relayReq.addHeader(sHeader, (String)en2.nextElement());
					}
				}
			}
			
			final String sAuthorization = request.getHeader("Authorization");
			final String sAuthorizationForm = request.getParameter("opt_run");
			if (sAuthorizationForm!=null && !sAuthorizationForm.isEmpty() && sAuthorizationForm.length() == AuthUtil.kTokenLength) {
				// auth token passed 
				relayReq.addHeader("Authorization", "fmetoken token=" + sAuthorizationForm);
			} else if (sAuthorization != null && !sAuthorization.isEmpty()) {
				// forward the caller's Authorization header
				relayReq.addHeader("Authorization", sAuthorization);
			} else if (user != null) {
				// inject the forwarded user through the servlet layer
				relayReq.setAuthentication(user.getCredential());
			}
			
			return client.execute(relayReq);
		} catch (UnknownHostException e) {
			throw new UnknownHostException(MessageFormat.format("Failed to resolve host for {0}", uriService.getHost()));
		}		
	}

	/**
	 * Populate pub param model.
	 *
	 * @param request the request
	 * @param parameters the parameters
	 * @param ppmodel the ppmodel
	 */
	public void populatePubParams(HttpServletRequest request, Collection<IFMEParameter> parameters, PubParamModel ppmodel) {
		for(IFMEParameter p: parameters) {
			boolean bHasParam = ppmodel.hasParam(p.getName());
			AbstractParamBean ppb = bHasParam ? ppmodel.getParam(p.getName()) : new PubParamMeta(p).createInstance();
			
			String sVal = request.getParameter(ppb.getName());
			if (sVal != null) {
				ppb.setValue(sVal);
				
				// Implement lazy strategy: add only if data written
				if (!bHasParam) ppmodel.addParam(ppb);
			}
		}
	}
	
	/**
	 * Asserts that a workspace can actually be registered and executed through a service
	 * <p>
	 * Tests for: service is enabled and does allow registrations, service/workspace combination are registered
	 *
	 * @param sRepositoryName the s repository name
	 * @param sWorkspaceName the s workspace name
	 * @param service the service
	 * @throws RESTArgException the REST arg exception
	 * @throws FMEServerException the FME server exception
	 */
	public void assertRunnable(String sRepositoryName, String sWorkspaceName, IFMEService service) throws RESTArgException, FMEServerException {
		if (service == null) {
			throw new RESTArgException(RESTException.ErrorCodes.ENull, new String[] { "service" });			
		}
		if (!service.getIsEnabled() || !service.getIsWorkspaceRegistrationAllowed())
			throw new RESTArgException(RESTException.ErrorCodes.EInvalid, new String[] { service.getName() });			
		if (!service.isItemRegistered(sRepositoryName, sWorkspaceName)) {
			throw new RESTArgException(RESTException.ErrorCodes.EInvalid, new String[] { sRepositoryName + '/' + sWorkspaceName + '/' + service.getName() });						
		}
	}
}
