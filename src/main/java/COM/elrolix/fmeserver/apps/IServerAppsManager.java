package COM.elrolix.fmeserver.apps;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.apps.IFMEImageMetadata;
import COM.elrolix.fmeserver.api.apps.IFMEServerARApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerApp;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuite;
import COM.elrolix.fmeserver.api.apps.IFMEServerAppSuiteLink;
import COM.elrolix.fmeserver.api.apps.IFMEServerAutomationApp;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Contract for storing and looking up four kinds of app: Server Apps, AR apps, App Suites and
 * Automation Apps. Each kind has its own list, count, add, update, import, remove, existence check
 * and file get, update, remove and export methods. Server Apps, AR apps and App Suites are
 * addressed by name for lookup, removal and file transfer. Automation Apps are removed and have
 * their files moved by UUID. The import variants also take a last modified date and the original
 * unique id, so an imported item can carry those values over rather than getting new ones. Every
 * method declares FMEServerException, so callers must handle a checked failure even on plain
 * existence checks and counts. Name-based lookups of an ID return Optional for Server Apps, AR
 * apps and App Suites, but getServerAutomationAppIDCaseInsensitive returns a bare UUID.
 */
public interface IServerAppsManager {

	/**
	 * Get All Server Apps on FME Server. The return doesn't contain binary file data.
	 * 
	 * @param identity The search string for identity owner , empty object will return all apps, empty string will return apps that don't have owner information, a valid string will return apps for that owner
	 * @param isCaseSensitive To indicate if search name is case-sensitive
	 * @return A list of Server App.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public List<IFMEServerApp> getServerAppsAll(IFMEIdentity identity,
			boolean isCaseSensitive) throws FMEServerException;
	
	/**
	 * Paged form of getServerAppsAll, in the same start and limit shape as getServerAppSuites and
	 * getServerAutomationAppsAllWithLimit. Unlike getServerAppsAll it takes no case-sensitivity
	 * flag. Both bounds are longs, and getNumServerApps gives the total to page against.
	 */
	public List<IFMEServerApp> getServerAppsAllWithLimit(IFMEIdentity identity, long start, long limit) throws FMEServerException;
	
	/**
	 * To get number of Server Apps.
	 * @param ownerName Owner name
	 * @return Number of Server App
	 * @throws FMEServerException
	 */
	public long getNumServerApps(String ownerName) throws FMEServerException;

    /**
     * Check new Server App name if valid or not
     * @param name
     * @throws FMEServerException
     */
    public void checkNewServerAppNameValid(String name) throws FMEServerException;

    /**
	 * Add Server App with App file and metadata to FME Server. The name field in IServerAPP is required.
	 *
	 * @param app             Server App created from webclient
	 * @param owner           Owner for the Server App
	 * @throws FMEServerException Failed to add the server app.
	 */
	public void addServerApp(IFMEServerApp app, IFMEIdentity owner)
			throws FMEServerException;

	/**
	 * Update Server App in FME Server.
	 * 
	 * @param app      Server App info
	 * @param oldAppId original app ID
	 * @throws FMEServerException Failed to update the server app.
	 */
	public void updateServerApp(IFMEServerApp app, UUID oldAppId)
			throws FMEServerException;
	
	/**
	 * Add Server App with App file and metadata to FME Server.
	 * 
	 * @param app             Server App created from webclient
	 * @param name            Server App name
	 * @param ownerId         owner Id for the Server App
	 * @param lastModifiedDate Last modified date
	 * @param originalUniqueId Original unique id from export processing
	 * @throws FMEServerException Failed to add the server app.
	 */
	public void importAddServerApp(IFMEServerApp app, UUID ownerId, String name, Date lastModifiedDate, UUID originalUniqueId)
			throws FMEServerException;
	
	/**
	 * Update Server App in FME Server.
	 * 
	 * @param app      Server App info
	 * @param name     app original name
	 * @param lastModifiedDate Last modified date
	 * @param originalUniqueId Original unique id from export processing
	 * @throws FMEServerException Failed to update the server app.
	 */
	public void importUpdateServerApp(IFMEServerApp app, String name, Date lastModifiedDate, UUID originalUniqueId)
			throws FMEServerException;

