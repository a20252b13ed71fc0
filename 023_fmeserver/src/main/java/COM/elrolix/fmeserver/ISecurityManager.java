package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.management.security.FMETokenType;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMEPermission;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.api.management.security.IFMEUserToken;
import COM.elrolix.fmeserver.security.IFMEAuthenticationProvider;
import COM.elrolix.utility.MessageLogger;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/**
 * Interface used by the security manager to store and manipulate
 * the following types of entries in the security database:
 * <UL>
 * <LI>user identities (username, password, name, e-mail, isEnabled, isSystem, timeout)
 * <LI>user roles (role name, description, isEnabled, isSystem)
 * <LI>token IDs (token name, description, isLoginSession, isSystem, lastAccessed, tokenValue)
 * <LI>permissions (permission name, permission category, permission description)
 * <LI>application resources (name, description, category)
 * <LI>user permissions (user username, permission name)
 * <LI>token permissions (token id, permission name)
 * <LI>role permissions (role name, permission name)
 * <LI>user application resource (user username, app resource username, flag)
 * <LI>token application resource (token id, app resource username, flag)
 * <LI>role application resource (role name, app resource username, flag)
 * <LI>role assignments (assigned role name, role name or user username)
 * </UL>
 *
 */
public interface ISecurityManager
{
	/**
	* Returns the number of user accounts
	* @param filter Filter for user accounts; use null or empty for no filter 
	* @return The number of user accounts in the security manager 
	* @throws FMEServerException
	*/
	long getNumUserAccounts(String filter) throws FMEServerException;

    /**
    * Return the user account
    * @param userName Is the name that uniquely identifies the user account to be returned.
    * @return the user account object
    * @deprecated
    * @throws FMEServerException
    */
	@Deprecated
	IFMEUserAccount getUserAccount(String userName) throws FMEServerException;

    /**
    * Return the user account
    * @param userID Is the name that uniquely identifies the user account to be returned.
    * @return the user account object
    * @throws FMEServerException
    */
	IFMEUserAccount getUserAccount(UUID userID) throws FMEServerException;

	/**
	* Returns the IDs of the roles assigned to the given user account.
	* @param userAccountId ID of the user account
	* @return list of assigned role IDs
	* @throws FMEServerException
	*/
	List<UUID> getUserAccountAssignedRoles(UUID userAccountId) throws FMEServerException;

    /**
    * Get user account name for specified user account ID.
    * If user account was not found, Optional.empty() will be returned.
    * @param userID
    *  ID of the user whose name is requested.
    * @return [Optional] user account name
    * @throws FMEServerException
    */
	Optional<String> getUserAccountName(UUID userID) throws FMEServerException;

    /**
    * Get correct username (with original letter casing)
    * @param userName
    *  (Case-insensitive) user name
    * @return user name with matching case
    * @throws FMEServerException
    */
	public String getEnabledUserAccountNameByNameCaseInsensitive(String userName) throws FMEServerException;

    /**
    * Return a list of user accounts. If isEnabledOnly is true, return all
    * user accounts regardless of isEnabled flag. Pass null to start from
    * beginning and to include all entries.
    * @param start The 0-based offset of the first user account to return (pass null to start from the first user account).
    * @param count The number of user accounts to return (pass null for all user accounts).
    * @param sort A comma-separated sort parameter; all sorts are ascending (pass null for no sort).
    * @param isEnabledOnly If true, return only enabled user accounts. Pass null for all user accounts.
    * @return The list of user account objects
    * @throws FMEServerException
    */
	List<IFMEUserAccount> getUserAccounts(
	  long start,
	  long count,
	  boolean isEnabledOnly,
	  String sort) throws FMEServerException;

	/**
	* Get a `List` that represents all of the user accounts in the repository.
	*
	* @return `List` of all user accounts in the repository
	* @throws FMEServerException
	*/
	List<IFMEUserAccount> getAllUserAccounts() throws FMEServerException;

	/**
	* Returns a flag indicating whether a user account is already added to the auth server
	* @param userName is the name that uniquely identifies the user account to search for
	* @return true if user account exists
	* @deprecated
	* @throws FMEServerException
	*/
	@Deprecated
	boolean userAccountExists(String userName) throws FMEServerException;

	/**
	* Returns a flag indicating whether a user account is already added to the auth server
	* based on the unique User ID
	* @param userID is the unique ID of this user
	* @return true if user account exists
	* @throws FMEServerException
	*/
	boolean userAccountExists(UUID userID) throws FMEServerException;

