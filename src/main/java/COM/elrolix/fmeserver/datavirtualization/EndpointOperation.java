package COM.elrolix.fmeserver.datavirtualization;

/**
 * The type of HTTP request that an endpoint responds to.
 */
public enum EndpointOperation {

    /**
     * DELETE
     */
    DELETE(0),

    /**
     * GET
     */
    GET(1),

    /**
     * POST
     */
    POST(2),

    /**
     * PUT
     */
    PUT(3),;


    /**
     * Integer code kept apart from ordinal(). fromInteger maps each code back case by case, so a
     * new constant needs a matching case there.
     */
    private final int value;

    /**
     * Creates an element with specified value.
     * 
     * @param value Pre-defined value for the element.
     */
    EndpointOperation(final int value) {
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
    public static EndpointOperation fromInteger(final int value) {
        EndpointOperation result;

        switch (value) {
        case 0:
            result = DELETE;
            break;
        case 1:
            result = GET;
            break;
        case 2:
            result = POST;
            break;
        case 3:
            result = PUT;
            break;
        default:
            // Unknown codes such as 4 or -1 throw IllegalArgumentException with the number as
            // message; null is never returned.
            throw new IllegalArgumentException(String.valueOf(value));
        }

        return result;
    }

}
