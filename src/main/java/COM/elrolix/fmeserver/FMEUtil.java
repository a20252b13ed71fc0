/*
 * Turns a workspace file into a readable temporary copy. A path ending in .fmx is cut into parts
 * at each header line. Each part is processed on its own, and the results are joined in order. Any
 * other path is processed whole. A part whose first line is the FMW0001 marker has its header
 * skipped up to a line of ten asterisks; its remaining bytes are XORed with a repeating key and
 * then gunzipped. Other parts pass through unchanged. All intermediate files live in one temporary
 * directory that is removed before returning.
 */
package COM.elrolix.fmeserver;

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

public class FMEUtil {

    /**
     * The exact trimmed first line that marks an encoded part; a line starting with it also begins
     * a new part when splitting.
     */
    private static final String kFMW1HeaderStr = "FMW0001";
    // File Buffer size
    private static final int kBuffSize = 2048;
    // End Header
    private static final String kEndHeader = "**********";

    public static Path FME_decryptWorkspace(Path fmxPath) throws IOException {
        // Scratch directory for every intermediate file; the finally block deletes it even when a
        // step throws, so anything returned must be moved out first.
        Path temporaryPath = Files.createTempDirectory(null);
        try {
            Path decryptedFmxPath;
            if (fmxPath.toString().toLowerCase().endsWith(".fmx")) {
                List<Path> parts = splitFmxFile(fmxPath, temporaryPath);
                List<Path> decryptedParts = new ArrayList<Path>();
                for (Path part : parts) {
                    Path decryptedPart = FMW_decryptWorkspace(part, temporaryPath);
                    decryptedParts.add(decryptedPart);
                }
                decryptedFmxPath = joinFmxFile(decryptedParts, temporaryPath);
            } else {
                decryptedFmxPath = FMW_decryptWorkspace(fmxPath, temporaryPath);
            }
            // Only an unencoded non-.fmx input comes back as the input path itself, and returning
            // it here keeps the caller's own file from being moved into a temp file.
            if (Files.isSameFile(decryptedFmxPath, fmxPath)) {
                return decryptedFmxPath;
            }
            // The move needs REPLACE_EXISTING because createTempFile has already created the
            // target; the result lies outside the scratch directory and so survives its deletion.
            Path returnPath = Files.createTempFile(null, null);
            return Files.move(decryptedFmxPath, returnPath, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            FileUtils.deleteDirectory(temporaryPath.toFile());
        }
    }

    // XOR key applied to the encrypted workspace body
    private static final int[] kXMLSecret = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    private static InputStream newBufferedInputStream(Path path) throws IOException {
        return new BufferedInputStream(Files.newInputStream(path));
    }

    private static OutputStream newBufferedOutputStream(Path path) throws IOException {
        return new BufferedOutputStream(Files.newOutputStream(path));
    }

    /**
     * Returns the bytes up to and including the next newline, or the rest of the stream if there
     * is none; an empty array means the stream was already at its end, since any line read holds
     * at least one byte.
     */
    private static byte[] readLine(InputStream inputStream) throws IOException {
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            int data = 0;
            while (data != '\n') {
                data = inputStream.read();
                if (data == -1) {
                    break;
                }
                buffer.write(data);
            }
            return buffer.toByteArray();
        }
    }

    private static List<Path> splitFmxFile(Path fmxPath, Path temporaryPath) throws IOException {
        // Bytes before the first header line go to a null sink and are dropped; an input with no
        // header line yields an empty list.
        OutputStream output = new NullOutputStream();
        try (InputStream fin = newBufferedInputStream(fmxPath)) {
            List<Path> parts = new ArrayList<Path>();
            while (true) {
                byte[] buffer = readLine(fin);
                if (buffer.length == 0) {
                    break;
                }
                String line = new String(buffer).trim();
                if (isStartOfFmx(line)) {
                    // Closing the previous part before opening the next flushes its buffered
                    // bytes; the header line itself is then written as the first line of the new
                    // part.
                    output.close();
                    Path part = Files.createTempFile(temporaryPath, null, null);
                    output = newBufferedOutputStream(part);
                    parts.add(part);
                }
                output.write(buffer);
            }
            return parts;
        } finally {
            output.close();
        }
    }

    private static boolean isStartOfFmx(String line) {
        // The line is already trimmed, so leading whitespace before either marker is ignored.
        return line.startsWith("#! <?xml version") || line.startsWith(kFMW1HeaderStr);
    }

    private static Path joinFmxFile(List<Path> parts, Path temporaryPath) throws IOException {
        Path path = Files.createTempFile(temporaryPath, null, null);
        try (OutputStream fout = newBufferedOutputStream(path)) {
            for (Path part : parts) {
                // Parts are appended in list order, which is the order they had in the .fmx file.
                Files.copy(part, fout);
            }
        }
        return path;
    }

    private static Path FMW_decryptWorkspace(Path fmwPath, Path temporaryPath) throws IOException {
        try (InputStream originalFile = newBufferedInputStream(fmwPath)) {
            byte[] buff = readLine(originalFile); // First line should identify what kind of file
            String line = new String(buff).trim();
            boolean encrypted = kFMW1HeaderStr.equals(line);
            if (encrypted) {
                Path tmpDecryptedFileName = Files.createTempFile(temporaryPath, null, null);
                Path uncompressedFileName = Files.createTempFile(temporaryPath, null, null);
                try (OutputStream decryptedFile = newBufferedOutputStream(tmpDecryptedFileName)) {
                    do {
                        // Looking for field that contains **********
                        // That is our sign that we only have encrypted data left
                        buff = readLine(originalFile);
                        // Without the end marker nothing is left to read, the body is empty, and
                        // gunzipping an empty file then fails with an IOException.
                        if (buff.length == 0) { // broken file
                            break;
                        }
                        line = new String(buff).trim();
                    } while (!kEndHeader.equals(line));
                    int idx = 0;
                    buff = new byte[kBuffSize];
                    while (true) {
                        int numRead = originalFile.read(buff);
                        if (numRead == -1) {
                            break;
                        }
                        // The key index is carried across reads, so chunk boundaries don't shift
                        // the key: with a 16-entry key, a 20-byte read returns 4 and the next
                        // chunk starts at key entry 4.
                        idx = FMW_swapSecret(buff, numRead, idx);
                        decryptedFile.write(buff, 0, numRead);
                    }
                }
                try (GZIPInputStream decryptedFileInput = new GZIPInputStream(newBufferedInputStream(tmpDecryptedFileName))) {
                    Files.copy(decryptedFileInput, uncompressedFileName, StandardCopyOption.REPLACE_EXISTING);
                }
                // Only the gunzipped file is kept; it is removed with the scratch directory unless
                // the caller moves it out.
                Files.delete(tmpDecryptedFileName);
                return uncompressedFileName;
            } else {
                // not encrypted
                return fmwPath;
            }
        }
    }

    private static int FMW_swapSecret(byte[] data, int dataLen, int idx) {
        for (int i = 0; i < dataLen; i++) {
            // XOR is its own inverse, so applying the same key sequence twice restores the
            // original bytes.
            data[i] ^= kXMLSecret[idx++];
            idx %= kXMLSecret.length;
        }
        return idx;
    }

}
