package COM.elrolix.fmeserver.api.management.encryption;

import COM.elrolix.fmeserver.api.IEncodable;

/**
 * A named encryption key and whether it is used to encrypt, to decrypt, or both.
 */
public interface IFMEEncryptionKeyInfo extends IEncodable {
    String name();

    boolean usedForEncryption();

    boolean usedForDecryption();
}
