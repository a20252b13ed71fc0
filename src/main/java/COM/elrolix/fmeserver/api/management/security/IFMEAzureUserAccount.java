package COM.elrolix.fmeserver.api.management.security;

import java.util.UUID;

/**
 * A user read from Azure AD, with the server account it is linked to, if any.
 */
public interface IFMEAzureUserAccount
{
    UUID getObjectId();

    UUID getTenantId();

    UUID getLinkedAccountId();

    String getFullName();

    String getEmail();

    String getUserPrincipalName();
}
