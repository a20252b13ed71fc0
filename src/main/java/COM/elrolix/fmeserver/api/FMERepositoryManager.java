/*
 * Turns each repository, service and per-user item-summary call into a request message made by the
 * channel helper, sends it through genericRequest, and reads the reply with the getter that fits
 * the result (getBoolean, getServices, getRepositories, getNumber, getItemSummaries and so on).
 * Arguments are checked before any request is built, and a bad name or directive map raises
 * FMEServerException carrying the "QSInvalidParameter" message from the resource helper. Directive
 * maps are translated into request fields: ENABLE_FILTER into enableFilter, REPOSITORY_LIMIT into
 * repositoryLimit and ITEMSUMMARY_LIMIT into itemSummaryLimit. The two helpers given to the
 * constructor are kept for the object's lifetime, and the manager passes itself to the repository
 * objects it builds and to the repository reply getters.
 */
package COM.elrolix.fmeserver.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * The FMERepositoryManager class is used as the central point of access
 * for the FMEServer repository manager.
 */
public class FMERepositoryManager implements IFMERepositoryManager, IFMEServerMessageConstants {
	/**
	 * Creates, sends and answers every request this manager makes; set once by the constructor.
	 */
	private IFMEServerChannel channelHelper_ = null;
	/**
	 * Builds the localized text for every exception thrown on a bad argument.
	 */
	private FMEServerResourceHelper resourceHelper_ = null;
	
	/**
	 * Stores both helpers without checking them; every other method dereferences them.
	 */
	public FMERepositoryManager(FMEServerResourceHelper resourceHelper,
			IFMEServerChannel channelHelper) throws FMEServerException {
		resourceHelper_ = resourceHelper;
		channelHelper_ = channelHelper;
	}
	
