package COM.elrolix.fmeserver.datavirtualization;

import java.util.List;
import java.util.UUID;

/**
 * Represents a request body for an endpoint.
 *
 * @param required The request body is required for this endpoint.
 * @param description The request body description.
 * @param contentType The Content-Type of this request body data.
 * @param useSchema The request body receives data that matches
 *                  a schema rather than arbitrary data.
 * @param schemaID The ID of the schema that this request body
 *                 receives data for.
 * @param properties The structure of the arbitrary data
 *                   expected to be received in this request body.
 */
public record DataVirtualizationRequestBody(
    boolean required,
    String description,
    DataVirtualizationRequestContentType contentType,
    boolean useSchema,
    UUID schemaID,
    List<DataVirtualizationProperty> properties
) {}
