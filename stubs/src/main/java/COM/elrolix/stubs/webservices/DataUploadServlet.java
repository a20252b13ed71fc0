// Stand-in for the data upload web service, which is not in the repo: the web UI sends HEAD,
// POST (multipart), GET and DELETE to /fmedataupload/<repository>/<workspace>[/<path>].
package COM.elrolix.stubs.webservices;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.sharedresource.FMEFileType;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Keeps each user's uploads for a workspace in the FME_SHAREDRESOURCE_TEMP shared resource,
 * under upload/user/repository/workspace, and answers with the XML listing that the web UI reads:
 * statusInfo/status, and files with the base path and a file, folder or archive element (name
 * relative to the base, engine path, size) per entry, opt_pathlevel levels deep.
 */
public class DataUploadServlet extends ServiceStub
{
	private static final String kResource = "FME_SHAREDRESOURCE_TEMP";

	@Override
	protected void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try (IFMEServerSession session = connectResources(request)) {
			session.getSharedResourceManager().getSharedResource(kResource);
		} catch (Exception e) {
			response.setStatus(statusOf(e));
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		if (!ServletFileUpload.isMultipartContent(request)) {
			doGet(request, response);
			return;
		}
		final Map<String, String> params = new HashMap<String, String>();
		final Map<String, File> files = new HashMap<String, File>();
		try (IFMEServerSession session = connectResources(request)) {
			// the options come after the files, so the files are kept until the body is read
			for (FileItemIterator it = new ServletFileUpload().getItemIterator(request); it.hasNext(); ) {
				final FileItemStream item = it.next();
				try (InputStream in = item.openStream()) {
					if (item.isFormField()) {
						params.put(item.getFieldName(), Streams.asString(in, "UTF-8"));
					} else if (item.getName() != null && !item.getName().isEmpty()) {
						final File f = Files.createTempFile("upload", null).toFile();
						Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
						files.put(new File(item.getName()).getName(), f);
					}
				}
			}
			final IFMESharedResource sr = session.getSharedResourceManager().getSharedResource(kResource);
			final String sSub = sub(request);
			final String sDir = dir(session, request) + sSub;
			for (Map.Entry<String, File> ent : files.entrySet())
				if (Boolean.parseBoolean(params.get("opt_extractarchive")) && ent.getKey().toLowerCase().endsWith(".zip"))
					extract(sr, ent.getValue(), sDir);
				else
					put(sr, ent.getValue(), sDir + ent.getKey());
			writeListing(response, sr, sDir, sSub, params.get("opt_pathlevel"));
		} catch (Exception e) {
			writeError(response, e);
		} finally {
			for (File f : files.values())
				f.delete();
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try (IFMEServerSession session = connectResources(request)) {
			final String sSub = sub(request);
			writeListing(response, session.getSharedResourceManager().getSharedResource(kResource),
				dir(session, request) + sSub, sSub, request.getParameter("opt_pathlevel"));
		} catch (Exception e) {
			writeError(response, e);
		}
	}

	@Override
	protected void doDelete(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		try (IFMEServerSession session = connectResources(request)) {
			final IFMESharedResource sr = session.getSharedResourceManager().getSharedResource(kResource);
			if (!sr.delete(sr.createPath(dir(session, request) + sub(request)), true))
				throw new IllegalArgumentException("Nothing to delete at " + request.getPathInfo());
			final Element root = DocumentHelper.createElement("serviceResponse");
			root.addElement("statusInfo").addElement("status").setText("success");
			writeXML(response, root);
		} catch (Exception e) {
			writeError(response, e);
		}
	}

	/** A session as the caller to the shared resource process, at the port the core names. */
	private IFMEServerSession connectResources(HttpServletRequest request) throws FMEServerException
	{
		try (IFMEServerSession core = connect(request)) {
			final Matcher m = Pattern.compile("SHAREDRESOURCE_REQUEST:(\\d+)").matcher(core.getProperty("SESSION_PROP_PORTS"));
			return connect(request, m.find() ? Integer.parseInt(m.group(1)) : port_);
		}
	}

	/** upload/user/repository/workspace/ in the shared resource. */
	private static String dir(IFMEServerSession session, HttpServletRequest request)
	{
		final String[] path = pathInfo(request);
		if (path.length < 2)
			throw new IllegalArgumentException("Expected /repository/workspace, got " + request.getPathInfo());
		return "/upload/" + session.getIdentity().getUserName() + '/' + path[0] + '/' + path[1] + '/';
	}

	/** The path below repository/workspace, with a trailing '/' unless empty. */
	private static String sub(HttpServletRequest request)
	{
		final String[] path = pathInfo(request);
		final StringBuilder sb = new StringBuilder();
		for (int i = 2; i < path.length; i++) {
			if (path[i].equals(".."))
				throw new IllegalArgumentException(request.getPathInfo());
			sb.append(path[i]).append('/');
		}
		return sb.toString();
	}

	private static void put(IFMESharedResource sr, File f, String sPath) throws Exception
	{
		final String sDir = sPath.substring(0, sPath.lastIndexOf('/') + 1);
		if (!sr.exists(sr.createPath(sDir)))
			sr.make(sr.createPath(sDir));
		sr.upload(f, sr.createPath(sPath));
	}

	private static void extract(IFMESharedResource sr, File zip, String sDir) throws Exception
	{
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			for (ZipEntry ent; (ent = in.getNextEntry()) != null; ) {
				if (ent.isDirectory() || ent.getName().contains(".."))
					continue;
				final File f = Files.createTempFile("upload", null).toFile();
				try {
					Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
					put(sr, f, sDir + ent.getName().replace('\\', '/'));
				} finally {
					f.delete();
				}
			}
		}
	}

	private static void writeListing(HttpServletResponse response, IFMESharedResource sr, String sDir, String sBase, String sLevels) throws Exception
	{
		final Element root = DocumentHelper.createElement("serviceResponse");
		root.addElement("statusInfo").addElement("status").setText("success");
		final Element files = root.addElement("files");
		files.addElement("path").setText(sBase);
		if (sr.exists(sr.createPath(sDir)))
			list(sr, sDir, "", sLevels == null ? 1 : Integer.parseInt(sLevels), files);
		writeXML(response, root);
	}

	private static void list(IFMESharedResource sr, String sDir, String sPrefix, int nLevels, Element files) throws Exception
	{
		final List<IFMEFileInfo> infos = new ArrayList<IFMEFileInfo>(sr.list(sr.createPath(sDir)));
		for (IFMEFileInfo info : infos) {
			final String sName = info.getPath().getName();
			final boolean bDir = info.getFileType() == FMEFileType.DIR;
			final Element e = files.addElement(bDir ? "folder" : sName.toLowerCase().endsWith(".zip") ? "archive" : "file");
			e.addElement("name").setText(sPrefix + sName);
			e.addElement("path").setText("$(" + kResource + ")" + sDir + sName);
			e.addElement("size").setText(Long.toString(info.getSize()));
			if (bDir && nLevels > 1)
				list(sr, sDir + sName + '/', sPrefix + sName + '/', nLevels - 1, files);
		}
	}

	private static void writeXML(HttpServletResponse response, Element root) throws IOException
	{
		response.setContentType("application/xml;charset=UTF-8");
		response.getWriter().write(root.asXML());
	}
}
