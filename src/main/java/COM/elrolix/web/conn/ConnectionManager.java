/*
 * Gives each HTTP session its own client API session to one server port, made with the logged-in
 * user's credential the first time it is asked for. The manager itself is stored in the servlet
 * context under its runtime class name, so the core manager and each subclass have separate slots,
 * and each connection is stored in the HTTP session under the same name. A weak set of made
 * connections lets the manager disconnect all of them at shutdown. freeze and migrate carry
 * connections across a session replacement: freeze before the old session goes, migrate into the
 * new one.
 */
package COM.elrolix.web.conn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.servlet.GenericServlet;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import COM.elrolix.fmeserver.api.FMEServer;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMERepositoryManager;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.webservices.security.Credential;
import COM.elrolix.webservices.security.FMEServerUser;
import COM.elrolix.webservices.security.TokenCredential;

/**
 * Hands out client API sessions to one server port, one per HTTP session. The instance for the
 * core is kept in the servlet context; subclasses serve the other ports the same way.
 */
public class ConnectionManager
{
	/**
	 * Request attribute that holds the map of connections freeze took out of the session; isFrozen
	 * only checks that it is present.
	 */
	private static final String kFrozenAttr = ConnectionManager.class.getName() + ".frozen";

	private final String host_;
	private final int port_;
	/**
	 * Filled only by the constructor; each init and token login gets its own copy, so nothing the
	 * client API does to its map reaches back here.
	 */
	private final Map<String, String> directives_ = new HashMap<String, String>();
	/**
	 * Held weakly, so a connection collected after leaving its session drops out by itself.
	 * Iteration needs the set's own lock, as destroySeverSessions takes it.
	 */
	private final Set<DefaultConnectionInstance> live_ =
		Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<DefaultConnectionInstance, Boolean>()));

	/**
	 * Only non-null arguments become directives; failover names must also be non-blank and are
	 * stored trimmed, so " a,b " becomes "a,b".
	 */
	protected ConnectionManager(String host, int port, long ctto, long chto, String clientId, Locale locale,
			String failoverServerNames, String resourcePaths)
	{
		host_ = host;
		port_ = port;
		if (clientId != null)
			directives_.put("CLIENT_ID", clientId);
		if (locale != null)
			directives_.put("CLIENT_LOCALE", locale.toString());
		if (failoverServerNames != null && failoverServerNames.trim().length() > 0)
			directives_.put("FAILOVER_SERVER_NAME", failoverServerNames.trim());
		if (resourcePaths != null)
			directives_.put("RESOURCE_PATHS", resourcePaths);
	}

	public static ConnectionManager createInstance(ServletContext sc, String host, int port, long ctto, long chto,
			String clientId, Locale locale, String resourcePaths)
	{
		// Passes null failover names, so no FAILOVER_SERVER_NAME directive is set.
		return createInstance(sc, host, port, ctto, chto, clientId, locale, null, resourcePaths);
	}

	public static ConnectionManager createInstance(ServletContext sc, String host, int port, long ctto, long chto,
			String clientId, Locale locale, String failoverServerNames, String resourcePaths)
	{
		return register(sc, new ConnectionManager(host, port, ctto, chto, clientId, locale, failoverServerNames, resourcePaths));
	}

	protected static <T extends ConnectionManager> T register(ServletContext sc, T conman)
	{
		// Replaces any manager of the same class already in the context; the key is the runtime
		// class, so acquireInstance(sc) finds only an instance of ConnectionManager itself, not of
		// a subclass.
		sc.setAttribute(conman.getClass().getName(), conman);
		return conman;
	}

	/**
	 * @throws IllegalStateException if no instance was created for the context.
	 */
	public static ConnectionManager acquireInstance(ServletContext sc)
	{
		return acquireInstance(sc, ConnectionManager.class);
	}

	protected static <T extends ConnectionManager> T acquireInstance(ServletContext sc, Class<T> type)
	{
		// Looks up by the exact class name that register used.
		final Object o = sc.getAttribute(type.getName());
		if (o == null)
			throw new IllegalStateException(type.getSimpleName() + " not initialized");
		return type.cast(o);
	}

	/**
	 * Connects with the credential and keeps the connection in the HTTP session, in place of any
	 * earlier one.
	 */
	public DefaultConnectionInstance acquireConnection(HttpSession sess, Credential credential) throws ConnectionException
	{
		// A fresh client API session on every call; the caller gets it only once init succeeds.
		final IFMEServerSession server = FMEServer.createServerSession();
		try {
			server.init(connectionInfo(server, credential), new HashMap<String, String>(directives_));
		} catch (FMEServerException e) {
			// Failures are mapped by kind, so a refused credential reaches the caller as
			// AuthenticationFailureException.
			throw translate(e);
		}
		final DefaultConnectionInstance conn = new DefaultConnectionInstance(server);
		// Tracked before it is stored in the session, so context-wide shutdown still reaches it.
		live_.add(conn);
		// Replacing an earlier connection unbinds it, and an unfrozen one disconnects in
		// valueUnbound.
		sess.setAttribute(getClass().getName(), conn);
		return conn;
	}

	private IFMEServerConnectionInfo connectionInfo(IFMEServerSession server, Credential credential)
	{
		// A token login also gets its own copy of the directives; any other credential logs in by
		// user name and password.
		if (credential instanceof TokenCredential)
			return server.createServerConnectionInfo(host_, port_, ((TokenCredential) credential).token(), new HashMap<String, String>(directives_));
		return server.createServerConnectionInfo(host_, port_, credential.getUserName(), credential.getPassword());
	}

	/** Maps a server failure to the matching connection exception. */
	public static ConnectionException translate(FMEServerException e)
	{
		switch (e.getExceptionType()) {
		case AUTHENTICATION:
			return new AuthenticationFailureException(e);
		case AUTHORIZATION:
			return new AuthorizationFailureException(e);
		default:
			return new ConnectionException(e);
		}
	}

	/**
	 * The connection of the request's HTTP session; made with the logged-in user's credential
	 * where the session has none yet.
	 */
	protected DefaultConnectionInstance connection(HttpServletRequest request) throws ConnectionException
	{
		final HttpSession sess = request.getSession();
		// Same key acquireConnection stores under, so each manager class finds only its own port's
		// connection.
		final Object o = sess.getAttribute(getClass().getName());
		if (o instanceof DefaultConnectionInstance)
			return (DefaultConnectionInstance) o;
		final FMEServerUser user = FMEServerUser.getCurrentUser(sess);
		// A session with no user, or a user without a credential, cannot make a connection.
		if (user == null || user.getCredential() == null)
			throw new AuthenticationFailureException("No authenticated user in the session");
		return acquireConnection(sess, user.getCredential());
	}

	public static IFMEServerSession getServer(HttpServletRequest request, GenericServlet servlet) throws ConnectionException
	{
		return getServer(request, servlet.getServletContext());
	}

	public static IFMEServerSession getServer(HttpServletRequest request, ServletContext sc) throws ConnectionException
	{
		// Uses the core manager; fails with IllegalStateException if createInstance was not called
		// for this context.
		return acquireInstance(sc).connection(request).getServer();
	}

	public static IFMERepositoryManager getRepoMan(HttpServletRequest request, GenericServlet servlet) throws ConnectionException
	{
		return getServer(request, servlet).getRepositoryManager();
	}

	public static IFMERepositoryManager getRepoMan(HttpServletRequest request, ServletContext sc) throws ConnectionException
	{
		return getServer(request, sc).getRepositoryManager();
	}

	/** Drops the session's connections of every manager; each disconnects as it leaves. */
	public void destroySeverSessions(HttpSession sess)
	{
		// Works on a copy of the names because removing attributes while enumerating them is not
		// allowed. Removal unbinds each connection, so every manager's connection in the session
		// disconnects unless frozen.
		for (String name : Collections.list(sess.getAttributeNames()))
			if (sess.getAttribute(name) instanceof DefaultConnectionInstance)
				sess.removeAttribute(name);
	}

	/** Disconnects every connection this manager made. */
	public void destroySeverSessions(ServletContext sc)
	{
		final List<DefaultConnectionInstance> conns;
		// Copies and clears under the lock, then disconnects outside it, so slow disconnects do
		// not block requests adding new connections.
		synchronized (live_) {
			conns = new ArrayList<DefaultConnectionInstance>(live_);
			live_.clear();
		}
		for (DefaultConnectionInstance conn : conns)
			conn.disconnect();
	}

	/**
	 * Takes the connections out of the request's HTTP session into the request, still connected,
	 * so that the session can be replaced.
	 */
	public static void freeze(HttpServletRequest req)
	{
		// Does not create a session; with none there is nothing to freeze and isFrozen stays
		// false.
		final HttpSession sess = req.getSession(false);
		if (sess == null)
			return;
		final Map<String, DefaultConnectionInstance> frozen = new HashMap<String, DefaultConnectionInstance>();
		for (String name : Collections.list(sess.getAttributeNames())) {
			final Object o = sess.getAttribute(name);
			if (o instanceof DefaultConnectionInstance) {
				((DefaultConnectionInstance) o).setFrozen(true);
				frozen.put(name, (DefaultConnectionInstance) o);
				sess.removeAttribute(name);
			}
		}
		// Set even when the map is empty, so after freeze isFrozen is true for any request that
		// had a session.
		req.setAttribute(kFrozenAttr, frozen);
	}

	public static boolean isFrozen(HttpServletRequest req)
	{
		return req.getAttribute(kFrozenAttr) != null;
	}

	/** Puts the connections that {@link #freeze} took into the given HTTP session. */
	@SuppressWarnings("unchecked")
	public static void migrate(HttpServletRequest req, HttpSession session)
	{
		// Removed before use, so a second migrate finds nothing and does nothing.
		final Map<String, DefaultConnectionInstance> frozen = (Map<String, DefaultConnectionInstance>) req.getAttribute(kFrozenAttr);
		req.removeAttribute(kFrozenAttr);
		if (frozen == null)
			return;
		for (Map.Entry<String, DefaultConnectionInstance> ent : frozen.entrySet()) {
			session.setAttribute(ent.getKey(), ent.getValue());
			// Unfrozen only after it is bound again; from then on leaving the new session
			// disconnects it.
			ent.getValue().setFrozen(false);
		}
	}
}
