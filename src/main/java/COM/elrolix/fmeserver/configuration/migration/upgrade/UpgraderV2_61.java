/*
 * Renames each schedule app resource to the UUID of its schedule. upgrade first maps each
 * scheduling task's category and name, joined by DELIMITER, to the task's UUID. It then looks up
 * every Schedules app resource by its own name in that map, renames the resource, and sets its
 * display name and client id.
 */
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
 * Renames each schedule app resource to the ID of its schedule
 */
public class UpgraderV2_61 extends BaseUpgrader {

	@Override
	public String getBaseVersion() {
		return "2.60";
	}

	@Override
	public String getUpgradedVersion() {
		return "2.61";
	}
    /**
     * The same separator builds the lookup keys and splits app resource names, so both must match
     * how those names are written.
     */
    private static final String DELIMITER = "|";


	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger,
						MigrationRequestResource resources) throws FMEServerException {
        // Map<category|scheduleName, scheduleID>
        Map<String, UUID> scheduleAppResourceNames = new HashMap<>();
        for (IFMEConfigurationItem scheduleItem : pkg.selectItems("categories/scheduling/tasks/")) {
            IFMEConfigurationItem taskConfigItem = scheduleItem.getItem("TRANSFORMATIONTASKCONFIG", "");
            String category = taskConfigItem.getStringAttribute("category");
            String name = taskConfigItem.getStringAttribute("name");
            // Each task item's name must parse as a UUID; a repeated category and name pair keeps
            // the last task's ID.
            scheduleAppResourceNames.put(category + DELIMITER + name, UUID.fromString(scheduleItem.getName()));
        }

        // Remap the Schedules app_resource items to match their respective scheduleID key
        for (IFMEConfigurationItem appResourceItem : pkg.selectItems("categories/security/app_resource_categories/Schedules/app_resources/")) {
            String scheduleAppResourceName = appResourceItem.getName();
            String scheduleName = getTaskNameFromAppResourceName(scheduleAppResourceName);

            UUID scheduleID = scheduleAppResourceNames.get(scheduleAppResourceName);
            // App resources without a matching schedule still get migrated with a new ID
            if (scheduleID == null) {
                // An unmatched resource still gets a fresh random UUID, so its name takes the same
                // form as matched ones.
                scheduleID = UUID.randomUUID();
            }

            appResourceItem.setName(scheduleID);
            appResourceItem.setStringAttribute("displayname", scheduleName);
            appResourceItem.setStringAttribute("clientid", scheduleID.toString());
        }
    }

    private String getTaskNameFromAppResourceName(String appResourceName) {
        // The task name is the text after the last separator, so Daily|Backup gives Backup; with
        // no separator, lastIndexOf returns -1 and the whole name is kept.
        return appResourceName.substring(appResourceName.lastIndexOf(DELIMITER) + 1);
    }
}
