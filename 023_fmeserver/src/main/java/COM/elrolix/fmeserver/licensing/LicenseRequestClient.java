/*
 * Runs a single license request against the license server as a Runnable. run fetches the
 * connection descriptor, creates a request code, builds the message, publishes it, polls the
 * status file and downloads the license. It records each stage through LicensingStatusHelper as a
 * REQUEST status. A downloaded license ends with SUCCESS and listener.onComplete. A failed status
 * poll, a failed download or an FMEServerException ends with FAILURE. createLicenseFileRequestJson
 * builds the same request JSON without sending it.
 */
package COM.elrolix.fmeserver.licensing;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.licensing.FMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

public class LicenseRequestClient extends LicenseClient implements Runnable, IFMEServerInternalConstants {

  private final LicensingStatusHelper statusHelper;
  /**
   * Null when reading proxy settings failed; it is passed as is to every HTTP and SNS call.
   */
  private IFMEProxyConfig             proxyConfig;
  private final String                category;
  private final String                salesSource;
  private final String                firstName;
  private final String                lastName;
  private final String                email;
  private final String                serialNumber;
  private final String 								company;
  private final String 								industry;
  private final boolean 							subscribeToUpdates;
  private final String 								fmeServerUri;
  private final String								publicIp;
  /**
   * Notified only after the license file download succeeds.
   */
  private final LicensingListener     listener;
  
  /**
   * Does no license-server work; run does all of it.
   */
  LicenseRequestClient(FMEServerDBConnectionPool db, MessageLogger logger, IFMEResourceBundle resourceBundle, String machineCode, String machineKey, String licenseFilePath, String licenseServerURI, String category, String salesSource, String firstName, String lastName, String email, String serialNumber, String company, String industry, boolean subscribeToUpdates, String fmeServerUri, String fmeBuildVersion, String publicIp,
      LicensingListener listener, IFMEEncryptionKeyAccessorDB keyAccessor) {
    super(logger, machineCode, machineKey, licenseFilePath, licenseServerURI, fmeBuildVersion);

    this.statusHelper = new LicensingStatusHelper(db, logger, resourceBundle, keyAccessor);
    this.category = category;
    this.salesSource = salesSource;
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.serialNumber = serialNumber;
    this.company = company;
    this.industry = industry;
    this.subscribeToUpdates = subscribeToUpdates;
    this.fmeServerUri = fmeServerUri;
    this.publicIp = publicIp;
    this.listener = listener;
    // A proxy lookup failure is swallowed so construction still succeeds, and requests then use a
    // null proxy config.
    try {
      proxyConfig = statusHelper.getProxyConfig();      
    } catch (FMEServerException e) {
      proxyConfig = null;
    }
    logger.inform(409001);
  }

  /**
   * Stores the status under StatusType.REQUEST; a storage failure throws FMEServerException, which
   * ends run in its catch block.
   */
  private void setStatus(IFMELicenseServerRequestStatus status) throws FMEServerException {
    statusHelper.setStatus(status, LicensingStatusHelper.StatusType.REQUEST);
  }

  public void run() {
    try {
      logger.inform(409013);
      // Each REQUESTING status reuses the message just logged, so the stored status matches the
      // log.
      IFMELicenseServerRequestStatus status = new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.REQUESTING, logger.getMessageResourceString(409013));
      setStatus(status);
      
      LicenseRequestConnectionInfo licenseRequestConnectionInfo = fetchLicenseServerConnectionInfo(proxyConfig);
      logger.inform(409014);
      status = new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.REQUESTING, logger.getMessageResourceString(409014));
      setStatus(status);
      // The request code carries a fresh random requestId, which the status poll below uses to
      // find this request's answer.
      LicenseRequestCode licenseRequestCode = getLicenseRequestCode(machineCode, machineKey);
      logger.inform(409015);
      status = new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.REQUESTING, logger.getMessageResourceString(409015));
      setStatus(status);
      LicenseRequestMessage licenseRequestMessage = new LicenseRequestMessage(salesSource, firstName, lastName, email, licenseRequestCode.getMachineCode(),licenseRequestCode.getMachineKey(), licenseRequestCode.getRequestId(), category, serialNumber, company, industry, subscribeToUpdates, fmeServerUri, publicIp);
      logger.inform(409016);
      status = new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.REQUESTING, logger.getMessageResourceString(409016));
      setStatus(status);
      // The publish result is not read; the outcome arrives only through the status file polled
      // next.
      submitRequestToGenerateLicenseFile(licenseRequestConnectionInfo, licenseRequestMessage, proxyConfig);
      logger.inform(409019);
      status = new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.REQUESTING, logger.getMessageResourceString(409019));
      setStatus(status);
      
      // check status of license
      final int maxNumFetchStatusRetries = 120;
      LicenseRequestStatusResponse lrStatusResponse = fetchStatusFileFromLicenseServer(licenseRequestConnectionInfo.getLicensePath(), licenseRequestCode.getMachineCode(), licenseRequestCode.getRequestId(), maxNumFetchStatusRetries, proxyConfig);
      String licenseServerStatusMsg = lrStatusResponse.getMsg();
      
      if(!lrStatusResponse.isSuccess()) {
        // The server's own message becomes the FAILURE text.
        status = new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.FAILURE, licenseServerStatusMsg);
        setStatus(status);
        logger.error(licenseServerStatusMsg);
      }else {
        // check status of license download
        logger.inform(409017);
        status = new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.REQUESTING, logger.getMessageResourceString(409017));
        setStatus(status);
        // The download gets 10 attempts, about ten seconds of pauses at most.
        final int maxNumRetries = 10;
        boolean licenseFetched = fetchLicenseFileFromLicenseServer(licenseRequestConnectionInfo.getLicensePath(), licenseRequestCode.getMachineCode(), maxNumRetries, proxyConfig);
        if (licenseFetched) {
          // SUCCESS carries the server's status message rather than a local one.
          status = new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.SUCCESS, licenseServerStatusMsg);
          setStatus(status);
          logger.inform(licenseServerStatusMsg);
          logger.inform(409002);
          listener.onComplete();
        } else {
          status = new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.FAILURE, logger.getMessageResourceString(409018));
          setStatus(status);
          logger.error(409018);
        }
      }
    } catch (FMEServerException e) {
      logger.error(e.getLocalizedMessage());
      FMELicenseServerRequestStatus status;
      try {
        status = new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.FAILURE, e.getLocalizedMessage());
        setStatus(status);
      } catch (FMEServerException e1) {
        logger.error(e1.getLocalizedMessage());
      }
    } 
  }

  /**
   * Builds the request JSON as run would publish it, with a fresh requestId, but sends nothing.
   * machineCode is used exactly as given, without the hyphen removal the constructor applies.
   */
  static String createLicenseFileRequestJson(String salesSource , String firstName , String lastName , String email, String machineCode, String machineKey, String category, String serialNumber, String company, String industry, boolean subscribeToUpdates, String fmeServerUri, String publicIp, String fmeBuildVersion) {
    LicenseRequestCode licenseRequestCode = getLicenseRequestCode(machineCode, machineKey);
    LicenseRequestMessage licenseRequestMessage = new LicenseRequestMessage(salesSource, firstName, lastName, email, licenseRequestCode.getMachineCode(),licenseRequestCode.getMachineKey(), licenseRequestCode.getRequestId(), category, serialNumber, company, industry, subscribeToUpdates, fmeServerUri, publicIp);
    return generateJsonRequest(licenseRequestMessage, fmeBuildVersion);
  }
  
}
