package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

/**
 * This upgrader will migrate a v2.3 configuration package to v2.4.
 * It simply adds an IMAP filter type property ( {@literal <PROPERTY_ACCESSOR>/<PROPERTY category="FMEPUBLISHERDATA" name="FILTER_TYPE" value="SIMPLE"/> } )
 * to the imap publisher
 */
class UpgraderV2_4 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.3";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.4";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {
		addDefaultFilterTypeIMAP(pkg);
	}

	/**
	 * Each IMAP publisher ends up with a FILTER_TYPE property whose value is not "NONE".
	 */
	private static void addDefaultFilterTypeIMAP(IFMEConfigurationPackage pkg) {
		Iterable<IFMEConfigurationItem> publishers = pkg.selectItems("categories/notification/publisher_protocols/imap/publishers");
		for (IFMEConfigurationItem publisher : publishers) {
			boolean found = false;
			IFMEConfigurationItem propAccessor = publisher.selectFirstItem("PROPERTY_ACCESSOR");
			Iterable<IFMEConfigurationItem> properties = propAccessor.selectItems("PROPERTY");
			// Only the first FILTER_TYPE property counts; the break leaves any later ones as they
			// are.
			for (IFMEConfigurationItem property : properties) {
				if (!"FILTER_TYPE".equals(property.getStringAttribute("name"))) {
					continue;
				}
				found = true;
				// The match is case-sensitive: only "NONE" becomes "SIMPLE", and any other
				// existing value is kept. The v2.8 step later turns "SIMPLE" into "Simple".
				if ("NONE".equals(property.getStringAttribute("value"))) {
					property.setStringAttribute("value", "SIMPLE");
				}
				break;
			}
			if (!found) {
				// add a property with SIMPLE filter type value (note that the property category is FMEPUBLISHERDATA)
				IFMEConfigurationItem propItem = new FMEConfigurationItem("PROPERTY");
				// A publisher with no FILTER_TYPE gets the same value an upgraded "NONE" would.
				propAccessor.addItem(propItem);
				propItem.setStringAttribute("category", "FMEPUBLISHERDATA");
				propItem.setStringAttribute("name", "FILTER_TYPE");
				propItem.setStringAttribute("value", "SIMPLE");
			}
		}
	}
}
