/*
 * Carries one directory user's object id, tenant id, link to a server account and contact fields
 * as final values that only the constructor sets. The getters return them unchanged, though three
 * getters use names other than their fields.
 */
package COM.elrolix.fmeserver.api.management.security;

import java.util.UUID;

/**
 * A user read from Azure AD. The linked account id and name are null while no server account is
 * linked.
 */
public class FMEAzureUserAccount implements IFMEAzureUserAccount
{
    private final UUID objectId_;
    private final UUID tenantId_;
    private final UUID linkedAccountId_;
    private final String linkedAccountName_;
    private final String displayName_;
    private final String mail_;
    private final String userPrincipalName_;

    public FMEAzureUserAccount(UUID objectId, UUID tenantId, UUID linkedAccountId, String linkedAccountName,
            String displayName, String mail, String userPrincipalName)
    {
        objectId_ = objectId;
        tenantId_ = tenantId;
        linkedAccountId_ = linkedAccountId;
        linkedAccountName_ = linkedAccountName;
        displayName_ = displayName;
        mail_ = mail;
        userPrincipalName_ = userPrincipalName;
    }

    @Override
    public UUID getObjectId()
    {
        return objectId_;
    }

    @Override
    public UUID getTenantId()
    {
        return tenantId_;
    }

    @Override
    public UUID getLinkedAccountId()
    {
        return linkedAccountId_;
    }

    /**
     * Not declared on IFMEAzureUserAccount, so code holding only the interface type cannot call
     * this without casting to the class.
     */
    public String getLinkedAccountName()
    {
        return linkedAccountName_;
    }

    @Override
    public String getFullName()
    {
        // The full name is the displayName value given to the constructor.
        return displayName_;
    }

    @Override
    public String getEmail()
    {
        // Returns the mail argument given to the constructor.
        return mail_;
    }

    @Override
    public String getUserPrincipalName()
    {
        return userPrincipalName_;
    }
}
