package COM.elrolix.fmeserver.security.crc;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a licence file line by line. Each line is NAME,VALUE,CRC where CRC is the 8 hex digit
 * CRC of the line up to and including the last separator; a line whose CRC does not match
 * is not read. getData gives the line in the "NAME padded to 21:VALUE" form of the SecPriv keywords.
 */
class FMECRCSecurityFile implements AutoCloseable {
    private final FMECRCGenerator crcGenerator_;
    private BufferedReader reader_;
    private String nextLine_;
    private String data_;
    private int errorCode_;

    FMECRCSecurityFile(String fileName, long poly, long init, boolean reflectInputBytes,
            boolean reflectOutputBytes, long xorToOutputBytes) {
        crcGenerator_ = new FMECRCGenerator(poly, init, reflectInputBytes, reflectOutputBytes, xorToOutputBytes);
        try {
            reader_ = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8));
            nextLine();
        } catch (FileNotFoundException e) {
            errorCode_ = FMESecurityFactory.kFMECRCSecurityFileNotFound;
        }
    }

    /** Moves to the next non-blank line; null at the end of the file. */
    private void nextLine() {
        try {
            do {
                nextLine_ = reader_.readLine();
            } while (nextLine_ != null && nextLine_.trim().isEmpty());
        } catch (IOException e) {
            nextLine_ = null;
            errorCode_ = SecPriv.kSecurityReadFailed;
        }
    }

    int errorCode() {
        return errorCode_;
    }

    boolean eof() {
        return nextLine_ == null && errorCode_ == 0;
    }

    /**
     * Reads the next line.
     * @return false, with errorCode set, if it cannot be read or its CRC does not match
     */
    boolean read() {
        if (nextLine_ == null) {
            if (errorCode_ == 0) {
                errorCode_ = FMESecurityFactory.kFMECRCSecurityIncompleteFile;
            }
            return false;
        }
        final String line = nextLine_.trim();
        final int crcStart = line.lastIndexOf(FMECRCSecurity.kLicenseFileSeparator);
        final int nameEnd = line.indexOf(FMECRCSecurity.kLicenseFileSeparator);
        if (crcStart < 0) {
            errorCode_ = FMESecurityFactory.kFMECRCSecurityIncompleteFile;
            return false;
        }
        crcGenerator_.reset();
        crcGenerator_.applyToCRC(line.substring(0, crcStart + 1));
        if (!crcGenerator_.getCRCAsHexString().equalsIgnoreCase(line.substring(crcStart + 1))) {
            errorCode_ = FMESecurityFactory.kFMECRCSecurityBadCRCCode;
            return false;
        }
        if (nameEnd == crcStart) {
            errorCode_ = FMESecurityFactory.kFMECRCSecurityIncompleteFile;
            return false;
        }
        data_ = String.format("%-" + (SecPriv.kKeyStringLength - 1) + "s:%s",
                line.substring(0, nameEnd).trim(), line.substring(nameEnd + 1, crcStart).trim());
        nextLine();
        return true;
    }

    String getData() {
        return data_;
    }

    @Override
    public void close() {
        if (reader_ != null) {
            try {
                reader_.close();
            } catch (IOException e) {
                // nothing more is read from it
            }
        }
    }
}
