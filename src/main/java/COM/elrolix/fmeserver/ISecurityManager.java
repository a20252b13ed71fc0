package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.management.security.FMETokenType;
import COM.elrolix.fmeserver.api.management.security.IFMEApplicationResource;
import COM.elrolix.fmeserver.api.management.security.IFMECategory;
import COM.elrolix.fmeserver.api.management.security.IFMEPasswordHistory;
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
 * Interface for the management of security.
 */
public interface ISecurityManager
{
    /**
     * Gets the number of user account names in the system for the given filter.
     *
     * @param filter Preceding string filter
     * @return the number of user accounts in the system.
     * @throws FMEServerException
     */
    long getNumUserAccounts(String filter) throws FMEServerException;

    /**
     * Get the user account for the provided user name.
     *
     * @param userName The user for which to get the information.
     * @return the user account identified by the user, null if the account does not exist.
     * @throws FMEServerException
     */
    @Deprecated
    IFMEUserAccount getUserAccount(String userName) throws FMEServerException;

    /**
     * Obtain a user account from its ID.
     * @param userId The user ID
     * @return The user account if it exists
     */
    IFMEUserAccount getUserAccount(final UUID userId) throws FMEServerException;

    /**
     * Get the list of user roles that have the provided user account identifier.
     * @param userId The user account identifier.
     * @return the list of role identifiers for the given user account identifier.
     */
    List<UUID> getUserAccountAssignedRoles(final UUID userId) throws FMEServerException;

    /**
     * Return the username matching to the given unique id.
     * @param userId The user account ID to search for.
     * @return The username or an empty optional if the user was not found.
     */
    Optional<String> getUserAccountName(final UUID userId) throws FMEServerException;

    /**
     * Same as {@link ISecurityManager#getUserAccountName(UUID)}, with the added condition that
     * the matched user has to be enabled.
     */
    String getEnabledUserAccountNameByNameCaseInsensitive(final String userName) throws FMEServerException;

    /**
     * Get the list of user accounts using the filter and sorting.
     * @param nOffset The user account to start with
     * @param nLimit The number of user accounts
     * @param enabled Any case preceding filter
     * @param filter Property filters
     * @throws FMEServerException on database errors.
     */
    List<IFMEUserAccount> getUserAccounts(long nOffset, long nLimit, boolean enabled, String filter)
            throws FMEServerException;

    /**
     * Get the unfiltered list of user accounts.
     * @throws FMEServerException on database errors.
     */
    List<IFMEUserAccount> getAllUserAccounts() throws FMEServerException;

    /**
     * Tests the existence of the given user account identifier.
     * @param userName The user account to lookup.
     * @return true if the user account exists, false otherwise.
     */
    @Deprecated
    boolean userAccountExists(String userName) throws FMEServerException;

    /**
     * Obtain a user account from its ID
     * @param id The user account ID
     * @return True if the user exists
     */
    boolean userAccountExists(final UUID id) throws FMEServerException;

    /**
     * Returns the unique id that match to the given username
     * @param userName Username to search for
     * @return The ID if a user was found. Empty optional otherwise
     */
    Optional<UUID> getUserAccountID(final String userName) throws FMEServerException;

    /**
     * Adds a UserAccount using already defined ID, plus import roles defined in importRoles and create their users.
     *
     * @param account        The user account to be imported
     * @param importRoleIds  The roles to link to this user
     * @param importLogger   Message logger to log duplicate warnings if roles already exist
     * @throws FMEServerException If there's an error writing the account to database
     */
    void importUserAccount(final IFMEUserAccount account, final Set<UUID> importRoleIds, final MessageLogger importLogger)
            throws FMEServerException;

    /**
     * Add the set of given user accounts and link them to the set of roles
     * that were provided to the call. If a role does not yet exists, it is
     * created but with no assigned user accounts.
     * @param account The user account to add.
     * @throws FMEServerException If something happens in the database
     */
    IFMEUserAccount addUserAccount(IFMEUserAccount account) throws FMEServerException;

