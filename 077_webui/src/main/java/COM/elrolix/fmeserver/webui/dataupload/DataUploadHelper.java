package COM.elrolix.fmeserver.webui.dataupload;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.webui.ApplicationProperties;
import COM.elrolix.fmeserver.webui.ServletHelper;
import COM.elrolix.fmeserver.webui.Util;
import COM.elrolix.utility.ds.PathObj;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.client.AbstractHTTPRequestFacade;
import COM.elrolix.web.client.DefaultHTTPRequestFacade;
import COM.elrolix.web.client.HTTPClientFacade;
import COM.elrolix.web.client.HTTPResponseFacade;
import COM.elrolix.web.conn.ConnectionException;
import COM.elrolix.web.util.RequestInfo;
import COM.elrolix.webservices.security.FMEServerUser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;

/**
 * Manages data-upload service interactions.
 */
public class DataUploadHelper extends ServletHelper
{
    /**
     * Field initializers run after super(ctx) returns, so getServletContext() is called only once
     * the superclass has been constructed.
     */
    private final ApplicationProperties props_ = ApplicationProperties.getInstance(getServletContext());

    private final String datauploadname_;

    public DataUploadHelper(ServletContext ctx)
        throws IllegalArgumentException
    {
        super(ctx);

        datauploadname_ = ctx.getInitParameter("upload-service-name");
        // A blank or whitespace-only name fails construction here, rather than later when a
        // service URI is built with it.
        if (datauploadname_ == null || datauploadname_.trim().length() == 0)
            throw new IllegalArgumentException("Data-upload service name initialization parameter missing");
    }

    public URI createDataUploadServiceURI(HttpServletRequest request, PathObj path)
        throws FMEServerException, ConnectionException
    {
        return createServiceURI(request, datauploadname_, Pather.of(path.toString()));
    }

	/**
	 * Creates an asynchronous hauler, using the request.
	 *
	 * @param request Current request.
	 * @return Newly-created hauler.
	 */
	public AsyncMultipartRelay createUploadHauler(
			HttpServletRequest request)
	{
		final AsyncMultipartRelay hauler = new AsyncMultipartRelay(
				request, Util.UTF8,
				// honor server side CTE settings - for data upload only.
				props_.getCTES().contains(ApplicationProperties.ChunkedTransferEncodingScenario.upload));

		// The count 4 equals the number of name/value pairs passed after it. Keep the two in step
		// if a pair is added or removed.
		hauler.calcMetrics(
				4,
				// field name (pair with value below),
				"opt_responseformat", "xml",
				"opt_fullpath", Boolean.toString(false),
				"opt_extractarchive", Boolean.toString(false),
				// pathlevel
				"opt_pathlevel", Integer.toString(Integer.MAX_VALUE));

		// response format XML, and ... it's not negotiable.
		hauler.set("opt_responseformat", "xml");

		// paths are sent relative, not full.
		hauler.set("opt_fullpath", Boolean.toString(false));

		// we require unarchived paths.
		hauler.set("opt_extractarchive", "false");

		// set the path levels. everything must come back.
		hauler.set("opt_pathlevel", Integer.toString(Integer.MAX_VALUE));

		// Optionally pass on the namespace, if the request has one.
		String sNamespace = request.getParameter("opt_namespace");
		// An empty namespace is still forwarded here, unlike resolvePaths, which drops it.
		if (sNamespace != null)
			hauler.set("opt_namespace", sNamespace);

		return hauler;
	}

    /**
     * HTTPClientFacade/RequestFacade creation, with sensible defaults.
     * @param client The client to make the request object from.
     * @param uri The URI of the new request.
     * @param requestInfo The URI query-string.
     * @param method The request method.
     * @param user The user whose credentials are attached, if not null.
     * @return The request object associated with the client.
     * @throws UnsupportedEncodingException
     */
    public static DefaultHTTPRequestFacade createRequestWithCredentials(
        HTTPClientFacade client,
        URI uri, RequestInfo requestInfo, AbstractHTTPRequestFacade.RequestMethod method,
        FMEServerUser user)
        throws UnsupportedEncodingException
    {
        final DefaultHTTPRequestFacade creq = client.createRequest(uri, requestInfo, method);
        // Without a user, no credentials are set on the request by this method.
        if (user != null)
            creq.setAuthentication(user.getCredential());
        return creq;
    }

	/***
	 * Resolves all paths in the model.
	 * Normally, after the path finding reads, the paths are data-uploaded and this call,
	 * then, will resolve all paths on the client.
	 *
	 * @param pathmodel - the model holding all the contents.
	 * @param client - HTTP client to use.
	 * @param uriDataUpload - URI of the data upload
	 * @param user - owning user.
	 * @param sNamespace
	 * @throws IOException
	 * @throws DocumentException
	 */
	public void resolvePaths(
	        PathResolutionModel pathmodel,
	        HTTPClientFacade client, URI uriDataUpload,
	        final FMEServerUser user, String sNamespace)
	    throws IOException, DocumentException
	{
	    final RequestInfo crqparams = new RequestInfo();
	    // Resolution asks for full paths, whereas the upload hauler sends opt_fullpath=false.
	    crqparams.addParam("opt_fullpath", Boolean.toString(true));
	    crqparams.addParam("opt_responseformat", "xml");
	    crqparams.addParam("opt_extractarchive", "false");

	    final PathTreeRange pathrange = pathmodel.getRange();

	    // Reset the level to the range required.
	    //
	    crqparams.removeParameters("opt_pathlevel");
	    // The depth is relative to the leading path, because createRangedURI already appends that
	    // path to the URI. For example, with a/b/c and a/d the leading path is a and the depth is
	    // 3 - 1 = 2.
	    crqparams.addParam("opt_pathlevel", Integer.toString(pathrange.getRelativeDepth()));

	    // A null or empty namespace is left out entirely.
	    if (sNamespace!=null && !sNamespace.isEmpty())
	        crqparams.addParam("opt_namespace", sNamespace);


	    final DefaultHTTPRequestFacade creq = createRequestWithCredentials(
	            client, createRangedURI(uriDataUpload, pathrange), crqparams,
	            AbstractHTTPRequestFacade.RequestMethod.POST,
	            user);

	    HTTPResponseFacade cres = null ;
	    // finish runs whether parsing or resolving succeeds or throws. The null check covers
	    // execute throwing before any response exists.
	    try {
	        cres = client.execute(creq);

	        final FileUploadResponse fures = FileUploadResponse.createInstance(cres);
	        pathmodel.resolve(fures);
	    } finally {
	        if (cres != null)
	            cres.finish();
	    }
	}

	private URI createRangedURI(URI uri, PathTreeRange pathrange) {
		try {
			// Scheme, authority and query are kept, the leading path is appended to the path, and
			// any fragment is dropped.
			return new URI(
	                uri.getScheme(), uri.getAuthority(),
	                Pather.of(uri.getPath()).plus(pathrange.getLeadingPath()).toString(),
	                uri.getQuery(), null);
		} catch (URISyntaxException e) {
			// Wrapping keeps URISyntaxException out of resolvePaths' throws clause.
			throw new IllegalArgumentException(e);
		}
	}
}
