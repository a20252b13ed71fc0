package COM.elrolix.fmeserver.database;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.security.FMEAzureTenant;
import COM.elrolix.fmeserver.api.management.security.IFMEAzureTenant;
import COM.elrolix.fmeserver.api.management.security.IFMELdapServer;
import COM.elrolix.fmeserver.api.schedule.FMETriggerRecurrenceType;
import COM.elrolix.fmeserver.security.FMEEncryption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Data access for server records. Each method fetches a prepared statement by keyword, binds
 * values by 1-based position and executes it. Methods that return a ResultSet leave closing it to
 * the caller.
 */
public class FMEServerDBAccess implements IFMEServerDBConstants {

    private void updateLdapServerProperties(IFMELdapServer server) throws
            SQLException, FMEServerException {
        // Properties are replaced as a whole set. Every stored property row for the server name is
        // deleted before the current set is added. A property missing from the server object is
        // therefore absent afterwards, and an empty set leaves no rows.
        PreparedStatement s = getClearStatement("removeLdapServerPropertiesByName", server.getName());
        s.executeUpdate();
        // This runs only after the delete above has been executed. Adding first would have the new
        // rows removed together with the old ones.
        addLdapServerProperties(server.getName(), server);
    }

    /**
     * Update an LDAP server configuration.
     *
     * @param name Name of the LDAP server.
     * @param server {@link IFMELdapServer} containing the new configuration.
     * @param updated Time of last update.
     * @throws FMEServerException Error if the LDAP server properties values are not valid.
     * @throws SQLException Error if the LDAP server could not be updated.
     */
    public void updateLdapServer(final String name, final IFMELdapServer server, final long updated)
            throws FMEServerException, SQLException {
        // The new values are bound first, and the name at position 8 selects the row.
        PreparedStatement s = getClearStatement("updateLdapServerByName");
        s.setString(1, server.getHost());
        s.setInt(2, server.getPort());
        // Encryption and authentication are stored as the text of their toString() values. A
        // change to those values changes what is stored.
        s.setString(3, server.getEncryption().toString());
        s.setString(4, server.getAuthentication().toString());
        s.setString(5, server.getSearchUser());
        // The search password is written only in the form returned by
        // FMEEncryption.encryptPassword, never as the value held by the server object.
        s.setString(6, FMEEncryption.encryptPassword(server.getSearchPassword()));
        s.setLong(7, updated);
        s.setString(8, name);
        s.executeUpdate();
        // The properties step keys on server.getName(), while the row update above keys on the
        // name parameter.
        updateLdapServerProperties(server);
    }

    /**
     * Update the last synchronized time of an LDAP server.
     *
     * @param name Name of the LDAP server.
     * @throws SQLException Error if the LDAP server last synchronized time could not be updated.
     */
    public void updateLdapServerLastSynchronized(final String name) throws SQLException {
        PreparedStatement s = getClearStatement("updateLdapServerLastSynchronizedByName");
        // The time comes from this host's clock at the moment of the call, not from the database.
        setTimestamp(s, 1, new Date());
        s.setString(2, name);
        s.executeUpdate();
    }

    /**
     * Remove an LDAP server.
     *
     * @param name Name of the LDAP server.
     * @throws SQLException Error if the LDAP server could not be removed.
     */
    public void removeLdapServer(final String name) throws SQLException {
        PreparedStatement s = getClearStatement("removeLdapServerByName", name);
        s.executeUpdate();
    }

    /**
     * Binds each argument as a string at positions 1, 2, 3 and so on, in the order given. Callers
     * must therefore list arguments in placeholder order, not in their own parameter order. With
     * no arguments nothing is bound, which matches the single-argument overload.
     */
    private PreparedStatement getClearStatement(final String keyword, final String... arguments) throws SQLException {
        PreparedStatement s = getClearStatement(keyword);
        for (int i = 0; i < arguments.length; i++)
            s.setString(i + 1, arguments[i]);
        return s;
    }

    /**
     * Create a link between an LDAP user account and a system user account.
     *
     * @param userAccountName Name of the user account.
     * @param serverName Name of the LDAP server.
     * @param distinguishedName Distinguished Name of the LDAP user account.
     * @param authenticationId Authentication ID of the LDAP user account.
     * @param id Globally unique ID of the LDAP user account.
     * @throws SQLException Error if the link could not be created.
     */
    public void addLdapUserLink(final String userAccountName, final String serverName, final String distinguishedName,
                               final String authenticationId, final String id) throws SQLException {
        // The arguments are in the statement's placeholder order, not the method's parameter
        // order. The link columns come first and the account and server names last, so reordering
        // them here would swap the values written.
        PreparedStatement s = getClearStatement("addLdapUserLink", distinguishedName, authenticationId, id, userAccountName, serverName);
        s.executeUpdate();
    }

