/*
 * Immutable record for one endpoint parameter: name, location, type and whether it is required.
 */
package COM.elrolix.fmeserver.datavirtualization;

public record DataVirtualizationEndpointParameter(
    String name,
    EndpointParameterLocation location,
    EndpointParameterType type,
    String description,
    boolean required
) {
}
