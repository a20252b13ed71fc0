package COM.elrolix.fmeserver.datavirtualization;

import java.util.UUID;

/**
 * A tag for categorizing an API or REST endpoint.
 */
public record DataVirtualizationTag(
        UUID id, //< The database ID for the tag. This is a read-only value.
        String name, //< The name for the tag.
        String description //< The description for the tag. This can be used to provide a more meaningful name.
        ) {
}
