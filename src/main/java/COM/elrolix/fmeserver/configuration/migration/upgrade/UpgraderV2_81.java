/*
 * Moves a package from 2.80 to 2.81 by setting the logDebug attribute to false on each server app
 * item.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.List;

public class UpgraderV2_81 extends BaseUpgrader
{
	@Override
	public String getBaseVersion()
	{
		return "2.80";
	}

	@Override
	public String getUpgradedVersion()
	{
		return "2.81";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
	{
		List<IFMEConfigurationItem> apps = pkg.selectItems("/categories/server_app/server_apps/*");

		for (IFMEConfigurationItem app : apps)
		{
			// Any existing value is overwritten with false. AR apps are not selected here, so
			// their attributes are left alone.
			app.setBooleanAttribute("logDebug", false);
		}
	}
}