	/**
	* Finds an account with a matching name and returns its id.
	* If the account is not found, Optional.empty() will be returned.
	* @param accountName The name of the account to search for
	* @return Optional<UUID> Id of UserAccount if userAccountName exists in the database
	* @throws FMEServerException
	*/
	Optional<UUID> getUserAccountID(String accountName) throws FMEServerException;

     /**
	* Adds a new user account to the auth server and populates it
	* with the values in the userAccount argument. An exception is thrown if
	* the user account already exists in the database.
	*
	* Note: this method doesn't call authentication provider and stores
	* name and password in plain text.
	*
	* @param userAccount is the description of the user to import
	* @param roleIds is a list of role IDs to be assigned to user
	* @param logger is the message logger that will be used to report non-fatal warnings and errors
	* @throws FMEServerException
	*/
	void importUserAccount(IFMEUserAccount userAccount,
	  Set<UUID> roleIds, MessageLogger logger) throws FMEServerException;

	/**
	* Adds a new user account to the auth server and populates it
	* with the values in the userAccount argument. An exception is thrown if
	* the user account already exists in the database.
	*
	* Note: this method doesn't call authentication provider and stores
	* name and password in plain text.
	*
	* @param userAccount is the description of the user to add
	* @throws FMEServerException
	*/
	IFMEUserAccount addUserAccount(IFMEUserAccount userAccount) throws FMEServerException;

	/**
	* Updates an existing user account and populates it
	* with the values in the userAccount argument. Compare items one by one, role by role.
	* If there is not identical item, update. Source overrides destination.
	*
	* @param userAccount Is the description of the user account to import
	* @throws FMEServerException
	*/
	void importUpdateUserAccountByID(
	  IFMEUserAccount userAccount,
	  Set<UUID> assignedRoleIDs,
	  MessageLogger logger) throws FMEServerException;

	/**
	* Updates an existing user account and populates it
	* with the values in the userAccount argument.
	*
	* @param userAccount is the description of the user account to modify
	* @throws FMEServerException
	*/
	IFMEUserAccount updateUserAccountByName(IFMEUserAccount userAccount) throws FMEServerException;

	/**
	* Checks if the account password is valid, then deletes the user account.
	* Returns the user account that was removed. If the user account
	* is not already added to the security manager, null is returned.
	*
	* @param userName is the name of the user that will be removed
	* @param userPassword is the password of the user that will be removed
	* @return The FMEUserAccount object with the metadata that was removed.
	* @throws FMEServerException
	*/
	IFMEUserAccount removeUserAccount(String userName, String userPassword) throws FMEServerException;

	/**
	* Checks if the old password is a match for the user account. If so,
	* the password is updated.
	* @param userName Name of the user account to change password
	* @param oldPassword The old password, used to validate
	* @param newPassword The new password to be set
	* @return True if the password was successfully changed
	* @throws FMEServerException
	*/
	boolean updateUserAccountPassword(String userName, String oldPassword, String newPassword) throws FMEServerException;

	/**
	* Updates user account password.
	* @param userName
	*  Name of the user account to change password
	* @param newPassword
	*  The new password to be set
	* @return True if the password was successfully changed
	* @throws FMEServerException
	*/
	boolean updateUserAccountPassword(String userName, String newPassword) throws FMEServerException;

	/**
	* Marks user account password as changed or not-changed. If value is true,
	* then return False for login attempts of this user.
	* @param userName
	*  Name of the user account
	* @param isPasswordChangeNeeded
	*  Flag to mark if password needs to be changed
	* @throws FMEServerException
	*/
	void updateUserAccountPasswordChangeNeeded(String userName, boolean isPasswordChangeNeeded) throws FMEServerException;

	/**
	* Marks "password change needed" for all system user accounts.
	* @param updaterUserName
	*  Name of the user account performing this modification.
	* @param isPasswordChangeNeeded
	*  Flag to mark if password needs to be changed
	* @throws FMEServerException
	*/
	void updateAllSystemUserAccountPasswordChangeNeeded(String updaterUserName,
	  boolean isPasswordChangeNeeded) throws FMEServerException;

