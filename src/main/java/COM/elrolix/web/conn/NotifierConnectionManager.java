/*
 * Serves the notifier's port the same way as its parent: createSingleton stores one instance under
 * this class's name in the servlet context, apart from the core manager, and getNotMan hands back
 * the notification manager of the request session's connection to that port.
 */
package COM.elrolix.web.conn;

import java.util.Locale;

import javax.servlet.GenericServlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;

/**
 * Hands out client API sessions to the notifier's port, one per HTTP session, made with the
 * logged-in user's credential.
 */
public class NotifierConnectionManager extends ConnectionManager
{
	protected NotifierConnectionManager(String host, int port, long ctto, long chto, String clientId, Locale locale,
			String failoverServerNames, String resourcePaths)
	{
		super(host, port, ctto, chto, clientId, locale, failoverServerNames, resourcePaths);
	}

	public static NotifierConnectionManager createSingleton(ServletContext sc, String host, int port, long ctto, long chto,
			String clientId, Locale locale, String failoverServerNames, String resourcePaths)
	{
		// Replaces any notifier manager already in the context; the core manager and other ports
		// keep their own slots.
		return register(sc, new NotifierConnectionManager(host, port, ctto, chto, clientId, locale, failoverServerNames, resourcePaths));
	}

	public static IFMENotificationManager getNotMan(HttpServletRequest request, GenericServlet servlet) throws ConnectionException
	{
		// Throws IllegalStateException when createSingleton was not called for this context, and
		// AuthenticationFailureException when the session has neither a connection nor a logged-in
		// user.
		return acquireInstance(servlet.getServletContext(), NotifierConnectionManager.class).connection(request).getServer().getNotificationManager();
	}
}
