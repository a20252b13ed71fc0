/*
 * Exposes FME services as a JSON store resource named "services", reading, updating, adding and
 * removing them through the repository manager of the request's connection. The base store calls
 * these hooks: validate checks incoming JSON against rule files loaded once in init, and
 * applySerializationProps decides which service properties reach the client. Each server-facing
 * hook maps an authorization failure to the EAuth REST error and wraps any other server failure in
 * a ServletException.
 */
package COM.elrolix.fmeserver.webui.servlet.rest;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEService;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.ConnectionException;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.servlet.HttpExtJSONStoreModel;
import COM.elrolix.web.servlet.RESTException;
import COM.elrolix.web.validator.LoggerReporter;
import COM.elrolix.web.validator.XMLValidator;
import COM.elrolix.web.validator.XMLValidatorSession;

import java.net.MalformedURLException;
import java.util.Collection;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentException;
import org.json.JSONObject;

public class ServicesREST
extends HttpExtJSONStoreModel<IFMEService>
implements Servlet {
	  private static final long serialVersionUID = 1254174556264343608L;
	  /**
	   * Built once in init and shared by every validate call afterwards, so validation depends on
	   * init having run first.
	   */
	  private XMLValidator vdtor_;
	  private final LoggerReporter logreporter_ = new LoggerReporter(ServicesREST.class.getName());
	
	  public ServicesREST (){
		  super("services");
	  }
	  
	@Override
	  public void init() throws ServletException {
	    super.init();
	    try {
	      // The rule file is resolved against the web application root. A parse error or a
	      // malformed URL aborts servlet startup as a ServletException.
	      this.vdtor_ = new XMLValidator(getServletContext().getResource("/form-validation/service.xml"));
	      
	      // Disables the validator's "unique" procedure, so validation of a service runs without
	      // that check.
	      this.vdtor_.setProcEnabled("unique", false);
	    } catch (DocumentException e) {
	      throw new ServletException(e);
	    } catch (MalformedURLException e) {
	      throw new ServletException(e);
	    }
	  }
	  
	  protected SerializationProps applySerializationProps(SerializationProps props_){
	    // Keeps these four IFMEService properties out of every serialized service the client
	    // receives.
	    props_.hideProps(IFMEService.class, new String[] { "propertyAccessor", "isWorkspaceRegistrationAllowed", "class", "isEnabled"});
	    return props_;
	  }
	  
	  
	protected boolean validate(JSONObject obj,
			HttpServletRequest request) {
		try {
			// Returns the validator's verdict on the JSON. A DocumentException raised during the
			// session is rethrown unchecked as IllegalStateException, because this hook cannot
			// declare it.
			return XMLValidatorSession.run(vdtor_, logreporter_, obj);
		} catch (DocumentException e) {
			throw new IllegalStateException(e);
		}
	}

	protected Collection<IFMEService> getRootCollection(
			HttpServletRequest request) throws ServletException, RESTException {
		   try
		    {
		      // Connection failures become ServletException. Server failures follow the same
		      // authorization-versus-other split that the hooks below use.
		      return ConnectionManager.getRepoMan(request, this).getServices(null);
		    }
		    catch (ConnectionException e)
		    {
		      throw new ServletException(e);
		    }
		    catch (FMEServerException e)
		    {
		      if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.AUTHORIZATION) {
		        throw new RESTException(RESTException.ErrorCodes.EAuth);
		      }
		      throw new ServletException(e);
		    }	
	}

	@Override
	protected IFMEService getObject(HttpServletRequest request, Pather ident)
			throws ServletException, RESTException {
	    try {
	        // Only the last segment of the request path is passed to the server as the service
	        // name.
	        return ConnectionManager.getRepoMan(request, this).getService(ident.leaf());
	      } catch (FMEServerException e) {
	        if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.AUTHORIZATION) {
	          throw new RESTException(RESTException.ErrorCodes.EAuth);
	        }
	        throw new ServletException(e);
	      }
	}

	@Override
	protected IFMEService putObject(HttpServletRequest request,
			Pather ident, IFMEService pojo) throws ServletException, RESTException {
	    try {
	        ConnectionManager.getRepoMan(request, this).updateService(pojo);
	        // Returns the same object it was given after the update, not a copy read back from the
	        // server.
	        return pojo;
	      } catch (FMEServerException e) {
	        if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.AUTHORIZATION) {
	          throw new RESTException(RESTException.ErrorCodes.EAuth);
	        }
	        throw new ServletException(e);
	      }
	}

	@Override
	protected IFMEService addObject(HttpServletRequest request,
			Pather ident, IFMEService pojo) throws ServletException, RESTException {
	    try {
	        ConnectionManager.getRepoMan(request, this).addService(pojo);
	        return pojo;
	      } catch (FMEServerException e) {
	        if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.AUTHORIZATION) {
	          throw new RESTException(RESTException.ErrorCodes.EAuth);
	        }
	        throw new ServletException(e);
	      }
	}

	@Override
	protected IFMEService createObject(HttpServletRequest request,
			Pather ident) throws ServletException {
		// Unlike the other hooks, this one gets the object from getServer instead of getRepoMan
		// and handles no FMEServerException.
		return ConnectionManager.getServer(request, this).createService();
	}

	protected boolean deleteObject(HttpServletRequest request, Pather path)
			throws ServletException, RESTException {
	    try {
	        return ConnectionManager.getRepoMan(request, this).removeService(path.leaf());
	      } catch (FMEServerException e) {
	        if (e.getExceptionType() == FMEServerException.FMEServerExceptionType.AUTHORIZATION) {
	          throw new RESTException(RESTException.ErrorCodes.EAuth);
	        }
	        throw new ServletException(e);
	      }
	}

}
