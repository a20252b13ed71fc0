/*
 * Upgrades a configuration package from version 2.51 to 2.52 by giving every role that holds
 * ADMIN_JOBS in the Jobs security category the ADMIN_CONFIGCONTROL permission in a
 * ConfigurationControl category. upgrade walks the Jobs role permissions and, for each qualifying
 * role, calls three helpers in order: category, then role entry, then permission. Each helper
 * works on the item the previous one returned. Each helper looks an item up before adding it, so
 * existing entries are reused rather than duplicated.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class UpgraderV2_52
    extends BaseUpgrader
{
    public String getBaseVersion()
    {
        return "2.51";
    }

    public String getUpgradedVersion()
    {
        return "2.52";
    }

    public void upgrade(IFMEConfigurationPackage pkg,
                        String extractPath,
                        MessageLogger logger,
                        MigrationRequestResource resources) throws FMEServerException
    {
        IFMEConfigurationItem securityCat = pkg.getItem("categories", "security");

        // for each role permission for the "Jobs" category
        List<IFMEConfigurationItem> rolePerms = pkg.selectItems("/categories/security/app_resource_categories/Jobs/role_permissions/*");
        for (IFMEConfigurationItem jobsRolePerm : rolePerms) {

            // The role item's name must parse as a UUID; a malformed name makes UUID.fromString
            // throw IllegalArgumentException, which ends the whole upgrade.
            UUID roleID = UUID.fromString(jobsRolePerm.getName());
            List<String> grantedPerms = jobsRolePerm.getItems("permissions").stream()
                                                            .map(m -> m.getName())
                                                            .collect(Collectors.toList());

            // check if the role permission already has the ADMIN_JOBS permission
            if (grantedPerms.contains("ADMIN_JOBS")) {

                // The category is created only when at least one role has ADMIN_JOBS, so packages
                // without such roles gain no ConfigurationControl category.
                IFMEConfigurationItem configControlCategory = ensureConfigControlCategoryExists(securityCat);
                IFMEConfigurationItem rolePerm = ensureRolePermItemExists(configControlCategory, roleID);
                ensureAdminConfigControlPermGranted(rolePerm);
            }
        }
    }

    private IFMEConfigurationItem ensureConfigControlCategoryExists(IFMEConfigurationItem securityCat)
    {
        // get, or create the ConfigurationControl app_resource_category item
        IFMEConfigurationItem configControlCategory = securityCat.getItem("app_resource_categories", "ConfigurationControl");
        if (configControlCategory == null) {
            configControlCategory = new FMEConfigurationItem("app_resource_categories", "ConfigurationControl");
            // A newly made category declares ADMIN_CONFIGCONTROL as its one category permission,
            // so the grant added later refers to a permission the category defines.
            configControlCategory.addItem(new FMEConfigurationItem("category_permissions", "ADMIN_CONFIGCONTROL"));
            securityCat.addItem(configControlCategory);
        }
        return configControlCategory;
    }

    private IFMEConfigurationItem ensureRolePermItemExists(IFMEConfigurationItem configControlCategory, UUID roleID)
    {
        // get the role_permission item (created if it does not exist)
        IFMEConfigurationItem rolePerm = configControlCategory.getItem("role_permissions", roleID.toString());
        if (rolePerm == null) {
            // The lookup above uses the UUID's string form, so a role entry created here is found
            // by that same key on the next lookup.
            rolePerm = new FMEConfigurationItem("role_permissions", roleID);
            configControlCategory.addItem(rolePerm);
        }
        return rolePerm;
    }

    private void ensureAdminConfigControlPermGranted(IFMEConfigurationItem rolePerm)
    {
        // get the ADMIN_CONFIGCONTROL permission if granted
        IFMEConfigurationItem adminConfigControlPerm = rolePerm.getItem("permissions", "ADMIN_CONFIGCONTROL");
        // Adding only when absent keeps one ADMIN_CONFIGCONTROL entry per role, even when the role
        // already had it before the upgrade.
        if (adminConfigControlPerm == null) {

            // if the permission is not granted, grant it.
            rolePerm.addItem(new FMEConfigurationItem("permissions", "ADMIN_CONFIGCONTROL"));
        }
    }
}
