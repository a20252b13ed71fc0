package COM.elrolix.fmewebservices;

/**
 * Kinds used by the named connection manager.
 */
public class FMEWSTypes
{
	/** Where the named connections are kept. */
	public enum FME_NamedConnectionStorageType
	{
		FME_NAMEDCONNECTION_JDBC
	}

	/** The kind of credentials a named connection holds. */
	public enum FME_NameConnectionType
	{
		FME_NC_TYPE_DATABASE, FME_NC_TYPE_BASIC, FME_NC_TYPE_TOKEN, FME_NC_TYPE_OAUTH, FME_NC_TYPE_OAUTHV1
	}

	/** The kind of a web service definition. */
	public enum FME_WebServiceType
	{
		FME_WS_TYPE_BASIC, FME_WS_TYPE_TOKEN, FME_WS_TYPE_OAUTHV2, FME_WS_TYPE_OAUTHV1
	}

	/** How a basic connection authenticates over HTTP. */
	public enum FME_HTTPAuthMethod
	{
		FME_HTTP_AUTH_BASIC, FME_HTTP_AUTH_DIGEST, FME_HTTP_AUTH_NTLM
	}
}
