package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.List;

/**
 * Adds the ACCESS_PACKAGES permission to the Packages category, from 2.67 to 2.68.
 */
public class UpgraderV2_68 extends BaseUpgrader {

    @Override
    public String getBaseVersion() {
        return "2.67";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.68";
    }

    public static final String ACCESS_PACKAGES = "ACCESS_PACKAGES";
    public static final String UPLOAD_PACKAGES = "UPLOAD_PACKAGES";
    /**
     * Holds the 2.67 package permissions. Packages that lack it get no new permission at all.
     */
    public static final String CATEGORY_PATH = "categories/security/app_resource_categories/Packages";
    public static final String CATEGORY_PERMISSIONS = "category_permissions";
    public static final String ROLE_PERMISSIONS = "role_permissions";
    public static final String PERMISSIONS_TYPE = "permissions";

    /**
     * This method upgrades a fmwpkg (in it's expanded form) to 2.68.
     * Migrating to 2.68 means that whatever 2.67 permissions there were on the packages resources,
     * the new category permission ACCESS_PACKAGES is set and any role with permission UPLOAD_PACKAGES
     * is granted ACCESS_PACKAGES.
     *
     * @param pkg The FME Package that is being migrated
     * @param extractPath The location where the package will be expanded to
     * @param logger The logger for any messages
     * @param resources The resources needed to perform migrations
     * @throws FMEServerException
     */
    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {
        IFMEConfigurationItem packageSecurityCatItem = pkg.getItemFromURI(CATEGORY_PATH);

        if(packageSecurityCatItem == null) {
            //category not found, nothing to upgrade
            return;
        }

        // Give permission to the actual category permission
        packageSecurityCatItem.addItem(new FMEConfigurationItem(CATEGORY_PERMISSIONS, ACCESS_PACKAGES));

        // Give permission to any role that has permission to upload packages
        List<IFMEConfigurationItem> rolePermissions = packageSecurityCatItem.getItems(ROLE_PERMISSIONS);
        // Only roles that could upload packages gain access. For example, a role with just other
        // package permissions gets nothing new.
        addRolePermission(rolePermissions, UPLOAD_PACKAGES, ACCESS_PACKAGES);
    }

    /**
     * Adds the specified permissions to the role permission item if permissionToCheck is present.
     * @param rolePermissions List of Role Permissions
     * @param permissionToCheck The permission we are looking for to decide to add the permissions to permissionsToGive
     * @param permissionsToGive The permissions we are adding
     */
    private void addRolePermission(List<IFMEConfigurationItem> rolePermissions, String permissionToCheck, String... permissionsToGive) {
        // permissionsToGive may be empty, in which case no role changes. Each listed permission is
        // added as a separate child item.
        for (IFMEConfigurationItem rolePermission : rolePermissions) {
            // A null result means the role lacks the permission being checked.
            IFMEConfigurationItem permissionCheckItem = rolePermission.getItem(PERMISSIONS_TYPE, permissionToCheck);
            if (permissionCheckItem != null) {
                for (String permissionToGive : permissionsToGive) {
                    rolePermission.addItem(new FMEConfigurationItem(PERMISSIONS_TYPE, permissionToGive));
                }
            }
        }
    }
}
