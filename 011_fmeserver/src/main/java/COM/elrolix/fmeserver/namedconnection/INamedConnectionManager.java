/*
 * Declares, without implementing, the operations for managing named connections, their schemas,
 * file export and import, web services and OAuth 1.0 service records. Connection lookups come in
 * overloads that differ only in how the results are narrowed: a filter map, one type, a list of
 * types or a type name. Connection listings and adding a connection take a caller credential, and
 * single lookups take an identity. Update, removal, schema and web service operations take only
 * names or objects. Every method declares FMEServerException, and the listings that take a
 * credential also declare FMEServerAuthorizationException.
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
import java.util.UUID;

public abstract interface INamedConnectionManager
{
  /**
   * The three name-only overloads mirror the matching getNamedConnections overloads but return
   * just names.
   */
  public abstract List<String> getNamedConnectionNames(FMEServerRequestCredential credential, Map<String, String> filters)
    throws FMEServerException, FMEServerAuthorizationException;
  
  public abstract List<String> getNamedConnectionNames(FMEServerRequestCredential credential, FMENamedConnectionType type)
    throws FMEServerException, FMEServerAuthorizationException;
  
  public abstract List<String> getNamedConnectionNames(FMEServerRequestCredential credential, String typeName)
    throws FMEServerException, FMEServerAuthorizationException;
  
  public abstract List<IFMENamedConnection> getNamedConnections(FMEServerRequestCredential credential, Map<String, String> filters)
    throws FMEServerException, FMEServerAuthorizationException;
  
  public abstract List<IFMENamedConnection> getNamedConnections(FMEServerRequestCredential credential, FMENamedConnectionType type)
    throws FMEServerException, FMEServerAuthorizationException;
  
  /**
   * The list-of-types filter exists only for full connection objects; no getNamedConnectionNames
   * overload accepts a list of types.
   */
  public abstract List<IFMENamedConnection> getNamedConnections(FMEServerRequestCredential credential, List<FMENamedConnectionType> types)
    throws FMEServerException, FMEServerAuthorizationException;
  
  public abstract List<IFMENamedConnection> getNamedConnections(FMEServerRequestCredential credential, String typeName)
    throws FMEServerException, FMEServerAuthorizationException;
  
  /**
   * Single lookups take an IFMEIdentity rather than a request credential, and unlike the listings
   * they declare no authorization exception.
   */
  public abstract IFMENamedConnection getNamedConnection(IFMEIdentity identity, String name)
    throws FMEServerException;
  
  /**
   * Finds a connection by nonce instead of by name, under the same identity parameter as the name
   * lookup.
   */
  public abstract IFMENamedConnection getNamedConnectionByNonce(IFMEIdentity identity, String nonce)
    throws FMEServerException;
  
  /**
   * Adding is the only write that takes a credential; update and removal work without one.
   */
  public abstract void addNamedConnection(IFMENamedConnection connection, FMEServerRequestCredential credential)
    throws FMEServerException;
  
  public abstract void updateNamedConnection(IFMENamedConnection connection)
    throws FMEServerException;
  
  /**
   * Reports the outcome as a boolean, whereas deleteWebService and deleteServiceInfo return
   * nothing.
   */
  public abstract boolean removeNamedConnection(String name)
    throws FMEServerException;
  
  public abstract boolean namedConnectionExists(String name)
    throws FMEServerException;
  
  public abstract IFMENamedConnectionSchema getNamedConnectionSchema(String name)
    throws FMEServerException;
  
  public abstract List<IFMENamedConnectionSchema> getNamedConnectionSchemas(Map<String, String> filters)
    throws FMEServerException;
  
  public abstract List<String> getNamedConnectionFamilyNames(Map<String, String> filters)
    throws FMEServerException;
  
  /**
   * Both export overloads return a String; this one limits the export to the given names, and the
   * two flags decide whether web services and credentials go into the file.
   */
  public abstract String exportNamedConnections(Collection<String> names, File file, boolean includeWebServices, boolean includeCredentials)
    throws FMEServerException;
  
  public abstract String exportNamedConnections(File file, boolean includeWebServices, boolean includeCredentials)
    throws FMEServerException;
  
  /**
   * Import takes a map from String keys to owner UUIDs and an overwrite flag, and reports through
   * the supplied MessageLogger rather than through a return value.
   */
  public abstract void importNamedConnections(File file, Map<String, UUID> ownerIds, boolean overwrite, MessageLogger logger)
    throws FMEServerException;
  
  public abstract void readExportedData(File file, List<String> connectionNames, List<String> webServiceNames)
    throws FMEServerException;
  
  public abstract IFMEWebService getWebService(String name)
    throws FMEServerException;
  
  public abstract List<IFMEWebService> getWebServices(List<FMEWebServiceType> types)
    throws FMEServerException;
  
  public abstract void saveWebService(IFMEWebService webService, String originalName)
    throws FMEServerException;
  
  public abstract void deleteWebService(String name)
    throws FMEServerException;
  
  public abstract List<String> getWebServiceNames(FMEWebServiceType type)
    throws FMEServerException;
  
  public abstract List<String> getWebServiceNames(List<FMEWebServiceType> types)
    throws FMEServerException;
  
  /**
   * Returns its result as a String-to-String map keyed by the service name given.
   */
  public abstract Map<String, String> refreshAuthorizationInfo(String name)
    throws FMEServerException;
  
  public abstract boolean webServiceExists(String name)
    throws FMEServerException;
  
  public abstract void retrieveAccessTokenForCode(String state, String code)
    throws FMEServerException;
  
  public abstract void refreshProxyConfig()
    throws FMEServerException;
  
  /**
   * The force flag and the boolean result are the only inputs and outputs; what the boolean means
   * is left to implementations.
   */
  public abstract boolean recrypt(boolean force)
    throws FMEServerException;
  
  /**
   * In the OAuth 1.0 flow a request token is obtained first, and after the user authorizes it, the
   * token, its secret and the verifier are exchanged for an access token through
   * getOAuthV1AccessToken.
   */
  public abstract IFMEOAuthV1Token getOAuthV1RequestToken(String serviceName)
    throws FMEServerException;
  
  public abstract IFMEOAuthV1Token getOAuthV1AccessToken(String serviceName, String token, String tokenSecret, String verifier)
    throws FMEServerException;
  
  /**
   * Service info records are read and deleted by name, added and updated as whole objects, and can
   * also be deleted by a numeric id through the overload below.
   */
  public abstract IFMEOAuthV1ServiceInfo getServiceInfo(String name)
    throws FMEServerException;
  
  public abstract void addServiceInfo(IFMEOAuthV1ServiceInfo serviceInfo)
    throws FMEServerException;
  
  public abstract void updateServiceInfo(IFMEOAuthV1ServiceInfo serviceInfo)
    throws FMEServerException;
  
  public abstract void deleteServiceInfo(String name)
    throws FMEServerException;
  
  public abstract void deleteServiceInfo(long id)
    throws FMEServerException;
}
