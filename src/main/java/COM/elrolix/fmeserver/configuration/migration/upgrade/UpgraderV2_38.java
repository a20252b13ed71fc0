/*
 * Sets is_passwordchangeneeded to false on every user selected under security/users, for schema
 * 2.37 to 2.38; no other attribute is touched.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

public class UpgraderV2_38 extends BaseUpgrader
{
    @Override
    public String getBaseVersion()
    {
        return "2.37";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.38";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
    {
        for (IFMEConfigurationItem userItem : pkg.selectItems("/categories/security/users/*"))
        {
            // Applied unconditionally, so every user ends with the flag false whatever its earlier
            // value; an empty user list leaves the package unchanged.
            userItem.setBooleanAttribute("is_passwordchangeneeded", false);
        }
    }
}
