package COM.elrolix.fmeserver.api.management.distributed;

/***
 * Provides flags for the Server's last stored connection state with the Engine.
 */
public enum FMEEngineState {
    /**
     * Indicates the Engine is not currently connected to the Server
     */
    DISCONNECTED(0),
    /**
     * Indicates the Engine is currently connected to the Server
     */
    CONNECTED(1),
    /**
     * Indicates the Engine is connected and running a job
     */
    RUNNINGJOB(2);

    /**
     * fromInteger maps these stored integers back to constants, so a new constant needs a matching
     * case there.
     */
    private final int value;

    FMEEngineState(final int value) {
        this.value = value;
    }

    /**
     * Returns the integer value of this enum constant.
     */
    public int asInteger() {
        return value;
    }

    /**
     * Creates an FMEEngineState enum constant using the specified value.
     *
     * @param value The integer value that is to be represented as an enum constant.
     */
    public static FMEEngineState fromInteger(final int value) {
        // Only 0, 1 and 2 are accepted; any other value throws IllegalArgumentException with the
        // value as its message.
        switch (value) {
        case 0:
            return DISCONNECTED;
        case 1:
            return CONNECTED;
        case 2:
            return RUNNINGJOB;
        default:
            throw new IllegalArgumentException(String.valueOf(value));
        }
    }
}