	@Override
	public boolean serviceExists(String name) throws FMEServerException {
		// Null and empty names are both rejected before anything is sent, and the message is given
		// the parameter name and its bad value.
		if ((name == null) || (name.length() == 0)) {
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
					new Object[]{"name",name}));
		}
		
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_SERVICEEXISTS");
		
		request.appendString("serviceName", name);
		
		return channelHelper_.genericRequest(request).getBoolean();
	}
	
	@Override
	public ArrayList<IFMEService> getServices(Map<String, String> directives)
			throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_SERVICES");
		
		// With no map every service is asked for; a map that lacks ENABLE_FILTER sends the request
		// with no enableFilter field at all.
		if (directives == null) {
			request.appendString("enableFilter", "All");
		}
		else {
			if (directives.containsKey("ENABLE_FILTER")) {
				String directiveValue = directives.get("ENABLE_FILTER");
				// The match is case-sensitive and maps upper-case values to mixed case, so
				// "ENABLED" is sent as "Enabled" while "enabled" falls to the exception below.
				if (directiveValue.equals("ALL")) 
					request.appendString("enableFilter", "All");
				else if (directiveValue.equals("ENABLED"))
					request.appendString("enableFilter", "Enabled");
				else if (directiveValue.equals("DISABLED"))
					request.appendString("enableFilter", "Disabled");
				else
				{
					throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
							new Object[]{"directives",directives}));
				}
			}
		}
		
		return channelHelper_.genericRequest(request).getServices();
	}

	@Override
	public IFMEService getService(String name) throws FMEServerException {
		// Only null is rejected here, so unlike serviceExists an empty name is still sent to the
		// server.
		if (name == null)
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "name", null));
		
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_SERVICE");
		request.appendString("serviceName", name);
		return channelHelper_.genericRequest(request).getService();
	}

	@Override
	public void addService(IFMEService service) throws FMEServerException {
		if (service == null)
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "service", null));
		
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_ADD_SERVICE");
		// The whole service object is appended as one field; updateService sends the same payload
		// under a different request type.
		request.append("serviceObject", service);
		channelHelper_.genericRequest(request);
	}

	@Override
	public void updateService(IFMEService service) throws FMEServerException {
		if (service == null)
			throw new FMEServerException(resourceHelper_.getMessage("QSInvalidParameter", "service", null));
		
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_UPDATE_SERVICE");
		request.append("serviceObject", service);
		channelHelper_.genericRequest(request);
	}

	@Override
	public boolean removeService(String name) throws FMEServerException {
		if ((name == null) || (name.length() == 0)) {
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
					new Object[]{"name",name}));
		}
		
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_REMOVE_SERVICE");
		
		request.appendString("serviceName", name);
		
		return channelHelper_.genericRequest(request).getBoolean();
	}

	@Override
	public boolean repositoryExists(String name) throws FMEServerException {
		if ((name == null) || (name.length() == 0)) {
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
					new Object[]{"name",name}));
		}
		
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_REPOSITORYEXISTS");
		
		request.appendString("repositoryName", name);
		
		return channelHelper_.genericRequest(request).getBoolean();
	}

	/**
	 * Null directives send an empty repositoryLimit; a non-null map must hold REPOSITORY_LIMIT
	 * with a non-null value or the call throws. For example {"REPOSITORY_LIMIT": "10"} sends
	 * repositoryLimit 10, while an empty map throws before any request goes out. Shared by
	 * getRepositories and getRepositoriesOwned.
	 */
	private void appendRepositoryLimitFilter (IFMEServerRequestMessage request, Map<String, String> directives) throws FMEServerException {
		if (directives == null) {
			request.appendString("repositoryLimit", "");
		}
		else {
			if (directives.containsKey("REPOSITORY_LIMIT")) {
				String directiveValue = directives.get("REPOSITORY_LIMIT");
					if (directiveValue == null) {
						throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
								new Object[]{"directives",directives}));
					}
					else {
						request.appendString("repositoryLimit", directiveValue);
					}
			}
			else {
				throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
						new Object[]{"directives",directives}));
			}
		}
	}
	
	@Override
	public ArrayList<IFMERepository> getRepositories(Map<String, String> directives)
			throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_REPOSITORIES");
		
		appendRepositoryLimitFilter(request, directives);
		
		// The reply getter receives this manager, as it also does in getRepository and
		// getRepositoriesOwned.
		return channelHelper_.genericRequest(request).getRepositories(this);
		
	}

	@Override
	public long getNumRepositories(Map<String, String> directives) throws FMEServerException {
		/*
		 * no filters are applied to the given repository list; the directives parameter is ignored
		 */
		IFMEServerRequestMessage requestMsg = channelHelper_.createRequestMessage("REP_GET_NUMREPOSITORIES");
		return channelHelper_.genericRequest(requestMsg).getNumber();
	}
	
	@Override
	public IFMERepository getRepository(String name) throws FMEServerException {
		if ((name == null) || (name.length() == 0)) {
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
					new Object[]{"name",name}));
		}
		
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_REPOSITORY");
		
		request.appendString("repositoryName", name);
		
		return channelHelper_.genericRequest(request).getRepository(this);
		
	}

	@Override
	public void addRepository(String name, String description) throws FMEServerException {
		if ((name == null) || (name.length() == 0)){
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
					new Object[]{"name",name}));
		}
		// The description may be empty but not null, since it goes into the new repository object.
		if (description == null) {
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
					new Object[]{"description",description}));
		}
		
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_ADD_REPOSITORY");
		// Name and description are wrapped in a new repository object tied to this manager and
		// sent whole; updateRepository builds the identical payload, so only the request type
		// differs.
		request.append("repositoryObject", new FMERepository(this, name, description));
		channelHelper_.genericRequest(request);
	}

	@Override
	public void updateRepository(String name, String description) throws FMEServerException {
		if ((name == null) || (name.length() == 0)){
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
					new Object[]{"name",name}));
		}
		if (description == null) {
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
					new Object[]{"description",description}));
		}
		
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_UPDATE_REPOSITORY");
		request.append("repositoryObject", new FMERepository(this, name, description));
		channelHelper_.genericRequest(request);
	}

	@Override
	public boolean removeRepository(String name) throws FMEServerException {
		if ((name == null) || (name.length() == 0)) {
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
					new Object[]{"name",name}));
		}
		
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_REMOVE_REPOSITORY");
		request.appendString("repositoryName", name);
		return channelHelper_.genericRequest(request).getBoolean();
	}
	
	@Override
	public IFMEPropertyAccessor getPropertyAccessor
		(Map<String, String> directives) throws FMEServerException
	{
        /*
         * only the GLOBAL directive is handled; otherwise null is returned
         */
		if ((directives != null) && (directives.containsKey("GLOBAL")))
		{
			// Any value other than ALLITEMS, with this exact case, falls through to the null
			// return below.
			String directiveValue = directives.get("GLOBAL");

			/****** ALLITEMS *******/
			
			if (directiveValue.equals("ALLITEMS"))
				return getGlobalAllItems();
		}
		
		return null;
	}
	
	/****** Repository Management for a Specific User ******/
	
	private void appendUserName(IFMEServerRequestMessage request, String userName) {
		// A null user name leaves the username field out of the request instead of sending an
		// empty one.
		if (userName != null)
			request.appendString("username", userName);
	}
	
	@Override
	public List<IFMEItemSummary> getItemSummaries(String userName,
			Map<String, String> directives) throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_ITEMSUMMARIES_BYUSER");
		
		appendUserName(request, userName);
		
		// Same rule as appendRepositoryLimitFilter but for ITEMSUMMARY_LIMIT: null directives send
		// an empty limit, and a non-null map without a non-null value for the key throws.
		if (directives == null) {
			request.appendString("itemSummaryLimit", "");
		}
		else {
			if (directives.containsKey("ITEMSUMMARY_LIMIT")) {
				String directiveValue = directives.get("ITEMSUMMARY_LIMIT");
					if (directiveValue == null) {
						throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
								new Object[]{"directives",directives}));
					}
					else {
						request.appendString("itemSummaryLimit", directiveValue);
					}
			}
			else {
				throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
						new Object[]{"directives",directives}));
			}
		}

		return channelHelper_.genericRequest(request).getItemSummaries();
	}
	
	@Override
	public long getNumItemSummaries(String userName,
			Map<String, String> directives) throws FMEServerException {
		/*
		 * note that there is no request message equivalent for LIMIT in this case
		 */
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_NUMITEMSUMMARIES_BYUSER");
		
		appendUserName(request, userName);
		
		// Only the user name is sent; the directives map is never read.
		return channelHelper_.genericRequest(request).getNumber();
	}
	
	@Override
	public List<IFMEItemSummary> getRecentWorkspaceSummaries(String userName,
			Map<String, String> directives) throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_RECENTWORKSPACESUMMARIES_BYUSER");
		
		appendUserName(request, userName);

		// Same limit rule as getFavoriteItemSummaries.
		String limit = "";
		// Using get alone folds the missing key and the key mapped to null into one check, which
		// gives the same outcome as the containsKey branches in getItemSummaries.
		if (directives != null) {
			limit = directives.get("ITEMSUMMARY_LIMIT");
			if (limit == null) {
				throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
						new Object[]{"directives",directives}));
			}
		}
		request.appendString("itemSummaryLimit", limit);

		return channelHelper_.genericRequest(request).getItemSummaries();
	}
	
	@Override
	public long getNumRecentWorkspaceSummaries(String userName,
			Map<String, String> directives) throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_NUMRECENTWORKSPACESUMMARIES_BYUSER");
		
		appendUserName(request, userName);
		
		// As with the other count calls, the directives map is never read and only the user name
		// goes into the request.
		return channelHelper_.genericRequest(request).getNumber();
	}
	
	@Override
	public List<IFMEItemSummary> getFavoriteItemSummaries(String userName,
			Map<String, String> directives) throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_FAVORITEITEMSUMMARIES_BYUSER");
		
		appendUserName(request, userName);

		if (directives == null) {
			request.appendString("itemSummaryLimit", "");
		}
		else {
			if (directives.containsKey("ITEMSUMMARY_LIMIT")) {
				String directiveValue = directives.get("ITEMSUMMARY_LIMIT");
					if (directiveValue == null) {
						throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
								new Object[]{"directives",directives}));
					}
					else {
						request.appendString("itemSummaryLimit", directiveValue);
					}
			}
			else {
				throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", 
						new Object[]{"directives",directives}));
			}
		}

		return channelHelper_.genericRequest(request).getItemSummaries();
	}
	
	@Override
	public long getNumFavoriteItemSummaries(String userName,
			Map<String, String> directives) throws FMEServerException {
		/*
		 * note that there is no request message equivalent for LIMIT in this
		 * case
		 */
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_NUMFAVORITEITEMSUMMARIES_BYUSER");
		
		appendUserName(request, userName);
		
		return channelHelper_.genericRequest(request).getNumber();
	}
	
	@Override
	public List<IFMERepository> getRepositoriesOwned(String userName,
			Map<String, String> directives) throws FMEServerException {
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_REPOSITORIES_BYUSER");
		
		appendUserName(request, userName);
		
		// The user name and the limit go into the same request, so the limit applies to that
		// user's repositories.
		appendRepositoryLimitFilter(request, directives);
		
		return channelHelper_.genericRequest(request).getRepositories(this);
		
	}
	
	@Override
	public long getNumRepositoriesOwned(String userName,
			Map<String, String> directives) throws FMEServerException {
		/*
		 * no filters are applied to the given repository list; the directives
		 * parameter is ignored
		 */
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("REP_GET_NUMREPOSITORIES_BYUSER");
		
		appendUserName(request, userName);
		
		return channelHelper_.genericRequest(request).getNumber();
	}
	
	 /*
	  * for internal use only
	  */
    public IFMEServerChannel getChannelHelper() {
    	// Hands out the same channel given at construction, so callers share this manager's
    	// connection.
    	return channelHelper_;
    }
    
	 /*
	  * for internal use only
	  */
    public FMEServerResourceHelper getResourceHelper() {
    	return resourceHelper_;
    }

	private IFMEPropertyAccessor getGlobalAllItems() throws
		FMEServerException
	{
		IFMEServerRequestMessage request = 
			channelHelper_.createRequestMessage("REP_GLOBAL_GET_ALL_ITEMS");

		// The filter is always All here; getPropertyAccessor passes no way to change it.
		request.appendString("enableFilter", "All");

		// The reply is read as a property accessor rather than a list, grouping the items by
		// category.
		return channelHelper_.genericRequest(request).getPropertyAccessor();
	}

}
