/*
 * Servlet filter that passes a request down the chain only when ServletHelper permits the
 * ADMIN_SECURITY section for it, and otherwise answers 403 Forbidden without calling the chain.
 * The helper is built from the servlet context in init, so init must run before doFilter.
 */
package COM.elrolix.fmeserver.webui;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test incoming web pages that access to security guard is permitted.
 *
 */
public class SecurityGuardFilter implements Filter {
    private ServletHelper helper_;

    public void init(FilterConfig filterConfig) throws ServletException {
        helper_ = new ServletHelper(filterConfig.getServletContext());
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // The casts assume HTTP traffic; a non-HTTP request or response would throw
        // ClassCastException here.
        if (!helper_.isSectionPermitted((HttpServletRequest) servletRequest, "ADMIN_SECURITY"))
            ((HttpServletResponse) servletResponse).sendError(HttpServletResponse.SC_FORBIDDEN);
        else
            filterChain.doFilter(servletRequest, servletResponse);
    }

    public void destroy() {

    }
}
