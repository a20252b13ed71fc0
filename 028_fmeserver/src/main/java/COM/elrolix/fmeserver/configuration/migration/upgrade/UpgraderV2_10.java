/*
 * Replaces the single role-level MANAGE_SCHEDULES permission on the Schedules security category
 * with one security resource per schedule task. It first collects a resource ID for every task in
 * every schedule category and records, per role, whether MANAGE_SCHEDULES was allowed. It then
 * adds a SCHEDULES_ALL resource permission. For each task ID it adds an app_resources entry
 * holding a role_permissions child per role that carries that role's allowed flag. Without a
 * Schedules category the package is not changed.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItemAttribute;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.schedule.FMEScheduleUtils;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

///////////////////////////////////////////////////////////////////////////////////////////////////
//                            Version 2.9 ----> 2.10 Upgrader
///////////////////////////////////////////////////////////////////////////////////////////////////
class UpgraderV2_10 extends BaseUpgrader
{
	public String getBaseVersion()
	{
		return "2.9"; //$NON-NLS-1$
	}

	public String getUpgradedVersion()
	{
		return "2.10"; //$NON-NLS-1$
	}

	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException
	{
		// migrate schedules permissions from role based permissions to individual schedule permissions
		IFMEConfigurationItem schedulesAppResource = pkg.getItemFromURI("categories/security/app_resource_categories/Schedules"); //$NON-NLS-1$
		if(schedulesAppResource == null)
		{
			return;
		}

		// A set, so two tasks that yield the same ID from getNameID produce only one resource.
		Set<String> scheduleTaskResourceIDs = new HashSet<String>();
		List<IFMEConfigurationItem> scheduleCatItems = pkg.selectItems("categories/scheduling/task_categories"); //$NON-NLS-1$
		for(IFMEConfigurationItem scheduleCatItem : scheduleCatItems)
		{
			String scheduleCategory = scheduleCatItem.getName();
			List<IFMEConfigurationItem> scheduleTaskItems = scheduleCatItem.selectItems("/tasks"); //$NON-NLS-1$
			for(IFMEConfigurationItem scheduleItem : scheduleTaskItems)
			{
				scheduleTaskResourceIDs.add(FMEScheduleUtils.getNameID(scheduleCategory, scheduleItem.getName()));
			}
		}

		Map<String, Boolean> roles = new HashMap<String, Boolean>();
		List<IFMEConfigurationItem> rolePermissions = schedulesAppResource.getItems("role_permissions"); //$NON-NLS-1$
		for(IFMEConfigurationItem rolePerm : rolePermissions)
		{
			// A role counts as not allowed when the permission or its allowed attribute is
			// missing; the value must be exactly "true", so "TRUE" also gives false.
			boolean allowed = false;
			IFMEConfigurationItem permission = rolePerm.getItemFromURI("permissions/MANAGE_SCHEDULES"); //$NON-NLS-1$
			if(permission != null)
			{
				IFMEConfigurationItemAttribute allowedAttr = permission.getAttribute("allowed"); //$NON-NLS-1$
				if(allowedAttr != null)
				{
					allowed = allowedAttr.getValue().equals("true"); //$NON-NLS-1$
				}
			}
			// Keyed by role name, so a repeated role name keeps the flag from the last entry read.
			roles.put(rolePerm.getName(), allowed);
		}

		// Added once, before the per-schedule loop, whatever number of schedules there are.
		IFMEConfigurationItem resPermItem = new FMEConfigurationItem("resource_permissions", "SCHEDULES_ALL"); //$NON-NLS-1$ //$NON-NLS-2$
		schedulesAppResource.addItem(resPermItem);

		// HashSet order is unspecified, so the order in which the app_resources entries are added
		// can vary between runs.
		for(String scheduleTaskResourceID : scheduleTaskResourceIDs)
		{
			IFMEConfigurationItem appResourcesItem = new FMEConfigurationItem("app_resources", scheduleTaskResourceID); //$NON-NLS-1$
			appResourcesItem.setStringAttribute("clientid", scheduleTaskResourceID); //$NON-NLS-1$
			appResourcesItem.setStringAttribute("displayname", scheduleTaskResourceID); //$NON-NLS-1$
			appResourcesItem.setStringAttribute("category", "Schedules"); //$NON-NLS-1$ //$NON-NLS-2$
			// Fresh items are built for every schedule and role pair. Example: 2 tasks and 3 roles
			// give 2 app_resources entries with 3 role_permissions each, 6 permission items in
			// all.
			for(Map.Entry<String, Boolean> role : roles.entrySet())
			{
				IFMEConfigurationItem rolePermItem = new FMEConfigurationItem("role_permissions", role.getKey()); //$NON-NLS-1$
				IFMEConfigurationItem permissionItem = new FMEConfigurationItem("permissions", "SCHEDULES_ALL"); //$NON-NLS-1$ //$NON-NLS-2$
				// Copies the flag read from MANAGE_SCHEDULES; the old role_permissions entries on
				// the category are not removed here.
				permissionItem.setBooleanAttribute("allowed", role.getValue()); //$NON-NLS-1$
				rolePermItem.addItem(permissionItem);
				appResourcesItem.addItem(rolePermItem);
			}
			schedulesAppResource.addItem(appResourcesItem);
		}

	}
}
