/*
 * Stores AES secret keys in a password-protected JCEKS keystore file. A reserved fme_principal
 * entry marks which key is used for encryption, because its bytes hold that key's name. read turns
 * entries into FMEEncryptionKey objects and flags the named key, with a fallback for files holding
 * one old public or private key; write does the reverse. compact, createNewKey and
 * createWithSystemKey each write a temporary file beside the target, read it back to verify it,
 * move it over the target only if valid, and delete the temporary file in a finally block. Every
 * password first goes through FMEParsableTextEncode.
 */
package COM.elrolix.fmeserver.encryption;

import COM.elrolix.utility.FMEParsableTextUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

public class FMEEncryptionKeyFile
{
    /**
     * The same keystore type is used to load and to create files, so files written here can be
     * read back by read.
     */
    static private String kKeyStoreFormat = "JCEKS";

    /**
     * A missing file gives an empty string rather than an exception; otherwise the result is the
     * MD5 hex digest of the file's bytes.
     */
    static public String computeChecksum(String file) throws IOException
    {
        if (!Files.exists(Paths.get(file))) return "";

        try (FileInputStream fis = new FileInputStream(file))
        {
            return DigestUtils.md5Hex(fis);
        }
    }

    /**
     * Loads the keystore with the transformed password and uses that same password for every
     * entry, so a wrong password or a corrupt file makes load throw.
     */
    static public List<FMEEncryptionKey> read(String file, String pass) throws Exception
    {
        try (FileInputStream fis = new FileInputStream(file))
        {
            // Decrypt
            char[] passCharArray = convertPassToAscii(pass);
            KeyStore ks = KeyStore.getInstance(kKeyStoreFormat);
            ks.load(fis, passCharArray);
            KeyStore.ProtectionParameter prot = new KeyStore.PasswordProtection(passCharArray);

            // Parse everything
            List<FMEEncryptionKey> encryptionKeys = new ArrayList<>();
            String principalKeyName = null;
            final String kAliasOldPublicKey = "public";
            final String kAliasOldPrivateKey = "private";
            for (Enumeration<String> aliasesIter = ks.aliases(); aliasesIter.hasMoreElements();) {
                String alias = aliasesIter.nextElement();
                // Every entry is cast to a secret-key entry, so any other entry type throws
                // ClassCastException.
                KeyStore.SecretKeyEntry key = (KeyStore.SecretKeyEntry)ks.getEntry(alias, prot);
                byte[] keyBytes = key.getSecretKey().getEncoded();

                // Check against reserved words
                final String kPrincipalKeyName = "fme_principal";
                // The principal entry is not a key. Its bytes hold the UTF-8 name of the key used
                // for encryption, as written by write, and it is not added to the result.
                if (alias.equalsIgnoreCase(kPrincipalKeyName)) {
                    principalKeyName = new String(keyBytes, StandardCharsets.UTF_8);
                }
                else if (alias.equalsIgnoreCase(kAliasOldPrivateKey) || alias.equalsIgnoreCase(kAliasOldPublicKey)) {
                    // The legacy aliases public and private get the user encryption prefix; all
                    // other aliases use the two-argument constructor.
                    FMEEncryptionKey encryptionKey = new FMEEncryptionKey(alias, FMEEncryptionUtils.kUserEncryptionPrefix, keyBytes);
                    encryptionKeys.add(encryptionKey);
                }
                else {
                    FMEEncryptionKey encryptionKey = new FMEEncryptionKey(alias, keyBytes);
                    encryptionKeys.add(encryptionKey);
                }
            }

            // Tag the key used for encryption
            if (principalKeyName != null) {
                for (FMEEncryptionKey key : encryptionKeys) {
                    // Matching ignores case, so more than one key can be tagged if names differ
                    // only in case.
                    if (key.getName().equalsIgnoreCase(principalKeyName)) key.setUsedForEncryption(true);
                }
            }
            else {
                // Backward compatibility
                if (encryptionKeys.size() == 1) {
                    // Without a principal entry, a key is tagged only when the file holds exactly
                    // one key and it is named public or private. Any other file comes back with
                    // nothing tagged.
                    for (FMEEncryptionKey key : encryptionKeys) {
                        if (key.getName().equalsIgnoreCase(kAliasOldPublicKey) || key.getName().equalsIgnoreCase(kAliasOldPrivateKey)) {
                            key.setUsedForEncryption(true);
                        }
                    }
                }
            }

            return encryptionKeys;
        }
    }

