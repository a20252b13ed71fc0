package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * <p>Provides methods to create, retrieve, update and delete user accounts, user roles and Application Resources.</p>
 * <p>Methods that access the repository throw {@link FMEServerException}.</p>
 */
public interface IFMESecurityManager {
    
    //----------------------------------------------------------------------------------------------------------------//
    // Factory methods.
    
    /**
     * <p>Creates a new {@code IFMEUserAccount}.</p>
     *
     * @param userName the name of the user account, as the unique name for user account account in the server.
     * @param password the primary password to authenticate the user account.
     * 
     * @return a newly created {@code IFMEUserAccount}.
     */
    IFMEUserAccount createUserAccount(String userName, String password);
    
    /**
     * <p>Creates a new {@code IFMEUserRole}.</p>
     *
     * @param roleName the name of the user role, as the unique name of the user role in the server.
     * 
     * @return a newly created {@code IFMEUserRole}.
     */      
    IFMEUserRole createUserRole(String roleName);
    
    /**
     * <p>Creates a new {@code IFMEApplicationResource}.</p>
     *
     * @param application the name of the resource's service or application.
     * @param resourceType the type of the resource.
     * @param resourceName the name of the resource, as the unique name of Application Resource.
     * @param resourceUri the value of the resource, which may be any type of data as applies to the service storing the resource.
     * 
     * @return a newly created {@code IFMEApplicationResource}.
     */      
    IFMEApplicationResource createApplicationResource(String application, String resourceType, String resourceName, String resourceUri);
    
    //----------------------------------------------------------------------------------------------------------------//
    // User accounts.
    
    /**
     * <p>Verifies if a user account exists.</p>
     *
     * @param userName the name of the user account to check.
     * 
     * @return {@code true} if the user account exists, {@code false} otherwise.
     */
    boolean userAccountExists(String userName) throws FMEServerException;
    
    /**
     * <p>Lists the user accounts accessible to the current authenticated user.</p>
     * <p>Optionally restricts the number of user accounts retrieved. Pass properties to the {@code context} map to control the amount of data and the information which is retrieved for each user account.</p>
     *
     * @param context contextual properties specifying the maximum number of user accounts to retrieve information, the start index for paging results and specific properties to retrieve for each user account.
     * 
     * @return the list of user accounts accessible to the performer of the call.
     */
    List<IFMEUserAccount> getUserAccounts(Map<String, String> context) throws FMEServerException;
    
    /**
     * <p>Lists the user accounts accessible to the current authenticated user that match a filter expression.</p>
     * <p>Optionally restricts the number of user accounts retrieved. Pass property set to the {@code context} map to control the amount of data and the information which is retrieved for each user account.</p>
     *
     * @param context contextual properties specifying the maximum number of user accounts to retrieve information, the start index for paging results and specific properties to retrieve for each user account.
     * @param filter a filter expression to restrict the returned user accounts.
     * 
     * @return the list of user accounts accessible to the performer of the call.
     */
    List<IFMEUserAccount> getUserAccountsFiltered(Map<String,String> context, String filter) throws FMEServerException;
    
    /**
     * <p>Lists summary information about the user accounts accessible to the current user.</p>
     *
     * @param context contextual properties specifying the maximum number of user accounts to list and the start index offset for paging the results.
     * 
     * @return the list of user accounts accessible to the performer of the call.
     */
    List<IFMEUserAccount> getUserAccountSummaries(Map<String, String> context) throws FMEServerException;
    
    /**
     * <p>Lists summary information about the user accounts accessible to the current user that match a filter expression.</p>
     *
     * @param context contextual properties specifying the maximum number of user accounts to list and the start index offset for paging the results.
     * @param filter a filter expression to restrict the returned user accounts.
     * 
     * @return the list of user accounts accessible to the performer of the call.
     */
    List<IFMEUserAccount> getUserAccountSummariesFiltered(Map<String, String> context, String filter) throws FMEServerException;

    /**
     * <p>Returns the total number of user accounts accessible to the current user.</p>
     *
     * @param context contextual properties for the query.
     * 
     * @return the total number of user accounts accessible to the current user.
     */
    long getNumUserAccounts(Map<String, String> context) throws FMEServerException;
    
