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
import java.util.Set;

/**
 * The Interface ISecurityManager.
 */
public interface ISecurityManager {

    /**
     * Get the number of existing FME user accounts.
     * 
     * @return The number of existing FME user accounts as a Long.
     * @throws FMEServerException 
     */
    long getNumUserAccounts(String userType) throws FMEServerException;

    /**
     * Returns the user account for the specified user name. If the user
     * name does not exist, this method returns null.
     * 
     * @param userName
     *            The user name of the user account.
     * @return The user account.
     * @throws FMEServerException 
     */
    IFMEUserAccount getUserAccount(String userName) throws FMEServerException;

    /**
     * Returns the enabled user account name for the specified user name, ignoring cases.
     * 
     * @param userName The user name of the user account.
     * @return The enabled user account.
     * @throws FMEServerException 
     */
    String getEnabledUserAccountNameByNameCaseInsensitive(String userName) throws FMEServerException;
    
    /**
     * Returns a read-only list of the user accounts in the specified range
     * sorted by name.
     * 
     * @param startIndex
     *            The start index.
     * @param maxResults
     *            The maximum number of user accounts.
     * @param ascending
     *            True to sort in ascending order.
     * @param userNamePrefix
     *            The pattern to match user names including a trailing '*'
     *            wildcard.
     * @return A read-only list of user accounts sorted by name.
     * @throws FMEServerException 
     */
    List<IFMEUserAccount> getUserAccounts(long startIndex, long maxResults,
            boolean ascending, String userNamePrefix) throws FMEServerException;

    /**
     * Returns a read-only list of all the user accounts.
     * 
     * @return A read-only list of all the user accounts.
     * @throws FMEServerException 
     */
    List<IFMEUserAccount> getAllUserAccounts() throws FMEServerException;

    /**
     * Checks whether or not the specified user account exists.
     * 
     * @return True if the user account exists.
     * @throws FMEServerException 
     */
    boolean userAccountExists(String userName) throws FMEServerException;

    /**
     * Add the imported user account.
     * 
     * @param userAccount
     *            The user account.
     * @throws FMEServerException 
     */
    void importUserAccount(IFMEUserAccount userAccount, MessageLogger messageLogger) throws FMEServerException;

    /**
     * Add the specified user account.
     * 
     * Note: passwordHash and token name/value in the specified user account
     * must be 0x prefixed UTF8 encoded hex
     * 
     * @param userAccount
     *            The user account.
     * @return The user account.
     * @throws FMEServerException 
     */
    IFMEUserAccount addUserAccount(IFMEUserAccount userAccount) throws FMEServerException;

    /**
     * Update the specified user account during import mode.
     * 
     * @param userAccount
     *            The user account.
     * @param messageLogger 
     * @throws FMEServerException 
     */
    void importUpdateUserAccount(IFMEUserAccount userAccount, MessageLogger messageLogger) throws FMEServerException;

    /**
     * Update the specified user account.
     * 
     * Note: passwordHash and token name/value in the specified user account
     * must be 0x prefixed UTF8 encoded hex
     * 
     * @param userAccount
     *            The user account.
     * @param wildcards
     *            If true, wildcards are enabled for the specified user account.
     * @return The user account.
     * @throws FMEServerException 
     */
    IFMEUserAccount updateUserAccount(IFMEUserAccount userAccount,
            boolean wildcards) throws FMEServerException;

    /**
     * Remove the specified user account.
     * 
     * @param userName
     *            The user name of the user account to remove.
     * @param newOwnerUserName 
     *            If not empty or null, assign ownership of the contents in the owner
     *            to the newOwnerUserName
     * @return The removed user account.
     * @throws FMEServerException 
     */
    IFMEUserAccount removeUserAccount(String userName, String newOwnerUserName) throws FMEServerException;

    /**
     * Update the password of the specified user account;
     * 
     * returns true if successful. Fails if the new password is already in the
     * password history for this user, if minimum password lifetime has not been
     * exceeded, or if oldPassword doesn't match the current password of the user.
     * Note: reports as having succeeded if the new password matches the current password of the user!
     * 
     * @param userName
     *            The user name of the user account.
     * @param oldPassword
     *            The previous password for this account.
     * @param password
     *            The new password.
     * @return True if successful.
     * @throws FMEServerException 
     */
    boolean updateUserAccountPassword(String userName, String oldPassword,
            String password) throws FMEServerException;

