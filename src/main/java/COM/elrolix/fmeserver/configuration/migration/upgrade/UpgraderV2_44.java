/*
 * Re-keys each user item in the security users category from its user name to a UUID, and keeps
 * the old name in a username attribute.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.UUID;

public class UpgraderV2_44 extends BaseUpgrader {
    @Override
    public String getBaseVersion() { return "2.43"; }

    @Override
    public String getUpgradedVersion() { return "2.44"; }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {

        for (IFMEConfigurationItem userItem : pkg.selectItems("/categories/security/users/*")) {
            String userName = userItem.getName();
            // Reuses the ID that the security manager already holds for an account with this name.
            // A name it does not know gets a fresh random UUID, so that user's ID differs on each
            // run.
            UUID userID = resources.getSecurityManager().getUserAccountID(userName).orElseGet(UUID::randomUUID);
            userItem.setName(userID);
            userItem.setStringAttribute("username", userName);
        }
    }
}
