package COM.elrolix.fmeserver.encryption;

/**
 * IFMEEncryptionConstants defines core constants and configuration parameters
 * for the encryption infrastructure used across the application.
 *
 * <p>This interface centralizes:
 * <ul>
 *   <li>Key store configuration</li>
 *   <li>Key path and file naming conventions</li>
 *   <li>Encryption key prefixes</li>
 *   <li>Encryption version identifiers</li>
 * </ul>
 *
 * @see COM.elrolix.fmeserver.encryption.FMETransmissionKeyAccessorFile
 */
public interface IFMEEncryptionConstants {
  /**
   * Writing and reading both use this format. A key file can only be opened as the format it was
   * stored in.
   */
  public static final String kKeyStoreFormat = "JCEKS";
  public static final String kServerConfigKeyPath = "KEY_PATH";
  public static final String kServerConfigKeyFileName = "fme_flow_key" + ".jceks";
  public static final String kTransmissionServerConfigKeyFileName = "fme_flow_transmission" + ".jceks";
  public static final String kKeyFilePassword = "";
  /**
   * Each prefix ends in a colon so that a key name or payload can follow directly.
   */
  public static final String kTransmissionRSAKeyPrefixV1 = "fme_rek1:";
  public static final String kTransmissionAESDEKKeyPrefixV1 = "fme_dek1:";
  public static final String kOldEncryptionPrefix = "fme_encrypt:";
  public static final String kSystemKeyEncryptionPrefix = "fme_enc:";
  public static final String kUserEncryptionPrefixV1 = "fme_enc1:";
  public static final String kUserEncryptionPrefixV2 = "fme_enc2:";
  public static final String kUserEncryptionPrefixV3 = "fme_enc3:";
  /**
   * This must stay equal to the prefix that RSAECBEncryption writes and strips.
   */
  public static final String kUserEncryptionPrefixV4 = "fme_enc4:";
}
