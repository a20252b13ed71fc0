/*
 * Moves a package from 2.78 to 2.79 by giving each stream item a lastUpdatedUserID attribute.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.List;
import java.util.UUID;

public class UpgraderV2_79 extends BaseUpgrader
{
	@Override
	public String getBaseVersion()
	{
		return "2.78";
	}

	@Override
	public String getUpgradedVersion()
	{
		return "2.79";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
	{
		List<IFMEConfigurationItem> streamItems = pkg.selectItems("/categories/stream/streams/*");
		for (IFMEConfigurationItem streamItem: streamItems)
		{
			// The owner's UUID is copied unchanged. After this step, ownerid and lastUpdatedUserID
			// hold the same value on every stream, and any earlier lastUpdatedUserID is
			// overwritten.
			UUID ownerID = streamItem.getUuidAttribute("ownerid");
			streamItem.setUuidAttribute("lastUpdatedUserID", ownerID);
		}

	}
}
