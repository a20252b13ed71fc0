package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

import java.util.List;

/**
 * This upgrader will migrate a v2.8 configuration package to v2.9.
 * It removes the Applications app resource category. In addition, it renames the dirwatch <code>DIRWATCH_MINTIME</code> property
 * to <code>DIRWATCH_POLLINTERVAL</code> and sets its <code>gui_type</code> attribute to <code>POLL_INTERVAL</code>.
 */
class UpgraderV2_9 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.8";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.9";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {

		// This drops the entire Applications category, including whatever v2.5 left in it.
		removeAppResourceCategory(pkg, "Applications");
		changeDirWatchPublisherMinTimeToPollInterval(pkg);
	}
	
	private static void changeDirWatchPublisherMinTimeToPollInterval(IFMEConfigurationPackage pkg) {
		List<IFMEConfigurationItem> publishers = pkg.selectItems("categories/notification/publisher_protocols/dirwatch/publishers");
		for (IFMEConfigurationItem publisher : publishers) {
			// Dirwatch properties sit one level below the accessor, unlike the IMAP path in v2.4
			// and v2.8.
			for (IFMEConfigurationItem property : publisher.selectItems("PROPERTY_ACCESSOR/*/PROPERTY")) {
				if (property.getStringAttribute("name").equals("DIRWATCH_MINTIME")) {
					// Only the name changes; the stored value is kept as is.
					property.setStringAttribute("name", "DIRWATCH_POLLINTERVAL");
					// Only the first gui_type attribute is updated. With none present, the
					// property is still renamed.
					for (IFMEConfigurationItem attribute : property.selectItems("ATTRIBUTE/*")) {
						if (attribute.getStringAttribute("name").equals("gui_type")) {
							attribute.setStringAttribute("value", "POLL_INTERVAL");
							break;
						}
					}
					// Only the first DIRWATCH_MINTIME per publisher is renamed.
					break;
				}
			}
		}
	}		
}
