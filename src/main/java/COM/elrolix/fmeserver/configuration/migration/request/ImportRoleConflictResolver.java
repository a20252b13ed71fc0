package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.ISecurityManager;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerRuntimeException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Manages conflict detection and resolution for Roles.
 */
public class ImportRoleConflictResolver extends BaseImportConflictResolver {

    /**
     * Maps a role ID from the package to the ID of the same-named role already in the target
     * system. It is empty until scanForConflicts runs.
     */
    private final Map<UUID, UUID> conflictingRoles = new HashMap<>();

    public ImportRoleConflictResolver(MigrationRequestResource resources, MessageLogger logger) {
        super(resources, logger);
    }

    /**
     * Scans the given migration package for name conflicts between incoming Roles
     * and Roles in the target system.
     */
    @Override
    public void scanForConflicts(IFMEConfigurationPackage pkg) {
        // Clear any previously resolved conflicts
        conflictingRoles.clear();

        // Roles are read from the "security" category, not from a category of their own.
        IFMEConfigurationItem securityCategory = pkg.getItem("categories", "security");
        if (securityCategory == null) {
            return;
        }

        try {
            ISecurityManager securityManager = resources.getSecurityManager();

            for (IFMEConfigurationItem item: securityCategory.getItems("roles")) {
                // Role IDs are parsed with the user-role converter here and in
                // substituteRoleIDName, so the map keys and lookups agree.
                UUID roleID = Utils.toUserRoleUuid(item.getName(), resources.resourceBundle);
                String roleName = item.getStringAttribute("name");

                // Conflict detected if the package role ID differs from the role ID in target system 
                // while both having the same name
                if ((!securityManager.userRoleExists(roleID)) && securityManager.userRoleExists(roleName)) {
                    // A role whose ID already exists is the same role, not a conflict. Only an
                    // unknown ID combined with a known name is remapped.
                    UUID existingID = securityManager.getUserRole(roleName).getId();
                    conflictingRoles.put(roleID, existingID);

                    logger.inform(IFMEServerInternalConstants.kResMigLogImportDetectRoleNameConflict,
                        roleName, roleID, existingID,
                        existingID, roleID);
                }
            }
        } catch (FMEServerException ex) {
            // The checked exception is rethrown unchecked and ends the scan. Entries added before
            // the failure stay in the map.
            throw new FMEServerRuntimeException(ex);
        }
    }

    /**
     * Determines whether a conflict resolution is necessary for Role.
     */
    @Override
    public boolean hasConflicts() {
        return !conflictingRoles.isEmpty();
    }
    
    public Map<UUID, UUID> getConflicts() {
        return conflictingRoles;
    }

    /**
     * If a conflicting role is found in Security/Roles, substitute the role ID in the 
     * migration package with the ID in the deployed system.
     */
    @Override
    public void resolveConflictForRoles(IFMEConfigurationItem item) {
        // No conflicts
        if (conflictingRoles.isEmpty()) {
            return;
        }

        // Under Security/Roles, the item name itself is the role ID.
        substituteRoleIDName(item);
    }

    /**
     * If a conflicting role is found in Security/SAML, substitute the role ID in the
     * migration package with the ID in the deployed system.
     * 
     * The SAML configuration item bears the role UUID in its "defaultRole" attribute.
     */
    @Override
    public void resolveConflictForSamlConfig(IFMEConfigurationItem item) {
        // No conflicts
        if (conflictingRoles.isEmpty()) {
            return;
        }

        // "defaultRole" is read as a UUID, so no parsing is done. A missing value resolves to
        // null, and null is written back.
        substituteRoleIDAttribute(item, "defaultRole");
    }

    /**
     * If a conflicting role is found in Security/Accounts, substitute the role ID in the
     * migration package with the ID in the deployed system.
     * 
     * Each user role registration item of an account bears the UUID of the corresponding role.
     */
    @Override
    public void resolveConflictForAccounts(IFMEConfigurationItem item) {
        // No conflicts
        if (conflictingRoles.isEmpty()) {
            return;
        }

        // Only the registration children are renamed. The account item keeps its own name.
        for (IFMEConfigurationItem role: item.getItems("user_role_registrations")) {
            substituteRoleIDName(role);
        }
    }

    /**
     * If a conflicting role is found in Security/Categories, substitute the role ID in the
     * migration package with the ID in the deployed system.
     * 
     * Each role permission item bears the UUID of the corresponding role.
     */
    @Override
    public void resolveConflictForSecurityCategories(IFMEConfigurationItem item) {
        // No conflicts
        if (conflictingRoles.isEmpty()) {
            return;
        }

        // The category item keeps its name. Only its role permission children carry role IDs.
        for (IFMEConfigurationItem rolePermItem: item.getItems("role_permissions")) {
            substituteRoleIDName(rolePermItem);
        }
    }

    /**
     * If a conflicting role is found in Security/AppResources, substitute the role ID in the
     * migration package with the ID in the deployed system.
     * 
     * Each role permission item bears the UUID of the corresponding role.
     */
    @Override
    public void resolveConflictForSecurityAppResources(IFMEConfigurationItem item) {
        // No conflicts
        if (conflictingRoles.isEmpty()) {
            return;
        }
        
        // There is no parent-name check here. Role permissions under any AppResources item are
        // remapped, unlike the per-kind filters in the project, schedule and app resolvers.
        for (IFMEConfigurationItem rolePermItem: item.getItems("role_permissions")) {
            substituteRoleIDName(rolePermItem);
        }        
    }

    /**
     * If a conflicting role is found in Server_Admin/Data_Virtualization, substitute the role ID 
     * in the migration package with the ID in the deployed system.
     * 
     * Each allowed role item, at the top level and within each endpoint, bears the UUID
     * of the corresponding role.
     */
    @Override
    public void resolveConflictForDataVirtualization(IFMEConfigurationItem item) {
        // No conflicts
        if (conflictingRoles.isEmpty()) {
            return;
        }
        
        // Role lists exist both at the top level and inside each endpoint. Both loops are needed,
        // or endpoint entries keep the package IDs.
        for (IFMEConfigurationItem roleItem: item.getItems("allowedRoles")) {
            substituteRoleIDName(roleItem);
        }
        for (IFMEConfigurationItem endpointItem: item.getItems("endpoints")) {
            for (IFMEConfigurationItem roleItem: endpointItem.getItems("allowedRoles")) {
                substituteRoleIDName(roleItem);
            }
        }
    }

    /**
     * Sets, as the value of the given attribute for the given configuration item, the ID 
     * of the role in the deployed system
     */
    private void substituteRoleIDAttribute(IFMEConfigurationItem item, String attribute) {
        // There is no try block, because nothing here parses text into a UUID.
        UUID roleID = resolveRoleID(item.getUuidAttribute(attribute));
        item.setUuidAttribute(attribute, roleID);
    }

    /** 
     * Sets, as the name of the given configuration item, the ID of the role in the deployed system
     */
    private void substituteRoleIDName(IFMEConfigurationItem item) {
        try {
            UUID roleID = resolveRoleID(Utils.toUserRoleUuid(item.getName(), resources.resourceBundle));
            item.setName(roleID);
        } catch (FMEServerException ex) {
            throw new FMEServerRuntimeException(ex);
        }
    }    

    /**
     * Returns the deployed system's ID for the given role ID, where conflicts
     * (if any) were determined earlier during the scan
     */
    private UUID resolveRoleID(UUID roleID) {
        if (roleID == null) {
            return null;
        }

        // Example: after a scan maps A to B, A resolves to B and an unmapped C resolves to C.
        return conflictingRoles.getOrDefault(roleID, roleID);
    }
}
