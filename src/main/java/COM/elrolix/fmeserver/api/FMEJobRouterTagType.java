/*
 * Job router tag kinds, each with a fixed integer code. asInteger and fromInteger convert in both
 * directions, and fromInteger rejects any code other than 0, 1 or 2 with IllegalArgumentException.
 */
package COM.elrolix.fmeserver.api;

public enum FMEJobRouterTagType {
    STANDARD_SYSTEM(0),
    STREAM(1),
    STANDARD_REMOTE(2);

    private FMEJobRouterTagType(int value) {
        this.value = value;
    }

    public int asInteger() {
        return value;
    }

    public static FMEJobRouterTagType fromInteger(int i) {
        switch (i) {
        case 0:
            return FMEJobRouterTagType.STANDARD_SYSTEM;
        case 1:
            return FMEJobRouterTagType.STREAM;
        case 2:
            return FMEJobRouterTagType.STANDARD_REMOTE;
        default:
            throw new IllegalArgumentException(String.valueOf(i));
        }
    }

    private final int value;
}
