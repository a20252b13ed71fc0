/*
 * Converts the POLL_INTERVAL property of every IMAP publisher from minutes to whole seconds.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

import java.util.List;

///////////////////////////////////////////////////////////////////////////////////////////////////
//                            Version 2.0 ----> 2.1 Upgrader
///////////////////////////////////////////////////////////////////////////////////////////////////
class UpgraderV2_1 extends BaseUpgrader
{
	public String getBaseVersion()
	{
		return "2.0"; //$NON-NLS-1$
	}

	public String getUpgradedVersion()
	{
		return "2.1"; //$NON-NLS-1$
	}

	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException
	{
		// convert imap polling time from minutes to seconds
		changeIMAPPollingUnitToSeconds(pkg);
	}

	private static void changeIMAPPollingUnitToSeconds(IFMEConfigurationPackage pkg)
	{
		List<IFMEConfigurationItem> publishers = pkg.selectItems("categories/notification/publisher_protocols/imap/publishers"); //$NON-NLS-1$
		for (IFMEConfigurationItem publisher : publishers)
		{
			for (IFMEConfigurationItem property : publisher.selectItems("PROPERTY_ACCESSOR/*/PROPERTY")) //$NON-NLS-1$
			{
				if (property.getStringAttribute("name").equals("POLL_INTERVAL")) //$NON-NLS-1$ //$NON-NLS-2$
				{
					String value = property.getStringAttribute("value"); //$NON-NLS-1$
					try
					{
						// Example: "15" becomes 900 and "2.5" becomes 150. The int cast truncates,
						// so "0.01" (0.6 seconds) becomes 0.
						double parsedValue = Double.parseDouble(value);
						int  newValue = (int)(parsedValue * 60d);
						property.setStringAttribute("value", Integer.toString(newValue)); //$NON-NLS-1$
						// Only the first POLL_INTERVAL property of each publisher is converted,
						// whether parsing succeeds or falls back.
						break;
					} catch (NumberFormatException e)
					{
						property.setStringAttribute("value", "900");  // unparsable value falls back to 900 seconds //$NON-NLS-1$ //$NON-NLS-2$
						break;
					}

				}
			}
		}

	}
}