    /**
     * Updates a user account replacing all the properties passed as parameter,
     * identified by user account id and also updates the associated roles.
     * @param account The user account to be updated
     * @param importRoleIds The roles to link to this user
     * @param importLogger Message logger to log duplicate warnings if roles already exist
     * @throws FMEServerException If there's an error writing the account to database
     */
    void importUpdateUserAccountByID(IFMEUserAccount account,
                                   final Set<UUID> importRoleIds, MessageLogger importLogger) throws FMEServerException;

    /**
     * Update the user accounts with the given identifier.
     * @param account The user account identified by the user with updated information.
     * @param newUserName The new user name of the user account.
     * @return the user account with the updated information, null or exception otherwise.
     * @throws FMEServerException
     */
    IFMEUserAccount updateUserAccountByName(IFMEUserAccount account,
            String newUserName) throws FMEServerException;

    /**
     * Remove the user accounts with the given identifier.
     * @param userName The user account to remove.
     * @param oidcIdentifier Can be either the email or subject id depending upon the OAuth settings for an Azure user.  Email is matched first followed by subject.
     * @return the user account deleted, null otherwise
     * @throws FMEServerException
     */
    IFMEUserAccount removeUserAccount(String userName, String oidcIdentifier) throws FMEServerException;

    /**
     * Update a user password for the Default authentication provider only.
     * @param userName
     * @param oidcIdentifier Can be either the email or subject id depending upon the OAuth settings for an Azure user.  Email is matched first followed by subject.
     * @param newPassword The newPassword that the user wants.
     * @param currentPassword The current password of the user.
     * @return whether or not it was successful changing the password.
     * @throws FMEServerException
     */
    boolean updateUserAccountPassword(final String userName,
                                      final String oidcIdentifier,
                                      final String newPassword,
                                      final String currentPassword) throws FMEServerException;

    /**
     * Update a user password.
     *
     * @param userName
     * @param oidcIdentifier Can be either the email or subject id depending upon the OAuth settings for an Azure user.  Email is matched first followed by subject.
     * @param newPassword The newPassword that the user wants.
     * @return whether or not it was successful changing the password.
     * @throws FMEServerException
     */
    boolean updateUserAccountPassword(final String userName, final String oidcIdentifier, final String newPassword)
            throws FMEServerException;

    /**
     * Update a user email.
     *
     * @param userName
     * @param oidcIdentifier Can be either the email or subject id depending upon the OAuth settings for an Azure user.  Email is matched first followed by subject.
     * @param newEmail The new email value
     * @param password The new password value
     * @param authProvider The current authentication provider used by the user
     * @return whether or not it was successful changing the email.
     * @throws FMEServerException
     */
    boolean updateUserAccountEmail(final String userName,
            final String oidcIdentifier,
            final String newEmail,
            final String password,
            final IFMEAuthenticationProvider authProvider) throws FMEServerException;

    /**
     * Updates whether a user is enabled or disabled.
     * @param userName The user to be updated.
     * @param isEnabled whether the user should be enabled or not
     * @throws FMEServerException If an error occurs when updating the user.
     */
    IFMEUserAccount updateUserAccountIsEnabled(String userName, boolean isEnabled) throws FMEServerException;

    /**
     * Flags the user account as having its password changed or not.
     * @param userName The user account to be updated.
     * @param isPasswordChangeNeeded Use this account with Default Authentication.
     * @throws FMEServerException
     */
    void updateUserAccountPasswordChangeNeeded(final String userName,
                                               final boolean isPasswordChangeNeeded) throws FMEServerException;

    /**
     * Updates the <em>isPasswordChangeNeeded</em> attribute of all the system user accounts
     *
     * @param domain
     * @param value
     * @throws FMEServerException
     */
    void updateAllSystemUserAccountPasswordChangeNeeded(final String domain, final boolean value)
            throws FMEServerException;

    // User tokens interface.

