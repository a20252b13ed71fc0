/*
 * Replaces role-name references with role UUIDs in user role registrations and in category and
 * resource role permissions. It first renames each role whose name attribute starts with user: to
 * the UUID of the matching user item in the package, so a user role and its user share an ID. Only
 * then does it set up the security manager, a name-to-ID map built from the renamed role items,
 * and an empty cache. lookUpRoleID uses these to resolve each reference as a system role, a
 * package role or a random UUID. The fields are cleared at the end and are only valid during
 * upgrade.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.ISecurityManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Transitions role names to role IDs.
 */
public class UpgraderV2_51 extends BaseUpgrader {

    private Map<String, UUID> rolesInPackage_; // map from names to IDs
    private ISecurityManager securityManager_;
    /**
     * Holds every name resolved in this run, including names given a random ID, so the same
     * unknown role name always maps to one UUID.
     */
    private Map<String, UUID> rolesCache_; // map from names (whether found or not) to IDs, to speed up further operations

    @Override
    public String getBaseVersion() {
        return "2.50";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.51";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources)
            throws FMEServerException {

        // user roles
        List<IFMEConfigurationItem> userItems = pkg.selectItems("/categories/security/users/*");

        // Runs before lookupAllRolesInPackage so that the map picks up the user-derived IDs
        // assigned here.
        for (IFMEConfigurationItem roleItem : pkg.selectItems("/categories/security/roles/*")) {
            String roleName = roleItem.getStringAttribute("name");

            // Every user role should be named "user:<username>",
            // but let's not count on it.
            String userPrefix = "user:";
            if (roleName.startsWith(userPrefix)) {
                // Example: a role named user:alice yields userName alice, and the role item is
                // renamed to the UUID of the user item whose username is alice.
                String userName = roleName.substring(userPrefix.length());
                UUID roleID = lookupUserID(userItems, userName);
                roleItem.setName(roleID.toString());
            }
        }

        securityManager_ = resources.getSecurityManager();
        // Every role item name must parse as a UUID at this point; UUID.fromString throws
        // IllegalArgumentException on any that do not.
        rolesInPackage_ = lookupAllRolesInPackage(pkg);
        rolesCache_ = new HashMap<>();

        for (IFMEConfigurationItem userRoleRegItem : pkg.selectItems("/categories/security/users/*/user_role_registrations/*")) {
            String roleName = userRoleRegItem.getName();
            UUID roleID = lookUpRoleID(roleName);
            userRoleRegItem.setName(roleID.toString());
        }

        for (IFMEConfigurationItem catRolePermItem : pkg.selectItems("/categories/security/app_resource_categories/*/role_permissions/*")) {
            String roleName = catRolePermItem.getName();
            UUID roleID = lookUpRoleID(roleName);
            catRolePermItem.setName(roleID.toString());
        }

        for (IFMEConfigurationItem appResRolePermItem : pkg.selectItems("/categories/security/app_resource_categories/*/app_resources/*/role_permissions/*")) {
            String roleName = appResRolePermItem.getName();
            UUID roleID = lookUpRoleID(roleName);
            appResRolePermItem.setName(roleID.toString());
        }

        rolesInPackage_ = null;
        securityManager_ = null;
        rolesCache_ = null;
    }

    private UUID lookUpRoleID(String roleName) throws FMEServerException {
        UUID id = rolesCache_.get(roleName);
        if (id == null) {
            UUID computedID = computeRoleID(roleName);
            rolesCache_.put(roleName, computedID);
            return computedID;
        }
        return id;
    }

    /**
     * Prefers the role ID already on the target system over the package's own ID for the same
     * name.
     */
    private UUID computeRoleID(String roleName) throws FMEServerException {
        Optional<UUID> roleID = securityManager_.getUserRoleID(roleName);
        if (roleID.isPresent())
        // Role exists on the system.
        {
            return roleID.get();
        }

        if (rolesInPackage_.containsKey(roleName))
        // Role exists in the package.
        {
            return rolesInPackage_.get(roleName);
        }

        // Role doesn't exist locally or in the package.
        return UUID.randomUUID();
    }

    private Map<String, UUID> lookupAllRolesInPackage(IFMEConfigurationPackage pkg) {
        Map<String, UUID> roles = new HashMap<>();
        for (IFMEConfigurationItem roleItem : pkg.selectItems("/categories/security/roles/*")) {
            roles.put(roleItem.getStringAttribute("name"), UUID.fromString(roleItem.getName()));
        }
        return roles;
    }

    /**
     * Scans the user items in order. If no user has this name, the role gets a random UUID, and if
     * several match, the first one wins.
     */
    private UUID lookupUserID(List<IFMEConfigurationItem> userItems, String userName) {
        for (IFMEConfigurationItem userItem : userItems) {
            if (userItem.getStringAttribute("username").equals(userName)) {
                return UUID.fromString(userItem.getName());
            }
        }
        return UUID.randomUUID();
    }
}
