package COM.elrolix.fmeserver.datavirtualization;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Collection of all changeable/settable properties for a given DataVirtualizationApi.
 */
public record UpdateDataVirtualizationApi(
    UUID id, //< The database ID assigned by FME Server for the API.
    String title, //< The title of the API.
    String namespace, //< The namespace to use for the API.
    String version, //< The version number for the API.
    String summary, //< The summary for the API.
    String description, //< The description for the API.
    String repository, //<  The name of the repository where API's workspace resides.
    String queue, //< The name of the job queue that API will utilize.
    Date lastUpdated, //< The date and time that the API was last modified.
    String contactName, //<  The business name to display for the API contact.
    String contactURL, //<  The URL to use for the API contact.
    String contactEmail, //<  The email to use for the API contact.
    boolean requireAuthentication, //<  Whether or not the API requires authentication for service invocations.
    List<UUID> allowedUsers, //<  The unique IDs of applicable users that can use the service.
    List<UUID> allowedRoles //<  The unique IDs of applicable roles that can use the service.
) {
}
