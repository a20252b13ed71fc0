package COM.elrolix.fmeserver.datavirtualization;

/**
 * The location of the parameter in the HTTP request.
 */
public enum EndpointParameterLocation {

    /**
     * Path parameter.
     */
    PATH(0),

    /**
     * Query string parameter.
     */
    QUERY(1),

    /**
     * Parameter in headers.
     */
    HEADER(2),;


    /**
     * asInteger exposes this code, not ordinal(). Each constant needs a case in fromInteger or its
     * code cannot be read back.
     */
    private final int value;

    /**
     * Creates an element with specified value.
     * 
     * @param value Pre-defined value for the element.
     */
    EndpointParameterLocation(final int value) {
        this.value = value;
    }

    /**
     * Converts element to integer value.
     * 
     * @return The element's value as integer.
     */
    public int asInteger() {
        return this.value;
    }

    /**
     * Creates an element from an integer value.
     * 
     * @param value
     *            The integer value for an element.
     * @return The element for the given integer value.
     */
    public static EndpointParameterLocation fromInteger(final int value) {
        EndpointParameterLocation result;

        switch (value) {
        case 0:
            result = PATH;
            break;
        case 1:
            result = QUERY;
            break;
        case 2:
            result = HEADER;
            break;
        default:
            // Codes outside 0 to 2 throw IllegalArgumentException carrying the code as its
            // message; null is never returned.
            throw new IllegalArgumentException(String.valueOf(value));
        }

        return result;
    }

}
