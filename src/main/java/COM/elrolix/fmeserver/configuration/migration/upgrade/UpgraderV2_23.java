/*
 * Upgrades a configuration package from 2.22 to 2.23 by setting type to USER on every user token
 * item, overwriting any existing type. These are the same items the 2.21 step renamed to default
 * and linked to a user attribute.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

class UpgraderV2_23 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.22";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.23";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {

		for (IFMEConfigurationItem item : pkg.selectItems("/categories/security/user_tokens/*")) {
			item.setStringAttribute("type", "USER");
		}
	}

}
