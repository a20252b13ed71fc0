package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemAttribute;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Upgrades schema 2.9 to 2.10 for packages that have a Schedules application resource. It gives
 * each scheduled task its own app resource under Schedules, and grants every role a SCHEDULES_ALL
 * permission on that resource. The permission copies whether the role had MANAGE_SCHEDULES allowed
 * on the Schedules resource. The method first gathers the task IDs, then the role grants, and only
 * then adds items, so the items it adds are never read while it works.
 */
class UpgraderV2_10 extends BaseUpgrader {
    private static final String delimiter = "|";

    UpgraderV2_10() {
    }

    public String getBaseVersion() {
        return "2.9";
    }

    public String getUpgradedVersion() {
        return "2.10";
    }

    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {
        IFMEConfigurationItem schedulesAppResource = pkg.getItemFromURI("categories/security/app_resource_categories/Schedules");
        // Without the Schedules resource there is nothing to attach permissions to, so the package
        // is left unchanged.
        if (schedulesAppResource != null) {
            // A set, so a category and task name pair that appears twice yields a single app
            // resource.
            Set<String> scheduleTaskResourceIDs = new HashSet();
            List<IFMEConfigurationItem> scheduleCatItems = pkg.selectItems("categories/scheduling/task_categories");
            Iterator categoryIterator = scheduleCatItems.iterator();

            while(categoryIterator.hasNext()) {
                IFMEConfigurationItem scheduleCatItem = (IFMEConfigurationItem)categoryIterator.next();
                String scheduleCategory = scheduleCatItem.getName();
                List<IFMEConfigurationItem> scheduleTaskItems = scheduleCatItem.selectItems("/tasks");
                Iterator taskIterator = scheduleTaskItems.iterator();

                while(taskIterator.hasNext()) {
                    IFMEConfigurationItem scheduleItem = (IFMEConfigurationItem)taskIterator.next();
                    // For example, the task "Backup" in category "Daily" gets the ID
                    // "Daily|Backup", which is used as the item name, clientid and displayname.
                    scheduleTaskResourceIDs.add(this.getNameID(scheduleCategory, scheduleItem.getName()));
                }
            }

            Map<String, Boolean> roles = new HashMap();
            List<IFMEConfigurationItem> rolePermissions = schedulesAppResource.getItems("role_permissions");
            Iterator iterator = rolePermissions.iterator();

            while(iterator.hasNext()) {
                IFMEConfigurationItem rolePerm = (IFMEConfigurationItem)iterator.next();
                // Defaults to denied: a role with no MANAGE_SCHEDULES permission or no allowed
                // attribute gets allowed set to false.
                boolean allowed = false;
                IFMEConfigurationItem permission = rolePerm.getItemFromURI("permissions/MANAGE_SCHEDULES");
                if (permission != null) {
                    IFMEConfigurationItemAttribute allowedAttr = permission.getAttribute("allowed");
                    if (allowedAttr != null) {
                        // Exact, case-sensitive match, so only the string "true" grants access.
                        allowed = allowedAttr.getValue().equals("true");
                    }
                }

                // Keyed by role name; if two role_permissions items share a name, the later one's
                // setting wins.
                roles.put(rolePerm.getName(), allowed);
            }

            // Added once, before any per-task resources, regardless of how many tasks were found.
            IFMEConfigurationItem resPermItem = new FMEConfigurationItem("resource_permissions", "SCHEDULES_ALL");
            schedulesAppResource.addItem(resPermItem);
            iterator = scheduleTaskResourceIDs.iterator();

            while(iterator.hasNext()) {
                String scheduleTaskResourceID = (String)iterator.next();
                IFMEConfigurationItem appResourcesItem = new FMEConfigurationItem("app_resources", scheduleTaskResourceID);
                appResourcesItem.setStringAttribute("clientid", scheduleTaskResourceID);
                appResourcesItem.setStringAttribute("displayname", scheduleTaskResourceID);
                appResourcesItem.setStringAttribute("category", "Schedules");
                // Every task resource receives the same set of role grants, one role_permissions
                // item per role.
                Iterator roleIterator = roles.entrySet().iterator();

                while(roleIterator.hasNext()) {
                    Entry<String, Boolean> role = (Entry)roleIterator.next();
                    IFMEConfigurationItem rolePermItem = new FMEConfigurationItem("role_permissions", role.getKey());
                    IFMEConfigurationItem permissionItem = new FMEConfigurationItem("permissions", "SCHEDULES_ALL");
                    permissionItem.setBooleanAttribute("allowed", role.getValue());
                    rolePermItem.addItem(permissionItem);
                    appResourcesItem.addItem(rolePermItem);
                }

                schedulesAppResource.addItem(appResourcesItem);
            }

        }
    }

    private String getNameID(String category, String name) {
        return category + "|" + name;
    }
}
