/*
 * Keeps one tenant's ids, name, primary flag, client credentials and sync settings in final fields
 * that only the constructor sets. Each getter returns its field unchanged, so the field values are
 * fixed once the object is constructed.
 */
package COM.elrolix.fmeserver.api.management.security;

import java.util.Date;
import java.util.UUID;

/**
 * An Azure AD tenant with the client credentials and sync settings used to read it.
 */
public class FMEAzureTenant implements IFMEAzureTenant
{
    private final UUID tenantId_;
    private final String name_;
    private final boolean isPrimaryTenant_;
    private final UUID clientId_;
    private final String clientSecret_;
    /**
     * Holds the Date reference passed to the constructor, and getLastSync returns that same
     * object, not a copy.
     */
    private final Date lastSync_;
    private final boolean syncEnabled_;
    private final int syncIntervalSeconds_;

    /**
     * Performs no checks: any reference argument may be null, and syncIntervalSeconds is kept as
     * given, including zero or a negative value.
     */
    public FMEAzureTenant(UUID tenantId, String name, boolean isPrimaryTenant, UUID clientId, String clientSecret,
            Date lastSync, boolean syncEnabled, int syncIntervalSeconds)
    {
        tenantId_ = tenantId;
        name_ = name;
        isPrimaryTenant_ = isPrimaryTenant;
        clientId_ = clientId;
        clientSecret_ = clientSecret;
        lastSync_ = lastSync;
        syncEnabled_ = syncEnabled;
        syncIntervalSeconds_ = syncIntervalSeconds;
    }

    @Override
    public UUID getTenantId()
    {
        return tenantId_;
    }

    @Override
    public String getName()
    {
        return name_;
    }

    @Override
    public boolean getIsPrimaryTenant()
    {
        return isPrimaryTenant_;
    }

    @Override
    public UUID getClientId()
    {
        return clientId_;
    }

    @Override
    public String getClientSecret()
    {
        return clientSecret_;
    }

    @Override
    public Date getLastSync()
    {
        return lastSync_;
    }

    @Override
    public boolean getSyncEnabled()
    {
        return syncEnabled_;
    }

    @Override
    public int getSyncIntervalSeconds()
    {
        return syncIntervalSeconds_;
    }
}
