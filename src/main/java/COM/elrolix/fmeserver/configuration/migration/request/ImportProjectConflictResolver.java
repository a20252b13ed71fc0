package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerRuntimeException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.project.IProjectManager;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Manages conflict detection and resolution for Projects.
 */
public class ImportProjectConflictResolver extends BaseImportConflictResolver {

    /**
     * Maps a project ID from the package to the ID of the same-named project already in the target
     * system. Only scanForConflicts fills it, and while it is empty every resolve call leaves
     * items untouched.
     */
    private final Map<UUID, UUID> conflictingProjects = new HashMap<>();

    public ImportProjectConflictResolver(MigrationRequestResource resources, MessageLogger logger) {
        super(resources, logger);
    }

    /**
     * Returns the field itself, so callers see the result of the latest scan.
     */
    public Map<UUID, UUID> getConflicts() {
        return conflictingProjects;
    }

    /**
     * Scans the given migration package for name conflicts between incoming Projects
     * and Projects in the target system.
     */
    @Override
    public void scanForConflicts(IFMEConfigurationPackage pkg) {
        // Clear previously detected/resolved conflicts
        conflictingProjects.clear();

        // A package without a project category has no conflicts, and the map stays empty after the
        // clear above.
        IFMEConfigurationItem projectCategory = pkg.getItem("categories", "project");
        if (projectCategory == null) {
            return;
        }

        try {
            IProjectManager projectManager = resources.getProjectManager();

            for (IFMEConfigurationItem item: projectCategory.getItems("projects")) {
                // Item names in the "projects" list carry the project ID as text. The substitute
                // methods below parse it the same way, so the map keys and later lookups agree.
                UUID projectID = Utils.toProjectUuid(item.getName(), resources.resourceBundle);
                String projectName = item.getStringAttribute("name");

                // Conflict detected if the package project ID differs from the project ID in target system 
                // while both having the same name
                if ((!projectManager.projectExists(projectID)) && projectManager.projectExists(projectName)) {
                    // Both checks are needed. A project whose ID already exists is the same
                    // project, not a conflict. An empty result despite the name check is raised as
                    // a general runtime error rather than skipped.
                    UUID existingID = projectManager.getProjectID(projectName).orElseThrow(() -> new FMEServerRuntimeException(
                        FMEServerException.FMEServerExceptionType.GENERAL, logger.getMessage(IFMEServerInternalConstants.kResProjectDoesNotExist)));
                    conflictingProjects.put(projectID, existingID);

                    logger.inform(IFMEServerInternalConstants.kResMigLogImportDetectProjectNameConflict,
                        projectName, projectID, existingID,
                        existingID, projectID);
                }
            }
        } catch (FMEServerException ex) {
            // The checked exception is rethrown unchecked and ends the scan. Entries added before
            // the failure stay in the map.
            throw new FMEServerRuntimeException(ex);
        }
    }

    /**
     * Substitutes the name (as the project UUID) of the given item with the
     * project ID in the deployed system.
     */
    @Override
    public void resolveConflictForProjects(IFMEConfigurationItem item) {
        // No conflicts
        if (conflictingProjects.isEmpty()) {
            // Returning here also skips parsing the item name, so an unparsable name cannot fail
            // when nothing needs remapping.
            return;
        }

        substituteProjectIDName(item);
    }

    /**
     * If the given Security/AppResources item belongs to "Projects", substitute the
     * project ID with the ID in the deployed system for the item's name (as ID)
     * and the "clientid" attribute.
     */
    @Override
    public void resolveConflictForSecurityAppResources(IFMEConfigurationItem item) {
        // No conflicts
        if (conflictingProjects.isEmpty()) {
            return;
        }

        IFMEConfigurationItem parentItem = (IFMEConfigurationItem) item.getParent();

        // Only items under "Projects" are touched. The other resolvers claim "Schedules",
        // "ServerApps", "ServerARApps" and "ServerAppSuites", so each item is remapped by at most
        // one of them.
        if (parentItem.getName().equals("Projects")) {
            substituteProjectIDName(item);
            // The name and "clientid" each hold a project ID and are resolved separately.
            substituteProjectIDAttribute(item, "clientid");
        }
    }

    /**
     * Determines whether a conflict resolution is necessary for Projects.
     */
    @Override
    public boolean hasConflicts() {
        return !conflictingProjects.isEmpty();
    }

    /** 
     * Sets, as the name of the given configuration item, the ID of the project
     * in the deployed system
     */
    private void substituteProjectIDName(IFMEConfigurationItem item) {

        try {
            // IDs not in the map come back unchanged, so a non-conflicting item is renamed to its
            // own UUID.
            UUID projectID = resolveProjectID(Utils.toProjectUuid(item.getName(), resources.resourceBundle));
            item.setName(projectID);
        } catch (FMEServerException ex) {
            throw new FMEServerRuntimeException(ex);
        }

    }

    /**
     * Returns the deployed system's ID for the given project ID, where conflicts
     * (if any) were determined earlier during the scan
     */
    private UUID resolveProjectID(UUID projectID) {
        if (projectID == null) {
            return null;
        }

        // Example: after a scan maps A to B, A resolves to B and any other ID C resolves to C.
        return conflictingProjects.getOrDefault(projectID, projectID);
    }

    /**
     * Sets, as the value of the given attribute for the given configuration item, the ID 
     * of the project in the deployed system
     */
    private void substituteProjectIDAttribute(IFMEConfigurationItem item, String attribute) {

        try {
            UUID projectID = resolveProjectID(Utils.toProjectUuid(item.getStringAttribute(attribute), resources.resourceBundle));
            item.setStringAttribute(attribute, projectID.toString());
        } catch (FMEServerException ex) {
            throw new FMEServerRuntimeException(ex);
        }
    }
}
