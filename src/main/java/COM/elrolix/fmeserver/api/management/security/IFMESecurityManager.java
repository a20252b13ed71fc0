package COM.elrolix.fmeserver.api.management.security;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;
import java.util.Map;

/**
 * This interface defines the API for the Manager that access the functions
 * available for the FME user management and permissions that can be
 * performed.
 */
public interface IFMESecurityManager
{
    /**
     * Generates a new user account matching the parameters supplied.
     * The returned {@link IFMEUserAccount} object is enabled, but not
     * assigned to any user roles. See
     * {@link IFMESecurityManager#addUserAccount} for information
     * on how to add a new user account to FME Server.
     *
     * @param userName Name of user account.
     * @param userPassword Password of user account.
     * @return IFMEUserAccount {@link IFMEUserAccount} instance.
     * @see IFMEUserAccount
     */
    IFMEUserAccount createUserAccount(String userName, String userPassword);

    /**
     * Generates a new user role instance matching the parameters supplied.
     * The returned {@link IFMEUserRole} is not assigned to any r user
     * accounts. See {@link IFMESecurityManager#addUserRole} for
     * information on how to add a new user role to FME Server.
     *
     * @param name Name of user role.
     * @return IFMEUserRole {@link IFMEUserRole} instance.
     * @see IFMEUserRole
     */
    IFMEUserRole createUserRole(String name);

    /**
     * Generates a new application resource instance matching the parameters
     * supplied. The returned {@link IFMEApplicationResource} is not
     * assigned to any user roles. See {@link IFMESecurityManager#addApplicationResource}
     * for information on how to add a new application resource to FME Server.
     *
     * @param name Name of application resource.
     * @param displayName The optional user-friendly name of this application resource.
     * @param clientID Type of client to associate with application resource.
     * @param securityCategory Name of the associated security category.
     * @return IFMEApplicationResource {@link IFMEApplicationResource} instance.
     * @see IFMEApplicationResource
     */
    IFMEApplicationResource createApplicationResource(String name, String displayName, String clientID, String securityCategory);

    /**
     * Checks for the existence of a user account on FME Server.
     *
     * @param userName Name of user account.
     * @return boolean true if the user account exists. false otherwise.
     * @throws FMEServerException If the server returns an error.
     */
    boolean userAccountExists(String userName) throws FMEServerException;

    /**
     * Returns all user accounts that meet the criteria defined by the filter.
     *
     * @param filters A filter or set of filters
     * @return  List<IFMEUserAccount> user accounts defined by the filter.
     * @throws FMEServerException If the server returns an error.
     */
    List<IFMEUserAccount> getUserAccounts(Map<String, String> filters) throws FMEServerException;

    /**
     * Returns all user accounts that meet the criteria defined by the filter with non essential information.
     *
     * @param filters A filter or set of filters
     * @return  List<IFMEUserAccount> user accounts defined by the filter.
     * @throws FMEServerException If the server returns an error.
     */
    List<IFMEUserAccount> getUserAccountSummaries(Map<String, String> filters) throws FMEServerException;

    /**
     * Returns the total number of user accounts that meet the criteria defined by the filter.
     *
     * @param filters A filter or set of filters
     * @return long total number of user accounts that meet the criteria defined by the filter.
     * @throws FMEServerException If the server returns an error.
     */
    long getNumUserAccounts(Map<String, String> filters) throws FMEServerException;

    /**
     * Returns the user account corresponding to the given name.
     *
     * @param userName Name of user account.
     * @return IFMEUserAccount The user account.
     * @throws FMEServerException If the user account does not exist, or if the server returns an error.
     */
    IFMEUserAccount getUserAccount(String userName) throws FMEServerException;

    /**
     * Adds the user account instance to FME Server. If a user account
     * already exists, FME Server returns an error.
     *
     * If the user account is an LDAP account, a new user account is
     * created to associate the LDAP account with a token group. The name of the user account
     * will be the same as the LDAP user account but can be modified after this method is
     * executed.
     *
     * @param userAccount {@link IFMEUserAccount} instance to add.
     * @throws FMEServerException If the user account already exists,
     * or if the server returns an error.
     */
    void addUserAccount(IFMEUserAccount userAccount) throws FMEServerException;

