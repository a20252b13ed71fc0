package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

/**
 * This upgrader will migrate a v2.5 configuration package to v2.6.
 * It removes the <code>WFS</code> and <code>WMS</code> services and the <code>austinWFS.fmw</code> and
 * <code>austinWMS.fmw</code> sample workspaces.
 */
class UpgraderV2_6 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.5";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.6";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {

		// Both services are removed through the overload that takes a false flag.
		removeService(pkg, "WFS", false);
		removeService(pkg, "WMS", false);
		// The sample workspaces named after the removed services are dropped from Samples too.
		removeWorkspace(pkg, "Samples", "austinWFS.fmw");
		removeWorkspace(pkg, "Samples", "austinWMS.fmw");
	}
}
