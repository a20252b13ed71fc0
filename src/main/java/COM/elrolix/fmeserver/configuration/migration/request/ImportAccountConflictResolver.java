/*
 * Detects user accounts in an import package whose ID is unknown on this server but whose user
 * name already belongs to a local account, and maps the package ID to the local account's ID. The
 * resolve methods then rewrite every user-ID reference on each kind of item through that map,
 * either in an attribute or in the item's own name. scanForConflicts must run before any resolve
 * call. While the map is empty, each resolve method returns at once, and IDs missing from the map
 * are written back unchanged. The map is cleared on each scan, so it always reflects the last
 * package scanned.
 */
package COM.elrolix.fmeserver.configuration.migration.request;

import COM.elrolix.fmeserver.ISecurityManager;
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
 * Import conflict resolver for user accounts and anything connected to accounts.
 */
@SuppressWarnings("java:S1192")
public class ImportAccountConflictResolver extends BaseImportConflictResolver {
  /**
   * Maps an account UUID taken from the package to the UUID of the existing account with the same
   * user name.
   */
  private final Map<UUID, UUID> conflictingAccounts = new HashMap<>();

  public ImportAccountConflictResolver(MigrationRequestResource resources, MessageLogger logger) {
    super(resources, logger);
  }

  /**
   * Find user accounts in the package whose ID is unknown here but whose user name matches an existing
   * account, and map their ID to the existing account's ID.
   */
  @Override
  public void scanForConflicts(IFMEConfigurationPackage pkg) {
    // Clearing first stops entries from an earlier package leaking into this one; with no security
    // category the map stays empty and every resolve call does nothing.
    conflictingAccounts.clear();

    IFMEConfigurationItem securityCategory = pkg.getItem("categories", "security");
    if (securityCategory == null) {
      return;
    }

    try {
      ISecurityManager securityManager = resources.getSecurityManager();
      for (IFMEConfigurationItem item: securityCategory.getItems("users")) {
        // Account items are named by their UUID, which is parsed here; a parse failure surfaces as
        // FMEServerException and is rethrown unchecked below.
        UUID userID = Utils.toUserAccountUuid(item.getName(), resources.resourceBundle);
        String userName = item.getStringAttribute("username");

        // Only populate conflicting accounts with a different UUID and the same user name
        if (!securityManager.userAccountExists(userID) && securityManager.userAccountExists(userName)) {
          // Example: the package holds user "alice" with ID A, and the local "alice" has ID B; A
          // is unknown here, so A→B is recorded. If A already exists locally, no entry is made,
          // whatever the name.
          UUID existingID = securityManager.getUserAccount(userName).getId();
          conflictingAccounts.put(userID, existingID);
          logger.inform(IFMEServerInternalConstants.kResMigLogImportDetectAccountNameConflict, new Object[]{userName, userID, existingID, existingID, userID});
        }
      }
    } catch (FMEServerException e) {
      throw new FMEServerRuntimeException(e);
    }
  }

  @Override
  public boolean hasConflicts() {
    return !conflictingAccounts.isEmpty();
  }

  /**
   * Returns the live map rather than a copy, so any change a caller makes affects later
   * substitutions.
   */
  public Map<UUID, UUID> getConflicts() {
    return conflictingAccounts;
  }

  @Override
  public void resolveConflictForAccounts(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }

    // An account item is identified by its name, so the name itself is replaced rather than an
    // attribute.
    substituteAccountIDName(item);
  }

  @Override
  public void resolveConflictForTokens(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }

    // Tokens refer to their account through "userid".
    substituteAccountIDAttribute(item, "userid");
  }

  @Override
  public void resolveConflictForSecurityAppResources(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }

    substituteAccountIDAttribute(item, "ownerid");
  }

  /**
   * Substitute user account IDs for services.
   *
   * @param item the service configuration item
   */
  @Override
  public void resolveConflictForServices(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }

    substituteAccountIDAttribute(item, "ownerid");
  }

  @Override
  public void resolveConflictForRepositories(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }
    substituteAccountIDAttribute(item, "ownerid");
  }

  @Override
  public void resolveConflictForRepositoryItems(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }

    substituteAccountIDAttribute(item, "lastsaveuserid");
  }

  @Override
  public void resolveConflictForTopics(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }
    substituteAccountIDAttribute(item, "ownerid");
  }

  @Override
  public void resolveConflictForSubscriptions(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }
    substituteAccountIDAttribute(item, "ownerid");
  }

  @Override
  public void resolveConflictForPublications(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }
    substituteAccountIDAttribute(item, "ownerid");
  }

  @Override
  public void resolveConflictForSchedules(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }
    substituteAccountIDAttribute(item, "lastsaveuserid");
    // Schedules carry two account references, and each is remapped on its own.
    substituteAccountIDAttribute(item, "ownerid");
  }

  @Override
  public void resolveConflictForSharedResources(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }
    substituteAccountIDAttribute(item, "ownerid");
  }

  @Override
  public void resolveConflictForNamedConnections(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }
    substituteAccountIDAttribute(item, "ownerid");
  }

  @Override
  public void resolveConflictForFavorites(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }
    substituteAccountIDAttribute(item, "userid");
  }

  @Override
  public void resolveConflictForStreams(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }
    substituteAccountIDAttribute(item, "ownerid");
  }

  @Override
  public void resolveConflictForAutomations(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }
    substituteAccountIDAttribute(item, "ownerid");
  }

  @Override
  public void resolveConflictForServerApps(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }
    substituteAccountIDAttribute(item, "lastsaveuserid");
    substituteAccountIDAttribute(item, "ownerid");
  }

  @Override
  public void resolveConflictForServerARApps(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }
    substituteAccountIDAttribute(item, "lastsaveuserid");
    substituteAccountIDAttribute(item, "ownerid");
  }

  @Override
  public void resolveConflictForServerAppSuites(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }
    substituteAccountIDAttribute(item, "lastsaveuserid");
    substituteAccountIDAttribute(item, "ownerid");
  }

  @Override
  public void resolveConflictForServerAutomationApps(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }
    substituteAccountIDAttribute(item, "lastsaveuserid");
    substituteAccountIDAttribute(item, "ownerid");
  }

  @Override
  public void resolveConflictForProjects(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }
    substituteAccountIDAttribute(item, "userid");
    substituteAccountIDAttribute(item, "ownerid");
  }

  @Override
  public void resolveConflictForUserConfigs(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }
    substituteAccountIDName(item);
  }

  @Override
  public void resolveConflictForDataVirtualization(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }
    // Data virtualization items spell the owner attribute "ownerId", unlike the "ownerid" used by
    // the other item kinds.
    substituteAccountIDAttribute(item, "ownerId");

    // Allowed users appear both at API level and under each endpoint as child items named by
    // account ID, so both levels are renamed.
    for (IFMEConfigurationItem userItem: item.getItems("allowedUsers")) {
      substituteAccountIDName(userItem);
    }
    for (IFMEConfigurationItem endpointItem: item.getItems("endpoints")) {
      for (IFMEConfigurationItem userItem: endpointItem.getItems("allowedUsers")) {
        substituteAccountIDName(userItem);
      }
    }
  }

  @Override
  public void resolveConflictForDeploymentParameters(IFMEConfigurationItem item) {
    if (conflictingAccounts.isEmpty()) {
      return;
    }
    substituteAccountIDAttribute(item, "ownerId");
  }

  /**
   * Convenience function to perform the substitution using an attribute for the user ID.
   */
  private void substituteAccountIDAttribute(IFMEConfigurationItem item, String attribute) {
    // If getUuidAttribute gives null, resolveAccountID passes the null through and null is written
    // back.
    UUID accountID = resolveAccountID(item.getUuidAttribute(attribute));
    item.setUuidAttribute(attribute, accountID);
  }

  /**
   * Convenience function to perform the substitution using the item name attribute for the user ID.
   */
  private void substituteAccountIDName(IFMEConfigurationItem item) {
    try {
      // The name is parsed into a UUID first; an FMEServerException from parsing becomes
      // FMEServerRuntimeException, because the overridden methods declare no checked exception.
      UUID accountID = resolveAccountID(Utils.toUserAccountUuid(item.getName(), resources.resourceBundle));
      item.setName(accountID);
    } catch (FMEServerException e) {
      throw new FMEServerRuntimeException(e);
    }
  }

  private UUID resolveAccountID(UUID accountID) {
    if (accountID == null) {
      return null;
    }
    // Example: with the map {A→B}, A becomes B and any other ID C stays C, so items with no
    // conflicting reference keep their values.
    return conflictingAccounts.getOrDefault(accountID, accountID);
  }
}