    /**
     * Updates the user account instance on FME Server with settings
     * from a modified {@link COM.elrolix.fmeserver.api.management.security.FMEUserAccount}
     * instance.  If the user account does not already exist on FME Server
     * an error is returned.
     *
     * @param userAccount a modified {@link IFMEUserAccount} instance.
     * @throws FMEServerException If the user account does not exist, or if the server returns an error.
     */
    void updateUserAccount(IFMEUserAccount userAccount) throws FMEServerException;

    /**
     * Removes the user account instance from FME Server, and returns a
     * boolean flag indicating whether or not it was successful.
     *
     * @param userName Name of user account.
     * @return boolean Flag indication status of operation.
     * @throws FMEServerException If the server returns an error.
     */
    boolean removeUserAccount(String userName) throws FMEServerException;

    /**
     * Removes the user account instance from FME Server.
     *
     * @param userName Name of user account.
     * @param confirmationText Confirmation text to verify user intent.
     * @return boolean Flag indication status of operation.
     * @throws FMEServerException If the server returns an error.
     */
    boolean removeUserAccount(String userName, String confirmationText) throws FMEServerException;

    /**
     * Checks for the existence of a user role on FME Server.
     *
     * @param name Name of user role.
     * @return boolean true if the user role exists. false otherwise.
     * @throws FMEServerException If the server returns an error.
     */
    boolean userRoleExists(String name) throws FMEServerException;

    /**
     * Gets all user roles on FME Server that meet the criteria defined by the filter.
     *
     * @param filters A filter or set of filters
     * @return List<IFMEUserRole> user roles defined by the filter.
     * @throws FMEServerException If the server returns an error.
     */
    List<IFMEUserRole> getUserRoles(Map<String, String> filters) throws FMEServerException;

    /**
     * Gets all user roles on FME Server that meet the criteria defined by the filter with non essential information excluded.
     *
     * @param filters A filter or set of filters
     * @return List<IFMEUserRole> user roles defined by the filter.
     * @throws FMEServerException If the server returns an error.
     */
    List<IFMEUserRole> getUserRoleSummaries(Map<String, String> filters) throws FMEServerException;

    /**
     * Returns the total number of user roles that meet the criteria defined by the filter.
     *
     * @param filters A filter or set of filters
     * @return long total number of user roles that meet the criteria defined by the filter.
     * @throws FMEServerException If the server returns an error.
     */
    long getNumUserRoles(Map<String, String> filters) throws FMEServerException;

    /**
     * Gets the user role on FME Server with a corresponding name.
     *
     * @param name Name of {@link IFMEUserRole} to return.
     * @return IFMEUserRole returned user role.
     * @throws FMEServerException If the user role does not exist, or if the server returns an error.
     */
    IFMEUserRole getUserRole(String name) throws FMEServerException;

    /**
     * Add a new user role instance on FME Server. Old instances with
     * the same name will be overwritten.
     *
     * If the user role is an LDAP role a new user role is created to
     * associate multiple LDAP roles with a single token group. The name of the
     * user role is arbitrary. See {@link IFMESecurityManager#addUserRole(IFMEUserRole, boolean)}
     * for information on how to add an LDAP user role to FME Server.
     *
     * @param userRole {@link IFMEUserRole} instance to add.
     * @throws FMEServerException If the user role already exists, or if the server returns an error.
     */
    void addUserRole(IFMEUserRole userRole) throws FMEServerException;

    /**
     * Add a new user role instance on FME Server.
     *
     * Can be used to add LDAP user roles. If the user role is an LDAP role a new user role is created to
     * associate multiple LDAP roles with a single token group. The name of the
     * user role is arbitrary.
     *
     * @param userRole {@link IFMEUserRole} instance to add.
     * @param includeSubGroups If true, LDAP sub groups are included.
     * @throws FMEServerException If the user role already exists, or if the server returns an error.
     */
    void addUserRole(IFMEUserRole userRole, boolean includeSubGroups) throws FMEServerException;

    /**
     * Update the user role instance on FME Server with the settings of
     * a modified {@link IFMEUserRole} instance. If the user role does not
     * already exist on FME Server an error is returned.
     *
     * @param userRole Modified {@link IFMEUserRole} instance.
     * @throws FMEServerException If the user role does not exist, or if the server returns an error.
     */
    void updateUserRole(IFMEUserRole userRole) throws FMEServerException;

