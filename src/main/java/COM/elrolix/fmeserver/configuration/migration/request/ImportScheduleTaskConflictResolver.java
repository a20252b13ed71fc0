package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerRuntimeException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.schedule.IScheduleManager;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Manages conflict detection and resolution for Schedule Tasks. A task is matched by its category
 * and name together, not by name alone.
 */
public class ImportScheduleTaskConflictResolver extends BaseImportConflictResolver {

    /**
     * Maps a task ID from the package to the ID of the task with the same category and name in the
     * target system.
     */
    private final Map<UUID, UUID> conflictingScheduleTasks = new HashMap<>();

    public ImportScheduleTaskConflictResolver(MigrationRequestResource resources, MessageLogger logger) {
        super(resources, logger);
    }

    /**
     * Scans the given migration package for name conflicts between incoming Schedule Tasks
     * and Schedule Tasks in the target system.
     */
    @Override
    public void scanForConflicts(IFMEConfigurationPackage pkg) {
        // Clear previously detected/resolved conflicts 
        conflictingScheduleTasks.clear();

        // Tasks are read from the "scheduling" category. Without it, the map stays empty after the
        // clear above.
        IFMEConfigurationItem scheduleCategory = pkg.getItem("categories", "scheduling");
        if (scheduleCategory == null) {
            return;
        }

        try {
            IScheduleManager scheduleManager = resources.getScheduleManager();

            for (IFMEConfigurationItem item: scheduleCategory.getItems("tasks")) {
                UUID taskID = Utils.toScheduleTaskUuid(item.getName(), resources.resourceBundle);
                // The task name and category come from the nested TRANSFORMATIONTASKCONFIG child
                // (looked up with an empty name), not from the task item itself.
                IFMEConfigurationItem taskConfigItem = item.getItem("TRANSFORMATIONTASKCONFIG", "");
                String taskName = taskConfigItem.getStringAttribute("name");

                // The same name in two categories counts as two tasks. A conflict needs a category
                // and name match together with an ID the target lacks.
                String taskCategory = taskConfigItem.getStringAttribute("category");

                // Conflict detected if the package task ID differs from the task ID in target system
                // while both having the same name
                if ((!scheduleManager.taskExists(taskID)) && scheduleManager.taskExists(taskCategory, taskName)) {
                    // An empty result despite the existence check is raised as a general runtime
                    // error rather than skipped.
                    UUID existingID = scheduleManager.getTaskID(taskCategory, taskName).orElseThrow(() -> new FMEServerRuntimeException(
                        FMEServerException.FMEServerExceptionType.GENERAL, logger.getMessage(IFMEServerInternalConstants.kResScheduleTaskDoestNotExist)));
                    conflictingScheduleTasks.put(taskID, existingID);

                    logger.inform(IFMEServerInternalConstants.kResMigLogImportDetectScheduleTaskNameConflict,
                        taskName, taskID, existingID,
                        existingID, taskID);
                }
            }
        } catch (FMEServerException ex) {
            // The checked exception is rethrown unchecked. Entries added before the failure stay
            // in the map.
            throw new FMEServerRuntimeException(ex);
        }
    }
    
    public Map<UUID, UUID> getConflicts() {
        return conflictingScheduleTasks;
    }

    /**
     * Determines whether a conflict resolution is necessary for Schedule Task
     */
    @Override
    public boolean hasConflicts() {
        return !conflictingScheduleTasks.isEmpty();
    }

    /**
     * Substitutes the name (as the schedule task UUID) of the given item with the
     * task ID in the deployed system.
     */
    @Override
    public void resolveConflictForSchedules(IFMEConfigurationItem item) {
        // No conflicts
        if (conflictingScheduleTasks.isEmpty()) {
            return;
        }

        // Returning early also skips parsing the item name when nothing needs remapping.
        substituteScheduleTaskIDName(item);
    }

    /**
     * If the given Security/AppResources item belongs to "Schedules", substitute the
     * task ID with the ID in the deployed system for the item's name (as ID)
     * and the "clientid" attribute.
     */
    @Override
    public void resolveConflictForSecurityAppResources(IFMEConfigurationItem item) {
        // No conflicts
        if (conflictingScheduleTasks.isEmpty()) {
            return;
        }

        IFMEConfigurationItem parentItem = (IFMEConfigurationItem) item.getParent();

        // Only items under "Schedules" are touched. The name and "clientid" each hold a task ID
        // and are resolved separately.
        if (parentItem.getName().equals("Schedules")) {
            substituteScheduleTaskIDName(item);
            substituteScheduleTaskIDAttribute(item, "clientid");
        }
    }

    /** 
     * Sets, as the name of the given configuration item, the ID of the task in the deployed system
     */
    private void substituteScheduleTaskIDName(IFMEConfigurationItem item) {

        try {
            UUID taskID = resolveScheduleTaskID(Utils.toScheduleTaskUuid(item.getName(), resources.resourceBundle));
            item.setName(taskID);
        } catch (FMEServerException ex) {
            throw new FMEServerRuntimeException(ex);
        }

    }

    /**
     * Sets, as the value of the given attribute for the given configuration item, the ID 
     * of the task in the deployed system
     */
    private void substituteScheduleTaskIDAttribute(IFMEConfigurationItem item, String attribute) {

        try {
            UUID taskID = resolveScheduleTaskID(Utils.toScheduleTaskUuid(item.getStringAttribute(attribute), resources.resourceBundle));
            item.setStringAttribute(attribute, taskID.toString());
        } catch (FMEServerException ex) {
            throw new FMEServerRuntimeException(ex);
        }
    }

    /**
     * Returns null for null. IDs not found map to themselves: with A mapped to B, A gives B and C
     * gives C.
     */
    private UUID resolveScheduleTaskID(UUID scheduleTaskID) {
        if (scheduleTaskID == null) {
            return null;
        }

        return conflictingScheduleTasks.getOrDefault(scheduleTaskID, scheduleTaskID);
    }

}
