/*
 * Refreshes the server's license on a thread of its own. The constructor prepares a status helper
 * and proxy settings. run then fetches connection info, builds the request code and fetches the
 * license file, and before each step it stores a REQUESTING status. The result is stored as
 * SUCCESS or FAILURE. The listener's onComplete fires only on success, and onCleanup fires after
 * every outcome.
 */
package COM.elrolix.fmeserver.licensing;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.licensing.FMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

/*
* Refreshing the license from FME Licensing Server involves a sequence of steps:
* 1. Fetch connection information for FME Licensing Server
* 2. Build the License Request Code from the Machine Code and Machine Key
* 3. Fetch the license file from FME Licensing Server, retrying a limited number of times.
* Each step is reported through the refresh status.
*/
public class LicenseRefreshClient extends LicenseClient implements Runnable, IFMEServerInternalConstants {
  private LicensingStatusHelper statusHelper;
  /**
   * Null when the proxy settings could not be loaded; it is passed unchanged to both fetch calls
   * in run.
   */
  private IFMEProxyConfig proxyConfig;
  private Listener          listener;

  LicenseRefreshClient(FMEServerDBAccess db, MessageLogger logger, IFMEResourceBundle resourceBundle, String machineCode, String machineKey, String licenseFilePath, String licenseServerURI, String fmeBuildVersion, Listener listener, IFMEEncryptionKeyAccessor keyAccessor) {
    super(logger, machineCode, machineKey, licenseFilePath, licenseServerURI, fmeBuildVersion);
    this.statusHelper = new LicensingStatusHelper(db, logger, resourceBundle, keyAccessor);
    // A failure to read the proxy settings does not stop construction; the refresh goes ahead with
    // a null proxy configuration.
    try {
      this.proxyConfig = statusHelper.getProxyConfig();
    }
    catch(FMEServerException e) {
      this.proxyConfig = null;
    }
    this.listener = listener;
    logger.inform(409001, new Object[] {});
  }

  /**
   * Every status written by this class is stored under the REFRESH type through the shared helper.
   */
  private void setStatus(IFMELicenseServerRequestStatus status) throws FMEServerException {
    statusHelper.setStatus(status, LicensingStatusHelper.StatusType.REFRESH);
  }

  public void run() {
    try {
        logger.inform(409013, new Object[] {});
        IFMELicenseServerRequestStatus status = new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.REQUESTING, logger.getMessageResourceString(409013));
        setStatus(status);
        LicenseRequestConnectionInfo licenseRequestConnectionInfo = fetchLicenseServerConnectionInfo(this.proxyConfig);

        logger.inform(409014, new Object[] {});
        status = new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.REQUESTING, logger.getMessageResourceString(409014));
        setStatus(status);

        LicenseRequestCode licenseRequestCode =  getLicenseRequestCode(machineCode, machineKey);

        logger.inform(409017, new Object[] {});
        status = new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.REQUESTING, logger.getMessageResourceString(409017));
        setStatus(status);

        // The retry limit is handed to fetchLicenseFileFromLicenseServer, which does the retrying.
        final int maxNumRetries = 5;
        boolean licenseFetched = fetchLicenseFileFromLicenseServer(licenseRequestConnectionInfo.getLicensePath(), licenseRequestCode.getCode(), maxNumRetries, this.proxyConfig);

        // A false result is stored as a FAILURE status and skips listener.onComplete, so only a
        // fetched license reports completion.
        if (licenseFetched) {
          //Refresh license status to success
          status = new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.SUCCESS, logger.getMessageResourceString(409002));
          setStatus(status);
          logger.inform(409002, new Object[] {});

          listener.onComplete();
        } else {
          //Refresh license failure
          status = new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.FAILURE, logger.getMessageResourceString(409018));
          setStatus(status);
          logger.inform(409018, new Object[] {});
        }
    } catch (FMEServerException e) {
      logger.error(e.getLocalizedMessage());
      // Writing the failure status can itself throw. The inner catch only logs that error, because
      // run cannot throw checked exceptions.
      try {
        setStatus(new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.FAILURE, e.getLocalizedMessage()));
      }
      catch(FMEServerException fse) {
        logger.error(fse.getLocalizedMessage());
      }
    }
    finally {
      // onCleanup runs after success, after failure and after an exception, so the caller's
      // cleanup does not depend on the outcome.
      listener.onCleanup();
    }
  }

  /**
   * Callback pair supplied by the creator of this client. Both methods are called from the thread
   * that runs run.
   */
  interface Listener {
    void onComplete();
    void onCleanup();
  }
}
