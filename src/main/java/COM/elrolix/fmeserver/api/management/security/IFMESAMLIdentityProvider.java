package COM.elrolix.fmeserver.api.management.security;

/**
 * The SAML identity provider that users sign in with.
 */
public interface IFMESAMLIdentityProvider
{
    String getEntityId();

    String getSsoUrl();
}
