/*
 * Maps property data types to fixed integer codes 0 to 4 for storage; asInteger and fromInteger
 * convert in opposite directions, and fromInteger throws IllegalArgumentException for any other
 * code.
 */
package COM.elrolix.fmeserver.datavirtualization;

public enum DataVirtualizationPropertyType {
    ANY(0),
    STRING(1),
    NUMBER(2),
    INTEGER(3),
    BOOLEAN(4);

    private final int i;
    DataVirtualizationPropertyType(int i) { this.i = i; }
    public int asInteger() { return i; }
    public static DataVirtualizationPropertyType fromInteger(int i) {
        return switch (i) {
            case 0 -> ANY;
            case 1 -> STRING;
            case 2 -> NUMBER;
            case 3 -> INTEGER;
            case 4 -> BOOLEAN;
            default -> throw new IllegalArgumentException(String.valueOf(i));
        };
    }
}
