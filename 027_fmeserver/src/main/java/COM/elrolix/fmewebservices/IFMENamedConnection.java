package COM.elrolix.fmewebservices;

import java.util.Map;

/**
 * A stored named connection: its kind, the service family it is for and its values.
 */
public interface IFMENamedConnection
{
	String getId();

	String getOwnerName();

	String getName();

	String getFamily();

	FMEWSTypes.FME_NameConnectionType getConnectionType();

	/** The connection's values by name, for a database connection its connection parameters. */
	Map<String, String> getKeyValues();
}
