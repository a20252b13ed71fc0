package COM.elrolix.fmeserver.api.licensing;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.Map;

/**
 * The <code>IFMELicensingManager</code> is an interface that provides FME Server API licensing-related functionality.
 */
public interface IFMELicensingManager {

  /**
   * LicenseFileType represents the license file type.
   * LicenseFileType may be <code>fmelic</code> or <code>dynlic</code>.
   */
  enum LicenseFileType {
    /**
     * installLicenseFile sends the constant name through toString in configurationLicenseFileType.
     * Renaming a constant changes the text sent to the server.
     */
    fmelic,
    /**
     * A constant added here is passed straight through by installLicenseFile with no other change.
     * installRemoteEngineServiceLicenseFile takes no type at all.
     */
    dynlic
  }
  /**
   * Installs the specified license file onto the FME Server.
   * @param filePath File path to the license file to install
   * @param fileType Type of license file to install
   * @throws FMEServerException
   * @return IFMELicenseStatus License status
   */
  IFMELicenseStatus installLicenseFile(String filePath, LicenseFileType fileType) throws FMEServerException;

  /**
   * Installs the remote engine service license on the FME Server.
   * @param filePath File path to the license file to install
   * @return IFMELicenseStatus License status
   * @throws FMEServerException
   */
  IFMELicenseStatus installRemoteEngineServiceLicenseFile(String filePath) throws FMEServerException;

   /**
   * Returns a capability dictionary from a license file for advanced configuration purposes.
   * @return Map of capabilities
   * @throws FMEServerException
   */
  Map<String, String> getLicenseFileCapabilities() throws FMEServerException;

  /**
   * Installs the license file on the FME Server based on the parameters with which the user fills
   * in the registration dialog.
   * @param firstName Registering users First Name
   * @param lastName Registering users Last Name
   * @param email Registering users email address
   * @param serialNumber Serial Number associated with the license
   * @param jobTitle Job Title associated with e-mail
   * @param company Company associated with e-mail
   * @param industry Industry associated with e-mail
   * @param subscribeToUpdates Indicates whether to subscribe registering user to updates
   * @param fmeServerUri FME Server URI that the user will be using to access their content
   * @param publicIp Public Ip address of the server in which the FME Server is installed
   * @throws FMEServerException
   */
   void installLicenseFileFromLicenseServer(String firstName,
                                           String lastName,
                                           String email,
                                           String serialNumber,
                                           String jobTitle,
                                           String company,
                                           String industry,
                                           boolean subscribeToUpdates,
                                           String fmeServerUri,
                                           String publicIp) throws FMEServerException;

  /**
   * Returns a status representing the progress of installing a license file after invoking the
   * method <code>installLicenseFileFromLicenseServer</code>.
   * @throws FMEServerException
   * @return License server request status
   */
  IFMELicenseServerRequestStatus getLicenseServerRequestStatus() throws FMEServerException;

  /**
   * Returns the JSON body required to send the request to the License Server to install a license
   * file.
   * @param firstName Registering users First Name
   * @param lastName Registering users Last Name
   * @param email Registering users email address
   * @param serialNumber Serial Number associated with the license
   * @param jobTitle Job Title associated with e-mail
   * @param company Company associated with e-mail
   * @param industry Industry associated with e-mail
   * @param subscribeToUpdates Indicates whether to subscribe registering user to updates
   * @param fmeServerUri FME Server URI that the user will be using to access their content
   * @param publicIp Public Ip address of the server in which the FME Server is installed
   * @throws FMEServerException
   * @return JSON string required to send request to License Server
   */
  String getLicenseServerJsonRequest(String firstName,
                                    String lastName,
                                    String email,
                                    String serialNumber,
                                    String jobTitle,
                                    String company,
                                    String industry,
                                    boolean subscribeToUpdates,
                                    String fmeServerUri,
                                    String publicIp) throws FMEServerException;

  /**
   * Returns the Machine Key of the current machine on which the FME Server is installed.
   * @throws FMEServerException
   * @return Machine key
   */
  String getMachineKey() throws FMEServerException;


  /**
   * Returns the Machine UUID of the current machine on which the FME Server is installed.
   * @throws FMEServerException
   * @return Machine UUID
   */
  String getMachineUuid() throws FMEServerException;

  /**
   * Returns the status of the current license installed on FME Server.
   * @throws FMEServerException
   * @return License status
   */
  IFMELicenseStatus getLicenseStatus() throws FMEServerException;

  /**
   * Refreshes the current license file from the License Server.
   * @throws FMEServerException
   */
  void refreshLicenseFileFromLicenseServer() throws FMEServerException;

  /**
   * Returns a status representing the progress of refreshing the license from the License Server
   * after invoking the method <code>refreshLicenseFileFromLicenseServer</code>.
   * @throws FMEServerException
   * @return License server request status
   */
  IFMELicenseServerRequestStatus getLicenseServerRefreshStatus() throws FMEServerException;

  /**
   * Returns a status representing the progress of any Pay As You Go requests.
   * @throws FMEServerException
   * @return License server request status
   */
  IFMELicenseServerRequestStatus getLicenseServerPAYGRequestStatus() throws FMEServerException;

  /**
   * Returns true if License Management is enabled.
   * @throws FMEServerException
   * @return True if license management is enabled
   */
  boolean isLicenseManagementEnabled() throws FMEServerException;

  /**
   * Reloads the license on the FME Server.
   * @throws FMEServerException
   */
  void reloadLicense() throws FMEServerException;

  /**
   * Raises the license expiry system event.
   * @throws FMEServerException
   */
  void systemEventForLicenseExpiry() throws FMEServerException;

  /**
   * Raises the license low credit system event.
   * @throws FMEServerException
   */
  void systemEventForLicenseLowCredit() throws FMEServerException;

  /**
   * Returns the remaining credits associated with Dynamic Engine.
   * @return Dynamic engine credit
   * @throws FMEServerException
   */
  IFMEDynamicEngineCredit getDynamicEngineCredit() throws FMEServerException;

  /**
   * Returns the details of the Dynamic Engine config.
   * @return Dynamic engine config
   * @throws FMEServerException
   */
  IFMEDynamicEngineConfig getDynamicEngineConfig() throws FMEServerException;

  /**
   * Returns the Dynamic Engine usage file info.
   * @return Dynamic engine usage file info
   * @throws FMEServerException
   */
  IFMEDynamicEngineUsageFileInfo getDynamicEngineUsageFile() throws FMEServerException;
}
