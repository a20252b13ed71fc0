/*
 * Moves a migration package from 2.34 to 2.35 by rewriting the secret access key of each AWS_S3
 * shared resource from its RSA form to an AES form. Keys come from the injected
 * EncryptionKeyManager as a lazy handle. Each matching PROPERTY node is updated in place, so the
 * package itself carries the result.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.fmeserver.encryption.EncryptionKeyManager;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.security.FMEEncryption;
import COM.elrolix.utility.FMEParsableTextUtil;
import COM.elrolix.utility.MessageLogger;

/**
 * The {@code UpgraderV2_35} class re-encrypts the secret access keys of AWS S3 shared
 * resources with AES.
 */
public class UpgraderV2_35 extends BaseUpgrader {
    /**
     * Supplies the key handle used by upgrade. It is set once by the package-private constructor.
     */
    private final EncryptionKeyManager encryptionKeyManager_;

    /**
     * Constructor
     *
     * @param encryptionKeyManager provides the AES encryption keys
     */
    UpgraderV2_35(EncryptionKeyManager encryptionKeyManager) {
        encryptionKeyManager_ = encryptionKeyManager;
    }

    @Override
    public String getBaseVersion() {
        return "2.34";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.35";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger,
                        MigrationRequestResource resources) throws FMEServerException {
        // The handle is created up front, but get() is called only when a SECRET_ACCESS_KEY
        // property is found, so packages with no S3 keys never ask it for keys.
        EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys = encryptionKeyManager_.lazyLoadEncryptionKeys();

        for (IFMEConfigurationItem resource : pkg.selectItems("categories/shared_resource/shared_resources/*")) {
            if (resource.getStringAttribute("type").equals("AWS_S3")) {
                for (IFMEConfigurationItem property : resource.selectItems("PROPERTY_ACCESSOR/*/PROPERTY")) {
                    // There is no break after a match, so every SECRET_ACCESS_KEY property under
                    // the resource is rewritten.
                    if (property.getStringAttribute("name").equals("SECRET_ACCESS_KEY")) {

                        // Decrypt the RSA-encrypted value and re-encrypt it with AES.
                        String rsaEncrypted = FMEParsableTextUtil.FMEParsableTextDecode(property.getStringAttribute("value"));
                        String decrypted = FMEEncryption.decryptPassword(rsaEncrypted);
                        String aesEncrypted = encryptionKeys.get().aesEncrypt(decrypted);

                        property.setStringAttribute("value", aesEncrypted);
                    }
                }
            }
        }
    }
}
