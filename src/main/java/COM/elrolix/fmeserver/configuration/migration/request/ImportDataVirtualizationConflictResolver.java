/*
 * Finds data virtualization APIs in an import package whose ID is unknown here but whose namespace
 * is already taken by an existing API, and maps the package ID to the existing API's ID.
 * resolveConflictForDataVirtualization then renames each API item through that map, so the
 * imported API takes the place of the one that owns the namespace. scanForConflicts must come
 * first, and it clears the map on each call.
 */
package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerRuntimeException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.datavirtualization.DataVirtualizationManager;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Resolver for namespace conflicts for Data Virtualization APIs
 */
@SuppressWarnings("java:S1192")
public class ImportDataVirtualizationConflictResolver extends BaseImportConflictResolver {
  /**
   * Maps an API UUID taken from the package to the UUID of the existing API that holds the same
   * namespace.
   */
  private final Map<UUID, UUID> conflictingAPIs = new HashMap<>();

  public ImportDataVirtualizationConflictResolver(MigrationRequestResource resources, MessageLogger logger) {
    super(resources, logger);
  }

  public Map<UUID, UUID> getConflicts() {
    return conflictingAPIs;
  }

  @Override
  public void scanForConflicts(IFMEConfigurationPackage pkg) {
    conflictingAPIs.clear();

    IFMEConfigurationItem dvCategory = pkg.getItem("categories", "dataVirtualization");
    if (dvCategory == null) {
      return;
    }

    try {
      DataVirtualizationManager dvManager = resources.getDataVirtualizationManager();
      for (IFMEConfigurationItem item: dvCategory.getItems("dataVirtualizations")) {
        UUID apiID = Utils.toDvApiUuid(item.getName(), resources.resourceBundle);
        String title = item.getStringAttribute("title");
        String namespace = item.getStringAttribute("namespace");
        // The namespace is looked up for every item, including items whose ID already exists
        // locally; such items are still left out of the map.
        Optional<UUID> existingIDForNamespace = dvManager.getApiIDByNamespace(namespace);

        // Only populate conflicting APIs with a different UUID and an already used namespace
        if (!dvManager.apiExists(apiID) && existingIDForNamespace.isPresent()) {
          conflictingAPIs.put(apiID, existingIDForNamespace.get());
          // The title appears only in the log message; the mapping depends on the ID and the
          // namespace alone.
          logger.inform(IFMEServerInternalConstants.kResMigLogImportDetectDVApiNamespaceConflict,
              new Object[]{title, namespace, apiID, existingIDForNamespace.get(), existingIDForNamespace.get(), apiID});
        }
      }
    } catch (FMEServerException e) {
      throw new FMEServerRuntimeException(e);
    }
  }

  @Override
  public void resolveConflictForDataVirtualization(IFMEConfigurationItem item) {
    if (conflictingAPIs.isEmpty()) {
      return;
    }

    // Only the item's name is rewritten here; the owner reference inside the same item is remapped
    // by the account resolver.
    substituteDataVirtualizationApiIDName(item);
  }

  @Override
  public boolean hasConflicts() {
    return !conflictingAPIs.isEmpty();
  }

  private void substituteDataVirtualizationApiIDName(IFMEConfigurationItem item) {
    try {
      UUID apiID = resolveDataVirtualizationApiID(Utils.toDvApiUuid(item.getName(), resources.resourceBundle));
      item.setName(apiID);
    } catch (FMEServerException e) {
      throw new FMEServerRuntimeException(e);
    }
  }

  private UUID resolveDataVirtualizationApiID(UUID apiID) {
    if (apiID == null) {
      return null;
    }

    // Example: with the map {X→Y}, an API named X is renamed Y, and one named Z keeps Z.
    return conflictingAPIs.getOrDefault(apiID, apiID);
  }
}
