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
 * Manages conflict detection and resolution for Server AR Apps.
 */
public class ImportServerARAppConflictResolver extends BaseImportConflictResolver {

    /**
     * Maps an AR app ID from the package to the ID of the same-named AR app in the target system.
     * It is separate from the server app and app suite maps, although all three use the same
     * manager.
     */
    private final Map<UUID, UUID> conflictingApps = new HashMap<>();

    public ImportServerARAppConflictResolver(MigrationRequestResource resources, MessageLogger logger) {
        super(resources, logger);
    }

    /**
     * Scans the given migration package for name conflicts between incoming Server AR Apps
     * and Server AR Apps in the target system.
     */
    @Override
    public void scanForConflicts(IFMEConfigurationPackage pkg) {
        conflictingApps.clear();
        // AR apps have their own "server_ar_app" category, distinct from "server_app".
        IFMEConfigurationItem serverARAppCategory = pkg.getItem("categories", "server_ar_app");
        if (serverARAppCategory == null) {
            return;
        }
        
        try {
            IServerAppsManager serverAppsManager = resources.getServerAppsManager();

            for (IFMEConfigurationItem item: serverARAppCategory.getItems("server_ar_apps")) {
                // AR app IDs are parsed with the AR app converter here and in both substitute
                // methods, so the map keys and lookups agree.
                UUID appID = Utils.toARAppUuid(item.getName(), resources.resourceBundle);
                String appName = item.getStringAttribute("name");

                // An AR app whose ID already exists is the same app, not a conflict. Only an
                // unknown ID combined with a known name is remapped.
                if ((!serverAppsManager.serverARAppExists(appID)) && serverAppsManager.serverARAppExists(appName)) {
                    // The name check above is what this unguarded Optional read relies on to find
                    // a value.
                    UUID existingID = serverAppsManager.getServerARAppID(appName).get();

                    conflictingApps.put(appID, existingID);

                    logger.inform(IFMEServerInternalConstants.kResMigLogImportDetectServerARAppNameConflict,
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
     * Determines whether a conflict resolution is necessary for Server AR Apps.
     */
    @Override
    public boolean hasConflicts() {
        return !conflictingApps.isEmpty();
    }

    /**
     * For each Server AR App in the package, substitute the server AR app 
     * name (as the server AR app ID) with the ID in the deployed system.
     */
    @Override
    public void resolveConflictForServerARApps(IFMEConfigurationItem serverARAppsItem) {
        // No conflicts
        if (conflictingApps.isEmpty()) {
            return;
        }

        // Returning early also skips parsing the item name when nothing needs remapping.
        substituteServerARAppIDName(serverARAppsItem);
    }

    /**
     * If the given Security/AppResources item's parent is named "ServerARApps", 
     * substitute the server AR app ID with the ID in the deployed system for
     * the server AR app's name (as ID) and the "clientid" attribute.
     */
    @Override
    public void resolveConflictForSecurityAppResources(IFMEConfigurationItem appResourcesItem) {
        // No conflicts
        if (conflictingApps.isEmpty()) {
            return;
        }

        IFMEConfigurationItem parentItem = (IFMEConfigurationItem) appResourcesItem.getParent();
        // Only items under "ServerARApps" are touched, so server app and app suite entries are
        // left to their own resolvers.
        if (parentItem.getName().equals("ServerARApps")) {
            substituteServerARAppIDName(appResourcesItem);
            substituteServerARAppIDAttribute(appResourcesItem, "clientid");
        }
    }

    public Map<UUID, UUID> getConflicts() {
        return conflictingApps;
    }
    
    /** 
     * Sets, as the name of the given configuration item, the ID of the AR application in the deployed system
     */
    private void substituteServerARAppIDName(IFMEConfigurationItem item) {

        try {
            UUID appID = resolveServerARAppID(Utils.toARAppUuid(item.getName(), resources.resourceBundle));
            item.setName(appID);
        } catch (FMEServerException ex) {
            throw new FMEServerRuntimeException(ex);
        }

    }

    /**
     * Sets, as the value of the given attribute for the given configuration item, the ID 
     * of the application in the deployed system
     */
    private void substituteServerARAppIDAttribute(IFMEConfigurationItem item, String attribute) {

        try {
            UUID appID = resolveServerARAppID(Utils.toARAppUuid(item.getStringAttribute(attribute), resources.resourceBundle));
            item.setStringAttribute(attribute, appID.toString());
        } catch (FMEServerException ex) {
            throw new FMEServerRuntimeException(ex);
        }
    }

    /**
     * Returns null for null. With A mapped to B, A gives B and an unmapped C gives C.
     */
    private UUID resolveServerARAppID(UUID appID) {
        if (appID == null) {
            return null;
        }

        return conflictingApps.getOrDefault(appID, appID);
    }
}
