package COM.elrolix.fmeserver.security.module;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationModule;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/*
 * Determines whether the Identity is Authorized to use the resource being requested, based on the
 * roles, permissions and owners stored in the database.
 */
public class FMEDatabaseAuthorizationModule extends ManagerBase implements
		IFMEAuthorizationModule, IFMESecurityConstants, IUtilityConstants,
		IFMEServerInternalConstants {
	/*
	 * Constructor. Accepts three arguments indicating the database connection
	 * instance, the MessageLogger instance and the resource bundle.
	 */
	public FMEDatabaseAuthorizationModule(FMEServerDBConnectionPool db,
			MessageLogger messageLogger, IFMEResourceBundle resourceBundle) {
		super(db, messageLogger, resourceBundle);
	}

	/*
	 * Returns this authorization module's fully qualified name
	 */
	public String getID() {
		return FMEDatabaseAuthorizationModule.class.getName();
	}

	/*
	 * Accepts a map containing arguments required to initialize the
	 * authorization module instance.
	 */
	public void init(Map<String, Object> directives)
			throws FMEServerAuthorizationException {
		// Nothing to read: the database is reached through the pool given to the constructor.
	}

	/*
	 * Checks whether the given FMEIdentity instance is authorized to perform an
	 * action. Accepts a list of resource name and a list of action name of the
	 * resource to be authorized.
	 */
	public boolean isPermitted(final IFMEIdentity identity,
			final List<String> resource, final List<String> action)
			throws FMEServerAuthorizationException {
		return isPermitted(identity, new FMEServerResources(resource), action);
	}

	public boolean isPermitted(final IFMEIdentity identity,
			final FMEServerResources resources, final List<String> action)
			throws FMEServerAuthorizationException {
		try {
			return isPermittedHelper(identity, resources, action);
		} catch (FMEServerException e) {
			throw new FMEServerAuthorizationException(e);
		}
	}

	private boolean isPermittedHelper(final IFMEIdentity identity,
			final FMEServerResources resources, final List<String> action)
			throws FMEServerException {
		return execute(new Transaction<Boolean>() {
			public Boolean execute() throws SQLException, FMEServerException {
				// A null identity is denied before any database query runs.
				if (identity == null) {
					return false;
				}
				List<String> roles = identity.getRoles();

				FMESecurityPermissionCheck permissionCheck = resources.getPermissionCheck();
				// When the resource list requests a permission check, that check alone decides the
				// result. Client, category, user and application resources are not examined on
				// this path.
				if (permissionCheck != null) {
					return isPermitted(
							roles,
							permissionCheck.getCategoryName(),
							permissionCheck.getResourceName(),
							permissionCheck.getPermissionName(),
							permissionCheck.getPermissionType());
				}

				// Checks run in this order: clients, categories, users, then application
				// resources. The first failure denies access.
				if (!isClientResourceAuthorized(roles, resources.getClientResources())) {
					return false;
				}

				// Check the category resources.
				for (String categoryResource : resources.getCategoryResources()) {
					if (!isCategoryNameAuthorized(roles, categoryResource, action)) {
						return false;
					}
				}

				// Check the user resources.
				for (String userResource : resources.getUserResources()) {
					// Null user entries are skipped. Any other entry must equal the identity's ID
					// exactly, or access is denied.
					if (userResource != null) {
						if (!identity.getID().equals(userResource)) {
							return false;
						}
					}
				}

				//
				// Application Resources
				//
				// Check whether the user is authorized as owner
				boolean authorized = false;
				// Ownership counts only if the identity owns every application resource. The first
				// resource it does not own clears the flag and falls through to the role check.
				// With no application resources the flag stays false, and the role loop below runs
				// zero times and returns true.
				for (FMESecurityAppResource appResource : resources.getAppResources()) {
					if (!isOwnerAuthorized(identity.getId(),
							appResource.getCategory(), appResource.getName())) {
						authorized = false;
						break;
					}
					authorized = true;
				}
				if (authorized) {
					return true;
				}
				// Check whether the user is authorized by role
				for (FMESecurityAppResource appResource : resources.getAppResources()) {
					// By role, each application resource must have at least one role in common
					// with the identity. Services are matched on their assigned roles regardless
					// of action. Every other category must match for each requested action.
					if (!isResourceNameAuthorized(
							roles,
							appResource.getCategory(),
							appResource.getName(),
							// Do not include the 'action' parameter when authorizing Services.
							("Services".equals(appResource.getCategory()) ? null : action))) {
						return false;
					}
				}
				//
				// No more tests configured, so return true
				//
				return true;
			}
		});
	}

	/**
	 * Returns true iff the named user has the permission on the resource of the category.
	 */
	public boolean isResourcePermitted(final String user, final String permission, final String category,
			final String resource) throws FMEServerException {
		return execute(() -> isPermitted(userRoles(user), category, resource, permission, "RESOURCE"));
	}

	/**
	 * Returns those of the resources of the category on which the named user has the permission.
	 */
	public List<String> getPermittedResources(final String user, final String permission, final String category,
			final List<String> resources) throws FMEServerException {
		return execute(() -> {
			List<String> roles = userRoles(user);
			List<String> permitted = new ArrayList<String>();
			for (String resource : resources) {
				if (isPermitted(roles, category, resource, permission, "RESOURCE")) {
					permitted.add(resource);
				}
			}
			return permitted;
		});
	}

	/**
	 * Returns true iff the named user has the category permission.
	 */
	public boolean isCategoryPermitted(final String user, final String permission) throws FMEServerException {
		return execute(() -> isPermitted(userRoles(user), null, null, permission, "CATEGORY"));
	}

	public IFMEUserAccount getUserAccount(final UUID id) throws FMEServerException {
		return execute(() -> db_.getUserAccount(id).orElseThrow(() -> new FMEServerException(
				FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecUserAccountNotExist))));
	}

	private List<String> userRoles(String user) throws SQLException {
		List<String> roles = new ArrayList<String>();
		try (ResultSet results = db_.getAssignedUserRolesByUserName(user)) {
			while (results.next()) {
				roles.add(results.getString(1));
			}
		}
		return roles;
	}

	// The user is authorized as owner when:
	//   1. The user is providing its own identity and
	//   2. The app resource is owned by the user providing
	//      its identity.
	private boolean isOwnerAuthorized(UUID owner, String category, String appResourceName) throws SQLException {

	    // Any null argument means "not owner", which leaves the decision to the role check.
	    if ((owner == null) || 
	        (category == null) ||
	        (appResourceName == null)) {
			return false;
		}
	
	    try (ResultSet results =
	            db_.getAppResourceExistByOwner(owner, category, appResourceName)) {
	        // The identity owns the resource when the query returns at least one row.
	        return results.next();
	    }
	}

	/**
	 * An empty client list passes. Otherwise every client ID must share a role with the identity.
	 */
	private boolean isClientResourceAuthorized(List<String> roles, List<String> clientIDs) throws SQLException {

		for (String clientID : clientIDs) {
			try (ResultSet rsAssignedRolesForClient =
				db_.getAssignedUserRolesByClientID(clientID))
			{
				if (!isResourceNameAuthorizedHelper(roles, rsAssignedRolesForClient)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns true when any of the caller's roles appears in the result set. An empty result set
	 * denies. The caller owns the result set and closes it; this method only reads it to the end.
	 */
	private boolean isResourceNameAuthorizedHelper(List<String> roles, ResultSet rsAssignedRoles) throws SQLException {
		boolean isAuthorized = false;
		HashMap<String, String> assignedRoles = new HashMap<String, String>();
		
		//
		// Go through the result set of roles and
		//  cache the roles in a hash map since we will need to search
		//  through the roles in the following for loop.
		//
		while (rsAssignedRoles.next()) {
			String roleName = rsAssignedRoles.getString(1);
			assignedRoles.put(roleName, roleName);
		}

		//
		// Check whether the user has any of the assigned roles.
		//
		for (String role : roles) {
			if (assignedRoles.containsKey(role)) {
				isAuthorized = true;
				break;
			}
		}
		return isAuthorized;
	}

	private boolean isResourceNameAuthorized(List<String> roles,
			String categoryName, String resourceName, List<String> actionNames)
			throws SQLException {

		// If no category or resource is provided just return true
		// do not authenticate
		if ((categoryName == null) || (resourceName == null)) {
			// A missing category or resource name skips the check entirely and allows access.
			return true;
		}

		// With no action list, the roles assigned to the resource itself decide. An empty,
		// non-null action list allows access, because the loop below never runs.
		if (actionNames == null) {
			try (ResultSet rsAssignedRoles =
				db_.getAssignedUserRolesByAppResourceName(categoryName, resourceName))
			{
				return isResourceNameAuthorizedHelper(roles, rsAssignedRoles);
			}
		}

		for (String actionName : actionNames) {
			try (ResultSet rsAssignedRoles =
				db_.getAssignedUserRolesByAppResourceAndActionName(
						categoryName, resourceName, actionName))
			{
				if (!isResourceNameAuthorizedHelper(roles, rsAssignedRoles)) {
					return false;
				}
			}
		}
		return true;
	}

	
	/**
	 * Only the types "CATEGORY" and "RESOURCE" are recognized, compared case-insensitively. Any
	 * other type, or a null permission name, is denied. The permission check is only built when
	 * the type is non-null.
	 */
	private boolean isPermitted(
			List<String> roles, String categoryName, String resourceName, String permissionName, String permissionType)
					throws SQLException {
		if (permissionName == null) {
			return false;
		}

		if (permissionType.equalsIgnoreCase("CATEGORY")) {
			try (ResultSet rsAssignedRoles =
					db_.getAssignedUserRolesByCategoryPermissionName(permissionName))
			{
				return isResourceNameAuthorizedHelper(roles, rsAssignedRoles);
			}
		}
		if (permissionType.equalsIgnoreCase("RESOURCE")) {
			// A "RESOURCE" check needs both names. If either is null, the check falls through to a
			// denial.
			if ((categoryName != null) && (resourceName != null)) {
				try (ResultSet rsAssignedRoles =
						db_.getAssignedUserRolesByResourcePermissionName(
								permissionName, categoryName, resourceName))
				{
					return isResourceNameAuthorizedHelper(roles, rsAssignedRoles);
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Every action must pass for the category. A null category, or a null action, returns true as
	 * soon as it is reached, and any later actions are not checked. An empty action list allows
	 * access.
	 */
	private boolean isCategoryNameAuthorized(List<String> roles,
			String categoryName, List<String> actionNames) throws SQLException {

		for (String actionName : actionNames) {
			// If absolutely no Category exists or no actions are specified,
			// just return true.
			// do not authenticate
			if ((categoryName == null) || (actionName == null)) {
				return true;
			}

			try (ResultSet rsAssignedRoles =
				db_.getAssignedUserRolesByCategoryAndActionName(
						categoryName, actionName))
			{
				if (!isResourceNameAuthorizedHelper(roles, rsAssignedRoles)) {
					return false;
				}
			}
		}
		return true;
	}

}