    /**
     * Remove the user role instance from FME Server.
     *
     * @param name Name of {@link IFMEUserRole} to delete.
     * @return boolean Flag indication status of operation.
     * @throws FMEServerException If the server returns an error.
     */
    boolean removeUserRole(String name) throws FMEServerException;

    /**
     * Checks for the existence of an application resource on FME Server.
     *
     * @param name Name of application resource.
     * @param clientID Type of client to associate with application resource.
     * @return boolean true if the application resource exists. false otherwise.
     * @throws FMEServerException If the server returns an error.
     */
    boolean applicationResourceExists(String name, String clientID) throws FMEServerException;

    /**
     * Gets all application resources on FME Server that meet the criteria defined by the filter.
     *
     * @param filters A filter or set of filters
     * @return List<IFMEApplicationResource> application resources defined by the filter.
     * @throws FMEServerException If the server returns an error.
     */
    List<IFMEApplicationResource> getApplicationResources(Map<String, String> filters) throws FMEServerException;

    /**
     * Returns the total number of application resources that meet the criteria defined by the filter.
     *
     * @param filters A filter or set of filters
     * @return long total number of application resources that meet the criteria defined by the filter.
     * @throws FMEServerException If the server returns an error.
     */
    long getNumApplicationResources(Map<String, String> filters) throws FMEServerException;

    /**
     * Gets the application resource on FME Server with a corresponding name.
     *
     * @param name Name of {@link IFMEApplicationResource} to return.
     * @param clientID Type of client to associate with application resource.
     * @return IFMEApplicationResource returned application resource.
     * @throws FMEServerException If the application resource does not exist, or if the server returns an error.
     */
    IFMEApplicationResource getApplicationResource(String name, String clientID) throws FMEServerException;

    /**
     * Add a new application resource instance on FME Server.
     * Overwrites old instances with the same name.
     *
     * @param applicationResource Instance of a {@link IFMEApplicationResource}.
     * @throws FMEServerException If the application resource already exists, or if the server returns an error.
     */
    void addApplicationResource(IFMEApplicationResource applicationResource) throws FMEServerException;

    /**
     * Updates the application resource instance on FME Server with the settings of
     * a modified {@link IFMEApplicationResource} instance. If the application resource
     * does not already exist on FME Server an error is returned.
     *
     * @param applicationResource Modified {@link IFMEApplicationResource} instance.
     * @throws FMEServerException If the application resource does not exist, or if the server returns an error.
     */
    void updateApplicationResource(IFMEApplicationResource applicationResource) throws FMEServerException;

    /**
     * Removes the application resource instance from FME Server.
     *
     * @param name Name of {@link IFMEApplicationResource} to delete.
     * @param clientID Type of client to associate with application resource.
     * @return boolean Flag indication status of operation.
     * @throws FMEServerException If the server returns an error.
     */
    boolean removeApplicationResource(String name, String clientID) throws FMEServerException;

    /**
     * Update local user password or user context for a locally authenticated user specified with their ID.
     *
     * @param userName The name of the user account whose password to update.
     * @param currentPassword Current password, if the user context is provided, will be ignored.
     * @param newPassword New password for the user account specified, if value is empty string, the password will not be updated.
     * @return true, if user password successfully updated.
     * @throws FMEServerException If the server returns an error.
     */
    boolean updateUserAccountPassword(String userName, String currentPassword, String newPassword) throws FMEServerException;

    /**
     * Sets a new password for the user with a password reset token, the one in the mailed reset link
     * (PASSWORDRESET_RESET). The session must be the user's own.
     *
     * @return true, if the password was reset.
     * @throws FMEServerException If the server returns an error.
     */
    boolean resetUserAccountPassword(String userName, String token, String newPassword) throws FMEServerException;

    /**
     * Update local user details or user context for a locally authenticated user specified with their ID.
     *
     * @param userName The name of the user account whose email address to update.
     * @param email The new email address.
     * @return True, if user email successfully updated.
     * @throws FMEServerException If the server returns an error.
     */
    boolean updateUserAccountEmail(String userName, String email) throws FMEServerException;

    /**
     * Checks for the existence of a user token on FME Server.
     *
     * @param token Name of user token.
     * @return boolean true if the user token exists. false otherwise.
     * @throws FMEServerException If the server returns an error.
     */
    boolean userTokenExists(String token) throws FMEServerException;