    /**
     * Returns the token matching the given name with cached securables.
     * @param userName The name of the associated user.
     * @param tokenName The name of the token to return.
     * @return the token or null if the given token name was not found.
     * @throws FMEServerException
     */
    IFMEUserToken getUserToken(String userName, String tokenName) throws FMEServerException;

    /**
     * Returns the token matching the given value with cached securables.
     * @param userName The name of the associated user.
     * @param value The value of user token to look up.
     * @return the token or null if the given token value was not found.
     * @throws FMEServerException
     */
    IFMEUserToken getUserTokenByValue(String userName, String value) throws FMEServerException;

    /**
     * Returns the list of tokens matching the given name and the provided filters with cached securables.
     * @param userName The name of the associated user or if null, get all tokens.
     * @param tokenType The type of token to return.
     * @param enabled whether or not it is enabled, null for both
     * @param filter Query filter to apply
     * @return the list of tokens or empty list if there are no tokens.
     * @throws FMEServerException
     */
    List<IFMEUserToken> getUserTokens(String userName, FMETokenType tokenType, Boolean enabled, String filter)
            throws FMEServerException;

    /**
     * Returns the list of tokens matching the given name and the provided filters with cached securables.
     * @param userName The name of the associated user or if null, get all tokens.
     * @param tokenType The type of token to return.
     * @param enabled whether or not it is enabled, null for both
     * @param filter Query filter to apply
     * @param nOffset The item to offset to
     * @param nLimit The number of items to return
     * @return the list of tokens or empty list if there are no tokens.
     * @throws FMEServerException
     */
    List<IFMEUserToken> getUserTokens(String userName, FMETokenType tokenType, Boolean enabled,
                                      String filter, long nOffset, long nLimit) throws
            FMEServerException;

    /**
     * Get the list of user roles using the provided user token identifier.
     * @param tokenID The token identifier.
     * @return the optional role identifier for the given user token identifier.
     * @throws FMEServerException
     */
    Optional<UUID> getUserTokenAssignedRole(final UUID tokenID) throws FMEServerException;

    /**
     * Returns the token matching the given name with cached securables.
     * @param userName The name of the associated user.
     * @param tokenName The name of the token to return.
     * @return the token id if found, empty otherwise.
     * @throws FMEServerException
     */
    Optional<UUID> getUserTokenID(String userName, String tokenName) throws FMEServerException;

    /**
     * Get the number of user tokens.
     * @param userName The name of the associated user or if null, get all tokens.
     * @param tokenType The type of token to return.
     * @param enabled whether or not it is enabled, null for both
     * @throws FMEServerException
     *
     * @return the number of user tokens in the system.
     */
    long getNumUserTokens(String userName, final FMETokenType tokenType,
                          final Boolean enabled) throws FMEServerException;

    /**
     * Tests the existence of the given token.
     * @param tokenID Can be used to search user tokens
     * @return true if the token exists, false otherwise.
     * @throws FMEServerException
     */
    boolean userTokenExists(UUID tokenID) throws FMEServerException;

    /**
     * Tests the existence of the given token.
     * @param userName The name of the associated user.
     * @param tokenName The name of the token to return.
     * @return true if the token exists, false otherwise.
     * @throws FMEServerException
     */
    @Deprecated
    boolean userTokenExists(String userName, String tokenName) throws FMEServerException;

    /**
     * Add a new user token.
     * @param userName The name of the associated user.
     * @param token The token.
     * @return the token identifier of the added user token.
     * @throws FMEServerException
     */
    String addUserToken(String userName, IFMEUserToken token) throws FMEServerException;

    /**
     * Adds the token to the associated user directly from a user import.
     *
     * If the "overwrite" parameter flag is false and a user token with the same value already
     * exists, an exception will be thrown.
     *
     * @param userName The associated user name.
     * @param token The user token.
     * @param overwrite Whether to overwrite the existing user token in the case of a conflict or not.
     */
    void importUserToken(final String userName,
                         final IFMEUserToken token,
                         final boolean overwrite) throws FMEServerException;

