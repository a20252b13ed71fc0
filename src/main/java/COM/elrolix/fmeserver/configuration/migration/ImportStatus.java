/*
 * Maps each import status to a fixed integer code and back. asInteger() gives the code, and
 * convertType() returns the constant, throwing IllegalArgumentException with the number as its
 * message for any code outside 0 to 4.
 */
package COM.elrolix.fmeserver.configuration.migration;

public enum ImportStatus {
    GENERATING_PREVIEW(0),
    READY(1),
    IMPORTING(2),
    IMPORTED(3),
    FAILED(4);

    private final int value;

    ImportStatus(int value) {
        this.value = value;
    }

    public static ImportStatus convertType(int value) {
        return switch (value) {
            case 0 -> GENERATING_PREVIEW;
            case 1 -> READY;
            case 2 -> IMPORTING;
            case 3 -> IMPORTED;
            case 4 -> FAILED;
            default -> throw new IllegalArgumentException(String.valueOf(value));
        };
    }

    public int asInteger() {
        return value;
    }
}
