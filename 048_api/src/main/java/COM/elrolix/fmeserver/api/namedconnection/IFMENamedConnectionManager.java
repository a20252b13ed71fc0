package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;
import java.util.Map;

/**
 * Defines the interface of a manager for Named Connections, along with
 * connection schemas and connection families. Also defines web service
 * management functions.
 * 
 */
public interface IFMENamedConnectionManager {

	/**
	 * Creates a new instance of IFMEDatabaseConnection.
	 * 
	 * @param name
	 *            the connection name
	 * @param familyName
	 *            the connection family name
	 * @param keyDefs
	 *            map of authentication key definitions
	 * @return the new IFMEDatabaseConnection instance
	 */
	IFMEDatabaseConnection createDatabaseNamedConnection(String name, String familyName, Map<String, String> keyDefs);

	/**
	 * Creates a new instance of IFMEBasicConnection.
	 * 
	 * @param name
	 *            the connection name
	 * @param familyName
	 *            the connection family name
	 * @param login
	 *            the login name
	 * @param password
	 *            the password
	 * @param authenticationMethod
	 *            the authentication method
	 * @return the new IFMEBasicConnection instance
	 */
	IFMEBasicConnection createBasicNamedConnection(String name, String familyName, String login, String password, FMEHTTPAuthMethod authenticationMethod);

	/**
	 * Creates a new instance of IFMETokenConnection.
	 * 
	 * @param name
	 *            the connection name
	 * @param familyName
	 *            the connection family name
	 * @param keyDefs
	 *            the key definitions
	 * @param accessToken
	 *            the access token
	 * @param expiryTime
	 *            the expiry time
	 * @return the new IFMETokenConnection instance
	 */
	IFMETokenConnection createTokenNamedConnection(String name, String familyName, Map<String, String> keyDefs, String accessToken, long expiryTime);

	/**
	 * Creates a new instance of IFMEOAuthV2Connection.
	 * 
	 * @param name
	 *            the connection name
	 * @param familyName
	 *            the connection family name
	 * @param accessToken
	 *            the access token
	 * @param refreshToken
	 *            the refresh token
	 * @param expiryTime
	 *            the expiry time
	 * @return the new IFMEOAuthV2Connection instance
	 */
	IFMEOAuthV2Connection createOAuthV2NamedConnection(String name, String familyName, String accessToken, String refreshToken, long expiryTime);

	/**
	 * Creates a new instance of IFMEOAuthV1Connection.
	 * 
	 * @param name
	 *            the connection name
	 * @param familyName
	 *            the connection family name
	 * @param tokenSecret
	 *            the token secret
	 * @param accessToken
	 *            the access token
	 * @return the new IFMEOAuthV1Connection instance
	 */
	IFMEOAuthV1Connection createOAuthV1NamedConnection(String name, String familyName, String tokenSecret, String accessToken);

	/**
	 * Gets a list of connection names filtered for a set of properties and
	 * values.
	 * 
	 * @param propertyMap
	 *            map of property/value pairs
	 * @return a list of connection names that match the filter
	 * 
	 * @throws FMEServerException
	 */
	List<String> getNamedConnectionNames(Map<String, String> propertyMap) throws FMEServerException;

	/**
	 * Gets a list of connection names filtered by connection type.
	 * 
	 * @param type
	 *            the requested connection type
	 * @return a list of names of connections of the specified type
	 * @throws FMEServerException
	 */
	List<String> getNamedConnectionNames(FMENamedConnectionType type) throws FMEServerException;

	/**
	 * Gets a list of connection names filtered by connection family.
	 * 
	 * @param family
	 *            the requested connection family
	 * @return a list of connection names
	 * @throws FMEServerException
	 */
	List<String> getNamedConnectionNames(String family) throws FMEServerException;

	/**
	 * Gets a list of connections filtered for a set of properties and values.
	 * 
	 * @param propertyMap
	 *            map of property/value pairs
	 * @return a list of connections that match the filter
	 * 
	 * @throws FMEServerException
	 */
	List<IFMENamedConnection> getNamedConnections(Map<String, String> propertyMap) throws FMEServerException;

	/**
	 * Gets a list of connections filtered by connection type.
	 * 
	 * @param type
	 *            the requested connection type
	 * @return a list of named connections
	 * @throws FMEServerException
	 */
	List<IFMENamedConnection> getNamedConnections(FMENamedConnectionType type) throws FMEServerException;

