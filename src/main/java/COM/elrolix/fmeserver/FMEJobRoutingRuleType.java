/*
 * Maps routing rule types to integer codes, with convertType and asInteger converting in each
 * direction.
 */
package COM.elrolix.fmeserver;

public enum FMEJobRoutingRuleType {

    REPOSITORY(0),

    PROPERTY(1);

    private final int i;

    FMEJobRoutingRuleType(int i) { this.i = i; }

    public static FMEJobRoutingRuleType convertType(int i) {
        switch (i) {
            case 0: return REPOSITORY;
            case 1: return PROPERTY;
            // Any code other than 0 or 1, such as 2, throws an exception whose message is that
            // number.
            default: throw new IllegalArgumentException(String.valueOf(i));
        }
    }

    public int asInteger() { return i; }
}
