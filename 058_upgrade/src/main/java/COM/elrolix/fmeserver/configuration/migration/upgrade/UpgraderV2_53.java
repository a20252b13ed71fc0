/*
 * Connects token roles in a package to their tokens when moving from schema 2.52 to 2.53. Each
 * token's role name is rebuilt as "token:" plus the owner's username, a dot, and the token name.
 * Each role whose name starts with "token:" is then matched against those rebuilt names. A matched
 * role gets a user_role_registrations child under its token, and an unmatched role is removed from
 * the security category. Owners' usernames are resolved from a per-run cache, then the package's
 * users, then the security manager.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.ISecurityManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.FMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public class UpgraderV2_53 extends BaseUpgrader {
  private ISecurityManager securityManager_;
  /**
   * Maps a user ID to its username for the current upgrade call. It is recreated at the start of
   * each call, so lookups are never reused across packages.
   */
  private Map<UUID, String> userIDToNames_;

  @Override
  public String getBaseVersion() {
    return "2.52";
  }

  @Override
  public String getUpgradedVersion() {
    return "2.53";
  }

  @Override
  public void upgrade(IFMEConfigurationPackage pkg,
                      String extractPath,
                      MessageLogger logger,
                      MigrationRequestResource resources) throws FMEServerException {
    securityManager_ = resources.getSecurityManager();
    userIDToNames_ = new HashMap<>();
    IFMEConfigurationItem securityItem = pkg.getItemFromURI("/categories/security");
    if (securityItem == null) {
      return;
    }
    List<IFMEConfigurationItem> tokenRoleItems = getTokenRoleItems(securityItem);
    if (tokenRoleItems.isEmpty()) {
      return;
    }
    Map<String, IFMEConfigurationItem> tokenRoleNameToToken = new HashMap<>();
    List<IFMEConfigurationItem> tokenItems = securityItem.getItems("user_tokens");
    for (IFMEConfigurationItem tokenItem : tokenItems) {
      String tokenName = tokenItem.getStringAttribute("name");
      // For example, a user "alice" owning the token "deploy" gives the name "token:alice.deploy".
      UUID userID = tokenItem.getUuidAttribute("userid");
      Optional<String> username = getUsername(securityItem, userID);
      // A token whose owner cannot be resolved is not indexed, so any role naming it is removed
      // below. If two tokens produce the same name, the later one replaces the earlier.
      if (username.isPresent()) {
        String tokenRoleName = "token:" + username.get() + "." + tokenName;
        tokenRoleNameToToken.put(tokenRoleName, tokenItem);
      }
    }
    // tokenRoleItems is a separate collected list, so removing a role from securityItem here does
    // not disturb this loop.
    for (IFMEConfigurationItem tokenRoleItem : tokenRoleItems) {
      String tokenRoleName = tokenRoleItem.getStringAttribute("name");
      IFMEConfigurationItem tokenItem = tokenRoleNameToToken.get(tokenRoleName);
      if (tokenItem != null) {
        // The registration item is named after the role item's own name, not after its "name"
        // attribute.
        IFMEConfigurationItem userRoleRegItem = new FMEConfigurationItem("user_role_registrations", tokenRoleItem.getName());
        tokenItem.addItem(userRoleRegItem);
      } else {
        // This is a corrupted state in the system, there's a token role without a token. Remove it.
        securityItem.removeItem(tokenRoleItem);
      }
    }
    // Let's make sure we don't hold a reference to the resources
    securityManager_ = null;
    userIDToNames_ = null;
  }

  /**
   * Selects roles by the "token:" prefix of their name attribute, in package order.
   */
  private List<IFMEConfigurationItem> getTokenRoleItems(IFMEConfigurationItem securityItem) {
    return securityItem.getItems("roles")
        .stream()
        .filter(roleItem -> roleItem.getStringAttribute("name").startsWith("token:"))
        .collect(Collectors.toList());
  }

  /**
   * Checks the cache first, then the package's users item keyed by the ID's string form, then the
   * security manager. A username found in the package or the security manager is cached for later
   * tokens of the same user. Optional.empty() means none of the three sources knows the user.
   */
  private Optional<String> getUsername(IFMEConfigurationItem securityItem, UUID userID) throws FMEServerException {
    // Check in our cache first
    String username = userIDToNames_.get(userID);
    if (username != null) {
      return Optional.of(username);
    }
    // Check in the migration package
    IFMEConfigurationItem userItem = securityItem.getItem("users", userID.toString());
    if (userItem != null) {
      username = userItem.getStringAttribute("username");
      userIDToNames_.put(userID, username);
      return Optional.of(username);
    }
    // Check in the database
    Optional<String> usernameFromDB = securityManager_.getUserAccountName(userID);
    if (usernameFromDB.isPresent()) {
      userIDToNames_.put(userID, usernameFromDB.get());
      return usernameFromDB;
    }
    // We couldn't find it, return empty
    return Optional.empty();
  }
}
