/*
 * Maps server-app URLs to request attributes and forwards to a page. GET paths name an app,
 * optionally preceded by a gallery and optionally followed by a Run segment, and are forwarded to
 * /index.jsp. POST paths are forwarded from their streaming segment onward. Both methods set
 * serverApp to true, and any path that does not match these shapes goes to 404.jsp.
 */
package COM.elrolix.fmeserver.webui.servlet;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class ServerAppServlet extends HttpServlet{
	

	private static final long serialVersionUID = 1L;
	/**
	 * Compared case-insensitively, so /app/run also matches.
	 */
	private String runFragment = "Run";
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			
			request.setAttribute("serverApp", true);
			
			String path = request.getPathInfo();
			// Splitting "/gal/app/Run" gives ["", "gal", "app", "Run"]: the leading slash yields
			// an empty first element and trailing empty strings are dropped, so "/app/" has length
			// 2 like "/app".
			String[] pathFragments = path.split("/");
			
			if(pathFragments.length == 3 && pathFragments[2].equalsIgnoreCase(runFragment))
			{
				request.setAttribute("serverAppName", pathFragments[1]);
			}
			else if(pathFragments.length == 4 && pathFragments[3].equalsIgnoreCase(runFragment))
			{
				request.setAttribute("serverAppName", pathFragments[2]);
				request.setAttribute("serverAppGalleryName", pathFragments[1]);
			}
			else if(pathFragments.length == 3)
			{
				// A three-part path not ending in Run is read as gallery then app, while
				// "/gal/Run" was already taken above as an app named gal.
				request.setAttribute("serverAppName", pathFragments[2]);
				request.setAttribute("serverAppGalleryName", pathFragments[1]);
			}
			else if(pathFragments.length == 2)
			{
				request.setAttribute("serverAppName", pathFragments[1]);
			}
			else
			{
				request.getRequestDispatcher("/WEB-INF/jsp/404.jsp").forward(request, response);
				return;
			}
			
		} catch (Exception e) {
			// A null path info fails at split and ends up here, as does a failed 404 forward.
			throw new ServletException(e);
		}
		
		request.getRequestDispatcher("/index.jsp").forward(request, response);

	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String streamingUrlFragment = "streaming";
		try
		{
			request.setAttribute("serverApp", true);
		
			String path = request.getPathInfo();
			String[] pathFragments = path.split("/");
			int pathIndex;
			
			// Six parts fit "/app/streaming/a/b/c" with streaming at index 2; seven allow a
			// gallery before the app, which moves streaming to index 3.
			if(pathFragments.length == 6)
				pathIndex = 2;
			else if(pathFragments.length == 7)
				pathIndex = 3;
			else
			{
				request.getRequestDispatcher("/WEB-INF/jsp/404.jsp").forward(request, response);
				return;
			}
			
			if(StringUtils.isNotEmpty(pathFragments[pathIndex]) && pathFragments[pathIndex].equalsIgnoreCase(streamingUrlFragment))
			{
				// Keeps everything from the streaming segment on, so the example above forwards to
				// /streaming/a/b/c.
				String[] newFragments = Arrays.copyOfRange(pathFragments, pathIndex, pathFragments.length);
				request.getRequestDispatcher("/" + StringUtils.join(newFragments, "/")).forward(request, response);
			}
			else
				request.getRequestDispatcher("/WEB-INF/jsp/404.jsp").forward(request, response);
		}
		catch(Exception e)
		{
			// A forward cannot follow a committed response, so in that case the error is rethrown
			// instead of showing the 404 page.
			if(response.isCommitted())
				throw new ServletException(e);
			request.getRequestDispatcher("/WEB-INF/jsp/404.jsp").forward(request, response);
		}

		
	}
	
}