	/**
	 * Gets a list of connections filtered by connection type.
	 * 
	 * @param types
	 *            a list containing the desired connection types
	 * @return a list of named connections
	 * @throws FMEServerException
	 */
	List<IFMENamedConnection> getNamedConnections(List<FMENamedConnectionType> types) throws FMEServerException;

	/**
	 * Gets a list of connections filtered by connection family.
	 * 
	 * @param family
	 *            the requested connection family
	 * @return a list of named connections
	 * @throws FMEServerException
	 */
	List<IFMENamedConnection> getNamedConnections(String family) throws FMEServerException;

	/**
	 * Gets the connection by name.
	 * 
	 * @param connectionName
	 *            the connection name
	 * @return the connection or null if non exists
	 * @throws FMEServerException
	 */
	IFMENamedConnection getNamedConnection(String connectionName) throws FMEServerException;

	/**
	 * Gets the connection by Nonce (Oauth)
	 * 
	 * @param nonce
	 *            the Nonce (once-only value for the duration of the session).
	 * @return the connection or null if non exists
	 * @throws FMEServerException
	 */
	IFMENamedConnection getNamedConnectionByNonce(String nonce) throws FMEServerException;

	/**
	 * Adds a connection.
	 * 
	 * @param namedConnection
	 * @throws FMEServerException
	 */
	void addNamedConnection(IFMENamedConnection namedConnection) throws FMEServerException;

	/**
	 * Updates a connection. If the family did not exist yet, it will be created
	 * 
	 * @param connection
	 * @throws FMEServerException
	 */
	void updateNamedConnection(IFMENamedConnection connection) throws FMEServerException;

	/**
	 * Removes the connections that are named in the name list.
	 * 
	 * @param name
	 *            the connection name or names separated with | (pipe)
	 * @return true if the connection was successfully removed
	 * 
	 * @throws FMEServerException
	 */
	boolean removeNamedConnection(String name) throws FMEServerException;

	/**
	 * Checks if a connection of the given name exists
	 * 
	 * @param connectionName
	 * @return true if a connection of the given name exists, false otherwise
	 * 
	 * @throws FMEServerException
	 */
	boolean namedConnectionExists(String connectionName) throws FMEServerException;

	/**
	 * Gets the schema associated to a family of Named Connections.
	 * 
	 * @param familyName
	 *            the family name, e.g., Oracle_Spatial, MySQL,
	 *            MicrosoftExcelBasic
	 * @return the schema or null if not found
	 * @throws FMEServerException
	 */
	IFMENamedConnectionSchema getNamedConnectionSchema(String familyName) throws FMEServerException;

	/**
	 * Gets a list of the Named Connection schemas.
	 * 
	 * @param propertyMap
	 *            pairs of property/value to use as a filter on the
	 *            Connection Schema list
	 * @return list of schemas
	 * @throws FMEServerException
	 */
	List<IFMENamedConnectionSchema> getNamedConnectionSchemas(Map<String, String> propertyMap)
			throws FMEServerException;

	/**
	 * Gets a list of all Named Connection family names.
	 * 
	 * @param propertyMap
	 *            pairs of property/value to use as a filter on the connections
	 * @return list of all connexion family name
	 * @throws FMEServerException
	 */
	List<String> getNamedConnectionFamilyNames(Map<String, String> propertyMap) throws FMEServerException;

	/**
	 * Gets a web service by name.
	 * 
	 * @param name
	 *            the web service name
	 * @return a web service or null if not found
	 * @throws FMEServerException
	 */
	public IFMEWebService getWebService(String name) throws FMEServerException;

	/**
	 * Add or update a web service, overwriting an existing service.
	 * 
	 * @param webService
	 *            the web service
	 * @param parameters
	 *            the credentials that allow access to the service
	 * @throws FMEServerException
	 */
	public void saveWebService(IFMEWebService webService, String parameters) throws FMEServerException;

	/**
	 * Deletes a web service.
	 * 
	 * @param name
	 *            the name of the web service to be deleted
	 * @throws FMEServerException
	 */
	public void deleteWebService(String name) throws FMEServerException;

	/**
	 * Gets a list of web services of a given type.
	 * 
	 * @param type
	 *            the type of services requested
 	 * @return a list that contains names of services of the given type
	 * @throws FMEServerException
	 */
	public List<String> getWebServiceNames(FMEWebServiceType type) throws FMEServerException;

	/**
	 * Gets a list of web services of a variety of types.
	 * 
	 * @param types
	 *            types of services requested
	 * @return a list that contains names of services of the requested types
	 * @throws FMEServerException
	 */
	public List<String> getWebServiceNames(List<FMEWebServiceType> types) throws FMEServerException;

