package COM.elrolix.fmeserver.api.configuration;

/**
 * User name, password and authentication scheme used to log in to a proxy server.
 */
public interface IFMEProxyCredentials
{
    /** The authentication scheme the proxy asks for. */
    public enum AuthenticationMethod
    {
        BASIC, DIGEST, NTLM
    }

    String getUserName();

    String getPassword();

    AuthenticationMethod getAuthenticationMethod();
}