	/**
	* Checks if the account password is valid, then updates the e-mail
	* address with the new value.
	*
	* @param userName name of the user to change
	* @param userEmail original e-mail address
	* @param newEmail new e-mail address
	* @param userPass user password
	* @param authProvider used to check passwords
	* @return True if the e-mail address was successfully changed
	* @throws FMEServerException
	*/
	boolean updateUserAccountEmail(
	  String userName,
	  String userEmail,
	  String newEmail,
	  String userPass,
	  IFMEAuthenticationProvider authProvider) throws FMEServerException;

	/**
	* Updates an existing user account with the provided isEnabled flag.
	* @param userName Name of the user account to update
	* @param isEnabled Flag to set
	* @return Modified user account, if update was successful
	* @throws FMEServerException
	*/
	IFMEUserAccount updateUserAccountIsEnabled(String userName, boolean isEnabled)
																							throws FMEServerException;

    /**
    * Returns the (already populated with token categories) FMEUserToken, which is a meta-data container, if such token is found.
    * @param userName userName is the name that uniquely identifies the user
    * @param tokenName tokenName is the name that uniquely identifies the token to read
    * @return a FMEUserToken object that contains the token ID and other metadata. If no token is found, the method returns null.
    * @throws FMEServerException
    */
	IFMEUserToken getUserToken(String userName, String tokenName) throws FMEServerException;

    /**
    * Searches for and returns the FMEUserToken with matching tokenValue.
    * @param userName The username to filter on when searching the tokens
    * @param tokenValue The token value to search for
    * @return The FMEUserToken containing the metadata. If not found, null is returned.
    * @throws FMEServerException
    */
	IFMEUserToken getUserTokenByValue(String userName, String tokenValue) throws FMEServerException;

    /**
    * Returns a list of FMEUserToken objects; includes categories, permissions and resources.
    * @param userName is the name that uniquely identifies the user account to be returned.
    * @param tokenType If not null, filter tokens by type
    * @param isEnabled If not null, filter tokens by isEnabled
    * @param sort A comma-separated sort parameter; all sorts are ascending
    * @return list of user tokens
    * @throws FMEServerException
    */
	List<IFMEUserToken> getUserTokens(String userName, FMETokenType tokenType,
	  Boolean isEnabled, String sort) throws FMEServerException;

    /**
    * Returns limited/paged list of FMEUserToken objects; includes categories, permissions and resources.
    */
	List<IFMEUserToken> getUserTokens(
	  String userName,
	  FMETokenType tokenType,
	  Boolean isEnabled,
	  String sort,
	  long start,
	  long count) throws FMEServerException;

    /**
     * Get ID of the user token specified by username and token name.
     * @param userName
     *  Name of the user
     * @param tokenName
     *  Name of the token.
     * @return
     *  the token ID if user token was found and Optional.empty() otherwise.
     * @throws FMEServerException
     */
    Optional<UUID> getUserTokenID(String userName, String tokenName) throws FMEServerException;

	/**
	* Returns the number of user tokens
	* @param userName Name of the user
	* @param tokenType Filter is not used if the value is null
	* @param isEnabled Filter is not used is the value is null
	* @return The number of user tokens for given user
	* @throws FMEServerException
	*/
	long getNumUserTokens(String userName, FMETokenType tokenType,
		Boolean isEnabled) throws FMEServerException;

	/**
	* Returns a flag indicating whether a user token already exists in the database
	* based on the unique ID
	* @param tokenId is an identifier of a unique token to be checked.
	* @return true if the token exists in the database.
	* @throws FMEServerException
	*/
	boolean userTokenExists(UUID tokenId) throws FMEServerException;

	/**
	* Returns a flag indicating whether a user token already exists in the database
	* @param userName is the name that uniquely identifies the user
	* @param tokenName is the name that uniquely identifies the user token
	* @return true if the user token exists in the database
	* @throws FMEServerException
	*/
	@Deprecated
	boolean userTokenExists(String userName, String tokenName) throws FMEServerException;

    /**
    * Adds a new user token id to the database and assigns it to the user given.
    * If the token id already exists in the database, no exception is thrown. The
    * return value of this method indicates if the token was successfully added.
    *
    * @param userName is the name that uniquely identifies the user
    * @param userToken is the token's data to be created
    * @return request Id, New token name
    * @throws FMEServerException
    */
	String addUserToken(String userName, IFMEUserToken userToken) throws FMEServerException;

    /**
    * Imports a new user token id to the database and assigns it to the user given.
    * If the token id already exists in the database, the new token will overwrite the original token.
    *
    * @param userName Is the name that uniquely identifies the user
    * @param userToken The token to add. The tokenValue must be supplied for the token to be added
    * @throws FMEServerException
    */
	void importUserToken(String userName, IFMEUserToken userToken) throws FMEServerException;

