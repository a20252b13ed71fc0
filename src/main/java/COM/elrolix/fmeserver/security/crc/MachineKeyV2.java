package COM.elrolix.fmeserver.security.crc;

import java.util.Locale;

/**
 * Machine key, version 2: a CRC of the machine UUID kept in the licensing directory.
 */
final class MachineKeyV2 {
    private MachineKeyV2() {
    }

    /**
     * @param uuid the machine UUID, 32 hex digits with or without hyphens
     * @return the key, at most ten decimal digits
     * @throws MachineKeyException if uuid is not a UUID
     */
    static long getMachineKey(String uuid) throws MachineKeyException {
        final String hex = uuid == null ? "" : uuid.replace("-", "").toUpperCase(Locale.ROOT);
        if (hex.length() != SecPriv.kSecurityCRCuuidLength || !hex.matches("[0-9A-F]+")) {
            throw new MachineKeyException("Invalid machine UUID: " + uuid);
        }
        final FMECRCGenerator crcGenerator = new FMECRCGenerator(SecPriv.kSecurityCRCPoly, SecPriv.kSecurityCRCInit,
                SecPriv.kSecurityCRCReflectInput, SecPriv.kSecurityCRCReflectOutput, SecPriv.kSecurityCRCXorToOutputV2);
        crcGenerator.applyToCRC(hex);
        return Long.parseLong(crcGenerator.getCRCAsHexString(), 16);
    }

    /**
     * The key in decimal, in groups of three digits from the right joined by hyphens,
     * e.g. 2222222222 gives "2-222-222-222".
     */
    static String getMachineKeyAsString(String uuid) throws MachineKeyException {
        return String.format(Locale.ROOT, "%,d", getMachineKey(uuid)).replace(',', '-');
    }
}
