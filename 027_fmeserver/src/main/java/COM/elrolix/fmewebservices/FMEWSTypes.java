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
}
