package COM.elrolix.fmeserver.encryption;

import COM.elrolix.utility.FMEParsableTextUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * FMETransmissionEncryptionKeyFile manages reading, writing, and generating cryptographic keys for data transmission encryption.
 *
 * <p>This class provides:
 * <ul>
 *   <li>Generating RSA and AES encryption keys</li>
 *   <li>Reading keys from a JCEKS key store</li>
 *   <li>Writing keys to a JCEKS key store</li>
 *   <li>Creating new key sets that replace an existing key file</li>
 * </ul>
 *
 * <p>Notes:
 * <ul>
 *   <li>Uses Java Cryptography Extension Key Store (JCEKS)</li>
 *   <li>Encodes the key store password as parsable ASCII text</li>
 *   <li>Generates 2048-bit RSA key pairs and 256-bit AES keys</li>
 * </ul>
 *
 */
public class FMETransmissionEncryptionKeyFile implements IFMEEncryptionConstants {
    /**
     * The three fixed aliases hold only the generated key names. The key bytes are stored under
     * those names, so read must resolve these aliases before it can find any key.
     */
    private static final String kAliasRSAPublicKeyName = "fme_rpub1";
    private static final String kAliasRSAPrivateKeyName = "fme_rpriv1";
    private static final String kAliasAESDEKKeyName = "fme_adek1";

    /**
     * Every entry goes in as a secret-key entry. That includes the UTF-8 key names and the raw RSA
     * key bytes.
     */
    private static void write(KeyStore ks, KeyStore.ProtectionParameter prot, String keyName, byte[] keyValue) throws KeyStoreException {
        KeyStore.SecretKeyEntry ke = new KeyStore.SecretKeyEntry(getSecretKey(keyValue));
        ks.setEntry(keyName, ke, prot);
    }

    /**
     * Creates a new transmission encryption key file, replacing an existing file.
     * This method ensures the new key file is valid before replacing the original.
     *
     * @param existingKeyFilePath Path to the existing key file
     * @param newKeyFilePass Password for the new key file
     * @throws Exception If key generation or file replacement fails
     */
    public synchronized static void createNewKey(String existingKeyFilePath, String newKeyFilePass) throws Exception
    {
        // Step1: Create new transmission key file on a temp file.
        String newKeyFilePath = existingKeyFilePath + ".tmp";
        // Once generate has run, the temporary file is always deleted in finally. If anything
        // before the move fails, the existing key file is not replaced.
        try
        {
            generate(newKeyFilePath, newKeyFilePass);
            // Step2: Read new transmission encryption keys.
            List<FMEEncryptionKey> newKeysRead = read(newKeyFilePath, newKeyFilePass);
            // Step3: Verify if the new key file contains valid keys.
            boolean valid = false;
            // read returns one key per resolved alias. Any count other than three means a name or
            // its key entry was not found.
            if (newKeysRead.size() == 3) // RSA public,private, and AES DEK.
            {
                boolean rsaPublicFound = false;
                boolean rsaPrivateFound = false;
                boolean aesDEKFound = false;
                for (FMEEncryptionKey newKeyRead : newKeysRead)
                {
                    String prefix = newKeyRead.getPrefix();
                    if (prefix.equals(IFMEEncryptionConstants.kTransmissionRSAKeyPrefixV1))
                    {
                        // Public and private RSA keys share one prefix. They are told apart only
                        // by the encryption flag.
                        if (newKeyRead.getUsedForEncryption())
                            rsaPublicFound = true;
                        else
                            rsaPrivateFound = true;
                    }
                    else if (prefix.equals(IFMEEncryptionConstants.kTransmissionAESDEKKeyPrefixV1))
                        aesDEKFound = true;
                }
                valid = (rsaPublicFound && rsaPrivateFound && aesDEKFound);
            }
            // Throwing here skips the move, and the finally block still removes the temporary
            // file.
            if (!valid)
                throw new FMEEncryptionException("Transmission encryption key file generated was not valid.");
            // Step4: Overwrite existing key file with new key file.
            FMEEncryptionFiles.move(newKeyFilePath, existingKeyFilePath);
        }
        finally
        {
            // Step5: Remove the temporary key file.
            FMEEncryptionFiles.deleteIfExists(newKeyFilePath);
        }
    }

