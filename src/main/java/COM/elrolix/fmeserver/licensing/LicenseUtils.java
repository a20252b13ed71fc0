package COM.elrolix.fmeserver.licensing;

import COM.elrolix.fmeserver.security.crc.FMESecurityFactory;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/*
 * Contains various helper utility methods for manipulating FLEXnet
 * license file(s)
 */
public class LicenseUtils {
    
    /*
     * Add an entry to a list of entries, filling the space between
     * with spaces so that the expiry date aligns properly
     * 
     * @param entries A list of license file entries
     * @param expiryDate Expiration date to format to list
     * @param key FLEXnet key
     * @param val FLEXnet value
     */
    public static void addEntry(List<String> entries, String expiryDate, String key, String val) {

        // Layout is the key, one space, the value padded to 47 columns, then the date and trailing
        // spaces. Example: a 10-character value gets 37 spaces. A value of 47 characters or more
        // gets no padding, which pushes the date to the right.
        StringBuilder entry = new StringBuilder();
        entry.append(key);
        entry.append(" ");
        entry.append(val);
        for (int i = 0; i < 47 - val.length(); i++) {
            entry.append(' ');
        }

        // PERMANENT (9 characters) plus 11 spaces fills 20 columns. Any other date gets 12 spaces,
        // so an 8-character date fills the same 20. The trailing spaces are the room that
        // encodeLines overwrites with the CRC code.
        if (expiryDate.equals("PERMANENT")) {
            entry.append("PERMANENT");
            entry.append("           ");
        } else {
            entry.append(expiryDate);
            entry.append("            ");
        }

        entries.add(entry.toString());
    }
    
    /*
     * Create writer to write out license file log entries.
     * 
     * @param path Path to license file log
     * @return License file BufferedWriter 
     */
    public static BufferedWriter createLogWriter(Path path) throws IOException {

        // Parent directories are created first because newBufferedWriter does not create them. An
        // existing file at path is truncated.
        Files.createDirectories(path.getParent());
        return Files.newBufferedWriter(path);
    }
    
    /*
     * For each entry, generate the CRC code and overwrite the end of
     * the entry line with it
     * 
     * @param machineKey Machine key
     * @param entries A list containing the license log file entries
     * @return list of lines, where each line is the original entry line
     *         with its trailing characters replaced by the CRC code
     */
    public static List<String> encodeLines(String machineKey, List<String> entries) {

        List<String> lines = new ArrayList<String>();
        for (String entry : entries) {
            // machineKey must parse as a decimal long, or this throws NumberFormatException. Each
            // entry must be at least as long as its CRC code. Each line keeps its length, with its
            // last characters replaced. Output order matches the input, and entries itself is not
            // changed.
            String crcCode = FMESecurityFactory.generateCrcCode(Long.valueOf(machineKey), entry);
            lines.add(entry.substring(0, entry.length() - crcCode.length()) + crcCode);
        }
        return lines;
    }

}
