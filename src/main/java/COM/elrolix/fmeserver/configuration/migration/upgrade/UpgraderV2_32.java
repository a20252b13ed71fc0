package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

import java.util.List;

/**
 * Adds the TYPE attribute to task triggers.
 */
public class UpgraderV2_32 extends BaseUpgrader {

	@Override public String getBaseVersion() {
		return "2.31";
	}

	@Override public String getUpgradedVersion() {
		return "2.32";
	}

	@Override public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger)
			throws FMEServerException {

		// Check migration of DateIntervalTriggers and CronTriggers
		List<IFMEConfigurationItem> tasks = pkg.selectItems("/categories/scheduling/task_categories/*/tasks");
		for (IFMEConfigurationItem task : tasks) {

			IFMEConfigurationItem interval = task.getFirstItem("DATEINTERVALTRIGGER");
			if (interval != null) {

				// Check if this a one-time or interval task
				String startTime = interval.getStringAttribute("starttime");
				String endTime = interval.getStringAttribute("endtime");

				// Equal start and end times mark a one-time task, typed "none"; any other pair,
				// including differing nulls, is typed "interval".
				if (startTime != null && startTime.equals(endTime)) {
					setType(interval, "none");
				}
				else {
					setType(interval, "interval");
				}
				// Skipping ahead keeps a task with a date-interval trigger from ever having a
				// CRONTRIGGER typed as well.
				continue;
			}

			// In this version, we assume that a CRONTRIGGER exists if DATEINTERVALTRIGGER does not
			IFMEConfigurationItem croninterval = task.getFirstItem("CRONTRIGGER");
			// Every task lacking DATEINTERVALTRIGGER is typed "cron".
			setType(croninterval, "cron");
		}
	}

	private void setType(IFMEConfigurationItem item, String type) {
		item.setStringAttribute("type", type);
	}
}
