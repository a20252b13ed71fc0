package COM.elrolix.fmewebservices;

import java.util.Map;

/**
 * A connection to a database format family; its values are the family's connection parameters.
 */
public interface IFMEDatabaseConnection extends IFMENamedConnection
{
	void setNameValues(Map<String, String> nameValues);
}
