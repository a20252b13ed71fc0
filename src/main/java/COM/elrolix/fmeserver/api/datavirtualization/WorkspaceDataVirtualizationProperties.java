/*
 * Groups the five string fields that describe one workspace's data virtualization settings.
 */
package COM.elrolix.fmeserver.api.datavirtualization;

public record WorkspaceDataVirtualizationProperties(
    String api,
    String namespace,
    String workspace,
    String readerOverride,
    String writerOverride) {
}
