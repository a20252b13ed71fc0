package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;

import java.util.List;
import java.util.Map;

/**
 * Looks up named connections and the services they are made for.
 */
public interface IFMENamedConnectionManager
{
	/** Sets where the named connections are stored, with the owner and the storage's parameters. */
	void setNamedConnectionDatabase(FMEWSTypes.FME_NamedConnectionStorageType storageType, String owner, Map<String, String> parameters) throws FMEWebServiceException;

	void setProxyConfig(IFMEProxyConfig proxyConfig);

	/** @throws FMEWebServiceException if the owner has no connection of that name */
	IFMENamedConnection getNamedConnection(String name, String owner) throws FMEWebServiceException;

	/** @throws FMEWebServiceException if no service has that name */
	IFMENamedConnectionService getNamedConnectionService(String name) throws FMEWebServiceException;

	/** The parameter definitions of the named web service. */
	List<String> getWebServiceJSONParameters(String webServiceName) throws FMEWebServiceException;
}
