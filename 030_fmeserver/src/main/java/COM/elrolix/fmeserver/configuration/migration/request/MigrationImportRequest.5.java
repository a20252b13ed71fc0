package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.FMEServerInternalSessionManager;
import COM.elrolix.fmeserver.IFMEServerInternalSession;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEProperty;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupTask;
import COM.elrolix.fmeserver.api.management.security.FMEUserAccountType;
import COM.elrolix.fmeserver.api.management.security.FMEUserRoleType;
import COM.elrolix.fmeserver.api.management.security.IFMEPermission;
import COM.elrolix.fmeserver.api.management.security.IFMEUserAccount;
import COM.elrolix.fmeserver.api.management.security.IFMEUserRole;
import COM.elrolix.fmeserver.api.management.transformation.IFMEEngineManagerNodeInfo;
import COM.elrolix.fmeserver.api.sharedresource.FMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMEFileInfo;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;
import COM.elrolix.fmeserver.api.sharedresource.IFMESharedResource;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemFile;
import COM.elrolix.fmeserver.configuration.migration.ImportAction;
import COM.elrolix.fmeserver.configuration.migration.request.changeset.ImportItem;
import COM.elrolix.utility.tuples.Pair;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Imports configuration items from a migration package into this server and records each outcome
 * through alter as created, overwritten or skipped. Existing items are overwritten only in update
 * mode.
 */
public class MigrationImportRequest extends MigrationRequest {

    /**
     * When true, existing items are overwritten and permissions missing from the package are
     * removed. Otherwise existing items are kept.
     */
    private final boolean updateMode_;
    /**
     * When true, imported cleanup tasks are stored disabled.
     */
    private final boolean disableProjectItems_;
    // Shared resource folders already recorded during this import
    private final Set<String> sharedResourcesInPackage_ = new HashSet<>();

    /**
     * Refreshing is best effort. A failure on one node is logged and the remaining nodes are still
     * refreshed. Only a failure to list the nodes propagates.
     */
    private void refreshEngines() throws FMEServerException {
        List<IFMEEngineManagerNodeInfo> nodeInfos = getCoreNodes();
        for (IFMEEngineManagerNodeInfo engMgr : nodeInfos) {
            String nodeName = engMgr.getName();
            try {
                logger_.inform(409855, new Object[]{nodeName});
                refreshEngines(nodeName);
            } catch (Exception e) {
                logger_.warn(409856, new Object[]{nodeName, e.getLocalizedMessage()});
            }
        }

    }