	/**
	 * Remove Server App in FME Server.
	 * 
	 * @param name App name
	 * @throws FMEServerException Failed to remove the server app.
	 * 
	 * @return true if the Server App existed and was deleted; otherwise false.
	 */
	public boolean removeServerApp(String name) throws FMEServerException;
	
	/**
	 * Transfer app's associated stored connection data to the new owner, delete the associated connection token stores for the previous owner, and update the app's owner property
	 * 
	 * @param id control id
	 * @param name app name
	 * @param ownerName new owner
	 * @param username user name originally requested
	 * @throws FMEServerException
	 */
	public void deleteTokenAndUpdateServerAppOwner(UUID id, String name, String ownerName, String username) throws FMEServerException;
	
	/**
	 * Update the app's associated connection storeto match the a control in the app
	 * 
	 * @param id control id
	 * @param existingDependency old stored connection to replace
	 * @param newDependency new stored connection
	 * @throws FMEServerException
	 */
	public void updateServerAppConnectionDependencies(UUID id, String existingDependency, String newDependency) throws FMEServerException;

	/**
	 * Get Server App ID on FME Server.
	 * 
	 * @param name Server App name to get info
	 * @return Server App ID.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public Optional<UUID> getServerAppID(String name) throws FMEServerException;

	/**
	 * Get Server App information from FME Server.
	 * 
	 * @param name Server App name to get info
	 * @return Server App.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public IFMEServerApp getServerApp(String name) throws FMEServerException;
	
	/**
	 * Get Server App information from FME Server.
	 * 
	 * @param name Server App name to get info
	 * @return Server App.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public IFMEServerApp getServerAppCaseInsensitiveDecryptToken(String name) throws FMEServerException;

	/**
	 * Determines whether a server application exists.
	 * 
	 * @param name the name of server application
	 * @return {@code true} if the server application exists; otherwise false.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	@Deprecated
	public boolean serverAppExists(String name) throws FMEServerException;

	/**
	 * Determines whether a server application exists.
	 * 
	 * @param id the Server App ID
	 * @return {@code true} if the server application exists; otherwise false.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public boolean serverAppExists(UUID id) throws FMEServerException;

	/**
	 * Get App Icon's metadata from server.
	 * 
	 * @param name Application Name
	 * @return App Icon's metadata
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public IFMEImageMetadata getServerAppIconMetadata(String name) throws FMEServerException;

	/**
	 * Download App Icon/App file from server.
	 * 
	 * @param name     Application Name
	 * @param fileType Application File Type    
	 * @param file     the destination file
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public void getServerAppFile(String name, IFMEServerApp.FileType fileType, File file)
			throws FMEServerException;

	/**
	 * Download App Icon/App file from server.
	 * 
	 * @param name     Application Name
	 * @param fileType Application File Type    
	 * @param file     the destination file
	 * @return {@code true} if successful; otherwise false.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public boolean exportAppFile(String name, IFMEServerApp.FileType fileType, File file)
			throws FMEServerException;
	
	/**
	 * Update App file in FME Server.
	 * 
	 * @param name     the name of server application
	 * @param fileType Application File Type
	 * @param file     the file to uploaded
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public void updateServerAppFile(String name, IFMEServerApp.FileType fileType, File file)
			throws FMEServerException;

	/**
	 * Remove App file in FME Server.
	 * 
	 * @param name     the name of server application
	 * @param fileType Application File Type
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public void removeServerAppFile(String name, IFMEServerApp.FileType fileType)
			throws FMEServerException;

	/**
	 * Add Server App with App file and metadata to FME Server.
	 * 
	 * @param app             Server App created from webclient
	 * @param owner           Owner for the Server App
	 * @throws FMEServerException Failed to add the server app.
	 */
	public void addServerARApp(IFMEServerARApp app, UUID owner)
			throws FMEServerException;
	
