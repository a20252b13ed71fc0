package COM.elrolix.fmeserver.api.licensing;

import COM.elrolix.fmeserver.api.FMEServerException;

import java.util.Map;

/**
 * Every call is a request to the managed server. installLicenseFileFromLicenseServer and
 * refreshLicenseFileFromLicenseServer return nothing, and their progress is read afterwards with
 * getLicenseServerRequestStatus and getLicenseServerRefreshStatus. getLicenseServerJsonRequest
 * takes the same fields as the install call but only produces the request text. installLicenseFile
 * needs a path to an existing file on the calling machine.
 */
public interface IFMELicensingManager {
  
  /**
   * Installs FME Server license file in the FME Server being managed
   * 
   * @param filePath - full path to the FME Server license file
   * @throws FMEServerException
   */
  void installLicenseFile(String filePath) throws FMEServerException;
  
  /**
   * Gets a map of the capabilities of the FMEServer installed license
   * @return map whose items should be interpreted as follows:
   * "[Description]"->"[Value]"
   * @throws FMEServerException
   */
  Map<String, String> getLicenseFileCapabilities() throws FMEServerException;

  /**
   * Installs FME Server license file in the FME Server being managed
   * by making a request to the license server
   * 
   * @param category Category.
   * @param salesSource Sales Source.
   * @param firstName First Name.
   * @param lastName Last Name.
   * @param email Email.
   * @param serialNumber FMEServer Serial Number.
   * @param fmeServerUri FMEServer URI.
   * @param publicIp Public IP.
   * @throws FMEServerException
   */
  void installLicenseFileFromLicenseServer(String category,
                                           String salesSource,
                                           String firstName,
                                           String lastName,
                                           String email,
                                           String serialNumber,
                                           String fmeServerUri,
                                           String publicIp)
      throws FMEServerException;

  /**
   * Get Status of the licensing install from the license server
   * @return IFMELicenseServerRequestStatus containing the current status of the
   * request.
   * @throws FMEServerException
   */
  IFMELicenseServerRequestStatus getLicenseServerRequestStatus() throws FMEServerException;

  /**
   * Gets the json license request from the FMEServer
   * 
   * @param category Category.
   * @param salesSource Sales Source.
   * @param firstName First Name.
   * @param lastName Last Name.
   * @param email Email.
   * @param serialNumber FMEServer Serial Number.
   * @param fmeServerUri FMEServer URI.
   * @param publicIp Public IP.
   * @return a json string containing the information entered for the license
   * @throws FMEServerException
   */
  String getLicenseServerJsonRequest(String category,
                              String salesSource,
                              String firstName,
                              String lastName,
                              String email,
                              String serialNumber,
                              String fmeServerUri,
                              String publicIp)
      throws FMEServerException;
  
  /**
   * Gets the machine key being used to identify this particular instance of FME Server uniquely
   * @return the machine key formatted as a string
   */
  String getMachineKey() throws FMEServerException;
  
  /**
   * Gets the machine UUID being used to identify this particular instance of FME Server uniquely
   * @return the machine UUID formatted as a string
   */
  String getMachineUuid() throws FMEServerException;
  
  /**
   * Get the license status of the FME Server
   * 
   * @return the FMEServer License Status object associated with the FMEServer
   * @throws FMEServerException
   */
  IFMELicenseStatus getLicenseStatus() throws FMEServerException;
  
  /**
   * Refreshes the license file from license server.
   * @throws FMEServerException
   */
  void refreshLicenseFileFromLicenseServer() throws FMEServerException;
  
  /*
   * Get the status of the refresh
   * @return  IFMELicenseServerRequestStatus containing the current status of the
   * request.
   * @throws FMEServerException
   */
  IFMELicenseServerRequestStatus getLicenseServerRefreshStatus() throws FMEServerException;
  
  /**
   * Determine if license management is enabled in the server
   * 
   * @return True if the license management is enabled, otherwise the function return false.
   * @throws FMEServerException
   */
  boolean isLicenseManagementEnabled() throws FMEServerException;
  
}
