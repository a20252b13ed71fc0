/*
 * Upgrades a configuration package from 2.16 to 2.17 by setting is_sharingenabled to true on every
 * user item under the security users path. Any value already there is overwritten, and a package
 * with no users is left unchanged.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

class UpgraderV2_17 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.16";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.17";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {

		for (IFMEConfigurationItem item : pkg.selectItems("/categories/security/users/*")) {
			item.setBooleanAttribute("is_sharingenabled", true);
		}

	}

}
