package COM.elrolix.fmeserver.api.automation;

/**
 * Automation logging modes.
 */
public enum FMEAutomationLoggingMode {

    /**
     * XML uses the constant names. The integer codes are used only by convertType and asInteger.
     */
    FILE(0),
    DB(1);

    private final int i;

    FMEAutomationLoggingMode(final int i) {
        this.i = i;
    }

    /**
     * Converts an integer value to an enumerated type.
     * @param i a value.
     * @return an enumerated type.
     * @throws IllegalArgumentException if the value matches no mode.
     */
    public static FMEAutomationLoggingMode convertType(final int i) {
        // The inverse of asInteger: 0 gives FILE, 1 gives DB, and anything else throws.
        switch (i) {
            default:
                throw new IllegalArgumentException(String.valueOf(i));
            case 0:
                return FILE;
            case 1:
                return DB;
        }
    }

    /**
     * @return the mode, as an integer value.
     */
    public int asInteger() {
        return i;
    }
}
