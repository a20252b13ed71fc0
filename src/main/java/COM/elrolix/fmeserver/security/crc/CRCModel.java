/*
 * Bitwise CRC engine over a CM_T, which holds the width, polynomial, initial value, reflection
 * flags, output xor and the running register. cm_ini must run before bytes are fed, and cm_crc
 * reads the register without changing it.
 */
package COM.elrolix.fmeserver.security.crc;

/**
 * The parameterised CRC algorithm over a CM_T: set up with cm_ini, feed with cm_nxt or cm_blk,
 * read with cm_crc.
 */
final class CRCModel {
    private CRCModel() {
    }

    private static long widthMask(CM_T model) {
        // Builds width one-bits in two steps so that a width of 64 gives all ones; shifting 1L by
        // 64 would wrap to a shift of 0. For example, width 32 gives 0x7FFFFFFF shifted and or-ed
        // to 0xFFFFFFFF.
        return (((1L << (model.cm_width - 1)) - 1) << 1) | 1;
    }

    /** Returns value with its lowest count bits reversed. */
    private static long reflect(long value, int count) {
        // Starting from value keeps every bit above count unchanged; only the low count bits are
        // rewritten.
        long result = value;
        for (int i = 0; i < count; i++) {
            long bit = 1L << (count - 1 - i);
            if ((value & 1L) != 0) {
                result |= bit;
            } else {
                result &= ~bit;
            }
            value >>= 1;
        }
        return result;
    }

    static void cm_ini(CM_T model) {
        model.cm_reg = model.cm_init & widthMask(model);
    }

    static void cm_nxt(CM_T model, int ch) {
        long topBit = 1L << (model.cm_width - 1);
        long uch = ch & 0xFF;
        if (model.cm_refin) {
            uch = reflect(uch, 8);
        }
        // The byte goes into the top eight bits of the register, so this needs a width of at least
        // 8.
        model.cm_reg ^= uch << (model.cm_width - 8);
        for (int i = 0; i < 8; i++) {
            if ((model.cm_reg & topBit) != 0) {
                model.cm_reg = (model.cm_reg << 1) ^ model.cm_poly;
            } else {
                model.cm_reg <<= 1;
            }
            // Masking after each shift drops the bit pushed past the width, so the register stays
            // within width bits.
            model.cm_reg &= widthMask(model);
        }
    }

    static void cm_blk(CM_T model, String block, long length) {
        for (int i = 0; i < length && i < block.length(); i++) {
            cm_nxt(model, block.charAt(i));
        }
    }

    static long cm_crc(CM_T model) {
        long crc = model.cm_refot ? reflect(model.cm_reg, model.cm_width) : model.cm_reg;
        return (crc ^ model.cm_xorot) & widthMask(model);
    }
}