    /**
     * Reset the password of the specified user account;
     * 
     * returns true if successful. Fails if the new password is already in the
     * password history for this user, or if the minimum password lifetime has not been
     * exceeded. Note: admin initiated password reset is allowed even if the new password matches the current password of the user.
     * 
     * @param userName
     *            The user name of the user account.
     * @param password
     *            The new password.
     * @return True if successful.
     * @throws FMEServerException 
     */
    boolean updateUserAccountPassword(String userName,
            String password) throws FMEServerException;
    
    /**
     * Update the E-Mail address of the specified user account;
     * 
     * returns true if successful.
     * 
     * @param userName
     *            The user name of the user account.
     * @param oldEmail
     *            The previous E-Mail address for this account.
     * @param newEmail
     *            The new E-Mail address for this account.
     * @param password
     *            The current encrypted password for this account.
     * @param authenticationProvider
     *            The authentication provider.
     * @return True if successful.
     * @throws FMEServerException 
     */
    boolean updateUserAccountEmail(String userName, String oldEmail,
            String newEmail, String password,
            IFMEAuthenticationProvider authenticationProvider) throws FMEServerException;

    /**
     * Update the enabled state of the specified user account;
     * 
     * returns the updated user account
     * 
     * @param userName
     *            The user name of the user account.
     * @param isEnabled
     *            True to enable the account.
     * @return The updated user account.
     * @throws FMEServerException 
     */
    IFMEUserAccount updateUserAccountIsEnabled(String userName,
            boolean isEnabled) throws FMEServerException;

    /**
     * Update the password change needed state of the specified user account;
     * 
     * returns the updated user account
     * 
     * @param userName
     *            The user name of the user account.
     * @param passwordChangeNeeded
     *            True if a password change is needed for the account.
     * @return The updated user account.
     * @throws FMEServerException 
     */
    IFMEUserAccount updateUserAccountPasswordChangeNeeded(String userName,
        boolean passwordChangeNeeded) throws FMEServerException;

    /**
     * Unlike updateUserAccountPasswordChangeNeeded, this takes no user name and returns nothing. A
     * caller therefore gets no updated account back and cannot tell from the result which accounts
     * were changed, or whether any were. Failures surface only as FMEServerException. The first
     * argument is named as a hashed value, unlike the plain passwords taken by
     * updateUserAccountPassword.
     */
    void updateAllSystemUserAccountPasswordChangeNeeded(String oldHashedPassword, boolean isPasswordChangedNeeded) throws FMEServerException;
    
    /**
     * Returns the user token for the specified user name and user token name.
     * 
     * If the user name does not exist or if the token name does not exist,
     * this method returns null.
     * 
     * @param userName
     *            The user name of the user token.
     * @param userTokenName
     *            The name of the user token.
     * @return The user token.
     * @throws FMEServerException 
     */
    IFMEUserToken getUserToken(String userName, String userTokenName) throws FMEServerException;

    /**
     * Returns the user token for the specified user name and user token value.
     * 
     * If the user name does not exist or if the token value does not exist,
     * this method returns null.
     * 
     * @param userName
     *              The user name of the user token.
     * @param userTokenValue
     *              The value of the user token.
     * @return The user token.
     * @throws FMEServerException
     */
    IFMEUserToken getUserTokenByValue(String userName, String userTokenValue) throws FMEServerException;

    /**
     * Returns a read-only list of the user tokens that match the criteria.
     *
     * @param userName    Name of the user.
     * @param type        Token type.  Null to select all types.
     * @param enabled     Enabled/Disabled/Both
     * @param nameFilter  LIKE wildcard string of the token name.  Null for no filter.
     * @return A read-only list of user tokens sorted by name.
     * @throws FMEServerException
     */
    public List<IFMEUserToken> getUserTokens(String userName, final FMETokenType type, final Boolean enabled, final String nameFilter) throws FMEServerException;

