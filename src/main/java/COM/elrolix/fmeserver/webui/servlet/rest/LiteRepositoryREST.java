/*
 * Lists the repositories visible to the requesting user as an ExtJS JSON store under the "repos"
 * root, with only each repository's name property tagged for output. The repository manager is
 * fetched for each request through ConnectionManager. Server failures are sorted into
 * authentication, authorization or general servlet errors.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.web.conn.AuthenticationFailureException;
import COM.elrolix.web.conn.AuthorizationFailureException;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.servlet.HttpExtJSONStoreModel;
import COM.elrolix.web.servlet.RESTException;

import java.util.Collection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class LiteRepositoryREST
  extends HttpExtJSONStoreModel<IFMERepository>
{
  public LiteRepositoryREST()
  {
    super("repos");
  }

  /**
   * Tags the repository name property for serialization.
   */
  @Override
  protected SerializationProps applySerializationProps(SerializationProps props)
  {
    props.tagProps(IFMERepository.class, new String[]{"name"});

    return props;
  }

  //------------------------------------------------------------------
  // HttpJSONModel / HttpRESTModel Implementations
  //------------------------------------------------------------------

  @Override
  protected Collection<IFMERepository> getRootCollection(HttpServletRequest request)
    throws ServletException, RESTException
  {
    try
    {
      // The manager is looked up inside the try block, so an FMEServerException from the lookup or
      // from the listing passes through the same classification below.
      return ConnectionManager.getRepoMan(request, this).getRepositories(null);
    }
    catch(FMEServerException exc)
    {
      // Authentication and authorization failures get their own exception types. Any other
      // exception type leaves the switch without a match and falls through to the generic
      // ServletException.
      switch(exc.getExceptionType())
      {
        case AUTHENTICATION:
          throw new AuthenticationFailureException(exc);

        case AUTHORIZATION:
          throw new AuthorizationFailureException(exc);
      }
      throw new ServletException(exc);
    }
  }

}