    /**
     * <p>Returns the total number of user accounts accessible to the current user that match a filter expression.</p>
     *
     * @param context contextual properties for the query.
     * @param filter the filter expression to restrict the user accounts counted.
     * 
     * @return the total number of user accounts accessible to the current user that match the filter expression.
     */
    long getNumUserAccountsFiltered(Map<String, String> context, String filter) throws FMEServerException;
    
    /**
     * <p>Gets a user account by name.</p>
     *
     * @param userName the name of a user account to retrieve the user account.
     * 
     * @return the user account with the name specified by the {@code userName}.
     */
    IFMEUserAccount getUserAccount(String userName) throws FMEServerException;
    
    /**
     * <p>Gets a user account by ID.</p>
     *
     * @param userId a unique ID to retrieve the user account.
     * 
     * @return the user account with the UUID specified by the {@code userId}.
     */
    IFMEUserAccount getUserAccount(UUID userId) throws FMEServerException;

    /**
     * <p>Adds a new user account to FME Server.</p>
     *
     * @param userAccount the user account that contains the information of the new user account to create.
     */
    void addUserAccount(IFMEUserAccount userAccount) throws FMEServerException;
    
    /**
     * <p>Updates the information for an existing user account.</p>
     *
     * @param userAccount the user account containing the information of the new user account to update.
     */
    void updateUserAccount(IFMEUserAccount userAccount) throws FMEServerException;

    /**
     * <p>Removes an existing user account from FME Server.</p>
     *
     * @param userName the name of the user account to remove.
     * 
     * @return {@code true} if a user account was found by name and deleted, {@code false} otherwise.
     */
    boolean removeUserAccount(String userName) throws FMEServerException;
    
    /**
     * <p>Removes an existing user account from FME Server, using a password.</p>
     * 
     * @param userName the name of the user account to remove.
     * @param password the password used to authorize the removal.
     * 
     * @return {@code true} if a user account was found by name and deleted, {@code false} otherwise.
     */
    boolean removeUserAccount(String userName, String password) throws FMEServerException;
    
    //----------------------------------------------------------------------------------------------------------------//
    // User roles.
    
    /**
     * <p>Verifies if a user role exists.</p>
     *
     * @param roleName the name of the user role to check.
     * 
     * @return {@code true} if the user role exists, {@code false} otherwise.
     */
    boolean userRoleExists(String roleName) throws FMEServerException;
    
    /**
     * <p>Lists the user roles accessible to the current authenticated user.</p>
     * <p>Optionally restricts the number of user roles retrieved. Pass properties to the {@code context} map to control the amount of data and the information which is retrieved for each user role.</p>
     *
     * @param context contextual properties specifying the maximum number of user roles to retrieve information, the start index for paging results and specific properties to retrieve for each user role.
     * 
     * @return the list of user roles accessible to the performer of the call.
     */
    List<IFMEUserRole> getUserRoles(Map<String, String> context) throws FMEServerException;

    /**
     * <p>Lists the user roles accessible to the current authenticated user that match a filter expression.</p>
     * <p>Optionally restricts the number of user roles retrieved. Pass properties to the {@code context} map to control the amount of data and the information which is retrieved for each user role.</p>
     *
     * @param context contextual properties specifying the maximum number of user roles to retrieve information, the start index for paging results and specific properties to retrieve for each user role.
     * @param filter a filter expression to restrict the returned user roles.
     * 
     * @return the list of user roles accessible to the performer of the call.
     */
    List<IFMEUserRole> getUserRolesFiltered(Map<String,String> context, String filter) throws FMEServerException;

    /**
     * <p>Lists summary information about the user roles accessible to the current user.</p>
     *
     * @param context contextual properties specifying the maximum number of user roles to list and the start index offset for paging the results.
     * 
     * @return the list of user roles accessible to the performer of the call.
     */
    List<IFMEUserRole> getUserRoleSummaries(Map<String, String> context) throws FMEServerException;
    
