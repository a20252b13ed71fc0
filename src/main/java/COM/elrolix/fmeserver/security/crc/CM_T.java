package COM.elrolix.fmeserver.security.crc;

/**
 * Parameters and register of a CRC calculation, as set by FMECRCGenerator.
 */
class CM_T {
    int cm_width;
    long cm_poly;
    long cm_init;
    boolean cm_refin;
    boolean cm_refot;
    long cm_xorot;
    long cm_reg;
}