    /**
     * Builds a new in-memory store (load with null) that holds every key as an AES secret-key
     * entry under its name. It also holds a principal entry whose bytes are the flagged key's
     * name. If several keys are flagged, each setEntry replaces the previous principal entry, so
     * the last flagged key wins.
     */
    static public void write(String file, String pass, List<FMEEncryptionKey> encryptionKeys) throws Exception
    {
        // Create key store
        KeyStore ks = KeyStore.getInstance(kKeyStoreFormat);
        char[] passCharArray = convertPassToAscii(pass);
        ks.load(null, passCharArray);
        KeyStore.ProtectionParameter prot = new KeyStore.PasswordProtection(passCharArray);

        // Set keys
        for (FMEEncryptionKey encryptionKey : encryptionKeys) {
            final String keyName = encryptionKey.getName();
            KeyStore.SecretKeyEntry ke = new KeyStore.SecretKeyEntry(getSecretKey(encryptionKey.getBytes()));
            ks.setEntry(keyName, ke, prot);

            if (encryptionKey.getUsedForEncryption()) {
                // Map fme_principal to the name of the key used for encryption
                final String kPrincipalKeyName = "fme_principal";
                // The name is stored as raw key bytes through getSecretKey, so read can decode it
                // back with UTF-8.
                KeyStore.SecretKeyEntry kePrincipal = new KeyStore.SecretKeyEntry(getSecretKey(keyName.getBytes(StandardCharsets.UTF_8)));
                ks.setEntry(kPrincipalKeyName, kePrincipal, prot);
            }
        }

        // Write to file
        try {
            try (FileOutputStream fis = new FileOutputStream(file)) {
                ks.store(fis, passCharArray);
            }
        }
        catch (Exception ex) {
            // A failed store can leave a partial file, so that file is removed before the
            // exception propagates.
            FMEEncryptionFiles.deleteIfExists(file);
            throw ex;
        }
    }

    /**
     * Rewrites the file so it keeps only the first flagged key. The key returned is the one read
     * back from the rewritten file.
     */
    static public FMEEncryptionKey compact(String file, String pass) throws Exception
    {
        List<FMEEncryptionKey> keys = read(file, pass);
        List<FMEEncryptionKey> cptKeys = new ArrayList<>();
        for (FMEEncryptionKey key : keys) {
            if (key.getUsedForEncryption()) {
                cptKeys.add(key);
                break;
            }
        }

        FMEEncryptionKey key = null;
        final String tmpCompactFile = file + ".cpt";
        // With no flagged key, the whole file is deleted and null is returned.
        if (cptKeys.size() == 0) {
            FMEEncryptionFiles.deleteIfExists(file);
            return key;
        }

        try {
            write(tmpCompactFile, pass, cptKeys);
            List<FMEEncryptionKey> newKeysRead = read(tmpCompactFile, pass);
            // Reading back must give exactly one key, and that key must be flagged, which happens
            // only if the principal entry round-tripped.
            if (newKeysRead.size() != 1) throw new FMEEncryptionException("Encryption key file could not be compacted.");

            for (FMEEncryptionKey newKeyRead : newKeysRead) {
                if (newKeyRead.getUsedForEncryption()) {
                    key = newKeyRead;
                    break;
                }
            }

            // The temporary file replaces the original only after this check. The finally block
            // then removes it if it is still present, including after any failure.
            if (key != null) FMEEncryptionFiles.move(tmpCompactFile, file);
            else throw new FMEEncryptionException("Encryption key file could not be compacted due to missing key.");
        }
        finally {
            FMEEncryptionFiles.deleteIfExists(tmpCompactFile);
        }
        
        return key;
    }