    /**
     * <p>Lists summary information about the user roles accessible to the current user that match a filter expression.</p>
     *
     * @param context contextual properties specifying the maximum number of user roles to list and the start index offset for paging the results.
     * @param filter a filter expression to restrict the returned user roles.
     * 
     * @return the list of user roles accessible to the performer of the call.
     */
    List<IFMEUserRole> getUserRoleSummariesFiltered(Map<String, String> context, String filter) throws FMEServerException;

    /**
     * <p>Returns the total number of user roles accessible to the current user.</p>
     *
     * @param context contextual properties for the query.
     * 
     * @return the total number of user roles accessible to the current user.
     */
    long getNumUserRoles(Map<String, String> context) throws FMEServerException;
    
    /**
     * <p>Returns the total number of user roles accessible to the current user that match a filter expression.</p>
     *
     * @param context contextual properties for the query.
     * @param filter the filter expression to restrict the user roles counted.
     * 
     * @return the total number of user roles accessible to the current user that match the filter expression.
     */
    long getNumUserRolesFiltered(Map<String, String> context, String filter) throws FMEServerException;
    
    /**
     * <p>Gets a user role by name.</p>
     *
     * @param roleName the name of a user role to retrieve the user role.
     * 
     * @return the user role with the name specified by the {@code roleName}.
     */
    IFMEUserRole getUserRole(String roleName) throws FMEServerException;
    
    /**
     * <p>Adds a new user role to FME Server.</p>
     *
     * @param userRole the user role that contains the information of the new user role to create.
     */
    void addUserRole(IFMEUserRole userRole) throws FMEServerException;
    
    /**
     * <p>Adds a new user role to FME Server.</p>
     *
     * @param userRole the user role that contains the information of the new user role to create.
     * @param force whether to force the addition of the user role.
     */
    void addUserRole(IFMEUserRole userRole, boolean force) throws FMEServerException;
    
    /**
     * <p>Updates the information for an existing user role.</p>
     *
     * @param userRole the user role containing the information of the new user role to update.
     */
    void updateUserRole(IFMEUserRole userRole) throws FMEServerException;

    /**
     * <p>Removes an existing user role from FME Server.</p>
     *
     * @param roleName the name of the user role to remove.
     * 
     * @return {@code true} if a user role was found by name and deleted, {@code false} otherwise.
     */
    boolean removeUserRole(String roleName) throws FMEServerException;

    //----------------------------------------------------------------------------------------------------------------//
    // Application Resources.    
    
    /**
     * <p>Verifies if an Application Resource exists.</p>
     * 
     * @param application the name of the resource's service or application.
     * @param resourceName the name of an Application Resource to verify its existence.
     * 
     * @return {@code true} if the resource exists and {@code false} otherwise.
     */
    boolean applicationResourceExists(String application, String resourceName) throws FMEServerException;
    
    /**
     * <p>Lists the Application Resources accessible to the current authenticated user for a given {@code application}.</p>
     * <p>The {@code start} and {@code count} values limit the number of resources returned.</p>
     *
     * @param application the name of the resources' service or application.
     * @param start the starting index for paging results.
     * @param count the number of resources to retrieve.
     * 
     * @return the list of Application Resources accessible to the performer of the call.
     */
    List<IFMEApplicationResource> getApplicationResources(String application, int start, int count) throws FMEServerException;
    
    /**
     * <p>Returns the total number of Application Resources for the current authenticated user.</p>
     * 
     * @param application the name of the resource's service or application.
     * 
     * @return the total number of Application Resources accessible to the current user.
     */
    long getNumApplicationResources(String application) throws FMEServerException;
    
    /**
     * <p>Lists the Application Resources accessible to the current authenticated user.</p>
     * <p>Optionally restricts the number of Application Resources retrieved. Pass properties to the {@code context} map to control the amount of data and the information which is retrieved for each Application Resource.</p>
     *
     * @param context contextual properties specifying the maximum number of resources to retrieve information, the start index for paging results and specific properties to retrieve for each Application Resource.
     * 
     * @return the list of Application Resources accessible to the performer of the call.
     */
    List<IFMEApplicationResource> getAccessibleResources(Map<String, String> context) throws FMEServerException;
    