    /**
     * Generates a new user token instance matching the parameters supplied.
     * The returned {@link IFMEUserToken} is not assigned to any r user
     * accounts. See {@link IFMESecurityManager#addUserToken} for
     * information on how to add a new user token to FME Server.
     *
     * @param token user token name.
     * @param clientAddress client address that the token is used at.
     * @param expirationTimeout timeout that the token will expire in.
     * @return IFMEUserToken {@link IFMEUserToken} instance.
     * @see IFMEUserToken
     */
    IFMEUserToken createUserToken(String token, String clientAddress, long expirationTimeout);

    /**
     * Gets the user token on FME Server with a corresponding name.
     *
     * @param token Name of {@link IFMEUserToken} to return.
     * @return IFMEUserToken returned user token.
     * @throws FMEServerException If the user token does not exist, or if the server returns an error.
     */
    IFMEUserToken getUserToken(String token) throws FMEServerException;

    /**
     * Add a new user token instance on FME Server.
     *
     * If the user token is an LDAP user token a new user token is created to
     * associate a group of LDAP users.
     *
     * @param token The name of the user token.
     * @param userToken Instance of IFMEUserToken.
     * @return the token value the server made; the server keeps only its hash.
     * @throws FMEServerException If the user token already exists, or if the server returns an error.
     */
    String addUserToken(String token, IFMEUserToken userToken) throws FMEServerException;

    /**
     * Update the user token instance on FME Server with the settings of
     * a modified FMEUserToken instance. If the user token does not
     * already exist on FME Server an error is returned.
     *
     * @param token Name of {@link IFMEUserToken} to update.
     * @param userToken A modified FMEUserToken instance.
     * @throws FMEServerException If the user token does not exist, or if the server returns an error.
     */
    void updateUserToken(String token, IFMEUserToken userToken) throws FMEServerException;

    /**
     * Remove the user token instance from FME Server.
     *
     * @param token Name of {@link IFMEUserToken} to delete.
     * @return boolean Flag indication status of operation.
     * @throws FMEServerException If the server returns an error.
     */
    boolean removeUserToken(String token) throws FMEServerException;

    /**
     * Returns all permissions that meet the criteria defined by the filter.
     *
     * @param filters A filter or set of filters defined in the table below or
     * a combination of these filters and values.
     * @return List<IFMEPermission> permissions defined by the filter.
     * @throws FMEServerException If the server returns an error.
     */
    List<IFMEPermission> getPermissions(Map<String, String> filters) throws FMEServerException;

    /**
     * Generates a new category instance matching the parameters supplied.
     * The returned {@link IFMECategory} is not assigned to any r user roles.
     * See {@link IFMESecurityManager#addUserRole} for information on how to
     * add a new category item to FME Server.
     *
     * @param name Name of category.
     * @param displayName Optional name that is displayed in the user interface.
     * @param categoryPermissions A list of all the permissions available for this category.
     * @param resourcePermissions A list of all of the resource permissions available for applications,
     * such as Workbench and Data Streaming, that use this category and permissions.
     * @return IFMECategory {@link IFMECategory} instance.
     * @see IFMECategory
     */
    IFMECategory createCategory(String name, String displayName, List<IFMEPermission> categoryPermissions, List<IFMEPermission> resourcePermissions);

    /**
     * Checks for the existence of a category on FME Server.
     *
     * @param name Name of category.
     * @return boolean true if the category exists. false otherwise.
     * @throws FMEServerException If the server returns an error.
     */
    boolean categoryExists(String name) throws FMEServerException;

    /**
     * Returns all categories that meet the criteria defined by the filter.
     *
     * @param filters A filter or set of filters
     * @return List<IFMECategory> categories defined by the filter.
     * @throws FMEServerException If the server returns an error.
     */
    List<IFMECategory> getCategories(Map<String, String> filters) throws FMEServerException;

    /**
     * Returns the total number of categories that meet the criteria defined by the filter.
     *
     * @param filters A filter or set of filters
     * @return long total number of categories that meet the criteria defined by the filter.
     * @throws FMEServerException If the server returns an error.
     */
    long getNumCategories(Map<String, String> filters) throws FMEServerException;

    /**
     * Gets the category on FME Server with a corresponding name.
     *
     * @param name Name of category to return.
     * @return IFMECategory returned category.
     * @throws FMEServerException If the category does not exist, or if the server returns an error.
     */
    IFMECategory getCategory(String name) throws FMEServerException;

