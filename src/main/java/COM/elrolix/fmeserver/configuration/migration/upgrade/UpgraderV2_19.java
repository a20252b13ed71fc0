/*
 * Upgrades a configuration package from 2.18 to 2.19 by setting the priority of every job router
 * tag item to 100, replacing any existing value. The 2.20 step later maps 100 onto its 1 to 10
 * scale as 5.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

class UpgraderV2_19 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.18";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.19";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {

		for (IFMEConfigurationItem item : pkg.selectItems("/categories/transformation/job_router_tag/*")) {
			item.setIntAttribute("priority", 100);
		}

	}

}