    /**
     * Returns a read-only list of the user tokens in the specified range match the criteria.
     *
     * @param startIndex  The start index.
     * @param maxResults  The maximum number of user tokens.
     * @param userName    Name of the user.
     * @param type        Token type.  Null to select all types.
     * @param enabled     Enabled/Disabled/Both
     * @param nameFilter  LIKE wildcard string of the token name.  Null for no filter.
     * @return A read-only list of user tokens sorted by name.
     * @throws FMEServerException
     */
    public List<IFMEUserToken> getUserTokens(String userName, final FMETokenType type, final Boolean enabled, final String nameFilter, final long startIndex, final long maxResults) throws FMEServerException;

    /**
     * Get the number of existing FME user tokens.
     *
     * @param userName    Name of the user.
     * @param type        Token type.  Null to select all types.
     * @param enabled     Enabled/Disabled/Both
     * @return The number of existing FME user tokens as a Long.
     * @throws FMEServerException
     */
    long getNumUserTokens(String userName, final FMETokenType type, final Boolean enabled) throws FMEServerException;

    /**
     * Check if a FME user token exists.
     *
     * @param userName    Name of the user.
     * @param tokenName   token name
     * @return true if found. False otherwise.
     * @throws FMEServerException
     */
    boolean userTokenExists(String userName, String tokenName) throws FMEServerException;

    /**
     * Add the specified user token.
     *
     * @param userName    Name of the user.
     * @param userToken The user token.
     * @return The user token value.
     * @throws FMEServerException
     */
    String addUserToken(String userName, IFMEUserToken userToken) throws FMEServerException;

    /**
     * Import the specified user token.
     *
     * @param userName    Name of the user.
     * @param userToken The user token to be added.
     * @throws FMEServerException
     */
    void importUserToken(String userName, IFMEUserToken userToken) throws FMEServerException;

    /**
     * Update the specified user token.
     *
     * @param userName    Name of the user.
     * @param userToken The user token.
     * @return The user token value.
     * @throws FMEServerException
     */
    String updateUserToken(String userName, IFMEUserToken userToken) throws FMEServerException;

    /**
     * Import the specified user token.
     *
     * @param userName  Name of the user.
     * @param userToken The user token.
     * @throws FMEServerException
     */
    void importUpdateUserToken(String userName, IFMEUserToken userToken) throws FMEServerException;

    /**
     * Remove all the user tokens.
     *
     * @return true if any token found and removed.  False otherwise.
     * @throws FMEServerException
     */
    boolean removeAllUserTokens() throws FMEServerException;

    /**
     * Remove the specified user token.
     *
     * Note that any application resources associated with the specified user
     * token will have their permissions updated appropriately
     *
     * @param userTokenValue  The user token value of the token to remove.
     * @return true if found and removed.  False otherwise.
     * @throws FMEServerException
     */
    boolean removeUserToken(String userTokenValue) throws FMEServerException;

    /**
     * Remove the specified user token.
     *
     * Note that any application resources associated with the specified user
     * token will have their permissions updated appropriately
     *
     * @param userName      Name of the user.
     * @param userTokenName The user token name of the token to remove.
     * @return True if successful.
     * @throws FMEServerException
     */
    boolean removeUserToken(String userName, String userTokenName) throws FMEServerException;

    /**
     * Enable or disable the specified user token.
     *
     * @param userName      Name of the user.
     * @param userTokenName The user token name of the token to update.
     * @param isEnabled     Whether to enable the token.
     * @throws FMEServerException
     */
    void updateUserTokenIsEnabled(String userName, String userTokenName,  boolean isEnabled) throws FMEServerException;

    /**
     * Disable the specified login session user tokens.
     *
     * @param userName      Name of the user
     * @param tokenIds      The user token IDs to update
     * @throws FMEServerException
     */
    void disableLoginSessionTokens(String userName, List<String> tokenIds, String reason) throws FMEServerException;

    /**
     * Get the number of existing FME user roles.
     * 
     * @param rolePrefix
     *            The pattern to match user role names including a trailing '*'
     *            wildcard.
     * @return The number of existing FME user roles as a Long.
     * @throws FMEServerException 
     */
    long getNumUserRoles(String rolePrefix) throws FMEServerException;

