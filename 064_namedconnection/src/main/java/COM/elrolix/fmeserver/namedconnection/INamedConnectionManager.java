/*
 * Declares the server-side operations on named connections: listing them, reading one, adding,
 * updating, removing, exporting to and importing from XML files, and reading their schemas and
 * family names. It also covers web services, OAuth v1 service info and tokens, proxy config
 * refresh and recryption. The list methods take a request credential, and only they declare
 * FMEServerAuthorizationException, while single lookups take an IFMEIdentity. Every method can
 * throw FMEServerException.
 */
package COM.elrolix.fmeserver.namedconnection;

import COM.elrolix.fmeserver.FMEServerRequestCredential;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.namedconnection.FMENamedConnectionType;
import COM.elrolix.fmeserver.api.namedconnection.FMEWebServiceType;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnection;
import COM.elrolix.fmeserver.api.namedconnection.IFMENamedConnectionSchema;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV1ServiceInfo;
import COM.elrolix.fmeserver.api.namedconnection.IFMEOAuthV1Token;
import COM.elrolix.fmeserver.api.namedconnection.IFMEWebService;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.utility.MessageLogger;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface INamedConnectionManager {

	/**
	 * The three name-list overloads filter by a raw request map, by one connection type or by a
	 * family name string.
	 */
	public List<String> getNamedConnectionNames(FMEServerRequestCredential server, Map<String, String> request) throws FMEServerException, FMEServerAuthorizationException;
	
	public List<String> getNamedConnectionNames(FMEServerRequestCredential server, FMENamedConnectionType group) throws FMEServerException, FMEServerAuthorizationException;
	
	public List<String> getNamedConnectionNames(FMEServerRequestCredential server, String familyName) throws FMEServerException, FMEServerAuthorizationException;

	
	/**
	 * Same filters as the name lists but returns full connection objects; one overload accepts
	 * several types at once.
	 */
	public List<IFMENamedConnection> getNamedConnections(FMEServerRequestCredential server, Map<String, String> request) throws FMEServerException, FMEServerAuthorizationException;
	
	public List<IFMENamedConnection> getNamedConnections(FMEServerRequestCredential server, FMENamedConnectionType group) throws FMEServerException, FMEServerAuthorizationException;
	
	public List<IFMENamedConnection> getNamedConnections(FMEServerRequestCredential server, List<FMENamedConnectionType> groups) throws FMEServerException, FMEServerAuthorizationException;
	
	public List<IFMENamedConnection> getNamedConnections(FMEServerRequestCredential server, String familyName) throws FMEServerException, FMEServerAuthorizationException;

	
	/**
	 * Lookups here are scoped by an identity rather than a request credential, either by name or
	 * by nonce.
	 */
	public IFMENamedConnection getNamedConnection(IFMEIdentity identity, String name) throws FMEServerException;

	public IFMENamedConnection getNamedConnectionByNonce(IFMEIdentity identity, String nonce) throws FMEServerException;
	
	
	/**
	 * Adding takes a credential but updating does not, so only creation carries caller
	 * credentials.
	 */
	public void addNamedConnection(IFMENamedConnection nc, FMEServerRequestCredential credential) throws FMEServerException;
	
	public void updateNamedConnection(IFMENamedConnection nc) throws FMEServerException;
	
	/**
	 * The boolean result lets a caller tell a removal apart from a call that removed nothing.
	 */
	public boolean removeNamedConnection(String name) throws FMEServerException;

	public boolean namedConnectionExists(String name) throws FMEServerException;

	
	public IFMENamedConnectionSchema getNamedConnectionSchema(String connectionName) throws FMEServerException;

	public List<IFMENamedConnectionSchema> getNamedConnectionSchemas(Map<String, String> request) throws FMEServerException;
	
	public List<String> getNamedConnectionFamilyNames(Map<String, String> request) throws FMEServerException;


	/**
	 * The two flags choose whether passwords and dependencies go into the XML file; the returned
	 * String is left to the implementation.
	 */
	public String exportNamedConnections(Collection<String> names, File xmlFile, boolean isIncludePasswords, boolean isIncludeDependencies) throws FMEServerException;
	
	/**
	 * Same as the overload above but takes no name collection to select which connections go out.
	 */
	public String exportNamedConnections(File xmlFile, boolean isIncludePasswords, boolean isIncludeDependencies) throws FMEServerException;
	
	/**
	 * The overwrite flag decides how existing connections with clashing names are handled, and
	 * messages go to the supplied logger.
	 */
	public void importNamedConnections(File xmlFile, Map<String, String> request, boolean isOverwriteExisting, MessageLogger logger) throws FMEServerException;

	/**
	 * Returns void, so the two lists passed in are the only way data comes back; callers must pass
	 * mutable lists.
	 */
	public void readExportedData(File file, List<String> nameBuffer, List<String> familyBuffer) throws FMEServerException;


	public IFMEWebService getWebService(String name) throws FMEServerException;
	
	public List<IFMEWebService> getWebServices(List<FMEWebServiceType> types) throws FMEServerException;
	
	/**
	 * existingName is passed apart from the service object, so a save can refer to a service under
	 * a different stored name.
	 */
	public void saveWebService(IFMEWebService webService, String existingName) throws FMEServerException;
	
	public void deleteWebService(String name) throws FMEServerException;
	
	public List<String> getWebServiceNames(FMEWebServiceType type) throws FMEServerException;

	public List<String> getWebServiceNames(List<FMEWebServiceType> types) throws FMEServerException;

	public Map<String, String> refreshAuthorizationInfo(String name) throws FMEServerException;
	
	public boolean webServiceExists(String name) throws FMEServerException;
	
	/**
	 * Takes the service name and an authorization code, and returns nothing to the caller.
	 */
	public void retrieveAccessTokenForCode(String serviceName, String code) throws FMEServerException;
	
	public void refreshProxyConfig() throws FMEServerException;
	
	/**
	 * The force flag and boolean result are left to the implementation to define.
	 */
	public boolean recrypt(boolean force) throws FMEServerException;

	
	/**
	 * In OAuth v1 a request token is obtained first; its token, secret and the user's verifier are
	 * then exchanged for an access token.
	 */
	public IFMEOAuthV1Token getOAuthV1RequestToken(String serviceName) throws FMEServerException;
	
	public IFMEOAuthV1Token getOAuthV1AccessToken(String serviceName, String token, String tokenSecret, String verifier) throws FMEServerException;
	
	public IFMEOAuthV1ServiceInfo getServiceInfo(String name) throws FMEServerException;
	
	public void addServiceInfo(IFMEOAuthV1ServiceInfo info) throws FMEServerException;
	
	public void updateServiceInfo(IFMEOAuthV1ServiceInfo info) throws FMEServerException;
	
	public void deleteServiceInfo(String name) throws FMEServerException;
	
	/**
	 * Service info can be deleted either by name or by numeric id.
	 */
	public void deleteServiceInfo(long id) throws FMEServerException;
	
	
}