    private List<IFMEEngineManagerNodeInfo> getCoreNodes() throws FMEServerException {
        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
            return session.getTransformationConfigurationManager().getEngineManagerNodes();
        }
    }

    private void refreshEngines(String nodeName) throws FMEServerException {
        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core, nodeName)) {
            session.getTransformationManager().refreshFMEEngines(null);
        }
    }

    /**
     * The notifier is paused before the relayer. If the notifier pause throws, the relayer is left
     * running. Both sessions are closed on exit, in reverse order.
     */
    private void pauseRuntime() throws FMEServerException {
        try (IFMEServerInternalSession notifierSession = FMEServerInternalSessionManager.getInternalSession(Configuration.SessionType.Notifier);
             IFMEServerInternalSession relayerSession = FMEServerInternalSessionManager.getInternalSession(Configuration.SessionType.Relayer)) {
            logger_.inform(409598, new Object[0]);
            notifierSession.pauseRuntime();
            logger_.inform(409599, new Object[0]);
            relayerSession.pauseRuntime();
        }
    }

    /**
     * Resumes in the same order as pauseRuntime. A failure on the notifier leaves the relayer
     * paused.
     */
    private void resumeRuntime() throws FMEServerException {
        try (IFMEServerInternalSession notifierSession = FMEServerInternalSessionManager.getInternalSession(Configuration.SessionType.Notifier);
             IFMEServerInternalSession relayerSession = FMEServerInternalSessionManager.getInternalSession(Configuration.SessionType.Relayer)) {
            logger_.inform(409600, new Object[0]);
            notifierSession.resumeRuntime();
            logger_.inform(409601, new Object[0]);
            relayerSession.resumeRuntime();
        }
    }

    /**
     * Merges the package's permission choices for one role into assignedPermissions, considering
     * only permissions that the server defines.
     */
    private List<String> buildPermissionList(List<IFMEPermission> permissionsOnServer, Set<String> permissionInPackage,
                                             IFMEConfigurationItem rolePermissionItem,
                                             List<String> assignedPermissions, String roleName) {
        for (IFMEPermission permission : permissionsOnServer) {
            String permissionName = permission.getName();
            if (permissionInPackage.contains(permissionName)) {
                // A null role permission item counts as no permission assigned. In update mode
                // this removes every package permission that the role currently holds.
                boolean assigned = rolePermissionItem != null &&
                                    rolePermissionItem.getItem("permissions", permissionName) != null;
                if (assigned && !assignedPermissions.contains(permissionName)) {
                    logger_.inform(409700, new Object[]{permissionName, roleName});
                    assignedPermissions.add(permissionName);
                } else if (!assigned && assignedPermissions.contains(permissionName) && updateMode_) {
                    logger_.inform(409701, new Object[]{permissionName, roleName});
                    assignedPermissions.remove(permissionName);
                }
            }
        }
        return assignedPermissions;
    }

    private void importMigrationServiceRegistration(
            IFMEConfigurationItem item, String repository, String itemName)
            throws FMEServerException {
        String serviceName = item.getName();
        if (repositoryManager_.serviceExists(serviceName)) {
            // For example, service "S" gives the category "S_FMEUSERPROPDATA".
            String propCategoryName = serviceName + "_FMEUSERPROPDATA";
            // The item must already exist in the repository, because its id is looked up before it
            // is registered.
            long itemID = repositoryManager_.getItemID(repositoryManager_.getRepositoryID(repository), itemName);
            logger_.inform(409637, new Object[]{repository, itemName, serviceName});
            repositoryManager_.registerItem(repository, itemName, serviceName);
            IFMEPropertyAccessor propertyAccessor =
                    migBuilder_.buildPropertyAccessor(item.getFirstItem("PROPERTY_ACCESSOR"));
            // Only properties that the service schema names are imported. Schema properties
            // missing from the package are left alone, existing ones are updated and others are
            // added.
            for (IFMEProperty serviceSchemaProp: repositoryManager_.getServiceSchemaProperties(serviceName)) {
                IFMEProperty itemProperty = propertyAccessor.getPropertyObject(
                        propCategoryName, serviceSchemaProp.getName());
                if (itemProperty != null) {
                    if (repositoryManager_.itemPropertyExists(itemID, propCategoryName, itemProperty.getName())) {
                        repositoryManager_.updateItemProperty(itemID, itemProperty);
                    } else {
                        repositoryManager_.addItemProperty(itemID, itemProperty);
                    }
                }
            }
        } else {
            // When the service is not on this server, the item stays unregistered and its
            // properties are not imported.
            logger_.warn(409529, new Object[]{serviceName, repository, itemName});
        }
    }

    private void importSharedResource(IFMEConfigurationItem sharedResourceItem) throws FMEServerException {
        logger_.inform(409660, new Object[]{sharedResourceItem.getName()});
        IFMESharedResource sharedResource = migBuilder_.buildSharedResource(sharedResourceItem);
        String name = sharedResource.getName();
        String type = sharedResource.getType();
        UserLookupResult userLookupResult = lookUpImportUserWithStatus(sharedResourceItem.getUuidAttribute("ownerid"),
                409536, 409905,
                sharedResource.getName());
        // A disabled type is skipped before any existence check, so none of its files are imported
        // either.
        if (sharedResourceManager_.isSharedResourceTypeDisabled(type)) {
            logger_.inform(409724, new Object[]{name, type});
            alter(ImportItem.build(sharedResource, userLookupResult, ImportAction.SKIPPED));
            return;
        }
        boolean exists = sharedResourceManager_.sharedResourceExists(sharedResource.getName());
        // FILE resources are never created or updated here. When one exists it gets no record of
        // its own and only its files are imported. When it is absent it is skipped with a warning,
        // and none of its files are imported.
        boolean isFileResource = type.equals("FILE");
        if (!isFileResource) {
            if (!exists) {
                UUID owner = userLookupResult.userID();
                sharedResourceManager_.checkSharedResourceAllowed(sharedResource);
                logger_.inform(409661, new Object[]{name});
                alter(() -> sharedResourceManager_.importSharedResource(owner,
                                sharedResource),
                        ImportItem.build(sharedResource, userLookupResult, ImportAction.CREATED));
                // Marks the newly created resource as present so that its file infos below are
                // imported into it.
                exists = true;
            } else if (updateMode_) {
                IFMESharedResource targetSharedResource = sharedResourceManager_.getSharedResource(name);
                if (targetSharedResource.isUpdatable()) {
                    sharedResourceManager_.checkSharedResourceAllowed(sharedResource);
                    logger_.inform(409662, new Object[]{name});
                    alter(() -> sharedResourceManager_.importUpdateSharedResource(sharedResource),
                            ImportItem.build(sharedResource, userLookupResult, ImportAction.OVERWRITTEN));
                } else {
                    logger_.inform(409664, new Object[]{name});
                    alter(ImportItem.build(sharedResource, userLookupResult, ImportAction.SKIPPED));
                }
            } else {
                logger_.inform(409663, new Object[]{name});
                alter(ImportItem.build(sharedResource, userLookupResult, ImportAction.SKIPPED));
            }
        } else if (!exists) {
            logger_.warn(409518, new Object[]{name});
            alter(ImportItem.build(sharedResource, userLookupResult, ImportAction.SKIPPED));
        }
        boolean isMigratable = sharedResource.isMigratable();
        // Files are imported only into a resource that exists or was just created here, and only
        // when it is migratable. This also holds when the resource itself was skipped.
        if (exists && isMigratable) {
            for (IFMEConfigurationItem srFileInfoItem : sharedResourceItem
                    .getItems("shared_resource_file_infos")) {
                importSharedResourceFileInfo(sharedResource, srFileInfoItem, userLookupResult);
            }
        }
    }

    private void addRoleLink(IFMEUserRole role, IFMEConfigurationItem item) throws FMEServerException {
        // Every role type other than Ldap is linked as Azure here, unlike updateRoleLink, which
        // ignores other types.
        if (role.getType().equals(FMEUserRoleType.Ldap)) {
            addLdapRoleLink(role, item);
        } else {
            addAzureRoleLink(role, item);
        }
    }

    private void addUserLink(IFMEUserAccount account, IFMEConfigurationItem item) throws FMEServerException {
        // Every account type other than Ldap is linked as Azure.
        if (account.getType().equals(FMEUserAccountType.Ldap)) {
            addLdapUserLink(account, item);
        } else {
            addAzureUserLink(account, item);
        }
    }

    private void updateRoleLink(IFMEUserRole role, IFMEConfigurationItem item) throws FMEServerException {
        if (role.getType().equals(FMEUserRoleType.Ldap)) {
            // LDAP role links are looked up by role name but updated by role id. Azure links use
            // the id throughout.
            if (ldapSecurityManager_.userRoleHasLink(role.getName())) {
                updateLdapRoleLink(role, item);
            } else {
                addLdapRoleLink(role, item);
            }
        } else if (role.getType().equals(FMEUserRoleType.Azure)) {
            if (azureSecurityManager_.userRoleHasLink(role.getId())) {
                updateAzureRoleLink(role, item);
            } else {
                addAzureRoleLink(role, item);
            }
        }
    }

    private void updateUserLink(IFMEUserAccount account, IFMEConfigurationItem item) throws FMEServerException {
        if (account.getType().equals(FMEUserAccountType.Ldap)) {
            if (ldapSecurityManager_.userAccountHasLink(account.getUserName())) {
                updateLdapUserLink(account, item);
            } else {
                addLdapUserLink(account, item);
            }
        } else {
            if (azureSecurityManager_.userAccountHasLink(account.getId())) {
                updateAzureUserLink(account, item);
            } else {
                addAzureUserLink(account, item);
            }
        }
    }

    /**
     * Both LDAP and Azure links are removed whatever the role's type. The LDAP link is removed by
     * role id here.
     */
    private void removeRoleLinks(IFMEUserRole role) throws FMEServerException {
        logger_.inform(409607, new Object[]{role.getName()});
        ldapSecurityManager_.removeUserRoleLink(role.getId());
        logger_.inform(409826, new Object[]{role.getName()});
        azureSecurityManager_.removeUserRoleLink(role.getId());
    }

    /**
     * Both kinds of link are removed. The LDAP link is keyed by user name and the Azure link by
     * account id.
     */
    private void removeUserLinks(IFMEUserAccount account) throws FMEServerException {
        logger_.inform(409615, new Object[]{account.getUserName()});
        ldapSecurityManager_.removeUserAccountLink(account.getUserName());
        logger_.inform(409827, new Object[]{account.getUserName()});
        azureSecurityManager_.removeUserAccountLink(account.getId());
    }

    private void addAzureRoleLink(IFMEUserRole role, IFMEConfigurationItem item)
            throws FMEServerException {
        // Index 0 is the tenant and index 1 is the role, as built by getAzureRoleProperties.
        UUID[] azureLink = getAzureRoleProperties(item);
        UUID tenantId = azureLink[0];
        UUID azureRoleId = azureLink[1];
        logger_.inform(409828, new Object[]{role.getName()});
        azureSecurityManager_.importLinkUserRole(role.getId(), tenantId, azureRoleId);
    }

    private void addAzureUserLink(IFMEUserAccount account, IFMEConfigurationItem item)
            throws FMEServerException {
        // Index 0 is the tenant and index 1 is the user, as built by getAzureUserProperties.
        UUID[] azureLink = getAzureUserProperties(item);
        UUID tenantId = azureLink[0];
        UUID azureUserId = azureLink[1];
        logger_.inform(409829, new Object[]{account.getUserName()});
        azureSecurityManager_.importLinkUserAccount(account.getId(), tenantId, azureUserId);
    }

    private void updateAzureRoleLink(IFMEUserRole role, IFMEConfigurationItem item)
            throws FMEServerException {
        UUID[] azureLink = getAzureRoleProperties(item);
        UUID tenantId = azureLink[0];
        UUID azureRoleId = azureLink[1];
        logger_.inform(409830, new Object[]{role.getName()});
        azureSecurityManager_.importUpdateLinkUserRole(role.getId(), tenantId, azureRoleId);
    }

    private void updateAzureUserLink(IFMEUserAccount account, IFMEConfigurationItem item)
            throws FMEServerException {
        UUID[] azureLink = getAzureUserProperties(item);
        UUID tenantId = azureLink[0];
        UUID azureUserId = azureLink[1];
        logger_.inform(409831, new Object[]{account.getUserName()});
        azureSecurityManager_.importUpdateLinkUserAccount(account.getId(), tenantId, azureUserId);
    }

    private void addLdapRoleLink(IFMEUserRole role, IFMEConfigurationItem item)
            throws FMEServerException {
        // The casts rely on the order set in getLdapRoleProperties: server id first, then role
        // name.
        Object[] ldapLink = getLdapRoleProperties(item);
        UUID ldapServerId = (UUID) ldapLink[0];
        String ldapRole = (String) ldapLink[1];
        logger_.inform(409605, new Object[]{role.getName(), ldapRole});
        ldapSecurityManager_.importLinkUserRole(role.getName(), ldapServerId, ldapRole);
    }

    private void addLdapUserLink(IFMEUserAccount account, IFMEConfigurationItem userItem)
            throws FMEServerException {
        // The order follows getLdapUserProperties: server id, user, auth id, user id.
        Object[] ldapLink = getLdapUserProperties(userItem);
        UUID ldapServerId = (UUID) ldapLink[0];
        String ldapUser = (String) ldapLink[1];
        String ldapUserAuthId = (String) ldapLink[2];
        String ldapUserId = (String) ldapLink[3];
        logger_.inform(409613, new Object[]{account.getUserName(), ldapUser});
        ldapSecurityManager_.importLinkUserAccount(account.getUserName(), ldapServerId, ldapUser, ldapUserAuthId, ldapUserId);
    }

    private void updateLdapRoleLink(IFMEUserRole role, IFMEConfigurationItem item)
            throws FMEServerException {
        Object[] ldapLink = getLdapRoleProperties(item);
        UUID ldapServerId = (UUID) ldapLink[0];
        String ldapRole = (String) ldapLink[1];
        logger_.inform(409608, new Object[]{role.getName(), ldapRole});
        ldapSecurityManager_.importUpdateLinkUserRole(role.getId(), ldapServerId, ldapRole);
    }

    private void updateLdapUserLink(IFMEUserAccount account, IFMEConfigurationItem userItem)
            throws FMEServerException {
        Object[] ldapLink = getLdapUserProperties(userItem);
        UUID ldapServerId = (UUID) ldapLink[0];
        String ldapUser = (String) ldapLink[1];
        String ldapUserAuthId = (String) ldapLink[2];
        String ldapUserId = (String) ldapLink[3];
        logger_.inform(409616, new Object[]{account.getUserName(), ldapUser});
        ldapSecurityManager_.importUpdateLinkUserAccount(account.getUserName(), ldapServerId, ldapUser, ldapUserAuthId, ldapUserId);
    }

    private Object[] getLdapRoleProperties(IFMEConfigurationItem item) {
        return new Object[]{item.getUuidAttribute("ldapServerId"), item.getStringAttribute("ldapRole")};
    }

    private Object[] getLdapUserProperties(IFMEConfigurationItem userItem) {
        return new Object[]{userItem.getUuidAttribute("ldapServerId"), userItem.getStringAttribute("ldapUser"),
                userItem.getStringAttribute("ldapUserAuthID"), userItem.getStringAttribute("ldapUserId")};
    }

    private UUID[] getAzureRoleProperties(IFMEConfigurationItem item) {
        return new UUID[]{item.getUuidAttribute("tenantId"), item.getUuidAttribute("roleId")};
    }

    private UUID[] getAzureUserProperties(IFMEConfigurationItem userItem) {
        return new UUID[]{userItem.getUuidAttribute("tenantId"), userItem.getUuidAttribute("userId")};
    }

    private void importSharedResourceFileInfo(
            IFMESharedResource mp, IFMEConfigurationItem fileInfoItem, UserLookupResult ownerResult)
            throws FMEServerException {
        IFMEFileInfo fileInfo = migBuilder_.buildSharedResourceFileInfo(fileInfoItem);
        IFMEPath folderPath = fileInfo.getPath();
        IFMEConfigurationItemFile dir = fileInfoItem.getFirstDirectory("shared_resource_dirs");
        if (dir != null) {
            logger_.inform(409665, new Object[]{mp.getName(), folderPath.getAbsolutePath()});
            importSharedResourceFolder(mp, folderPath, dir.getFile(), ownerResult);
        } else {
            logger_.warn(409501, new Object[]{folderPath.getAbsolutePath(), mp.getName()});
        }
    }

    private void importSharedResourceFolder (
            IFMESharedResource mp, IFMEPath folderPath, File directory, UserLookupResult ownerResult)
            throws FMEServerException {
        // The key joins the folder name with its absolute path, so a folder named "data" at
        // "/in/data" becomes "data/in/data". A folder reached a second time through another file
        // info is recorded only once.
        String sharedResourceId = folderPath.getName() + folderPath.getAbsolutePath();
        boolean folderAlreadyAdded = sharedResourcesInPackage_.contains(sharedResourceId);
        if (!sharedResourceFileSystemManager_.exists(mp.getName(), folderPath) && !folderAlreadyAdded) {
            sharedResourcesInPackage_.add(sharedResourceId);
            alter(() -> sharedResourceFileSystemManager_.make(mp.getName(), folderPath),
                    ImportItem.build(folderPath, mp, ownerResult, ImportAction.CREATED));
        } else if (!folderAlreadyAdded)  {
            sharedResourcesInPackage_.add(sharedResourceId);
            alter(ImportItem.build(folderPath, mp, ownerResult, ImportAction.OVERWRITTEN));
        }
        File[] items = directory.listFiles();
        // listFiles returns null when the directory is not a directory or cannot be read. Nothing
        // beneath it is then imported, and no warning is logged.
        if (items == null) {
            return;
        }
        for (File item: items) {
            IFMEPath itemPath = new FMEPath(folderPath.getAbsolutePath(), item.getName());
            if (item.isDirectory()) {
                importSharedResourceFolder(mp, itemPath, item, ownerResult);
            } else {
                boolean fileExists = sharedResourceFileSystemManager_.exists(mp.getName(), itemPath);
                // A file that already exists is replaced only in update mode. Otherwise it stays
                // as it is and is recorded as skipped.
                if (!fileExists || updateMode_) {
                    ImportAction action = fileExists ? ImportAction.OVERWRITTEN : ImportAction.CREATED;
                    alter(() -> sharedResourceFileSystemManager_
                                .receiveFile(mp.getName(), itemPath, item),
                            ImportItem.build(itemPath, mp, ownerResult, action));
                } else {
                    alter(ImportItem.build(itemPath, mp, ownerResult, ImportAction.SKIPPED));
                }
            }
        }
    }

    /**
     * Returns silently, with no log or record, when the user, the repository item or an existing
     * favorite is missing. An existing favorite keeps its date even in update mode.
     */
    private void importFavoriteRepoItem(IFMEConfigurationItem repoItem) throws FMEServerException {
        Pair<Boolean, IFMEUserAccount> result = lookUpImportUser(repoItem.getUuidAttribute("userid"));
        IFMEUserAccount user = null == result ? null : result.getSecond();
        String repositoryName = repoItem.getStringAttribute("repository_name");
        String itemName = repoItem.getStringAttribute("name");
        // The date is parsed before the user check, so it is parsed even when the import is
        // abandoned.
        Date favoriteDate = getDate(repoItem.getStringAttribute("favoritedate"));
        if (user == null) {
            return;
        }
        boolean itemExists = repositoryManager_.itemExists(repositoryName, itemName);
        if (!itemExists) {
            return;
        }
        boolean favoriteExists =
                repositoryManager_.favoriteItemExists(repositoryName, itemName, user.getId());
        if (favoriteExists) {
            return;
        }
        logger_.inform(409671, new Object[]{user.getUserName(), repositoryName, itemName});
        repositoryManager_.addFavoriteItem(repositoryName, itemName, user.getId(), favoriteDate);
    }

    private void importCleanupConfig(IFMEConfigurationItem cleanupConfig) throws FMEServerException {
        // The cleanup configuration replaces the server's configuration only in update mode.
        if (!updateMode_) {
            logger_.inform(409674, new Object[0]);
            return;
        }
        logger_.inform(409672, new Object[0]);
        IFMECleanupConfig config = migBuilder_.buildCleanupConfig(cleanupConfig);
        logger_.inform(409673, new Object[0]);
        // Both schedules are refreshed through the callback that the cleanup manager is handed,
        // not directly here.
        cleanupManager_.updateCleanupConfig(config, () -> {
            cuScheduler_.updateCleanupTaskSchedule(config, logger_);
            cuScheduler_.updateResourceCheckerSchedule(config, logger_);
        });
    }

    private void importCleanupTask(IFMEConfigurationItem cleanupTask) throws FMEServerException {
        String taskName = cleanupTask.getName();
        String taskCategory = cleanupTask.getStringAttribute("category");
        boolean taskExists = cleanupManager_.taskExists(taskCategory, taskName);
        IFMECleanupTask o;
        // An unknown task type is warned about and returns without any import record.
        switch (cleanupTask.getType()) {
            case "del_job_task":
                 o = migBuilder_.buildDeleteJobTask(cleanupTask);
                break;
            case "del_file_task":
                o = migBuilder_.buildDeleteFileTask(cleanupTask);
                break;
            case "del_expiredtoken_task":
                o = migBuilder_.buildDeleteExpiredTokenTask(cleanupTask);
                break;
            case "del_system_event_history_task":
                o = migBuilder_.buildDeleteSystemEventHistoryTaskImport(cleanupTask);
                break;
            case "del_automation_log_task":
                o = migBuilder_.buildAutomationLogsTask(cleanupTask);
                break;
            default:
                logger_.warn(409530, new Object[]{taskName});
                return;
        }
        // An existing task in non-update mode is skipped, and its record shows the package's
        // enabled flag.
        if (taskExists && !updateMode_) {
            logger_.inform(409678, new Object[]{taskCategory, taskName});
            alter(ImportItem.build(o, ImportAction.SKIPPED));
            return;
        }
        logger_.inform(409675, new Object[]{taskCategory, taskName});
        // Disabling is applied after the skip check, so it affects both created and overwritten
        // tasks.
        if (disableProjectItems_ && o.getIsEnabled()) {
            logger_.inform(409712, new Object[]{taskCategory, taskName});
            o.setIsEnabled(false);
        }
        if (!taskExists) {
            logger_.inform(409676, new Object[]{taskCategory, taskName});
            alter(() -> cleanupManager_.importTask(o),
                    ImportItem.build(o, ImportAction.CREATED));
        } else {
            logger_.inform(409677, new Object[]{taskCategory, taskName});
            alter(() -> cleanupManager_.updateTask(o),
                    ImportItem.build(o, ImportAction.OVERWRITTEN));
        }

    }
}
