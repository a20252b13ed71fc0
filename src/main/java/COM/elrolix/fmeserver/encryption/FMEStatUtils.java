package COM.elrolix.fmeserver.encryption;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.api.FMEServerException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * A utility class to handle FME Engine stats.
 */
public class FMEStatUtils {
    /**
     * Decodes a stat string.
     * @param stat The stat string to be decoded.
     * @param uuid The origin process's UUID
     * @return The decoded stat string.
     * @throws FMEServerException If an error occurs during decryption.
     */
    public static String decodeStat(final String stat, final String uuid) throws FMEServerException {
        // Help convert stat string into bytes (base64 decode)
        byte[] decodedBytes = Base64.getDecoder().decode(stat);

        // Decrypt the decoded string
        List<FMEEncryptionKey> allKeys = serverKeys().getAllKeys();
        // This reverses encodeStat: the Base64 text is decoded to the ciphertext string before
        // decryption. The decrypted text still starts with the uuid. Only uuid's length is used to
        // strip it, and the prefix itself is not compared, so uuid must have the same length as
        // the one given to encodeStat.
        final String decrypted = FMEEncryptionUtils.AESdecryptData(new String(decodedBytes, StandardCharsets.UTF_8),allKeys);

        // Remove the UUID from the beginning of the string
        return decrypted.substring(uuid.length());
    }

    /**
     * Encodes a stat string.
     * @param stat The stat string to be encoded.
     * @param uuid The origin process's UUID
     * @return The encoded stat string.
     * @throws FMEServerException If an error occurs during encryption.
     */
    public static String encodeStat(final String stat, final String uuid) throws FMEServerException {

        // Prepend the uuid to the stat to identify where the stat came from
        String encrypted = FMEEncryptionUtils.AESencryptData(uuid + stat, serverKeys());

        // Encode the string into base64
        return Base64.getEncoder().encodeToString(encrypted.getBytes(StandardCharsets.UTF_8));
    }

    /** The server's encryption key file under KEY_PATH, as the other encrypted settings use it. */
    private static IFMEEncryptionKeyAccessor serverKeys() throws FMEServerException {
        try {
            return new FMEEncryptionKeyAccessorFile(Configuration.configuration().getString(Configuration.PropertyKey.KEY_PATH)
                    + java.io.File.separator + IFMEEncryptionConstants.kServerConfigKeyFileName, "");
        } catch (FMEEncryptionException e) {
            throw new FMEServerException(e);
        }
    }
}