    /**
     * Add a new category instance on FME Server.
     *  Add new category on FME server. Overwrites old instances with the same name.
     *
     * @param category Instance of a {@link IFMECategory}.
     * @throws FMEServerException If the category already exists, or if the server returns an error.
     */
    void addCategory(IFMECategory category) throws FMEServerException;

    /**
     * Updates the category instance on FME Server with the settings of
     * a modified {@link IFMECategory} instance. If the category does not
     * already exist on FME Server an error is returned.
     *
     * @param category Modified {@link IFMECategory} instance.
     * @throws FMEServerException If the category does not exist, or if the server returns an error.
     */
    void updateCategory(IFMECategory category) throws FMEServerException;

    /**
     * Removes the category instance from FME Server.
     *
     * @param name Name of {@link IFMECategory} to delete.
     * @return boolean Flag indication status of operation.
     * @throws FMEServerException If the server returns an error.
     */
    boolean removeCategory(String name) throws FMEServerException;

    /**
     * Returns true if the current user is permitted for the specified security category
     * and security permission.
     *
     * @param permissionName The security permission to check.
     * @param context A list of the security context values.
     * @return boolean True if the current user is permitted for the specified
     *                 security category and security permission.
     * @throws FMEServerException If the server returns an error.
     */
    boolean isPermitted(String permissionName, Map<String, String> context) throws FMEServerException;

    /**
     * Returns true if the current user's token has been expired and must be re-created.
     *
     * @param clientAddress The address of the client machine that the token is used at.
     * @return True, if the current user's token has been expired and must be re-created.
     * @throws FMEServerException If the server returns an error.
     */
    boolean hasUserTokenExpired(String clientAddress) throws FMEServerException;

    /**
     * Returns true if the current user has been assigned the 'Super User System Administrator role'.
     * Returns false and throws an exception when no authenticated user exists.
     *
     * @return True, if the current user has been assigned the 'Super User System Administrator role'.
     * @throws FMEServerException If the current user is anonymous.
     */
    boolean isSuperUser() throws FMEServerException;

    /**
     * Generates a new LDAP server instance matching the parameters supplied.
     * See {@link IFMESecurityManager#addLdapServer } for information on how
          * to add a new LdapServer instance to FME Server.
     *
     * @param name The name of the LDAP server instance.
     * @param host The host address of the LDAP server instance.
     * @param port The port number of the LDAP server instance.
     * @param username Name of the user that the FME Server should authenticate with to perform the LDAP search requests.
     * @param password The password of the user that the FME Server should authenticate with to perform the LDAP search requests.
     * @return IFMELdapServer {@link IFMELdapServer} implementation instance.
     * @see IFMELdapServer
     */
    IFMELdapServer createLdapServer(String name, String host, int port, String username, String password);

    /**
     * Adds an {@link IFMELdapServer} instance to FME Server. If an
     * ldapServer already exists, FME Server returns an error.
     *
     * @param ldapServer {@link IFMELdapServer} instance to add.
     * @throws FMEServerException If the ldapServer already exists.
     */
    void addLdapServer(IFMELdapServer ldapServer) throws FMEServerException;

    /**
     * Gets all LDAP servers registered on the FME Server.
     *
     * @return List<IFMELdapServer> a list of {@link IFMELdapServer} ldapServer
     * objects added to FME Server.
     * @throws FMEServerException If the list can't be retrieved.
     */
    List<IFMELdapServer> getLdapServers() throws FMEServerException;

    /**
     * Synchronizes the roles of the Azure AD tenant with the given id.
     */
    void synchronizeAzureTenant(java.util.UUID tenantId) throws FMEServerException;

    /**
     * Gets the LDapServer configuration instance from FME Server.
     *
     * @param name A {@link IFMELdapServer} instance object that
     *        holds a reference of LDapServer configuration information.
     * @return IFMELdapServer {@link IFMELdapServer} instance.
     * @throws FMEServerException If the ldapServer does not exist.
     */
    IFMELdapServer getLdapServer(String name) throws FMEServerException;

    /**
     * Checks for the existence of an LDAP server on FME Server.
     *
     * @param name The name of the LDAP server instance.
     * @return boolean true if the LDAP server exists. false otherwise.
     * @throws FMEServerException If an error occurs
     */
    boolean ldapServerExists(String name) throws FMEServerException;

