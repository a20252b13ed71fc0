package COM.elrolix.fmeserver.api.apps;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.List;

/**
 * Provides facility to the user to create, view and update Server Apps
 * through request messages sent to the server
 */
public interface IFMEServerAppManager {
	
    /**
     * Creates a new Server App Parameter with given name, value, status of this
     * Server App Parameter on the web app and if true the default value of this
     * Server App Parameter should be used, false otherwise 
     * @param name Name of this Server App Parameter
     * @param value Value of this Server App Parameter
     * @param showInApp True if this Server App Parameter should be shown in the web app,
     * false otherwise
     * @param useDefaultValue If true the default value of this Server App Parameter should
     * be used, false otherwise 
     * @return Constructed ServerApp parameter after evaluating values
     */ 	
	public IFMEServerAppParameter createAppParameter(final String name,
			final String value,
			final boolean showInApp,
			final boolean useDefaultValue);

    /**
     * Creates new Styling options for a FME Server App
     * @param backgroundColor The background colour of the web app
     * @param browserTitle The title to show in the browser for the web app
     * @return Constructed FME Server App styling parameter object
     */		
	public IFMEServerAppStyling createAppStyling(final String backgroundColor, final String browserTitle);
	
    /**
     * Returns a FMEServerApp instance with the given content
     * @param name Name of the new FME Server app
     * @param description Description of the new FME Server app
     * @param repository Repository this FME Server app lives in
     * @param workspace Name of the published workspace this FME Server app was created from
     * @param service Name of the FME Server app service
     * @param tokenName Name of the token associated with the FME Server app
     * @param tokenValue Value of the token for this FME Server app
     * @param requireAuth True if this FME Server app requires authentication, false otherwise
     * @param runImmediately True if this FME Server app should run immediately, false otherwise
     * @param authorizedRoles The list of roles authorized to access this FME Server app
     * @param parameters The list of parameters associated with this FME Server app
     * @param styling Styling information for this FME Server app
     * @return FMEServerApp instance with the given name
     */	
	public IFMEServerApp createServerApp(final String name, 
			final String description, 
			final String repository, 
			final String workspace, 
			final String service, 
			final String tokenName, 
			final String tokenValue,
			final boolean requireAuth,
			final boolean runImmediately,
			final List<String> authorizedRoles, 
			final List<IFMEServerAppParameter> parameters, 
			final IFMEServerAppStyling styling);	
	
    /**
     * Gets a list of all FME Server apps
     * @throws FMEServerException Server exception
     * @return List of FME Server Apps
     */		
	public List<IFMEServerApp> getServerApps() throws FMEServerException;

    /**
     * Gets a list of FME Server apps
     * @param limit Maximum number of FME Server apps to return
     * @param offset Start index in the list of FME Server apps
     * @throws FMEServerException Server exception
     * @return List of FME Server Apps
     */	
	public List<IFMEServerApp> getServerApps(final int limit, final int offset) throws FMEServerException;

    /**
     * Gets the number of FME Server App's 
     * @throws FMEServerException Server exception
     * @return Total numbers of FME Server Apps
     */		
	public long getNumServerApps() throws FMEServerException;	
	
    /**
	 * Checks whether the name is valid for a new FME Server App.
	 * If this isn't valid, a FMEServerException will be thrown. 
     * @param name Name be checked of this new FME Server App
     */		
	public void checkNewServerAppNameValid(final String name) throws FMEServerException;	
	
    /**
     * Adds a new FME Server App
     * @param app The new FME Server app object
     * @throws FMEServerException Server exception
     */	
	public void addServerApp(final IFMEServerApp app) throws FMEServerException;

    /**
     * Updates a FME Server App
     * @param app The FME Server app object with updated information
     * @throws FMEServerException Server exception
     */
	public void updateServerApp(final IFMEServerApp app) throws FMEServerException;	
	
    /**
	 * If the token associated with this FME Server App is encrypted, the 
	 * returned FME Server App object will contain an encrypted token.
     * @param name Name to get the corresponding FME Server App
     * @throws FMEServerException
     * @return FME Server App
     */	
	public IFMEServerApp getServerApp(final String name) throws FMEServerException;	
	
	/**
	 * Returns an IFMEServerApp for the FME Server app specified by the provided
	 * name. Ensures the name matching is done case insensitive and that the
	 * App's token value is decrypted and cleartext ready for use. 
     * @param name FME Server App name to get the corresponding FME Server App
     * @throws FMEServerException
     * @return FME Server App with given name
	 */
	public IFMEServerApp getServerAppCaseInsensitiveDecryptToken(final String name) throws FMEServerException;
	
    /**
	 * If the current user is not permitted to run the given app, a
	 * FMEServerException will be thrown. 
     * @param name Name of the FME Server app to be checked
     * @throws FMEServerException Server exception
     */	
	public void isPermittedToRunServerApp(final String name) throws FMEServerException;	

    /**
     * Removes specified FME Server App
     * @param name Name of the FME Server app to remove
     * @throws FMEServerException Server exception
     */	
	public void removeServerApp(final String name) throws FMEServerException;

    /**
     * Check whether a FME Server App exists with the given name
     * @param name of the FME Server app to check
     * @return True if a FME Server App with the given name exists, false otherwise
     * @throws FMEServerException Server exception
     */	
	public boolean serverAppExists(final String name) throws FMEServerException;

    /**
     * Retrieves the icon associated with a given FME Server App
     * @param name Name of the FME Server app this icon is
     * @param iconFilePath Path to the file on disk where the icon image will be saved
     * @throws FMEServerException Server exception
     */	
	public void getServerAppIcon(final String name, final String iconFilePath) throws FMEServerException;

    /**
     * Provides ability to update icon associated with FME Server App
     * @param name of the FME Server app
     * @param iconFilePath Path to the icon file to upload
     * @throws FMEServerException Server exception
     */	
	public void updateServerAppIcon(final String name, final String iconFilePath) throws FMEServerException;

    /**
     * Ability to remove icon associated with FME Server App
     * @param name of the FME Server app
     * @throws FMEServerException Server exception 
     */		
	public void removeServerAppIcon(final String name) throws FMEServerException;

	
    /**
     * Retrieves the Heading Image associated with a given FME Server App
     * @param name Name of the FME Server app this Image is
     * @param filePath Path to the file on disk where the Heading Image will be saved
     * @throws FMEServerException Server exception
     */	
	public void getServerAppHeadingImage(final String name, final String filePath) throws FMEServerException;

    /**
     * Provides ability to update heading image associated with FME Server App
     * @param name of the FME Server app
     * @param filePath Path to the image file to upload
     * @throws FMEServerException Server exception
     */	
	public void updateServerAppHeadingImage(final String name, final String filePath) throws FMEServerException;

    /**
     * Ability to remove heading image associated with FME Server App
     * @param name of the FME Server app
     * @throws FMEServerException Server exception
     */		
	public void removeServerAppHeadingImage(final String name) throws FMEServerException;
	
    /**
     * Ability to change owner of FME Server App
     * @param name Name of the FME Server App
     * @param owner Name of the new owner for FME Server App
     * @throws FMEServerException Server exception
     */	
	public void updateServerAppOwner(final String name, final String owner) throws FMEServerException;
}
