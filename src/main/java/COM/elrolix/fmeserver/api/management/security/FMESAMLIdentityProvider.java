/*
 * Stores the sign-in URL and entity id without checks and returns them as given.
 */
package COM.elrolix.fmeserver.api.management.security;

/**
 * The identity provider a SAML configuration signs users in with.
 */
public class FMESAMLIdentityProvider implements IFMESAMLIdentityProvider
{
    private final String ssoUrl_;
    private final String entityId_;

    /**
     * Takes the URL first and the entity id second, the opposite of the getter order.
     */
    public FMESAMLIdentityProvider(String ssoUrl, String entityId)
    {
        ssoUrl_ = ssoUrl;
        entityId_ = entityId;
    }

    @Override
    public String getEntityId()
    {
        return entityId_;
    }

    @Override
    public String getSsoUrl()
    {
        return ssoUrl_;
    }
}
