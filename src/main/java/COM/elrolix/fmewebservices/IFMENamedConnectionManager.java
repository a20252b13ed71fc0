package COM.elrolix.fmewebservices;

import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Stores named connections and the web services and database types they are made for. Lookups
 * of an unknown name return null.
 */
public interface IFMENamedConnectionManager
{
	/** Sets where the named connections are stored, with the owner and the storage's parameters. */
	void setNamedConnectionDatabase(FMEWSTypes.FME_NamedConnectionStorageType storageType, String owner, Map<String, String> parameters) throws FMEWebServiceException;

	void setProxyConfig(IFMEProxyConfig proxyConfig);

	IFMENamedConnection getNamedConnection(String name, String owner) throws FMEWebServiceException;

	/** The connection whose OAuth nonce this is. */
	IFMENamedConnection getNamedConnection(String nonce) throws FMEWebServiceException;

	List<IFMENamedConnection> getNamedConnectionsForOwner(String owner) throws FMEWebServiceException;

	List<IFMENamedConnection> getNamedConnectionsByClass(List<FMEWSTypes.FME_NameConnectionType> types, String owner) throws FMEWebServiceException;

	List<IFMENamedConnection> getNamedConnectionsByService(String service, String owner) throws FMEWebServiceException;

	/** A new, unstored connection of the given kind; its interface is the kind's, e.g. IFMEBasicConnection. */
	IFMENamedConnection createNamedConnection(FMEWSTypes.FME_NameConnectionType type, String service) throws FMEWebServiceException;

	/** Stores the connection: as a new one when it has no id, else over the one with its id. */
	void updateNamedConnection(IFMENamedConnection connection) throws FMEWebServiceException;

	void deleteNamedConnection(String name, String owner) throws FMEWebServiceException;

	/** The web service or database type of that name. */
	IFMENamedConnectionService getNamedConnectionService(String name) throws FMEWebServiceException;

	/** The names of the database types. */
	Collection<String> getFormatFamilies() throws FMEWebServiceException;

	/** The names of the web services of the given kinds, all when none are given. */
	Collection<String> getWebServices(List<FMEWSTypes.FME_WebServiceType> types) throws FMEWebServiceException;

	/** Stores the web service, over the one named originalName when that is given. */
	void saveWebService(IFMEWebService webService, String originalName) throws FMEWebServiceException;

	/** Deletes the web service with its connections. */
	void deleteWebService(String name) throws FMEWebServiceException;

	/** The parameter definitions of the named web service. */
	List<String> getWebServiceJSONParameters(String webServiceName) throws FMEWebServiceException;

	/** Gets new tokens for the connection from its web service, stores them and returns them by IWebServicesConstants key. */
	Map<String, String> refreshAuthorizationInfo(String name, String owner) throws FMEWebServiceException;

	/** Stores every connection again under the current key; with validate, only checks that each can be read. */
	void recrypt(boolean allConnections, boolean validate) throws FMEWebServiceException;

	/** Writes the connections, their web services and the given database types to a file in the folder; returns its path. */
	String exportNamedConnections(List<IFMENamedConnection> connections, List<IFMEDatabaseService> databaseTypes, String folder,
			String fileName, boolean includeDbSensitiveData, boolean includeWebSensitiveData) throws FMEWebServiceException;

	/** Exports every connection. */
	String exportNamedConnectionDatabase(String folder, List<IFMEDatabaseService> databaseTypes, boolean webServicesOnly,
			boolean includeDbSensitiveData, boolean includeWebSensitiveData) throws FMEWebServiceException;

	/**
	 * Reads an export file into the lists.
	 * @return false when the file holds placeholders for left-out sensitive data
	 */
	boolean readExportedData(String path, String fileName, List<IFMENamedConnection> connections, List<IFMEWebService> webServices,
			List<IFMEWebService> derivedWebServices, List<FMEImportExportData.WebServiceJsonParameter> webServiceJsonParameters,
			List<IFMEDatabaseService> databaseServices, List<FMEImportExportData.DatabaseTypeJsonParameter> databaseTypeJsonParameters,
			IFMEEncryptionKeyAccessor keyAccessor) throws FMEWebServiceException;
}
