/*
 * Declares the operations for managing named connections and web services. These are factories for
 * each connection and service kind, queries by name, filter, type or family, and add, update,
 * remove and existence checks. The create methods take plain values and declare no
 * FMEServerException, while every lookup and storage method declares it. Web services from the
 * create*Service methods are stored with saveWebService and read back with getWebService or
 * getWebServices. The four service kinds are the same four that FMEWebService.addElement and
 * getWebServiceFromElement can encode and decode.
 */
package COM.elrolix.fmeserver.api.namedconnection;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;
import java.util.Map;

public interface IFMENamedConnectionManager
{
    /**
     * Only database connections take a free-form property map; the other connection kinds take
     * their credentials as named arguments.
     */
    IFMEDatabaseConnection createDatabaseNamedConnection(String name,
                                                         String description,
                                                         Map<String, String> properties);

    IFMEBasicConnection createBasicNamedConnection(String name,
                                                   String description,
                                                   String url,
                                                   String userName,
                                                   FMEHTTPAuthMethod authMethod);

    /**
     * Token and OAuth 2.0 connections carry an expiry as a long beside the access token, and the
     * OAuth 2.0 form adds a refresh token and a map of response attributes.
     */
    IFMETokenConnection createTokenNamedConnection(String name,
                                                   String description,
                                                   Map<String, String> parameters,
                                                   String accessToken,
                                                   long accessTokenExpiryTime);

    IFMEOAuthV2Connection createOAuthV2NamedConnection(String name,
                                                       String description,
                                                       String accessToken,
                                                       String refreshToken,
                                                       long expiryTime,
                                                       Map<String, String> responseAttributes);

    /**
     * OAuth 1.0 connections hold a token and token secret and have no expiry parameter.
     */
    IFMEOAuthV1Connection createOAuthV1NamedConnection(String name,
                                                       String description,
                                                       String token,
                                                       String tokenSecret);

    /**
     * Connection names can be selected by a key/value filter map, by one connection type or by
     * family name.
     */
    List<String> getNamedConnectionNames(Map<String, String> filter) throws FMEServerException;

    List<String> getNamedConnectionNames(FMENamedConnectionType type) throws FMEServerException;

    List<String> getNamedConnectionNames(String familyName) throws FMEServerException;

    List<IFMENamedConnection> getNamedConnections(Map<String, String> filter) throws FMEServerException;

    List<IFMENamedConnection> getNamedConnections(FMENamedConnectionType type) throws FMEServerException;

    /**
     * The full-object queries add an overload taking several types at once, which the name queries
     * lack.
     */
    List<IFMENamedConnection> getNamedConnections(List<FMENamedConnectionType> types) throws FMEServerException;

    List<IFMENamedConnection> getNamedConnections(String familyName) throws FMEServerException;

    /**
     * Takes the caller's roles along with the name, whereas getNamedConnection takes the name
     * alone.
     */
    IFMENamedConnection getNamedConnectionByUserRoles(String name, List<String> roles) throws FMEServerException;

    IFMENamedConnection getNamedConnection(String name) throws FMEServerException;

    IFMENamedConnection getNamedConnectionByNonce(String nonce) throws FMEServerException;

    /**
     * Add and update take the whole connection object, while removal and existence checks take
     * only its name; removeNamedConnection reports its outcome as a boolean.
     */
    void addNamedConnection(IFMENamedConnection namedConnection) throws FMEServerException;

    void updateNamedConnection(IFMENamedConnection namedConnection) throws FMEServerException;

    boolean removeNamedConnection(String name) throws FMEServerException;

    boolean namedConnectionExists(String name) throws FMEServerException;

    /**
     * Schemas are fetched one at a time by name or as a list selected by a filter map, like
     * connection names.
     */
    IFMENamedConnectionSchema getNamedConnectionSchema(String name) throws FMEServerException;

    List<IFMENamedConnectionSchema> getNamedConnectionSchemas(Map<String, String> filter) throws FMEServerException;

    List<String> getNamedConnectionFamilyNames(Map<String, String> filter) throws FMEServerException;

    /**
     * The first twelve parameters of every create*Service method are the shared web service
     * attributes, in the same order the FMEOAuthV2Service constructor passes them to its
     * superclass; only the trailing parameters differ by kind. The basic kind adds just an
     * authentication method, whose attribute name FMEWebService defines as authenticationMethod.
     */
    IFMEBasicService createBasicService(String name,
                                        String description,
                                        String helpURL,
                                        String sourceWebServiceName,
                                        boolean isDerivedWebService,
                                        boolean isInstalledWebService,
                                        String markdownDescription,
                                        String connectionDescription,
                                        String markdownConnectionDescription,
                                        String packagePublisher,
                                        String packageName,
                                        boolean isPackage,
                                        FMEHTTPAuthMethod authMethod);

