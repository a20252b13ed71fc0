/*
 * Immutable record describing a data virtualization API: its identity and version, descriptive
 * text, repository and queue, owner and contact details, and who may call it when authentication
 * is required.
 */
package COM.elrolix.fmeserver.datavirtualization;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public record DataVirtualizationApi(
        UUID id,
        String title,
        String namespace,
        String version,
        String summary,
        String description,
        String repository,
        String queue,
        Date lastUpdated,
        String owner,
        UUID ownerID,
        String contactName,
        String contactURL,
        String contactEmail,
        boolean requireAuthentication,
        List<UUID> allowedUsers,
        List<UUID> allowedRoles
) {
}