    /**
     * Update a link between an LDAP user account and a system user account.
     *
     * @param accountID ID of the system user account.
     * @param serverID ID of the LDAP server.
     * @param distinguishedName Distinguished Name of the LDAP user account.
     * @param authenticationId Authentication ID of the LDAP user account.
     * @param id Globally unique ID of the LDAP user account.
     * @throws SQLException Error if the link could not be updated.
     */
    public void updateLdapUserLinkByUserAccountID(final UUID accountID, final long serverID, final String distinguishedName,
                                    final String authenticationId, final String id) throws SQLException {
        PreparedStatement s = getClearStatement("updateLdapUserLinkByUserAccountID");
        // The server id and link values come first, and the account UUID last as the row key.
        s.setLong(1, serverID);
        s.setString(2, distinguishedName);
        s.setString(3, authenticationId);
        s.setString(4, id);
        setUuid(s, 5, accountID);
        s.executeUpdate();
    }

    /**
     * Remove link between an LDAP user account and a system user account.
     *
     * @param accountID ID of the system user account.
     * @throws SQLException Error if the link could not be removed.
     */
    public void removeLdapUserLinkByUserAccountID(final UUID accountID) throws SQLException {
        PreparedStatement s = getClearStatement("removeLdapUserLinkByUserAccountID");
        setUuid(s, 1, accountID);
        s.executeUpdate();
    }

    /**
     * Get the link between an LDAP user and a system user account.
     *
     * @param userAccountName Name of the user account.
     * @return ResultSet containing one row with server_id, distinguished_name, authentication_id, id.
     * @throws SQLException Error occurred while trying to access the linked LDAP user.
     */
    public ResultSet getLdapUserLink(final String userAccountName) throws SQLException {
        // The caller owns the returned result set and must close it.
        PreparedStatement s = getClearStatement("getLdapUserLink", userAccountName);
        return s.executeQuery();
    }

    /**
     * Get the link between an LDAP user and a system user account.
     *
     * @param serverName Name of the LDAP server.
     * @param distinguishedName Distinguished Name of the LDAP user.
     * @return ResultSet containing one row with id, server_id, distinguished_name, authentication_id, id.
     * @throws SQLException Error occurred while trying to access the linked LDAP user.
     */
    public ResultSet getLdapUserLinkByDistinguishedName(final String serverName,
                                                        final String distinguishedName) throws SQLException {
        PreparedStatement s = getClearStatement("getLdapUserLinkByDistinguishedName", serverName, distinguishedName);
        return s.executeQuery();
    }

    /**
     * Get the system user account linked to an LDAP account.
     *
     * @param serverName Name of the LDAP server.
     * @param authenticationId Authentication ID of the LDAP account.
     * @return ResultSet containing one row with the name of the system user account.
     * @throws SQLException Error occurred while trying to get the system user account name.
     */
    public ResultSet getUserAccountNameByAuthenticationId(final String serverName,
                                                          final String authenticationId) throws SQLException {
        PreparedStatement s = getClearStatement("getUserAccountNameByAuthenticationId", serverName, authenticationId);
        return s.executeQuery();
    }

    /**
     * Get all system user account names of system user accounts linked to a LDAP server.
     *
     * @param serverName Name of the LDAP server.
     * @return ResultSet containing one each row with name of a system user account.
     * @throws SQLException Error occurred while trying to get system user account names.
     */
    public ResultSet getUserAccountNamesByLdapServer(final String serverName) throws SQLException {
        PreparedStatement s = getClearStatement("getUserAccountNamesByLdapServer", serverName);
        return s.executeQuery();
    }

    /**
     * Create a link between an LDAP group and a system user role.
     *
     * @param userRoleName Name of the user role.
     * @param serverName Name of the LDAP server.
     * @param distinguishedName Distinguished Name of the LDAP group.
     * @throws SQLException Error if the link could not be created.
     */
    public void addLdapRoleLink(final String userRoleName, final String serverName, final String distinguishedName)
            throws SQLException {
        // As with the user link, the distinguished name is bound first and the role and server
        // names after it. Keep this order in step with the statement's placeholders.
        PreparedStatement s = getClearStatement("addLdapRoleLink", distinguishedName, userRoleName, serverName);
        s.executeUpdate();
    }