    static String generateKeyName(Integer id)
    {
        // Timestamp to the second in the default locale and time zone. A non-null id is appended
        // after a dash, so id 2 gives the timestamp followed by -2.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getDefault());
        String name = dateFormat.format(new Date());
        if (id == null) return name;
        else return name + "-" + id;
    }

    static private String generateUniqueKeyName(List<String> existingNames)
    {
        // Tries the bare timestamp first, then suffixes 1, 2 and so on until a name is unused. If
        // the names already hold the timestamp and its -1 form, the result ends in -2. The clock
        // is read on every attempt, so the base can change between tries.
        Integer id = 1;
        String name = generateKeyName(null);
        while (existingNames.contains(name)) {
            name = generateKeyName(id++);
        }

        return name;
    }

    /**
     * Adds a freshly generated key as the encryption key and rewrites all keys under the new
     * password. The result replaces the existing file only if the read-back check passes.
     */
    static public void createNewKey(String existingKeyFilePath,
                                    String existingKeyFilePass,
                                    String newKeyFilePass) throws Exception
    {
        final String newKeyFilePath = existingKeyFilePath + ".tmp";
        try {
            // Pre-existing keys
            List<FMEEncryptionKey> existingKeys;
            // A missing file means there are no prior keys, and the existing password is then not
            // used.
            if (Files.exists(Paths.get(existingKeyFilePath))) {
                existingKeys = FMEEncryptionKeyFile.read(existingKeyFilePath, existingKeyFilePass);
            }
            else {
                existingKeys = new ArrayList<>();
            }

            // Add old keys to new file
            List<FMEEncryptionKey> newKeys = new ArrayList<>();
            List<String> existingNames = new ArrayList<>();
            for (FMEEncryptionKey key : existingKeys) {
                // Old keys are rebuilt from name and bytes only and never flagged, so after the
                // write the new key is the only principal.
                FMEEncryptionKey newKey = new FMEEncryptionKey(key.getName(), key.getBytes());
                newKeys.add(newKey);
                existingNames.add(newKey.getName());
            }

            // Add new key to new file
            String principalName = generateUniqueKeyName(existingNames);
            // A fresh 128-bit AES key, named so that it cannot collide with the existing names.
            byte[] newKeyBytes = generateNewKeyBytes();
            FMEEncryptionKey newKeyUsedForEncryption = new FMEEncryptionKey(principalName, newKeyBytes);
            newKeyUsedForEncryption.setUsedForEncryption(true);
            newKeys.add(newKeyUsedForEncryption);
            // Written under the new password, so this step also re-encrypts every old key.
            FMEEncryptionKeyFile.write(newKeyFilePath, newKeyFilePass, newKeys);

            // Verify new file
            List<FMEEncryptionKey> newKeysRead = FMEEncryptionKeyFile.read(newKeyFilePath, newKeyFilePass);
            // Valid only if exactly one key was added, the flagged key is the new one, and every
            // unflagged key has an existing name.
            boolean valid = newKeysRead.size() == existingNames.size() + 1;
            if (valid) {
                for (FMEEncryptionKey newKeyRead : newKeysRead) {
                    final String keyName = newKeyRead.getName();
                    boolean usedForEncryption = newKeyRead.getUsedForEncryption();
                    if (usedForEncryption) {
                        if (!keyName.equals(principalName)) {
                            valid = false;
                            break;
                        }
                    }
                    else {
                        if (!existingNames.contains(keyName)) {
                            valid = false;
                            break;
                        }
                    }
                }
            }

            // Copy new file to existing key file path
            if (valid) {
                // Only now is the original file replaced; the finally below removes the temporary
                // file on every path.
                FMEEncryptionFiles.move(newKeyFilePath, existingKeyFilePath);
            }
            else {
                throw new FMEEncryptionException("Encryption key file generated was not valid.");
            }
        }
        finally {
            FMEEncryptionFiles.deleteIfExists(newKeyFilePath);
        }
    }

