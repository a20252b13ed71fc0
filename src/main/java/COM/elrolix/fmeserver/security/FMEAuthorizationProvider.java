/*
 * Answers authorization questions by granting everything to an authenticated superuser identity
 * and otherwise handing the question to a database authorization module built from the pool,
 * logger and resource bundle given to the constructor. The list-based and credential-based
 * isPermitted overloads both end in the FMEServerResources overload, where the superuser check
 * runs before the module is asked. The resource, category and account queries go straight to the
 * module with no superuser shortcut. init passes the configuration directives on to that same
 * module.
 */
package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.module.FMEDatabaseAuthorizationModule;
import COM.elrolix.fmeserver.security.module.FMEServerResources;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FMEAuthorizationProvider 
	implements IFMEAuthorizationProvider, IFMESecurityConstants, IUtilityConstants,  
			   IFMEServerInternalConstants, IFMEInternalSecurityConstants
{
	/**
	 * The one module behind every non-superuser decision; it is created with the provider and
	 * never replaced.
	 */
	private final FMEDatabaseAuthorizationModule authorizationModule_;

	/**
	 * Constructor
	 */
	public FMEAuthorizationProvider(final FMEServerDBConnectionPool db, final MessageLogger msgLogger,
			final IFMEResourceBundle resourceBundle)
	{		
		authorizationModule_ = new FMEDatabaseAuthorizationModule(db, msgLogger, resourceBundle);
	}

	@Override
	public void init(final Map<String, String> directives) throws FMEServerAuthorizationException
	{
		// The directives are copied into a new map with Object values, which is the form the
		// module's init takes.
		authorizationModule_.init(new HashMap<String, Object>(directives));
	}

	@Override
	public boolean isSuperUser(final IFMEIdentity identity)
	{
		// A null identity is never a superuser, so callers may pass one safely here.
		if (identity == null) return false;

		final String userID = identity.getUserName();
		final boolean isAuthenticated = identity.getIsAuthenticated();

		// One role equal to "fmesuperuser" is enough; getRoles() is streamed before the name
		// check, so it must not return null.
		final boolean superuserRole = identity.getRoles().stream()
													.anyMatch(this::isSuperUserRole);
			
		return (
				userID != null &&
				superuserRole && 
				isAuthenticated
		);
	}
	
	@Override
	public boolean isInternalSuperUser(final IFMEIdentity identity) 
	{
		// There is no null check here, and the identity's id and user name must be non-null for
		// the equals calls to work; a second role of any kind makes the list size check fail.
		final List<String> roles = identity.getRoles();
		
		return (
				identity.getId().equals(kFMEInternalSuperUserAccountID) &&
				identity.getUserName().equals("internalsuperuser") &&	
				identity.getIsAuthenticated() &&
				roles.size() == 1 &&
				isSuperUserRole(roles.get(0))
		);
	}

	@Override
	public boolean isSuperUserRole(final String role)
	{
		return role.equals("fmesuperuser");
	}

	@Override
	public boolean isPermitted(
			final IFMEIdentity identity, 
			final List<String> resource, 
			final List<String> action) throws FMEServerAuthorizationException
	{
		// The raw resource path list is wrapped so that both overloads share one decision path.
		return isPermitted(identity, new FMEServerResources(resource), action);
	}

	@Override
	public boolean isPermitted(
			final IFMEIdentity identity, 
			final FMEServerResources resources, 
			final List<String> action) throws FMEServerAuthorizationException
	{		
		// Because of the short-circuit, the module is not called for a superuser, and its answer
		// or exception cannot deny one.
		return isSuperUser(identity) || 
			   authorizationModule_.isPermitted(identity, resources, action);
	}
	
	@Override
	public boolean isPermitted(final FMEServerRequestCredential requestCredential) throws FMEServerAuthorizationException
	{
		return isPermitted(requestCredential.getIdentity(), 
			               requestCredential.getResource(),
			               requestCredential.getAction());
	}

	@Override
	public boolean isResourcePermitted(String user, String permission, String category, String resource) throws FMEServerException 
	{
		// No superuser shortcut applies here, so a superuser's result depends wholly on the
		// module.
		return authorizationModule_.isResourcePermitted(user, permission, category, resource);
	}
	
	@Override
	public List<String> getPermittedResources(String user, String permission, String category, List<String> resources) throws FMEServerException 
	{
		return authorizationModule_.getPermittedResources(user, permission, category, resources);
	}
	
	@Override
	public boolean isCategoryPermitted(String user, String permission) throws FMEServerException 
	{
		return authorizationModule_.isCategoryPermitted(user, permission);
	}
	
	@Override
	public IFMEUserAccount getUserAccount(UUID id) throws FMEServerException
	{
	    return authorizationModule_.getUserAccount(id);
	}
}
