/*
 * Gives every server app item in the package a footertext attribute set to an empty string, so
 * each server app item carries that attribute after the upgrade to 2.46.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;

public class UpgraderV2_46 extends BaseUpgrader {
    @Override
    public String getBaseVersion() { return "2.45"; }

    @Override
    public String getUpgradedVersion() { return "2.46"; }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
    {
        // Runs for each server app item without checking what footertext held before.
        for (IFMEConfigurationItem item : pkg.selectItems("/categories/server_app/server_apps/*")) {
            item.setStringAttribute("footertext", "");
        }
    }
}
