package COM.elrolix.fmeserver.datavirtualization;

/**
 * The MIME type of content posted in a request to a data virtualization endpoint.
 */
public enum DataVirtualizationRequestContentType {

    /**
     * JSON.
     * <p>JSON is the currently supported content type.</p>
     */
    JSON(0);

    private final int value;

    /**
     * Creates an element with specified value.
     * 
     * @param value
     *            Pre-defined value for the element.
     */
    DataVirtualizationRequestContentType(final int value) {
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
    public static DataVirtualizationRequestContentType fromInteger(final int value) {
        // Only JSON exists, so the result is preset and the switch serves purely to reject every
        // code other than 0.
        DataVirtualizationRequestContentType result = JSON;
    
        switch (value) {
        case 0:
            break;
        default:
            // Any other code throws IllegalArgumentException whose message is the number, e.g.
            // fromInteger(1) fails with message "1".
            throw new IllegalArgumentException(String.valueOf(value));
        }
    
        return result;
    }

}
