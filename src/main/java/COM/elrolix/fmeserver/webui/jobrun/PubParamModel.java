package COM.elrolix.fmeserver.webui.jobrun;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEParameter;
import COM.elrolix.fmeserver.api.IFMERepository;
import COM.elrolix.fmeserver.api.IFMERepositoryManager;
import COM.elrolix.fmeserver.api.IFMEWorkspace;
import COM.elrolix.fmeserver.webui.beans.AbstractParamBean;
import COM.elrolix.fmeserver.webui.beans.PubParamMeta;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.conn.ConnectionException;
import COM.elrolix.web.conn.ConnectionManager;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Per-user/per-workspace/repository model for published parameter lifecycle. 
 * <p>
 * This model is bound to the session. It supplies a suite of convenience methods to the control layer
 * for storing the AbstractParamBean-derived instances presented to the user, and 
 * a simple facility for exporting their values for the engine.
 */
public class PubParamModel implements Serializable {
		
	private final Map<String,AbstractParamBean> params_ = new LinkedHashMap<String,AbstractParamBean>();	
	private final String workspace_, repository_;
	private transient boolean injected_ = false;
	
	/**
	 * Instantiates a new pub param model.
	 *
	 * @param repository the repository
	 * @param workspace the workspace
	 */
	public PubParamModel(String repository, String workspace) {
		workspace_  = workspace;
		repository_ = repository;
	}
	
	/**
	 * Checks for param.
	 *
	 * @param sName the name
	 * @return true, if successful
	 */
	public boolean hasParam(String sName) {
		return params_.containsKey(sName);
	}
	
	/**
	 * Gets the param.
	 *
	 * @param sName the name
	 * @return the param
	 */
	public AbstractParamBean getParam(String sName) {
		return params_.get(sName);
	}
	
	/**
	 * Adds the param.
	 *
	 * @param param the param
	 */
	public void addParam(AbstractParamBean param) {
		params_.put(param.getName(), param);
	}

	/**
	 * The stored parameter beans, in the order they were added.
	 *
	 * @return the parameter beans
	 */
	public java.util.Collection<AbstractParamBean> all() {
		return params_.values();
	}

	/**
	 * Extract a session-unique representation for use by the session lookup manager.
	 * <p>
	 * Generates a name string suitable only for the session lookup manager in this class.
	 *
	 * @param repository the repository
	 * @param workspace the workspace
	 * @return the attribute name
	 */
	private static String getAttributeName(String repository, String workspace) {
		return PubParamModel.class.getName() + '@' + Pather.of(repository).plus(workspace);
	}
	
	/**
	 * Decompose values for transformation to the JobEngine.
	 *
	 * @return the map of parameter names to values
	 */
	public Map<String,String> toEngineValues() {
		Map<String,String> map = new LinkedHashMap<String,String>();
		for(Map.Entry<String, AbstractParamBean> ent : params_.entrySet()) {
			map.put(ent.getKey(), ent.getValue().getValue());
		}
		return map;
	}

	/**
	 * Initialize beans into the correct data space.
	 * <p>
	 * Each stored parameter bean is furnished with the metadata of the matching published
	 * parameter of the workspace on the FME Server.
	 *
	 * @param request the request
	 * @throws ConnectionException the connection exception
	 * @throws FMEServerException the FME server exception
	 */
	private void injectDependencies(HttpServletRequest request) throws ConnectionException, FMEServerException {
		final IFMERepositoryManager rm = ConnectionManager.getRepoMan(request, request.getSession().getServletContext());
		final IFMERepository repo = rm.getRepository(repository_);
		if (repo == null)
			throw new IllegalArgumentException(repository_);
		
		
		final IFMEWorkspace ws = repo.getWorkspace(workspace_);
		if (ws == null)
			throw new IllegalArgumentException(repository_ + '/' + workspace_);
		
		for(IFMEParameter param : ws.getParameters()) {
			if (params_.containsKey(param.getName())) {
				params_.get(param.getName()).inject(new PubParamMeta(param));
			}
		}
		
		// Set flag
		injected_ = true;
	}

	/**
	 * Returns whether the injectDependencies() method has been called
	 *
	 * @return true if injection via injectDependencies() has been performed
	 */
	private boolean isInjected() {
		return injected_; 
	}
	
	/**
	 * Factory method for acquiring the model in the session, if it exists, or creating it anew if it does not.
	 *
	 * @param request the request
	 * @param repository the repository
	 * @param workspace the workspace
	 * @return the pub param model
	 * @throws FMEServerException the FME server exception
	 * @throws ConnectionException the connection exception
	 */
	public static PubParamModel acquire(HttpServletRequest request, String repository, String workspace) throws FMEServerException, ConnectionException {
		final HttpSession sess = request.getSession();
		final String sAttribName = getAttributeName(workspace, repository);
		PubParamModel model = (PubParamModel)sess.getAttribute(sAttribName);
		if (model == null) {			
			model = new PubParamModel(repository, workspace);			
			sess.setAttribute(sAttribName, model);
		}
		if (!model.isInjected())
			model.injectDependencies(request);
		return model;
	}
}
