package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerRuntimeException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccountType;
import COM.elrolix.fmeserver.api.management.security.IFMEAzureTenant;
import COM.elrolix.fmeserver.api.management.security.IFMEAzureUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.quartz.jobs.JobType;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.quartz.SchedulerException;

/**
 * Keeps Azure AD tenants, the links between local roles or accounts and Azure AD objects, and one
 * repeating sync job per tenant in step with each other.
 */
public class AzureSecurityManager extends SecurityManager
{
    private final FMEStandbyScheduler scheduler_;
    private final MSGraphUtils msGraphUtils_;

    public AzureSecurityManager(FMEServerDBConnectionPool db, MessageLogger msgLogger, IFMEResourceBundle resourceBundle,
                                FMEStandbyScheduler scheduler, IFMEEncryptionKeyAccessorDB keyAccessor)
    {
        super(db, msgLogger, resourceBundle);
        scheduler_ = scheduler;
        msGraphUtils_ = new MSGraphUtils(db_, resourceBundle, keyAccessor);
    }

    /**
     * Read all the Azure Tenant from the database
     * @return The list of Azure Tenants
     * @throws FMEServerException
     */
    public List<IFMEAzureTenant> getAllAzureTenants()
            throws FMEServerException
    {
        return execute(db_::getAllAzureTenants);
    }

    public IFMEAzureTenant getAzureTenant(UUID tenantId)
            throws FMEServerException
    {
        return execute(() -> db_.getAzureTenantById(tenantId));
    }

    public boolean azureTenantExists(final UUID tenantId)
            throws FMEServerException
    {
        return execute(() -> getAzureTenantByIdExists(tenantId));
    }

    public void addAzureADTenant(IFMEAzureTenant azureTenant)
            throws FMEServerException
    {
        // The tenant row is written before the job is scheduled. Scheduling failures are only
        // logged, so the tenant stays saved even when no sync job could be created.
        execute(() -> {
            db_.addAzureTenant(azureTenant);
            addAzureADSyncIntervalTask(azureTenant);
        });
    }

    public void updateAzureADTenant(IFMEAzureTenant azureTenant)
            throws FMEServerException
    {
        // Rescheduling after the write makes a changed interval or a disabled sync take effect at
        // once.
        execute(() -> {
            db_.updateAzureTenant(azureTenant);
            updateAzureADSyncIntervalTask(azureTenant);
        });
    }

    /**
     * Get the link of the user role
     * @param userRoleId UUID of the FME Server user role
     * @return {tenantId, id} of the link, or null if the user role is not linked
     * @throws FMEServerException
     */
    public UUID[] getLinkedUserRole(final UUID userRoleId)
            throws FMEServerException
    {
        return execute(() -> linkedUserRole(userRoleId));
    }

    /**
     * Get the link of the user account
     * @param userAccountId UUID of the FME Server user account
     * @return {tenantId, id} of the link, or null if the user account is not linked
     * @throws FMEServerException
     */
    public UUID[] getLinkedUserAccount(final UUID userAccountId)
            throws FMEServerException
    {
        return execute(() -> linkedUserAccount(userAccountId));
    }

    /**
     * Verify whether the User Role is already linked
     * @param userRoleId UUID of the FME Server user role
     * @return true if the user role has link
     * @throws FMEServerException
     */
    public boolean userRoleHasLink(final UUID userRoleId)
            throws FMEServerException
    {
        return execute(() -> userRoleHasLinkHelper(userRoleId));
    }

    /**
     * Verify whether the User Account is already linked
     * @param userAccountId UUID of the FME Server user account
     * @return true if the user account has link
     * @throws FMEServerException
     */
    public boolean userAccountHasLink(final UUID userAccountId)
            throws FMEServerException
    {
        return execute(() -> userAccountHasLinkHelper(userAccountId));
    }

    /**
     * Remove the role link with the user role
     * @param userRoleID UUID of the user role
     * @throws FMEServerException
     */
    public void removeUserRoleLink(final UUID userRoleID)
            throws FMEServerException
    {
        execute(() -> db_.removeAzureRoleLinkByRoleID(userRoleID));
    }

    /**
     * Remove the user link with the user account
     * @param userAccountId UUID of the user account
     * @throws FMEServerException
     */
    public void removeUserAccountLink(final UUID userAccountId)
            throws FMEServerException
    {
        execute(() -> db_.removeAzureUserLinkByUserAccountID(userAccountId));
    }