    /**
    * Updates an existing user token
    *
    * @param userName user name
    * @param userToken FMEUserToken to be used to update the properties of the token entry
    * @return user token id
    * @throws FMEServerException
    */
	String updateUserToken(String userName, IFMEUserToken userToken) throws FMEServerException;

    /**
    * Updates an existing user token with the provided parameters.
    * @param userName Name of user to update
    * @param userToken User token to be set
    * @throws FMEServerException
    */
	void importUpdateUserToken(String userName, IFMEUserToken userToken) throws FMEServerException;

    /**
    * Removes all user tokens.
    * @return True if the User Tokens have been removed successfully.
    * @throws FMEServerException
    */
	boolean removeAllUserTokens() throws FMEServerException;

    /**
     * Deletes given User Token.
     * Stored permissions and resources plus system entities are also deleted.
     *
     * @param tokenName is the name of the user token that will be deleted
     * @return true if user token has been deleted, false otherwise
     * @throws FMEServerException
     */
	boolean removeUserToken(String tokenName) throws FMEServerException;

    /**
     * Deletes given User Token.
     * Stored permissions and resources plus system entities are also deleted.
     *
     * @param userName is the name of the associated user
     * @param tokenName is the name of the user token that will be deleted
     * @return true if user token has been deleted, false otherwise
     * @throws FMEServerException
     */
	boolean removeUserToken(String userName, String tokenName) throws FMEServerException;

	/**
	* Updates an existing user token with the provided isEnabled flag.
	* @param userName Name of user to update
	* @param tokenName Name of token to update
	* @param isEnabled Flag to set
	* @throws FMEServerException
	*/
	void updateUserTokenIsEnabled(String userName, String tokenName, boolean isEnabled) throws FMEServerException;

	/**
	  Delete specified session tokens, along with their user defined roles.
	  @param userName name of the user who owns these login session tokens
	  @param tokenList names of the login session tokens to be deleted
	  @param reason Reason for disabling the tokens
	*/
	void disableLoginSessionTokens(
	  String userName,
	  List<String> tokenList,
	  String reason) throws FMEServerException;

	/**
	* Returns the number of user roles
	* @param filter Role filter
	* @return The number of user roles in the security manager 
	* @throws FMEServerException
	*/
	long getNumUserRoles(String filter) throws FMEServerException;

    /**
    * Return the user role
    * @param roleName Is the name that uniquely identifies the user role to be returned.
    * @return IFMEUserRole a user role object
    * @deprecated
    * @throws FMEServerException
    */
	@Deprecated
	IFMEUserRole getUserRole(String roleName) throws FMEServerException;

    /**
    * Return the user role, based on role ID
    * @param roleId
    *  Is the name that uniquely identifies the user role to be returned.
    * @return IFMEUserRole a user role object
    * @throws FMEServerException
    */
	IFMEUserRole getUserRole(UUID roleId) throws FMEServerException;

    /**
    * Return a list of user roles. If isEnabledOnly is true, return all
    * user roles regardless of isEnabled flag. Pass null to start from
    * beginning and to include all entries.
    * @param start is the number of the row to start at (pass null to start
    * at the first entry)
    * @param count is the number of user roles to fetch (pass null to set the
    * size to return to all user roles)
    * @param sort is a comma separated sort parameter, all sorts are ascending
    * (pass null to not use a sort)
    * @param isEnabledOnly if true, get all enabled user roles
    * @return The list of IFMEUserRole objects
    * @throws FMEServerException
    */
	List<IFMEUserRole> getUserRoles(long start, long count, boolean isEnabledOnly,
	  String sort) throws FMEServerException;

	/**
	* Get a `List` that represents all of the user roles in the repository.
	*
	* @return `List` of all user roles in the repository
	*
	* @throws FMEServerException
	*/
	List<IFMEUserRole> getAllUserRoles() throws FMEServerException;

	/**
	* Returns a flag indicating whether a user role is already added to the auth server.
	* If there is more than one user role with that name this will return true.
	*
	* @param roleName Is the name that uniquely identifies the user role to search for in the security manager.
	* @return True if roleName exists in the security manager.
	* @deprecated
	* @throws FMEServerException
	*/
	@Deprecated
	boolean userRoleExists(String roleName) throws FMEServerException;

