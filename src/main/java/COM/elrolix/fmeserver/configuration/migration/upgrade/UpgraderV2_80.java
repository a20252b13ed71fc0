/*
 * Moves a package from 2.79 to 2.80 by setting the geolocation auto-populate flag to false on
 * every server AR app item.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.List;

public class UpgraderV2_80 extends BaseUpgrader
{
	@Override
	public String getBaseVersion()
	{
		return "2.79";
	}

	@Override
	public String getUpgradedVersion()
	{
		return "2.80";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
	{
		List<IFMEConfigurationItem> arApps = pkg.selectItems("/categories/server_ar_app/server_ar_apps/*");

		for (IFMEConfigurationItem arApp : arApps)
		{
			// The value is written without checking the current one, so an app that already has
			// the attribute is also switched off. A package with no AR apps is left unchanged.
			arApp.setBooleanAttribute("geolocationAutoPopulateEnabled", false);
		}
	}

}
