package COM.elrolix.fmewebservices;

import java.util.Map;

/**
 * A stored named connection: its kind, the service family it is for and its values.
 */
public interface IFMENamedConnection
{
	/** The stored id, or null before the connection is first stored. */
	String getId();

	void setId(String id);

	String getOwnerName();

	void setOwnerName(String ownerName);

	String getName();

	void setName(String name);

	String getFamily();

	FMEWSTypes.FME_NameConnectionType getConnectionType();

	/** The connection's values by name, for a database connection its connection parameters. */
	Map<String, String> getKeyValues();

	void setKeyValues(Map<String, String> keyValues);
}
