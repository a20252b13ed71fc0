/*
 * Tracks which service families the selected named connections depend on, and forwards import
 * alterations to the owning MigrationImportRequest. Connection IDs are resolved to ImportItem
 * entries through the map given at construction. setRequiredServicesFromConnections must run
 * before serviceRequired for the answer to reflect the selection. If the moderator was built
 * without a map, every service counts as required and every connection lookup gives null.
 */
package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.request.changeset.ImportItem;
import COM.elrolix.fmeserver.namedconnection.IConnectionImportModerator;
import COM.elrolix.fmewebservices.IFMENamedConnection;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An import moderator used during a configuration import.
 *
 * Implements the IConnectionImportModerator interface to track which services are required by the
 * selected connections and to forward alterations to the import request.
 */
public class ConnectionImportModerator implements IConnectionImportModerator {
  private final MigrationImportRequest request;
  private final Map<String, ImportItem> connections;
  /**
   * Holds the family names of the connections whose import item is selected; it is filled only by
   * setRequiredServicesFromConnections, and repeated families collapse into one entry.
   */
  private final Set<String> selectedServices = new HashSet<>();

  public ConnectionImportModerator(MigrationImportRequest request, Map<String, ImportItem> connections) {
    this.request = request;
    this.connections = connections;
  }

  /**
   * With no connection map, serviceRequired always answers true and findConnection gives null, so
   * the alter overloads that take a connection ID pass a null item to the request.
   */
  public ConnectionImportModerator(MigrationImportRequest request) {
    this.request = request;
    this.connections = null;
  }

  public void setRequiredServicesFromConnections(List<IFMENamedConnection> connections) {
    if (this.connections == null) {
      return;
    }
    // Each connection is matched to its import item by getName, and only connections whose item
    // the request reports as selected add their family.
    for (IFMENamedConnection connection : connections) {
      ImportItem item = findConnection(connection.getName());
      if (request.isSelected(item.id())) {
        String serviceName = connection.getFamily();
        selectedServices.add(serviceName);
      }
    }
  }

  public boolean serviceRequired(String name) {
    if (connections == null) {
      return true;
    }
    return selectedServices.contains(name);
  }

  @Override
  public void alter(AlteringImportAction action) throws FMEServerException {
    // The method reference lets the moderator's AlteringImportAction be passed to request.alter.
    request.alter(action::apply);
  }

  @Override
  public void alter(String connectionId) throws FMEServerException {
    request.alter(findConnection(connectionId));
  }

  @Override
  public void alter(AlteringImportAction action, String connectionId) throws FMEServerException {
    request.alter(action::apply, findConnection(connectionId));
  }

  /**
   * Gives null when there is no map or no entry for the ID.
   */
  private ImportItem findConnection(String connectionId) {
    if (connections == null) {
      return null;
    }
    return connections.get(connectionId);
  }
}