	/**
	 * Get All authenticate Server App on FME Server.
	 * @param subject
	 * @return A list of Server App.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public List<IFMEServerARApp> getServerARApps(IFMEIdentity subject)
			throws FMEServerException;
	
	
	/**
	 * Check if apps require authentication.
	 * 
	 * @param name The app name string to use as search criteria.
	 * @return {@code true} if one of authenticate apps; otherwise false.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public boolean arAppRequireAuthentication(String name)
			throws FMEServerException;
	
	/**
	 * Download an authenticate App File zip from server.
	 * 
	 * @param name     The app name string to use as search criteria.
	 * @param file     the destination file
	 * @return {@code true} if successful; otherwise false.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public boolean exportARAppFile(String name, IFMEServerARApp.FileType fileType, File file)
			throws FMEServerException;
	
	
	/**
	 * Determines whether a authenticate server application exists.
	 * @param id the ID of the authenticate server application
	 * @return {@code true} if the authenticate server application exists; otherwise false.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public boolean serverARAppExists(UUID id)
			throws FMEServerException;
	/**
	 * Name-based overload of the UUID check above. It is not marked deprecated, unlike
	 * serverAppExists(String), serverAppSuiteExists(String) and serverAutomationAppExists(String).
	 */
	public boolean serverARAppExists(String name)
			throws FMEServerException;
	
	/**
	 * Add Server App with App file and metadata to FME Server.
	 * 
	 * @param app             Server App created from webclient
	 * @param ownerId         owner Id for the Server App
	 * @throws FMEServerException Failed to add the server app.
	 */
	public void importAddServerARApp(IFMEServerARApp app, UUID ownerId, Date lastModifiedDate, UUID originalUniqueId)
			throws FMEServerException;
	
	/**
	 * Update Server App in FME Server.
	 * @param app      Server App info
	 * @param name app original name
	 * @throws FMEServerException Failed to update the server app.
	 */
	public void importUpdateServerARApp(IFMEServerARApp app, String name, Date lastModifiedDate, UUID originalUniqueId)
			throws FMEServerException;
	
	/**
	 * Remove Server App in FME Server.
	 * @param name app name
	 * @throws FMEServerException Failed to remove the server app.
	 * 
	 * @return true if the Server App existed and was deleted; otherwise false.
	 */
	public boolean removeServerARApp(String name) throws FMEServerException;
	
	/**
	 * Get Server App ID on FME Server.
	 * @param name app name
	 * @return Server App ID.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public Optional<UUID> getServerARAppID(String name) throws FMEServerException;
	
	/**
	 * Get Server App information from FME Server.
	 * @param name app name
	 * @return Server App.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public IFMEServerARApp getServerARApp(String name) throws FMEServerException;
	
	/**
	 * Update App file in FME Server.
	 * @param name     the name of server application
	 * @param fileType Application File Type
	 * @param file     the file to uploaded
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public void updateServerARAppFile(String name, IFMEServerARApp.FileType fileType, File file)
			throws FMEServerException;
	
	/**
	 * Transfer app's associated connection dependency from existing connection to new connection
	 * @param id control id
	 * @param existingDependency old stored connection to replace
	 * @param newDependency new stored connection
	 * @throws FMEServerException
	 */
	public void updateServerARAppConnectionDependencies(UUID id, String existingDependency, String newDependency) throws FMEServerException;
	
	/**
	 * Get all Repository App Suites from FME Server.
	 * 
	 * @param subject 
	 * @return a List of Repository App Suites 
	 * @throws FMEServerException Failed to get repository app suites.
	 */
	public List<IFMEServerAppSuite> getServerAppSuitesAll(IFMEIdentity subject) throws FMEServerException;
	
	/**
	 * Get All Server Apps from FME Server, which can be limited by start and maxResults parameter
	 * 
	 * @param subject
	 * @param start the first result to get
	 * @param limit the total results to get
	 * @return a List of Repository App Suites.
	 * @throws FMEServerException Failed to get repository app suites.
	 */
	public List<IFMEServerAppSuite> getServerAppSuites(IFMEIdentity subject, long start, long limit) throws FMEServerException;
	
	/**
	 * To get number of App Suites.
	 * @param ownerName Owner name
	 * @return Number of App Suite
	 * @throws FMEServerException 
	 */
	public long getNumServerAppSuites(String ownerName) throws FMEServerException;

    /**
	 * Check whether App Suite exist on FME Server.
	 * 
	 * @param name App Suite name
	 * @return {@code true} if the App Suite is existed; otherwise false.
	 * @throws FMEServerException Failed to connect to FME Server.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public boolean serverAppSuiteExists(String name) throws FMEServerException;
	
	/**
	 * ID-based counterpart of the deprecated name check above; prefer this overload for new
	 * callers.
	 */
	public boolean serverAppSuiteExists(UUID id) throws FMEServerException;
	
