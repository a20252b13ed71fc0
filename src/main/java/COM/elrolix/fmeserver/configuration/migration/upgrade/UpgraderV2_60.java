/*
 * Upgrades a configuration package from 2.59 to 2.60 by renaming every server app item and server
 * app suite item to a UUID, keeping the former name in a "name" string attribute.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.UUID;

public class UpgraderV2_60 extends BaseUpgrader
{

	@Override
	public String getBaseVersion()
	{
		return "2.59";
	}

	@Override
	public String getUpgradedVersion()
	{
		return "2.60";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
	{
		for (IFMEConfigurationItem appItem : pkg.selectItems("/categories/server_app/server_apps/*"))
		{
			String appName = appItem.getName();
			// Names the server apps manager does not know get a random UUID; because orElse takes
			// a value, that UUID is built even when a known ID is returned.
			UUID appID = resources.getServerAppsManager().getServerAppID(appName).orElse(UUID.randomUUID());

			appItem.setName(appID);
			// The old name must be kept here because the item name now holds the ID.
			appItem.setStringAttribute("name", appName);
		}

		for (IFMEConfigurationItem suiteItem : pkg.selectItems("/categories/server_app_suite/server_app_suites/*"))
		{
			String appName = suiteItem.getName();
			UUID appID = resources.getServerAppsManager().getServerAppSuiteID(appName).orElse(UUID.randomUUID());

			suiteItem.setName(appID);
			suiteItem.setStringAttribute("name", appName);
		}
	}
}
