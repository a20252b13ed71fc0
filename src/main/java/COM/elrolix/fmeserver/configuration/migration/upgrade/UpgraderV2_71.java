package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Caps password expiration at 365 days, from 2.70 to 2.71.
 */
public class UpgraderV2_71 extends BaseUpgrader {

    @Override
    public String getBaseVersion() {
        return "2.70";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.71";
    }

    /**
     * This method upgrades a fmwpkg (in it's expanded form) to 2.71, from 2.70.
     * Migrating to 2.71 means that if the days until password expiration is set to greater than
     * 365 in the package, then set it to 365.
     *
     * @param pkg The FME Package that is being migrated
     * @param extractPath The location where the package will be expanded to
     * @param logger The logger for any messages
     * @param resources The resources needed to perform migrations
     * @throws FMEServerException
     */
    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException {
        IFMEConfigurationItem passwordExpirationItem = pkg.getItemFromURI("/categories/configuration_properties/password_expiration_item/passwordExpiration");
        if(passwordExpirationItem == null) {
            // nothing to upgrade
            return;
        }

        // Values at or below the cap, including zero or negative ones, are kept as they are.
        long daysUntilPasswordExpiration = passwordExpirationItem.getLongAttribute("DAYS_UNTIL_PASSWORD_EXPIRATION");
        final long maxDaysUntilPasswordExpiration = 365;

        // For example, 400 becomes 365 and a message is logged. 365 itself is untouched.
        if(daysUntilPasswordExpiration > maxDaysUntilPasswordExpiration) {
            passwordExpirationItem.setLongAttribute("DAYS_UNTIL_PASSWORD_EXPIRATION", maxDaysUntilPasswordExpiration);

            // The message argument is passed as an int. 365 fits, so the cast loses nothing.
            logger.inform(IFMEServerInternalConstants.kResMigLogImportAdjustedPasswordExpiration, new Object[] {(int) maxDaysUntilPasswordExpiration});
        }
    }
}