    /**
     * Update the given token but keep the same value.
     * @param userName The name of the associated user.
     * @param token The token to update.
     * @return the token identifier of the updated user token.
     * @throws FMEServerException
     */
    String updateUserToken(String userName, IFMEUserToken token) throws FMEServerException;

    /**
     * Updates an existing token associated to a user directly from an user import.
     *
     * If a token with the same name already exists and "overwrite" is set to false, an exception will be thrown.
     * If "overwrite" is set to true, the existing token will get overwritten with the new one.
     *
     * @param userName The associated user name to look for.
     * @param token The user token to store.
     * @param overwrite Whether to overwrite the existing user token in the case of a conflict or not.
     */
    void importUpdateUserToken(final String userName,
                               final IFMEUserToken token,
                               final boolean overwrite) throws FMEServerException;

    /**
     * Regenerate the value of the given token.
     * @param userName The name of the associated user.
     * @param tokenName The user token to regenerate.
     * @return the new token value.
     * @throws FMEServerException
     */
    String regenerateUserTokenValue(String userName, String tokenName) throws FMEServerException;

    /**
     * Remove all the tokens in database.
     * @return true if all tokens were removed
     * @throws FMEServerException
     */
    boolean removeAllUserTokens() throws FMEServerException;

    /**
     * Remove all the tokens in database for specified user.
     *
     * @param userName The user whose tokens are removed.
     * @return true if all tokens were removed
     * @throws FMEServerException
     */
    boolean removeUserToken(String userName) throws FMEServerException;

    /**
     * Remove a token by using value.
     * @param userName The name of the associated user.
     * @param tokenValue The user token value to remove.
     * @throws FMEServerException
     */
    boolean removeUserToken(String userName, String tokenValue) throws FMEServerException;

    /**
     * Updates whether a token is enabled or disabled.
     * @param userName The name of the associated user.
     * @param tokenValue The user token to modify.
     * @param enable Whether or not to disable.
     * @throws FMEServerException
     */
    void updateUserTokenIsEnabled(String userName,
                                  String tokenValue,
                                  final boolean enable) throws FMEServerException;

    /**
     * Disables all the UI_LOGIN_SESSION user tokens associated to a user from a given Host (REST or Web-UI)
     *
     * @param userName The associated user name.
     */
    void disableLoginSessionTokens(String userName, List<String> filter, String additionalCheck)
            throws FMEServerException;

    // User roles interface.

    /**
     * Get the number of user roles in the system.
     * @param filter Application of the filter on properties
     * @return the number of user role identifiers in the system.
     * @throws FMEServerException
     */
    long getNumUserRoles(String filter) throws FMEServerException;

    /**
     * Get the user role for the provided role name.
     * @param roleName The name of the user role.
     *
     * @return the user role identified by the roleName, null if the role does not exist.
     * @throws FMEServerException
     */
    @Deprecated
    IFMEUserRole getUserRole(String roleName) throws FMEServerException;

    /**
     * Get the user role for the provided role identifier.
     * @param roleID The ID of the user role.
     *
     * @return the user role identified by the roleID, null if the role does not exist.
     * @throws FMEServerException
     */
    IFMEUserRole getUserRole(UUID roleID) throws FMEServerException;

    /**
     * Get a page of user roles.
     * @param nOffset
     * @param nLimit
     * @param enabled Only search enabled
     * @param filter Preceding string filter to apply
     * @throws FMEServerException
     */
    List<IFMEUserRole> getUserRoles(long nOffset, long nLimit, boolean enabled, String filter)
            throws FMEServerException;

    /**
     * Get the list of all user roles.
     * @throws FMEServerException
     */
    List<IFMEUserRole> getAllUserRoles() throws FMEServerException;

    /**
     * Tests the existence of the given user role.
     * @param roleName The role identifier.
     *
     * @return true if the user role exists, false otherwise.
     * @throws FMEServerException
     */
    @Deprecated
    boolean userRoleExists(String roleName) throws FMEServerException;

