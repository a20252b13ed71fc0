/*
 * Immutable record for one endpoint of a data virtualization API, holding its path and operation,
 * security settings, parameters, optional request body, response definitions and the workspace
 * that serves it.
 */
package COM.elrolix.fmeserver.datavirtualization;

import java.util.List;
import java.util.UUID;

public record DataVirtualizationEndpoint(
    UUID id,
    String path,
    EndpointOperation operation,
    String summary,
    String description,
    List<UUID> tags,
    boolean inheritSecurity,
    boolean requireAuthentication,
    List<UUID> allowedUsers,
    List<UUID> allowedRoles,
    List<DataVirtualizationEndpointParameter> parameters,
    boolean allowRequestBody,
    DataVirtualizationRequestBody requestBody,
    EndpointResponseType responseType,
    List<DataVirtualizationEndpointResponseStatusCode> responses,
    DataVirtualizationEndpointWorkspaceDetails workspaceDetails
) {
}
