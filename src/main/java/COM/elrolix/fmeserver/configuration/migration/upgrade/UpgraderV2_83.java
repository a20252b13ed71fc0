/*
 * Moves a package from 2.82 to 2.83 by dropping a single workspace from the import.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

public class UpgraderV2_83 extends BaseUpgrader
{
	@Override
	public String getBaseVersion()
	{
		return "2.82";
	}

	@Override
	public String getUpgradedVersion()
	{
		return "2.83";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
	{
		// Uses the inherited removeWorkspace helper with the repository name Utilities and the
		// workspace file name.
		removeWorkspace(pkg, "Utilities", "downloadAutomationLogs.fmw");
	}
}
