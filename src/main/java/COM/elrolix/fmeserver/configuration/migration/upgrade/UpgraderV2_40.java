/*
 * Sets the ldapUserId attribute of every user selected under security/users to an empty string,
 * for schema 2.39 to 2.40; no other attribute changes.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

public class UpgraderV2_40 extends BaseUpgrader
{
    @Override
    public String getBaseVersion()
    {
        return "2.39";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.40";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
    {
        for (IFMEConfigurationItem item : pkg.selectItems("/categories/security/users/*"))
        {
            // Applied to each user regardless of any value already present, which is overwritten;
            // an empty user list leaves the package unchanged.
            item.setStringAttribute("ldapUserId", "");
        }
    }
}
