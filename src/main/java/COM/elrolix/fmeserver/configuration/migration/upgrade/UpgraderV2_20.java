/*
 * Upgrades a configuration package from 2.19 to 2.20 by converting each job router tag's integer
 * priority onto a 1 to 10 scale. It reads the old value and writes the mapped value back in place.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

class UpgraderV2_20 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.19";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.20";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {
		for (IFMEConfigurationItem item : pkg.selectItems("/categories/transformation/job_router_tag/*")) {
			int oldPriority = item.getIntAttribute("priority");
			item.setIntAttribute("priority", convertQueuePriority(oldPriority));
		}
	}
	
	/**
	 * Maps each band of 20 to one step, rounding up. For example, 0 to 20 gives 1, 21 to 40 gives
	 * 2, and 100 gives 5. Zero and negative values give 1, and anything above 180 gives 10.
	 */
	private int convertQueuePriority(int priority) {
		if (priority <= 20) {
			return 1;
		}
		else if (priority <= 40) {
			return 2;
		}
		else if (priority <= 60) {
			return 3;
		}
		else if (priority <= 80) {
			return 4;
		}
		else if (priority <= 100) {
			return 5;
		}
		else if (priority <= 120) {
			return 6;
		}
		else if (priority <= 140) {
			return 7;
		}
		else if (priority <= 160) {
			return 8;
		}
		else if (priority <= 180) {
			return 9;
		}
		else  {
			return 10;
		}
	}

}
