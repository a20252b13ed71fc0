/*
 * Re-keys each role item in the security roles category from its role name to a UUID, and keeps
 * the name in the name attribute.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

import java.util.UUID;

/**
 * Transitions role names to role IDs.
 */
public class UpgraderV2_49 extends BaseUpgrader
{
    @Override
    public String getBaseVersion()
    {
        return "2.48";
    }

    @Override
    public String getUpgradedVersion()
    {
        return "2.49";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources)
            throws FMEServerException
    {
        for (IFMEConfigurationItem roleItem : pkg.selectItems("/categories/security/roles/*"))
        {
            String roleName = roleItem.getName();
            // Uses the role ID that the target security manager already has for this name. A name
            // it does not know gets a new random UUID, and later steps that build a name-to-ID map
            // from these items read whatever ID was chosen here.
            UUID roleID = resources.getSecurityManager().getUserRoleID(roleName).orElseGet(UUID::randomUUID);
            roleItem.setName(roleID);
            roleItem.setStringAttribute("name", roleName); // the name attribute stays as the role name. Setting here for clarity.
        }
    }
}
