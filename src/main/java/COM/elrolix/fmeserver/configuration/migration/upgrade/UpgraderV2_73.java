/*
 * Moves a configuration package from version 2.72 to 2.73 by editing repository items in place.
 * The extract path, logger and request resources are not used, and nothing else in the package
 * changes.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

/**
 * Deletes the <b>owner</b> attribute in repositories.
 */
public class UpgraderV2_73 extends BaseUpgrader
{
	@Override
	public String getBaseVersion()
	{
		return "2.72";
	}

	@Override
	public String getUpgradedVersion()
	{
		return "2.73";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
	{
		// The trailing wildcard matches each repository under the list. If the package has no
		// repositories, the loop does nothing and the step succeeds.
		for(IFMEConfigurationItem repoItem : pkg.selectItems("categories/repository/repositories/*")) {
			repoItem.removeAttribute("owner"); // Remove unneeded attribute from the repository item
		}
	}
}
