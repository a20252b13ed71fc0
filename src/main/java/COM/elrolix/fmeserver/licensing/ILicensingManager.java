package COM.elrolix.fmeserver.licensing;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineConfig;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineCredit;
import COM.elrolix.fmeserver.api.licensing.IFMEDynamicEngineUsageFileInfo;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicensingManager;

import java.nio.channels.SocketChannel;
import java.util.Map;

/**
 * This interface describes the FME Server Licensing Manager.
 */
public interface ILicensingManager
{
	// ===========================================================================
	// Remote engine service licensing management
	// ===========================================================================
	/**
	 * Installs a license file received over the given client socket channel.
	 * @param licenseType License type to be installed
	 * @param clientSocketChannel Client socket for communication
	 * @param isPeerAuthOff indicates whether to turn off peer authentication in remote connection
	 * @return FMELicenseStatus for the uploaded licence file
	 * @throws FMEServerException thrown when problems installing the licence file
	 */
	public IFMELicenseStatus installLicense(IFMELicensingManager.LicenseFileType licenseType, SocketChannel clientSocketChannel, boolean isPeerAuthOff) throws FMEServerException;
	/**
	 * Unlike installLicense, this takes no license type. Otherwise it has the same channel and
	 * peer-authentication parameters and the same status result.
	 */
	public IFMELicenseStatus installRemoteEngineServiceLicense(SocketChannel clientSocketChannel, boolean isPeerAuthOff) throws FMEServerException;

	/**
	 * Get allowed capabilities for the licence file
	 * @return map of the capabilities in the licence file
	 * @throws FMEServerException thrown when problems getting the capabilities from licence file
	 */
	public Map<String, String> getLicenseFileCapabilities() throws FMEServerException;

	/**
	 * Requests a license from the license server and installs it.
	 * @param licenseType License type to be installed
	 * @param firstName The first name of the license requestor
	 * @param lastName The last name of the license requestor
	 * @param email The email address of the license requestor
	 * @param serialNumber The FME Server serial number
	 * @param jobTitle Optional job title of the license requestor
	 * @param company Optional company of the license requestor
	 * @param industry Optional industry that best describes the company
	 * @param subscribeToUpdates Optional flag when true indicates the user wants to receive product updates from FME
	 * @param fmeServerURI Hostname or public IP address of your FME Server we should use during generation of your FME Server license.
	 * @throws FMEServerException thrown when the license request fails
	 */
	public void installLicenseFromLicenseServer(String licenseType, String firstName, String lastName, String email,
												String serialNumber, String jobTitle, boolean subscribeToUpdates,
												String company, String industry, String fmeServerURI) throws FMEServerException;

	/**
	 * Reports progress of the request started by installLicenseFromLicenseServer. Refreshes and
	 * pay-as-you-go requests have their own status getters below.
	 */
	public IFMELicenseServerRequestStatus getLicenseServerRequestStatus() throws FMEServerException;

	/**
	 * Takes the same arguments in the same order as installLicenseFromLicenseServer, with
	 * subscribeToUpdates between jobTitle and company. It declares no checked exception.
	 */
	public String getLicenseServerJsonRequest(String licenseType, String firstName, String lastName, String email, String serialNumber, String jobTitle, boolean subscribeToUpdates, String company, String industry, String fmeServerURI);

	public String getMachineKey() throws FMEServerException;

	public String getMachineUuid() throws FMEServerException;

	public IFMELicenseStatus getLicenseStatus() throws FMEServerException;

	/**
	 * The outcome of a refresh is read through getLicenseServerRefreshStatus, not
	 * getLicenseServerRequestStatus.
	 */
	public void refreshLicenseFromLicenseServer() throws FMEServerException;

	public IFMELicenseServerRequestStatus getLicenseServerRefreshStatus() throws FMEServerException;

	public IFMELicenseServerRequestStatus getLicenseServerPAYGRequestStatus() throws FMEServerException;

	/**
	 * Returns true if the APIs are enabled.
	 * @return true if APIs are enabled, false otherwise
	 */
	public boolean isApisEnabled();

	/**
	 * Declares no checked exception, so implementations cannot report a failed reload through
	 * FMEServerException.
	 */
	public void reloadLicense();

	/**
	 * Unlike systemEventForLicenseLowCredit, this may throw FMEServerException.
	 */
	public void systemEventForLicenseExpiry() throws FMEServerException;

	public void systemEventForLicenseLowCredit();

	/**
	 * The three dynamic engine getters each declare FMEServerException and return API interface
	 * types.
	 */
	public IFMEDynamicEngineCredit getDynamicEngineCredit() throws FMEServerException;

	public IFMEDynamicEngineConfig getDynamicEngineConfig() throws FMEServerException;

	public IFMEDynamicEngineUsageFileInfo getDynamicEngineUsageFileInfo() throws FMEServerException;
}