    /**
     * Generates a new set of transmission encryption keys and writes them to a file.
     *
     * @param file Path to the key file
     * @param pass Password for key file encryption
     * @throws Exception If key generation or file writing fails
     */
    public synchronized static void generate(String file, String pass) throws Exception
    {
        List<FMEEncryptionKey> transmissionKeys = generateTransmissionKeys();
        // This relies on generateTransmissionKeys returning public, private and AES, in that
        // order.
        write(file, pass, transmissionKeys.get(0), transmissionKeys.get(1), transmissionKeys.get(2));
    }

    private synchronized static void write(
            String file,
            String pass,
            FMEEncryptionKey rsaPublic,
            FMEEncryptionKey rsaPrivate,
            FMEEncryptionKey aesDEK) throws Exception
    {
        KeyStore ks = KeyStore.getInstance(IFMEEncryptionConstants.kKeyStoreFormat);
        // The same encoded password protects the store and every entry. read must encode it the
        // same way to open the file.
        char[] passCharArray = convertPassToAscii(pass);
        // Loading from a null stream creates an empty key store instead of reading one.
        ks.load(null, passCharArray);
        KeyStore.ProtectionParameter prot = new KeyStore.PasswordProtection(passCharArray);
        // key alias -> key id
        write(ks, prot, kAliasRSAPublicKeyName, rsaPublic.getName().getBytes(StandardCharsets.UTF_8));
        write(ks, prot, kAliasRSAPrivateKeyName, rsaPrivate.getName().getBytes(StandardCharsets.UTF_8));
        write(ks, prot, kAliasAESDEKKeyName, aesDEK.getName().getBytes(StandardCharsets.UTF_8));
        // key id -> key raw bytes
        write(ks, prot, rsaPublic.getName(), rsaPublic.getBytes());
        write(ks, prot, rsaPrivate.getName(), rsaPrivate.getBytes());
        write(ks, prot, aesDEK.getName(), aesDEK.getBytes());

        // Opening the stream truncates any file at this path. That is why createNewKey writes to a
        // temporary path first.
        try (FileOutputStream fis = new FileOutputStream(file)) {
            ks.store(fis, passCharArray);
        }
        catch (Exception ex)
        {
            // A failed store can leave a partial file, so it is deleted and no half-written key
            // file stays at this path.
            FMEEncryptionFiles.deleteIfExists(file);
            throw ex;
        }
    }

    /**
     * Reads transmission encryption keys from a key file.
     *
     * @param file Path to the key file
     * @param pass Password for the key file
     * @return List of encryption keys read from the file
     * @throws Exception If key file reading fails
     */
    public synchronized static List<FMEEncryptionKey> read(String file, String pass) throws Exception
    {
        try (FileInputStream fis = new FileInputStream(file))
        {
            // The password must be encoded exactly as in write, or the store will not open.
            char[] passCharArray = convertPassToAscii(pass);
            KeyStore ks = KeyStore.getInstance(IFMEEncryptionConstants.kKeyStoreFormat);
            ks.load(fis, passCharArray);
            KeyStore.ProtectionParameter prot = new KeyStore.PasswordProtection(passCharArray);
            List<FMEEncryptionKey> encryptionKeys = new ArrayList<>();
            // There are two passes over the aliases. The first turns the fixed aliases into key
            // names, and the second picks the entries stored under those names. The key store may
            // return aliases in a different case than they were written, so comparisons ignore
            // case.
            List<String> aliases = Collections.list(ks.aliases());
            String rsaPublicKeyName = null;
            String rsaPrivateKeyName = null;
            String aesDEKKeyName = null;
            // Get the ids of the key pair and the AES Key DEK from alias
            for (String alias : aliases) {
                if (alias.equalsIgnoreCase(kAliasRSAPublicKeyName)) {
                    rsaPublicKeyName = new String(getAliasValue(ks, prot, alias), StandardCharsets.UTF_8);
                }
                else if (alias.equalsIgnoreCase(kAliasRSAPrivateKeyName)) {
                    rsaPrivateKeyName = new String(getAliasValue(ks, prot, alias), StandardCharsets.UTF_8);
                }
                else if (alias.equalsIgnoreCase(kAliasAESDEKKeyName)) {
                    aesDEKKeyName = new String(getAliasValue(ks, prot, alias), StandardCharsets.UTF_8);
                }
            }
            // A name left null by a missing alias never matches, because equalsIgnoreCase(null) is
            // false. That key is then simply absent from the result.
            for (String alias : aliases) {
                if (alias.equalsIgnoreCase(rsaPublicKeyName)) {
                    // Public key only has to be used for encryption
                    encryptionKeys.add(new FMEEncryptionKey(alias, IFMEEncryptionConstants.kTransmissionRSAKeyPrefixV1, getAliasValue(ks, prot, alias), true, false));
                }
                else if (alias.equalsIgnoreCase(rsaPrivateKeyName)) {
                    // Private key only has to be used for decryption
                    encryptionKeys.add(new FMEEncryptionKey(alias, IFMEEncryptionConstants.kTransmissionRSAKeyPrefixV1, getAliasValue(ks, prot, alias), false, true));
                }
                else if (alias.equalsIgnoreCase(aesDEKKeyName)) {
                    // AES Key DEK can be used for both encryption and decryption
                    encryptionKeys.add(new FMEEncryptionKey(alias, IFMEEncryptionConstants.kTransmissionAESDEKKeyPrefixV1, getAliasValue(ks, prot, alias), true, true));
                }
            }

            return encryptionKeys;
        }
    }

