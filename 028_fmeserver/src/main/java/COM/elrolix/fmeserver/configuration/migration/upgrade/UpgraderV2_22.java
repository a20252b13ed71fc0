/*
 * Upgrades a configuration package from 2.21 to 2.22 by re-encoding every user's stored password
 * value with a new per-user salt. For each user item, upgrade replaces userpassword with the V2
 * encoding of the old value and records the salt and a version number on the same item.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.security.FMEUserPasswordEncryption;
import COM.elrolix.utility.MessageLogger;

import org.apache.commons.codec.binary.Base64;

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
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger) throws FMEServerException {

		for (IFMEConfigurationItem item : pkg.selectItems("/categories/security/users/*")) {
			String oldHash = item.getStringAttribute("userpassword");
			// A fresh salt is drawn for each user, and the same bytes feed both the encoding and
			// the Base64 uid attribute, so the two stay paired.
			byte[] uid = FMEUserPasswordEncryption.generateSalt();
			String newHash = FMEUserPasswordEncryption.encodePasswordV2(oldHash, uid);

			item.setStringAttribute("userpassword", newHash);
			item.setStringAttribute("uid", Base64.encodeBase64String(uid));
			item.setIntAttribute("version", 1);
		}
	}

}
