package COM.elrolix.fmeserver.api.apps;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;
import java.util.List;

/**
 * Represents an object used for manipulating FME Server Apps.
 */
public interface IFMEServerApp extends IEncodable {
	
	/**
	 * Gets the name of the FME Server app.
	 * @return The name of the FME Server app
	 */
	public String getName();

	/**
	 * Gets the description of the FME Server app.
	 * @return The description of the FME Server app.
	 */
	public String getDescription();
	
	/**
	 * Get Repository in which the published workspace lives
	 * @return	The repository this FME Server app is in
	 */
	public String getRepository();
	
	/**
	 * Gets the name of the published workspace from which this FME Server app was created.
	 * @return The name of the published workspace from which this FME Server app was created
	 */
	public String getWorkspace();
	
	/**
	 * Get the name of the FME Server app service.
	 * @return The name of the FME Server app service
	 */
	public String getService();
	
	/**
	 * Gets the name of the token associated with the FME Server app.
	 * @return The name of the token associated with the FME Server app
	 */
	public String getToken(); 

	/**
	 * Get the value of the token associated with the FME Server app.
	 * @return	The value of the token associated with the FME Server app
	 */
	public String getTokenValue();
	
	/**
	 * Get the date on which this FME Server app should be deleted from the server 
	 * or no expiration date if there isn't one.   
	 * @return	The expiration date for this FME Server app
	 */
	public Date   getExpirationDate();
	
	/**
	 * Gets the enabled status of the FME Server app.
	 * @return True if this FME Server app is enabled, false otherwise
	 */
	public boolean getIsEnabled();
	
	/**
	 * Gets a list of the parameters associated with the FME Server app.
	 * @return	A list of the parameters associated with the FME Server app.
	 */
	public List<IFMEServerAppParameter> getParameters();
	
	/**
	 * Get the object containing styling information for the FME Server app. 
	 * @return	The object containing styling information for the FME Server app.
	 */
	public IFMEServerAppStyling getStyling();
	
	/**
	 * Get The last time the FME Server app was saved.
	 * @return 		The last time the FME Server app was saved.
	 */
	public Date getLastSaveDate();
	
	/**
	 * Get The owner of the FME Server app.
	 * @return	The owner of the FME Server app
	 */
	public String getOwner();
	
	/**
	 * Returns true if the FME Server app is shareable, false otherwise.
	 * @return True if the FME Server app is shareable, false otherwise
	 */
	public boolean isShareable();
	
	/**
	 *  Returns true if the FME Server app requires authentication, false otherwise.
	 * @return True if the FME Server app requires authentication, false otherwise. 
	 */
	public boolean requireAuthentication();
	
	/**
	 *  Returns true if the FME Server app should run immediately, false otherwise.
	 * @return True if the FME Server app should run immediately, false otherwise
	 */
	public boolean runImmediately();

	/**
	 * Get The list of roles authorized to access the FME Server app.
	 * @return		The list of roles authorized to access the FME Server app
	 */
	public List<String> getAuthorizedRoles();
}