    /**
     * Tests the existence of the given user role.
     * @param roleID The role identifier.
     *
     * @return true if the user role exists, false otherwise.
     * @throws FMEServerException
     */
    boolean userRoleExists(UUID roleID) throws FMEServerException;

     /**
      * Get the role identifier for the given role name. Returns an empty optional if the role does not exists.
      */
    Optional<UUID> getUserRoleID(String roleName) throws FMEServerException;

    /**
     * Get the role name for the given role identifier.
     * @param roleID The unique role identifier.
     *
     * @return The role name, if the role if found
     * @throws FMEServerException
     */
    Optional<String> getUserRoleName(UUID roleID) throws FMEServerException;


    /**
     * Imports given role while avoiding security loophole carefully
     *
     * @param roleDTO- information about role being imported
     * @throws FMEServerException
     * @return the unique role identifier
     */
     String importUserRole(IFMEUserRole roleDTO) throws FMEServerException;

    /**
     * Add a user role to the set of user roles.
     * @param userRole The user role object.
     * @throws FMEServerException
     * @return the unique role identifier
     */
    String addUserRole(IFMEUserRole userRole, boolean firstRequest) throws FMEServerException;

    /**
     * Update an existing user role.
     * @param role The user role object
     * @throws FMEServerException
     */
    String updateUserRoleByName(IFMEUserRole role) throws FMEServerException;


    /**
     * Delete account from userrole and internal account stores.
     * @param accountID The account id matching the role.
     * @throws FMEServerException
     */
    void removeUserRoleByAccountID(final UUID accountID) throws FMEServerException;

    /**
     * Remove a user role from the roles and users.
     * <em>Note:</em>User roles with no assigned users cannot exist.
     * @param roleName The name of the role to remove.
     * @throws FMEServerException
     */
    boolean removeUserRole(String roleName) throws FMEServerException;

    // Securable/permissions interface.

    /**
     * Get a number of categories in the system.
     * @throws FMEServerException
     *
     * @return the number of categories in the system.
     */
    long getNumCategories() throws FMEServerException;

    /**
     * Get the category for the provided category identifier.
     * @param categoryName The name of the category to obtains information from.
     *
     * @return the category identified by categoryName, null if the category does not exist.
     * @throws FMEServerException
     */
    IFMECategory getCategory(String categoryName) throws FMEServerException;

    /**
     * Get the list of categories in the system.
     * @throws FMEServerException
     *
     * @return the list of categories in the system.
     */
    List<IFMECategory> getCategories() throws FMEServerException;

    /**
     * Get the list of categories including resources and actions in the system authorized to the given accessor.
     * @param accessor Accesses identity securables and user roles, null for unsecured access.
     * @throws FMEServerException
     *
     * @return the list of category identifiers.
     */
    List<IFMECategory> getAccessibleCategories(IFMEIdentity accessor) throws FMEServerException;

    /**
     * Get the category for the provided category identifier.
     * @param categoryName The name of the category to return.
     * @param accessor Used to check security for requested category.
     * @return the category or null if it could not be found or accessed.
     * @throws FMEServerException
     */
    IFMECategory getAccessibleCategory(String categoryName, IFMEIdentity accessor) throws FMEServerException;

    /**
     * Return all category name and permissions for a single user token.
     *
     * @param userName The user name associated to the user token.
     * @param tokenValue The user token value.
     * @return A list of categories.
     */
    List<IFMECategory> getTokenCategories(String userName, String tokenValue) throws FMEServerException;

    /**
     * Update a user token with a given category permissions. This only works with
     * user token with an assigned role (can't assign permissions to tokens assigned with users)
     *
     * @param userName The user name associated to token.
     * @param tokenValue The user token value.
     * @param category The category permissions.
     */
    void updateTokenCategoryPermissions(String userName,
                                        String tokenValue,
                                        IFMECategory category) throws FMEServerException;

