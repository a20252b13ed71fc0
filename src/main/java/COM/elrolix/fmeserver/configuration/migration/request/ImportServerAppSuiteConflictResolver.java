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
 * Manages conflict detection and resolution for Server App Suite.
 */
public class ImportServerAppSuiteConflictResolver extends BaseImportConflictResolver {

    /**
     * Maps an app suite ID from the package to the ID of the same-named suite in the target
     * system. The field name is shared with the other app resolvers, but this map holds suites
     * only.
     */
    private final Map<UUID, UUID> conflictingApps = new HashMap<>();

    public ImportServerAppSuiteConflictResolver(MigrationRequestResource resources, MessageLogger logger) {
        super(resources, logger);
    }

    /**
     * Scans the given migration package for name conflicts between incoming Server App Suite
     * and Server App Suite in the target system.
     */
    @Override
    public void scanForConflicts(IFMEConfigurationPackage pkg) {
        conflictingApps.clear();

        // Suites are read from the "server_app_suite" category. Without it, the map stays empty
        // after the clear.
        IFMEConfigurationItem serverAppSuiteCategory = pkg.getItem("categories", "server_app_suite");
        if (serverAppSuiteCategory == null) {
            return;
        }
        
        try {
            IServerAppsManager serverAppsManager = resources.getServerAppsManager();

            for (IFMEConfigurationItem item: serverAppSuiteCategory.getItems("server_app_suites")) {
                // IDs are parsed with toAppSuiteUuid here and in both substitute methods, so the
                // map keys and lookups agree.
                UUID appID = Utils.toAppSuiteUuid(item.getName(), resources.resourceBundle);
                String appName = item.getStringAttribute("name");

                // A suite whose ID already exists is the same suite, not a conflict. Only an
                // unknown ID combined with a known name is remapped.
                if ((!serverAppsManager.serverAppSuiteExists(appID)) && serverAppsManager.serverAppSuiteExists(appName)) {
                    UUID existingID = serverAppsManager.getServerAppSuite(appName).getId();

                    conflictingApps.put(appID, existingID);

                    logger.inform(IFMEServerInternalConstants.kResMigLogImportDetectServerAppSuiteNameConflict,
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
     * Determines whether a conflict resolution is necessary for Server App Suite.
     */
    @Override
    public boolean hasConflicts() {
        return !conflictingApps.isEmpty();
    }

    /**
     * For each Server App Suite in the package, substitute the server app suite
     * name (as the server app suite ID) with the ID in the deployed system.
     */
    @Override
    public void resolveConflictForServerAppSuites(IFMEConfigurationItem serverAppSuitesItem) {
        // No conflicts
        if (conflictingApps.isEmpty()) {
            return;
        }

        // Returning early also skips parsing the item name when nothing needs remapping.
        substituteServerAppSuiteIDName(serverAppSuitesItem);
    }

    /**
     * If the given Security/AppResources item's parent is named "ServerAppSuites", 
     * substitute the server app suite ID with the ID in the deployed system for
     * the server app suite's name (as ID) and the "clientid" attribute.
     */
    @Override
    public void resolveConflictForSecurityAppResources(IFMEConfigurationItem appResourcesItem) {
        // No conflicts
        if (conflictingApps.isEmpty()) {
            return;
        }

        IFMEConfigurationItem parentItem = (IFMEConfigurationItem) appResourcesItem.getParent();
        // Only items under "ServerAppSuites" are touched. The name and "clientid" each hold a
        // suite ID and are resolved separately.
        if (parentItem.getName().equals("ServerAppSuites")) {
            substituteServerAppSuiteIDName(appResourcesItem);
            substituteServerAppSuiteIDAttribute(appResourcesItem, "clientid");
        }
    }

    public Map<UUID, UUID> getConflicts() {
        return conflictingApps;
    }
    
    /** 
     * Sets, as the name of the given configuration item, the ID of the server app suite in the deployed system
     */
    private void substituteServerAppSuiteIDName(IFMEConfigurationItem item) {

        try {
            UUID appID = resolveServerAppSuiteID(Utils.toAppSuiteUuid(item.getName(), resources.resourceBundle));
            item.setName(appID);
        } catch (FMEServerException ex) {
            throw new FMEServerRuntimeException(ex);
        }

    }

    /**
     * Sets, as the value of the given attribute for the given configuration item, the ID 
     * of the application in the deployed system
     */
    private void substituteServerAppSuiteIDAttribute(IFMEConfigurationItem item, String attribute) {

        try {
            UUID appID = resolveServerAppSuiteID(Utils.toAppSuiteUuid(item.getStringAttribute(attribute), resources.resourceBundle));
            item.setStringAttribute(attribute, appID.toString());
        } catch (FMEServerException ex) {
            throw new FMEServerRuntimeException(ex);
        }
    }

    /**
     * Returns null for null. With A mapped to B, A gives B and an unmapped C gives C.
     */
    private UUID resolveServerAppSuiteID(UUID appID) {
        if (appID == null) {
            return null;
        }

        return conflictingApps.getOrDefault(appID, appID);
    }
}
