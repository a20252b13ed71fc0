/*
 * Holds one set of keys with a checksum and passes the AES calls to FMEEncryptionUtils with those
 * keys; the list is kept as passed in, not copied.
 */
package COM.elrolix.fmeserver.encryption;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;

/**
 * A snapshot of the encryption keys and the checksum of the key file they came from.
 */
public class FMEEncryptionKeys {
  private final FMEEncryptionKey keyUsedForEncryption_;
  private final List<FMEEncryptionKey> allKeys_;
  private final String checksum_;

  public FMEEncryptionKeys(FMEEncryptionKey keyUsedForEncryption, List<FMEEncryptionKey> allKeys, String checksum) {
    keyUsedForEncryption_ = keyUsedForEncryption;
    allKeys_ = allKeys;
    checksum_ = checksum;
  }

  public FMEEncryptionKey getKeyUsedForEncryption() {
    return keyUsedForEncryption_;
  }

  public List<FMEEncryptionKey> getAllKeys() {
    return allKeys_;
  }

  public String getChecksum() {
    return checksum_;
  }

  /**
   * A value already under keyUsedForEncryption_ comes back unchanged, one under another listed key
   * is re-encrypted, and a null key throws.
   */
  public String aesEncrypt(String data) throws FMEServerException {
    return FMEEncryptionUtils.AESencryptData(data, keyUsedForEncryption_, allKeys_);
  }

  /**
   * A value that is not AES-encrypted comes back unchanged.
   */
  public String aesDecrypt(String data) throws FMEServerException {
    return FMEEncryptionUtils.AESdecryptData(data, allKeys_);
  }
}
