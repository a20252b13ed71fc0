/*
 * Sets the reqAuth flag to false on each item selected under the server app category, for schema
 * 2.36 to 2.37; nothing else in the package changes.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

public class UpgraderV2_37 extends BaseUpgrader
{
    @Override
    public String getBaseVersion()
    {
        return "2.36";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.37";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
    {
        for (IFMEConfigurationItem serverAppItem : pkg.selectItems("/categories/server_app/server_apps"))
        {
            // Written unconditionally, so any reqAuth value already present is replaced with
            // false; an empty selection leaves the package as is.
            serverAppItem.setBooleanAttribute("reqAuth", false);
        }
    }
}
