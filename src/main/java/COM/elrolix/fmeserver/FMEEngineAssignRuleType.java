/*
 * Pairs each of four engine assignment rule kinds with a fixed integer code, 0 to 3, and converts
 * in both directions.
 */
package COM.elrolix.fmeserver;

public enum FMEEngineAssignRuleType
{
    STREAM_NAME(0),
    STREAM_PROPERTY(1),
    NAME(2),
    PROPERTY(3);

    private final int i;

    FMEEngineAssignRuleType(int i)
    {
        this.i = i;
    }

    /**
     * Inverse of asInteger: convertType(2) returns NAME, whose asInteger() is 2.
     */
    public static FMEEngineAssignRuleType convertType(int i)
    {
        switch (i)
        {
            case 0:
                return STREAM_NAME;
            case 1:
                return STREAM_PROPERTY;
            case 2:
                return NAME;
            case 3:
                return PROPERTY;
            default:
                // Any code outside 0 to 3 throws, with the code as the message; convertType(4)
                // fails with message "4".
                throw new IllegalArgumentException(String.valueOf(i));
        }
    }

    public int asInteger()
    {
        return i;
    }
}
