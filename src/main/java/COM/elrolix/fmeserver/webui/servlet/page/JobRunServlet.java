/*
 * Shows the run-workspace page for a job path after a permission check. GET needs the
 * ACCESS_REPOSITORIES section permission and POST needs CREATE_REPOSITORIES, and a request without
 * the permission gets 403. POST also re-encodes all its form parameters into a query-string
 * attribute. Both methods then go through handleRequest, which builds a /run/form/ URL from three
 * components of the request URI and forwards to run-workspace.jsp.
 */
package COM.elrolix.fmeserver.webui.servlet.page;

import COM.elrolix.fmeserver.webui.ServletHelper;
import COM.elrolix.utility.ds.Pather;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JobRunServlet extends HttpServlet
{
    private static final Charset UTF8 = Charset.forName( "UTF-8" );

    private ServletHelper helper_;

    @Override
    public void init() throws ServletException {
        // init runs before any request is served, so helper_ is set before doGet or doPost use it.
        helper_ = new ServletHelper( getServletContext() );
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Require the user to have a section permission to view this page
        if ( helper_.isSectionPermitted( req, "ACCESS_REPOSITORIES" ) ) {
            handleRequest( req, resp );
        }
        else {
            resp.sendError( HttpServletResponse.SC_FORBIDDEN );
        }
    }
        
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Require the user to have a section permission to view this page
        if ( helper_.isSectionPermitted( req, "CREATE_REPOSITORIES" ) ) {
            // The string starts with '?' and each pair ends with '&', so no parameters give "?"
            // and one parameter gives "?a=1&".
            String encodedParameters = new String("?");
            
            Enumeration paramNames = req.getParameterNames();
            while (paramNames.hasMoreElements()) {
                String paramName = (String)paramNames.nextElement();
                
                String[] paramValues = req.getParameterValues(paramName);
                
                // Every value of a repeated name is emitted, and the names themselves are not
                // encoded.
                for (String paramValue : paramValues)
                    encodedParameters += paramName + "=" + URLEncoder.encode(paramValue, UTF8.toString()) + "&";
            }
            
            // URLEncoder turns spaces into '+' and a literal '+' into %2B, so this replacement
            // changes only spaces: q="a b" gives "?q=a%20b&".
            req.setAttribute( "encodedParameters", encodedParameters.replace("+","%20") );
            
            handleRequest( req, resp );
        }
        else {
            resp.sendError( HttpServletResponse.SC_FORBIDDEN );
        }
    }
    
    private void handleRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Build the job run URL from the request path
        Pather uri = new Pather(req.getRequestURI());
        // At least six components are needed because indexes 3 to 5 are read; shorter paths get
        // 404.
        if ( uri.component.length < 6 ) {
            resp.sendError( HttpServletResponse.SC_NOT_FOUND );
            return;
        }
        
        // The three components are appended unencoded after the context path and /run/form/.
        String jobRunUrl = req.getContextPath() + "/run/form/" + uri.component[3] + "/" + uri.component[4] + "/" + uri.component[5];
        
        req.setAttribute( "jobRunUrl", jobRunUrl );
        req.getRequestDispatcher( "/WEB-INF/jsp/run-workspace.jsp" ).forward( req, resp );
    }
}
