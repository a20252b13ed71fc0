package COM.elrolix.fmeserver.security.crc;

/**
 * Thrown when the machine key cannot be worked out.
 */
class MachineKeyException extends Exception {
    private static final long serialVersionUID = 1L;

    MachineKeyException(String message) {
        super(message);
    }
}