    /**
     * Returns the user role for the specified role name. If the user role name
     * does not exist, this method returns null.
     * 
     * @param roleName
     *            The role name of the user role.
     * @return The user role.
     * @throws FMEServerException 
     */
    IFMEUserRole getUserRole(String roleName) throws FMEServerException;

    /**
     * Returns a read-only list of the user roles in the specified range sorted
     * by name.
     * 
     * @param startIndex
     *            The start index.
     * @param maxResults
     *            The maximum number of user roles.
     * @param ascending
     *            True to sort in ascending order.
     * @param rolePrefix
     *            The pattern to match user role names including a trailing '*'
     *            wildcard.
     * @return A read-only list of user roles sorted by name.
     * @throws FMEServerException 
     */
    List<IFMEUserRole> getUserRoles(long startIndex, long maxResults,
            boolean ascending, String rolePrefix) throws FMEServerException;

    /**
     * Returns a read-only list of all the user roles.
     * 
     * @return A read-only list of all the user roles.
     * @throws FMEServerException 
     */
    List<IFMEUserRole> getAllUserRoles() throws FMEServerException;

    /**
     * Check if a FME user role exists.
     * 
     * @param roleName
     *            The user role name
     * @return true if found. False otherwise.
     * @throws FMEServerException 
     */
    boolean userRoleExists(String roleName) throws FMEServerException;

    /**
     * Imports the specified user role.
     * 
     * If a user role already exists with the same name as the role being
     * imported then it is updated; otherwise it is added.
     * 
     * @param userRole
     *            The user role.
     * @return The user role name.
     * @throws FMEServerException 
     */
    String importUserRole(IFMEUserRole userRole) throws FMEServerException;

    /**
     * Add the specified user role.
     * 
     * Note that any permissions and user tokens specified in the role are
     * ignored and must be added separately.
     * 
     * @param userRole
     *            The user role.
     * @param overwrite
     *            If true, update the contents of the specified user role if it
     *            exists; if false, fail if it exists.
     * @return The user role name.
     * @throws FMEServerException 
     */
    String addUserRole(IFMEUserRole userRole, boolean overwrite) throws FMEServerException;

    /**
     * Update the specified user role.
     * 
     * Note that any permissions and user tokens specified in the role are
     * ignored and must be updated separately.
     * 
     * @param userRole
     *            The user role.
     * @return The user role name.
     * @throws FMEServerException 
     */
    String updateUserRole(IFMEUserRole userRole) throws FMEServerException;

    /**
     * Remove the specified user role.
     * 
     * @param roleName
     *            The name of the user role.
     * @return True if successful.
     * @throws FMEServerException 
     */
    boolean removeUserRole(String roleName) throws FMEServerException;
    
	/**
	 * Returns the role name associated with the specified user token.
	 * 
	 * @param owner
	 *            The name of the user token owner
	 * @param token
	 *            The name of the user token.
	 * @return The name of the role associated with the specified user token.
	 */
	public String getTokenRoleName(String owner, String token);

    /**
     * Get the number of existing FME categories.
     * 
     * @return The number of existing FME categories as a Long.
     * @throws FMEServerException 
     */
    long getNumCategories() throws FMEServerException;

    /**
     * Returns the category for the specified name.
     * If the category name does not exist, this method returns null.
     * 
     * @param categoryName
     *            The name of the category.
     * @return The category.
     * @throws FMEServerException 
     */
    IFMECategory getCategory(String categoryName) throws FMEServerException;

    /**
     * Returns the categories.
     * 
     * @return The categories.
     * @throws FMEServerException 
     */
    List<IFMECategory> getCategories() throws FMEServerException;
    
    /**
     * Returns the accessible categories.
     * 
     * @param identity The identity.
     * @return The accessible categories.
     * @throws FMEServerException 
     */
    List<IFMECategory> getAccessibleCategories(IFMEIdentity identity) throws FMEServerException;

