/*
 * Immutable record of the workspace behind an endpoint, its assignment status, and whether it
 * inherits the queue.
 */
package COM.elrolix.fmeserver.datavirtualization;

public record DataVirtualizationEndpointWorkspaceDetails(
        String workspace,
        DataVirtualizationEndpointWorkspaceStatus workspaceStatus,
        boolean published,
        boolean inheritQueue,
        String queue
) {
}
