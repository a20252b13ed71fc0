/*
 * Replaces plaintext user tokens in a configuration package with hashes from
 * FMEUserPasswordEncryption.sha256HashToken, for schema 2.33 to 2.34. Before hashing, each server
 * app whose token name and owner match a user token gets an AES-encrypted copy of that plaintext
 * token in its tokenvalue attribute. Both steps share one list of user token items, so their order
 * matters.
 */
package COM.elrolix.fmeserver.configuration.migration.upgrade;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationItem;
import COM.elrolix.fmeserver.configuration.migration.IFMEConfigurationPackage;
import COM.elrolix.fmeserver.configuration.migration.request.MigrationRequestResource;
import COM.elrolix.fmeserver.encryption.EncryptionKeyManager;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeys;
import COM.elrolix.fmeserver.security.FMEUserPasswordEncryption;
import COM.elrolix.utility.MessageLogger;

import java.util.List;
import java.util.Optional;

public class UpgraderV2_34 extends BaseUpgrader
{
    /**
     * Source of the AES keys for tokenvalue; set once by the package-private constructor.
     */
    private final EncryptionKeyManager encryptionKeyManager_;

    UpgraderV2_34(EncryptionKeyManager encryptionKeyManager)
    {
        encryptionKeyManager_ = encryptionKeyManager;
    }

    @Override
    public String getBaseVersion()
    {
        return "2.33";
    }

    @Override
    public String getUpgradedVersion() {
        return "2.34";
    }

    @Override
    public void upgrade(IFMEConfigurationPackage pkg, String extractPath, MessageLogger logger, MigrationRequestResource resources) throws FMEServerException
    {
        List<IFMEConfigurationItem> serverAppItems = pkg.selectItems("/categories/server_app/server_apps");
        List<IFMEConfigurationItem> userTokenItems = pkg.selectItems("/categories/security/user_tokens/*");

        addTokenValuesToServerApps(serverAppItems, userTokenItems);
        // Runs after the copy step because, once hashed, the plaintext token can no longer be read
        // from userTokenItems for the server apps.
        hashPlaintextUserTokens(userTokenItems);
    }

    private void addTokenValuesToServerApps(List<IFMEConfigurationItem> serverAppItems, List<IFMEConfigurationItem> userTokenItems) throws FMEServerException {
        // Keys are requested through get() only when a server app has a matching token.
        EncryptionKeyManager.LazyLoad<FMEEncryptionKeys> encryptionKeys = encryptionKeyManager_.lazyLoadEncryptionKeys();

        for (IFMEConfigurationItem serverAppItem : serverAppItems) {
            String appTokenName = serverAppItem.getStringAttribute("token");
            String appOwner = serverAppItem.getStringAttribute("owner");

            // An app with no matching user token gets no tokenvalue attribute.
            Optional<String> token = getUserToken(userTokenItems, appTokenName, appOwner);

            if(token.isPresent()) {
                String encryptedToken = encryptionKeys.get().aesEncrypt(token.get());
                serverAppItem.setStringAttribute("tokenvalue", encryptedToken);
            }
        }
    }

    private Optional<String> getUserToken(List<IFMEConfigurationItem> userTokenItems, String appTokenName, String appOwner) {
        for (IFMEConfigurationItem userTokenItem: userTokenItems) {
            String userTokenName = userTokenItem.getName();
            String tokenUser = userTokenItem.getStringAttribute("user");

            // A match needs both name and user; a token with the same name but another user is
            // skipped, and the first match wins.
            if (userTokenName.equals(appTokenName) && tokenUser.equals(appOwner)) {
                // ofNullable turns a matched item with no token attribute into an empty result, so
                // that app is left untouched.
                return Optional.ofNullable(userTokenItem.getStringAttribute("token"));
            }
        }

        return Optional.empty();
    }

    private void hashPlaintextUserTokens(List<IFMEConfigurationItem> userTokenItems) {
        for (IFMEConfigurationItem userTokenItem: userTokenItems) {
            // Every user token is hashed, whether or not a server app refers to it.
            String plaintextToken = userTokenItem.getStringAttribute("token");
            String tokenHash = FMEUserPasswordEncryption.sha256HashToken(plaintextToken);

            userTokenItem.setStringAttribute("token", tokenHash);
        }
    }
}
