/*
 * Upgrades a configuration package from 2.23 to 2.24 by setting usesystememail to false on the
 * passwordReset item of the password reset category. When the package has no such item,
 * getItemFromURI returns null and the step changes nothing.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

class UpgraderV2_24 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.23";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.24";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {
		
		IFMEConfigurationItem item = pkg.getItemFromURI("/categories/password_reset/password_reset_item/passwordReset");
		if (item != null) {
			item.setBooleanAttribute("usesystememail", false);
		}
	}

}
