// Stand-in for the CORS filter in front of the web services and the web UI's CORS path, which is
// not in the repo: it applies the configuration CORSUpdaterREST saves and answers that servlet's
// refresh request (header X-IPC-Imperative) in the <cors><status/><message/></cors> form it parses.
package COM.elrolix.stubs.webservices;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.ebaysf.web.cors.CORSConfig;
import org.ebaysf.web.cors.DataSourceException;
import org.ebaysf.web.cors.IDataSource;
import org.ebaysf.web.cors.IMutablePropertySource;
import org.ebaysf.web.cors.ProviderException;
import org.ebaysf.web.cors.ProviderFactory;

/**
 * Reads the configuration from the provider named by the init parameters datasource-provider and
 * datasource-provider-properties (those of CORSUpdaterREST) at start and on each refresh request.
 */
public class CORSFilter implements Filter
{
	private IDataSource<IMutablePropertySource> provider_;
	private volatile CORSConfig config_;

	@Override
	public void init(FilterConfig fc) throws ServletException
	{
		try {
			provider_ = new ProviderFactory(fc.getServletContext()).createProvider(
				fc.getInitParameter("datasource-provider"), fc.getInitParameter("datasource-provider-properties"));
			config_ = load();
		} catch (ProviderException | DataSourceException e) {
			throw new ServletException(e);
		}
	}

	private CORSConfig load() throws DataSourceException
	{
		final IMutablePropertySource source = provider_.acquire();
		try {
			return source.retrieveConfiguration();
		} finally {
			provider_.retire(source);
		}
	}

	@Override
	public void doFilter(ServletRequest sreq, ServletResponse sresp, FilterChain chain) throws IOException, ServletException
	{
		final HttpServletRequest request = (HttpServletRequest) sreq;
		final HttpServletResponse response = (HttpServletResponse) sresp;
		final String sImperative = request.getHeader("X-IPC-Imperative");
		if (sImperative != null && sImperative.startsWith("refresh")) {
			final Element root = DocumentHelper.createElement("cors");
			try {
				config_ = load();
				root.addElement("status").setText("true");
			} catch (DataSourceException e) {
				root.addElement("status").setText("false");
				root.addElement("message").setText(String.valueOf(e.getMessage()));
			}
			response.setContentType("application/xml;charset=UTF-8");
			response.getWriter().write(root.asXML());
			return;
		}
		final CORSConfig config = config_;
		final String sOrigin = request.getHeader("Origin");
		if (sOrigin != null && (config.isAnyOriginAllowed() || config.getAllowedOrigins().contains(sOrigin))) {
			response.setHeader("Access-Control-Allow-Origin", sOrigin);
			if (config.isSupportsCredentials())
				response.setHeader("Access-Control-Allow-Credentials", "true");
			if (!config.getExposedHeaders().isEmpty())
				response.setHeader("Access-Control-Expose-Headers", String.join(",", config.getExposedHeaders()));
			if ("OPTIONS".equals(request.getMethod()) && request.getHeader("Access-Control-Request-Method") != null) {
				response.setHeader("Access-Control-Allow-Methods", String.join(",", config.getAllowedHttpMethods()));
				response.setHeader("Access-Control-Allow-Headers", String.join(",", config.getAllowedHttpHeaders()));
				response.setHeader("Access-Control-Max-Age", Long.toString(config.getPreflightMaxAge()));
				return;
			}
		}
		chain.doFilter(request, response);
	}

	@Override
	public void destroy()
	{
	}
}
