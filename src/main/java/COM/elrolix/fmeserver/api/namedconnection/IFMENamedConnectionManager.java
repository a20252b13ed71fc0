package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;
import java.util.Map;

/**
 * Manages named connections, the web services they are built on, and database types. Every method
 * that reads or stores declares FMEServerException. The create methods declare none, so building a
 * connection or service object raises no checked exception.
 */
public interface IFMENamedConnectionManager {
   
   /**
    * Each create method returns a connection object built from its arguments. addNamedConnection
    * and updateNamedConnection take objects of this kind.
    */
   public IFMEDatabaseConnection createDatabaseNamedConnection(String namedConnectionName, String databaseTypeName, Map<String, String> databaseConnectionPropertyMap);
   
   public IFMEBasicConnection createBasicNamedConnection(String namedConnectionName, String description, String userName, String password, FMEHTTPAuthMethod authMethod);
   
   public IFMETokenConnection createTokenNamedConnection(String namedConnectionName, String description, Map<String, String> tokenHeaders, String tokenValue, long tokenExpiry);
   
   public IFMEOAuthV2Connection createOAuthV2NamedConnection(String namedConnectionName, String description, String accessToken, String refreshToken, long expiration, Map<String, String> serviceSettings);
   
   public IFMEOAuthV1Connection createOAuthV1NamedConnection(String namedConnectionName, String description, String oauthConsumerKey, String oauthConsumerSecret);
   
   /**
    * The overloads take a filter map, one FMENamedConnectionType, or a type family name. A bare
    * null argument does not compile, because Java cannot choose among them without a cast.
    */
   public List<String> getNamedConnectionNames(Map<String, String> filter) throws FMEServerException;
   
   public List<String> getNamedConnectionNames(FMENamedConnectionType type) throws FMEServerException;
   
   public List<String> getNamedConnectionNames(String typeFamilyName) throws FMEServerException;
   
   /**
    * Like getNamedConnectionNames, but returns the connection objects. There is an extra overload
    * that takes a list of types, so a bare null argument also needs a cast here.
    */
   public List<IFMENamedConnection> getNamedConnections(Map<String, String> filter) throws FMEServerException;
   
   public List<IFMENamedConnection> getNamedConnections(FMENamedConnectionType type) throws FMEServerException;
   
   public List<IFMENamedConnection> getNamedConnections(List<FMENamedConnectionType> types) throws FMEServerException;
   
   public List<IFMENamedConnection> getNamedConnections(String typeFamilyName) throws FMEServerException;
   
   /**
    * Takes the caller's user roles as well as the name, unlike getNamedConnection, which takes
    * only the name.
    */
   public IFMENamedConnection getNamedConnectionByUserRoles(String namedConnectionName, List<String> userRoles) throws FMEServerException;
   
   public IFMENamedConnection getNamedConnection(String namedConnectionName) throws FMEServerException;
   
   /**
    * Looks a connection up by a nonce instead of by its name.
    */
   public IFMENamedConnection getNamedConnectionByNonce(String nonce) throws FMEServerException;
   
   public void addNamedConnection(IFMENamedConnection namedConnection) throws FMEServerException;
   
   public void updateNamedConnection(IFMENamedConnection namedConnection) throws FMEServerException;
   
   public boolean removeNamedConnection(String namedConnectionName) throws FMEServerException;
   
   public boolean namedConnectionExists(String namedConnectionName) throws FMEServerException;
   
   public IFMENamedConnectionSchema getNamedConnectionSchema(String namedConnectionName) throws FMEServerException;
   
   public List<IFMENamedConnectionSchema> getNamedConnectionSchemas(Map<String, String> filter) throws FMEServerException;
   
   public List<String> getNamedConnectionFamilyNames(Map<String, String> filter) throws FMEServerException;
   
   /**
    * The service factories take long positional lists in which many neighbouring parameters share
    * a type (String or boolean). Swapped arguments still compile, so keep every call in the
    * declared order.
    */
   public IFMEBasicService createBasicService(String name, String description, String helpUrl, String sourceWebServiceName, boolean autoEnableWizard, boolean fromInstall, String markdownDescription, String markdownConnectionDescription, String connectionDescription, boolean defaultVerifySslCert, FMEHTTPAuthMethod httpAuthenticationMethod);
   
   /**
    * This factory takes helpWebServiceName where the other service factories take a help URL. Its
    * token URL parts come as a list and its timeout type as an FMETimeType.
    */
   public IFMETokenService createTokenService(String name, String description, String helpWebServiceName, String sourceWebServiceName, boolean autoEnableWizard, boolean fromInstall, String markdownDescription, String markdownConnectionDescription, String connectionDescription, boolean defaultVerifySslCert, String tokenName, Map<String, String> tokenHeaders, List<String> tokenUrlParts, String apiTokenName, String tokenRefreshUrl, String apiTokenTimeOutName, String apiTokenTimeOutFormat, FMETimeType apiTokenTimeOutType, String refreshTokenName, Map<String, String> tokenRefreshHeaders, boolean headerAuthorization, boolean queryStringAuthorization, String tokenRequestParameterFormat);
   