    /**
     * Each of the twelve token-specific parameters, from accessTokenURL to apiTokenItemName, has a
     * matching kXmlTokenService attribute-name constant in FMEWebService.
     */
    IFMETokenService createTokenService(String name,
                                        String description,
                                        String helpURL,
                                        String sourceWebServiceName,
                                        boolean isDerivedWebService,
                                        boolean isInstalledWebService,
                                        String markdownDescription,
                                        String connectionDescription,
                                        String markdownConnectionDescription,
                                        String packagePublisher,
                                        String packageName,
                                        boolean isPackage,
                                        String accessTokenURL,
                                        Map<String, String> keyDefinitions,
                                        String accessTokenRequestFormat,
                                        String accessTokenResponseFormat,
                                        String expiryTimeResponseFormat,
                                        String authorizationHeaderFormat,
                                        FMETimeType expiryTimeType,
                                        String expiryTimeFormat,
                                        Map<String, String> accessTokenHeaders,
                                        boolean supportHeaderAuthorization,
                                        boolean supportQueryStringAuthorization,
                                        String apiTokenItemName);

    /**
     * The parameters are exactly those of the FMEOAuthV2Service full constructor, in the same
     * order. The three prior-client lists are read as parallel lists by index, and if the result
     * is encoded through FMEOAuthV2Service.addElement, only as many entries as the shortest list
     * holds are written.
     */
    IFMEOAuthV2Service createOAuthV2Service(String name,
                                             String description,
                                             String helpURL,
                                             String sourceWebServiceName,
                                             boolean isDerivedWebService,
                                             boolean isInstalledWebService,
                                             String markdownDescription,
                                             String connectionDescription,
                                             String markdownConnectionDescription,
                                             String packagePublisher,
                                             String packageName,
                                             boolean isPackage,
                                             String clientID,
                                             String clientSecret,
                                             String authorizationURL,
                                             String authCodeForTokenURL,
                                             String tokenRefreshURL,
                                             String tokenRefreshRequestFormat,
                                             String redirectURI,
                                             boolean supportHeaderAuthorization,
                                             boolean supportQueryStringAuthorization,
                                             boolean clientSecretRequired,
                                             String apiTokenItemName,
                                             String userAgent,
                                             Map<String, String> authCodeForTokenHeaders,
                                             Map<String, String> tokenRefreshHeaders,
                                             List<String> priorClientIDs,
                                             List<String> priorClientSecrets,
                                             List<Integer> priorClientStates);

    /**
     * After the twelve shared parameters come six OAuth 1.0 values, each with a matching
     * kXmlOAuthV1Service attribute constant in FMEWebService.
     */
    IFMEOAuthV1Service createOAuthV1Service(String name,
                                            String description,
                                            String helpURL,
                                            String sourceWebServiceName,
                                            boolean isDerivedWebService,
                                            boolean isInstalledWebService,
                                            String markdownDescription,
                                            String connectionDescription,
                                            String markdownConnectionDescription,
                                            String packagePublisher,
                                            String packageName,
                                            boolean isPackage,
                                            String consumerKey,
                                            String consumerSecret,
                                            String requestTokenURL,
                                            String accessTokenURL,
                                            String authorizationURL,
                                            String callbackURL);

    IFMEWebService getWebService(String name) throws FMEServerException;

    /**
     * Takes the name separately from the service object, which also carries a name through
     * getName.
     */
    void saveWebService(IFMEWebService webService, String name) throws FMEServerException;

    /**
     * Unlike removeNamedConnection, deleting a web service returns no result.
     */
    void deleteWebService(String name) throws FMEServerException;

    /**
     * Names can be listed for one service type or several, but full service objects only for a
     * list of types.
     */
    List<String> getWebServiceNames(FMEWebServiceType type) throws FMEServerException;

    List<String> getWebServiceNames(List<FMEWebServiceType> types) throws FMEServerException;

    List<IFMEWebService> getWebServices(List<FMEWebServiceType> types) throws FMEServerException;

    /**
     * Selected by web service name rather than connection name, and returns its result as string
     * key/value pairs.
     */
    Map<String, String> refreshAuthorizationInfo(String serviceName) throws FMEServerException;

    boolean webServiceExists(String name) throws FMEServerException;

    /**
     * Returns a separate manager for OAuth 1.0 services, and fetching it can fail with
     * FMEServerException.
     */
    IFMEOAuthV1ServiceManager getOAuthV1ServiceManager() throws FMEServerException;
}
