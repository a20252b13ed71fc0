/*
 * Adds automation permissions to the Automations security category and grants them to roles that
 * hold related permissions. It adds the category permission ACCESS_AUTOMATIONS and the resource
 * permissions AUTOMATIONS_READ and AUTOMATIONS_EXECUTE. Each category-level role permission
 * holding CREATE_AUTOMATIONS then gains ACCESS_AUTOMATIONS. Each app resource's role permission
 * holding AUTOMATIONS_WRITE gains READ and EXECUTE. A package without the Automations category is
 * left unchanged.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

import java.util.List;

public class UpgraderV2_30 extends BaseUpgrader
{
    @Override
    public String getBaseVersion()
    {
        return "2.29";
    }

    @Override
    public String getUpgradedVersion()
    {
        return "2.30";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException
    {
        IFMEConfigurationItem automationsSecurityCatItem = pkg.getItemFromURI("categories/security/app_resource_categories/Automations");

        // Nothing to do when the package has no 'Automations' app_resource_category.
        if (automationsSecurityCatItem == null)
        {
            return;
        }

        // The grant steps below look only at role_permissions items, so they do not read these new
        // definitions.
        addAutomationsCategoryPermissions(automationsSecurityCatItem, "ACCESS_AUTOMATIONS");
        addAutomationsResourcePermissions(automationsSecurityCatItem, "AUTOMATIONS_READ", "AUTOMATIONS_EXECUTE");

        grantAutomationCategoryPermissionsToRoles(automationsSecurityCatItem);
        grantAutomationResourcePermissionsToRoles(automationsSecurityCatItem);
    }

    private void addAutomationsResourcePermissions(IFMEConfigurationItem automationsSecurityCatItem, String... permissions)
    {
        addAutomationsPermissions(automationsSecurityCatItem, "resource_permissions", permissions);
    }

    private void addAutomationsCategoryPermissions(IFMEConfigurationItem automationsSecurityCatItem, String... permissions)
    {
        addAutomationsPermissions(automationsSecurityCatItem, "category_permissions", permissions);
    }

    private void addAutomationsPermissions(IFMEConfigurationItem automationsSecurityCatItem, String permissionType, String... permissions)
    {
        for (String permission : permissions)
        {
            // Each name is appended as a new item; no existing item of the same type and name is
            // looked up first.
            automationsSecurityCatItem.addItem(new FMEConfigurationItem(permissionType, permission));
        }
    }

    private void grantAutomationCategoryPermissionsToRoles(IFMEConfigurationItem automationsSecurityCatItem)
    {
        List<IFMEConfigurationItem> rolePermissions = automationsSecurityCatItem.getItems("role_permissions");
        // Example: a role permission holding CREATE_AUTOMATIONS gains ACCESS_AUTOMATIONS. A role
        // permission without CREATE_AUTOMATIONS is left as it was.
        addRolePermission(rolePermissions, "CREATE_AUTOMATIONS", "ACCESS_AUTOMATIONS");
    }

    private void grantAutomationResourcePermissionsToRoles(IFMEConfigurationItem automationsSecurityCatItem)
    {
        List<IFMEConfigurationItem> appResItems = automationsSecurityCatItem.getItems("app_resources");

        for (IFMEConfigurationItem appResItem : appResItems)
        {
            List<IFMEConfigurationItem> rolePermissions = appResItem.getItems("role_permissions");
            // The check runs separately for each app resource. A role with AUTOMATIONS_WRITE on
            // one automation gains READ and EXECUTE on that automation only. A role holding only
            // READ there gains nothing.
            addRolePermission(rolePermissions, "AUTOMATIONS_WRITE", "AUTOMATIONS_READ", "AUTOMATIONS_EXECUTE");
        }
    }

    private void addRolePermission(List<IFMEConfigurationItem> rolePermissions, String permissionToCheck, String... permissionsToGive)
    {
        for (IFMEConfigurationItem rolePermission : rolePermissions)
        {
            // The lookup uses the permission name under the "permissions" type. Role permissions
            // that lack it get nothing, and every name in permissionsToGive is appended to those
            // that have it.
            IFMEConfigurationItem permissionCheckItem = rolePermission.getItem("permissions", permissionToCheck);
            if (permissionCheckItem != null)
            {
                for (String permissionToGive : permissionsToGive)
                {
                    rolePermission.addItem(new FMEConfigurationItem("permissions", permissionToGive));
                }
            }
        }
    }
}
