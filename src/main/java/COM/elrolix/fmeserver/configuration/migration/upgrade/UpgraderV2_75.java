/*
 * Moves a package from 2.74 to 2.75 by re-encrypting LDAP server secrets in place. Each server's
 * password attribute is decoded with FMEEncryption.decryptPassword, encrypted again with
 * aesEncrypt from the keys the injected EncryptionKeyManager supplies, and written back to the
 * same attribute. A property named SsoPassword, when a server has one, goes through the same
 * decrypt and re-encrypt steps. One lazy key handle is taken before the loop and read through
 * get() at each encryption.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.fmeserver.encryption.EncryptionKeyManager;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.security.FMEEncryption;
import COM.elrolix.utility.MessageLogger;

import java.util.List;
import java.util.Optional;

public class UpgraderV2_75 extends BaseUpgrader
{
	/**
	 * Supplied by the package-private constructor. It is the only source of the AES keys used in
	 * upgrade.
	 */
	private final EncryptionKeyManager encryptionKeyManager_ ;

	/**
	 * Create a new instance of UpgraderV2_75.
	 *
	 * @param encryptionKeyManager the encryption key manager
	 */
	UpgraderV2_75(EncryptionKeyManager encryptionKeyManager)
	{
		encryptionKeyManager_ = encryptionKeyManager;
	}

	@Override
	public String getBaseVersion()
	{
		return "2.74";
	}

	@Override
	public String getUpgradedVersion()
	{
		return "2.75";
	}

	@Override
	public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
	{
		// The handle is requested once per upgrade call and shared by every server and SSO
		// password below.
		EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys = encryptionKeyManager_.lazyLoadEncryptionKeys();

		List<IFMEConfigurationItem> ldapServers = pkg.selectItems("/categories/security/ldap_servers/*");
		for (IFMEConfigurationItem ldapServer : ldapServers)
		{
			// The stored value must be in the form decryptPassword reads, because its plain text
			// is the input to AES.
			String password = ldapServer.getStringAttribute("password");
			String decrypted = FMEEncryption.decryptPassword(password);

			String aesEncrypted = encryptionKeys.get().aesEncrypt(decrypted);

			ldapServer.setStringAttribute("password", aesEncrypted);


			// ssoPassword is stored as a property if set; re-encrypt it the same way
			Optional<IFMEConfigurationItem> ssoPasswordItemOpt = ldapServer.getItems("ldap_server_properties").stream()
					.filter(property -> property.getStringAttribute("propertyName").equals("SsoPassword"))
					.findFirst();

			// Servers without an SsoPassword property go straight to the next server. If several
			// properties share that name, only the first one found is re-encrypted.
			if (!ssoPasswordItemOpt.isPresent())
			{
				continue;
			}

			IFMEConfigurationItem ssoPassword = ssoPasswordItemOpt.get();
			// For this property the secret is held in propertyValue rather than in a password
			// attribute.
			password = ssoPassword.getStringAttribute("propertyValue");
			decrypted = FMEEncryption.decryptPassword(password);

			aesEncrypted = encryptionKeys.get().aesEncrypt(decrypted);
			ssoPassword.setStringAttribute("propertyValue", aesEncrypted);
		}
	}
}
