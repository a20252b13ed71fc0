/*
 * Echoes posted text back as a file download: the bodyContent form parameter becomes the response
 * body, and the first path segment becomes the attachment filename.
 */
package COM.elrolix.fmeserver.webui.servlet;

import COM.elrolix.utility.ds.Pather;
import COM.elrolix.webservices.security.FMEServerUser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class DownloaderServlet extends HttpServlet{
	protected FMEServerUser user;
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	  // Index 1 is taken because a string starting with '/' splits into an empty first element.
	  try {
	    // Extract parameters
	    String filename = Pather.of(request.getPathInfo()).toString().split("/")[1];

	    // The text is encoded with the request's character encoding and then streamed out
	    // unchanged.
	    InputStream body = IOUtils.toInputStream(request.getParameter("bodyContent"), request.getCharacterEncoding());
	    OutputStream respBody = response.getOutputStream();

	    // Set some heavy-handed MIME type
	    response.setContentType("application/octet-stream;");
	    // quoteFilename quotes the name so that a quote or backslash inside it cannot end the
	    // header value early.
	    response.setHeader("Content-Disposition", "attachment;filename=" + quoteFilename(filename));

	    // Send file to the client
	    try {
	      IOUtils.copy(body, respBody);
	    }
	    finally {
	      // Only the body stream is closed here; the response stream is left to the container.
	      IOUtils.closeQuietly(body);
	    }
	  }
	  // If illegal argument was passed, the request was bad
	  catch (IllegalArgumentException iae) {
	    response.sendError(400);
	  }
	  // File is not found
	  catch (FileNotFoundException fnfe) {
	    response.sendError(404);
	  }
	}
	
	/**
	 * Drops control characters such as CR and LF, and backslash-escapes quotes and backslashes, so
	 * a"b\c becomes "a\"b\\c" with the outer quotes added.
	 */
	private static String quoteFilename(String filename) {
	  StringBuilder sb = new StringBuilder("\"");
	  for (int i = 0; i < filename.length(); i++) {
	    char c = filename.charAt(i);
	    if (Character.isISOControl(c)) {
	      continue;
	    }
	    if (c == '"' || c == '\\') {
	      sb.append('\\');
	    }
	    sb.append(c);
	  }
	  return sb.append('"').toString();
	}
	
	
}
