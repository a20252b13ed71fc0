/*
 * Upgrades a configuration package from 2.1 to 2.2 by removing two services, the Purge_Logs and
 * Purge_Jobs tasks of the Utilities scheduling category, and the workspace subscriber protocol.
 * Each removal looks the item up first and skips it when it is missing, so packages lacking any of
 * these upgrade without error.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

class UpgraderV2_2 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.1";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.2";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {
		removeService(pkg, "fmecatalog");
		removeService(pkg, "fmesubscription");
		removePurgeSchedules(pkg);
		removeWorkspaceSubscriber(pkg);
	}

	/**
	 * The two tasks are looked up and removed independently, so a missing Purge_Logs does not skip
	 * Purge_Jobs.
	 */
	private static void removePurgeSchedules(IFMEConfigurationPackage pkg) {
		IFMEConfigurationItem utilCategory = pkg.selectFirstItem("categories/scheduling/task_categories/Utilities");
		if (utilCategory != null) {
			IFMEConfigurationItem schedule = utilCategory.selectFirstItem("tasks/Purge_Logs");
			if (schedule != null) {
				utilCategory.removeItem(schedule);
			}
			
			schedule = utilCategory.selectFirstItem("tasks/Purge_Jobs");
			if (schedule != null) {
				utilCategory.removeItem(schedule);
			}
		}
	}

	private static void removeWorkspaceSubscriber(IFMEConfigurationPackage pkg) {
		IFMEConfigurationItem subscriber = pkg.selectFirstItem("categories/notification/subscriber_protocols/workspace");
		if (subscriber != null) {
			// The subscriber is removed through its parent, because the lookup returns the item
			// itself rather than its container.
			subscriber.getParent().removeItem(subscriber);
		}
	}
}