    /**
     * Rewrites the existing keys under the new password with none of them marked as the principal.
     * The result replaces the file only if the read-back check passes.
     */
    static public void createWithSystemKey(String existingKeyFilePath,
                                           String existingKeyFilePass,
                                           String newKeyFilePass) throws Exception
    {
        final String newKeyFilePath = existingKeyFilePath + ".tmp";
        try {
            // Pre-existing keys
            if (!Files.exists(Paths.get(existingKeyFilePath))) {
                // With no key file, nothing is written and the method returns; the finally block
                // still runs.
                return;
            }
            List<FMEEncryptionKey> existingKeys = FMEEncryptionKeyFile.read(existingKeyFilePath, existingKeyFilePass);

            // Add old keys to new file
            List<FMEEncryptionKey> newKeys = new ArrayList<>();
            List<String> existingNames = new ArrayList<>();
            for (FMEEncryptionKey key : existingKeys) {
                // Keys are copied without any flag, so no principal entry is written.
                FMEEncryptionKey newKey = new FMEEncryptionKey(key.getName(), key.getBytes());
                newKeys.add(newKey);
                existingNames.add(newKey.getName());
            }
            FMEEncryptionKeyFile.write(newKeyFilePath, newKeyFilePass, newKeys);

            // Verify new file
            List<FMEEncryptionKey> newKeysRead = FMEEncryptionKeyFile.read(newKeyFilePath, newKeyFilePass);
            // Valid only if the key count is unchanged and every unflagged key has an existing
            // name.
            boolean valid = newKeysRead.size() == existingNames.size();
            if (valid) {
                for (FMEEncryptionKey newKeyRead : newKeysRead) {
                    final String keyName = newKeyRead.getName();
                    boolean usedForEncryption = newKeyRead.getUsedForEncryption();
                    if (!usedForEncryption) {
                        if (!existingNames.contains(keyName)) {
                            valid = false;
                            break;
                        }
                    }
                    else if (!(newKeysRead.size() == 1 && (keyName.equalsIgnoreCase("public") || keyName.equalsIgnoreCase("private")))) {
                        // Any key still flagged for encryption makes the rewrite invalid, except a
                        // lone old "public"/"private" key, which read flags on its own.
                        valid = false;
                        break;
                    }
                }
            }

            // Copy new file to existing key file path
            if (valid) {
                FMEEncryptionFiles.move(newKeyFilePath, existingKeyFilePath);
            }
            else {
                throw new FMEEncryptionException("Encryption key file generated was not valid.");
            }
        }
        finally {
            FMEEncryptionFiles.deleteIfExists(newKeyFilePath);
        }
    }

    static private SecretKey generateNewKey() throws NoSuchAlgorithmException
    {
        // Generates an AES key with a 128-bit key size; its encoded form is what gets stored.
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(128);
        return keyGen.generateKey();
    }

    static public SecretKey getSecretKey(byte[] keyBytes)
    {
        // Wraps raw bytes as an AES key without checking their length, which lets write store the
        // principal name bytes as a key. An empty array makes SecretKeySpec throw
        // IllegalArgumentException.
        return new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");
    }

    static private byte[] generateNewKeyBytes() throws NoSuchAlgorithmException
    {
        return generateNewKey().getEncoded();
    }

    static private char[] convertPassToAscii(String pass)
    {
        // read and write both transform the password this way, so a file opens only under the same
        // transformation it was stored with.
        return FMEParsableTextUtil.FMEParsableTextEncode(pass).toCharArray();
    }
}