    /**
     * Link the user account with the Azure AD
     * @param userAccountId UUID of the user account
     * @param azureTenantId UUID of the Azure AD tenant ID
     * @param azureAccountID UUID of the Azure AD account
     * @throws FMEServerException
     */
    public void importLinkUserAccount(UUID userAccountId, UUID azureTenantId, UUID azureAccountID)
            throws FMEServerException
    {
        execute(() -> importLinkUserAccountHelper(userAccountId, azureTenantId, azureAccountID));
    }

    private void importLinkUserAccountHelper(UUID userAccountId, UUID azureTenantId, UUID azureAccountID)
            throws SQLException, FMEServerException
    {
        ensureUserAccountExistsAndUnlinked(userAccountId);
        db_.addUserLinkForAzureADUser(userAccountId, azureTenantId, azureAccountID);
    }

    /**
     * Link the user role with the Azure AD
     * @param userRoleId UUID of the user role
     * @param azureTenantId UUID of the Azure AD tenant ID
     * @param azureRoleID UUID of the Azure AD role
     * @throws FMEServerException
     */
    public void importLinkUserRole(UUID userRoleId, UUID azureTenantId, UUID azureRoleID)
            throws FMEServerException
    {
        execute(() -> {
            ensureUserRoleExistsAndUnlinked(userRoleId);
            db_.addRoleLinkForAzureADRole(userRoleId, azureTenantId, azureRoleID);
        });
    }

    /**
     * Update the role link with a new user role
     * @param linkedUserRoleID The role ID previously linked
     * @param azureTenantId Azure AD Tenant ID
     * @param azureRoleId UUID of the Azure AD role
     * @throws FMEServerException
     */
    public void importUpdateLinkUserRole(UUID linkedUserRoleID, UUID azureTenantId, UUID azureRoleId)
            throws FMEServerException
    {
        execute(() -> db_.updateAzureRoleLinkByRoleID(linkedUserRoleID, azureTenantId, azureRoleId));
    }

    /**
     * Update the user link with a new user account
     * @param linkedAccountID The user account ID previously linked
     * @param azureTenantId Azure AD Tenant ID
     * @param azureAccountId UUID of the Azure AD account
     * @throws FMEServerException
     */
    public void importUpdateLinkUserAccount(UUID linkedAccountID, UUID azureTenantId, UUID azureAccountId)
            throws FMEServerException
    {
        execute(() -> db_.updateAzureUserLinkByUserAccountID(linkedAccountID, azureTenantId, azureAccountId));
    }

    /**
     * Synchronize Azure AD roles
     * @param tenantId The azure tenant id
     * @throws FMEServerException
     */
    void synchronizeRoles(UUID tenantId)
            throws FMEServerException
    {
        // These run as two separate execute calls. If role synchronization throws, the
        // last-synchronized time is left unchanged.
        execute(() -> synchronizeRolesHelper(tenantId));
        execute(() -> db_.updateAzureTenantLastSynchronized(tenantId));
    }

    /**
     * Synchronize Azure AD roles
     * @param tenantId The azure tenant id
     * @throws SQLException
     * @throws FMEServerException
     */
    private void synchronizeRolesHelper(UUID tenantId)
            throws SQLException, FMEServerException
    {
        // Column 1 is the Azure AD role id, column 2 the local user role id and column 3 the role
        // name.
        try (ResultSet results = db_.getAzureADRoleLinkByTenantId(tenantId)) {
            while (results.next()) {
                UUID azureRoleId = db_.getUuid(results, 1);
                UUID userRoleID= db_.getUuid(results, 2);
                String userRoleName = results.getString(3);
                msgLogger_.inform(kResAzureSynchronizingRole, userRoleName);
                // Each linked role has its assigned accounts replaced by the group's current
                // members.
                importRoleMembers(tenantId, azureRoleId, userRoleID, userRoleName);
            }
        }
    }

    /**
     * Imports the group members as user accounts and assigns them to the role
     * @param tenantId The Azure AD tenant id
     * @param groupId The group id to get the members from
     * @param userRoleId The id of the role that the members are to be assigned.
     * @param roleName Log this name if the role assignment failed
     * @throws SQLException
     * @throws FMEServerException
     */
    private void importRoleMembers(UUID tenantId, UUID groupId, UUID userRoleId, String roleName)
            throws SQLException, FMEServerException
    {
        // A set, so a member reported twice is assigned only once.
        Set<UUID> added = new HashSet<>();
        // Checked before any Graph call, so a missing tenant fails with NOT_FOUND and changes
        // nothing.
        if (!getAzureTenantByIdExists(tenantId)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(kResAzureTenantDoesNotExist, tenantId));
        }
        // The callback cannot throw checked exceptions, so helpers used inside it wrap
        // SQLException and FMEServerException in FMEServerRuntimeException.
        msGraphUtils_.forEachRoleMember(tenantId, groupId, userAccount -> {
            // A member already linked to a local account reuses that account instead of importing
            // a new one.
            if (userAccount.getLinkedAccountId() != null) {
                added.add(userAccount.getLinkedAccountId());
            } else {
                String userName = getDefaultAccountName(userAccount);
                // If an unlinked member's name clashes, ignoring case, with an existing account,
                // it is only logged. It is not added to the set, so it gets no assignment to this
                // role in this pass.
                if (!userAccountExistsCaseInsensitiveHelper(userName)) {
                    added.add(importUser(userAccount, userName));
                } else {
                    msgLogger_.inform(kResAzureUserNotCreated, userName, roleName);
                }
            }
        });

