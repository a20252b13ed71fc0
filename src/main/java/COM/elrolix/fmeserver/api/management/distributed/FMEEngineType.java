package COM.elrolix.fmeserver.api.management.distributed;

public enum FMEEngineType {
    STANDARD(0),
    DYNAMIC(1),
    UTILITY(2);

    private final int value_;

    FMEEngineType(int value) {
        value_ = value;
    }

    public int asInteger() {
        return value_;
    }


    /**
     * Values 0 to 2 map to fixed labels. Any other value would fall to "Standard", but the three
     * constants never produce one.
     */
    public String asSystemPropertyString() {
        switch (value_) {
        case 1:
            return "Dynamic";
        case 2:
            return "Utility";
        default:
            return "Standard";
        }
    }

    /**
     * Convert an integer to an engine type.
     * 
     * @param value  An integer.
     * @return    The engine type corresponding to the given value.
     */
    public static FMEEngineType fromInteger(int value) {
        // Inverse of asInteger(). Anything outside 0 to 2 is rejected, with the bad number as the
        // exception message.
        switch (value) {
        case 0:
            return STANDARD;
        case 1:
            return DYNAMIC;
        case 2:
            return UTILITY;
        default:
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }
}
