/*
 * Relays requests through Apache HttpClient with settings kept as an attribute of the servlet
 * context. A caller gets a client through createInstance, getStatelessContextInstance or
 * getSessionInstance, builds a request with createRequest and passes it to execute, which wraps
 * the response. Pool sizes and the SSL factory are read once, when the first request of the
 * context builds the pool. The timeout is read when a client builds its HttpClient. Session
 * clients keep one cookie store; the others start each request with an empty one.
 */
package COM.elrolix.web.client;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

import COM.elrolix.web.util.RequestInfo;

/**
 * Relays requests to other services over Apache HttpClient. All clients of a servlet context
 * share one connection pool set up by {@link #setDefaults}; a client made for an HTTP session
 * keeps that session's cookies.
 */
public class HTTPClientFacade
{
	/**
	 * The attribute names carry the class name so they stay apart from other attributes of the
	 * context and session.
	 */
	private static final String kDefaultsAttr = HTTPClientFacade.class.getName() + ".defaults";
	private static final String kStatelessAttr = HTTPClientFacade.class.getName() + ".stateless";
	private static final String kSessionAttr = HTTPClientFacade.class.getName();

	/** Settings shared by the clients of one servlet context. */
	private static final class Defaults
	{
		int maxPerRoute = 2;
		int maxTotal = 20;
		/**
		 * HttpClient reads a timeout of 0 as no limit.
		 */
		int timeout = 0;
		boolean chunkedPost = false;
		SSLConnectionSocketFactory ssl = SSLConnectionSocketFactory.getSocketFactory();
		PoolingHttpClientConnectionManager pool;

		/**
		 * Built on first use from the fields as they are then, so changing maxPerRoute, maxTotal
		 * or ssl afterwards does not change an existing pool.
		 */
		synchronized PoolingHttpClientConnectionManager pool()
		{
			if (pool == null) {
				pool = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
					.register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", ssl).build());
				pool.setDefaultMaxPerRoute(maxPerRoute);
				pool.setMaxTotal(maxTotal);
			}
			return pool;
		}
	}

	private final Defaults defaults_;
	private final CookieStore cookies_;
	private boolean redirectPOST_ = false;
	private CloseableHttpClient client_;

	private HTTPClientFacade(Defaults defaults, CookieStore cookies)
	{
		defaults_ = defaults;
		cookies_ = cookies;
	}

	/**
	 * Static synchronized, so two threads cannot store two different Defaults objects for one
	 * context.
	 */
	private static synchronized Defaults defaults(ServletContext sc)
	{
		Defaults d = (Defaults) sc.getAttribute(kDefaultsAttr);
		if (d == null) {
			d = new Defaults();
			sc.setAttribute(kDefaultsAttr, d);
		}
		return d;
	}

	public static void setDefaults(ServletContext sc, int maxConnPerRoute, int totalMaxPoolConn, long connTimeout, boolean bChunkedPost)
	{
		final Defaults d = defaults(sc);
		d.maxPerRoute = maxConnPerRoute;
		d.maxTotal = totalMaxPoolConn;
		// Narrowed to int for RequestConfig, which takes milliseconds.
		d.timeout = (int) connTimeout;
		d.chunkedPost = bChunkedPost;
	}

	public static void setDefaultSSLSocketFactory(ServletContext sc, SSLConnectionSocketFactory factory)
	{
		defaults(sc).ssl = factory;
	}

	/** A new client without cookies. */
	public static HTTPClientFacade createInstance(ServletContext sc)
	{
		// Each instance builds its own HttpClient, but it uses the context's shared pool.
		return new HTTPClientFacade(defaults(sc), null);
	}

	/** The context's one client without cookies. */
	public static synchronized HTTPClientFacade getStatelessContextInstance(ServletContext sc)
	{
		// The check and the store run under one class-wide lock, so the context keeps a single
		// stateless client.
		HTTPClientFacade client = (HTTPClientFacade) sc.getAttribute(kStatelessAttr);
		if (client == null) {
			client = createInstance(sc);
			sc.setAttribute(kStatelessAttr, client);
		}
		return client;
	}

	/** The client of the request's HTTP session, keeping its cookies across requests. */
	public static HTTPClientFacade getSessionInstance(HttpServletRequest request)
	{
		// getSession creates a session when the request has none.
		final HttpSession session = request.getSession();
		// This is the same lock the static synchronized methods use, so a session gets only one
		// client even under concurrent requests.
		synchronized (HTTPClientFacade.class) {
			HTTPClientFacade client = (HTTPClientFacade) session.getAttribute(kSessionAttr);
			if (client == null) {
				client = new HTTPClientFacade(defaults(session.getServletContext()), new BasicCookieStore());
				session.setAttribute(kSessionAttr, client);
			}
			return client;
		}
	}

	/** Whether a redirect of a POST is followed (with the same method). */
	public synchronized void setRedirectPOST(boolean bRedirect)
	{
		redirectPOST_ = bRedirect;
		// Dropping the built client makes the next execute build one with the new redirect
		// strategy.
		client_ = null;
	}

	public DefaultHTTPRequestFacade createRequest(URI uri, RequestInfo reqinfo, AbstractHTTPRequestFacade.RequestMethod method)
		throws UnsupportedEncodingException
	{
		// The chunked setting is read for each request, so setDefaults affects later requests too.
		return new DefaultHTTPRequestFacade(uri, reqinfo, method, defaults_.chunkedPost);
	}

	private synchronized CloseableHttpClient client()
	{
		if (client_ == null) {
			final RequestConfig config = RequestConfig.custom().setConnectTimeout(defaults_.timeout)
				.setConnectionRequestTimeout(defaults_.timeout).build();
			// A shared manager is not shut down when this client is closed, which keeps the
			// context pool usable for the other clients.
			client_ = HttpClients.custom().setConnectionManager(defaults_.pool()).setConnectionManagerShared(true)
				.setDefaultRequestConfig(config)
				.setRedirectStrategy(redirectPOST_ ? LaxRedirectStrategy.INSTANCE : DefaultRedirectStrategy.INSTANCE).build();
		}
		return client_;
	}

	public HTTPResponseFacade execute(AbstractHTTPRequestFacade request) throws IOException
	{
		final HttpClientContext context = HttpClientContext.create();
		// A client without its own store gets a fresh one per call, so cookies from one response
		// are not sent on the next request.
		context.setCookieStore(cookies_ != null ? cookies_ : new BasicCookieStore());
		return new HTTPResponseFacade(client().execute(request.getRequest(), context));
	}
}
