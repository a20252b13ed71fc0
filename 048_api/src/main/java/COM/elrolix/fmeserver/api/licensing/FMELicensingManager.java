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
 * Each method builds one request message named by its request type, sends it through the channel
 * and, where there is one, returns the matching part of the reply. The resource helper is used
 * only to build error messages.
 */
public class FMELicensingManager implements IFMELicensingManager, IFMEServerMessageConstants, IFMEServerResourceConstants {

  private FMEServerResourceHelper resourceHelper_;
  private IFMEServerChannel channelHelper_;
  
  /**
   * Neither helper is checked here, so a null channel fails only on the first call that uses it.
   */
  public FMELicensingManager(FMEServerResourceHelper resourceHelper, IFMEServerChannel channelHelper) {
    resourceHelper_ = resourceHelper;
    channelHelper_ = channelHelper;
  }
  
  /* (non-Javadoc)
   * @see IFMELicensingManager#installLicenseFile(java.lang.String)
   */
  @Override
  public void installLicenseFile(String filePath)
      throws FMEServerException {
    
    // Check the parameter
    if (filePath == null || filePath.length() == 0) {
      // The error names the parameter and echoes the rejected value, which may be null.
      throw new FMEServerException( resourceHelper_.getMessageResourceString( "QSInvalidParameter", new Object[]{ "filePath", filePath } ) );
    }
    
    //Safeguard check to see if the file exists on the client filesystem
    File itemFile = new File( filePath );
    // The path is checked on the client's file system before any request is created, so a missing
    // file or a directory sends nothing to the server.
    if (!(itemFile.exists() && itemFile.isFile())) {
      throw new FMEServerException( resourceHelper_.getMessageResourceString( "QSInvalidParameter", new Object[]{ "filePath", filePath } ) );
    }
    
    //Create request message
    IFMEServerRequestMessage request = channelHelper_.createRequestMessage( "LIC_INSTALL_LICENSE_FILE" );
    
    // Send the license file with CRC checking enabled
    request.appendString("configurationFileCRCCheckingEnabled", "true");
    // CRC checking is turned on before the file is attached, in line with the parameter appended
    // just above.
    request.setCRCChecking(true);
    // SEND attaches the local file to go from this client to the server.
    request.appendFile(IFMEServerRequestMessage.FileDirection.SEND, itemFile);
    
    //Send Request Message to the FME Server
    channelHelper_.genericRequest( request );
    
  }

  /* (non-Javadoc)
   * @see IFMELicensingManager#getLicenseFileCapabilities()
   */
  @Override
  public Map<String, String> getLicenseFileCapabilities() throws FMEServerException {
    //Create request message
    IFMEServerRequestMessage request = channelHelper_.createRequestMessage( "LIC_GET_LICENSE_FILE_CAPABILITIES" );
    
    //Send Request Message to the FME Server and retrieve result
    return channelHelper_.genericRequest( request ).getStringMap();
  }

  /* (non-Javadoc)
   * @see IFMELicensingManager#installLicenseFileFromLicenseServer(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public void installLicenseFileFromLicenseServer(String category,
                                                  String salesSource,
                                                  String firstName,
                                                  String lastName,
                                                  String email,
                                                  String serialNumber,
                                                  String fmeServerUri,
                                                  String publicIp)
      throws FMEServerException {
    //Create request message
  	
    IFMEServerRequestMessage request = channelHelper_.createRequestMessage( "LIC_INSTALL_LICENSE_FILE_FROM_LICENSESERVER" );
    // The values are passed on as given, without the null or empty checks used for a file path.
    // The server does not return the result here: it is read later with
    // getLicenseServerRequestStatus.
    request.appendString("category", category);
    request.appendString("salesSource", salesSource);
    request.appendString("firstName", firstName);
    request.appendString("lastName", lastName);
    request.appendString("email", email);
    request.appendString("serialNumber", serialNumber);
    request.appendString("fmeServerUri", fmeServerUri);
    request.appendString("publicIp", publicIp);

    //Send Request Message to the FME Server
    channelHelper_.genericRequest( request );
  }
  
  /* (non-Javadoc)
   * @see IFMELicensingManager#getLicenseServerRequestStatus()
   */
  @Override
  public IFMELicenseServerRequestStatus getLicenseServerRequestStatus() throws FMEServerException {
   
    // Create Request Message
    IFMEServerRequestMessage request = channelHelper_.createRequestMessage( "LIC_GET_LICENSE_STATUS_FROM_LICENSESERVER" );
    
    //Send Request Message to the FME Server and retrieve result
    return channelHelper_.genericRequest( request ).getLicenseServerRequestStatus();
  }

