/*
 * Upgrades a configuration package from 2.24 to 2.25 by setting isinternal to false on every role
 * item under the security roles path. Every existing role is therefore marked not internal, and a
 * package with no roles is left unchanged.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

class UpgraderV2_25 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.24";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.25";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {
		for (IFMEConfigurationItem item : pkg.selectItems("/categories/security/roles/*")) {
			item.setBooleanAttribute("isinternal", false);
		}
	}

}
