package COM.elrolix.fmeserver.api.management.security;

/**
 * The key and certificates of a SAML configuration, as encoded bytes.
 */
public interface IFMESAMLCertificates
{
    byte[] getServiceProviderKey();

    byte[] getServiceProviderCertificate();

    byte[] getIdentityProviderCertificate();
}
