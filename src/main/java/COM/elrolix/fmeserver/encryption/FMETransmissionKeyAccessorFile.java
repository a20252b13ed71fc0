/*
 * Keeps the transmission keys read from a password-protected key file in an immutable snapshot,
 * which an AtomicReference swaps as a whole so the getters always see keys from a single load. The
 * constructor builds the file path, creates the parent directory if it is missing, and loads once,
 * swallowing any failure. refresh reloads the keys and lets errors propagate. Each load also
 * records the file's checksum, which callers can read through getCheckSum.
 */
package COM.elrolix.fmeserver.encryption;

import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * FMETransmissionKeyAccessorFile reads the transmission encryption keys from a file secured with a password.
 * It is used to retrieve the keys used for encrypting and decrypting transmitted data.
 */
public final class FMETransmissionKeyAccessorFile implements IFMEEncryptionConstants {

    /**
     * Holds the result of one load. allKeys is copied with List.copyOf, so later changes to the
     * caller's list never reach the snapshot, and the copy rejects null elements.
     */
    private final class EncryptionKeyData
    {
        private final FMEEncryptionKey publicRSAKey;

        private final FMEEncryptionKey privateRSAKey;

        private final FMEEncryptionKey aesKey;

        private final List<FMEEncryptionKey> allKeys;

        private final String checkSum;

        public EncryptionKeyData(FMEEncryptionKey publicRSAKey,
                                 FMEEncryptionKey privateRSAKey,
                                 FMEEncryptionKey aesKey,
                                 List<FMEEncryptionKey> allKeys,
                                 String checkSum)
        {
            this.publicRSAKey = publicRSAKey;
            this.privateRSAKey = privateRSAKey;
            this.aesKey = aesKey;
            this.allKeys = List.copyOf(allKeys);
            this.checkSum = checkSum;
        }

        public FMEEncryptionKey getPublicRSAKey() {
            return publicRSAKey;
        }

        public FMEEncryptionKey getPrivateRSAKey() {
            return privateRSAKey;
        }

        public FMEEncryptionKey getAESKey() {
            return aesKey;
        }

        public List<FMEEncryptionKey> getAllKeys() {
            return allKeys;
        }

        public String getCheckSum() {
            return checkSum;
        }
    }

    /**
     * Starts as an empty snapshot and is replaced whole by each successful loadKeys call. A load
     * that throws leaves the previous snapshot in place.
     */
    private final AtomicReference<FMETransmissionKeyAccessorFile.EncryptionKeyData> encryptionKeyData;

    private final String keyFilePath;

    private final String keyFilePassword;


    public FMETransmissionKeyAccessorFile(Properties configProperties)
    {
        // The key file path is the KEY_PATH property value, then the platform separator, then the
        // transmission key file name.
        this(configProperties.getProperty(IFMEEncryptionConstants.kServerConfigKeyPath) + File.separator + IFMEEncryptionConstants.kTransmissionServerConfigKeyFileName, IFMEEncryptionConstants.kKeyFilePassword);
    }

    public FMETransmissionKeyAccessorFile(String keyFilePath, String keyFilePassword)
    {
        this.keyFilePath = keyFilePath;
        this.keyFilePassword = keyFilePassword;
        // Installing an empty snapshot before loading means the getters return null rather than
        // failing if the load below throws.
        this.encryptionKeyData = new AtomicReference<>(new FMETransmissionKeyAccessorFile.EncryptionKeyData(null, null, null, List.of(), ""));

        try
        {
            Path parent = Paths.get(this.keyFilePath).getParent();
            // Files.createDirectory creates only the last level, so the grandparent directory must
            // already exist. Any exception here or in loadKeys is caught and ignored.
            if (!Files.exists(parent))
                Files.createDirectory(parent);
            this.loadKeys(null);
        }
        catch (Exception ignored) {}
    }

    private String calculateChecksum() {
        // A checksum that cannot be computed becomes an empty string rather than an error.
        try {
            return FMEEncryptionKeyFile.computeChecksum(this.keyFilePath);
        } catch (IOException e) {
            return "";
        }
    }

    public String getCheckSum() {
        return this.encryptionKeyData.get().getCheckSum();
    }

    /**
     * Unlike the constructor, a failure to read the file reaches the caller as an
     * FMEEncryptionException.
     */
    public void refresh(MessageLogger logger) throws FMEEncryptionException
    {
        this.loadKeys(logger);
    }

    private void loadKeys(MessageLogger logger) throws FMEEncryptionException {
        FMEEncryptionKey publicRSAKey = null;
        FMEEncryptionKey privateRSAKey = null;
        FMEEncryptionKey aesDEKKey = null;
        List<FMEEncryptionKey> allKeys = new ArrayList<>();
        // A missing file is not an error. The snapshot is replaced with null keys and an empty
        // list, which clears any keys loaded earlier.
        if (Files.exists(Paths.get(this.keyFilePath)))
        {
            if (logger != null)
                logger.inform(IFMEServerInternalConstants.kResEncMgrLoadKeyFile);
            try
            {
                // Read file has encrypted keys
                allKeys = FMETransmissionEncryptionKeyFile.read(this.keyFilePath, this.keyFilePassword);
                // Keys are sorted by prefix. An RSA key flagged for decryption is the private key,
                // and any other RSA key is the public one. If two keys share a role, the last one
                // read wins.
                for (FMEEncryptionKey key : allKeys) {
                    if (key.getPrefix().equals(IFMEEncryptionConstants.kTransmissionRSAKeyPrefixV1)) {
                        if (key.getUsedForDecryption()) {
                            privateRSAKey = key;
                        }
                        else {
                            publicRSAKey = key;
                        }
                    }
                    else if (key.getPrefix().equals(IFMEEncryptionConstants.kTransmissionAESDEKKeyPrefixV1)) {
                        aesDEKKey = key;
                    }
                }
            }
            catch (Exception e)
            {
                // Only the localized message of the original exception is carried into the new
                // one.
                throw new FMEEncryptionException(e.getLocalizedMessage());
            }
        }
        else
        {
            if (logger != null)
                logger.inform(IFMEServerInternalConstants.kResEncMgrKeyFileNotExistLoadDefaultKeys);
            allKeys.clear();
        }
        // Publishing keys, list and checksum in one new snapshot keeps them consistent for
        // concurrent readers.
        this.encryptionKeyData.set(new FMETransmissionKeyAccessorFile.EncryptionKeyData(publicRSAKey, privateRSAKey, aesDEKKey, allKeys, calculateChecksum()));
    }

    /**
     * Each getter reads the current snapshot. The value is null when no file was loaded or the
     * file held no key for that role.
     */
    public FMEEncryptionKey getPublicRSAKey(){
        return this.encryptionKeyData.get().getPublicRSAKey();
    }

    public FMEEncryptionKey getPrivateRSAKey(){
        return this.encryptionKeyData.get().getPrivateRSAKey();
    }

    public FMEEncryptionKey getAESKey(){
        return this.encryptionKeyData.get().getAESKey();
    }
}
