package COM.elrolix.fmeserver.datavirtualization;

import java.util.List;
import java.util.UUID;

/**
 * A schema for an endpoint response.
 */
public record DataVirtualizationSchema(
    UUID id, //< The database ID for the schema. This is a read-only value.
    String name, //< The name for the schema.
    String description, //< The description for the schema. This can be used to provide a more meaningful name.
    List<DataVirtualizationProperty> properties //< The properties for the schema.
) {
}
