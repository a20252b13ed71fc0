/*
 * Exposes application resources in the "Components" category as a JSON REST store backed by the
 * server's security manager. Every handler gets the security manager from the current request's
 * server session. The listing counts resources before fetching them. An AUTHORIZATION failure
 * becomes an EAuth RESTException; other server failures are wrapped in ServletException.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import static COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType.AUTHORIZATION;
import static COM.elrolix.web.servlet.RESTException.ErrorCodes.EAuth;
import static COM.elrolix.web.servlet.RESTException.ErrorCodes.EExist;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.webui.HttpXMLValidatorSession;
import COM.elrolix.fmeserver.webui.Util;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.servlet.HttpExtJSONStoreModel;
import COM.elrolix.web.servlet.ParamException;
import COM.elrolix.web.servlet.RESTException;
import COM.elrolix.web.validator.LoggerReporter;
import COM.elrolix.web.validator.XMLValidator;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.json.JSONObject;

public class SecComponentsREST extends HttpExtJSONStoreModel<IFMEApplicationResource>
{
	private static final long serialVersionUID = -817197235074470659L;
	/**
	 * Category used to count, list and create resources; add, get and delete use the bean's or the
	 * path's own category.
	 */
	public static final String kCategory_Components = "Components";

	/**
	 * Assigned in init because it needs the servlet context; validate depends on init having run.
	 */
	private XMLValidator vdtor_;
	private final LoggerReporter logreporter_ = new LoggerReporter(SecComponentsREST.class.getName());

	public SecComponentsREST()
	{
		super("seccomponents");
	}

	@Override
	public void init() throws ServletException
	{
		super.init();
		try {
			vdtor_ = new XMLValidator(getServletContext().getResource("/form-validation/security/app.xml"));
			// Turns off the validator's "unique" rule for these forms; addObject checks for
			// duplicate names itself.
			vdtor_.setProcEnabled("unique", false);
		}
		catch (DocumentException xc) {
			throw new ServletException(xc);
		}
		catch (MalformedURLException xc) {
			throw new ServletException(xc);
		}
	}

	protected SerializationProps applySerializationProps(SerializationProps props)
	{
		props.tagClass(IFMEApplicationResource.class);
		return props;
	}

	protected boolean validate(JSONObject obj, HttpServletRequest request)
	{
		try {
			// Unlike the scheduling store, validation here also receives the HTTP request.
			return HttpXMLValidatorSession.run(vdtor_, request, logreporter_, obj);
		}
		catch (DocumentException xc) {
			// The validation definition is a resource bundled into the
			// package; if it fails to load, bail immediately.
			throw new IllegalStateException(xc);
		}
	}

	protected Collection<IFMEApplicationResource> getRootCollection(HttpServletRequest request) throws ServletException, RESTException
	{
		try {
			final IFMESecurityManager secman = ConnectionManager.getServer(request, this).getSecurityManager();
			// Counts first so that an empty category returns an empty list without a second query.
			final long numApplicationResources = secman.getNumApplicationResources(Util.mapmake("CATEGORY", kCategory_Components));
			if (numApplicationResources == 0)
				return Arrays.asList();
			else
				return secman.getApplicationResources(Util.mapmake("APPRESOURCE_LIMIT", "0 " + numApplicationResources, "CATEGORY", kCategory_Components));

		}
		catch (FMEServerException xc) {
			if (xc.getExceptionType() == AUTHORIZATION)
				throw new RESTException(EAuth, xc);
			throw new ServletException(xc);
		}
	}

	@Override
	protected IFMEApplicationResource addObject(HttpServletRequest request, Pather ident, IFMEApplicationResource pojo) throws ServletException, RESTException
	{
		try {
			final IFMESecurityManager secman = ConnectionManager.getServer(request, this).getSecurityManager();
			// A resource with the same category and name is rejected as a duplicate, attributed to
			// the "name" field.
			if (secman.applicationResourceExists(pojo.getCategory(), pojo.getName())) {
				throw new ParamException(EExist, "name");
			}
			secman.addApplicationResource(pojo);
			return pojo;
		}
		catch (FMEServerException xc) {
			if (xc.getExceptionType() == AUTHORIZATION)
				throw new RESTException(EAuth, xc);
			throw new ServletException(xc);
		}
	}

	@Override
	protected IFMEApplicationResource createObject(HttpServletRequest request, Pather ident) throws ServletException
	{
		final IFMESecurityManager secman = ConnectionManager.getServer(request, this).getSecurityManager();
		// Blank template for new beans: the first three arguments are null and the category is
		// fixed to Components.
		return secman.createApplicationResource(null, null, null, kCategory_Components);
	}

	protected boolean deleteObject(HttpServletRequest request, Pather path) throws ServletException, RESTException
	{
		try {
			final IFMESecurityManager secman = ConnectionManager.getServer(request, this).getSecurityManager();
			// Path components 0 and 1 are passed in the order addObject passes category and name.
			// The manager's boolean result is returned as is.
			return secman.removeApplicationResource(path.component[0], path.component[1]);
		}
		catch (FMEServerException xc) {
			if (xc.getExceptionType() == AUTHORIZATION)
				throw new RESTException(EAuth, xc);
			throw new ServletException(xc);
		}
	}

	@Override
	protected IFMEApplicationResource getObject(HttpServletRequest request, Pather ident) throws ServletException, RESTException
	{
		try {
			final IFMESecurityManager secman = ConnectionManager.getServer(request, this).getSecurityManager();
			// The manager's result is returned as is, with no existence check first.
			return secman.getApplicationResource(ident.component[0], ident.component[1]);
		}
		catch (FMEServerException xc) {
			if (xc.getExceptionType() == AUTHORIZATION)
				throw new RESTException(EAuth, xc);
			throw new ServletException(xc);
		}
	}

	@Override
	protected IFMEApplicationResource putObject(HttpServletRequest request, Pather ident, IFMEApplicationResource pojo) throws ServletException, RESTException
	{
		try {
			final IFMESecurityManager secman = ConnectionManager.getServer(request, this).getSecurityManager();
			// No existence check before updating, unlike addObject's duplicate check.
			secman.updateApplicationResource(pojo);
			return pojo;
		}
		catch (FMEServerException xc) {
			if (xc.getExceptionType() == AUTHORIZATION)
				throw new RESTException(EAuth, xc);
			throw new ServletException(xc);
		}
	}

}
