/*
 * Sets the userpasswordmodifieddate attribute of every user in the package to the moment of
 * migration, for schema 2.35 to 2.36; no other attribute changes.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.ds.FormattedDate;

import java.util.Date;

public class UpgraderV2_36 extends BaseUpgrader
{
    @Override
    public String getBaseVersion()
    {
        return "2.35";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.36";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
    {
        // Formatted once before the loop, so every user receives the identical timestamp string
        // instead of values that differ by the time each iteration takes.
        String currentDateString = FormattedDate.formatDate(new Date());

        for (IFMEConfigurationItem userItem : pkg.selectItems("/categories/security/users/*")) {
            // Any value already present on the user is overwritten.
            userItem.setStringAttribute("userpasswordmodifieddate", currentDateString);
        }
    }
}