    /**
     * <p>Lists the Application Resources together with their user API Token permissions.</p>
     *
     * @param application the name of the resource's service or application.
     * @param resourceName the name of the Application Resource.
     * @param context contextual properties specifying the maximum number of entries to retrieve information, the start index for paging results and specific properties to retrieve for each entry.
     * 
     * @return the list of Application Resources with user API Token permissions.
     */
    List<IFMEApplicationResource> getTokenResources(String application, String resourceName, Map<String, String> context) throws FMEServerException;
    
    /**
     * <p>Updates the resource permissions of a user API Token.</p>
     *
     * @param application the name of the resource's service or application.
     * @param resourceName the name of the Application Resource.
     * @param resource an {@code IFMEApplicationResource} containing permissions to alter.
     */
    void updateTokenResourcePermissions(String application, String resourceName, IFMEApplicationResource resource) throws FMEServerException;

    /**
     * <p>Removes resource permissions from a user API Token.</p>
     *
     * @param application the name of the resource's service or application.
     * @param resourceName the name of the Application Resource.
     * @param userName the name of the user associated with the user API Token.
     * @param tokenName the name of the user API Token.
     */
    void removeTokenResourcePermissions(String application, String resourceName, String userName, String tokenName) throws FMEServerException;
    
    /**
     * <p>Retrieves a single Application Resource by name.</p>
     *
     * @param application the name of the resource's service or application.
     * @param resourceName the name of the Application Resource to retrieve.
     * 
     * @return the single Application Resource with the name specified by the {@code resourceName}.
     */
    IFMEApplicationResource getApplicationResource(String application, String resourceName) throws FMEServerException;
    
    /**
     * <p>Adds a new Application Resource to FME Server.</p>
     *
     * @param resource contains the information of the Application Resource to add.
     */
    void addApplicationResource(IFMEApplicationResource resource) throws FMEServerException;

    /**
     * <p>Updates an existing Application Resource.</p>
     *
     * @param resource contains the information of the Application Resource to update.
     */
    void updateApplicationResource(IFMEApplicationResource resource) throws FMEServerException;
    
    /**
     * <p>Removes an existing Application Resource from FME Server.</p>
     *
     * @param application the name of the resource's service or application.
     * @param resourceName the name of the Application Resource to remove.
     * 
     * @return {@code true} if resource exists and is removed and {@code false} otherwise.
     */
    boolean removeApplicationResource(String application, String resourceName) throws FMEServerException;
    
    /**
     * <p>Returns a list of the dependencies of an Application Resource.</p>
     * 
     * @param application the name of the resource's service or application.
     * @param resourceName the name of the Application Resource to retrieve resource dependencies.
     * @param ExclusionList names of dependencies that should not be returned.
     * 
     * @return the list of resource dependencies that use the given resource.
     */
    List<IFMEApplicationResource> getApplicationResourceDependencies(String application, String resourceName, List<String> ExclusionList) throws FMEServerException;
    
    /**
     * <p>Returns a list of updated dependencies of an Application Resource.</p>
     * 
     * @param application the name of the resource's service or application.
     * @param resourceName the name of the Application Resource to retrieve resource dependencies.
     * @param options properties and values identifying what resources may be updated.
     * 
     * @return the list of updated resource dependencies that use the given resource.
     */
    List<IFMEApplicationResource> getApplicationResourceDependenciesUpdated(String application, String resourceName, Map<String,String> options) throws FMEServerException;

    //----------------------------------------------------------------------------------------------------------------//
    // Login sessions.
    
    /**
     * <p>Updates the password of the user {@code userName}.</p>
     *
     * @param userName the name of the user.
     * @param oldPassword the old clear text password of the user.
     * @param newPassword the new clear text password of the user.
     * 
     * @return {@code true} if the password was updated, {@code false} otherwise.
     */
    boolean updateUserAccountPassword(String userName, String oldPassword, String newPassword) throws FMEServerException;
    
