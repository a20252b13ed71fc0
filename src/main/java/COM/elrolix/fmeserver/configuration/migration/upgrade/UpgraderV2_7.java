/*
 * Upgrades a package from 2.6 to 2.7 by deleting a fixed list of web service definition files from
 * the WebServices folder of the engine shared resource. removeEngineResourceWebServiceFiles finds
 * that folder and removes each listed file through removeItem. It then drops the folder itself
 * only if the folder ended up empty.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

/**
 * This upgrader will migrate a v2.6 configuration package to v2.7.
 * It removes web service shared resource files from the FME_SHAREDRESOURCE_ENGINE.
 */
class UpgraderV2_7 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.6";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.7";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {

		removeEngineResourceWebServiceFiles(pkg);
	}

	private static void removeEngineResourceWebServiceFiles(IFMEConfigurationPackage pkg) {
		String expression = "categories/shared_resource/shared_resources/FME_SHAREDRESOURCE_ENGINE/shared_resource_file_infos/WebServices";
		// A package without this folder needs no change, so the method returns before touching
		// anything.
		IFMEConfigurationItem webServiceFiles = pkg.selectFirstItem(expression);
		if (webServiceFiles == null) {
			return;
		}
		
		// Each path is relative to the WebServices item. A listed file that is absent is skipped,
		// so any subset of these files can be present.
		removeItem(webServiceFiles, "shared_resource_file_infos/Box.xml");
		removeItem(webServiceFiles, "shared_resource_file_infos/FME Server.xml");
		removeItem(webServiceFiles, "shared_resource_file_infos/Google Ad Exchange.xml");
		removeItem(webServiceFiles, "shared_resource_file_infos/Google AdSense.xml");
		removeItem(webServiceFiles, "shared_resource_file_infos/Google BigQuery.xml");
		removeItem(webServiceFiles, "shared_resource_file_infos/Google Calendar.xml");
		removeItem(webServiceFiles, "shared_resource_file_infos/Google Drive.xml");
		removeItem(webServiceFiles, "shared_resource_file_infos/Google Fusion Tables.xml");
		removeItem(webServiceFiles, "shared_resource_file_infos/Google Gmail.xml");
		removeItem(webServiceFiles, "shared_resource_file_infos/Google Maps Engine.xml");
		removeItem(webServiceFiles, "shared_resource_file_infos/Google Spreadsheets.xml");
		removeItem(webServiceFiles, "shared_resource_file_infos/HTTP Authentication.xml");
		removeItem(webServiceFiles, "shared_resource_file_infos/Microsoft OneDrive.xml");
		removeItem(webServiceFiles, "shared_resource_file_infos/Salesforce Chatter.xml");
		removeItem(webServiceFiles, "shared_resource_file_infos/Salesforce.xml");
		
		// This check runs only after every removal. A folder holding Box.xml plus a user-added
		// file loses Box.xml but keeps the other file and stays in place.
		if (webServiceFiles.getItems().isEmpty()) {
			// no more files in this category, remove the containing folder
			webServiceFiles.getParent().removeItem(webServiceFiles);
		}
	}

	/**
	 * Finds the first item under baseItem that matches expression and asks that item's parent to
	 * remove it. When nothing matches, it does nothing.
	 */
	private static void removeItem(IFMEConfigurationItem baseItem, String expression) {
		IFMEConfigurationItem item = baseItem.selectFirstItem(expression);
		if (item == null) {
			return;
		}
		item.getParent().removeItem(item);
	}
}
