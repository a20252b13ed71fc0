/*
 * Declares the operations on stored named connections and the things around them. These are
 * listing and lookup, add, update and remove, export and import to files, web services, database
 * types, OAuth authorization refresh, proxy refresh, re-encryption, and OAuth v1 tokens and
 * service info. The listing methods take a request credential and may throw
 * FMEServerAuthorizationException. The other methods declare only FMEServerException.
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

public interface INamedConnectionManager 
{
    /**
     * The listing overloads differ only in the filter: a parameter map, one connection type, a
     * list of types, or a family name. Each returns names or full connection objects.
     */
    public List<String> getNamedConnectionNames(FMEServerRequestCredential requestCredential, Map<String, String> params) throws FMEServerException, FMEServerAuthorizationException;
    
    public List<String> getNamedConnectionNames(FMEServerRequestCredential requestCredential, FMENamedConnectionType type) throws FMEServerException, FMEServerAuthorizationException;
    
    public List<String> getNamedConnectionNames(FMEServerRequestCredential requestCredential, String family) throws FMEServerException, FMEServerAuthorizationException;
    
    public List<IFMENamedConnection> getNamedConnections(FMEServerRequestCredential requestCredential, Map<String, String> params) throws FMEServerException, FMEServerAuthorizationException;
    
    public List<IFMENamedConnection> getNamedConnections(FMEServerRequestCredential requestCredential, FMENamedConnectionType type) throws FMEServerException, FMEServerAuthorizationException;
    
    public List<IFMENamedConnection> getNamedConnections(FMEServerRequestCredential requestCredential, List<FMENamedConnectionType> types) throws FMEServerException, FMEServerAuthorizationException;

    public List<IFMENamedConnection> getNamedConnections(FMEServerRequestCredential requestCredential, String family) throws FMEServerException, FMEServerAuthorizationException;
    
    /**
     * Looks up by name for a given identity; getNamedConnectionByNonce does the same using a nonce
     * instead of a name.
     */
    public IFMENamedConnection getNamedConnection(IFMEIdentity identity, String name) throws FMEServerException;
    
    public IFMENamedConnection getNamedConnectionByNonce(IFMEIdentity identity, String nonce) throws FMEServerException;

    /**
     * Adding takes a request credential, but update and remove do not, so any access checks for
     * those must happen before they are called.
     */
    public void addNamedConnection(IFMENamedConnection connection, FMEServerRequestCredential requestCredential) throws FMEServerException;
    
    public void updateNamedConnection(IFMENamedConnection connection) throws FMEServerException;
    
    /**
     * Returns a boolean rather than throwing, so callers can tell whether a connection by that
     * name was removed.
     */
    public boolean removeNamedConnection(String name) throws FMEServerException;
    
    public boolean namedConnectionExists(String name) throws FMEServerException;
    
    public IFMENamedConnectionSchema getNamedConnectionSchema(String family) throws FMEServerException;
    
    public List<IFMENamedConnectionSchema> getNamedConnectionSchemas(Map<String, String> params) throws FMEServerException;
    
    public List<String> getNamedConnectionFamilyNames(Map<String, String> params) throws FMEServerException;    
    
    /**
     * Exports the named connections, or only those listed in names, to the given file. The
     * doProtect and clearText flags choose how values are written, and the result is a String.
     */
    public String exportNamedConnections(Collection<String> names, File file, boolean doProtect, boolean clearText) throws FMEServerException;
    
    public String exportNamedConnections(File file, boolean doProtect, boolean clearText) throws FMEServerException;
    
    /**
     * The uuids map, retainId and doUnprotect control how ids and protected values are restored.
     * The given logger and moderator take part in the import.
     */
    public void importNamedConnections(File file, Map<String, UUID> uuids, boolean retainId, boolean doUnprotect, MessageLogger msgLogger, IConnectionImportModerator moderator) throws FMEServerException;
    
    /**
     * Returns nothing, so its results can reach the caller only through the uuids, names and
     * families lists passed in.
     */
    public void readExportedData(File xml, List<String> uuids, List<String> names, List<String> families) throws FMEServerException;
    
    public List<IFMENamedConnection> readNamedConnections(File file) throws FMEServerException;
    
    public IFMEWebService getWebService(String name) throws FMEServerException;
    
    public List<IFMEWebService> getWebServices(List<FMEWebServiceType> types) throws FMEServerException;
    
    public void saveWebService(IFMEWebService webService, String name) throws FMEServerException;
    
    public void deleteWebService(String name) throws FMEServerException;
    
    public void deleteDatabaseType(String type) throws FMEServerException;
    
    public List<String> getWebServiceNames(FMEWebServiceType type) throws FMEServerException;
    
    public List<String> getWebServiceNames(List<FMEWebServiceType> types) throws FMEServerException;
    
    /**
     * Refreshes authorization for a web-service family and returns the resulting key/value map.
     */
    public Map<String, String> refreshAuthorizationInfo(String family) throws FMEServerException;
    
    public boolean webServiceExists(String name) throws FMEServerException;
    
    public boolean databaseTypeExists(String name) throws FMEServerException;
    
    /**
     * Takes an authorization code for the given family; the method returns nothing.
     */
    public void retrieveAccessTokenForCode(String family, String code) throws FMEServerException;
    
    public void refreshProxyConfig() throws FMEServerException;

    /**
     * forcePwdRecrypt selects whether passwords are forced through re-encryption; the boolean
     * result tells the caller the outcome.
     */
    public boolean recrypt(boolean forcePwdRecrypt) throws FMEServerException;
    
    /**
     * The OAuth v1 exchange takes two calls: first get a request token, then pass its token, the
     * verifier and a session handle to getOAuthV1AccessToken.
     */
    public IFMEOAuthV1Token getOAuthV1RequestToken(String name) throws FMEServerException;
    
    public IFMEOAuthV1Token getOAuthV1AccessToken(String name, String oauthToken, String oauthVerifier, String sessionHandle) throws FMEServerException;

    public IFMEOAuthV1ServiceInfo getServiceInfo(String name) throws FMEServerException;

    public void addServiceInfo(IFMEOAuthV1ServiceInfo serviceInfo) throws FMEServerException;

    public void updateServiceInfo(IFMEOAuthV1ServiceInfo serviceInfo) throws FMEServerException;

    /**
     * Service info can be deleted by either a String id or a long id.
     */
    public void deleteServiceInfo(String id) throws FMEServerException;

    public void deleteServiceInfo(long id) throws FMEServerException;
}
