package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.api.namedconnection.FMEDatabaseConnection;
import COM.elrolix.fmeserver.api.namedconnection.FMEWebService;

import java.util.HashMap;

/**
 * Converts named connections and web services of this package to the client API's types.
 */
public class FMENamedConnectionUtils
{
	private FMENamedConnectionUtils()
	{
	}

	/**
	 * @return the client API connection, or null when the connection is null or of a kind other
	 *         than database
	 */
	public static COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection toNamedConnection(IFMENamedConnection connection)
	{
		if (connection == null || connection.getConnectionType() != FMEWSTypes.FME_NameConnectionType.FME_NC_TYPE_DATABASE) {
			return null;
		}
		return new FMEDatabaseConnection(connection.getId(), connection.getOwnerName(), connection.getName(),
				connection.getFamily(), new HashMap<>(connection.getKeyValues()));
	}

	/**
	 * A database service converts to a web service that is also an IFMEDatabaseService, so
	 * callers can tell it apart.
	 */
	public static COM.elrolix.fmeserver.api.namedconnection.IFMEWebService toWebService(IFMEWebService ws)
	{
		if (ws == null) {
			return null;
		}
		if (ws instanceof IFMEDatabaseService) {
			return new DatabaseWebService(ws);
		}
		return new ConvertedWebService(ws);
	}

	private static class ConvertedWebService extends FMEWebService
	{
		protected final java.util.List<String> jsonParameters_;

		ConvertedWebService(IFMEWebService ws)
		{
			super(ws.getName(), ws.getDescription(), ws.getHelpURL(), ws.getSourceWebServiceName(),
					ws.isDerivedWebService(), ws.isInstalledWebService(), null, null, null, true);
			jsonParameters_ = ws.getJsonParameters();
		}
	}

	private static class DatabaseWebService extends ConvertedWebService implements IFMEDatabaseService
	{
		DatabaseWebService(IFMEWebService ws)
		{
			super(ws);
		}

		@Override
		public java.util.List<String> getJsonParameters()
		{
			return jsonParameters_;
		}
	}
}