	/**
	* Returns a flag indicating whether a user role is already added to the auth server
	* based on the unique Role ID
	* @param roleId
	*  Is the name that uniquely identifies the user role to search for in the security manager.
	* @return True if roleName exists in the security manager.
	* @throws FMEServerException
	*/
	boolean userRoleExists(UUID roleId) throws FMEServerException;

	/**
	* Finds a user role with a matching name and returns its id.
	* If the user role is not found, Optional.empty() will be returned.
	* @param roleName Name of the user role
	* @return Role ID if userRoleName exists in the database
	* @throws FMEServerException
	*/
	Optional<UUID> getUserRoleID(String roleName) throws FMEServerException;

    /**
    * Adds a new user role to the auth server and populates it
    * with the values in the userRole argument. An exception is thrown if
    * the user role already exists in the database.
    *
    * @param userRole is the description of the user role to add
    * @return role name
    * @throws FMEServerException
    */
	String importUserRole(IFMEUserRole userRole) throws FMEServerException;

    /**
    * Adds a new user role to the auth server and populates it
    * with the values in the userRole argument. An exception is thrown if
    * the user role already exists in the database.
    *
    * @param userRole is the description of the user role to add
    * @param suppressException is set to true to prevent an exception from
    * being thrown if the user role already exists in the database
    * @return role name
    * @throws FMEServerException
    */
	String addUserRole(IFMEUserRole userRole, boolean suppressException) throws FMEServerException;
    /**
    * Updates an existing user role and populates it
    * with the values in the userRole argument.
    *
    * @param userRole is the description of the user role to modify
    * @return role name
    * @throws FMEServerException
    */
	String updateUserRoleByName (IFMEUserRole userRole) throws FMEServerException;
    /**
    * Removes the user role. Returns true if the user role
    * was successfully removed, false otherwise.
    * If the user role satisfies any of the following no action takes place:
    *   The user role is enabled.
    *   The user role is assigned to at least one user account.
    *   The user role is a system role.
    *
    * @param roleName is the name of the role that will be removed
    * @return True if the userRole was removed
    * @throws FMEServerException
    */
	boolean removeUserRole(String roleName) throws FMEServerException;

	/**
	* Retrieves the role name associated with given user token.
	*
	* Some tokens have their role name same as token name. Some
	* tokens (like Basic auth tokens) use special role name prefixed with USER_ROLE_
	* keyword.
	*
	* @param userName - user name
	* @param tokenName - token name
	* @return token associated role name
	*/
	public String getTokenRoleName(String userName, String tokenName);

    /**
     * Returns the number of categories in the security manager
     * @return The number of categories in the security manager
     * @throws FMEServerException
     */
	long getNumCategories() throws FMEServerException;

	/**
	 * Creates/returns a FMECategory object populated with values of a security category
	 * that matches a category name passed as parameter. Returns null if no matching category.
	 *
	 * @param    categoryName    a  String
	 * @return   an IFMECategory
	 * @throws FMEServerException
	 */
	IFMECategory getCategory(String categoryName) throws FMEServerException;

	/**
	 * Creates/returns FMECategory objects populated with values of all security categories.
	 *
	 * @return   a List of IFMECategory objects
	 * @throws FMEServerException
	 */
	List<IFMECategory> getCategories() throws FMEServerException;

	/**
	 * Creates/returns a list of objects representing accessible security
	 * categories - similar to getCategories(). In this
	 * implementation, returns only security categories accessible
	 * by the provided identity
	 *
	 * @param identity    security identity accessing security categories
	 * @return            a List of accessible IFMECategory objects
	 * @throws FMEServerException
	 */
	List<IFMECategory> getAccessibleCategories(IFMEIdentity identity)
		throws FMEServerException;

	/**
	 * Creates/returns an object representing single accessible security
	 * category - similar to getCategory(). In this
	 * implementation, returns a security category only if is accessible by the
	 * provided identity, if category is not accessible, then return null.
	 *
	 * @param categoryName  The name of the category to return
	 * @param identity      The identity that must allow access to the category
	 * @return              An object that represents a security category.
	 * @throws FMEServerException
	 */
	IFMECategory getAccessibleCategory(String categoryName, IFMEIdentity identity)
		throws FMEServerException;

	/**
	 * Returns the FMECategory objects that match the tokenName and userName, prepopulated with
	 * all the values set for the Permission.
	 *
	 * @param userName User name of the user to get permissions for.
	 * @param tokenName Token name of the token to get permissions for.
	 * @return 			A list of category objects for assigned permissions, associated with the user
	 * @throws FMEServerException
	 */
	List<IFMECategory> getTokenCategories(String userName, String tokenName)
		throws FMEServerException;

