/*
 * Immutable record for one response an endpoint can return, with its status code, content type and
 * either a schema ID or inline properties.
 */
package COM.elrolix.fmeserver.datavirtualization;

import java.util.List;
import java.util.UUID;

public record DataVirtualizationEndpointResponseStatusCode(
    EndpointResponseType responseType,
    int statusCode,
    String description,
    EndpointResponseContentType contentType,
    boolean useSchema,
    UUID schemaID,
    List<DataVirtualizationProperty> properties,
    String responseMessage
) {
}