	/**
	 * Get App Suite ID on FME Server.
	 * 
	 * @param name App Suite name
	 * @return App Suite ID.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public Optional<UUID> getServerAppSuiteID(String name) throws FMEServerException;

	/**
	 * Get App Suite information from FME Server.
	 * 
	 * @param name App Suite name
	 * @return App Suite.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public IFMEServerAppSuite getServerAppSuite(String name) throws FMEServerException;
	
	/**
	 * Get App Suite information from FME Server.
	 * 
	 * @param name App Suite name
	 * @return App Suite.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public IFMEServerAppSuite getServerAppSuiteCaseInsensitive(String name) throws FMEServerException;

	/**
	 * Add App Suite with Data file and metadata to FME Server. The name field in IServerAPP is required.
	 * 
	 * @param suite Server App created from webclient
	 * @param owner owner Id for the Server App
	 * @throws FMEServerException Failed to add the repository app suite.
	 */
	public void addServerAppSuite(IFMEServerAppSuite suite, IFMEIdentity owner)
			throws FMEServerException;

	/**
	 * Update App Suite with Data file and metadata to FME Server. The nname is required.
	 * 
	 * @param suite Server App created from webclient
	 * @param oldAppSuiteId original app suite ID
	 * @throws FMEServerException Failed to update the app suite.
	 */
	public void updateServerAppSuite(IFMEServerAppSuite suite, UUID oldAppSuiteId)
			throws FMEServerException;
	
	/**
	 * Add Server App with App file and metadata to FME Server.
	 * @param app             Server App created from webclient
	 * @param ownerId         owner Id for the Server App
	 * @throws FMEServerException Failed to add the server app.
	 */
	public void importAddServerAppSuite(IFMEServerAppSuite app, UUID ownerId, Date lastModifiedDate, UUID originalUniqueId)
			throws FMEServerException;
	
	/**
	 * Update Server App in FME Server.
	 * @param app      Server App info
	 * @param name app original name
	 * @throws FMEServerException Failed to update the server app.
	 */
	public void importUpdateServerAppSuite(IFMEServerAppSuite app, String name, Date lastModifiedDate, UUID originalUniqueId)
			throws FMEServerException;

	/**
	 * Remove App Suite on FME Server.
	 * 
	 * @param name App Suite name
	 * @return {@code true} if removing the App Suite is successful; otherwise false.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public boolean removeServerAppSuite(String name) throws FMEServerException;

	/**
	 * Get App Suite Icon's metadata from server.
	 * 
	 * @param name App Suite Name
	 * @return App Suite Icon's metadata
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public IFMEImageMetadata getServerAppSuiteIconMetadata(String name) throws FMEServerException;

	/**
	 * Download App Suite Icon file from server.
	 * 
	 * @param name Application Name
	 * @param fileType not used
	 * @param file the destination file
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public void getServerAppSuiteFile(String name, IFMEServerAppSuite.FileType fileType, File file)
			throws FMEServerException;

	/**
	 * Update App Suite file in FME Server.
	 * 
	 * @param name Application Name
	 * @param fileType not used
	 * @param file     the file to be uploaded
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public void updateServerAppSuiteFile(String name, IFMEServerAppSuite.FileType fileType, File file)
			throws FMEServerException;

	/**
	 * Remove App Suite file in FME Server.
	 * 
	 * @param name Application Name
	 * @param fileType not used
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public void removeServerAppSuiteFile(String name, IFMEServerAppSuite.FileType fileType)
			throws FMEServerException;
	
	/**
	 * Download App Icon/App file from server.
	 * @param name     Application Name
	 * @param fileType Application File Type    
	 * @param file     the destination file
	 * @return {@code true} if successful; otherwise false.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public boolean exportAppSuiteFile(String name, IFMEServerAppSuite.FileType fileType, File file)
			throws FMEServerException;
	
	/**
	 * Download App Suite Link  (Workspace-ServerApp) file from server.
	 * @param name      Application suite Name
	 * @param appId     App ID
	 * @param fileType  not used  
	 * @param file      the destination file
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public void getServerAppSuiteLinkFile(String name, UUID appId, IFMEServerAppSuiteLink.FileType fileType, File file)
			throws FMEServerException;
	
	/**
	 * Upload App Suite Link File (workspace-ServerApp) file from server.
	 * @param name      Application suite Name
	 * @param appId     App ID
	 * @param fileType  not used  
	 * @param file      the destination file
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public void updateServerAppSuiteLinkFile(String name, UUID appId, IFMEServerAppSuiteLink.FileType fileType, File file)
			throws FMEServerException;
	
	
	/**
	 * Remove an App Suite Link (Workspace-ServerApp) file 
	 * @param name      Application suite Name
	 * @param appId     App ID
	 * @param fileType  not used  
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public void removeServerAppSuiteLinkFile(String name, UUID appId, IFMEServerAppSuiteLink.FileType fileType)
			throws FMEServerException;
	
	/**
	 * Export App Suite Link (Workspace-ServerApp) file
	 * @param name      Application suite Name
	 * @param appId     App ID
	 * @param fileType  not used  
	 * @param file      the destination file
	 * @return {@code true} if successful; otherwise false.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public boolean exportAppSuiteLinkFile(String name, UUID appId, IFMEServerAppSuiteLink.FileType fileType, File file)
			throws FMEServerException;
	
	/**
	 * Get the info of all automation apps on FME Server.
	 * @param identity The search string for identity owner , empty object will return all apps, empty string will return apps that don't have owner information, a valid string will return apps for that owner
	 * @return List of AutomationApps on FME Server
	 * @throws FMEServerException
	 */
	public List<IFMEServerAutomationApp> getServerAutomationAppsAll(IFMEIdentity identity) throws FMEServerException;
	
