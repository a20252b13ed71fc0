package COM.elrolix.fmeserver.encryption;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * The RSAECBEncryption class provides functionality for RSA encryption and decryption
 * using the ECB mode with OAEP padding and SHA-256. This class supports encrypting
 * byte data with a public key and decrypting encrypted data with a private key.
 *
 */
public class RSAECBEncryption {

    // Constants for RSA configurations
    private static final String ALGORITHM_NAME = "RSA";
    private static final String TRANSFORMATION_NAME = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    /**
     * This must equal kUserEncryptionPrefixV4. decrypt strips it by length using this constant.
     */
    private static final String ENCRYPTION_PREFIX = "fme_enc4:"; // V4: RSA with one of the keys in the transmission file.

    /**
     * Encrypts the provided data using the given RSA public key with ECB mode and OAEP padding.
     *
     * @param data the data to encrypt as a byte array
     * @param keyName the key name
     * @param publicKey the RSA public key used for encryption
     * @return the encrypted data as a Base64-encoded string with the encryption prefix
     * @throws Exception if an encryption error occurs
     */
    public static String encrypt(byte[] data, String keyName, byte[] publicKey) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_NAME);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION_NAME);

        // The public key bytes must be X.509-encoded, as RSA public keys return from getEncoded.
        cipher.init(Cipher.ENCRYPT_MODE, keyFactory.generatePublic(new X509EncodedKeySpec(publicKey)));

        // OAEP with SHA-256 limits the input size. A 2048-bit key accepts at most 256 - 2*32 - 2 =
        // 190 bytes, which easily fits a 32-byte AES key.
        byte[] encryptedData = cipher.doFinal(data);
        // The output has the form "fme_enc4:" + key name + ":" + Base64 ciphertext.
        return ENCRYPTION_PREFIX + keyName + ":" + Base64.getEncoder().encodeToString(encryptedData);
    }

    /**
     * Decrypts the provided encrypted data using the given RSA private key with ECB mode and OAEP padding.
     *
     * @param encryptedData the encrypted data string prefixed with the encryption prefix
     * @param keyName the key name
     * @param privateKey the RSA private key used for decryption
     * @return the decrypted data as a byte array
     * @throws Exception if a decryption error occurs
     */
    public static byte[] decrypt(String encryptedData, String keyName, byte[] privateKey) throws Exception {
        byte[] decodedData = base64DecodeData(encryptedData, keyName);

        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_NAME);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION_NAME);

        // The private key bytes must be PKCS#8-encoded, as RSA private keys return from
        // getEncoded.
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey)));

        return cipher.doFinal(decodedData);
    }

    /**
     * Decodes encrypted data from a Base64 string, removing the encryption prefix.
     *
     * @param data the encrypted data string prefixed with the encryption prefix
     * @param keyName the key name
     * @return the Base64-decoded byte array
     */
    private static byte[] base64DecodeData(String data, String keyName) {
        String cipherTextPrefix = ENCRYPTION_PREFIX + keyName + ":";
        // The input must begin with exactly this prefix and key name. These characters are skipped
        // by count, not compared.
        String base64CipherText = data.substring(cipherTextPrefix.length());
        return Base64.getDecoder().decode(base64CipherText);
    }
}