    /**
     * Remove a user token's category permissions. This only works with
     * user token with an assigned role (can't assign permissions to tokens assigned with users)
     *
     * @param userName The user name associated to the token.
     * @param tokenValue The user token value.
     * @param categoryName The category name.
     */
    void removeTokenCategoryPermissions(String userName,
                                        String tokenValue,
                                        String categoryName) throws FMEServerException;

    /**
     * Tests the existence of the given category identifier.
     * @param categoryName The name of the category to search.
     *
     * @return true if the category exists, false otherwise.
     * @throws FMEServerException
     */
    boolean categoryExists(String categoryName) throws FMEServerException;

    /**
     * Add a category to the system with associated securables.
     * @param category The category.
     *
     * @return The unique id
     * @throws FMEServerException
     */
    String addCategory(IFMECategory category) throws FMEServerException;

    /**
     * Update an existing category and its associated securables.
     * @param category The category with updated parameters.
     *
     * @return The unique id
     * @throws FMEServerException
     */
    String updateCategory(IFMECategory category) throws FMEServerException;

    /**
     * Delete a category from the system and any associated securables.
     * @param categoryName The name of the category to delete.
     *
     * @return true if the category was removed, false otherwise.
     * @throws FMEServerException
     */
    boolean removeCategory(String categoryName) throws FMEServerException;

    /**
     * Get the application resource for the provided category and resource name.
     * @param categoryName The name of the category to return.
     * @param resourceName The name of the resource to return.
     * @return the application resource, null if it does not exist.
     * @throws FMEServerException
     */
    IFMEApplicationResource getApplicationResource(String categoryName, String resourceName)
            throws FMEServerException;

    /**
     * This function searches for an application resource with the same name, category and owner passed as arguments
     *
     * @param accessorId The ID of the user accessing the application resource.
     * @param categoryName The category name of the application resource.
     * @param resourceName The name of the application resource
     *
     * @return The application resource found.
     */
    IFMEApplicationResource getApplicationResource(UUID accessorId, String categoryName, String resourceName)
            throws FMEServerException;

    /**
     * Get the list of application resources for the provided category.
     * @param categoryName The name of the category to return.
     *
     * @return the list of resources.
     * @throws FMEServerException
     */
    List<IFMEApplicationResource> getApplicationResourcesByCategory(String categoryName) throws FMEServerException;

    /**
     * Get the list of application resources for the provided category.
     * @param categoryName The name of the category to return.
     * @param nOffset The first item to return
     * @param nLimit The number of items to return, 0 for all
     *
     * @return the list of resources.
     * @throws FMEServerException
     */
    List<IFMEApplicationResource> getApplicationResourcesByCategory(String categoryName, long nOffset,
            long nLimit) throws FMEServerException;

    /**
     * Lookup service resources.
     * @param categoryName The category of the service resources
     * @param resourceIdentifiers Lookup identifiers for a service resources
     *
     * @return list of service resources
     * @throws FMEServerException
     */
    List<IFMEApplicationResource> getApplicationResources(String categoryName, Set<String> resourceIdentifiers)
            throws FMEServerException;

    /**
     * Get a list of the application resources for the provided category based on owner id.
     * @param ownerId The id of the resource owner.
     * @param categoryName The name of the category to return.
     * @param offset The offset to start from
     * @param limit The offset limit. 0 for unlimited
     *
     * @return the list of resources.
     * @throws FMEServerException
     */
    List<IFMEApplicationResource> getApplicationResourcesByOwnerAndCategory(UUID ownerId, String categoryName,
            long offset,long limit) throws FMEServerException;

