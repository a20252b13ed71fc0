/*
 * Upgrades a configuration package from 2.20 to 2.21 by reshaping each user token item. The item's
 * former name moves into a user attribute, and the item is renamed default. It also gets an empty
 * description, is_enabled set to true and is_restricted set to false.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

class UpgraderV2_21 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.20";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.21";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {
		for (IFMEConfigurationItem item : pkg.selectItems("/categories/security/user_tokens/*")) {
			// The name must be read before setName overwrites it.
			String username = item.getName();

			item.setName("default");
			item.setStringAttribute("user", username);
			item.setStringAttribute("description", "");
			item.setBooleanAttribute("is_enabled", true);
			item.setBooleanAttribute("is_restricted", false);
		}
	}

}
