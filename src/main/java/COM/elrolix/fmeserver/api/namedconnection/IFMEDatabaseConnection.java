package COM.elrolix.fmeserver.api.namedconnection;

import java.util.Map;

/**
 * A named connection to a database: its connection properties as name/value pairs.
 */
public interface IFMEDatabaseConnection extends IFMENamedConnection {

	public Map<String, String> getNameValues();
}