	/**
	 * Get All Automation Apps from FME Server, which can be limited by start and maxResults parameter
	 * 
	 * @param identity
	 * @param start the first result to get
	 * @param limit the total results to get
	 * @return a List of Automation Apps.
	 * @throws FMEServerException Failed to get automation apps.
	 */
	public List<IFMEServerAutomationApp> getServerAutomationAppsAllWithLimit(IFMEIdentity identity, long start, long limit) throws FMEServerException;
	
	/**
	 * To get number of Automation Apps.
	 * @param ownerName Owner name
	 * @return Number of Automation App
	 * @throws FMEServerException
	 */
	public long getNumServerAutomationApps(String ownerName) throws FMEServerException;

    /**
     * Check new Automation App name if valid or not
     * @param name
     * @throws FMEServerException
     */
    public void checkNewServerAutomationAppNameValid(String name) throws FMEServerException;
	
	/**
	 * Add a new automation app with definition XML and metadata to FME Server.
	 * @param app The automation app
	 * @param owner Whom to assign as the owner of the automation app
	 * @throws FMEServerException when the automation app can't be added to FME Server
	 */
	public void addServerAutomationApp(IFMEServerAutomationApp app, IFMEIdentity owner) throws FMEServerException;
	
	/**
	 * Update the automation app
	 * @param app the automation app contains the latest information
	 * @param appId the app id
	 * @throws FMEServerException when the automation app can't be updated in FME Server
	 */
	public void updateServerAutomationApp(IFMEServerAutomationApp app, UUID appId) throws FMEServerException;
	
	/**
	 * Add Server App with App file and metadata to FME Server.
	 * @param app             Server App created from webclient
	 * @param name 		Server App name of the automation app
	 * @param ownerId         owner Id for the Server App
	 * @throws FMEServerException Failed to add the server app.
	 */
	public void importAddServerAutomationApp(IFMEServerAutomationApp app, String name, UUID ownerId, Date lastModifiedDate, UUID originalUniqueId)
			throws FMEServerException;
	
	/**
	 * Update Server App in FME Server.
	 * @param app      Server App info
	 * @param originalName app original name
	 * @param lastModifiedDate lastModifiedDate
	 * @param originalUniqueId Original unique id from export processing
	 * @throws FMEServerException Failed to update the server app.
	 */
	public void importUpdateServerAutomationApp(IFMEServerAutomationApp app, String originalName, Date lastModifiedDate, UUID originalUniqueId)
			throws FMEServerException;
	
