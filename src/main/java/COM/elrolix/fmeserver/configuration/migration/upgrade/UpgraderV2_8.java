/*
 * Upgrades a package from 2.7 to 2.8 by normalising the FILTER_TYPE property of each IMAP
 * publisher. The exact values None and SIMPLE both become Simple, and any other value is left as
 * it is.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

/**
 * This upgrader will migrate a v2.7 configuration package to v2.8.
 * It changes IMAP <code>FILTER_TYPE</code> attributes that are given the values <code>None</code> or <code>SIMPLE</code> 
 * into having the value <code>Simple</code>. 
 */
class UpgraderV2_8 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.7";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.8";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {

		fixIMAPFilterType(pkg);
	}

	private void fixIMAPFilterType(IFMEConfigurationPackage pkg) {
		Iterable<IFMEConfigurationItem> publishers = pkg.selectItems("categories/notification/publisher_protocols/imap/publishers");
		for (IFMEConfigurationItem publisher : publishers) {
			// The result is used without a null check, so every IMAP publisher must have a
			// PROPERTY_ACCESSOR child.
			IFMEConfigurationItem propAccessor = publisher.selectFirstItem("PROPERTY_ACCESSOR");
			Iterable<IFMEConfigurationItem> properties = propAccessor.selectItems("PROPERTY");
			for (IFMEConfigurationItem property : properties) {
				if (!"FILTER_TYPE".equals(property.getStringAttribute("name"))) {
					continue;
				}
				// found FILTER_TYPE attribute
				if ("None".equals(property.getStringAttribute("value"))) {
					property.setStringAttribute("value", "Simple");
					break;					
				}
				if ("SIMPLE".equals(property.getStringAttribute("value"))) {
					property.setStringAttribute("value", "Simple");		
					break;
				}
				// Only the first FILTER_TYPE property is examined. The loop stops there whether or
				// not its value was changed, so a later duplicate FILTER_TYPE is never rewritten.
				break;
			}
		}
	}
}
