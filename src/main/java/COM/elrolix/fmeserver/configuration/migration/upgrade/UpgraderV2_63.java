package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * ServerAppSuites are to be migrated to map with the 'UUID' that matches their 'name'
 */
public class UpgraderV2_63 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.62";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.63";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger,
						MigrationRequestResource resources) throws FMEServerException {
        // Map<Name, UUID>
        Map<String, UUID> galleryAppResourceNames = new HashMap<>();
        for (IFMEConfigurationItem galleryAppItem : pkg.selectItems("categories/server_app_suite/server_app_suites/*")) {
            // Suite item names must parse as UUIDs, or UUID.fromString throws. If two suites share
            // a name, the later one's ID wins.
            galleryAppResourceNames.put(galleryAppItem.getStringAttribute("name"), UUID.fromString(galleryAppItem.getName()));
        }

        for (IFMEConfigurationItem appResourceItem : pkg.selectItems("categories/security/app_resource_categories/ServerAppSuites/app_resources/*")) {
            // ServerAppSuites with names not in the scope of this packaging should still be migrated with a UUID
            UUID appID = galleryAppResourceNames.getOrDefault(appResourceItem.getName(), UUID.randomUUID());

            appResourceItem.setName(appID);
            // clientid is kept equal to the new item name.
            appResourceItem.setStringAttribute("clientid", appID.toString());
        }
    }

}
