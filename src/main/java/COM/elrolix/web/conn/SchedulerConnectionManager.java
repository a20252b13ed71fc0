/*
 * Serves the scheduler's port the same way as its parent: createSingleton stores one instance
 * under this class's name in the servlet context, apart from the core manager, and getSchedMan
 * hands back the schedule manager of the request session's connection to that port.
 */
package COM.elrolix.web.conn;

import java.util.Locale;

import javax.servlet.GenericServlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import COM.elrolix.fmeserver.api.schedule.IFMEScheduleManager;

/**
 * Hands out client API sessions to the scheduler's port, one per HTTP session, made with the
 * logged-in user's credential.
 */
public class SchedulerConnectionManager extends ConnectionManager
{
	protected SchedulerConnectionManager(String host, int port, long ctto, long chto, String clientId, Locale locale,
			String failoverServerNames, String resourcePaths)
	{
		super(host, port, ctto, chto, clientId, locale, failoverServerNames, resourcePaths);
	}

	public static SchedulerConnectionManager createSingleton(ServletContext sc, String host, int port, long ctto, long chto,
			String clientId, Locale locale, String failoverServerNames, String resourcePaths)
	{
		// Replaces any scheduler manager already in the context; the core manager and other ports
		// keep their own slots.
		return register(sc, new SchedulerConnectionManager(host, port, ctto, chto, clientId, locale, failoverServerNames, resourcePaths));
	}

	public static IFMEScheduleManager getSchedMan(HttpServletRequest request, GenericServlet servlet) throws ConnectionException
	{
		// Throws IllegalStateException when createSingleton was not called for this context, and
		// AuthenticationFailureException when the session has neither a connection nor a logged-in
		// user.
		return acquireInstance(servlet.getServletContext(), SchedulerConnectionManager.class).connection(request).getServer().getScheduleManager();
	}
}
