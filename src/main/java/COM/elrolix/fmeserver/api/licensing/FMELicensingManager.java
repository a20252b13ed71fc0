package COM.elrolix.fmeserver.api.licensing;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;
import COM.elrolix.fmeserver.api.IFMEServerResourceConstants;

import java.io.File;
import java.util.Map;

/**
 * FMELicensingManager is a concrete implementation of the IFMELicensingManager interface.
 */
public class FMELicensingManager implements IFMELicensingManager,
                                            IFMEServerMessageConstants,
                                            IFMEServerResourceConstants {

	/**
	 * Both helpers are supplied once at construction and never replaced. Every request in this
	 * class goes through channelHelper_.
	 */
	private final FMEServerResourceHelper resourceHelper_;
	private final IFMEServerChannel channelHelper_;

	/**
	 * Constructor for FMELicensingManager class
	 * 
	 * @param resourceHelper
   *          FMEServerResourceHelper resource helper object for internationalized server messages
   * @param channelHelper
   *          IFMEServerChannel Server communication channel object
	 */
	public FMELicensingManager(FMEServerResourceHelper resourceHelper,
                              IFMEServerChannel channelHelper) {
	  // Neither argument is checked for null. A null helper only fails on the first request or
	  // error message that uses it.
	  this.resourceHelper_ = resourceHelper;
      this.channelHelper_ = channelHelper;
	}

	/**
   * Installs the specified license file onto the FME Server.
   * 
	 * @param filePath
   *          String File path to the license file to install
   * @param fileType
   *          LicenseFileType Type of license file to install
	 * @throws FMEServerException
	 * @return IFMELicenseStatus
	 */
	@Override
	public IFMELicenseStatus installLicenseFile(String filePath,
	                                            IFMELicensingManager.LicenseFileType fileType)
	                                                                                          throws FMEServerException {

	  // Null and empty paths are rejected before the file system is touched. The message arguments
	  // include the raw path, which may be null.
	  if (filePath == null || filePath.length() == 0) {
		  throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter",
				  														      	                        new Object[] {"filePath",
                                                                                  filePath}));

	  }

	  // The path is resolved on this side, and the file itself is sent in the request. Only a
	  // readable local path works, not a path on the server.
	  File itemFile = new File(filePath);
	  // Missing paths and directories are both rejected with the same message as an empty path.
	  // Callers cannot tell the two cases apart from the exception.
	  if (!(itemFile.exists() && itemFile.isFile())) {
		  throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter",
																			  			                          new Object[] {"filePath", 
                                                                                  filePath}));
	  }
	
	  // Create the request message and append the required parameters and file
	  IFMEServerRequestMessage request = channelHelper_.createRequestMessage("LIC_INSTALL_LICENSE_FILE");
	  // CRC checking is enabled twice, once as a named string parameter and once via
	  // setCRCChecking below. Both are set together before the file is appended.
	  request.appendString("configurationFileCRCCheckingEnabled", "true");
	
	  request.setCRCChecking(true);
	  // The file is attached as outgoing content. Nothing is sent until genericRequest runs.
	  request.appendFile(IFMEServerRequestMessage.FileDirection.SEND, itemFile);
	  // fileType must be non-null, because toString is called on it. The enum constant name,
	  // fmelic or dynlic, is sent as the value.
	  request.appendString("configurationLicenseFileType", fileType.toString());
	
	  // Make generic request
	  return channelHelper_.genericRequest(request).getLicenseStatus();
	}

	/**
   * Installs the specified remote engine service license file onto the FME Server.
   * 
	 * @param filePath
   *          String File path to the license file to install
	 * @throws FMEServerException
	 * @return IFMELicenseStatus
	 */
	@Override
	public IFMELicenseStatus installRemoteEngineServiceLicenseFile(String filePath) throws FMEServerException {
	  // This is the same path validation as installLicenseFile. Null, empty, missing and directory
	  // paths all raise QSInvalidParameter.
	  if (filePath == null || filePath.length() == 0) {
		  throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter",
				  														      	                        new Object[] {"filePath",
                                                                                  filePath}));

	  }

	  // The path is resolved locally, and the file content travels in the request.
	  File itemFile = new File(filePath);
	  if (!(itemFile.exists() && itemFile.isFile())) {
		  throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter",
																			  			                          new Object[] {"filePath", 
                                                                                  filePath}));
	  }

	  // Create the request message and append the required parameters and file
	  IFMEServerRequestMessage request = channelHelper_.createRequestMessage("LIC_INSTALL_REMOTEENGINESERVICE_LICENSE_FILE");
	  // This request has no license file type parameter, unlike installLicenseFile. The same CRC
	  // string and flag pair is still set.
	  request.appendString("configurationFileCRCCheckingEnabled", "true");

	  request.setCRCChecking(true);
	  // The file is appended after CRC checking is switched on, matching the order used in
	  // installLicenseFile.
	  request.appendFile(IFMEServerRequestMessage.FileDirection.SEND, itemFile);

	  // Make generic request
	  return channelHelper_.genericRequest(request).getLicenseStatus();
	}


	/**
	 * Returns a capability dictionary from a license file for advanced configuration purposes.
	 *
	 * @return Map<String, String>
	 * 			Map of capabilities
	 * @throws FMEServerException
	 */
	@Override
	public Map<String, String> getLicenseFileCapabilities() throws FMEServerException {
	
	  // Create the request message
		IFMEServerRequestMessage request =  channelHelper_.createRequestMessage("LIC_GET_LICENSE_FILE_CAPABILITIES");
		
		// Make generic request
		return channelHelper_.genericRequest(request).getStringMap();
	}

	/**
   * Installs the license file on the FME Server based on the parameters with which the user fills
   * in the registration dialog.
   * 
	 * @param firstName
   *          String Registering users First Name
	 * @param lastName
   *          String Registering users Last Name
	 * @param email
   *          String Registering users email address
	 * @param serialNumber
   *          String Serial Number associated with the license
	 * @param jobTitle
   *          String Job Title associated with e-mail
	 * @param company
   *          String Company associated with e-mail
	 * @param industry
   *          String Industry associated with e-mail
	 * @param subscribeToUpdates
   *          boolean Indicates whether to subscribe registering user to updates
	 * @param fmeServerUri
   *          String FME Server URI that the user will be using to access their content
	 * @param publicIp
   *          String Public Ip address of the server in which the FME Server is installed
	 * @throws FMEServerException
	 */
	@Override
	public void installLicenseFileFromLicenseServer(String firstName,
	                                                String lastName,
	                                                String email,
	                                                String serialNumber,
                                                  String jobTitle,
                                                  String company,
                                                  String industry,
                                                  boolean subscribeToUpdates,
                                                  String fmeServerUri,
                                                  String publicIp) throws FMEServerException {
	
	  // Create the request message and append the required parameters
	  IFMEServerRequestMessage request = channelHelper_.createRequestMessage("LIC_INSTALL_LICENSE_FILE_FROM_LICENSESERVER");
	  // None of these arguments is checked here, unlike in the file installers. Each value goes
	  // into the request as given, null included.
	  request.appendString("firstName", firstName);
	  request.appendString("lastName", lastName);
    request.appendString("email", email);
    request.appendString("serialNumber", serialNumber);
    request.appendString("company", company);
    request.appendString("industry", industry);
    // subscribeToUpdates is the only non-String value and is added with appendBool.
    request.appendBool("subscribeToUpdates", subscribeToUpdates);
    request.appendString("fmeServerUri", fmeServerUri);
    request.appendString("publicIp", publicIp);
    // jobTitle is appended last here, while getLicenseServerJsonRequest appends it after
    // serialNumber. Parameters are appended by name.
    request.appendString("jobTitle", jobTitle);

	  // Make generic request
	  channelHelper_.genericRequest(request);
	}
	
	/**
   * Returns a status representing the progress of installing a license file after invoking
   * installLicenseFileFromLicenseServer.
   * 
	 * @throws FMEServerException
	 * @return IFMELicenseServerRequestStatus Status representing progress of installing license
	 *         from license server
	 */
	@Override
	public IFMELicenseServerRequestStatus getLicenseServerRequestStatus() throws FMEServerException {
	
	  // Create the request message
	  IFMEServerRequestMessage request = channelHelper_.createRequestMessage("LIC_GET_LICENSE_STATUS_FROM_LICENSESERVER");
	
	  // Make generic request
	  return channelHelper_.genericRequest(request).getLicenseServerRequestStatus();
	}

	/**
   * Returns the JSON body required to send the request to the License Server to install a license
   * file.
	 * @param firstName
   *          String Registering users First Name
	 * @param lastName
   *          String Registering users Last Name
	 * @param email
   *          String Registering users email address
	 * @param serialNumber
   *          String Serial Number associated with the license
	 * @param jobTitle
   *          String Job Title associated with e-mail
	 * @param company
   *          String Company associated with e-mail
	 * @param industry
   *          String Industry associated with e-mail
	 * @param subscribeToUpdates
   *          boolean Indicates whether to subscribe registering user to updates
	 * @param fmeServerUri
   *          String FME Server URI that the user will be using to access their content
	 * @param publicIp
   *          String Public Ip address of the server in which the FME Server is installed
	 * @throws FMEServerException
	 * @return String Returns the JSON body required to send the request to the License Server to
	 *         install a license file
	 */
	@Override
	public String getLicenseServerJsonRequest(String firstName,
	                                          String lastName,
	                                          String email,
	                                          String serialNumber,
                                            String jobTitle,
                                            String company,
                                            String industry,
                                            boolean subscribeToUpdates,
                                            String fmeServerUri,
                                            String publicIp) throws FMEServerException {
	
	  // Create the request message and append the required parameters
	  IFMEServerRequestMessage request = channelHelper_.createRequestMessage("LIC_GENERATE_LICENSE_REQUEST");
	  // These are the same ten registration values as installLicenseFileFromLicenseServer. This
	  // request returns the generated JSON string instead of installing anything.
	  request.appendString("firstName", firstName);
    request.appendString("lastName", lastName);
    request.appendString("email", email);
    request.appendString("serialNumber", serialNumber);
    request.appendString("jobTitle", jobTitle);
    request.appendString("company", company);
    request.appendString("industry", industry);
    // The boolean is sent with appendBool, not converted to a string.
    request.appendBool("subscribeToUpdates", subscribeToUpdates);
    request.appendString("fmeServerUri", fmeServerUri);
    request.appendString("publicIp", publicIp);
	
	  // Make generic request
	  return channelHelper_.genericRequest(request).getString();
	}

	/**
   * Returns the Machine Key of the current machine on which the FME Server is installed.
   * 
	 * @throws FMEServerException
	 * @return String Returns the Machine Key of the current machine on which the FME Server is
	 *         installed
	 */
	@Override
	public String getMachineKey() throws FMEServerException {
	
	  // Create the request message
	  IFMEServerRequestMessage request = channelHelper_.createRequestMessage("LIC_GET_MACHINE_KEY");
	
	  // Make generic request
	  return channelHelper_.genericRequest(request).getString();
	}

	/**
	 * Returns the Machine UUID of the current machine on which the FME Server is installed.
	 *
	 * @throws FMEServerException
	 * @return String Returns the Machine UUID of the current machine on which the FME Server is installed
	 */
	@Override
	public String getMachineUuid() throws FMEServerException {

		// Create the request message
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("LIC_GET_MACHINE_UUID");

		// Make generic request
		return channelHelper_.genericRequest(request).getString();
	}

	/**
   * Returns the status of the current license installed on FME Server.
   * 
	 * @throws FMEServerException
	 * @return IFMELicenseStatus Returns the status of the current license installed on FME Server
	 */
	@Override
	public IFMELicenseStatus getLicenseStatus() throws FMEServerException {
	
	  // Create the request message
	  IFMEServerRequestMessage request = channelHelper_.createRequestMessage("LIC_GET_LICENSE_STATUS");
	
	  // Make generic request
	  return channelHelper_.genericRequest(request).getLicenseStatus();
	}
	
	/**
   * Refreshes the current license file from the License Server.
   * 
	 * @throws FMEServerException
	 */
	@Override
	public void refreshLicenseFileFromLicenseServer() throws FMEServerException {
	
	  // Create the request message
	  IFMEServerRequestMessage request =  channelHelper_.createRequestMessage("LIC_REFRESH_LICENSE_FILE_FROM_LICENSESERVER");
	  
	  // Make generic request
	  channelHelper_.genericRequest(request);
	}
	
	/**
   * Returns a status representing the progress of refreshing the license from the License Server
   * after invoking refreshLicenseFileFromLicenseServer.
   * 
	 * @throws FMEServerException
	 * @return IFMELicenseServerRequestStatus Returns a status representing the progress of
	 *         refreshing the license from the License Server
	 */
	@Override
	public IFMELicenseServerRequestStatus getLicenseServerRefreshStatus() throws FMEServerException {
	
	  // Create the request message
	  IFMEServerRequestMessage request = channelHelper_.createRequestMessage("LIC_REFRESH_GET_STATUS_FROM_LICENSESERVER");
	
	  // Make generic request
	  return channelHelper_.genericRequest(request).getLicenseServerRequestStatus();
	}

	/**
   * Returns a status representing the progress of any Pay As You Go requests.
   * 
	 * @throws FMEServerException
	 * @return IFMELicenseServerRequestStatus Returns a status representing the progress of any Pay
	 *         As You Go requests
	 */
	@Override
	public IFMELicenseServerRequestStatus getLicenseServerPAYGRequestStatus() throws FMEServerException {
	
	  // Create the request message
	  IFMEServerRequestMessage request = channelHelper_.createRequestMessage("LIC_PAYGREQUEST_GET_STATUS_FROM_LICENSESERVER");
	
	  // Make generic request
	  return channelHelper_.genericRequest(request).getLicenseServerRequestStatus();
	}
	
	/**
   * Returns true if License Management is enabled.
   * 
	 * @throws FMEServerException
	 * @return boolean Returns true if License Management is enabled
	 */
	@Override
	public boolean isLicenseManagementEnabled() throws FMEServerException {
	
	  // Create the request message
	  IFMEServerRequestMessage request = channelHelper_.createRequestMessage("LIC_IS_LICENSE_MANAGEMENT_ENABLED");
	
	  // Make generic request
	  return channelHelper_.genericRequest(request).getBoolean();
	}
	
	/**
   * Reloads the license on the FME Server.
   * 
	 * @throws FMEServerException
	 */
	@Override
	public void reloadLicense() throws FMEServerException {
	
	  // Create the request message
	  IFMEServerRequestMessage request = channelHelper_.createRequestMessage("LIC_RELOAD_LICENSE");
	
	  // Make generic request
	  channelHelper_.genericRequest(request);
	}
	
	/**
   * Raises the license expiry system event.
   * 
	 * @throws FMEServerException
	 */
	@Override
	public void systemEventForLicenseExpiry() throws FMEServerException {
	
	  // Create the request message
	  IFMEServerRequestMessage request = channelHelper_.createRequestMessage("LIC_SYS_EVENT_EXPIRY");
	
	  // Make generic request
	  channelHelper_.genericRequest(request);
	}
	
	
	/**
   * Raises the license low credit system event.
   * 
	 * @throws FMEServerException
	 */
	@Override
	public void systemEventForLicenseLowCredit() throws FMEServerException {
	
	  // Create the request message
	  IFMEServerRequestMessage request = channelHelper_.createRequestMessage("LIC_SYS_EVENT_LOWCREDIT");
	
	  // Make generic request
	  channelHelper_.genericRequest(request);
	}

	/**
	 * Returns the remaining credits associated with Dynamic Engine.
	 *
	 * @throws FMEServerException
	 * @return Remaining credit
	 */
	@Override
	public IFMEDynamicEngineCredit getDynamicEngineCredit() throws FMEServerException {

		// Create the request message
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("LIC_GET_DYNAMICENGINE_CREDIT");

		// Make generic request
		return channelHelper_.genericRequest(request).getDynamicEngineCredit();
	}

	/**
	 * Returns details on the dynamic engine configuration.
	 *
	 * @throws FMEServerException
	 * @return Dynamic Engine Configuration
	 */
	@Override
	public IFMEDynamicEngineConfig getDynamicEngineConfig() throws FMEServerException {

		// Create the request message
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("LIC_GET_DYNAMICENGINE_CONFIG");

		// Make generic request
		return channelHelper_.genericRequest(request).getDynamicEngineConfig();
	}

	/**
	 * Returns the dynamic engine usage file info
	 *
	 * @throws FMEServerException
	 * @return Dynamic Engine usage file info
	 */
	@Override
	public IFMEDynamicEngineUsageFileInfo getDynamicEngineUsageFile() throws FMEServerException {

		// Create the request message
		IFMEServerRequestMessage request = channelHelper_.createRequestMessage("LIC_GET_DYNAMICENGINE_USAGEFILE");

		// Make generic request
		return channelHelper_.genericRequest(request).getDynamicEngineUsageFileInfo();
	}
}
