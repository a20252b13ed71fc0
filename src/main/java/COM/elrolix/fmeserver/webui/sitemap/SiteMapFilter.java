/*
 * Servlet filter that stores a breadcrumb tracker for each request in a request attribute, then
 * passes the request on. init must run first, because it caches the servlet context, the site map
 * and the attribute name that doFilter uses.
 */
package COM.elrolix.fmeserver.webui.sitemap;

import java.io.IOException;
import java.util.NoSuchElementException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class SiteMapFilter implements Filter
{
   private static final String kKeyBTAttrName =
      "breadcrumb-trail-attribute-name";
   private SiteMap sitemap_;
   private ServletContext ctx_;
   private String attrname_;
   public void init(FilterConfig config) throws ServletException
   {
      ctx_ = config.getServletContext();
      sitemap_ = SiteMap.getInstance(ctx_);
      attrname_ = config.getInitParameter(kKeyBTAttrName);
   }

   public void doFilter(ServletRequest request, ServletResponse response,
         FilterChain chain) throws IOException, ServletException
   {
      try
      {
         // The tracker is built only when init obtained a site map. A NoSuchElementException while
         // creating it is swallowed, so the request still reaches the chain either way.
         if (sitemap_ != null)
            request.setAttribute(attrname_,
                                 BreadcrumbTracker.createInstance(ctx_, (HttpServletRequest)request));
      }
      catch (NoSuchElementException e) { }
      chain.doFilter(request, response);
   }

   public void destroy() { }
}