    /**
     * Get a number the application resources for the provided category based on owner id.
     * @param ownerId The id of the resource owner.
     * @param categoryName The name of the category to return.
     *
     * @return the number of resources.
     * @throws FMEServerException
     */
    long getNumApplicationResourcesByOwnerAndCategory(UUID ownerId, String categoryName) throws FMEServerException;
    /**
     * Get a number resources by category.
     * @param categoryName The name of the category
     *
     * @return the number of resources.
     * @throws FMEServerException
     */
    long getNumApplicationResourcesByCategory(String categoryName) throws FMEServerException;

    
    /**
     * Get the list of application resources for the provided resource owner.
     * @param ownerName The name of the owner.
     *
     * @return the list of resources.
     * @throws FMEServerException
     */
    List<IFMEApplicationResource> getApplicationResourcesByOwner(String ownerName) throws FMEServerException;

    /**
     * Get the list of application resources including actions for the provided accessor identity, with authorized actions.
     * @param accessor Accesses identity securables and user roles, null for unsecured access.
     *
     * @return the list of application resources.
     * @throws FMEServerException
     */
    List<IFMEApplicationResource> getAccessibleResources(IFMEIdentity accessor) throws FMEServerException;

    /**
     * Get the application resource for the provided category, resource name and accessor.
     * @param categoryName The name of the category to return.
     * @param resourceName The name of the resource to return.
     * @param accessor Used to check security for category and resource access.
     * @return the application resource populated with authorized actions or null if it could not be found or accessed.
     * @throws FMEServerException
     */
    public IFMEApplicationResource getAccessibleResource(String categoryName, String resourceName, IFMEIdentity accessor)
            throws FMEServerException;

    /**
     * Returns the list of resource name and permissions for a single user token.
     *
     * @param userName The user name associated to the user token.
     * @param tokenValue The user token value.
     * @return A list of resources.
     */
    List<IFMEApplicationResource> getTokenResources(String userName, String tokenValue) throws FMEServerException;

    /**
     * Update a user token with a given resource permissions. This only works with
     * user token with an assigned role (can't assign permissions to tokens assigned with users)
     *
     * @param userName The user name associated to token.
     * @param tokenValue The user token value.
     * @param category The resource permissions.
     */
    void updateTokenResourcePermissions(String userName,
                                        String tokenValue,
                                        IFMEApplicationResource category) throws FMEServerException;

    /**
     * Remove a user token's resource permissions. This only works with
     * user token with an assigned role (can't assign permissions to tokens assigned with users)
     *
     * @param userName The user name associated to the token.
     * @param tokenValue The user token value.
     * @param categoryName The category name.
     * @param resourceName The resource name.
     */
    void removeTokenResourcePermissions(String userName,
                                        String tokenValue,
                                        String categoryName,
                                        String resourceName) throws FMEServerException;

    /**
     * Tests the existence of the given application resource.
     * @param categoryName The name of the category to search.
     * @param resourceName The name of the resource to search.
     *
     * @return true if the application resource exists, false otherwise.
     * @throws FMEServerException
     */
    boolean applicationResourceExists(String categoryName, String resourceName) throws FMEServerException;

    /**
     * Add the application resource to the category.
     * @param accessor The user making the call.
     * @param appResource The application resource.
     * @throws FMEServerException
     */
    void addApplicationResource(UUID accessor, IFMEApplicationResource appResource) throws FMEServerException;

    /**
     * Update the application resource.
     * @param appResource The application resource.
     * @throws FMEServerException
     */
    String updateApplicationResource(IFMEApplicationResource appResource, boolean checkOwner) throws FMEServerException;

    /**
     * Delete the application resource from the category.
     * @param categoryName The name of the category to delete.
     * @param resourceName The name of the resource to delete.
     *
     * @return true if the resource was removed, false otherwise.
     * @throws FMEServerException
     */
    boolean removeApplicationResource(String categoryName, String resourceName) throws FMEServerException;

    /**
     * Deletes tokens and update application resource status
     * @param resource Application resource to be committed to data-base.
     * @param tokenType Type of user token to be deleted.
     * @throws FMEServerException If error occurs in data-base for token deletion
     */
    void deleteTokenAndUpdateAppResource(final IFMEApplicationResource resource, final String userName,
                                final String tokenType) throws FMEServerException;

