/*
 * Serves the server's user roles as a JSON store resource, with list, paged list, read, create,
 * update and delete handlers. Each data handler gets the security manager through the request's
 * connection and passes the call on to it. In those handlers authorization failures become EAuth
 * RESTExceptions and other server failures become ServletExceptions. Incoming role JSON is checked
 * by rules that init loads, with uniqueness left to addObject, which asks the server. Unlike
 * accounts, no role properties are hidden, and validation does not alter the submitted object.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.webui.Util;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.servlet.HttpExtJSONStoreModel;
import COM.elrolix.web.servlet.HttpRESTModel;
import COM.elrolix.web.servlet.ParamException;
import COM.elrolix.web.servlet.RESTException;
import COM.elrolix.web.validator.LoggerReporter;
import COM.elrolix.web.validator.XMLValidator;
import COM.elrolix.web.validator.XMLValidatorSession;

import java.net.MalformedURLException;
import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.json.JSONObject;

public class UserRolesREST extends HttpExtJSONStoreModel<IFMEUserRole>
{
    private static final long serialVersionUID = -2676008684873037187L;

    /**
     * Created in init and shared across requests; validate depends on init having completed, since
     * the field is null before that.
     */
    private XMLValidator vdtor_;
    /**
     * Collects validation messages under a logger named after this class.
     */
    private final LoggerReporter logreporter_ = new LoggerReporter(UserRolesREST.class.getName());

    public UserRolesREST()
    {
        super("roles");
    }

    @Override
    public void init() throws ServletException
    {
        super.init();

        try
        {
            // Both a parse failure and a malformed resource URL become ServletException, so the
            // servlet does not start with missing role rules.
            vdtor_ = new XMLValidator(getServletContext().getResource("/form-validation/security/role.xml"));
            /* Uniqueness is checked against the server in addObject. */
            vdtor_.setProcEnabled("unique", false);
        }
        catch (DocumentException e)
        {
            throw new ServletException(e);
        }
        catch (MalformedURLException e)
        {
            throw new ServletException(e);
        }
    }

    @Override
    protected SerializationProps applySerializationProps(SerializationProps props)
    {
        // The account class is tagged as well as the role class, and no properties are hidden, so
        // every property of a role is serialized.
        props.tagClass(IFMEUserAccount.class);
        props.tagClass(IFMEUserRole.class);
        return props;
    }

    @Override
    protected boolean validate(JSONObject obj, HttpServletRequest request)
    {
        try
        {
            // The validator's verdict is returned as is; the JSON is not changed afterwards.
            return XMLValidatorSession.run(vdtor_, logreporter_, obj);
        }
        catch (DocumentException e)
        {
            // A rules-document error is rethrown unchecked because validate declares no checked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected boolean deleteObject(HttpServletRequest request, Pather path) throws ServletException, RESTException
    {
        try
        {
            IFMESecurityManager secman =
                ConnectionManager.getServer(request, this).getSecurityManager();
            // The path's leaf is the role name passed to the manager, whose boolean result becomes
            // the outcome of the delete.
            return secman.removeUserRole(path.leaf());
        }
        catch (FMEServerException e)
        {
            // Only AUTHORIZATION maps to EAuth; every other exception type, AUTHENTICATION among
            // them, is reported as a ServletException.
            if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.AUTHORIZATION)
            {
                throw new RESTException(RESTException.ErrorCodes.EAuth, e);
            }

            throw new ServletException(e);
        }
    }

    @Override
    protected IFMEUserRole getObject(HttpServletRequest request,
                                                   Pather ident) throws ServletException, RESTException
    {
        try
        {
            IFMESecurityManager secman =
                ConnectionManager.getServer(request, this).getSecurityManager();
            // The role is fetched by the identifier's leaf with no separate existence test.
            return secman.getUserRole(ident.leaf());
        }
        catch (FMEServerException e)
        {
            if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.AUTHORIZATION)
            {
                throw new RESTException(RESTException.ErrorCodes.EAuth, e);
            }

            throw new ServletException(e);
        }
    }

    @Override
    protected Collection<IFMEUserRole> getRootCollection(HttpServletRequest request) throws ServletException, RESTException
    {
        try
        {
            IFMESecurityManager secman =
                ConnectionManager.getServer(request, this).getSecurityManager();
            // Null options are passed, while the paged overload supplies a limit entry.
            return secman.getUserRoles(null);
        }
        catch (FMEServerException e)
        {
            if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.AUTHORIZATION)
            {
                throw new RESTException(RESTException.ErrorCodes.EAuth, e);
            }

            throw new ServletException(e);
        }
    }

    @Override
    protected HttpRESTModel.Slice<IFMEUserRole> getRootCollection(HttpServletRequest request,
                                                       int nOffset, int nQuantity) throws ServletException, RESTException
    {
        try
        {
            IFMESecurityManager secman =
                ConnectionManager.getServer(request, this).getSecurityManager();

            // The limit value is the offset, a space and the quantity; for example, offset 0 and
            // quantity 25 give USERROLE_LIMIT "0 25". The total comes from getNumUserRoles, so the
            // slice reports the full role count next to the one page it holds.
            return new HttpRESTModel.Slice<IFMEUserRole>(secman.getUserRoles(
                                                Util.mapmake("USERROLE_LIMIT",
                                                             nOffset + " " + nQuantity)),
                                              secman.getNumUserRoles(null));
        }
        catch (FMEServerException e)
        {
            if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.AUTHORIZATION)
            {
                throw new RESTException(RESTException.ErrorCodes.EAuth, e);
            }

            throw new ServletException(e);
        }
    }

    @Override
    protected IFMEUserRole putObject(HttpServletRequest request, Pather ident, IFMEUserRole pojo)
    throws ServletException, RESTException
    {
        try
        {
            IFMESecurityManager secman =
                ConnectionManager.getServer(request, this).getSecurityManager();

            // The same object is returned after the update, without being fetched again.
            secman.updateUserRole(pojo);
            return pojo;
        }
        catch (FMEServerException e)
        {
            if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.AUTHORIZATION)
            {
                throw new RESTException(RESTException.ErrorCodes.EAuth, e);
            }

            throw new ServletException(e);
        }
    }

    @Override
    protected IFMEUserRole addObject(HttpServletRequest request, Pather ident, IFMEUserRole pojo)
    throws ServletException, RESTException
    {
        try
        {
            IFMESecurityManager secman =
                ConnectionManager.getServer(request, this).getSecurityManager();

            // Duplicate names are found here because init disables the "unique" rule; a taken name
            // raises EExist for "name". That exception is not caught below because it is not an
            // FMEServerException.
            if (secman.userRoleExists(pojo.getName()))
            {
                throw new ParamException(RESTException.ErrorCodes.EExist, "name");
            }

            // The existence test and the add are separate server calls.
            secman.addUserRole(pojo);
            return pojo;
        }
        catch (FMEServerException e)
        {
            if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.AUTHORIZATION)
            {
                throw new RESTException(RESTException.ErrorCodes.EAuth, e);
            }

            throw new ServletException(e);
        }
    }

    @Override
    protected IFMEUserRole createObject(HttpServletRequest request,
                                          Pather ident) throws ServletException
    {
        // There is no try block, since only ServletException is declared.
        IFMESecurityManager secman =
            ConnectionManager.getServer(request, this).getSecurityManager();

        // The role is created with a null argument, and that fresh object is handed back to the
        // base model.
        return secman.createUserRole(null);
    }
}