    /**
     * Returns the accessible category for the specified name.
     * 
     * @param identity The identity.
     * @param name The name of category requested.
     * @return The category or null if does not exist.
     * @throws FMEServerException 
     */
    IFMECategory getAccessibleCategory(String name, IFMEIdentity identity) throws FMEServerException;

    /**
     * Returns the categories associated with the specified user token.
     * 
     * @param userName
     *            The name of the user.
     * @param userTokenName
     *            The name of the user token.
     * @return The categories.
     * @throws FMEServerException 
     */
    List<IFMECategory> getTokenCategories(String userName, String userTokenName) throws FMEServerException;
    
	/**
	 * Updates permissions for the specified user token and category.
	 * 
	 * @param userName
	 *            The name of the user.
	 * @param userTokenName
	 *            The name of the user token.
	 * @param category
	 *            The category.
	 * @throws FMEServerException 
	 */
	public void updateTokenCategoryPermissions(String userName, String userTokenName, IFMECategory category) throws FMEServerException;

	/**
	 * Removes permissions for the specified user token and category.
	 * 
	 * @param userName
	 *            The name of the user.
	 * @param userTokenName
	 *            The name of the user token.
	 * @param categoryName
	 *            The name of the category.
	 * @throws FMEServerException 
	 */
	public void removeTokenCategoryPermissions(String userName, String userTokenName, String categoryName) throws FMEServerException;

    /**
     * Check if a FME category name exists.
     * 
     * @param categoryName
     *            The category name.
     * @return True if found. False otherwise.
     * @throws FMEServerException 
     */
    boolean categoryExists(String categoryName) throws FMEServerException;

    /**
     * Add the specified category.
     *  
     * @param category The category.
     * @return The category name.
     * @throws FMEServerException 
     */
    String addCategory(IFMECategory category) throws FMEServerException;

    /**
     * Updates the specified category.
     * 
     * @param category The category.
     * @return The category name.
     * @throws FMEServerException 
     */
    String updateCategory(IFMECategory category) throws FMEServerException;

    /**
     * Removes the specified category.
     * 
     * @param categoryName The category name.
     * @return boolean
     * @throws FMEServerException 
     */
    boolean removeCategory(String categoryName) throws FMEServerException;

    /**
     * Returns the application resource for the specified owner and resource name.
     * 
     * If the owner does not exist or if the resource name does not exist,
     * this method returns null.
     * 
     * @param owner
     *            The name of application resource owner.
     * @param resourceName
     *            The name of the application resource.       
     * @return The application resource.
     * @throws FMEServerException 
     */
    IFMEApplicationResource getApplicationResource(String owner, String resourceName) throws FMEServerException;

    /**
     * Returns the application resource for the specified category, owner and resource name.
     * 
     * If the category name does not exist or if the resource name does not exist,
     * this method returns null.
     * 
     * @param categoryName
     * 			  The name of the category          
     * @param owner
     *            The name of application resource owner.
     * @param resourceName
     *            The name of the application resource.       
     * @return The application resource.
     * @throws FMEServerException 
     */
    IFMEApplicationResource getApplicationResource(String categoryName, String owner, String resourceName) throws FMEServerException;
    
    /**
     * Returns the application resources for a category.
     * 
     * @param categoryName
     * 			  The name of the category          
     * @return The application resources.
     * @throws FMEServerException 
     */
    List<IFMEApplicationResource> getApplicationResourcesByCategory(String categoryName) throws FMEServerException;
    
    /**
     * Returns the application resources for a category.
     *
     * @param categoryName
     * 			  The name of the category
     * @param startIndex
     *            The start index.
     * @param maxResults
     *            The maximum number of resources.
     * @return The application resources.
     * @throws FMEServerException
     */
    List<IFMEApplicationResource> getApplicationResourcesByCategory(final String categoryName, final long startIndex, final long maxResults) throws FMEServerException;

    /**
     * Returns the application resources owned by the specified owner with
     * the specified resource names.
     *
     * @param owner The owner to which the application resources belong.
     * @param resourceNames A set of resource names.
     * @return The list of application resources with the requested resource names.
     * @throws FMEServerException 
     */ 
    List<IFMEApplicationResource> getApplicationResources(String owner, Set<String> resourceNames) throws FMEServerException;