    /**
     * Tests the existence of the given permission for a non-default domain
     * @param permissionName The name of the permission to search.
     *
     * @return true if the permission exists, false otherwise.
     * @throws FMEServerException
     */
    boolean permissionExists(String permissionName) throws FMEServerException;

    /**
     * Add the permission domain.
     * @param permission The permission to add.
     * @param domain The domain.
     * @throws FMEServerException
     */
    void addPermission(IFMEPermission permission, String domain) throws FMEServerException;

    /**
     * Get permissions for a non-default domain
     * @param domain
     * @throws FMEServerException
     */
    List<IFMEPermission> getPermissions(String domain) throws FMEServerException;

    /**
     * Tests if the given action/permission exists
     * @param actionName The name of the action to search.
     * @return true if the permission exists, false otherwise.
     * @throws FMEServerException
     */
    boolean actionExists(String actionName) throws FMEServerException;

    /**
     * Add the action to category.
     * @param actionName The name of the action.
     * @param permissionName The name of the permission.
     * @throws FMEServerException
     */
    void addAction(String actionName, String permissionName) throws FMEServerException;

    /**
     * Assigns a new permission
     */
    void assignActionToPermission(final String actionName, final String categoryName) throws FMEServerException;

    /**
     * Return config for given user
     * @param user - user configuration needed
     * @return JSON configuration
     * @throws FMEServerException - any db operation failure
     */
    public String getUserUIConfig(String user) throws FMEServerException;

    /**
     * Add user config into database
     * @param user - user adding confile for
     * @param config - valid JSON body
     * @throws FMEServerException - any db operation failure
     */
    public void addUserUIConfig(String user, String config) throws FMEServerException;

    /**
     * Set user config into database if user does not exist
     * @param user - user adding confile for
     * @param config - valid JSON body
     * @throws FMEServerException - any db operation failure
     */
    public void setUserUIConfig(String user, String config) throws FMEServerException;

    /**
     * Gets all the user configuration objects
     * @return - a list of user configuration objects (userName/JSON stream)
     * @throws FMEServerException - any db operation failure
     */
    public List<UserConfig> getAllUserUIConfigs() throws FMEServerException;

    /**
     * Informs if password expiry is enabled or not
     *
     * @return A boolean representing whether password expiry is enabled or not
     * @throws FMEServerException
     */
    boolean isPasswordExpiryEnabled() throws FMEServerException;

    /**
     * Reset password for given user
     */
    void resetPassword(String userName, String userDomain, String oldpass, String newpass) throws FMEServerException;

    /**
     * Get the role ID assigned to the provided user token
     *
     * @param userTokenValue The token value
     * @return The role ID assigned to the user token
     */
    Optional<UUID> getAssignedTokenRoleByTokenID(UUID userTokenValue) throws FMEServerException;

    /**
     * Return the linked Azure user associated with the localUserId
     *
     * @param localUserId local user app id
     *
     * @return linked azure user id, null if none.
     * @throws FMEServerException
     */
    UUID getLinkedAzureUser(UUID localUserId) throws FMEServerException;

    /**
     * Retrieves a certain number of passwords (denoted as parameter) for a certain user.
     *
     * @param userId The user ID to look for.
     * @param limit The total number of passwords to return.
     *
     * @return A list of latest passwords sorted in descending order based on passwordChangedDate. If no result found then return empty list.
     */
    List<IFMEPasswordHistory> getPasswordHistory(final UUID userId, final int limit) throws FMEServerException;

    /**
     * Import password history for a user account. Ensures uniqueness of account ID and time stamp combination
     * @param history
     */
    void importPasswordHistory(final IFMEPasswordHistory history) throws FMEServerException;

    /**
     * Look for a previously-used password given the password history of the provided user
     *
     * @param userId The user id to look for
     * @param domain The expected domain of the password
     * @param password The password being checked
     */
    boolean passwordHistoryExists(final UUID userId, final String domain, final String password) throws FMEServerException;
}
