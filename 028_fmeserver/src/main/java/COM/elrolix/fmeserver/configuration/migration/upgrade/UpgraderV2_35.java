/*
 * Rewrites the stored secret access key of every AWS_S3 shared resource in a configuration package
 * moving from schema 2.34 to 2.35. Each SECRET_ACCESS_KEY property value is passed through
 * WWJDParser.wwjdDecode, decrypted with FMEEncryption.decryptPassword, re-encrypted with the AES
 * keys from the injected EncryptionKeyManager, and written back in place. Properties with other
 * names and resources of other types are left unchanged.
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
import COM.elrolix.utility.WWJDParser;

public class UpgraderV2_35 extends BaseUpgrader
{
    /**
     * Supplies the AES keys used for re-encryption; set once by the package-private constructor.
     */
    private final EncryptionKeyManager encryptionKeyManager_;

    UpgraderV2_35(EncryptionKeyManager encryptionKeyManager)
    {
        encryptionKeyManager_ = encryptionKeyManager;
    }

    @Override
    public String getBaseVersion()
    {
        return "2.34";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.35";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
    {
        // The keys are fetched through get() only when a matching property is reached, so a
        // package with no S3 secret key never calls it.
        EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys = encryptionKeyManager_.lazyLoadEncryptionKeys();

        for (IFMEConfigurationItem resource : pkg.selectItems("categories/shared_resource/shared_resources/*"))
        {
            if (resource.getStringAttribute("type").equals("AWS_S3"))
            {
                for (IFMEConfigurationItem property: resource.selectItems("PROPERTY_ACCESSOR/*/PROPERTY"))
                {
                    if (property.getStringAttribute("name").equals("SECRET_ACCESS_KEY"))
                    {
                        // the AWS secret key is RSA-encrypted, need to decode and decrypt it
                        String rsaEncrypted = WWJDParser.wwjdDecode(property.getStringAttribute("value"));
                        String decrypted = FMEEncryption.decryptPassword(rsaEncrypted);
                        String aesEncrypted = encryptionKeys.get().aesEncrypt(decrypted);

                        // Replaces the value in place; the property keeps its name and position in
                        // the package.
                        property.setStringAttribute("value", aesEncrypted);
                    }
                }
            }
        }
    }
}
