/*
 * Finds LDAP servers in an import package whose ID is unknown here but whose name matches an
 * existing server, and maps the package ID to the existing server's ID. LDAP server items are
 * renamed through that map. Accounts and roles have their "ldapServerId" attribute rewritten the
 * same way, so references follow the server they now point at. scanForConflicts must run before
 * any resolve call; it clears the map each time, and each resolve method returns at once while the
 * map is empty.
 */
package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.LdapSecurityManager;
import COM.elrolix.fmeserver.Utils;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerRuntimeException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Import conflict resolver for LDAP servers and the items referring to them
 */
@SuppressWarnings("java:S1192")
public class ImportLdapServerConflictResolver extends BaseImportConflictResolver {
  /**
   * Maps a server UUID taken from the package to the UUID of the existing server with the same
   * name.
   */
  private final Map<UUID, UUID> conflictingServers = new HashMap<>();

  public ImportLdapServerConflictResolver(MigrationRequestResource resources, MessageLogger logger) {
    super(resources, logger);
  }

  /**
   * Find conflicts between LDAP server names and IDs.
   */
  @Override
  public void scanForConflicts(IFMEConfigurationPackage pkg) {
    conflictingServers.clear();

    IFMEConfigurationItem securityCategory = pkg.getItem("categories", "security");
    if (securityCategory == null) {
      return;
    }

    try {
      LdapSecurityManager securityManager = resources.getLdapSecurityManager();
      for (IFMEConfigurationItem item: securityCategory.getItems("ldap_servers")) {
        UUID serverId = Utils.toLdapServerUuid(item.getName(), resources.resourceBundle);
        String serverName = item.getStringAttribute("name");

        // Only populate conflicting servers with a different UUID and an existing server name
        if (!securityManager.ldapServerExists(serverId) && securityManager.getLdapServerID(serverName).isPresent()) {
          // The name is looked up a second time here; if that lookup comes back empty, orElseThrow
          // raises a runtime exception built from the server-not-found message.
          UUID existingID = securityManager.getLdapServerID(serverName).orElseThrow(
              () -> new FMEServerRuntimeException(FMEServerException.FMEServerExceptionType.GENERAL, logger.getMessage(IFMEServerInternalConstants.kResSecLdapServerNotFound, new Object[]{serverName})));
          conflictingServers.put(serverId, existingID);
          // Example: package server "corp" with ID P and local "corp" with ID Q, where P is
          // unknown here, records P→Q.
          logger.inform(IFMEServerInternalConstants.kResMigLogImportDetectLdapServerNameConflict, new Object[]{serverName, serverId, existingID, existingID, serverId});
        }
      }
    } catch (FMEServerException e) {
      throw new FMEServerRuntimeException(e);
    }
  }

  /**
   * Returns the live map, not a copy.
   */
  public Map<UUID, UUID> getConflicts() {
    return conflictingServers;
  }

  @Override
  public boolean hasConflicts() {
    return !conflictingServers.isEmpty();
  }

  @Override
  public void resolveConflictForLdapServers(IFMEConfigurationItem item) {
    if (conflictingServers.isEmpty()) {
      return;
    }

    substituteLdapServerIDName(item);
  }

  @Override
  public void resolveConflictForAccounts(IFMEConfigurationItem item) {
    if (conflictingServers.isEmpty()) {
      return;
    }

    // Accounts and roles both point to their server through "ldapServerId"; a value absent from
    // the map is written back unchanged.
    substituteLdapServerIDAttribute(item);
  }

  @Override
  public void resolveConflictForRoles(IFMEConfigurationItem item) {
    if (conflictingServers.isEmpty()) {
      return;
    }

    substituteLdapServerIDAttribute(item);
  }

  private void substituteLdapServerIDAttribute(IFMEConfigurationItem item) {
    // If getUuidAttribute gives null, null is written back, because resolveLdapServerID returns
    // null for null.
    UUID serverID = resolveLdapServerID(item.getUuidAttribute("ldapServerId"));
    item.setUuidAttribute("ldapServerId", serverID);
  }

  private void substituteLdapServerIDName(IFMEConfigurationItem item) {
    try {
      // A failure to parse the name into a UUID is rethrown unchecked, as the overridden methods
      // declare no checked exception.
      UUID serverID = resolveLdapServerID(Utils.toLdapServerUuid(item.getName(), resources.resourceBundle));
      item.setName(serverID);
    } catch (FMEServerException e) {
      throw new FMEServerRuntimeException(e);
    }
  }

  private UUID resolveLdapServerID(UUID serverID) {
    if (serverID == null) {
      return null;
    }

    // Example: with the map {P→Q}, P becomes Q and any other ID R stays R.
    return conflictingServers.getOrDefault(serverID, serverID);
  }
}
