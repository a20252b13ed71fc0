package COM.elrolix.fmeserver.api.management.security;

import java.util.Date;
import java.util.UUID;

/**
 * An Azure AD tenant that users and roles are linked to.
 */
public interface IFMEAzureTenant
{
    UUID getTenantId();

    String getName();

    boolean getIsPrimaryTenant();

    UUID getClientId();

    String getClientSecret();

    Date getLastSync();

    boolean getSyncEnabled();

    int getSyncIntervalSeconds();
}