    /**
     * <p>Updates the email of the user {@code userName}.</p>
     *
     * @param userName the name of the user.
     * @param password the password of the user.
     * @param email the user's email used for sending email notifications.
     * 
     * @return {@code true} if the email was updated, {@code false} otherwise.
     */
    boolean updateUserAccountEmail(String userName, String password, String email) throws FMEServerException;
    
    /**
     * <p>Checks whether a user token exists.</p>
     *
     * @param userName The name of the owner of the user token
     * @param tokenName The name of the user token
     *
     * @return true if the user token exists, false otherwise.
     */
    boolean userTokenExists(String userName, String tokenName) throws FMEServerException;
    
    /**
     * <p>Creates a new {@code IFMEUserToken}.</p>
     * 
     * @param userName the name of the user account requesting the user API Token.
     * @param generatorService the service or application requesting the creation of the user API Token.
     * @param displayName the user friendly name of the user API Token.
     * @param duration the duration of the user API Token.
     * @param enabled whether the user API Token is enabled (usable).
     * @param singleUse whether the user API Token can be used only once.
     * @param tokenType the token type
     * 
     * @return a created user API Token.
     */
    IFMEUserToken createUserToken(String userName, String generatorService, String displayName, long duration, boolean enabled, boolean singleUse, FMETokenType tokenType);
    
    /**
     * <p>Creates a new {@code IFMEUserToken}.</p>
     * 
     * @param userName the name of the user account requesting the user API Token.
     * @param generatorService the service or application requesting the creation of the user API Token.
     * @param displayName the user friendly name of the user API Token.
     * @param duration the duration of the user API Token.
     * @param expiryDate the expiry date of the user API Token, if any.
     * @param enabled whether the user API Token is enabled (usable).
     * @param singleUse whether the user API Token can be used only once.
     * @param tokenType the token type
     * 
     * @return a created user API Token.
     */
    IFMEUserToken createUserToken(String userName, String generatorService, String displayName, long duration, Date expiryDate, boolean enabled, boolean singleUse, FMETokenType tokenType);
    
    /**
     * <p>Gets a user API Token from FME Server.</p>
     *
     * @param userName the owner of the user API Tokens.
     * @param tokenName the user friendly name of the user API Token to retrieve.
     * 
     * @return the requested {@code IFMEUserToken}.
     */
	IFMEUserToken getUserToken(String userName, String tokenName) throws FMEServerException;
    
    /**
     * <p>Lists the user API Tokens accessible to the current authenticated user.</p>
     *
     * @param userName the owner of the user API Tokens.
     * @param context contextual properties specifying the maximum number of user API Tokens to retrieve information, the start index for paging results and specific properties to retrieve for each user API Token.
     * 
     * @return the list of user API Tokens accessible to the performer of the call.
     */
    List<IFMEUserToken> getUserTokens(String userName, Map<String, String> context) throws FMEServerException;
    
    /**
     * <p>Returns the total number of user API Tokens accessible to the current user.</p>
     *
     * @param userName the owner of the user API Tokens.
     * @param context contextual properties for the query.
     * 
     * @return the total number of user API Tokens accessible to the current user.
     */
    long getNumUserTokens(String userName, Map<String, String> context) throws FMEServerException;

    /**
     * <p>Adds a new user API Token to FME Server on behalf of the user.</p>
     *
     * @param userName the user to add a new user API Token for.
     * @param userToken the user API Token that contains the information of the user API Token to create.
     * 
     * @return the value returned by FME Server for the added user API Token.
     */
    String addUserToken(String userName, IFMEUserToken userToken) throws FMEServerException;
    
    /**
     * <p>Updates an existing user API Token of FME Server.</p>
     * @param userName the name of the user account that is the owner of the user API Token.
     * @param userToken the user token containing the information of the new user API Token to update.
     */
    void updateUserToken(String userName, IFMEUserToken userToken) throws FMEServerException;
    
    /**
     * <p>Removes an existing user API Token from FME Server.</p>
     *
     * @param tokenName the name of the user API Token to remove.
     * 
     * @return {@code true} if a user API Token was found by name and deleted, {@code false} otherwise.
     */
    boolean removeUserToken(String tokenName) throws FMEServerException;
    
