/*
 * Re-keys each user token item from its token name to a UUID, and keeps the name in the name
 * attribute.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.UUID;

/**
 * Transitions token names to token IDs.
 */
public class UpgraderV2_50 extends BaseUpgrader
{
    @Override
    public String getBaseVersion()
    {
        return "2.49";
    }

    @Override
    public String getUpgradedVersion()
    {
        return "2.50";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources)
            throws FMEServerException
    {
        for (IFMEConfigurationItem tokenItem : pkg.selectItems("/categories/security/user_tokens/*"))
        {
            String tokenName = tokenItem.getName();
            // The userid attribute was written by UpgraderV2_48, which replaced the token's user
            // name with a UUID.
            UUID userID = tokenItem.getUuidAttribute("userid");
            // Turns the user ID back into an account name, because token IDs are looked up by user
            // name and token name together. An ID unknown to the security manager yields an empty
            // name.
            String username = resources.getSecurityManager().getUserAccountName(userID).orElse("");
            UUID tokenID = resources.getSecurityManager().getUserTokenID(username, tokenName).orElse(UUID.randomUUID());
            tokenItem.setName(tokenID);
            tokenItem.setStringAttribute("name", tokenName); // the name attribute stays as the token name. Setting here for clarity.
        }
    }
}
