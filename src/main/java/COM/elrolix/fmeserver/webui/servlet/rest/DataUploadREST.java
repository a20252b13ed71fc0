/*
 * Relays data-upload operations from the web UI to a separate upload service and turns its replies
 * into JSON file listings. Every entry point first asks the helper for the service URL and answers
 * 401 on authentication or authorization failures. Uploads stream the multipart body through a
 * relay, listings send a GET and deletions a DELETE, all with the session user's credentials.
 * Replies are parsed into file beans and serialized. During serialization handleType adds delete
 * and thumbnail attributes, reading the servlet request that writeFileResponse stored under the
 * current thread id, so serialization must run on that thread between registration and removal.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.fmeserver.webui.IMessages;
import COM.elrolix.fmeserver.webui.ApplicationProperties;
import COM.elrolix.fmeserver.webui.dataupload.AsyncMultipartRelay;
import COM.elrolix.fmeserver.webui.dataupload.DataUploadHelper;
import COM.elrolix.fmeserver.webui.dataupload.FileUploadResponse;
import COM.elrolix.fmeserver.webui.dataupload.tree.DefaultArchiveNode;
import COM.elrolix.fmeserver.webui.dataupload.tree.DefaultFileNode;
import COM.elrolix.fmeserver.webui.dataupload.tree.DefaultFolderNode;
import COM.elrolix.fmeserver.webui.dataupload.tree.FileNodeFactory;
import COM.elrolix.fmeserver.webui.dataupload.tree.GenericFileNode;
import COM.elrolix.fmeserver.webui.dataupload.tree.IContainerNode;
import COM.elrolix.fmeserver.webui.dataupload.tree.IFileNode;
import COM.elrolix.fmeserver.webui.dataupload.tree.NodeFaultException;
import COM.elrolix.utility.ds.CharDelimitedMap;
import COM.elrolix.utility.ds.PathObj;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.utility.logging.LogHandler;
import COM.elrolix.web.client.AbstractHTTPRequestFacade;
import COM.elrolix.web.client.DefaultHTTPRequestFacade;
import COM.elrolix.web.client.HTTPClientFacade;
import COM.elrolix.web.client.HTTPResponseFacade;
import COM.elrolix.web.client.HTTPStatusException;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.marshaling.writer.SerializeException;
import COM.elrolix.web.servlet.HttpRESTModel;
import COM.elrolix.web.servlet.RESTException;
import COM.elrolix.web.util.RequestInfo;
import COM.elrolix.webservices.security.FMEServerUser;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileUploadException;
import org.dom4j.DocumentException;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

public class DataUploadREST extends HttpRESTModel {
	public static final String ReqAttr_DataUploadService =
			IFMEService.class.getName()+"@DataUpload";

	/**
	 * JSON attribute names that handleType adds to each serialized file node; the delete pair is
	 * added to every node, the thumbnail only when a path is registered for the node's type.
	 */
	public static final String kAttrThumbnailURL = "thumbnail_url";
	public static final String kAttrDeleteType = "delete_type";
	public static final String kAttrDeleteURL = "delete_url";

	/**
	 * Web-app paths of thumbnail images, keyed by file type. The map is filled once in init from
	 * the "thumbnails" init parameter and afterwards only read.
	 */
	private final Map<GenericFileNode.FileType,CharSequence> thumbnails =
			new Hashtable<GenericFileNode.FileType, CharSequence>();

	// map the thread doing the response conversion to the servlet request
	// so we can add the delete_url when converting the response
	private final Map<Long,HttpServletRequest> mapThread2Request =
			new Hashtable<Long, HttpServletRequest>();

	private final Object LOCK = new Object();
	private DataUploadHelper helper_;

	@Override
	public void init() throws ServletException {
		super.init();

		helper_ = new DataUploadHelper(getServletContext());
		// Without the init parameter the map stays empty, and no node ever gets a thumbnail_url.
		final String sThumbNails = getInitParameter("thumbnails");
		if (sThumbNails != null)
			buildThumbnailMap(sThumbNails);

		Logger.getLogger(DataUploadREST.class.getName()).info(
				thumbnails.isEmpty() ?
						"No thumbnails have been registered" :
						MessageFormat.format("The following thumbnails have been registered: {0}",
									thumbnails));
	}

	private void buildThumbnailMap(String sThumbNails) {
		// Each entry is checked on its own, so a bad entry is logged and skipped while the others
		// still register. Example: a key that names no FileType constant makes valueOf throw
		// IllegalArgumentException, and only that entry is dropped.
		for (Map.Entry<CharSequence, CharSequence> ent : CharDelimitedMap.of(sThumbNails))
			try {
				final GenericFileNode.FileType type = GenericFileNode.FileType.valueOf(ent.getKey().toString());
				// getResource returns null when nothing exists at that context path, so unknown
				// paths are warned about and not registered.
				if (null == getServletContext().getResource(ent.getValue().toString()))
					Logger.getLogger(DataUploadREST.class.getName()).warning(MessageFormat.format(
									"Path for thumbnail ''{0}'' not found, ignored: {1}",
								ent.getKey(), ent.getValue()));
				else
					thumbnails.put(type, ent.getValue());

			} catch (IllegalArgumentException e) {
				Logger.getLogger(DataUploadREST.class.getName()).warning(MessageFormat.format(
								"Illegal file type ''{0}'', ignored",
							ent.getKey()));
			} catch (NullPointerException e) {
				// Reached when an entry has no value, because ent.getValue().toString() is then
				// called on null.
				Logger.getLogger(DataUploadREST.class.getName()).warning(MessageFormat.format(
								"Path missing for file type ''{0}'', ignored",
							ent.getKey()));
			} catch (MalformedURLException e) {
				// ServletContext.getResource throws this when the path is not in a form it
				// accepts.
				Logger.getLogger(DataUploadREST.class.getName()).warning(MessageFormat.format(
								"Malformed URL for thumbnail ''{0}'', ignored: {1}",
							ent.getKey(), ent.getValue()));
			}
	}

	/**
	 * Makes the serializer emit name and path for every file node and children for container
	 * nodes, so folders and archives nest their contents; the three concrete node classes are
	 * passed to touchClasses.
	 */
	protected SerializationProps applySerializationProps(SerializationProps
	                                                     props) {
		props.tagProps(GenericFileNode.class, new String[] { "name", "path" });
		props.tagClass(IFileNode.class);
		props.tagProps(IContainerNode.class, new String[] { "children" });
		props.touchClasses(new Class[] { DefaultFolderNode.class,
				DefaultFileNode.class, DefaultArchiveNode.class });
		return props;
	}

	/**
	 * These three methods key the map by the current thread id, so each request thread sees only
	 * the request it registered itself.
	 */
	private synchronized void unregisterRequest() {
		mapThread2Request.remove(Thread.currentThread().getId());
	}

	private synchronized void registerRequest(HttpServletRequest req) {
		mapThread2Request.put(Thread.currentThread().getId(), req);
	}

	private synchronized HttpServletRequest recoverRequest() {
		return mapThread2Request.get(Thread.currentThread().getId());
	}

	private void writeFileResponse(FileUploadResponse furesp,
	                               HttpServletRequest request,
	                               HttpServletResponse response) throws IOException,
			SerializeException,
			FileNodeFactory.CreateException,
			NodeFaultException {
		writeFileResponse(furesp, null, request, response);
	}

	/**
	 * The request is registered before serialization so that handleType, which gets no request
	 * argument, can still find it. The finally clause removes it even when bean creation or
	 * serialization throws, so a pooled thread never sees an old request. A null filter writes
	 * every node; otherwise only nodes whose name the iterator yields are kept, and an empty
	 * iterator leaves an empty list. Example: the filter yields "a.shp" and the beans are a.shp
	 * and b.shp, so only a.shp is written.
	 */
	private void writeFileResponse(FileUploadResponse furesp,
	                               Iterator<String> itNameFilter,
	                               HttpServletRequest request,
	                               HttpServletResponse response) throws IOException,
			SerializeException,
			FileNodeFactory.CreateException,
			NodeFaultException {
		registerRequest(request);
		try {
		final Collection<GenericFileNode> vf = furesp.createFileBeans();
		if (itNameFilter != null) {
			final Set<String> setNames = new HashSet<String>();
			while (itNameFilter.hasNext())
				setNames.add(itNameFilter.next());

			for (final Iterator<GenericFileNode> i = vf.iterator();
			     i.hasNext();)
				if (!setNames.contains(i.next().getName()))
					i.remove();
		}
		response.getWriter().append(serialize(vf).toString());
		} finally {
		unregisterRequest();
		}
	}

	/**
	 * Handles an upload. The path info is read as a relative path, the service URL is built from
	 * it, and the multipart body is relayed there with the session user's auth. The service's
	 * reply is then written back, limited to the files sent in this upload.
	 */
	protected void doFileUploadRequest(HttpServletRequest request,
	        HttpServletResponse response) throws ServletException,
    IOException,
    JSONException,
    SerializeException {
		ApplicationProperties.getInstance(getServletContext());

		PathObj path = PathObj.of(request.getPathInfo(),
										PathObj.Type.relative);

		URL urlDataUpload;
		try {
			urlDataUpload = helper_.createDataUploadServiceURI(
										request, path).toURL();
		} catch (FMEServerException e) {
			switch (e.getExceptionType()) {
				case AUTHENTICATION:
				case AUTHORIZATION:
					// Authentication and authorization failures become 401 with the exception
					// message; every other type becomes a ServletException.
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
					return;
				default:
					throw new ServletException(e);
			}
		}
		// A null URL ends in a plain 404 with no body.
		if (urlDataUpload != null) {
			AsyncMultipartRelay hauler;

			hauler = helper_.createUploadHauler(request);
			final FMEServerUser u = FMEServerUser
					.getCurrentUser(request.getSession());
			// With no logged-in user the relay is submitted without user auth.
			if (u != null)
				hauler.setUserAuth(u);

			try {
				hauler.submit(urlDataUpload);
				// The request is replaced by the relay's new request before finish. This
				// replacement is what writeFileResponse registers, so each delete_url is built
				// from its URI.
				request = hauler.getNewRequest();
				hauler.finish();
				final FileUploadResponse furesp = FileUploadResponse
						.createInstance(hauler.getResponse());
				writeFileResponse(furesp, hauler.fileNameIterator(), request,
						response);
			} catch (FileUploadException e) {
				throw new ServletException(e);
			} catch (URISyntaxException e) {
				throw new ServletException(e);
			} catch (FileUploadResponse.InvalidContentEx e) {
				Logger.getLogger(DataUploadREST.class.getName()).log(
										Level.SEVERE,
										"Invalid content in response from upload service",
										LogHandler
												.params(IMessages.InvalidFileUpResp, new Object[0]));
				throw new ServletException(e);
			} catch (FileUploadResponse.ExpectedStatusInfoEx e) {
				Logger.getLogger(DataUploadREST.class.getName()).log(
						Level.SEVERE,
										"Expected status information from upload service",
										LogHandler
												.params(IMessages.ExpectedFileUpStatus, new Object[0]));
				throw new ServletException(e);
			} catch (DocumentException e) {
				throw new ServletException(e);
			} catch (HTTPStatusException e) {
				// An HTTP error status from the upload service is passed on to the client as the
				// response status instead of raising a servlet exception.
				response.sendError(e.getCode());
			} catch (FileNodeFactory.CreateException e) {
				throw new ServletException(e);
			} catch (NodeFaultException e) {
				throw new ServletException(e);
			}
		} else
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
	}

	/**
	 * @param out
	 *            Not used
	 */
	protected void doGet(HttpServletRequest request,
	        HttpServletResponse response,
	        JSONWriter out,
	        Pather path) throws ServletException,
    IOException,
    SerializeException,
    JSONException,
    RESTException {
		// Lists the files at the given path by sending a GET to the upload service and writing the
		// whole parsed reply, with no name filter.
		ApplicationProperties.getInstance(getServletContext());
		final URL urlDataUpload;
		try {
			urlDataUpload = helper_.createDataUploadServiceURI(
								request, PathObj.of(path.toRelativeString()))
								.toURL();
		} catch (FMEServerException e) {
			switch (e.getExceptionType()) {
				case AUTHENTICATION:
				case AUTHORIZATION:
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
					return;
				default:
					throw new ServletException(e);
			}
		}

		final RequestInfo upsvcreq = new RequestInfo();
		final HTTPClientFacade client = HTTPClientFacade
				.getSessionInstance(request);

		// The service is asked for XML because FileUploadResponse parses the reply as a dom4j
		// document, which is why DocumentException can arise.
		upsvcreq.addParam("opt_responseformat", "xml");

		// opt_pathlevel is forwarded only when the client sends it; otherwise the service's own
		// default applies.
		final String sPathLevel = request.getParameter("opt_pathlevel");
		if (sPathLevel != null)
			upsvcreq.addParam("opt_pathlevel", sPathLevel);

		final URI uriDataUpload;
		try {
			uriDataUpload = urlDataUpload.toURI();
		} catch (URISyntaxException e) {
			throw new ServletException(e);
		}

		// The HTTP client is the one held for this session, and the request carries the current
		// session user's credentials.
		final DefaultHTTPRequestFacade creq = DataUploadHelper
				.createRequestWithCredentials(
						client,
						uriDataUpload,
						upsvcreq,
						AbstractHTTPRequestFacade.RequestMethod.GET,
						FMEServerUser.getCurrentUser(request.getSession()));
		try {
			final HTTPResponseFacade cresp = client.execute(creq);
			writeFileResponse(FileUploadResponse.createInstance(cresp),
					request, response);
		} catch (FileUploadResponse.InvalidContentEx e) {
			Logger.getLogger(DataUploadREST.class.getName()).log(
					Level.SEVERE,
					"Invalid content in response from upload service",
					LogHandler
							.params(IMessages.InvalidFileUpResp, new Object[0]));
			throw new ServletException(e);
		} catch (FileUploadResponse.ExpectedStatusInfoEx e) {
			Logger.getLogger(DataUploadREST.class.getName()).log(
					Level.SEVERE,
					"Expected status information from upload service",
					LogHandler
							.params(IMessages.ExpectedFileUpStatus, new Object[0]));
			throw new ServletException(e);
		} catch (DocumentException e) {
			throw new ServletException(e);
		} catch (HTTPStatusException e) {
			response.sendError(e.getCode());
		} catch (FileNodeFactory.CreateException e) {
			throw new ServletException(e);
		} catch (NodeFaultException e) {
			throw new ServletException(e);
		}
	}

	/**
	 * @param out
	 *            Not used
	 */
	protected void doDelete(HttpServletRequest request,
            HttpServletResponse response,
            JSONWriter out,
            Pather path) throws ServletException,
    IOException,
    SerializeException,
    JSONException,
    RESTException {
		// Deletes the file or folder at the given path through the upload service; on success
		// nothing is written to the response body.
		ApplicationProperties.getInstance(getServletContext());
		final URL urlDataUpload;
		try {
			urlDataUpload = helper_.createDataUploadServiceURI(
							request, PathObj.of(path.toRelativeString()))
						.toURL();
		} catch (FMEServerException e) {
			switch (e.getExceptionType()) {
				case AUTHENTICATION:
				case AUTHORIZATION:
					response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
					return;
				default:
					throw new ServletException(e);
			}
		}

		final RequestInfo upsvcreq = new RequestInfo();
		final HTTPClientFacade client = HTTPClientFacade
				.getSessionInstance(request);

		upsvcreq.addParam("opt_responseformat", "xml");

		final URI uriDataUpload;
		try {
			uriDataUpload = urlDataUpload.toURI();
		} catch (URISyntaxException e) {
			throw new ServletException(e);
		}

		final DefaultHTTPRequestFacade creq = DataUploadHelper
				.createRequestWithCredentials(
						client,
						uriDataUpload,
						upsvcreq,
						AbstractHTTPRequestFacade.RequestMethod.DELETE,
						FMEServerUser.getCurrentUser(request.getSession()));
		try {
			final HTTPResponseFacade cresp = client.execute(creq);
			// The parsed result is discarded. The call is kept so that invalid content or missing
			// status information in the reply raises an error instead of passing silently.
			FileUploadResponse.createInstance(cresp);
		} catch (FileUploadResponse.InvalidContentEx e) {
			Logger.getLogger(DataUploadREST.class.getName()).log(
					Level.SEVERE,
					"Invalid content in response from upload service",
					LogHandler
							.params(IMessages.InvalidFileUpResp, new Object[0]));
			throw new ServletException(e);
		} catch (FileUploadResponse.ExpectedStatusInfoEx e) {
			Logger.getLogger(DataUploadREST.class.getName()).log(
					Level.SEVERE,
					"Expected status information from upload service",
					LogHandler
							.params(IMessages.ExpectedFileUpStatus, new Object[0]));
			throw new ServletException(e);
		} catch (DocumentException e) {
			throw new ServletException(e);
		} catch (HTTPStatusException e) {
			response.sendError(e.getCode());
		}
	}

	/**
	 * Called for each object during serialization. For file nodes it adds delete_type DELETE and a
	 * delete_url made of this request's URI plus the node path via Pather.plus. It adds a
	 * thumbnail_url (context path plus registered path) when the node's type has one. A plain file
	 * uses its own type, an archive counts as ZipFile, and a folder has no type, so it never gets
	 * a thumbnail. Example: an archive node gets a thumbnail only if a ZipFile entry was
	 * registered in init.
	 */
	@Override
	public Object handleType(Object original, Object ret) throws JSONException,
    SerializeException {
		if (original instanceof GenericFileNode) {
			// This is the request that writeFileResponse registered on this same thread.
			final HttpServletRequest request = recoverRequest();
			final JSONObject jsobj = (JSONObject) ret;

			GenericFileNode.FileType type = null;
			if (original instanceof DefaultFileNode) {
				final DefaultFileNode f = (DefaultFileNode) original;
				type = f.getType();
			} else if (original instanceof DefaultArchiveNode)
				type = GenericFileNode.FileType.ZipFile;

			if (original instanceof GenericFileNode) {
				final GenericFileNode f = (GenericFileNode) original;
				jsobj.put(kAttrDeleteType, AbstractHTTPRequestFacade.RequestMethod.DELETE);
				jsobj.put(kAttrDeleteURL,
						Pather.of(request.getRequestURI()).plus(f.getPath()));
			}
			if (type != null && thumbnails.containsKey(type))
				jsobj.put(kAttrThumbnailURL, Pather.of(request.getContextPath())
						.plus(thumbnails.get(type).toString()));
		}
		return super.handleType(original, ret);
	}
}
