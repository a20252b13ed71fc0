package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The named connection manager of this process. It keeps the connections by owner and name and
 * the services by name; a lookup of an unknown name fails with FMEWebServiceException.
 */
class FMENamedConnectionManager implements IFMENamedConnectionManager
{
	private final Map<String, IFMENamedConnection> connections_ = new ConcurrentHashMap<>();
	private final Map<String, IFMENamedConnectionService> services_ = new ConcurrentHashMap<>();
	private volatile FMEWSTypes.FME_NamedConnectionStorageType storageType_;
	private volatile Map<String, String> storageParameters_ = new HashMap<>();
	private volatile IFMEProxyConfig proxyConfig_;

	@Override
	public void setNamedConnectionDatabase(FMEWSTypes.FME_NamedConnectionStorageType storageType, String owner, Map<String, String> parameters)
	throws FMEWebServiceException
	{
		if (storageType == null || parameters == null || parameters.get("DB_JDBC_URL") == null) {
			throw new FMEWebServiceException("No named connection database is given.");
		}
		storageType_ = storageType;
		storageParameters_ = new HashMap<>(parameters);
	}

	@Override
	public void setProxyConfig(IFMEProxyConfig proxyConfig)
	{
		proxyConfig_ = proxyConfig;
	}

	@Override
	public IFMENamedConnection getNamedConnection(String name, String owner) throws FMEWebServiceException
	{
		IFMENamedConnection connection = connections_.get(key(owner, name));
		if (connection == null) {
			throw new FMEWebServiceException("Named connection \"" + name + "\" does not exist.");
		}
		return connection;
	}

	@Override
	public IFMENamedConnectionService getNamedConnectionService(String name) throws FMEWebServiceException
	{
		IFMENamedConnectionService service = services_.get(name);
		if (service == null) {
			throw new FMEWebServiceException("Named connection service \"" + name + "\" does not exist.");
		}
		return service;
	}

	@Override
	public List<String> getWebServiceJSONParameters(String webServiceName) throws FMEWebServiceException
	{
		IFMENamedConnectionService service = getNamedConnectionService(webServiceName);
		if (!(service instanceof IFMEWebService)) {
			throw new FMEWebServiceException("\"" + webServiceName + "\" is not a web service.");
		}
		return ((IFMEWebService) service).getJsonParameters();
	}

	private static String key(String owner, String name)
	{
		return (owner == null ? "" : owner) + "\0" + name;
	}
}
