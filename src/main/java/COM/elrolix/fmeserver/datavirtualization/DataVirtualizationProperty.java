package COM.elrolix.fmeserver.datavirtualization;

/**
 * Represents a property of an object specified by a schema.
 * This is used to specify the structure of the data expected
 * in a request body or the data to be returned in a response
 * of a specific type and with a specific status code.
 *
 * @param name     The name of the property.
 * @param type     The data type of the property.
 * @param required Whether this is a required property.
 */
public record DataVirtualizationProperty(
    String name,
    DataVirtualizationPropertyType type,
    boolean required
) {}