    /**
     * Returns the application resources owned by the specified owner within a specified category
     * sorted by name.
     * 
     * @param owner
     *            The owner to which the application resources belong.
     * @param categoryName
     *            The name of the category.
     * @param startIndex
     *            The start index.
     * @param maxResults
     *            The maximum number of resources.
     * @return A read-only list of application resources sorted by name.
     * @throws FMEServerException 
     */
    List<IFMEApplicationResource> getApplicationResourcesByOwnerAndCategory(final String owner, final String categoryName, final long startIndex, final long maxResults)
            throws FMEServerException;

    /**
     * Get the number of application resources within a category
     * 
     * @param owner
     *            The owner.
     * @param categoryName
     *            The category name.
     * @return The number of application resources.
     * @throws FMEServerException 
     */
    long getNumApplicationResourcesByOwnerAndCategory(String owner, String categoryName) throws FMEServerException;

    /**
     * Get the number of application resources for a category
     * 
     * @param categoryName
     *            The category name.
     * @return The number of application resources.
     * @throws FMEServerException 
     */
    long getNumApplicationResourcesByCategory(String categoryName) throws FMEServerException;

    /**
     * Returns the application resources for a specified owner.
     * 
     * @param owner
     * 			  The owner          
     * @return The application resources.
     * @throws FMEServerException 
     */
    List<IFMEApplicationResource> getApplicationResourcesByOwner(String owner) throws FMEServerException;

    /**
     * Returns the accessible resources for the specified identity.
     * 
     * @param identity
     *            The user identity associated with request
     * 
     * @return The accessible application resources.
     * @throws FMEServerException 
     */
    List<IFMEApplicationResource> getAccessibleResources(IFMEIdentity identity) throws FMEServerException ;

    /**
     * Returns the accessible resource for the specified owner and name.
     * 
     * @param ownerName
     *            The owner of the requested resource   
     * @param name
     *            The name of resource requested   
     * @param identity
     *            The user identity associated with request
     * @return The accessible application resource or null if resource does not exist
     * @throws FMEServerException 
     */
    IFMEApplicationResource getAccessibleResource(String ownerName, String name, IFMEIdentity identity) throws FMEServerException;

    /**
     * Returns the application resources associated with the specified user token.
     * 
     * @param userName
     *            The name of the user.
     * @param userTokenName
     *            The name of the user token.
     * @return The application resources.
     * @throws FMEServerException 
     */
    List<IFMEApplicationResource> getTokenResources(String userName, String userTokenName) throws FMEServerException;

	/**
	 * Updates permissions for the specified user token and application
	 * resource.
	 * 
	 * @param userName
	 *            The name of the user.
	 * @param userTokenName
	 *            The name of the user token.
	 * @param applicationResource
	 *            The application resource.
	 * @throws FMEServerException 
	 */
	public void updateTokenResourcePermissions(String userName, String userTokenName, IFMEApplicationResource applicationResource) throws FMEServerException;
	
	/**
	 * Removes permissions for the specified user token and application
	 * resource.
	 * 
	 * @param userName
	 *            The name of the user.
	 * @param userTokenName
	 *            The name of the user token.
	 * @param resourceOwner
	 *            The owner of resource.
	 * @param resourceName
	 *            The name of resource.
	 * @throws FMEServerException 
	 */
	public void removeTokenResourcePermissions(String userName, String userTokenName, String resourceOwner, String resourceName) throws FMEServerException;

    /**
     * Checks whether the specified application resource exists.
     * 
     * @param owner
     *            The resource owner.
     * @param resourceName
     *            The resource name.
     * @return True if the application resource exists.
     * @throws FMEServerException 
     */
    boolean applicationResourceExists(String owner, String resourceName) throws FMEServerException;

    /**
     * Add the specified application resource.
     * 
     * @param owner
     *            The owner of the resource.
     * @param applicationResource
     *            The application resource to be added.
     * @return application resource ID 
     * @throws FMEServerException 
     */
    String addApplicationResource(String owner, IFMEApplicationResource applicationResource) throws FMEServerException;

