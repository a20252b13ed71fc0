package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.FMEParsableTextUtil;
import COM.elrolix.utility.MessageLogger;

/**
 * Upgrades 2.10 to 2.11: FILE shared resources on network paths become NETWORK, and the APNS and
 * GCM alert templates are removed.
 */
class UpgraderV2_11 extends BaseUpgrader {

	// ********************************** Public methods **********************************
	@Override
	public String getBaseVersion() { return "2.10"; }
	@Override
	public String getUpgradedVersion() { return "2.11"; }

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, 
			String extractPath, 
			MessageLogger logger, 
			MigrationRequestResource resources)
					throws FMEServerException {
		convertToNetworkSharedResource(pkg);
		
		// Remove the APNS and GCM alert template subscriptions from the archive.
		
		removeSubscription(pkg, "apns", "Template_APNS_FMEAlerts");
		removeSubscription(pkg, "gcm", "Template_GCM_FMEAlerts");
	}

	private static void convertToNetworkSharedResource(IFMEConfigurationPackage pkg) {
		// Look for all file shared resources with a DIR property value which is a UNC path (or SMB URL)
		// and convert them to NETWORK shared resources.
		for (IFMEConfigurationItem item : pkg.selectItems("/categories/shared_resource/shared_resources/*")) {
			String srType = item.getStringAttribute("type");
			// Only FILE resources are examined; resources of every other type keep their type.
			if (srType.equals("FILE")) {
				for (IFMEConfigurationItem property : item.selectItems("PROPERTY_ACCESSOR/*/PROPERTY")) {
					if (property.getStringAttribute("name").equals("DIR")) {
						// The stored value is FMEParsableText-encoded, so it is decoded before the
						// prefix test.
						String fileDir = FMEParsableTextUtil.FMEParsableTextDecode(property.getStringAttribute("value"));
						// Matches "smb:..." URLs, "//host/share" and "\\host\share". The Java
						// literal "\\\\" is two backslashes.
						if (fileDir.startsWith("smb:") || fileDir.startsWith("//") || fileDir.startsWith("\\\\")) {
							// The directory is a network/UNC path, so convert it to a NETWORK shared resource.
							item.setStringAttribute("type", "NETWORK");
						}
						// Only the first DIR property is examined, whether or not it caused a
						// conversion.
						break;
					}
				}
			}
		}
	}
}
