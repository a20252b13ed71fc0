/*
 * Static helpers for the parsers: a SAX reader with DTDs and external entities turned off, lenient
 * long parsing, and detection of a file's charset and workspace type. determineWorkspaceType calls
 * extractCharsetFromXmlDeclaration first and then reads the file a second time in that charset.
 */
package COM.elrolix.fmeserver.parser;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Helpers shared by the workspace, custom format and custom transformer parsers.
 */
public class ParserUtils {

    /**
     * Captures the quoted name in encoding="..." or encoding='...', with optional spaces around
     * the equals sign. For example, encoding="windows-1252" yields windows-1252.
     */
    private static final Pattern kEncodingPattern = Pattern.compile("encoding\\s*=\\s*[\"']([A-Za-z0-9._:-]+)[\"']");

    /**
     * A SAX reader that loads no DTD and resolves no external entity.
     */
    public static SAXReader createSecureSaxReader() {
        SAXReader reader = new SAXReader();
        try {
            // With doctype declarations disallowed, any DOCTYPE makes parsing fail. The next three
            // features also block external entities and DTD loading.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // If a feature cannot be set, this fails as an unchecked exception instead of
            // returning a reader without that setting.
            throw new IllegalStateException(e);
        }
        return reader;
    }

    public static long parseLong(String value, long defaultValue) {
        try {
            // Whitespace is trimmed first. For example, " 42 " gives 42, while null, "4.2" and
            // values outside the long range all return defaultValue.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    /**
     * The charset named by the encoding of the file's XML declaration (found on its "#!" lines);
     * UTF-8 when there is none, it is unknown, or the file cannot be read.
     */
    public static Charset extractCharsetFromXmlDeclaration(File file) {
        // ISO-8859-1 maps every byte to a character, so any file can be scanned for the ASCII
        // declaration before its real charset is known.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only the first line containing "<?xml" is checked. If it has no supported
                // encoding, the result is UTF-8 without looking at later lines.
                if (line.contains("<?xml")) {
                    Matcher m = kEncodingPattern.matcher(line);
                    // An illegal charset name makes isSupported throw IllegalCharsetNameException,
                    // which is an IllegalArgumentException and is caught below.
                    return m.find() && Charset.isSupported(m.group(1)) ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // fall through to the default
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * DATA_VIRTUALIZATION when the embedded XML has a DV_WORKSPACE root, else WORKSPACE.
     */
    public static FMEWorkspaceType determineWorkspaceType(File workspaceFile) throws FMEServerException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(workspaceFile),
                extractCharsetFromXmlDeclaration(workspaceFile)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only lines starting with "#!" count. For example, "#! <DV_WORKSPACE ..." gives
                // DATA_VIRTUALIZATION, and the first matching root tag decides.
                if (!line.startsWith("#!")) continue;
                String content = line.substring(2).trim();
                if (content.startsWith("<DV_WORKSPACE")) return FMEWorkspaceType.DATA_VIRTUALIZATION;
                if (content.startsWith("<WORKSPACE")) return FMEWorkspaceType.WORKSPACE;
            }
            // A file with no matching root line is treated as a plain workspace.
            return FMEWorkspaceType.WORKSPACE;
        } catch (IOException e) {
            throw new FMEServerException(e.getLocalizedMessage());
        }
    }

    public static Optional<String> readFirstLine(File file) throws FMEServerException {
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            // An empty file gives Optional.empty(). Bytes that are not valid UTF-8 make this
            // reader throw an IOException, which becomes an FMEServerException.
            return Optional.ofNullable(reader.readLine());
        } catch (IOException e) {
            throw new FMEServerException(e.getLocalizedMessage());
        }
    }
}
