/*
 * Compresses a byte array into zlib format with one Deflater, reading its output in 8192-byte
 * chunks until it reports finished.
 */
package COM.elrolix.fmeserver.configuration.usagedata;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

/**
 * Compresses data in the zlib format (deflate with the zlib header and checksum).
 */
final class ZlibCompressionUtils {

    private ZlibCompressionUtils() {
    }

    static byte[] compress(byte[] data) {
        Deflater deflater = new Deflater();
        try {
            deflater.setInput(data);
            deflater.finish();
            // The starting capacity is half the input size, at least 64 bytes, so 1000 bytes gives
            // 500; the stream grows if the output is larger.
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length / 2));
            byte[] buffer = new byte[8192];
            while (!deflater.finished()) {
                int count = deflater.deflate(buffer);
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            // Frees the Deflater's native memory even when compression throws.
            deflater.end();
        }
    }
}
