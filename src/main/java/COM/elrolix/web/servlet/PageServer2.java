package COM.elrolix.web.servlet;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import COM.elrolix.utility.ds.Pather;

/**
 * Serves pages by name: a GET for the page "jobs" (the first component of the path info, or
 * else the last of the servlet path) runs the public method fetchJobs(request, response); a
 * request without a name runs fetchHome. Names without a method are answered with 404.
 */
public abstract class PageServer2 extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		final Pather info = Pather.of(req.getPathInfo());
		final String name = info.count > 0 ? info.component[0] : Pather.of(req.getServletPath()).leaf();
		final String sMethod = name == null || name.isEmpty() ? "fetchHome"
			: "fetch" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		final Method m;
		try {
			m = getClass().getMethod(sMethod, HttpServletRequest.class, HttpServletResponse.class);
		} catch (NoSuchMethodException e) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		try {
			m.invoke(this, req, resp);
		} catch (IllegalAccessException e) {
			throw new ServletException(e);
		} catch (InvocationTargetException e) {
			final Throwable cause = e.getCause();
			if (cause instanceof IOException)
				throw (IOException) cause;
			if (cause instanceof ServletException)
				throw (ServletException) cause;
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			throw new ServletException(cause);
		}
	}
}
