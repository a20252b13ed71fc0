/*
 * Maps app URLs to request attributes and forwards them. A GET checks the app name and optional
 * gallery name taken from the path, stores them as request attributes with a serverApp flag, and
 * forwards to the index page. A POST forwards a streaming sub-path to its own URL. Paths of any
 * other shape get the not-found page.
 */
package COM.elrolix.fmeserver.webui.servlet;

import COM.elrolix.web.paths.PathPattern;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class ServerAppServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;
  private String runFragment = "Run";

  /**
  * @see HttpServlet#doGet(HttpServletRequest, HttpServletResponse)
  */
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
	try {
		request.setAttribute("serverApp", true);
		String path = request.getPathInfo();
		// The leading slash gives an empty first fragment and split drops trailing empties, so
		// "/gallery/myapp/run" yields ["", "gallery", "myapp", "run"] (length 4) and "/myapp/"
		// yields length 2.
		String[] pathFragments = path.split("/");
		
		// A three-fragment path ending in run is always read as an app plus run, never as a
		// gallery holding an app named run.
		if (pathFragments.length == 3 && pathFragments[2].equalsIgnoreCase(runFragment)) {
			setSecureAttribute(request, "serverAppName", pathFragments[1]);
		} else if (pathFragments.length == 4 && pathFragments[3].equalsIgnoreCase(runFragment)) {
			setSecureAttribute(request, "serverAppName", pathFragments[2]);
			setSecureAttribute(request, "serverAppGalleryName", pathFragments[1]);
		} else if (pathFragments.length == 3) {
			setSecureAttribute(request, "serverAppName", pathFragments[2]);
			setSecureAttribute(request, "serverAppGalleryName", pathFragments[1]);
		} else if (pathFragments.length == 2) {
			setSecureAttribute(request, "serverAppName", pathFragments[1]);
		} else {
			request.getRequestDispatcher("/WEB-INF/jsp/404.jsp").forward(request, response);
			return;
		}
	} catch (MalformedURLException e) {	
		// A name rejected by the check lands here. serverAppName becomes a single space character,
		// no gallery attribute is set, and the index page is still shown.
		request.setAttribute("serverAppName", ' ');
	} catch (Exception e) {
		throw new ServletException(e);
	} 
	request.getRequestDispatcher("/index.jsp").forward(request, response);	
		
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	String streamingUrlFragment = "streaming";
	
    try {
	request.setAttribute("serverApp", true);
	String path = request.getPathInfo();
	String[] pathFragments = path.split("/");
	
	int pathIndex;
	// For "/myapp/streaming/a/b/c" the six fragments put streaming at index 2, and a gallery
	// prefix adds one fragment and moves it to index 3. The request is then forwarded to
	// "/streaming/a/b/c".
	if (pathFragments.length == 6) {
		pathIndex = 2;
	} else if (pathFragments.length == 7) {
		pathIndex = 3;
	} else {
		request.getRequestDispatcher("/WEB-INF/jsp/404.jsp").forward(request, response);
		return;
	}
	
	// forwarding to the streaming URL built from the remaining path fragments
	if (StringUtils.isNotEmpty(pathFragments[pathIndex]) && pathFragments[pathIndex].equalsIgnoreCase(streamingUrlFragment)) {
			String[] newFragments = Arrays.copyOfRange(pathFragments, pathIndex, pathFragments.length);
			
			request.getRequestDispatcher("/" + StringUtils.join(newFragments, "/")).forward(request, response);
	} else {
		request.getRequestDispatcher("/WEB-INF/jsp/404.jsp").forward(request, response);
	}
	
   } 
   // any failure before the response is committed shows the not-found page
   catch (Exception e) {
	   if (response.isCommitted()) {
		   throw new ServletException(e);
	   }
	   request.getRequestDispatcher("/WEB-INF/jsp/404.jsp").forward(request, response);
   } 	
		
  }
  
  /**
   * The check runs before setAttribute, so a value it rejects is never stored on the request.
   */
  private void setSecureAttribute(HttpServletRequest request, String attributeName, String value) throws Exception {
	  PathPattern.ensureSafeAppName(value);
	  request.setAttribute(attributeName, value);
  }

}
