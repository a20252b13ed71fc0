/*
 * Assignment state of an endpoint's workspace, each with a fixed integer code that can be
 * converted both ways.
 */
package COM.elrolix.fmeserver.datavirtualization;

public enum DataVirtualizationEndpointWorkspaceStatus {
    UNASSIGNED(0), NEEDS_CONFIGURATION(1), ASSIGNED(2);

    private final int i;

    DataVirtualizationEndpointWorkspaceStatus(int i) {
        this.i = i;
    }

    public int asInteger() {
        return i;
    }

    /**
     * Reverses asInteger: 1 gives NEEDS_CONFIGURATION, while any code outside 0 to 2, such as 3,
     * throws IllegalArgumentException with the number as its message.
     */
    static public DataVirtualizationEndpointWorkspaceStatus fromInteger(int i) {
        return switch (i) {
            case 0 -> UNASSIGNED;
            case 1 -> NEEDS_CONFIGURATION;
            case 2 -> ASSIGNED;
            default -> throw new IllegalArgumentException(String.valueOf(i));
        };
    }
}
