/*
 * Fluent builder: fileName and uuid may be set in any order, and build then passes them with the
 * fixed CRC parameters from SecPriv to the FMECRCSecurity constructor; a value that was never set
 * is passed as null.
 */
package COM.elrolix.fmeserver.security.crc;

/**
 * Builds an FMECRCSecurity for one licence file with the licence CRC parameters.
 */
class FMECRCSecurityBuilder {
    private String fileName_;
    private String uuid_;

    FMECRCSecurityBuilder fileName(String fileName) {
        fileName_ = fileName;
        return this;
    }

    FMECRCSecurityBuilder uuid(String uuid) {
        uuid_ = uuid;
        return this;
    }

    FMECRCSecurity build() {
        return new FMECRCSecurity(fileName_, SecPriv.kSecurityCRCPoly, SecPriv.kSecurityCRCInit,
                SecPriv.kSecurityCRCReflectInput, SecPriv.kSecurityCRCReflectOutput,
                SecPriv.kSecurityCRCXorToOutput, uuid_);
    }
}
