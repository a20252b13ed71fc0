package COM.elrolix.fmeserver.datavirtualization;

/**
 * The type of content returned by an endpoint response.
 */
public enum EndpointResponseContentType {

    /**
     * No content is returned.
     */
    NO_CONTENT(0),

    /**
     * A JSON document is returned.
     */
    JSON(1),

    /**
     * A plain string is returned.
     */
    STRING(2),;


    /**
     * NO_CONTENT takes code 0, so a zero passed to fromInteger reads back as no content rather
     * than failing.
     */
    private final int value;

    /**
     * Creates an element with specified value.
     * 
     * @param value Pre-defined value for the element.
     */
    EndpointResponseContentType(final int value) {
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
    public static EndpointResponseContentType fromInteger(final int value) {
        EndpointResponseContentType result;

        switch (value) {
        case 0:
            result = NO_CONTENT;
            break;
        case 1:
            result = JSON;
            break;
        case 2:
            result = STRING;
            break;
        default:
            // Codes other than 0, 1 and 2 throw IllegalArgumentException whose message is the
            // code; no constant is returned as a fallback.
            throw new IllegalArgumentException(String.valueOf(value));
        }

        return result;
    }

}