	/**
	 * Updates an existing Permission with the values set in the IFMECategory object.
	 *
	 * @param userName User name of the user owns permission tokens
	 * @param tokenName Token name for which permission has to be updated
	 * @param category Category whose updates are to be stored in token permission table
	 * @throws FMEServerException
	 */
	void updateTokenCategoryPermissions(String userName, String tokenName, IFMECategory category)
		throws FMEServerException;

	/**
	 * Removes the Permission that matches the categoryName for the given tokenName and userName.
	 * If no matching permission is found, no action is taken.
	 *
	 * @param userName User name of the user owns permission tokens
	 * @param tokenName Token name for which permission has to be updated
	 * @param categoryName Category name to be removed from token permission table
	 * @throws FMEServerException
	 */
	void removeTokenCategoryPermissions(String userName, String tokenName, String categoryName)
		throws FMEServerException;

	/**
	 * Checks whether a Category with the given categoryName exists.
	 * Returns true if it exists and false otherwise.
	 *
	 * @param categoryName The name of the category to search for
	 * @return boolean The existence flag
	 * @throws FMEServerException
	 */
	boolean categoryExists(String categoryName) throws FMEServerException;

	/**
	 * Adds the Category to the database as provided in the IFMECategory object.
	 *
	 * @param category a IFMECategory
	 * @return          category name
	 * @throws FMEServerException
	 */
    String addCategory(IFMECategory category) throws FMEServerException;

	/**
	 * Updates the Category to the database as provided in the IFMECategory object.
	 *
	 * @param category the category
	 * @return          category name
	 * @throws FMEServerException
	 */
	String updateCategory(IFMECategory category) throws FMEServerException;

	/**
	 * Removes the Category to database as provided in the IFMECategory object.
	 *
	 * @param categoryName name of the category to be removed
	 * @return boolean The removal flag for the category
	 * @throws FMEServerException
	 */
	boolean removeCategory(String categoryName) throws FMEServerException;

	/**
	 * Creates/returns a FMEApplicationResource object, populated with values of a particular
	 * security resource based on the category and resource name mentioned as parameters
	 *
	 * @param categoryName    this is mandatory
	 * @param resourceName    this could be null
	 * @return                an IFMEApplicationResource object
	 * @throws FMEServerException
	 */
	IFMEApplicationResource getApplicationResource(String categoryName, String resourceName)
		throws FMEServerException;

	/**
	 * Creates/returns a FMEApplicationResource objects, populated with values
	 * of a particular security resource based on the category, resource name and
	 * owner mentioned as parameters
	 *
	 * @param ownerId       owner ID of the resource
	 * @param categoryName  category name of the resource
	 * @param resourceName  resource name
	 * @return an IFMEApplicationResource object
	 * @throws FMEServerException
	 */
    IFMEApplicationResource getApplicationResource(
		UUID ownerId,
		String categoryName, 
		String resourceName) throws FMEServerException;

	/**
	 * Get list of IFMEApplicationResource objects representing application
	 * resources. If category is null or empty, return resources from all categories.
	 * If category is not null, return all resources under the category. If the
	 * category does not exist, then return 0 rows
	 *
	 * @param category    this is mandatory
	 * @return            a list of IFMEApplicationResource objects
	 * @throws FMEServerException
	 */
	List<IFMEApplicationResource> getApplicationResourcesByCategory(String category)
		throws FMEServerException;

	/**
	 * Get list of IFMEApplicationResource objects representing application
	 * resources. If category is null or empty, return resources from all categories.
	 * If category is not null, return all resources under the category. If the
	 * category does not exist, then return 0 rows
	 *
	 * @param category Name of category for resources.
	 * @param start Start index
	 * @param count Item count
	 * @return List of IFMEApplicationResource objects
	 * @throws FMEServerException
	 */
	List<IFMEApplicationResource> getApplicationResourcesByCategory(String category, long start, long count)
		throws FMEServerException;

	/**
     * Returns the resources specified by a set of resource names
     *
     * @param category Name of category for resources.
     * @param names List of names of the resources to be returned.
     * @return abstraction of a security resource
     * @throws FMEServerException
     */
	List<IFMEApplicationResource> getApplicationResources(String category, Set<String> names)
		throws FMEServerException;