   /**
    * previousOauthKeys, previousOauthSecrets and previousOauthVersions are three separate lists.
    * Nothing in this signature ties their lengths together, so callers must keep them aligned
    * themselves.
    */
   public IFMEOAuthV2Service createOAuthV2Service(String name, String description, String helpUrl, String sourceWebService, boolean autoEnableWizard, boolean fromInstall, String markdownDescription, String markdownConnectionDescription, String connectionDescription, boolean defaultVerifySslCert, String clientIdName, String clientSecretName, String authorizationUrl, String accessTokenUrl, String tokenRefreshUrl, String redirectUri, String refreshTokenName, boolean headerAuthorization, boolean queryStringAuthorization, boolean clientSecretRequired, String userAgent, String codeChallengeMethod, Map<String, String> accessTokenRequestHeaders, Map<String, String> tokenRefreshRequestHeaders, List<String> previousOauthKeys, List<String> previousOauthSecrets, List<Integer> previousOauthVersions, String tokenRequestParameterFormat, int codeVerifierLength, String tokenRefreshRequestParameterFormat);
   
   public IFMEOAuthV1Service createOAuthV1Service(String name, String description, String helpUrl, String sourceWebServiceName, boolean autoEnableWizard, boolean fromInstall, String markdownDescription, String markdownConnectionDescription, String connectionDescription, boolean defaultVerifySslCert, String requestTokenUrl, String authorizeUrl, String accessTokenUrl, String signatureMethod, String oauthConsumerKeyName, String oauthConsumerSecretName);
   
   /**
   * Gets the web service by the name.
   *
   * @param webServiceName the name of the service to search for
   * @return the web service for the given name.
   * @throws FMEServerException 
   */
    public IFMEWebService getWebService(String webServiceName) throws FMEServerException;
    
    /**
   * Saves a web service. 
   *
   * @param webService the web service to be saved.
   * @param actionName the action name to perform.
   * @throws FMEServerException 
   */
    public void saveWebService(IFMEWebService webService, String actionName) throws FMEServerException;
    
    /**
   * Deletes a web service by name.
   *
   * @param webServiceName the name of the web service to delete.
   * @throws FMEServerException 
   */
    public void deleteWebService(String webServiceName) throws FMEServerException;
   
    /**
   * Gets the list of Web Services.
   *
   * @param type the type of web services to list.
   * @return a list of Web Service Names that exist for the
   *         given type.
   * @throws FMEServerException 
   */
    public List<String> getWebServiceNames(FMEWebServiceType type) throws FMEServerException;
    
    /**
   * Gets the list of Web Services for multiple types.
   *
   * @param typeList the list of <code>FMEWebServiceType</code> objects.
   * @return a <code>List<String></code> of Web Service Names that
   *         exist for the given types.
   * @throws FMEServerException 
   */
    public List<String> getWebServiceNames(List<FMEWebServiceType> typeList) throws FMEServerException;
    
    /**
   * Gets the list of Web Services for multiple types with loaded details.
   *
   * @param typeList the list of <code>FMEWebServiceType</code> objects.
   * @return a <code>List<IFMEWebService></code> of Web Services that
   *         exist for the given types.
   * 
   * @throws FMEServerException 
   */
    public List<IFMEWebService> getWebServices(List<FMEWebServiceType> typeList) throws FMEServerException;
    
    /**
   * Refreshes expired authorization token and updates the web service. 
   *
   * @param webServiceName the name of the web service to refresh.
   * @return the map of result status and details.
   * 
   * @throws FMEServerException 
   */
    public java.util.Map<String,String> refreshAuthorizationInfo(String webServiceName) throws FMEServerException;
    
    /**
   * Determines if a web service with the given name exists. 
   *
   * @param webServiceName the name of web service .
   * @return true the web service with the given name exists.
   * @throws FMEServerException 
   */
    public boolean webServiceExists(String webServiceName) throws FMEServerException;
    
    /**
   * Obtain an IFMEOAuthV1ServiceManager which can be used to perform the OAuth v1 authorization steps.
   *
   * @return IFMEOAuthV1ServiceManager object.
   * @throws FMEServerException 
   */
    public IFMEOAuthV1ServiceManager getOAuthV1ServiceManager() throws FMEServerException;
    
    /**
   * Determines if the given database type exists.
   * 
   * @param databaseTypeName the name of the database type.
   * 
   * @return true if a database type of the given name exists.
   * 
   * @throws FMEServerException
   */
   public boolean databaseTypeExists(String databaseTypeName) throws FMEServerException;
   
   /**
   * Deletes the given database type.
   * 
   * @param databaseTypeName the name of the database type to delete.
   * 
   * @throws FMEServerException
   */
   public void deleteDatabaseType(String databaseTypeName) throws FMEServerException;	
   
}
