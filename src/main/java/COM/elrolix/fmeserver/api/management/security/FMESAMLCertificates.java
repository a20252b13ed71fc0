package COM.elrolix.fmeserver.api.management.security;

/**
 * The service provider key and certificate and the identity provider certificate of a SAML
 * configuration, as stored bytes.
 */
public class FMESAMLCertificates implements IFMESAMLCertificates
{
    private final byte[] spKey_;
    private final byte[] spCertificate_;
    private final byte[] idpCertificate_;

    public FMESAMLCertificates(byte[] spKey, byte[] spCertificate, byte[] idpCertificate)
    {
        spKey_ = spKey;
        spCertificate_ = spCertificate;
        idpCertificate_ = idpCertificate;
    }

    @Override
    public byte[] getServiceProviderKey()
    {
        return spKey_;
    }

    @Override
    public byte[] getServiceProviderCertificate()
    {
        return spCertificate_;
    }

    @Override
    public byte[] getIdentityProviderCertificate()
    {
        return idpCertificate_;
    }
}
