package COM.elrolix.web;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * A multipart request read in full: its form fields become request parameters and its file parts
 * are kept as file items (large ones on disk).
 */
public class FileHttpRequest extends ArtificialHttpRequest
{
	private final List<FileItem> files = new ArrayList<FileItem>();

	public FileHttpRequest(HttpServletRequest request) throws FileUploadException
	{
		super(request);
		final String encoding = request.getCharacterEncoding() == null ? "UTF-8" : request.getCharacterEncoding();
		final ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		upload.setHeaderEncoding(encoding);
		for (FileItem item : upload.parseRequest(request)) {
			if (item.isFormField()) {
				try {
					add(item.getFieldName(), item.getString(encoding));
				} catch (java.io.UnsupportedEncodingException e) {
					throw new FileUploadException(e.getMessage(), e);
				}
			} else {
				files.add(item);
			}
		}
	}

	public static boolean isMultipartContent(HttpServletRequest request)
	{
		return ServletFileUpload.isMultipartContent(request);
	}

	/** The file parts, in the order they were sent. */
	public Collection<FileItem> getFiles()
	{
		return files;
	}
}
