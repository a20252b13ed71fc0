/*
 * Wraps raw transmission key bytes in a short-lived FMEEncryptionKey named "tx" and hands it to
 * FMEEncryptionUtils, either for AES encryption and decryption of data or for RSA decryption of a
 * data encryption key.
 */
package COM.elrolix.fmeserver.encryption;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;

/**
 * FMETransmissionEncryptionUtils encrypts and decrypts data with a transmission AES key
 * (encryption prefix version 3) and decrypts RSA-encrypted data encryption keys
 * (encryption prefix version 4).
 *
 */
public class FMETransmissionEncryptionUtils implements IFMEEncryptionConstants {

    private static final String KEY_NAME = "tx";

    public static String aesEncryptData(String data, byte[] aesKey) throws FMEServerException
    {
        // The key's prefix is the V3 user prefix, then the name and a colon ("fme_enc3:tx:"). The
        // same key is passed as both the active key and the only candidate.
        FMEEncryptionKey transmissionAESKey = new FMEEncryptionKey(KEY_NAME, IFMEEncryptionConstants.kUserEncryptionPrefixV3 + KEY_NAME + ":", aesKey, true, true);
        return FMEEncryptionUtils.AESencryptData(data, transmissionAESKey, List.of(transmissionAESKey));
    }

    public static String aesDecryptData(String encryptedData, byte[] aesKey) throws FMEServerException
    {
        FMEEncryptionKey transmissionAESKey = new FMEEncryptionKey(KEY_NAME, IFMEEncryptionConstants.kUserEncryptionPrefixV3 + KEY_NAME + ":", aesKey, true, true);
        return FMEEncryptionUtils.AESdecryptData(encryptedData, List.of(transmissionAESKey));
    }

    public static byte[] rsaDecryptDEK(String encryptedData, byte[] privateKey) throws FMEServerException
    {
        // Unlike the AES paths, the prefix here is the bare V4 prefix with no key name appended.
        // The key is flagged for decryption only.
        FMEEncryptionKey transmissionKey = new FMEEncryptionKey(KEY_NAME, IFMEEncryptionConstants.kUserEncryptionPrefixV4, privateKey, false, true);
        return FMEEncryptionUtils.RSAdecrypt(encryptedData, transmissionKey);
    }
}
