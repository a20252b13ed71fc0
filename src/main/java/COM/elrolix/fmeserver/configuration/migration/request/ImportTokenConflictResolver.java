/*
 * Finds imported user tokens whose owner already has a server token of the same name under another
 * ID, and renames those imported items to reuse the server's ID. scanForConflicts fills the ID map
 * from the package's security category, and resolveConflictForTokens then reads that map for each
 * token item, so the scan must come first. Checked FMEServerException failures surface as
 * FMEServerRuntimeException.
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

import org.apache.commons.lang3.StringUtils;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class ImportTokenConflictResolver extends BaseImportConflictResolver {
    /**
     * Maps an incoming token ID to the ID of the server token that has the same owner and name.
     */
    private final Map<UUID, UUID> conflictingTokens = new HashMap<>();
    
    public ImportTokenConflictResolver(MigrationRequestResource resources, MessageLogger logger) {
        super(resources, logger);
    }
    
    @Override
    public void scanForConflicts(IFMEConfigurationPackage pkg) {
        // Cleared so that a repeated scan reflects only the package now being scanned.
        conflictingTokens.clear();
        IFMEConfigurationItem securityCategory = pkg.getItem(
            "categories",
            "security");
        if (securityCategory == null) {
            return;
        }
        try {
            ISecurityManager securityManager = resources.getSecurityManager();
            for (IFMEConfigurationItem item
                 : securityCategory.getItems("user_tokens")) {
                UUID tokenID = Utils.toUserTokenUuid(
                    item.getName(), resources.resourceBundle);
                String tokenName = item.getStringAttribute("name");
                String userName = lookupUserName(
                    securityCategory, securityManager,
                    item.getUuidAttribute("userid"));
                
                // A token is skipped when its owner has no name, when its incoming ID already
                // exists on the server, or when the owner has no token of that name. Only a new ID
                // whose owner-and-name pair is already taken counts as a conflict.
                if (StringUtils.isEmpty(userName)
                    || (     securityManager.userTokenExists(tokenID)
                        || !securityManager.userTokenExists(userName, tokenName))) {
                    continue;
                }
                UUID existingID =
                    securityManager.getUserToken(userName, tokenName).getID();
                // Example: incoming ID A is named "deploy" and owned by alice, and the server has
                // no A but alice owns "deploy" as B, so the entry A to B is recorded.
                conflictingTokens.put(tokenID, existingID);
                logger.inform(IFMEServerInternalConstants.kResMigLogImportDetectTokenNameConflict, new Object[] {
                    tokenName, userName,
                    tokenID, existingID,
                    existingID, tokenID });
            }
        } catch (FMEServerException e) {
            throw new FMEServerRuntimeException(e);
        }
    }
    
    @Override
    public boolean hasConflicts() {
        return !conflictingTokens.isEmpty();
    }
    
    /**
     * Returns the live map itself, not a copy.
     */
    public Map<UUID, UUID> getConflicts() {
        return conflictingTokens;
    }
    
    @Override
    public void resolveConflictForTokens(IFMEConfigurationItem item) {
        if (conflictingTokens.isEmpty()) {
            return;
        }
        substituteTokenIDName(item);
    }
    
    private void substituteTokenIDName(IFMEConfigurationItem item) {
        try {
            UUID tokenID = resolveTokenID(
                Utils.toUserTokenUuid(item.getName(), resources.resourceBundle));
            item.setName(tokenID);
        } catch (FMEServerException e) {
            throw new FMEServerRuntimeException(e);
        }
    }
    
    private UUID resolveTokenID(UUID tokenID) {
        if (tokenID == null) {
            return null;
        }
        // IDs with no entry stay as they are, so in the example A becomes B while other tokens
        // keep their IDs.
        return conflictingTokens.getOrDefault(tokenID, tokenID);
    }
    
    private String lookupUserName(IFMEConfigurationItem securityCategory,
                                  ISecurityManager securityManager, UUID userID)
        throws FMEServerException {
        // Users in the package are checked before server accounts, so an owner imported alongside
        // the token is still found. The empty string returned below makes the scan skip the token.
        IFMEConfigurationItem userItem = securityCategory.getItem(
            "users", userID.toString());
        if (userItem != null) {
            return userItem.getStringAttribute("username");
        }
        if (securityManager.userAccountExists(userID)) {
            return securityManager.getUserAccount(userID).getUserName();
        } else {
            return "";
        }
    }
}
