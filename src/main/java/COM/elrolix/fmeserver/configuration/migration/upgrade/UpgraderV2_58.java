/*
 * Upgrades a configuration package from 2.57 to 2.58 by flattening the scheduling category: tasks
 * nested under task categories are renamed to UUIDs and placed directly under the scheduling item,
 * then each emptied category item is dropped.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.UUID;

public class UpgraderV2_58 extends BaseUpgrader
{

	@Override
	public String getBaseVersion()
	{
		return "2.57";
	}

	@Override
	public String getUpgradedVersion()
	{
		return "2.58";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources)
		throws FMEServerException
	{
		IFMEConfigurationItem schedulingItem = pkg.getItem("categories", "scheduling");
		// A package without a scheduling category has nothing to convert and is left unchanged.
		if (schedulingItem != null)
		{
			for (IFMEConfigurationItem categoryItem : schedulingItem.getItems("task_categories"))
			{
				String category = categoryItem.getName();

				// Rename each task to its schedule ID and move it directly under the scheduling item
				for (IFMEConfigurationItem taskItem : categoryItem.getItems("tasks"))
				{
					String scheduleName = taskItem.getName();
					// The ID is looked up by category and task name; when none is found, a fresh
					// random UUID still gives the task a unique name.
					UUID scheduleID = resources.getScheduleManager().getTaskID(category, scheduleName).orElseGet(UUID::randomUUID);

					taskItem.setName(scheduleID);
					categoryItem.removeItem(taskItem);

					schedulingItem.addItem(taskItem);
				}

				// This runs only after the category's tasks have been moved, so no task is removed
				// along with its category.
				schedulingItem.removeItem(categoryItem);
			}
		}
	}

}
