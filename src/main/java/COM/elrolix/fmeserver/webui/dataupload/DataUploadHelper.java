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
import COM.elrolix.webservices.security.Credential;
import COM.elrolix.webservices.security.FMEServerUser;
import COM.elrolix.webservices.security.TokenCredential;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;

public class DataUploadHelper extends ServletHelper {

	private final ApplicationProperties props_;
	private final String datauploadname_;

	/**
	 * @param ctx The servlet context which contains relevant initialization
	 *                parameters
	 *
	 * @throws IllegalArgumentException if data-upload service name is either null or empty
	 */
	public DataUploadHelper(ServletContext ctx) throws IllegalArgumentException {
		super(ctx);
		props_ = ApplicationProperties.getInstance(getServletContext());
		datauploadname_ = ctx.getInitParameter("upload-service-name");
		// A whitespace-only name is rejected as well.
		if(datauploadname_ == null || datauploadname_.trim().length() == 0) {
			throw new IllegalArgumentException("Data-upload service name initialization parameter missing");
		}
	}

	/**
	 * Creates the URI that maps to the data-upload service with the given request object
	 * @param request The original servlet request
	 * @param path The path within the data-upload service
	 *
	 * @return A new URI object
	 *
	 * @throws FMEServerException if the service URI couldn't be created
	 * @throws ConnectionException if the server couldn't be reached
	 */
	public URI createDataUploadServiceURI(HttpServletRequest request, final PathObj path) throws FMEServerException, ConnectionException {
		return createServiceURI(request, datauploadname_, Pather.of(path.toString()));
	}

	/**
	 * Creates an async hauler that's populated with the default request parameters
	 * for the web service client to send for FME Server to address
	 *
	 * @param request The original servlet request
	 * @return An instantiated hauler
	 */
	public AsyncMultipartRelay createUploadHauler(HttpServletRequest request) {
			// Chunked transfer is used only when the properties list the upload scenario.
			AsyncMultipartRelay hauler = new AsyncMultipartRelay(request, Util.UTF8, props_.getCTES().contains(ApplicationProperties.ChunkedTransferEncodingScenario.upload));
			// Longest key is 18 characters ("opt_responseformat", "opt_extractarchive"). Longest
			// value is 10 characters ("2147483647"). opt_fullpath is counted but not set here, so
			// a bound of 4 also covers a caller adding it. This must run before submit when not
			// chunked.
			hauler.calcMetrics(
				4, // upper bound of parameters to be added
				"opt_responseformat", "xml",
				"opt_fullpath", Boolean.toString(false),
				"opt_extractarchive", Boolean.toString(false),
				"opt_pathlevel", Integer.toString(Integer.MAX_VALUE));
			// set is used so a later set or include by the caller replaces these values rather
			// than duplicating them.
			hauler.set("opt_responseformat", "xml");
			hauler.set("opt_extractarchive", "false");
			hauler.set("opt_pathlevel", Integer.toString(Integer.MAX_VALUE));
			return hauler;
	}

	/**
	 * Factory method for creating a request and adding credentials to appropriate channel
	 * @param client The client facade to use for creating the request
	 * @param uri The resource we're visiting
	 * @param requestInfo The parameters to pass in
	 * @param method The request method
	 * @param user The credential container object
	 * @return The request with credentials attached
	 * @throws UnsupportedEncodingException
	 */
	public static DefaultHTTPRequestFacade createRequestWithCredentials(final HTTPClientFacade client, final URI uri, final RequestInfo requestInfo, final AbstractHTTPRequestFacade.RequestMethod method,
			final FMEServerUser user) throws UnsupportedEncodingException {
		// The token is added to the caller's requestInfo, changing it, and the credential is also
		// attached to the request itself.
		if (user != null) {
			final Credential credential = user.getCredential();
			if (credential instanceof TokenCredential) {
				requestInfo.addParam("token", ((TokenCredential)credential).token());
			}

		}
		final DefaultHTTPRequestFacade creq = client.createRequest(uri, requestInfo, method);
		if (user != null) {
			creq.setAuthentication(user.getCredential());
		}
		return creq;
	}

	/**
	 * Tracks down an array of one synthetic path tree, fixes it to include already uploaded elements,
	 * and interpret back from that.
	 *
	 * @param pathmodel The path tree
	 * @param client Existing client facade
	 * @param uriDataUpload The data-upload service URI
	 * @param user The user whose credentials are used
	 *
	 * @throws IOException
	 * @throws DocumentException
	 */
	public void resolvePaths(final PathResolutionModel pathmodel, final HTTPClientFacade client, final URI uriDataUpload, final FMEServerUser user)
		throws IOException, DocumentException {

		// Step 1: Based on our sense of range, create a new request to track down more details on a range of the file's components
		// and reinterpret newly established paths with the same set of objects
		final RequestInfo crqparams = new RequestInfo();
		// Unlike the hauler defaults, full paths are requested here.
		crqparams.addParam("opt_fullpath", Boolean.toString(true));
		crqparams.addParam("opt_responseformat", "xml");
		crqparams.addParam("opt_extractarchive", "false");

		final PathTreeRange pathrange = pathmodel.getRange();
		crqparams.removeParameters("opt_pathlevel");
		// Depth is limited to the range's relative depth.
		crqparams.addParam("opt_pathlevel", Integer.toString( pathrange.getRelativeDepth()));
		final DefaultHTTPRequestFacade creq = createRequestWithCredentials(client, createRangedURI(uriDataUpload, pathrange), crqparams, AbstractHTTPRequestFacade.RequestMethod.POST, user);

		// Step 2: Execute request to learn FME Server's defined paths and resolve them against our own model
		HTTPResponseFacade cres = null;
		try {
			cres = client.execute(creq);
			pathmodel.resolve(FileUploadResponse.createInstance(cres));
		} finally {
			// The response is finished even when parsing or resolve throws.
			if (cres != null) {
				cres.finish();
			}
		}
	}

	/**
	 * Creates a <code>URI</code> with a zonated range into its current path by retrieving
	 * current scheme, authority, path, and query from its source arguments and building
	 * it with specified range parameters.
	 *
	 * @param uri Currently established path
	 * @param pathrange The range whose leading path is appended
	 * @return the wrapper
	 */
	private URI createRangedURI(URI uri, final PathTreeRange pathrange) {
		try {
			// Scheme, authority and query are kept, the fragment is dropped, and the range's
			// leading path is appended to the path.
			return new URI(uri.getScheme(), uri.getAuthority(),
					Pather.of(uri.getPath()).plus(pathrange.getLeadingPath()).toString(),
					uri.getQuery(),
					null);
		} catch (URISyntaxException e) {
			// Shouldn't happen if arguments are prepared correctly, protective wrapper
			throw new IllegalArgumentException(e);
		}
	}
}
