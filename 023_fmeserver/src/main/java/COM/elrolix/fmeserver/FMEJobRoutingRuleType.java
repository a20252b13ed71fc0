/*
 * Maps job routing rule kinds to fixed integer codes, 0 for REPOSITORY and 1 for METRICS.
 * convertType reverses this and throws IllegalArgumentException carrying the code for any other
 * value.
 */
package COM.elrolix.fmeserver;

public enum FMEJobRoutingRuleType {

    REPOSITORY(0),
    METRICS(1);

    private final int value;

    FMEJobRoutingRuleType(int value) {
        this.value = value;
    }

    public int asInteger() {
        return value;
    }

    public static FMEJobRoutingRuleType convertType(int routingRuleType)
    {
        switch(routingRuleType) {
            case 0:
                return REPOSITORY;

            case 1:
                return METRICS;

            default:
                throw new IllegalArgumentException(String.valueOf(routingRuleType));
        }
    }
}