        // Assignments become exactly the collected set. A group with no importable members leaves
        // the role with no accounts.
        updateAccountsAssignedToRole(userRoleId, added);
    }

    /**
     * Wraps SQLException because it is called from inside the Graph member callback.
     */
    private boolean userAccountExistsCaseInsensitiveHelper(String userName) {
        try {
            return db_.userAccountExistsCaseInsensitiveHelper(userName);
        } catch (SQLException e) {
            throw new FMEServerRuntimeException(new FMEServerException(e));
        }
    }

    /* Default Scheduling */
    /**
     * Add a job to synchronize roles periodically.
     * @param tenant the tenant configuration parameters
     */
    void addAzureADSyncIntervalTask(IFMEAzureTenant tenant) {
        // When sync is disabled, no job is scheduled.
        if (!tenant.getSyncEnabled()){
            return;
        }

        int seconds = tenant.getSyncIntervalSeconds();
        // Intervals under 60 seconds are rejected with a warning and no job is scheduled.
        boolean valid = seconds >= 60;
        if (!valid) {
            msgLogger_.warn(kResAzureSyncIntervalIncorrect, tenant.getName(), seconds);
            return;
        }

        // The job key is this class name plus the tenant id. removeAzureADSyncIntervalTask must
        // build the same key to find the job.
        String category = AzureSecurityManager.class.getName();
        Map<String, String> jobData = new HashMap<>();
        jobData.put("fme_job_type", JobType.AzureADSynchronize.toString());
        jobData.put("fme_azure_ad_tenant", tenant.getTenantId().toString());

        // Scheduler failures are logged, not thrown, so adding or updating a tenant still
        // completes.
        try {
            scheduler_.scheduleRepeatForeverTask(category, tenant.getTenantId().toString(), seconds, jobData);
            msgLogger_.inform(kResAzureStartScheduledSync, tenant.getName(), seconds);
        } catch (SchedulerException e) {
            msgLogger_.warn(kResAzureScheduledSyncError, tenant.getName(), e.getLocalizedMessage());
        }
    }

    /**
     * Reschedule the Azure AD synchronize job task
     * @param tenant the tenant configuration parameters
     */
    void updateAzureADSyncIntervalTask(IFMEAzureTenant tenant) {
        // The old job is removed first so it cannot keep running on the previous interval. If sync
        // is now disabled, no job remains.
        removeAzureADSyncIntervalTask(tenant);
        addAzureADSyncIntervalTask(tenant);
    }

    /**
     * Remove the Azure AD synchronize job task
     * @param tenant the tenant configuration parameters
     */
    void removeAzureADSyncIntervalTask(IFMEAzureTenant tenant) {
        String category = AzureSecurityManager.class.getName();
        try {
            scheduler_.unscheduleTask(category, tenant.getTenantId().toString());
        } catch (SchedulerException e) {
            msgLogger_.warn(kResAzureRemoveSyncTaskError, tenant.getName(), e.getLocalizedMessage());
        }
    }

    /* Private helper methods */
    private void ensureUserRoleExistsAndUnlinked(UUID userRoleId)
            throws FMEServerException, SQLException
    {
        // Fails with NOT_FOUND before the link check, so CONFLICT messages always carry a real
        // role name.
        String userRoleName = db_.getUserRoleNameByID(userRoleId).orElseThrow(() ->
                new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecUserRoleNotExist)));

        // A role may hold only one Azure AD link.
        if (userRoleHasLinkHelper(userRoleId)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                    resBundle_.getMessage(kResSecUserRoleLinkExists, userRoleName));
        }
    }

    private void ensureUserAccountExistsAndUnlinked(UUID userAccountId)
            throws FMEServerException, SQLException
    {
        IFMEUserAccount userAccount = db_.getUserAccount(userAccountId).orElseThrow(() ->
                new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResSecUserAccountNotExist)));

        // An account may hold only one Azure AD link.
        if (userAccountHasLinkHelper(userAccountId)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                    resBundle_.getMessage(kResSecUserAccountLinkExists, userAccount.getUserName()));
        }
    }

    private boolean userAccountHasLinkHelper(UUID userAccountId)
            throws SQLException
    {
        return linkedUserAccount(userAccountId) != null;
    }

    private boolean userRoleHasLinkHelper(UUID userRoleId)
            throws SQLException
    {
        return linkedUserRole(userRoleId) != null;
    }

    /**
     * Reads only the first row as {tenantId, linked Azure id}. Returns null when no row exists.
     */
    private UUID[] linkedUserRole(UUID roleId)
            throws SQLException
    {
        try (ResultSet results = db_.getAzureADRoleLinkByRoleId(roleId)) {
            if (!results.next()) {
                return null;
            } else {
                UUID tenantId = db_.getUuid(results, 1);
                UUID id = db_.getUuid(results,2);
                return new UUID[] {tenantId, id};
            }
        }
    }

    private UUID[] linkedUserAccount(UUID accountId)
            throws SQLException
    {
        try (ResultSet results = db_.getAzureADAccountLinkByAccountId(accountId)) {
            if (!results.next()) {
                return null;
            } else {
                UUID tenantId = db_.getUuid(results, 1);
                UUID id = db_.getUuid(results, 2);
                return new UUID[] {tenantId, id};
            }
        }
    }

    private boolean getAzureTenantByIdExists(UUID tenantId)
            throws SQLException
    {
        return db_.getAzureTenantById(tenantId) != null;
    }

    private void updateAccountsAssignedToRole(UUID userRoleId, Set<UUID> userAccountIds)
            throws SQLException, FMEServerException
    {
        // Every id is checked before anything is deleted. A missing role or account therefore
        // aborts with the existing assignments left intact.
        ensureUserRoleExists(userRoleId);
        for (UUID userAccountId : userAccountIds) {
            ensureUserAccountExists(userAccountId);
        }

        // Assignments are replaced rather than merged. Accounts no longer in the group lose the
        // role.
        db_.deleteAssignedUserAccountsByRoleID(userRoleId);
        updateAssignedUserAccounts(userRoleId, userAccountIds);
    }

    private String getDefaultAccountName(IFMEAzureUserAccount account)
    {
        String accountName = account.getUserPrincipalName().substring(0, account.getUserPrincipalName().lastIndexOf('@'));
        // guest accounts carry the original domain before the last underscore
        if (accountName.contains("#EXT#")) {
            accountName = accountName.substring(0, accountName.lastIndexOf('_'));
        }
        return ensureValidName(accountName);
    }

    private String ensureValidName(String name)
    {
        String newName;

        // A legal name is returned unchanged. Otherwise invalid characters become "_" and the
        // rename is logged.
        if (!FMEServerUtils.isLegalName(name)) {
            newName = FMEServerUtils.replaceInvalidCharacters(name, "_");
            msgLogger_.warn(kResAzureInvalidNameUsingNewName, name, "\\/:*?\"<>|&='+%#", newName);
        } else {
            newName = name;
        }

        return newName;
    }

    /**
     * Runs inside the member callback, so checked exceptions are rethrown as
     * FMEServerRuntimeException.
     */
    private UUID importUser(IFMEAzureUserAccount azureUser, String userAccountName)
    {
        try {
            IFMEUserAccount userAccount = createUserAccount(userAccountName, azureUser);
            // The account must be stored before linking, because the link helper fails with
            // NOT_FOUND for an unknown account.
            addUserAccountAndAssignRolesHelper(userAccount);
            importLinkUserAccountHelper(userAccount.getId(), azureUser.getTenantId(), azureUser.getObjectId());
            return userAccount.getId();
        } catch (SQLException e) {
            throw new FMEServerRuntimeException(new FMEServerException(e));
        } catch (FMEServerException e) {
            throw new FMEServerRuntimeException(e);
        }
    }

    private IFMEUserAccount createUserAccount(String userAccountName, IFMEAzureUserAccount azureUserAccount)
    {
        // Created as an Azure account type with null for the second argument. Email and full name
        // are taken from the directory entry.
        FMEUserAccount userAccount = new FMEUserAccount(userAccountName, null, FMEUserAccountType.Azure);
        userAccount.setEmail(azureUserAccount.getEmail());
        userAccount.setFullName(azureUserAccount.getFullName());
        return userAccount;
    }
}