  /* (non-Javadoc)
   * @see IFMELicensingManager#getLicenseServerJsonRequest(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
   */
  @Override
  public String getLicenseServerJsonRequest(String category,
                                     String salesSource,
                                     String firstName,
                                     String lastName,
                                     String email,
                                     String serialNumber,
                                     String fmeServerUri,
                                     String publicIp)
      throws FMEServerException {
    
    // Create Request Message
    IFMEServerRequestMessage request = channelHelper_.createRequestMessage( "LIC_GENERATE_LICENSE_REQUEST" );
    // This takes the same eight parameters as installLicenseFileFromLicenseServer but only returns
    // the request text the server builds from them. Nothing is installed.
    request.appendString("category", category);
    request.appendString("salesSource", salesSource);
    request.appendString("firstName", firstName);
    request.appendString("lastName", lastName);
    request.appendString("email", email);
    request.appendString("serialNumber", serialNumber);
    request.appendString("fmeServerUri", fmeServerUri);
    request.appendString("publicIp", publicIp);

    //Send Request Message to the FME Server and retrieve result
    return channelHelper_.genericRequest( request ).getString();  
  }

  /* (non-Javadoc)
   * @see IFMELicensingManager#getMachineKey()
   */
  @Override
  public String getMachineKey() throws FMEServerException {
    // Create Request Message
    IFMEServerRequestMessage request = channelHelper_.createRequestMessage( "LIC_GET_MACHINE_KEY" );
    
    //Send Request Message to the FME Server and retrieve result
    return channelHelper_.genericRequest( request ).getString();  
  }
  
  /* (non-Javadoc)
   * @see IFMELicensingManager#getMachineUuid()
   */
  @Override
  public String getMachineUuid() throws FMEServerException {
    // Create Request Message
    IFMEServerRequestMessage request = channelHelper_.createRequestMessage( "LIC_GET_MACHINE_UUID");
    
    //Send Request Message to the FME Server and retrieve result
    return channelHelper_.genericRequest( request ).getString();  
  }  

  /* (non-Javadoc)
   * @see IFMELicensingManager#getLicenseStatus()
   */
  @Override
  public IFMELicenseStatus getLicenseStatus() throws FMEServerException {
    
    // Create Request Message
    IFMEServerRequestMessage request = channelHelper_.createRequestMessage( "LIC_GET_LICENSE_STATUS" );
    
    //Send Request Message to the FME Server and retrieve result
    return channelHelper_.genericRequest( request ).getLicenseStatus();   
  }

  /* (non-Javadoc)
   * @see IFMELicensingManager#refreshLicenseFileFromLicenseServer()
   */
  @Override
  public void refreshLicenseFileFromLicenseServer() throws FMEServerException {
    //Create request message
  	
    IFMEServerRequestMessage request = channelHelper_.createRequestMessage( "LIC_REFRESH_LICENSE_FILE_FROM_LICENSESERVER" );

    //Send Request Message to the FME Server
    channelHelper_.genericRequest( request );    
  }
  
  /* (non-Javadoc)
   * @see IFMELicensingManager#getLicenseServerRefreshStatus()
   */
  @Override
  public IFMELicenseServerRequestStatus getLicenseServerRefreshStatus()
      throws FMEServerException {
   
    // Create Request Message
    IFMEServerRequestMessage request = channelHelper_.createRequestMessage( "LIC_REFRESH_GET_STATUS_FROM_LICENSESERVER" );
    
    //Send Request Message to the FME Server and retrieve result
    return channelHelper_.genericRequest( request ).getLicenseServerRequestStatus();
  }
  
  /* (non-Javadoc)
   * @see IFMELicensingManager#isLicenseManagementEnabled()
   */
  @Override
  public boolean isLicenseManagementEnabled() throws FMEServerException {

    //Create Request Message
    IFMEServerRequestMessage request = channelHelper_.createRequestMessage( "LIC_IS_LICENSE_MANAGEMENT_ENABLED" );
    
    //Send Request Message to the FME Server and retrieve result
    return channelHelper_.genericRequest( request ).getBoolean();    
  }
}