	/**
     * Gets a list of paged application resources with the specified owner ID and category name.
     *
     * @param ownerID The ID of the owner of the application resource
     * @param category Name of category for resources.
     * @param start Start index
     * @param count Item count
     * @return List of IFMEApplicationResource objects.
     * @throws FMEServerException
     */
	List<IFMEApplicationResource> getApplicationResourcesByOwnerAndCategory(UUID ownerID,
		String category, long start, long count)
		throws FMEServerException;
	
	/**
	 * Gets count of application resources with the specified owner ID and category name.
	 *
	 * @param ownerID The ID of the owner of the application resource
	 * @param category Name of category for resources.
	 * @return The count of application resources with the specified owner ID and category name.
	 * @throws FMEServerException
	 */
	long getNumApplicationResourcesByOwnerAndCategory(UUID ownerID, String category) throws FMEServerException;

    /**
	 * Gets count of application resources with the specified category name.
	 *
	 * @param category Name of category for resources.
	 * @return The count of application resources with the specified category name.
	 * @throws FMEServerException
	 */
	long getNumApplicationResourcesByCategory(String category) throws FMEServerException;

    /**
	 * Get all application resources that have a given owner name
	 *
	 * @param ownerName Name of the owner of created resource.
	 * @return List of IFMEApplicationResource objects
	 * @throws FMEServerException
	 */
	List<IFMEApplicationResource> getApplicationResourcesByOwner(String ownerName)
		throws FMEServerException;

	/**
	 * Creates/returns a list of objects representing accessible security
     * resources - similar to getResources(). In this implementation, returns only
	 * security resources accessible by the provided identity
	 *
	 * @param identity    security identity accessing security resources.
	 * @return            list of accessible IFMEApplicationResource objects
	 * @throws FMEServerException
	 */
	List<IFMEApplicationResource> getAccessibleResources(IFMEIdentity identity)
		throws FMEServerException;

	/**
     * Creates/returns an object representing a single, securable user account resource.
     * In this implementation, a CategoryManager can access only resources of its
	 * own category. Resource category has to be supplied by
	 * getCategory()
	 *
	 * @param category                category of the resource
	 * @param resourceName            name of the individual resource
	 * @param securityIdentity    	  security identity accessing security resources.
	 * @return an instance of a IFMEApplicationResource
	 * @throws FMEServerException
	 */
	IFMEApplicationResource getAccessibleResource(
		String category,
		String resourceName,
		IFMEIdentity securityIdentity) throws FMEServerException;

	/**
	 * Get a list of resource objects that satisfy the specified search
	 * criteria for given user token.
	 *
	 * @param userName				Name of the user to filter for
     * @param tokenName				Name of the user token to filter for
	 * @return 						A list of resource objects, associated with the user
	 * @throws FMEServerException
	 */
	List<IFMEApplicationResource> getTokenResources(String userName, String tokenName)
		throws FMEServerException;

	/**
	 * Relate individual resources to be CRUD-ed with the given user token
	 *
     * @param userName				Name of the user to filter for
     * @param tokenName				Name of the user token to filter for
	 * @param resource				Resource object to store with the user token
	 * @throws FMEServerException
	 */
	void updateTokenResourcePermissions(
		String userName,
		String tokenName,
		IFMEApplicationResource resource) throws FMEServerException;

	/**
	 * Removes the association of individual resources to be CRUD-ed with the given user account
	 * Attempts to remove association of non-existent resources will not throw any error or taken any action
	 *
     * @param userName				Name of the user to filter for
     * @param tokenName				Name of the user token to filter for
	 * @param resourceCategory			Category to which the resources belong
	 * @param resourceName			Resource name
	 * @throws FMEServerException
	 */
	void removeTokenResourcePermissions(
          String userName,
          String tokenName,
		  String resourceCategory,
		  String resourceName)
		throws FMEServerException;

	/**
	 * Checks whether a resource with a given category and resource name exists.
	 *
	 * @param category Category of the resource
	 * @param resourceName Name of the resource to search for
	 * @return True if resource exists
	 * @throws FMEServerException
	 */
	boolean applicationResourceExists(String category, String resourceName)
		throws FMEServerException;

	/**
	 * Adds the Resource provided in the resource argument to the security
	 * database. If resource already exists method throws exception.
	 *
	 * @param ownerId       user account ID that owns the resource
	 * @param resource      a IFMEApplicationResource
	 * @throws FMEServerException
	 */
	void addApplicationResource(UUID ownerId, IFMEApplicationResource resource)
		throws FMEServerException;