    /**
     * Update the specified application resource.
     *  
     * Note: if no category specified the application resource will 
     * be removed from the existing category.
     * 	
     * @param applicationResource
     *            The application resource.
     * @param setAll
     *            If true, set all properties regardless of whether they are
     *            set to the default value in the specified application
     *            resource; 
     *            if false, set only properties that are not set to the
     *            default value.            
     * @return applicationResourceID The resource ID or null if application resource does not exist
     * @throws FMEServerException 
     */
    String updateApplicationResource(IFMEApplicationResource applicationResource, boolean setAll) throws FMEServerException;

    /**
     * Remove the specified application resource.
     * 
     * @param owner
     *            The resource owner.
     * @param name
     *            The name of the resource.
     * @return boolean true if resource removed .
     * @throws FMEServerException 
     */
    boolean removeApplicationResource(String owner, String name) throws FMEServerException;
 
    /**
     * Removes the specified user token.
     * 
     * Note that this method will update the permissions for any associated
     * resources appropriately after deleting the token
     * 
     * @param applicationResource
     *            The application resource.
     * @param tokenOwner
     *            The name of the user token owner
     * @param userToken
     *            The user token.
     * @throws FMEServerException 
     */
    void deleteTokenAndUpdateAppResource(IFMEApplicationResource applicationResource, String tokenOwner, String userToken) throws FMEServerException;
       
    /**
     * Check whether a permission exists.
     * 
     * @param fmePermissionId
     * 		Id of the permission
     * @return boolean
     * @throws FMEServerException 
     */
    boolean permissionExists(final String fmePermissionId) throws FMEServerException;
      
    /**
     * Add a permission. 
     * 	
     * @param permission The permission to be added
     * @param owner The permission owner
     * @throws FMEServerException 
     */
    void addPermission(IFMEPermission permission, String owner) throws FMEServerException;
 
    /**
     * Return collection of all permissions for a given role
     * 
     * @param roleName 
     * 		Name of the role
     * @return List<IFMEPermission> 
     * @throws FMEServerException 
     */
    List<IFMEPermission> getPermissions(String roleName) throws FMEServerException;

    /**
     * Check whether an action is defined 
     * 
     * @param actionName 
     * 		Action name
     * @return boolean
     * @throws FMEServerException 
     */
    boolean actionExists(final String actionName) throws FMEServerException;
    
    /**
     * Add an action 
     * 
     * @param actionName 
     * 		Action name
     * @param description 
     * 		Action description
     * @throws FMEServerException 
     */
    void addAction(String actionName, String description) throws FMEServerException;

    /**
     * Get the UI configuration for the specified user.
     * 
     * @param userName the user name.
     * @return the UI Configuration for the user.
     * @throws FMEServerException the FME server exception
     */
    String getUserUIConfig(String userName) throws FMEServerException;

    /**
     * Add a new UI configuration for the specified user.
     * 
     * @param userName the user name.
     * @param uiConfig the UI configuration.
     * @throws FMEServerException the FME server exception
     */
    void addUserUIConfig(String userName, String uiConfig) throws FMEServerException;

    /**
     * Set an already existing UI configuration for the specified user.
     * 
     * @param userName the user name.
     * @param uiConfig the UI configuration.
     * @throws FMEServerException the FME server exception
     */
    void setUserUIConfig(String userName, String uiConfig) throws FMEServerException;

    /**
     * Returns the UI configurations of all users.
     *
     * @return the user UI config list
     * @throws FMEServerException the FME server exception
     */
    public List<UserConfig> getAllUserUIConfigs() throws FMEServerException;


    /**
     * Gets whether password expiry is enabled.
     * 
     * @return isPasswordExpiryEnabled true if the password expiry is enabled.
     * @throws FMEServerException the FME server exception
     */
    boolean isPasswordExpiryEnabled() throws FMEServerException;
    
    /**
     * Reset the password of the specified user account.
     * 
     * @param userName the user name of the user account.
     * @param previousPassword the password encrypted in HEX.
     * @param newPassword the new password encrypted in HEX.
     * @throws FMEServerException 
     */
    void resetPassword(String userName, String previousPassword, String newPassword) throws FMEServerException;
}
