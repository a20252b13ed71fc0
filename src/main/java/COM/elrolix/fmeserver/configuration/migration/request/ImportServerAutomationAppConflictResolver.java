/*
 * Finds and rewrites server automation app ID conflicts while a configuration package is imported.
 * scanForConflicts must run first. It reads the package's server_automation_apps items and records
 * each imported ID that is missing on the server while its name is present, mapped to the server's
 * ID for that name. The resolve methods then rewrite app items, security app resources under
 * ServerAutomationApps, and APPAUTOMATION project items through resolveServerAutomationAppID.
 * Checked FMEServerException is rethrown as FMEServerRuntimeException.
 */
package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerRuntimeException;
import COM.elrolix.fmeserver.apps.IServerAppsManager;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Resolves ServerAutomation app conflicts. An imported app whose name already exists on the FMEServer under a
 * different ID is mapped to the existing app's ID.
 */
public class ImportServerAutomationAppConflictResolver extends BaseImportConflictResolver {
    /**
     * Imported app ID mapped to the existing server app ID. It is rebuilt by each scan and read by
     * every resolve method.
     */
    private final Map<UUID, UUID> conflictingApps = new HashMap<>();

    public ImportServerAutomationAppConflictResolver(final MigrationRequestResource resources, final MessageLogger logger) {
        super(resources, logger);
    }

    @Override
    public void scanForConflicts(final IFMEConfigurationPackage pkg) {
        // Clearing first keeps mappings from an earlier package from leaking into this scan.
        conflictingApps.clear();

        final IFMEConfigurationItem serverAutomationAppCategory = pkg.getItem("categories", "server_automation_app");
        // With no app category nothing is recorded, so hasConflicts is false and the app and
        // security resolvers return early.
        if (serverAutomationAppCategory == null) {
            return;
        }

        try {
            final IServerAppsManager serverAppsManager = resources.getServerAppsManager();
            for (final IFMEConfigurationItem item : serverAutomationAppCategory.getItems("server_automation_apps")) {
                final UUID appID = Utils.toAutomationAppUuid(item.getName(), resources.resourceBundle);
                final String appName = item.getStringAttribute("name");

                // Only an unknown ID paired with a known name is a conflict. An app whose ID
                // already exists, or whose name is new, is left unmapped.
                if (!serverAppsManager.serverAutomationAppExists(appID)
                        && serverAppsManager.serverAutomationAppExists(appName)) {

                    // Conflict: ServerAutomationApp with same name exists.
                    final UUID existingID = serverAppsManager.getServerAutomationApp(appName).getID();
                    // Two imported apps with the same name but different IDs both map to the same
                    // existing ID.
                    conflictingApps.put(appID, existingID);

                    logger.inform(IFMEServerInternalConstants.kResMigLogImportDetectServerAutomationAppNameConflict,
                            new Object[]{appName, appID, existingID, existingID, appID});
                }
            }
        } catch (final FMEServerException e) {
            throw new FMEServerRuntimeException(e);
        }
    }

    @Override
    public boolean hasConflicts() {
        return !conflictingApps.isEmpty();
    }

    @Override
    public void resolveConflictForServerAutomationApps(final IFMEConfigurationItem item) {
        if (conflictingApps.isEmpty()) {
            return;
        }

        substituteServerAutomationAppIDName(item);
    }

    @Override
    public void resolveConflictForSecurityAppResources(final IFMEConfigurationItem item) {
        if (conflictingApps.isEmpty()) {
            return;
        }

        // Check if app_resource is for ServerAutomationApp.
        final IFMEConfigurationItem parentItem = (IFMEConfigurationItem) item.getParent();
        // Only resources under ServerAutomationApps name an automation app, so their name, id and
        // clientid are all rewritten.
        if (parentItem.getName().equals("ServerAutomationApps")) {
            substituteServerAutomationAppIDName(item);
            substituteServerAutomationAppIDAttribute(item, "clientid");
        }
    }

    @Override
    public void resolveConflictForProjects(final IFMEConfigurationItem item) {
        // Check if project_item is ServerAutomationApp.
        for (final IFMEConfigurationItem projectItem : item.getItems("project_items")) {
            // This method does not check for an empty map. An unmapped itemname still gets
            // rewritten, but with the same ID as a UUID string.
            if (projectItem.getStringAttribute("itemtype").equals("APPAUTOMATION")) {
                substituteServerAutomationAppIDAttribute(projectItem, "itemname");
            }
        }
    }

    /**
     * Returns the live map, not a copy, so caller changes alter later resolution.
     */
    public Map<UUID, UUID> getConflicts() {
        return conflictingApps;
    }

    private void substituteServerAutomationAppIDName(final IFMEConfigurationItem item) {
        try {
            final UUID appID = resolveServerAutomationAppID(Utils.toAutomationAppUuid(item.getName(), resources.resourceBundle));
            // Name and id attribute are set together so the item stays self-consistent.
            item.setName(appID);
            item.setUuidAttribute("id", appID);
        } catch (final FMEServerException e) {
            throw new FMEServerRuntimeException(e);
        }
    }

    private void substituteServerAutomationAppIDAttribute(final IFMEConfigurationItem item, final String attribute) {
        try {
            final UUID appID = resolveServerAutomationAppID(
                    Utils.toAutomationAppUuid(item.getStringAttribute(attribute), resources.resourceBundle));
            item.setStringAttribute(attribute, appID.toString());
        } catch (final FMEServerException e) {
            throw new FMEServerRuntimeException(e);
        }
    }

    private UUID resolveServerAutomationAppID(final UUID appID) {
        if (appID == null) {
            return null;
        }

        // Example: with the map {A→B}, A resolves to B, and an unmapped C resolves to C unchanged.
        return conflictingApps.getOrDefault(appID, appID);
    }
}
