/*
 * Holds the default licence and code file names and the error codes that FMECRCSecurity and
 * FMESecurity report, and creates the FMESecurity implementation. generateCrcCode computes a CRC
 * of a message keyed by a machine key.
 */
package COM.elrolix.fmeserver.security.crc;

public final class FMESecurityFactory {
    public static final String kDefaultLicenseFileName = "fme_server_license.fmelic";
    public static final String kDefaultCodeFileName = "fme_server_license.code";

    /**
     * Every error code is negative, and FMESecurity reports 0 for a file that loaded.
     */
    public static final int kSecurityNotLicensed = -1;
    public static final int kSecurityExpired = -2;

    public static final int kFMECRCSecurityBadCRCCode     = -500;
    public static final int kFMECRCSecurityNoLicenseType  = -501;
    public static final int kFMECRCSecurityNoMachineCode  = -502;
    public static final int kFMECRCSecurityNoExpiryDate   = -503;
    public static final int kFMECRCSecurityFileNotFound   = -504;
    public static final int kFMECRCSecurityIncompleteFile = -506;

    public static IFMESecurity create() {
        return new FMESecurity();
    }
    
    public static String generateCrcCode( 
            long machineKey,
            String message) {
        
        // XORing the machine key into the polynomial makes the code depend on the key as well as
        // on the message. The result is eight uppercase hex digits.
        final FMECRCGenerator crcGenerator = new FMECRCGenerator(machineKey ^ 0x5c238c7L,
                425984808L, true, false, 426116886L);

        crcGenerator.applyToCRC(message);
        
        return crcGenerator.getCRCAsHexString();
    }
    
}