	/**
	 * Remove the automation app by id.
	 * @param appId the app id
	 * @return true if the automation app existed and successfully removed.
	 * @throws FMEServerException
	 */
	public boolean removeServerAutomationApp(UUID appId) throws FMEServerException;
	
	/**
	 * Transfer app's associated connection dependency from existing connection to new connection
	 * @param id control id
	 * @param existingDependency old stored connection to replace
	 * @param newDependency new stored connection
	 * @throws FMEServerException
	 */
	public void updateServerAutomationAppConnectionDependencies(UUID id, String existingDependency, String newDependency) throws FMEServerException;

	/**
	 * Determines whether a server application exists.
	 * 
	 * @param name the name of server application
	 * @return true the server application existed; otherwise false
	 * @throws FMEServerException
	 * 
	 * @deprecated
	 */
	@Deprecated
	public boolean serverAutomationAppExists(String name) throws FMEServerException;
	
	/**
	 * Determines whether a server application exists.
	 * 
	 * @param id the app GUID
	 * @return true the server application existed; otherwise false
	 * @throws FMEServerException
	 */
	public boolean serverAutomationAppExists(UUID id) throws FMEServerException;
	
	/**
	 * Get Automation App information from Server.
	 *
	 * @param name App name to get info
	 * @return Automation App information
	 * @throws FMEServerException Failed to get the Automation App
	 */
	public IFMEServerAutomationApp getServerAutomationApp(String name) throws FMEServerException;
	
	/**
	 * Get Automation App information from the Automation App GUID
	 * @param appId
	 * @return Automation App
	 * @throws FMEServerException 
	 */
	public IFMEServerAutomationApp getServerAutomationApp(UUID appId) throws FMEServerException;

	/**
	 * Get Automation App information from the Automation App GUID in order to decrypt the token information
	 */
	public IFMEServerAutomationApp getServerAutomationAppDecryptToken(UUID appId) throws FMEServerException;
	
	/**
	 * Get the Automation App GUID from the server.
	 * @param name App name
	 * @return Automation App GUID
	 * @throws FMEServerException Failed to get the Automation App information
	 */
	public UUID getServerAutomationAppIDCaseInsensitive(String name) throws FMEServerException;
	
	/**
	 * Get Automation App file from Server.
	 * @param appId App GUID to get info
	 * @param file the destination file
	 * @throws FMEServerException Failed to get the Automation App file
	 */
	public void getServerAutomationAppFile(UUID appId, IFMEServerAutomationApp.FileType fileType, File file)
			throws FMEServerException;
	
	/**
	 * Update the automation app file to the server for an existing the automation app.
	 * @param appId App GUID to update
	 * @param file the source file
	 * @throws FMEServerException Failed to update the automation app file
	 */
	public void updateServerAutomationAppFile(UUID appId, IFMEServerAutomationApp.FileType fileType, File file)
			throws FMEServerException;
	
	/**
	 * Remove the automation app file by app GUID.
	 * @param appId App GUID to remove
	 * @throws FMEServerException Failed to remove the automation app file
	 */
	public void removeServerAutomationAppFile(UUID appId, IFMEServerAutomationApp.FileType fileType)
			throws FMEServerException;
	
	/**
	 * Download an Automation App File from server.
	 *
	 * @param appId     The app Id to use as search criteria.
	 * @param file     the destination file
	 * @return {@code true} if successful; otherwise false.
	 * @throws FMEServerException Failed to connect to FME Server.
	 */
	public boolean exportAutomationAppFile(UUID appId, IFMEServerAutomationApp.FileType fileType, File file)
			throws FMEServerException;
	
	/**
	 * Get number of apps grouped by app type on FME Server
	 * @return collection of key-value pairs,
	 * where key - app type
	 * and value - count of apps of the given type
	 * 
	 * @throws FMEServerException
	 */
	public Map<String, Long> getNumServerAppsGroupedByType() throws FMEServerException;

    /**
     * Check some App name if valid or not, this is client helper way to speed up valid app name, let client invoke such API before app's name@version valid or not
     * To check whether the appName is a reserved one.
     * @param errorMessage
     * @return True if the app name is valid, false otherwise.
     * @throws FMEServerException
     */
    public boolean appNameValid(String errorMessage) throws FMEServerException;
}
