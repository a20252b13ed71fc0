/*
 * Moves a package's schema version from 2.77 to 2.78 without changing its content;
 * ConfigurationUpgradeManager writes the new version back after the whole chain succeeds.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

/**
 * Carries a package from 2.77 to 2.78. The package content is left as it is.
 */
public class UpgraderV2_78 extends BaseUpgrader
{
	@Override
	public String getBaseVersion()
	{
		return "2.77";
	}

	@Override
	public String getUpgradedVersion()
	{
		return "2.78";
	}

	/**
	 * The body is empty, and this step still links base 2.77 to 2.78 so the chain is not broken.
	 */
	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
	{
	}
}