    /**
     * <p>Removes an existing user API Token of a given owner from FME Server.</p>
     * 
     * @param userName the name of the user account that tokens are owned by.
     * @param tokenName the name of the user API Token to remove.
     * 
     * @return {@code true} if a user API Token was found by name and deleted, {@code false} otherwise.
     */
    boolean removeUserToken(String userName, String tokenName) throws FMEServerException;

    /**
     * <p>Enables an existing user API Token.</p>
     *
     * @param userName the name of the user account that is the owner of the user API Token to enable.
     * @param displayName The name of the user API Token to enable.
     */
    void enableUserToken(String userName, String displayName) throws FMEServerException;
    
    /**
     * <p>Disables an existing user API Token.</p>
     *
     * @param userName the name of the user account that is the owner of the user API Token to disable.
     * @param displayName The name of the user API Token to disable.
     */
    void disableUserToken(String userName, String displayName) throws FMEServerException;

    /**
     * <p>Disables the given Login Session tokens of a user.</p>
     *
     * @param userName the owner of the user API Tokens.
     * @param tokens list of one or more token names to disable.
     * @param reason the reason the session tokens were disabled.
     */
    void disableLoginSessionTokens(String userName, List<String> tokens, String reason) throws FMEServerException;
        
    /**
     * <p>Verifies if a user has an API Token with the given {@code value}.</p>
     * 
     * @param userName the name of the user account that is the owner of the user API Token.
     * @param value the name or value of the user API Token.
     * 
     * @return {@code true} if the user API Token exists and {@code false} otherwise.
     */
    boolean tokenExists(String userName, String value) throws FMEServerException;
    
    //----------------------------------------------------------------------------------------------------------------//
    // Permissions.
    
    /**
     * <p>Gets the permissions available for the given application.</p>
     * 
     * @param context contextual properties specifying the application for which to get permissions.
     * 
     * @return a list of the permissions available the specify application.
     */
    List<IFMEPermission> getPermissions(Map<String, String> context) throws FMEServerException;
    
    //----------------------------------------------------------------------------------------------------------------//
    // Categories.
    
    /**
     * <p>Creates a new {@code IFMECategory}.</p>
     *
     * @param name the name of the new category.
     * @param description a string that describes the category.
     * @param allowedResources a list of resources that the category is allowed to access.
     * @param deniedResources a list of resources that the category is denied to access.
     * 
     * @return A new category.
     */
    IFMECategory createCategory(String name, String description, List<IFMEPermission> allowedResources, List<IFMEPermission> deniedResources);
    
    /**
     * <p>Checks whether a category exists.</p>
     *
     * @param name the category to check its existence.
     * 
     * @return true if the category exists, false otherwise.
     */
    boolean categoryExists(String name) throws FMEServerException;
    
    /**
     * <p>Gets all of the resource categories that are accessible.</p>
     *
     * @param context contextual properties specifying the maximum number to get and the start index offset for paging the results.
     * 
     * @return All accessible resource categories.
     */
    List<IFMECategory> getCategories(Map<String, String> context) throws FMEServerException;
    
    /**
     * <p>Gets all of the resource categories that the current connected user has access to.</p>
     *
     * @param context contextual properties specifying the maximum number to get and the start index offset for paging the results.
     * 
     * @return All accessible resource categories.
     */
    List<IFMECategory> getAccessibleCategories(Map<String, String> context) throws FMEServerException;
    
    /**
     * <p>Gets any categories associated to a user API Token.</p>
     *
     * @param userName the name of the user account that is the owner of the user API Token.
     * @param displayName the name of the user API Token.
     * @param context contextual properties specifying the maximum number of categories to retrieve information, the start index for paging results and specific properties to retrieve for each category.
     * 
     * @return the list of categories associated to the user API Token.
     */
    List<IFMECategory> getTokenCategories(String userName, String displayName, Map<String, String> context) throws FMEServerException;
    
    /**
     * <p>Updates the category permissions of a user API Token.</p>
     *
     * @param userName the name of the user account owner of the user API Token.
     * @param displayName the name of the user API Token.
     * @param category the category with the permissions to apply.
     */
    void updateTokenCategoryPermissions(String userName, String displayName, IFMECategory category) throws FMEServerException;

