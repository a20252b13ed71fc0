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

/**
 * If a user role exists for a user token, then the item <user_role_registrations>
 * is added to that token. If no matching token exists, then the token role is
 * deleted.
 */
public class UpgraderV2_53 extends BaseUpgrader {
    /**
     * Per-call state: both fields are reassigned at the start of upgrade, so nothing carries over
     * from an earlier package.
     */
    private ISecurityManager securityManager_;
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
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger,
            MigrationRequestResource resources) throws FMEServerException {
        securityManager_ = resources.getSecurityManager();
        // Caches user ID to username, so each resolved user is looked up only once per call.
        userIDToNames_ = new HashMap<>();
        IFMEConfigurationItem securityItem = pkg.getItemFromURI("/categories/security");
        if (securityItem == null) {
            // No security category in the package
            return;
        }

        // Token roles are named with a token: prefix.
        List<IFMEConfigurationItem> tokenRoleItems = getTokenRoleItems(securityItem);
        // With no token roles there is nothing to register or delete.
        if (tokenRoleItems.isEmpty()) {
            return;
        }

        // Map the token items by their expected token role name for easy access later on
        Map<String, IFMEConfigurationItem> tokenRoleNameToToken = new HashMap<>();
        List<IFMEConfigurationItem> tokenItems = securityItem.getItems("user_tokens");
        for (IFMEConfigurationItem tokenItem : tokenItems) {
            String tokenName = tokenItem.getStringAttribute("name");
            UUID userID = tokenItem.getUuidAttribute("userid");
            Optional<String> username = getUsername(securityItem, userID);
            if (username.isPresent()) {
                // The key must equal the role name exactly, e.g. user "user1" with token "tok"
                // gives "token:user1.tok". Tokens whose user cannot be resolved get no key, so any
                // matching role is removed below.
                String tokenRoleName = "token:" + username.get() + "." + tokenName;
                tokenRoleNameToToken.put(tokenRoleName, tokenItem);
            }
        }

        // Now that a map of tokens has been created, use it to iterate over token roles.
        for (IFMEConfigurationItem tokenRoleItem : tokenRoleItems) {
            String tokenRoleName = tokenRoleItem.getStringAttribute("name");
            IFMEConfigurationItem tokenItem = tokenRoleNameToToken.get(tokenRoleName);
            if (tokenItem != null) {
                // The registration takes the role item's name, which links the token to its role.
                IFMEConfigurationItem userRoleRegItem = new FMEConfigurationItem("user_role_registrations",
                        tokenRoleItem.getName());
                tokenItem.addItem(userRoleRegItem);
            } else {
                // Role name does not follow <username>.<token_name> format or the token no longer exists
                securityItem.removeItem(tokenRoleItem);
            }
        }

        // Released so the security manager and cache are not held after the upgrade finishes.
        securityManager_ = null;
        userIDToNames_ = null;
    }

    private List<IFMEConfigurationItem> getTokenRoleItems(IFMEConfigurationItem securityItem) {
        // Only roles whose name starts with the case-sensitive prefix "token:" are considered.
        return securityItem.getItems("roles").stream()
                .filter(roleItem -> roleItem.getStringAttribute("name").startsWith("token:"))
                .collect(Collectors.toList());
    }

    /**
     * Lookup order is the cache, then the package's users, then the current system via the
     * security manager. Misses are not cached, so an unknown user is queried again for each of
     * their tokens.
     */
    private Optional<String> getUsername(IFMEConfigurationItem securityItem, UUID userID) throws FMEServerException {
        String username = userIDToNames_.get(userID);
        if (username != null) {
            return Optional.of(username);
        }
        IFMEConfigurationItem userItem = securityItem.getItem("users", userID.toString());
        if (userItem != null) {
            username = userItem.getStringAttribute("username");
            userIDToNames_.put(userID, username);
            return Optional.of(username);
        }
        // Maybe the user already exists in the current system's database?
        Optional<String> usernameFromDB = securityManager_.getUserAccountName(userID);
        if (usernameFromDB.isPresent()) {
            userIDToNames_.put(userID, usernameFromDB.get());
            return usernameFromDB;
        }
        return Optional.empty();
    }
}
