/*
 * Rewrites the password of every user item under the security users path. Each user gets its own
 * fresh salt, and the salted encoding of the old stored value replaces it. The salt is kept on the
 * same item as Base64 text, and the item's version is set to 1.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.security.FMEUserPasswordEncryption;
import COM.elrolix.utility.MessageLogger;

import java.util.Base64;

/**
 * Upgrades the package from version 2.21 to 2.22
 */
class UpgraderV2_22 extends BaseUpgrader {
    @Override
    public String getBaseVersion() {
        return "2.21";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.22";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage configurationPackage,
                        String temporaryDirectory,
                        MessageLogger log) throws FMEServerException {
        // Re-encode each user's stored password hash with a new salt
        for (IFMEConfigurationItem u : configurationPackage.selectItems("/categories/security/users/*")){
            String newPasswordEncoding = u.getStringAttribute("userpassword");
            // The salt is generated inside the loop, so no two users share one.
            byte[] newEncrPasswordSalt = FMEUserPasswordEncryption.generateSalt();
            // The value already stored is encoded again, not replaced by the plain password.
            String newPassword = FMEUserPasswordEncryption.encodePasswordV2(newPasswordEncoding,newEncrPasswordSalt);

            u.setStringAttribute("userpassword", newPassword);
            // The salt bytes are Base64-encoded so they fit in a string attribute.
            u.setStringAttribute("uid", Base64.getEncoder().encodeToString(newEncrPasswordSalt));
            u.setIntAttribute("version",1);
        }
    }
}
