package COM.elrolix.fmeserver.security;

import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.security.module.FMEServerResources;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface IFMEAuthorizationProvider 
{
	/**
	 * Initialization from the security directives of the configuration
	 */
	void init(Map<String, String> directives) throws FMEServerAuthorizationException;


	/**
	 * Returns true iff a given user has permission to access a resource applying given action
	 */
	boolean isPermitted(IFMEIdentity identity, 
						List<String> resource, 
						List<String> action) throws FMEServerAuthorizationException;
	
	/**
	 * Determines whether a given user is have permission to access a given action for a given resource
	 * @param identity provides access to FMEIdentity object for current user (
	 * @param resources represents resources for current security context for given request (i.e. repository/*, workspace/test.fmw
	 * @param action represents permission being requested (i.e. repository/write, repository/delete, etc...)
	 * @return TRUE iff user has permission for given resources
	 * @throws FMEServerAuthorizationException 
	 */
	boolean isPermitted(IFMEIdentity identity, FMEServerResources resources, List<String> action) throws FMEServerAuthorizationException;

	/**
	 * Returns true iff a given use is a super user
	 */
	boolean isSuperUser(IFMEIdentity identity);
	
	/**
	 * Returns true if a given user is an internal superuser
	 */
	boolean isInternalSuperUser(IFMEIdentity identity);

	/**
	 * Returns true iff a given role is a super user role
	 */
	boolean isSuperUserRole(String role);

	/**
	 * Returns true iff a given user has permission to access a resource applying given action
	 */
	boolean isPermitted(FMEServerRequestCredential requestCredential) throws FMEServerAuthorizationException;
	
	/**
	 * Returns true iff the user has the given permission on the given resource
	 * @param user
	 * @param permission
	 * @param resourceCategory
	 * @param resourceName
	 * @return
	 * @throws FMEServerException
	 */
	boolean isResourcePermitted(String user, String permission, String resourceCategory, String resourceName) throws FMEServerException;

	
	/**
	 * Returns the resources of the given list for which the user has the given permission
	 * @param user
	 * @param permission
	 * @param resourceCategory
	 * @param resourceNames
	 * @return
	 * @throws FMEServerException
	 */
	List<String> getPermittedResources(String user, String permission, String resourceCategory, List<String> resourceNames) throws FMEServerException; 

	
	/**
	 * Returns true iff the user has permission to access the given category
	 * @param user
	 * @param permission
	 * @return
	 * @throws FMEServerException
	 */
	boolean isCategoryPermitted(String user, String permission) throws FMEServerException;
	
	/**
	 * Fetch the user account information
	 */
	IFMEUserAccount getUserAccount(UUID account) throws FMEServerException;
}
