/*
 * Upgrades a configuration package from 2.4 to 2.5 by removing three services, the Components app
 * resource category and the app_workbench resource in the Applications category. The service and
 * category removals go through inherited helpers, and the single app resource is removed by
 * removeAppResource.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

import java.text.MessageFormat;

/**
 * This upgrader will migrate a v2.4 configuration package to v2.5.
 * It removes the <code>fmesoap</code>, <code>fmerest</code> and <code>fmetokensecurity</code> services, the <code>app_workbench</code>
 * app resource and the <code>Components</code> app resource category.
 */
class UpgraderV2_5 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.4";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.5";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {

		removeService(pkg, "fmesoap");
		removeService(pkg, "fmerest");
		
		removeService(pkg, "fmetokensecurity");
		
		removeAppResourceCategory(pkg, "Components");		
		removeAppResource(pkg, "Applications", "app_workbench");
	}
	
	/**
	 * Builds the lookup path from both names, so Applications and app_workbench give
	 * categories/security/app_resource_categories/Applications/app_resources/app_workbench. If
	 * nothing matches, the package is left unchanged. Otherwise the item is detached from its
	 * parent.
	 */
	private static void removeAppResource(IFMEConfigurationPackage pkg, String categoryName, String appResourceName) {
		String expression = MessageFormat.format("categories/security/app_resource_categories/{0}/app_resources/{1}", categoryName, appResourceName);
		IFMEConfigurationItem AppResource = pkg.selectFirstItem(expression);
		if (AppResource == null) {
			return;
		}
		AppResource.getParent().removeItem(AppResource);
	}
	
}