    /**
     * Updates a {@link IFMELdapServer} instance on FME Server.
     * If the ldapServer does not exist an error is returned.
     *
     * @param ldapServer {@link IFMELdapServer} instance to update.
     * @throws FMEServerException If the ldapServer does not exist,
     *         or if the server returns an error.
     */
    void updateLdapServer(IFMELdapServer ldapServer) throws FMEServerException;

    /**
     * Removes all user accounts and tokens associated with the LDAP server,
     * then removes the LDAP server.
     *
     * @param ldapServerName The name of the LDAP server to remove.
     * @throws FMEServerException If the server returns an error.
     */
    boolean removeLdapServer(String ldapServerName) throws FMEServerException;

    /**
     * Instructs the server to request information from the specified LDAP server
     * in order to create a new user account with the specified name. The specified
     * LDAP user account is associated to this user account.
     *
     * @param ldapServerName The name of the LDAP server from which account information will be retrieved.
     * @param ldapUserId The ID of the user in the LDAP server that is associated to this account.
     * @param fmeServerAccountName The name of the new or existing user account
     *                   to associate with this LDAP user account.
     * @throws FMEServerException If the server returns an error.
     */
    void importUserAccount(String ldapServerName, String ldapUserId, String fmeServerAccountName) throws FMEServerException;

    /**
     * Returns an LdapUserAccount instance representing the LDAP server that is associated with
     * the specified FME Server user account.
     *
     * @param userName Name of the user account to return the linked LDAP user account.
     * @return IFMELdapUserAccount LdapUserAccount instance representing the LDAP server.
     * @throws FMEServerException If the server returns an error.
     */
    IFMELdapUserAccount getLinkedUserAccount(String userName) throws FMEServerException;

    /**
     * Imports a roles from the LDAP server with the supplied LDAP group.
     *
     * @param ldapServerName The name of the LDAP server from which role information will be retrieved.
     * @param ldapGroupId The ID of the group in the LDAP server that is associated to this role alias.
     * @param fmeServerRoleName The name of the new or existing role alias to associate with this LDAP group.
     * @return List<String> List users that have been added to the token group of this role.
     * @throws FMEServerException If the server returns an error.
     */
    List<String> importUserRole(String ldapServerName, String ldapGroupId, String fmeServerRoleName) throws FMEServerException;

    /**
     * Returns an LdapUserRole instance representing the LDAP server that is associated with
     * the specified FME Server user role.
     *
     * @param roleName Name of the user role to return the linked LDAP user role.
     * @return IFMELdapUserRole LdapUserRole instance representing the LDAP server.
     * @throws FMEServerException If the server returns an error.
     */
    IFMELdapUserRole getLinkedUserRole(String roleName) throws FMEServerException;

    /**
     * Enable login capability for this user account.
     *
     * @param userName Name of user account.
     * @throws FMEServerException If the server returns an error.
     */
    void enableUserAccount(String userName) throws FMEServerException;

    /**
     * Disable login capability for this user account.
     *
     * @param userName Name of user account.
     * @throws FMEServerException If the server returns an error.
     */
    void disableUserAccount(String userName) throws FMEServerException;

    /**
     * Returns a boolean indicating if the FME Server is configured for single sign-on.
     *
     * @return True, if the FME Server is configured for single sign-on.
     * @throws FMEServerException If the server returns an error.
     */
    boolean isSingleSignOnEnabled() throws FMEServerException;

    /**
     * Refreshes the authentication LDAP information managed by an LDAP server.
     *
     * @param ldapServerName Name of {@link IFMELdapServer} to update.
     * @throws FMEServerException If the server returns an error.
     */
    void updateLdapServerAuthenticationIds(String ldapServerName) throws FMEServerException;

    /**
     * Refreshes the user roles received from an LDAP server.
     * When new user roles have been added to the LDAP server,
     * this will bring the new user roles into the application.
     *
     * @param ldapServerName Name of {@link IFMELdapServer} to update.
     * @throws FMEServerException If the server returns an error.
     */
    void synchronizeLdapServerRoles(String ldapServerName) throws FMEServerException;

    /**
     * Synchronizes the roles of an LDAP server, setting its last synchronized time only when asked.
     */
    void synchronizeLdapServerRoles(String ldapServerName, boolean updateLastSynchronized) throws FMEServerException;

    /**
     * Refresh all previously connected LDAP servers.
     *
     * @throws FMEServerException If the server returns an error.
     */
    void refreshLdapConnections() throws FMEServerException;
}