    /**
     * Update a link between an LDAP group and a system user role.
     *
     * @param roleID ID of the system role.
     * @param serverID ID of the LDAP server.
     * @param distinguishedName Distinguished Name of the LDAP group.
     * @throws SQLException Error if the link could not be updated.
     */
    public void updateLdapRoleLinkByRoleID(final UUID roleID, final long serverID, final String distinguishedName)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateLdapRoleLinkByRoleID");
        // The role UUID is bound last as the row key.
        s.setLong(1, serverID);
        s.setString(2, distinguishedName);
        setUuid(s, 3, roleID);
        s.executeUpdate();
    }
    /**
     * Remove link between an LDAP group and a system user role.
     *
     * @param roleID ID of the system role.
     * @throws SQLException Error if the link could not be removed.
     */
    public void removeLdapRoleLinkByRoleID(final UUID roleID) throws SQLException {
        PreparedStatement s = getClearStatement("removeLdapRoleLinkByRoleID");
        setUuid(s, 1, roleID);
        s.executeUpdate();
    }

    /**
     * Get the link between an LDAP group and a system user role.
     *
     * @param userRoleName Name of the system user role.
     * @return ResultSet containing one row with server_id, distinguished_name.
     * @throws SQLException Error occurred while trying to access the linked LDAP group.
     */
    public ResultSet getLdapRoleLink(final String userRoleName) throws SQLException {
        PreparedStatement s = getClearStatement("getLdapRoleLink", userRoleName);
        return s.executeQuery();
    }

    /**
     * Get the link between an LDAP group and a system user role.
     *
     * @param serverName Name of the LDAP server.
     * @param distinguishedName Distinguished Name of the LDAP group.
     * @return ResultSet containing one row with userRoleName, server_id, distinguished_name.
     * @throws SQLException Error occurred while trying to access the linked LDAP group.
     */
    public ResultSet getLdapRoleLinkByDistinguishedName(final String serverName,
                                                        final String distinguishedName) throws SQLException {
        PreparedStatement s = getClearStatement("getLdapRoleLinkByDistinguishedName", serverName, distinguishedName);
        return s.executeQuery();
    }

    /**
     * Get all user role names of system user roles linked to a LDAP server.
     *
     * @param serverName Name of the LDAP server.
     * @return ResultSet containing one each row with name of a system user role.
     * @throws SQLException Error occurred while trying to get system user role names.
     */
    public ResultSet getUserRoleNamesByLdapServer(final String serverName) throws SQLException {
        PreparedStatement s = getClearStatement("getUserRoleNamesByLdapServer", serverName);
        return s.executeQuery();
    }

    /**
     * Get the LDAP server name to be used for SSO authentications.
     *
     * @return Array containing the server name as a String and the updated time as a Long,
     * or null if there is none.
     * @throws SQLException Error occurred while trying to get the SSO LDAP server.
     */
    public Object[] getSsoLdapServer() throws SQLException {
        // Only the first row of the result is used, and any further rows are ignored. Which server
        // is returned when several rows match depends on the statement's ordering.
        PreparedStatement s = getClearStatement("getSsoLdapServers");
        // try-with-resources closes the result set before either return.
        try (ResultSet results = s.executeQuery()) {
            if (results.next()) {
                String serverName = results.getString(1);
                long updated = results.getLong(2);
                // The long is boxed, so element 1 is a Long and element 0 a String. Callers cast
                // the elements by these positions.
                return new Object[]{serverName, updated};
            }
            // The return value is null, not an empty array, when no row matches.
            return null;
        }
    }

    // FME Server Azure Tenant Functions
    /**
     * Add azure AD tenant record to db
     *
     * @param tenant Tenant to add.
     * @throws SQLException Error if the tenant could not be added.
     */
    public void addAzureTenant(IFMEAzureTenant tenant) throws SQLException {
        PreparedStatement s = getClearStatement("addAzureADTenant");
        // On insert the tenant id comes first. The update statement uses a different placeholder
        // order, with the id last.
        setUuid(s, 1, tenant.getTenantId());
        s.setString(2, tenant.getName());
        s.setBoolean(3, tenant.getIsPrimaryTenant());
        setUuid(s, 4, tenant.getClientId());
        s.setString(5, tenant.getClientSecret());
        s.setBoolean(6, tenant.getSyncEnabled());
        s.setInt(7, tenant.getSyncIntervalSeconds());
        s.executeUpdate();
    }

    /**
     * Update existing azure AD tenant record
     *
     * @param tenant Tenant holding the new values.
     * @throws SQLException Error if the tenant could not be updated.
     */
    public void updateAzureTenant(IFMEAzureTenant tenant) throws SQLException {
        PreparedStatement s = getClearStatement("updateAzureADTenant");
        s.setString(1, tenant.getName());
        s.setBoolean(2, tenant.getIsPrimaryTenant());
        setUuid(s, 3, tenant.getClientId());
        s.setString(4, tenant.getClientSecret());
        s.setBoolean(5, tenant.getSyncEnabled());
        s.setInt(6, tenant.getSyncIntervalSeconds());
        // The tenant id is bound last as the row key, so it selects the tenant and cannot itself
        // be changed by an update.
        setUuid(s, 7, tenant.getTenantId());
        s.executeUpdate();
    }

    /**
     * Update the last synchronized time of an AzureAD Tenant.
     *
     * @param tenantId Id of the AzureAD Tenant.
     * @throws SQLException Error if the AzureAD Tenant last synchronized time could not be updated.
     */
    public void updateAzureTenantLastSynchronized(final UUID tenantId) throws SQLException {
        PreparedStatement s = getClearStatement("updateAzureADTenantLastSynchronized");
        // The time is taken from this host's clock, as with the LDAP last-synchronized update.
        setTimestamp(s, 1, new Date());
        setUuid(s, 2, tenantId);
        s.executeUpdate();
    }

    /**
     * Get all Azure AD tenants
     */
    public List<IFMEAzureTenant> getAllAzureTenants() throws SQLException {
        // The list is empty, not null, when no tenants are stored.
        List<IFMEAzureTenant> tenants = new ArrayList<>();
        PreparedStatement s = getClearStatement("getAllAzureADTenants");
        try (ResultSet results = s.executeQuery()) {
            while (results.next()) {
                // One tenant is built per row, in the order the statement returns them.
                tenants.add(createAzureTenant(results));
            }
        }
        return tenants;
    }

    /**
     * Only the first row is used. An empty Optional is returned when no primary tenant is stored.
     */
    public Optional<IFMEAzureTenant> getAzurePrimaryTenant() throws SQLException {
        PreparedStatement s = getClearStatement("getAzureADPrimaryTenant");
        try (ResultSet results = s.executeQuery()) {
            if (results.next())
                return Optional.of(createAzureTenant(results));
        }
        return Optional.empty();
    }

    /**
     * Get tenant by ID
     *
     * @param tenantId id to query by
     * @return resultset of one row
     */
    public ResultSet getAzureTenantById(UUID tenantId) throws SQLException {
        PreparedStatement s = getClearStatement("getAzureADTenantById");
        setUuid(s, 1, tenantId);
        return s.executeQuery();
    }

    /**
     * Reads columns by position, so the select lists of getAllAzureADTenants and
     * getAzureADPrimaryTenant must both return these eight columns in this order. Column 6 is read
     * as a timestamp and mapped to the last-updated value.
     */
    private IFMEAzureTenant createAzureTenant(final ResultSet results) throws SQLException {
        return new FMEAzureTenant(
                getUuid(results, 1), // ID
                results.getString(2),  // NAME
                results.getBoolean(3),  // IsPrimaryTenant
                getUuid(results, 4), //ClientId
                results.getString(5), // ClientSecret
                results.getTimestamp(6), // LastUpdated
                results.getBoolean(7), //SyncEnabled
                results.getInt(8) // SyncIntervalSeconds
        );
    }

    // -- Azure Role Link management

    /**
     * Get the azure ad role link by tenant id
     *
     * @param tenantId Tenant.
     * @throws SQLException Error if the link could not be read.
     */
    public ResultSet getAzureADRoleLinkByTenantId(UUID tenantId) throws SQLException {
        PreparedStatement s = getClearStatement("getAzureADRoleLinkByTenantId");
        setUuid(s, 1, tenantId);
        return s.executeQuery();

    }

    /**
     * Get the azure ad role link by role id
     *
     * @param roleId User Role.
     * @throws SQLException Error if the link could not be read.
     */
    public ResultSet getAzureADRoleLinkByRoleId(UUID roleId) throws SQLException {
        PreparedStatement s = getClearStatement("getAzureADRoleLinkByRoleId");
        setUuid(s, 1, roleId);
        return s.executeQuery();
    }

    /**
     * Get the azure ad account link by account id
     *
     * @param accountId User account.
     * @throws SQLException Error if the link could not be read.
     */
    public ResultSet getAzureADAccountLinkByAccountId(UUID accountId) throws SQLException {
        PreparedStatement s = getClearStatement("getAzureADAccountLinkByAccountId");
        setUuid(s, 1, accountId);
        return s.executeQuery();
    }

    /**
     * Remove link between an Azure Group and a system user role.
     *
     * @param roleID ID of the system role.
     * @throws SQLException Error if the link could not be removed.
     */
    public void removeAzureRoleLinkByRoleID(final UUID roleID) throws SQLException {
        PreparedStatement s = getClearStatement("removeAzureRoleLinkByRoleID");
        setUuid(s, 1, roleID);
        s.executeUpdate();
    }

    /**
     * Remove link between an Azure user account and a system user account.
     *
     * @param accountID ID of the system user account.
     * @throws SQLException Error if the link could not be removed.
     */
    public void removeAzureUserLinkByUserAccountID(final UUID accountID) throws SQLException {
        PreparedStatement s = getClearStatement("removeAzureUserLinkByUserAccountID");
        setUuid(s, 1, accountID);
        s.executeUpdate();
    }

    /**
     * Create a link between an Azure user account and a system user account.
     *
     * @param userId   Id of the system user account.
     * @param tenantId Id of the tenant the user belongs to
     * @param azureUserId  Id of the user in Azure AD
     * @throws SQLException Error if the link could not be created.
     */
    public void addUserLinkForAzureADUser(UUID userId, UUID tenantId, UUID azureUserId) throws SQLException {
        PreparedStatement s = getClearStatement("addUserLinkForAzureADUser");
        setUuid(s, 1, userId);
        setUuid(s, 2, tenantId);
        setUuid(s, 3, azureUserId);
        s.executeUpdate();
    }

    /**
     * Create a link between an Azure Group and a system user role.
     *
     * @param roleId   ID of the system role.
     * @param tenantId ID of the Tenant
     * @param azureRoleId Id of group in Azure AD
     * @throws SQLException Error if the link could not be created.
     */
    public void addRoleLinkForAzureADRole(UUID roleId, UUID tenantId, UUID azureRoleId) throws SQLException {
        PreparedStatement s = getClearStatement("addRoleLinkForAzureADRole");
        setUuid(s, 1, roleId);
        setUuid(s, 2, tenantId);
        setUuid(s, 3, azureRoleId);
        s.executeUpdate();
    }

    /**
     * Update a link between an Azure AD role and a system user role.
     *
     * @param roleID ID of the system role.
     * @param tenantId ID of the Tenant
     * @param azureRoleId Id of group in Azure AD
     * @throws SQLException Error if the link could not be updated.
     */
    public void updateAzureRoleLinkByRoleID(final UUID roleID, final UUID tenantId,
                                            final UUID azureRoleId)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateAzureRoleLinkByRoleID");
        // The system role id is bound last as the row key. The tenant and Azure group ids are the
        // values written.
        setUuid(s, 1, tenantId);
        setUuid(s, 2, azureRoleId);
        setUuid(s, 3, roleID);
        s.executeUpdate();
    }

    /**
     * Update a link between an Azure user account and a system user account.
     *
     * @param userID ID of the system user account.
     * @param tenantId ID of the Tenant
     * @param azureUserId Id of user in Azure AD
     * @throws SQLException Error if the link could not be updated.
     */
    public void updateAzureUserLinkByUserAccountID(final UUID userID, final UUID tenantId,
                                                   final UUID azureUserId)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateAzureUserLinkByUserAccountID");
        // The system user id is bound last as the row key. The tenant and Azure user ids are the
        // values written.
        setUuid(s, 1, tenantId);
        setUuid(s, 2, azureUserId);
        setUuid(s, 3, userID);
        s.executeUpdate();
    }

    // --- System user accounts

    /**
     * Check whether a user account is enabled
     *
     * @param userName Name of the user to query.
     * @return ResultSet with one row containing the enabled status for the queried user.
     * @throws SQLException Error occurred when querying the database.
     */
    public ResultSet getUserAccountIsEnabledByName(final String userName) throws SQLException {
        PreparedStatement s = getClearStatement("getUserAccountIsEnabledByName", userName);
        return s.executeQuery();
    }

    /**
     * Set the enabled status of a specific user account
     *
     * @param userName Name of the user to set.
     * @param enabled Value to set the enabled status to.
     * @throws SQLException Error occurred when updating the database.
     */
    public void setUserAccountIsEnabledByName(final String userName, final boolean enabled) throws SQLException {
        PreparedStatement s = getClearStatement("updateUserAccountIsEnabledByName");
        s.setBoolean(1, enabled);
        s.setString(2, userName);
        s.executeUpdate();
    }

    /**
     * Set the password change needed status of a specific user account
     *
     * @param userName                 Name of the user to set.
     * @param passwordChangeNeeded Value to set the password change status to.
     * @throws SQLException Error occurred when updating the database.
     */
    public void setUserAccountPasswordChangeNeededByName(final String userName, final boolean passwordChangeNeeded)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateUserAccountPasswordChangeNeededByName");
        s.setBoolean(1, passwordChangeNeeded);
        s.setString(2, userName);
        s.executeUpdate();

    }

    /**
     * Set the password change needed status of the system user accounts
     *
     * @param username                     User name passed to the update.
     * @param passwordChangeNeeded         Value to set the password
     *                                     change status to.
     * @throws SQLException Error occurred when updating the database.
     */
    public void updateAllSystemUserAccountsPasswordChangeNeeded(final String username, final boolean passwordChangeNeeded) throws SQLException{
        PreparedStatement s = getClearStatement("updateAllSystemUserAccountsPasswordChangeNeeded");
        s.setBoolean(1, passwordChangeNeeded);
        // The user name goes to position 2, after the flag at position 1.
        s.setString(2, username);
        s.executeUpdate();
    }

    // -- Scheduling

    /**
     * Gets the ID associated with a scheduled task identified by category and name.
     *
     * @param category the schedule category
     * @param name     the schedule job name
     * @return the query results
     * @throws SQLException Error occurred when querying the database.
     */
    public ResultSet getScheduleTaskIDByName(final String category, final String name) throws SQLException {
        // Lookup id of existing record.
        PreparedStatement s = getClearStatement("getScheduleTaskIDByName");
        s.setString(1, category);
        s.setString(2, name);
        return s.executeQuery();
    }


    /***
     * Gets the id associated with a scheduled task given a category and name
     * @param category the schedule category
     * @param name the schedule job name
     * @return id as long, or -1 if no task matches
     * @throws SQLException Error occurred when querying the database.
     */
    public long getScheduleTaskID(String category, String name) throws SQLException {
        // The result set is closed here, unlike getScheduleTaskIDByName, which leaves closing to
        // its caller.
        try (ResultSet results = getScheduleTaskIDByName(category, name)) {
            // The value -1 means no matching task. Only the first row is read, so the first match
            // wins if several rows share a category and name.
            return results.next() ? results.getLong(1) : -1;
        }
    }


    /**
     * Add a scheduled task
     *
     * @param category                 the schedule category
     * @param name                     the schedule job name
     * @param description              schedule job description - could be null
     * @param userID                   id of user account that owns schedule task
     * @param transformation_request   the param list for the request to be run by scheduling
     * @param starttime                start time for job - the current time if null
     * @param endtime                  end time for job - could be null
     * @param cronexpression           expression if cron based
     * @param intervalunit             unit of the repeat interval
     * @param repeatinterval           number of interval units (e.g.  2 seconds)
     * @param isEnabled                flag to enable schedule
     * @param nid                      name of the repository to use
     * @param skipIfJobRunning         flag to indicate skip if job currently running
     * @param type                     recurrence type indicator
     * @throws SQLException Exception to manage Db exceptions.
     */
    public void addScheduleTask(String category, String name, String description, UUID userID,
                                String transformation_request, Date starttime, Date endtime,
                                String cronexpression, String intervalunit,
                                int repeatinterval, boolean isEnabled,
                                String nid, boolean skipIfJobRunning, final FMETriggerRecurrenceType type
    ) throws SQLException {
        PreparedStatement s = getClearStatement("addScheduleTask");
        // A null start time becomes the current time of this host at the moment of the call. A
        // null end time stays null.
        Timestamp dbStartTime = (starttime == null) ?
                new Timestamp(System.currentTimeMillis()) : new Timestamp(starttime.getTime());
        Timestamp dbEndTime = (endtime == null) ? null : new Timestamp(endtime.getTime());
        s.setString(1, category);
        s.setString(2, name);
        s.setString(3, description);
        setUuid(s, 4, userID);
        s.setString(5, transformation_request);
        s.setTimestamp(6, dbStartTime);
        // A missing end time is written as an explicit SQL NULL of type TIMESTAMP, since
        // setTimestamp is not given a null here.
        if (dbEndTime != null)
            s.setTimestamp(7, dbEndTime);
        else
            s.setNull(7, Types.TIMESTAMP);
        s.setString(8, cronexpression);
        s.setString(9, intervalunit);
        s.setInt(10, repeatinterval);
        s.setBoolean(11, isEnabled);
        s.setString(12, nid);
        s.setBoolean(13, skipIfJobRunning);
        // The recurrence type is stored as its enum ordinal. Reordering or inserting constants in
        // FMETriggerRecurrenceType changes the meaning of rows already stored.
        s.setInt(14, type.ordinal());
        // Positions 15 to 18 are set to zero for every new task, so a task starts with zeroed
        // values in those columns.
        s.setLong(15, 0);
        s.setLong(16, 0);
        s.setLong(17, 0);
        s.setLong(18, 0);
        s.executeUpdate();
    }


    /**
     * Updates a scheduled task
     *
     * @param category               the schedule category
     * @param name                   the schedule job name
     * @param description            schedule job description
     * @param userID                 id of user account that owns schedule task
     * @param transformation_request the param list for the request
     * @param starttime              start time for job - the current time if null
     * @param endtime                end time for job - could be null
     * @param cronexpression         expression if cron based
     * @param intervalunit           unit of the repeat interval
     * @param repeatinterval         number of interval units (e.g.  2 seconds)
     * @param isEnabled              flag to enable schedule
     * @param skipIfJobRunning       flag to indicate skip if job currently running
     * @param type                   value to recurrence type indicator
     * @throws SQLException Exception to manage Db exceptions.
     */
    public void updateScheduleTask(String category, String name,
                                   String description, UUID userID,
                                   String transformation_request, Date starttime,
                                   Date endtime, String cronexpression,
                                   String intervalunit, int repeatinterval,
                                   boolean isEnabled, boolean skipIfJobRunning,
                                   final FMETriggerRecurrenceType type
    ) throws SQLException {
        PreparedStatement s = getClearStatement("updateScheduleTask");
        // Null start and end times are handled exactly as when a task is added.
        Timestamp dbStartTime = (starttime == null) ?
                new Timestamp(System.currentTimeMillis()) : new Timestamp(starttime.getTime());
        Timestamp dbEndTime = (endtime == null) ? null : new Timestamp(endtime.getTime());
        s.setString(1, description);
        setUuid(s, 2, userID);
        s.setString(3, transformation_request);
        s.setTimestamp(4, dbStartTime);
        // A null end time clears any stored end time rather than keeping it.
        if (dbEndTime != null)
            s.setTimestamp(5, dbEndTime);
        else
            s.setNull(5, Types.TIMESTAMP);
        s.setString(6, cronexpression);
        s.setString(7, intervalunit);
        s.setInt(8, repeatinterval);
        s.setBoolean(9, isEnabled);
        s.setBoolean(10, skipIfJobRunning);
        // The ordinal is stored here as well, so this follows the same enum-order rule as when a
        // task is added.
        s.setInt(11, type.ordinal());
        // Category and name come last because they select the row to update. They cannot be
        // changed through this method, and nid is not part of this update.
        s.setString(12, category);
        s.setString(13, name);
        s.executeUpdate();
    }

    /***
     * Removes a scheduled task by category and name
     *
     * @param category the schedule category
     * @param name     the schedule job name
     * @return whether task was deleted or not.
     * @throws SQLException Error occurred when updating the database.
     */
    public boolean removeScheduleTaskByName(String category, String name) throws SQLException {

        PreparedStatement s = getClearStatement("removeScheduleTaskByName");
        s.setString(1, category);
        s.setString(2, name);
        // The affected-row count from the delete is turned into the returned boolean.
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Updates the metrics stored in the schedule task table based on the
     * category and name of an existing scheduled task. All 3 metrics values
     * are updated with a single call.
     *
     * @param totalElapsedTime   value of real world time metric
     * @param totalCPUTime       value of CPU time metric
     * @param totalPeakMemUsage  value of peak memory usage metric
     * @param category           the schedule category
     * @param name               the schedule job name
     * @return whether task metrics were updated or not.
     * @throws SQLException Error occurred when updating the database.
     */
    public boolean updateScheduleMetrics(long totalElapsedTime, long totalCPUTime,
                                         long totalPeakMemUsage, String category,
                                         String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("updateScheduleMetrics");
        s.setLong(1, totalElapsedTime);
        s.setLong(2, totalCPUTime);
        s.setLong(3, totalPeakMemUsage);
        s.setString(4, category);
        s.setString(5, name);
        // The three metric values are written in one statement keyed by category and name. The
        // affected-row count is turned into the result.
        return intToBoolean(s.executeUpdate());
    }


    /***
     * Reset the metrics for a specific schedule task by category and name.
     *
     * @param category the schedule category
     * @param name     the schedule job name
     * @return whether task metrics were reset or not.
     * @throws SQLException Error occurred when updating the database.
     */
    public boolean resetScheduleMetrics(String category, String name)
            throws SQLException {
        PreparedStatement s = getClearStatement("resetScheduleMetrics");
        s.setString(1, category);
        s.setString(2, name);
        return intToBoolean(s.executeUpdate());
    }

    /**
     * Disable a scheduled task by category and name
     *
     * @param category the schedule category.
     * @param name     the name of the scheduled task.
     * @return true if the task was disabled.
     * @throws SQLException Error occurred when updating the database.
     */
    public boolean disableScheduleTaskByName(String category, String name) throws SQLException {
        PreparedStatement s = getClearStatement("disableScheduleTaskByName");
        // The enabled flag is always bound to false. This method cannot re-enable a task.
        s.setBoolean(1, false);
        s.setString(2, category);
        s.setString(3, name);
        return intToBoolean(s.executeUpdate());
    }

    /***
     * Gets results based a schedule task category and a scheduled task name
     *
     * @param category the schedule category
     * @param name the schedule job name
     * @return schedule task details
     * @throws SQLException Error occurred when querying the database.
     */
    public ResultSet getScheduleTaskByName(String category, String name) throws SQLException {
        PreparedStatement s = getClearStatement("getScheduleTaskByName");
        s.setString(1, category);
        s.setString(2, name);
        return s.executeQuery();
    }

    /**
     * Get a range of schedule categories owned by current user.
     *
     * @param userName   Current user.
     * @param startIdx   Start index
     * @param numResults Max number of results
     * @return ResultSet with each row containing one schedule category.
     * @throws SQLException Error occurred when querying the database.
     */
    public ResultSet getScheduleTaskCategories(final String userName, final long startIdx,
                                               final long numResults)
            throws SQLException {
        // A request for zero rows returns emptyResults() without touching the database. Only zero
        // is handled here, and any other count, including a negative one, goes on to the limited
        // query.
        if (numResults == 0)
            return emptyResults();
        PreparedStatement s = getLimitPreparedStatement("getScheduleTaskCategories",
                startIdx, numResults, userName, userName, userName);
        return s.executeQuery();
    }

    /**
     * Get the number of all schedule categories owned by the current user.
     *
     * @param userName   Current user.
     * @return ResultSet with one row containing the number of schedule task categories.
     * @throws SQLException Error occurred when querying the database.
     */
    public ResultSet getNumScheduleTaskCategories(String userName) throws SQLException {
        PreparedStatement s = getClearStatement("getNumScheduleTaskCategories", userName);
        return s.executeQuery();
    }

    /**
     * Get all schedule task categories available.
     *
     * @return ResultSet with each row containing one schedule category.
     * @throws SQLException Error occurred when querying the database.
     */
    public ResultSet getAllScheduleTaskCategories() throws SQLException {
        PreparedStatement s = getClearStatement("getAllScheduleTaskCategories");
        return s.executeQuery();
    }


    /**
     * Get all schedule tasks for given category.
     *
     * @param category the schedule category
     * @param userName name of the user
     * @return ResultSet with each row containing one schedule task.
     * @throws SQLException Error occurred when querying the database.
     */
    public ResultSet getScheduleTasksByCategory(String category, final String userName)
            throws SQLException {
        PreparedStatement s = getClearStatement("getScheduleTasksByCategory", category, userName);
        return s.executeQuery();
    }


    /**
     * Get a range of schedule tasks owned by a user.
     *
     * @param userName Owner of the schedules.
     * @param startIdx Start index.
     * @param numResults Max number of results.
     * @return ResultSet with each row containing one schedule task.
     * @throws SQLException Error occurred when querying the database.
     */
    public ResultSet getScheduleTasksByOwner(final String userName, final long startIdx,
                                             final long numResults) throws SQLException {
        // The zero-row request is short-circuited in the same way as for categories.
        if (numResults == 0)
            return emptyResults();
        PreparedStatement s = getLimitPreparedStatement("getScheduleTasksByOwner", startIdx, numResults, userName);
        return s.executeQuery();
    }

    /**
     * Get the number of schedule tasks owned by a user.
     */
    public ResultSet getNumScheduleTasksByOwner(final String userName) throws SQLException {
        // Binding the single value directly is equivalent to passing it through the varargs
        // overload.
        PreparedStatement s = getClearStatement("getNumScheduleTasksByOwner");
        s.setString(1, userName);
        return s.executeQuery();
    }

    /**
     * @param sortOrder sort order of the results
     * @param userName  name of the user for whom the tasks are queried
     * @return list of schedule and automation tasks in the system.
     */

    public ResultSet getScheduleAndAutomationTasks(final String sortOrder, final String userName, final long startIdx,
                                                   final long numResults) throws SQLException {
        // With zero rows requested, the keyword and parameter list are never built.
        if (numResults == 0)
            return emptyResults();
        List<Object> sqlQueryParameters = new ArrayList<>();
        // getScheduleTasksKeyword fills sqlQueryParameters as a side effect while choosing the
        // statement keyword. The list must exist before this call and be passed on unchanged, so
        // that the bound values line up with the chosen statement.
        String keyword = getScheduleTasksKeyword("getScheduleAndAutomationTasks", sqlQueryParameters,
                Collections.emptyMap(), sortOrder, userName);
        // The startIdx and numResults limits are applied together with the parameters collected
        // while building the keyword.
        PreparedStatement s = getLimitPreparedStatement(keyword, startIdx, numResults, sqlQueryParameters);
        return s.executeQuery();
    }


    /**
     * @param scheduleFilter Arguments to further filter the sql query.
     * @param sortOrder sort order of the results
     * @param userName name of user for whom schedule filter is executed.
     * @return ResultSet with each row containing one schedule task.
     * @throws SQLException Error if query fails.
     */

    public ResultSet getScheduleTasks(final Map<String, String> scheduleFilter,
                                      final String sortOrder, final String userName,
                                      final long startIdx, final long numResults)
            throws SQLException {
        // This is the same zero-row short-circuit as above, applied before the filter map is read.
        if (numResults == 0)
            return emptyResults();
        List<Object> sqlQueryParameters = new ArrayList<>();
        String keyword = getScheduleTasksKeyword("getScheduleTasks", sqlQueryParameters, scheduleFilter, sortOrder, userName);
        // The statement is the one chosen for this filter, sort and user. The parameters bound are
        // exactly those gathered for it above.
        PreparedStatement s = getLimitPreparedStatement(keyword, startIdx, numResults, sqlQueryParameters);
        return s.executeQuery();
    }


}
