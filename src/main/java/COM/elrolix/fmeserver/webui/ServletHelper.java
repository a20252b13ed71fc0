package COM.elrolix.fmeserver.webui;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.AuthenticationFailureException;
import COM.elrolix.web.conn.AuthorizationFailureException;
import COM.elrolix.web.conn.ConnectionException;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.util.MetaChars;

import java.net.URI;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Implements common capabilities of servlet classes in the Web UI component.
 */
public class ServletHelper
{
    private final ServletContext ctx_;
    
    
    /**
     * Constructs a servlet helper instance.
     * 
     * @param ctx   The servlet context to use for configuration.
     */
    public ServletHelper(ServletContext ctx)
    {
        ctx_ = ctx;
    }
    
    
    /**
     * Retrieves the servlet context object associated with this 
     * object.
     * 
     * @return  The internal servlet context reference.
     */
    protected ServletContext getServletContext()
    {
        return ctx_;
    }
    
    /**
     * Assembles a resource URI to a service.
     * 
     * @param request           The HTTP request object from the client.
     * @param sServiceName      The service to construct a resource location for.
     * @param path              The path relative to the service that refers to a 
     *                          specific resource.
     * @return                  An escaped URI that points to the given path.
     * @throws ConnectionException  If a failure occurs when retrieving the repository
     *                              manager instance from the connection manager.
     * @throws FMEServerException    If a failure occurs when retrieving a service 
     *                              instance.
     */
    public URI createServiceURI(HttpServletRequest request, String sServiceName, Pather path) throws ConnectionException, FMEServerException
    {
        return URI.create(acquireService(request, sServiceName).getURLPattern() +
            MetaChars.escapeURI(path));
    }
    
    /**
     * Retrieves a remote service instance.
     * 
     * @param request       The HTTP request object from the client.
     * @param sServiceName  The name of the service to acquire.
     * @return              A service instance that the user can use to view/manipulate 
     *                      the service with.
     * @throws FMEServerException    If no such service exists.
     * @throws ConnectionException  If a failure occurred with the connection.
     */
    public IFMEService acquireService(HttpServletRequest request, String sServiceName) 
      throws FMEServerException, ConnectionException
    {
        String sReqAttrName = IFMEService.class.getName() + '@' + sServiceName;
        IFMEService service = (IFMEService)request.getAttribute(sReqAttrName);
        
        if (service == null)
        {
            service = ConnectionManager.getRepoMan(request, ctx_).getService(sServiceName);
            request.setAttribute(sReqAttrName, service);
        }
        
        return service;
    }
    
    /**
     * Tests whether the current user has permission to access a given Web UI
     * section.
     * 
     * @param request       The HTTP request object from the client.
     * @param sSectionName  The name of the section to check.
     * @return              True if the section is permitted.
     * @throws ServletException  If the permission check fails.
     */
    public boolean isSectionPermitted(HttpServletRequest request, String sSectionName) throws ServletException
    {
        try
        {
            return ConnectionManager.getServer(request, ctx_).getSecurityManager().
                isPermitted(sSectionName, Util.mapmake("PERMISSION_TYPE", 
                                                       "CATEGORY"));
        }
        catch (FMEServerException e)
        {
            switch(e.getExceptionType())
            {
                case AUTHENTICATION:
                    throw new AuthenticationFailureException(e);
                    
                case AUTHORIZATION:
                    throw new AuthorizationFailureException(e);
                
                default:
                    throw new ServletException(e);
            }
        }
    }
}