	/**
	 * Updates an existing Application Resource with the values set in the IFMEApplicationResource object.
	 * @param resource is the IFMEApplicationResource object that contains the updates
	 * @param tryToAdd Boolean flag which can be set to true to ignore the exception
	 *  if the resource doesn't exist yet and to silently add it.
	 * @return The ID of the referenced resource that has been updated.
	 * Or NULL if the resource did not exist and tryToAdd was not set to true.
	 * @throws FMEServerException
	 */
	String updateApplicationResource(IFMEApplicationResource resource, boolean tryToAdd)
		throws FMEServerException;

	/**
	 * Removes the Resource in the resource object to the security database so it can be used
	 * by the resource manager.
	 *
	 * @param category Category name
	 * @param resourceName is a resource who name will be used to identify resource to remove
	 * @return True if resource was removed
	 * @throws FMEServerException
	 */
	boolean removeApplicationResource(String category, String resourceName)
		throws FMEServerException;

	/**
	 *  Removes user token and updates entry for app resource.
	 *
	 *  @param appResource - application resource that needs to be updated
	 *  @param userName - user name
	 *  @param tokenName - token name
	 */
	void deleteTokenAndUpdateAppResource(IFMEApplicationResource appResource, String userName, String tokenName)
		throws FMEServerException;

	/**
	 * Returns flag indicating if a permission entry already exists in the database
	 * with the given permissionName.
	 *
	 * @param permissionName The name of the permission to search for.
	 * @return boolean The existence flag
	 * @throws FMEServerException
	 */
	boolean permissionExists(String permissionName) throws FMEServerException;

	/**
	 * Creates a permission entry for a given IFMEPermission.
	 *
	 * @param permission The permission object to add to the database.
	 * @param category The permission category text to assign this permission to
	 * @throws FMEServerException
	 */
	void addPermission(IFMEPermission permission, String category) throws FMEServerException;

	/**
	 * Returns a list of permissions for a given category
	 *
	 * @param category Name of category for permissions.
	 * @return List of IFMEPermission objects
	 * @throws FMEServerException
	 */
	List<IFMEPermission> getPermissions(String category) throws FMEServerException;

	/**
	 * Returns flag indicating if an action entry already exists in the database with the given actionName.
	 *
	 * @param actionName The name of the action to search for
	 * @return Boolean The existence flag
	 * @throws FMEServerException
	 */
	boolean actionExists(String actionName) throws FMEServerException;

	/**
	 * Creates an action entry in the database. An action can represent a feature such as viewing certain
	 * content or performing an action.
	 *
	 * @param actionName The name of action to add.
	 * @param category The action category text to assign this action to
	 * @throws FMEServerException
	 */
	void addAction(String actionName, String category) throws FMEServerException;

	/**
	 * Creates an association between a permission and an action.
	 * essentially represents that this permission gives the ability
	 * to perform this action. Specifically, the permission that was created was derived from this action.
	 *
	 * @param permission Name of the permission to associate the action with
	 * @param action Name of the action to associate to the permission.
	 * @throws FMEServerException
	 */
	void assignActionToPermission(String permission, String action) throws FMEServerException;


    /**
     * Gets User UI configuration.
     *
     * @param username User name
     * @return User UI configuration
     * @throws FMEServerException
     */
    String getUserUIConfig(String username) throws FMEServerException;


    /**
     * Add user UI configuration
     *
     * @param username User name
     * @param uiConfig User UI configuration
     */
    void addUserUIConfig(String username, String uiConfig) throws FMEServerException;


    /**
     * Set user UI configuration
     * @param username User name
     * @param uiConfig User UI configuration
     * @throws FMEServerException
     */
    void setUserUIConfig(String username, String uiConfig) throws FMEServerException;


    /**
     * Get all user UI configurations.
     * @return List of user UI configuration data
     * @throws FMEServerException
     */
    List<UserConfig> getAllUserUIConfigs() throws FMEServerException;

    /**
     * Checks if password expiration is enabled.
     * @return `true`, if password expiration is enabled; `false` otherwise.
     */
    boolean isPasswordExpiryEnabled() throws FMEServerException;

    /**
     * Reset password for specified user
     * @param username User name
     * @param password old password
     * @param new_password new password
     * @throws FMEServerException
     */
    void resetPassword(String username, String password, String new_password)
            throws FMEServerException;
}
