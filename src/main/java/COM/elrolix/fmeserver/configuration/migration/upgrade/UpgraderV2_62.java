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
 * WorkspaceApps are to be migrated to map with the 'UUID' that matches their 'name'
 */
public class UpgraderV2_62 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.61";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.62";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger,
						MigrationRequestResource resources) throws FMEServerException {
        // Map<name, UUID>
        Map<String, UUID> workspaceAppResourceNames = new HashMap<>();
        for (IFMEConfigurationItem workspaceAppItem : pkg.selectItems("categories/server_app/server_apps/*")) {
            // Server app item names must parse as UUIDs, or UUID.fromString throws. If two apps
            // share a name, the later one's ID wins.
            workspaceAppResourceNames.put(workspaceAppItem.getStringAttribute("name"), UUID.fromString(workspaceAppItem.getName()));
        }

        for (IFMEConfigurationItem appResourceItem : pkg.selectItems("categories/security/app_resource_categories/ServerApps/app_resources/*")) {
            // ServerApps with names not in the scope of this packaging should still be migrated with a UUID
            UUID appID = workspaceAppResourceNames.getOrDefault(appResourceItem.getName(), UUID.randomUUID());

            appResourceItem.setName(appID);
            // clientid is kept equal to the new item name.
            appResourceItem.setStringAttribute("clientid", appID.toString());
        }
    }

}