    /**
     * Every entry is assumed to be a secret-key entry. Any other entry type fails the cast.
     */
    private static byte[] getAliasValue(KeyStore ks, KeyStore.ProtectionParameter prot, String alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        KeyStore.SecretKeyEntry key = (KeyStore.SecretKeyEntry)ks.getEntry(alias, prot);
        return key.getSecretKey().getEncoded();
    }

    private static SecretKey getSecretKey(byte[] keyBytes)
    {
        // The "AES" label is only the spec's algorithm name. Key names and RSA key bytes are
        // wrapped through it as well.
        return new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
    }

    private static char[] convertPassToAscii(String pass) {
        return FMEParsableTextUtil.FMEParsableTextEncode(pass).toCharArray();
    }

    private static KeyPair generateRSAKeyPair() throws NoSuchAlgorithmException {
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
        keyPairGenerator.initialize(2048);  // 2048-bit RSA key pair
        return keyPairGenerator.generateKeyPair();
    }

    private static byte[] generateAESKey() throws NoSuchAlgorithmException {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(256);  // 256-bit AES key
        SecretKey secretKey = keyGen.generateKey();
        // A 256-bit key gives 32 bytes.
        return secretKey.getEncoded();
    }

    // Generates the RSA key pair and the AES DEK
    private static List<FMEEncryptionKey> generateTransmissionKeys() throws NoSuchAlgorithmException {
        // All three key names share one base with the suffixes -1, -2 and -3. For example, base
        // "k" gives "k-1" for the public key, "k-2" for the private key and "k-3" for the AES key.
        String keyName = FMEEncryptionKeyFile.generateKeyName(null);
        KeyPair keyPair = generateRSAKeyPair();
        // The public key is X.509-encoded and the private key is PKCS#8-encoded. These are the
        // formats RSAECBEncryption expects.
        FMEEncryptionKey publicRSAKey = new FMEEncryptionKey(addSuffix(keyName, 1), IFMEEncryptionConstants.kTransmissionRSAKeyPrefixV1, keyPair.getPublic().getEncoded(), true, false);
        FMEEncryptionKey privateRSAKey = new FMEEncryptionKey(addSuffix(keyName, 2), IFMEEncryptionConstants.kTransmissionRSAKeyPrefixV1, keyPair.getPrivate().getEncoded(), false, true);
        FMEEncryptionKey aesDEKKey = new FMEEncryptionKey(addSuffix(keyName, 3), IFMEEncryptionConstants.kTransmissionAESDEKKeyPrefixV1, generateAESKey(), true, true);
        // Order matters: generate reads index 0, 1 and 2 as public, private and AES.
        return List.of(publicRSAKey, privateRSAKey, aesDEKKey);
    }

    private static String addSuffix(String name, Integer id)
    {
        return name + "-" + id;
    }
}
