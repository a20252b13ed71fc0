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
 * Manages conflict detection and resolution for Server App.
 */
public class ImportServerAppConflictResolver extends BaseImportConflictResolver {

    /**
     * Maps a server app ID from the package to the ID of the same-named server app in the target
     * system. It is kept apart from the AR app and app suite maps.
     */
    private final Map<UUID, UUID> conflictingApps = new HashMap<>();

    public ImportServerAppConflictResolver(MigrationRequestResource resources, MessageLogger logger) {
        super(resources, logger);
    }

    /**
     * Scans the given migration package for name conflicts between incoming Server App
     * and Server App in the target system.
     */
    @Override
    public void scanForConflicts(IFMEConfigurationPackage pkg) {
        conflictingApps.clear();

        // Server apps are read from the "server_app" category. Without it, the map stays empty
        // after the clear.
        IFMEConfigurationItem serverAppCategory = pkg.getItem("categories", "server_app");
        if (serverAppCategory == null) {
            return;
        }
        
        try {
            IServerAppsManager serverAppsManager = resources.getServerAppsManager();

            for (IFMEConfigurationItem item: serverAppCategory.getItems("server_apps")) {
                // IDs are parsed with toAppUuid here and in both substitute methods, so the map
                // keys and lookups agree.
                UUID appID = Utils.toAppUuid(item.getName(), resources.resourceBundle);
                String appName = item.getStringAttribute("name");

                // An app whose ID already exists is the same app, not a conflict. Only an unknown
                // ID combined with a known name is remapped.
                if ((!serverAppsManager.serverAppExists(appID)) && serverAppsManager.serverAppExists(appName)) {
                    UUID existingID = serverAppsManager.getServerApp(appName).getId();

                    conflictingApps.put(appID, existingID);

                    logger.inform(IFMEServerInternalConstants.kResMigLogImportDetectServerAppNameConflict,
                        appName, appID, existingID,
                        existingID, appID);
                }
            }
        } catch (FMEServerException ex) {
            // The checked exception is rethrown unchecked. Entries added before the failure stay
            // in the map.
            throw new FMEServerRuntimeException(ex);
        }
    }

    /**
     * Determines whether a conflict resolution is necessary for Server App.
     */
    @Override
    public boolean hasConflicts() {
        return !conflictingApps.isEmpty();
    }

    /**
     * For each Server App in the package, substitute the server app 
     * name (as the server app ID) with the ID in the deployed system.
     */
    @Override
    public void resolveConflictForServerApps(IFMEConfigurationItem serverAppsItem) {
        // No conflicts
        if (conflictingApps.isEmpty()) {
            return;
        }

        // Returning early also skips parsing the item name when nothing needs remapping.
        substituteServerAppIDName(serverAppsItem);
    }

    /**
     * If the given Security/AppResources item's parent is named "ServerApps", 
     * substitute the server app ID with the ID in the deployed system for
     * the server app's name (as ID) and the "clientid" attribute.
     */
    @Override
    public void resolveConflictForSecurityAppResources(IFMEConfigurationItem appResourcesItem) {
        // No conflicts
        if (conflictingApps.isEmpty()) {
            return;
        }

        IFMEConfigurationItem parentItem = (IFMEConfigurationItem) appResourcesItem.getParent();
        // Only items under "ServerApps" are touched. The name and "clientid" each hold an app ID
        // and are resolved separately.
        if (parentItem.getName().equals("ServerApps")) {
            substituteServerAppIDName(appResourcesItem);
            substituteServerAppIDAttribute(appResourcesItem, "clientid");
        }
    }

    public Map<UUID, UUID> getConflicts() {
        return conflictingApps;
    }
    
    /** 
     * Sets, as the name of the given configuration item, the ID of the server app in the deployed system
     */
    private void substituteServerAppIDName(IFMEConfigurationItem item) {

        try {
            UUID appID = resolveServerAppID(Utils.toAppUuid(item.getName(), resources.resourceBundle));
            item.setName(appID);
        } catch (FMEServerException ex) {
            throw new FMEServerRuntimeException(ex);
        }

    }

    /**
     * Sets, as the value of the given attribute for the given configuration item, the ID 
     * of the application in the deployed system
     */
    private void substituteServerAppIDAttribute(IFMEConfigurationItem item, String attribute) {

        try {
            UUID appID = resolveServerAppID(Utils.toAppUuid(item.getStringAttribute(attribute), resources.resourceBundle));
            item.setStringAttribute(attribute, appID.toString());
        } catch (FMEServerException ex) {
            throw new FMEServerRuntimeException(ex);
        }
    }

    /**
     * Returns null for null. With A mapped to B, A gives B and an unmapped C gives C.
     */
    private UUID resolveServerAppID(UUID appID) {
        if (appID == null) {
            return null;
        }

        return conflictingApps.getOrDefault(appID, appID);
    }
}
