/*
 * Serves the server's user accounts as a JSON store resource, with list, paged list, read, create,
 * update and delete handlers. Every handler except createObject gets the security manager from the
 * connection that matches the request and this servlet, then passes the call on to it. In those
 * handlers an authorization failure becomes an EAuth RESTException and every other server failure
 * becomes a ServletException. init must run before validate, since it builds the shared validator
 * from an XML rules file; serialization leaves both password properties out of responses.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.IFMESecurityManager;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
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

public class UserAccountsREST extends HttpExtJSONStoreModel<IFMEUserAccount>
{
    private static final long serialVersionUID = 5539099216938205506L;

    /**
     * Built once in init and shared by all requests; it stays null until init has succeeded, so
     * validate relies on that order.
     */
    private XMLValidator vdtor_;
    /**
     * Receives the messages that validation produces, under a logger named after this class.
     */
    private final LoggerReporter logreporter_ = new LoggerReporter(UserAccountsREST.class.getName());

    public UserAccountsREST()
    {
        super("users");
    }

    @Override
    public void init() throws ServletException
    {
        super.init();

        try
        {
            // The rules are read as a servlet-context resource, and both a parse error and a bad
            // URL are wrapped in ServletException, so a broken rules file stops the servlet from
            // going into service.
            vdtor_ = new XMLValidator(getServletContext().getResource("/form-validation/security/user.xml"));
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
        // Hiding both password properties keeps stored password values out of every serialized
        // account that this model returns.
        props.tagClass(IFMEUserAccount.class);
        props.hideProps(IFMEUserAccount.class, "password", "userPassword");
        return props;
    }

    @Override
    protected boolean validate(JSONObject obj, HttpServletRequest request)
    {
        try
        {
            // Validation runs before the removal so the rules still see the password-confirm
            // field; the result is kept and returned after the removal.
            boolean bStatus = XMLValidatorSession.run(vdtor_, logreporter_, obj);
            /* The confirmation field is only needed for validation. */
            obj.remove("password-confirm");
            return bStatus;
        }
        catch (DocumentException e)
        {
            // validate declares no checked exceptions, so a rules-document error here is rethrown
            // unchecked.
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
            // The path's leaf names the account to remove, and the manager's boolean result is
            // returned as the outcome of the delete.
            return secman.removeUserAccount(path.leaf());
        }
        catch (FMEServerException e)
        {
            // Only AUTHORIZATION is mapped to EAuth here; any other type, AUTHENTICATION included,
            // falls through to a generic ServletException.
            if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.AUTHORIZATION)
            {
                throw new RESTException(RESTException.ErrorCodes.EAuth, e);
            }

            throw new ServletException(e);
        }
    }

    @Override
    protected IFMEUserAccount getObject(HttpServletRequest request,
                                        Pather ident) throws ServletException, RESTException
    {
        try
        {
            IFMESecurityManager secman =
                ConnectionManager.getServer(request, this).getSecurityManager();
            // No existence check is made first, so the result for an unknown name is whatever the
            // manager returns.
            return secman.getUserAccount(ident.leaf());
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
    protected Collection<IFMEUserAccount> getRootCollection(HttpServletRequest request) throws ServletException, RESTException
    {
        try
        {
            IFMESecurityManager secman =
                ConnectionManager.getServer(request, this).getSecurityManager();
            // Passes null options, unlike the paged overload below, which passes a limit entry.
            return secman.getUserAccounts(null);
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
    protected HttpRESTModel.Slice<IFMEUserAccount> getRootCollection(HttpServletRequest request,
                                                       int nOffset, int nQuantity) throws ServletException, RESTException
    {
        try
        {
            IFMESecurityManager secman =
                ConnectionManager.getServer(request, this).getSecurityManager();

            // The limit is the offset and the quantity joined by a space; for example, offset 20
            // and quantity 10 give USERACCOUNT_LIMIT "20 10". The total comes from a separate
            // count call, so the slice can report the full size for paging even though it holds
            // only one page.
            return new HttpRESTModel.Slice<IFMEUserAccount>(secman.getUserAccounts(
                                                Util.mapmake("USERACCOUNT_LIMIT",
                                                             nOffset + " " + nQuantity)),
                                              secman.getNumUserAccounts(null));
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
    protected IFMEUserAccount putObject(HttpServletRequest request, Pather ident, IFMEUserAccount pojo)
    throws ServletException, RESTException
    {
        try
        {
            IFMESecurityManager secman =
                ConnectionManager.getServer(request, this).getSecurityManager();

            // The caller's object is returned as it was given, not read back from the server after
            // the update.
            secman.updateUserAccount(pojo);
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
    protected IFMEUserAccount addObject(HttpServletRequest request, Pather ident, IFMEUserAccount pojo)
    throws ServletException, RESTException
    {
        try
        {
            IFMESecurityManager secman =
                ConnectionManager.getServer(request, this).getSecurityManager();

            // This check takes the place of the "unique" rule disabled in init; a taken name fails
            // with EExist on the "name" field. ParamException is not an FMEServerException, so the
            // catch below lets it pass.
            if (secman.userAccountExists(pojo.getUserName()))
            {
                throw new ParamException(RESTException.ErrorCodes.EExist, "name");
            }

            // The existence check and the add are two separate server calls.
            secman.addUserAccount(pojo);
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
    protected IFMEUserAccount createObject(HttpServletRequest request, Pather ident)
    throws ServletException
    {
        // No try block here: only ServletException is declared, so server errors are not mapped as
        // in the other handlers.
        IFMESecurityManager secman =
            ConnectionManager.getServer(request, this).getSecurityManager();

        // Both arguments are null; the blank account that comes back is what the base model
        // receives.
        return secman.createUserAccount(null,null);
    }
}