	/**
	 * Gets a list of web services of identified of types.
	 * 
	 * @param types
	 *            types of services requested
	 * @return a list that contains services of the requested types
	 * @throws FMEServerException
	 */
	public List<IFMEWebService> getWebServices(List<FMEWebServiceType> types) throws FMEServerException;

	/**
	 * Retrieves the refreshed token and put back into the original connection.
	 * 
	 * @param nonce
	 * @return connection map
	 * @throws FMEServerException
	 */
	public Map<String, String> refreshAuthorizationInfo(String nonce) throws FMEServerException;

	/**
	 * Checks if a web service of the given name exists
	 * 
	 * @param name
	 * @return true if exists, false otherwise
	 * @throws FMEServerException
	 */
	public boolean webServiceExists(String name) throws FMEServerException;

	/**
	 * Gets the instance of the IFMEOAuthV1ServiceManager accociated to this instance.
	 * 
	 * @return IFMEOAuthV1ServiceManager instance
	 * @throws FMEServerException
	 */
	public IFMEOAuthV1ServiceManager getOAuthV1ServiceManager() throws FMEServerException;

	/**
	 * Creates a basic service
	 * @param name
	 * @param description
	 * @param helpURL
	 * @param sourceWebServiceName
	 * @param isDerivedWebService
	 * @param isInstalledWebService
	 * @param authenticationMethod
	 * @return IFMEBasicService
	 */
	IFMEBasicService createBasicService(String name, String description, String helpURL, String sourceWebServiceName, boolean isDerivedWebService, boolean isInstalledWebService, FMEHTTPAuthMethod authenticationMethod);

	/**
	 * Creates a token service
	 * @param name
	 * @param description
	 * @param helpURL
	 * @param sourceWebServiceName
	 * @param isDerivedWebService
	 * @param isInstalledWebService
	 * @param accessTokenURL
	 * @param keyDefinitions
	 * @param accessTokenRequestFormat
	 * @param accessTokenResponseFormat
	 * @param expiryTimeResponseFormat
	 * @param authorizationHeaderFormat
	 * @param expiryTimeType
	 * @param expiryTimeFormat
	 * @param accessTokenHeaders
	 * @return IFMETokenService
	 */
	IFMETokenService createTokenService(String name, String description, String helpURL, String sourceWebServiceName, boolean isDerivedWebService, boolean isInstalledWebService, String accessTokenURL, Map<String, String> keyDefinitions, String accessTokenRequestFormat, String accessTokenResponseFormat, String expiryTimeResponseFormat, String authorizationHeaderFormat, FMETimeType expiryTimeType, String expiryTimeFormat, Map<String, String> accessTokenHeaders);

	/**
	 * Creates an OAUTH2 service
	 * @param name
	 * @param description
	 * @param helpURL
	 * @param sourceWebServiceName
	 * @param isDerivedWebService
	 * @param isInstalledWebService
	 * @param clientID
	 * @param clientSecret
	 * @param authorizationURL
	 * @param authCodeForURL
	 * @param tokenRefreshURL
	 * @param tokenRefreshRequestFormat
	 * @param redirectURI
	 * @param supportHeaderAuthorization
	 * @param supportQueryStringAuthorization
	 * @param apiTokenItemName
	 * @return IFMEOAuthV2Service
	 */
	IFMEOAuthV2Service createOAuthV2Service(String name, String description, String helpURL, String sourceWebServiceName, boolean isDerivedWebService, boolean isInstalledWebService, String clientID, String clientSecret, String authorizationURL, String authCodeForURL, String tokenRefreshURL, String tokenRefreshRequestFormat, String redirectURI, boolean supportHeaderAuthorization, boolean supportQueryStringAuthorization, String apiTokenItemName);

	/**
	 * Creates an OAUTH1 service
	 * @param name
	 * @param description
	 * @param helpURL
	 * @param sourceWebServiceName
	 * @param isDerivedWebService
	 * @param isInstalledWebService
	 * @param consumerKey
	 * @param consumerSecret
	 * @param requestTokenURL
	 * @param accessTokenURL
	 * @param authorizationURL
	 * @param callbackURL
	 * @return IFMEOAuthV1Service
	 */
	IFMEOAuthV1Service createOAuthV1Service(String name, String description, String helpURL, String sourceWebServiceName, boolean isDerivedWebService, boolean isInstalledWebService, String consumerKey, String consumerSecret, String requestTokenURL, String accessTokenURL, String authorizationURL, String callbackURL);
}