    /**
     * <p>Removes category from a user API Token.</p>
     *
     * @param userName the name of the user account.
     * @param displayName the name of the user API Token.
     * @param categoryName the name of the category to be removed.
     */
    void removeTokenCategoryPermissions(String userName, String displayName, String categoryName) throws FMEServerException;
    
    /**
     * <p>Returns the number of accessed categories with respect to the current authenticated user.</p>
     *
     * @param context contextual properties for the query.
     * 
     * @return the number of accessible resource categories.
     */
    long getNumCategories(Map<String, String> context) throws FMEServerException;
    
    /**
     * <p>Gets a category by its name.</p>
     *
     * @param name the name of the category looking for it.
     * 
     * @return the category by the given name, if exists.
     */
    IFMECategory getCategory(String name) throws FMEServerException;
    
    /**
     * <p>Adds a new category to FME Server.</p>
     *
     * @param category the category to add.
     */
    void addCategory(IFMECategory category) throws FMEServerException;
    
    /**
     * <p>Updates an existing category in the FME Server.</p>
     *
     * @param category the category to update.
     */
    void updateCategory(IFMECategory category) throws FMEServerException;
    
    /**
     * <p>Removes an existing category from FME Server.</p>
     *
     * @param name the name of the category to remove.
     * 
     * @return true if the category was successfully removed, false otherwise.
     */
    boolean removeCategory(String name) throws FMEServerException;
    
    //----------------------------------------------------------------------------------------------------------------//
    // Other functionalities.
    
    /**
     * <p>Checks whether the current authenticated user is permitted for the required resource operation with respect to the given context.</p>
     *
     * @param verb the required operation, e.g. POST, GET, etc.
     * @param context the required resource including its specifications
     * 
     * @return {@code true} if the operation is permitted, {@code false} otherwise.
     */
    boolean isPermitted(String verb, Map<String, String> context) throws FMEServerException;
    
    /**
     * <p>Checks whether this user account is of super-user type.</p>
     *
     * @return {@code true} if the user account is of super-user type, {@code false} otherwise.
     */
    boolean isSuperUser() throws FMEServerException;

    /**
     * <p>Returns the server time.</p>
     *
     * @return a map of properties describing the server time.
     */
    Map<String, String> getServerTime() throws FMEServerException;
    
    /**
     * <p>Creates a new LDAP server in the IFMELdapServer object.</p>
     *
     * @param name The unique name of the directory service.
     * @param hostName The name of the host running the directory service.
     * @param port The port number of the directory service.
     * @param bindDN The distinguished name (DN) for binding to the directory service.
     * @param password The password for binding to the directory service.
     * 
     * @return object containing the information of the new LDAP server.
     */
    IFMELdapServer createLdapServer(String name, String hostName, int port, String bindDN, String password);

    /**
     * <p>Adds the LDAP server in the server database.</p>
     *
     * @param server object containing information of a LDAP server.
     */
    void addLdapServer(IFMELdapServer server) throws FMEServerException;

    /**
     * <p>Get all LDAP servers in the list of {@code IFMELdapServer}.</p>
     * 
     * @return list of all LDAP servers known to the server database.
     */
    List<IFMELdapServer> getLdapServers() throws FMEServerException;

    /**
     * <p>Get a LDAP server by its unique name.</p>
     *
     * @param name the name of an existing LDAP server to get information from the server database.
     * 
     * @return the LDAP server as {@code IFMELdapServer}.
     */
    IFMELdapServer getLdapServer(String name) throws FMEServerException;
    
    /**
     * <p>Checks whether a particular LDAP server by name exists in the server database.</p>
     * 
     * @param name the name of directory service to check its existence on server database.
     * 
     * @return {@code true} if the LDAP server by the given name exists on server database, {@code false} otherwise.
     */
    boolean ldapServerExists(String name) throws FMEServerException;

    /**
     * <p>Updates an existing LDAP server on the server database.</p>
     *
     * @param server containing information of an existing LDAP server to update.
     */
    void updateLdapServer(IFMELdapServer server) throws FMEServerException;

