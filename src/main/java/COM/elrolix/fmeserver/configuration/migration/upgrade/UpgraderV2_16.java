/*
 * Upgrades a configuration package from 2.15 to 2.16 by deleting the DailyTotalQueuedTime
 * workspace under Dashboards and the workspace subscription named after it, using helpers
 * inherited from BaseUpgrader.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

class UpgraderV2_16 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.15";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.16";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {
		removeWorkspace(pkg, "Dashboards", "DailyTotalQueuedTime.fmw");
		removeSubscription(pkg, "workspace", "Dashboards_DailyTotalQueuedTime");

	}
}
