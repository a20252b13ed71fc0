package COM.elrolix.fmeserver.datavirtualization;

/**
 * The data type of an endpoint parameter.
 */
public enum EndpointParameterType {

    /**
     * Any data type.
     */
    ANY(0),

    /**
     * String data type.
     */
    STRING(1),

    /**
     * Number data type.
     */
    NUMBER(2),

    /**
     * Integer data type.
     */
    INTEGER(3),

    /**
     * Boolean data type.
     */
    BOOLEAN(4),

    /**
     * String array data type.
     */
    ARRAYSTRING(5),

    /**
     * Number array data type.
     */
    ARRAYNUMBER(6),

    /**
     * Integer array data type.
     */
    ARRAYINTEGER(7),

    /**
     * Boolean array data type.
     */
    ARRAYBOOLEAN(8),;

    /**
     * Codes run 0 to 8, with each array type four above its scalar form. For example, STRING is 1
     * and ARRAYSTRING is 5, while ANY has no array form. The switch in fromInteger must list every
     * code.
     */
    private final int value;

    /**
     * Creates an element with specified value.
     * 
     * @param value Pre-defined value for the element.
     */
    EndpointParameterType(final int value) {
        this.value = value;
    }

    /**
     * Converts element to integer value.
     * @return The element's value as integer.
     */
    public int asInteger() {
        return this.value;
    }

    /**
     * Creates an element from an integer value.
     * @param value The integer value for an element.
     * @return The element for the given integer value.
     */
    public static EndpointParameterType fromInteger(final int value) {
        EndpointParameterType result;

        switch (value) {
        case 0:
            result = ANY;
            break;
        case 1:
            result = STRING;
            break;
        case 2:
            result = NUMBER;
            break;
        case 3:
            result = INTEGER;
            break;
        case 4:
            result = BOOLEAN;
            break;
        case 5:
            result = ARRAYSTRING;
            break;
        case 6:
            result = ARRAYNUMBER;
            break;
        case 7:
            result = ARRAYINTEGER;
            break;
        case 8:
            result = ARRAYBOOLEAN;
            break;
        default:
            // Any code outside 0 to 8 throws IllegalArgumentException with the number as message,
            // so callers never receive null.
            throw new IllegalArgumentException(String.valueOf(value));
        }

        return result;
    }

}