    /**
     * <p>Removes an existing LDAP server on server database.</p>
     *
     * @param name the name of the LDAP server to remove.
     * 
     * @return {@code true} if the LDAP server by the given name was found, removed successfully, {@code false} otherwise.
     */
    boolean removeLdapServer(String name) throws FMEServerException;

    /**
     * <p>Imports a LDAP user by specifying a LDAP server name, user alias and password.</p>
     * 
     * @param name the name of a hosted directory service to import user on the FME Server.
     * @param alias the name of a LDAP user to import onto FME Server.
     * @param password the password associated with user by {@code alias}.
     */
    void importUserAccount(String name, String alias, String password) throws FMEServerException;

    /**
     * <p>Gets the LDAP user linked to a user account.</p>
     *
     * @param name the name of the user account to retrieve the LDAP user as a {@code IFMELdapUserAccount}.
     * 
     * @return the user account that is mapped to any LDAP user.
     */
    IFMELdapUserAccount getLinkedUserAccount(String name) throws FMEServerException;

    /**
     * <p>Imports a LDAP role by specifying a LDAP server name, role alias and password.</p>
     * 
     * @param name the name of a hosted directory service to import user role on the FME Server.
     * @param alias the name of a LDAP role to import onto FME Server.
     * @param password the password associated with role by {@code alias}.
     * 
     * @return a list of names.
     */
    List<String> importUserRole(String name, String alias, String password) throws FMEServerException;

    /**
     * <p>Gets the LDAP role linked to a user role.</p>
     *
     * @param name the name of the user role to retrieve the principal associated to role as {@code IFMELdapUserRole}.
     * 
     * @return the user role that is mapped to the role.
     */
    IFMELdapUserRole getLinkedUserRole(String name) throws FMEServerException;
    
    /**
     * <p>Enables a user account.</p>
     *
     * @param name the name of the user account to enable.
     */
    void enableUserAccount(String name) throws FMEServerException;
    
    /**
     * <p>Disables a user account.</p>
     *
     * @param name the name of the user account to disable.
     */
    void disableUserAccount(String name) throws FMEServerException;
    
    /**
     * <p>Updates change password needed of a user account to a new value.</p>
     *
     * @param userName the name of the user account to change password.
     * @param change whether to set user account to change password at next login
      */
     void updateUserAccountPasswordChangeNeeded(String userName, boolean change) throws FMEServerException;

     /**
      * <p>Updates change password needed of all user accounts to a new value.</p>
      *
      * @param change whether to set all user accounts to change password at next login
      */
     void updateAllUserAccountPasswordChangeNeeded(boolean change) throws FMEServerException;

     /**
      * <p>Checks whether single sign-on is enabled.</p>
      *
      * @return true if single sign-on is enabled, false otherwise.
      */
     boolean isSingleSignOnEnabled() throws FMEServerException;

     /**
      * <p>Updates the authentication ids of a LDAP server.</p>
      *
      * @param serverName the name of LDAP server to update.
      */
     void updateLdapServerAuthenticationIds(String serverName) throws FMEServerException;

     /**
      * <p>Synchronize change to roles on LDAP server.</p>
      *
      * @param serverName the name of LDAP server to synchronize.
      */
     void synchronizeLdapServerRoles(String serverName) throws FMEServerException;

     /**
      * <p>Resets the password of a user.</p>
      * @param userName the name of the user.
      * @param password the user password.
      * @param newPassword the new user password.
      */
     void resetPassword(String userName, String password, String newPassword) throws FMEServerException;

     /**
     *<p>Retrieves user UI config.</p>
      *
      * @param userName The name of the provided user.
      * @return the UI config of the user.
     */
    String getUserUIConfig(String userName) throws FMEServerException;


    /** <p>Create user UI config</p>
     *
     * @param userName the name of the provided user.
     * @param config the config for provided user.
     */
    void addUserUIConfig(String userName, String config) throws FMEServerException;


    /** <p>Set User UI config</p>
     *
     * @param userName the name of the provided user.
     * @param config  the config to apply for user.
     */
    void setUserUIConfig(String userName, String config) throws FMEServerException;

}
