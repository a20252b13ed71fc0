package COM.elrolix.fmeserver.parser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.output.NullOutputStream;

/**
 * Helpers for turning encrypted workspace files into plain ones.
 */
public class FMEUtil {

    /** 
     * The fmw header string.
     */
    private static final String kFMW1HeaderStr = "FMW0001";

    /** 
     * Size (in bytes) of the read buffer.
     */
    private static final int kBuffSize = 2048;

    /** 
     * The fmw header end-string.
     */
    private static final String kEndHeader = "**********";

    /**
     * Decrypts the specified FMX or FMW workspace.
     *
     * @param  fmxPath  path to the workspace, must exist
     * @return path to the decrypted, uncompressed workspace (the given path if it was not encrypted)
     * @throws IOException if reading or writing a file fails
     */
    public static Path FME_decryptWorkspace(Path fmxPath) throws IOException {
        // Every intermediate file goes here, and the finally deletes the directory whether or not
        // decryption succeeds. Only a file moved out of it survives.
        Path temporaryPath = Files.createTempDirectory(null);
        try {
            Path decryptedFmxPath;
            // The check ignores case, so "a.FMX" is split as well.
            if (fmxPath.toString().toLowerCase().endsWith(".fmx")) {
                // An FMX holds several workspaces back to back. Each part is decrypted on its own
                // and rejoined in the original order.
                List<Path> parts = splitFmxFile(fmxPath, temporaryPath);

                List<Path> decryptedParts = new ArrayList<>();
                for (Path part : parts) {
                    Path decryptedPart = FMW_decryptWorkspace(part, temporaryPath);
                    decryptedParts.add(decryptedPart);
                }

                decryptedFmxPath = joinFmxFile(decryptedParts, temporaryPath);
            } else {
                decryptedFmxPath = FMW_decryptWorkspace(fmxPath, temporaryPath);
            }

            // An unencrypted FMW comes back as the input path itself, and returning here avoids
            // moving the caller's file. A joined FMX is always a new file.
            if (Files.isSameFile(decryptedFmxPath, fmxPath)) {
                return decryptedFmxPath;
            }

            // Moved out before the finally deletes temporaryPath. The caller owns this temp file.
            Path returnPath = Files.createTempFile(null, null);
            return Files.move(decryptedFmxPath, returnPath, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            FileUtils.deleteDirectory(temporaryPath.toFile());
        }
    }
    /** 
     * The fmw decryption key.
     */
    private static final int kXMLSecret[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Opens a buffered input stream.
     */
    private static InputStream newBufferedInputStream(Path path) throws IOException {
        return new BufferedInputStream(Files.newInputStream(path));
    }

    /**
     * Opens a buffered output stream.
     */
    private static OutputStream newBufferedOutputStream(Path path) throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(path));
    }

    /**
     * Read up the next line (including the line delimiter).
     *
     * @return array of bytes containing the line (empty only if the end of stream is reached)
     */
    private static byte[] readLine(InputStream inputStream) throws IOException {
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            // data starts at 0 only to enter the loop. It stops after writing '\n', so the
            // delimiter is kept.
            for (int data = 0; data != '\n';) {
                if ((data = inputStream.read()) == -1) {
                    break;
                }
                buffer.write(data);
            }
            return buffer.toByteArray();
        }
    }

    /**
     * Splits the FMX into its individual workspace parts.
     */
    private static List<Path> splitFmxFile(Path fmxPath, Path temporaryPath) throws IOException {
        // Bytes before the first start line go to this null stream and are dropped. The finally
        // closes whichever part is still open.
        OutputStream fout = new NullOutputStream();
        try (InputStream fin = newBufferedInputStream(fmxPath)) {
            List<Path> parts = new ArrayList<>();
            for (byte[] buff;;) {
                if ((buff = readLine(fin)).length == 0) {
                    break;
                }

                // trim removes the line break and surrounding whitespace before matching.
                String line = new String(buff).trim();
                // Each start line closes the previous part and opens a new one.
                if (isStartOfFmx(line)) {
                    fout.close();

                    Path part = Files.createTempFile(temporaryPath, null, null);
                    fout = newBufferedOutputStream(part);
                    parts.add(part);
                }

                // The original bytes are written unchanged, including the delimiter.
                fout.write(buff);
            }
            // With no start line, this is empty and the joined file is empty.
            return parts;
        } finally {
            fout.close();
        }
    }

    private static boolean isStartOfFmx(String line) {
        return line.startsWith("#! <?xml version") || line.startsWith(kFMW1HeaderStr);
    }

    private static Path joinFmxFile(List<Path> parts, Path temporaryPath) throws IOException {
        Path path = Files.createTempFile(temporaryPath, null, null);
        try (OutputStream fout = newBufferedOutputStream(path)) {
            for (Path part : parts) {
                Files.copy(part, fout);
            }
        }

        return path;
    }

    /**
     * Decrypts an fmw file containing fmw header.
     */
    private static Path FMW_decryptWorkspace(Path fmwPath, Path temporaryPath) throws IOException {
        try (InputStream originalFile = newBufferedInputStream(fmwPath)) {
            byte[] buff = readLine(originalFile);
            String line = new String(buff).trim();
            // Only a first line that equals the header after trimming marks the file as encrypted.
            // Any other file is returned unchanged.
            boolean encrypted = kFMW1HeaderStr.equals(line);
            if (encrypted) {
                Path tmpDecryptedFileName = Files.createTempFile(temporaryPath, null, null);
                Path uncompressedFileName = Files.createTempFile(temporaryPath, null, null);

                try (OutputStream decryptedFile = newBufferedOutputStream(tmpDecryptedFileName)) {
                    // Skips lines up to and including the end marker. If the marker never appears,
                    // the whole file is consumed and GZIP decoding below fails with an
                    // IOException.
                    for (; !kEndHeader.equals(line);) {
                        if ((buff = readLine(originalFile)).length == 0) {
                            break;
                        }

                        line = new String(buff).trim();
                    }

                    // A fresh buffer is used on every pass. idx carries the key offset across
                    // reads, so the result does not depend on how many bytes each read returns.
                    for (int numRead, idx = 0; (buff = new byte[kBuffSize]) != null
                            && (numRead = originalFile.read(buff)) != -1;) {
                        idx = FMW_swapSecret(buff, numRead, idx);
                        decryptedFile.write(buff, 0, numRead);
                    }
                }

                // The decrypted bytes are gzip data, and the uncompressed copy is the result.
                try (GZIPInputStream decryptedFileInput = new GZIPInputStream(
                        newBufferedInputStream(tmpDecryptedFileName))) {
                    Files.copy(decryptedFileInput, uncompressedFileName, StandardCopyOption.REPLACE_EXISTING);
                }

                Files.delete(tmpDecryptedFileName);
                return uncompressedFileName;
            }
            return fmwPath;
        }
    }

    /**
     * Apply the current fmw encryption scheme to decrypt the specified buffer.
     *
     * @param  data     buffer with encrypted file contents to decrypt.
     * @param  dataLen  the number of leading bytes of data to decrypt.
     * @param  idx      offset within the key used for decryption.
     * @return offset where to continue the decryption (i.e. pass it as idx into the subsequent call).
     */
    private static int FMW_swapSecret(byte[] data, int dataLen, int idx) {
        // The key offset wraps around the key length. With 16 entries, dataLen 20 and idx 0, the
        // method returns 4.
        for (int i = 0; i < dataLen; i++) {
            data[i] ^= kXMLSecret[idx++];
            idx %= kXMLSecret.length;
        }

        return idx;
    }
}
