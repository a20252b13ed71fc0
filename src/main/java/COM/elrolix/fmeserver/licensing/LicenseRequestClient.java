/*
 * Requests a new license file from the license server as a Runnable. run fetches connection
 * details, derives a request code from the machine code and key, builds a LicenseRequestMessage
 * with the requester's details, and submits it. It then polls the server's status file and, on
 * reported success, downloads the license file. Every step is logged and written as a REQUEST
 * status through LicensingStatusHelper, ending in SUCCESS or FAILURE, and the listener's
 * onComplete runs only once the file was fetched. createLicenseFileRequestJson builds the same
 * message without any network call and returns it as JSON.
 */
package COM.elrolix.fmeserver.licensing;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.api.licensing.FMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseServerRequestStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseServerRequestStatus.StatusCode;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

/**
 * A client for requesting a license file from the license server
 */

public class LicenseRequestClient extends LicenseClient implements Runnable, IFMEServerInternalConstants {

    /**
     * Built from the same connection pool and key accessor the client receives; it reads the proxy
     * configuration and stores each status update.
     */
    private final LicensingStatusHelper statusHelper;
    /**
     * Not final because the constructor assigns it inside a try; null when the proxy configuration
     * could not be read, and then passed as null to every server call.
     */
    private IFMEProxyConfig proxyConfig;
    private final String firstName;
    private final String lastName;
    private final String email;
    private final String serialNumber;
    private final String company;
    private final String industry;
    private final boolean subscribeToUpdates;
    private final String fmeServerUri;
    private final String publicIp;
    private final String jobTitle;
    /**
     * Notified via onComplete only after a license file has been fetched.
     */
    private final LicensingListener listener;

    /**
     * Initialize this HTTP client
     * 
     * @param machineCode Machine code
     * @param machineKey Machine key
     * @param firstName First name of person requesting the license
     * @param lastName Last name of person requesting the license
     * @param email Email of person requesting the license
     * @param serialNumber Serial number of the license
     * @param company Company name of person requesting the license
     * @param industry Industry
     * @param subscribeToUpdates Flag to subscribe to updates
     * @param fmeServerUri FME Server URI address
     * @param fmeBuildVersion FME build version
     * @param publicIp Public IP address
     * @param jobTitle Job title
     */
    LicenseRequestClient(FMEServerDBConnectionPool dbConn,
                         MessageLogger logger,
                         IFMEResourceBundle messageResourceBundle,
                         String machineCode,
                         String machineKey,
                         String licensePath,
                         String repoURI,
                         String firstName,
                         String lastName,
                         String email,
                         String serialNumber,
                         String company,
                         String industry,
                         boolean subscribeToUpdates,
                         String fmeServerUri,
                         String fmeBuildVersion,
                         String publicIp,
                         String jobTitle,
                         LicensingListener listener,
                         IFMEEncryptionKeyAccessorDB encryptionKeyAccessor) {
        // Machine code, machine key, license path, repository URI and build version go to
        // LicenseClient; run reads machineCode and machineKey from there.
        super(logger, machineCode, machineKey, licensePath, repoURI, fmeBuildVersion);
        statusHelper = new LicensingStatusHelper(dbConn, logger, messageResourceBundle, encryptionKeyAccessor);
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
        this.jobTitle = jobTitle;
        
        // A proxy lookup failure does not stop construction; the client then works with a null
        // proxy config.
        try {
            proxyConfig = statusHelper.getProxyConfig();
        } catch (FMEServerException e) {
            proxyConfig = null;
        }
        logger.inform(kResLicMgrLicenseRequestInitialized);
    }

    /**
     * Unlike the PAYG client, there is no switch to turn this off: every call writes the status
     * under the REQUEST type.
     */
    private void setStatus(IFMELicenseServerRequestStatus status) throws FMEServerException {
        statusHelper.setStatus(status, LicensingStatusHelper.StatusType.REQUEST);
    }

    /**
     * Sends the license request to the license server and fetches the
     * generated license file
     */
    public void run() {
        try {

            logger.inform(kResLicMgrFetchLicConnectionDetails);
            IFMELicenseServerRequestStatus  status = new FMELicenseServerRequestStatus(StatusCode.REQUESTING,
                                         logger.getMessageResourceString(kResLicMgrFetchLicConnectionDetails));
            setStatus(status);
            LicenseRequestConnectionInfo licenseRequestConnectionInfo = fetchLicenseServerConnectionInfo(proxyConfig);

            logger.inform(kResLicMgrFetchLicRequestCode);
            status = new FMELicenseServerRequestStatus(StatusCode.REQUESTING, 
                    logger.getMessageResourceString(kResLicMgrFetchLicRequestCode));
            setStatus(status);
            // The request code is derived from the machine code and key, and its machine code and
            // request id, not the raw inherited fields, feed the message, the status poll and the
            // file download.
            LicenseRequestCode licenseRequestCode = getLicenseRequestCode(machineCode, machineKey);

            logger.inform(kResLicMgrGeneratingLicRequest);
            status  = new FMELicenseServerRequestStatus(StatusCode.REQUESTING, 
                    logger.getMessageResourceString(kResLicMgrGeneratingLicRequest));
            setStatus(status);
            LicenseRequestMessage licenseRequestMessage =
                new LicenseRequestMessage(firstName, lastName, email,
                                          licenseRequestCode.getMachineCode(),
                                          licenseRequestCode.getMachineKey(),
                                          licenseRequestCode.getRequestId(),
                                          serialNumber, company, industry, subscribeToUpdates, fmeServerUri, publicIp, jobTitle);
            logger.inform(kResLicMgrSubmittingLicRequest);
            status = new FMELicenseServerRequestStatus(StatusCode.REQUESTING, 
                    logger.getMessageResourceString(kResLicMgrSubmittingLicRequest));
            setStatus(status);
            submitRequestToGenerateLicenseFile(licenseRequestConnectionInfo, 
                licenseRequestMessage, proxyConfig);

            logger.inform(kResLicMgrFetchStatusFile);
            status = new FMELicenseServerRequestStatus(StatusCode.REQUESTING,
                    logger.getMessageResourceString(kResLicMgrFetchStatusFile));
            setStatus(status);
            // Allows up to 120 status fetch retries, well above the 10 allowed below for
            // downloading the file once the server has reported success.
            int maxNumFetchStatusRetries = 120;
            LicenseRequestStatusResponse lrStatusResponse = 
                fetchStatusFileFromLicenseServer(licenseRequestConnectionInfo.getLicensePath(), licenseRequestCode.getMachineCode(),
                                                 licenseRequestCode.getRequestId(), maxNumFetchStatusRetries, proxyConfig);
            String licenseServerStatusMsg = lrStatusResponse.getMsg();
            // A failed status response does not throw: it is recorded as FAILURE with the server's
            // own message, and run returns without fetching a file or notifying the listener.
            if (!lrStatusResponse.isSuccess()) {
                status = new FMELicenseServerRequestStatus(StatusCode.FAILURE,
                                                          licenseServerStatusMsg);
                setStatus(status);
                logger.error(licenseServerStatusMsg);
            } else {
                logger.inform(kResLicMgrFetchLicFile);
                status = new FMELicenseServerRequestStatus(StatusCode.REQUESTING,
                                logger.getMessageResourceString(kResLicMgrFetchLicFile));
                setStatus(status);
                int maxNumRetries = 10;
                boolean licenseFetched = 
                    fetchLicenseFileFromLicenseServer(licenseRequestConnectionInfo.getLicensePath(), 
                        licenseRequestCode.getMachineCode(), maxNumRetries, proxyConfig);
                // A false result is recorded in this branch, not in the catch, and uses the
                // generic request-failed message instead of the server's message.
                if (licenseFetched) {
                    // The SUCCESS status carries the message from the server's status response,
                    // not a local resource string.
                    status = new FMELicenseServerRequestStatus(StatusCode.SUCCESS, licenseServerStatusMsg);
                    setStatus(status);
                    logger.inform(licenseServerStatusMsg);
                    logger.inform(kResLicMgrLicenseRequestSuccessFinished);
                    // Called only on this path, so no failure path notifies the listener.
                    listener.onComplete();
                } else {
                    status = new FMELicenseServerRequestStatus(StatusCode.FAILURE,
                            logger.getMessageResourceString(kResLicMgrLicenseRequestFailed));
                    setStatus(status);
                    logger.error(kResLicMgrLicenseRequestFailed);
                }
            }
        } catch (FMEServerException e) {
            // Every FMEServerException from the steps above is logged and stored as FAILURE with
            // its localized message; if storing that status also fails, the second error is only
            // logged.
            logger.error(e.getLocalizedMessage());
            try {
                setStatus(new FMELicenseServerRequestStatus(StatusCode.FAILURE, 
                        e.getLocalizedMessage()));
            } catch (FMEServerException y) {
                logger.error(y.getLocalizedMessage());
            }
        }
    }

    /**
     * Static and free of network calls: builds the same LicenseRequestMessage run would submit and
     * returns it as JSON via generateJsonRequest with the given build version; no connection info,
     * status updates or listener are involved.
     */
    static String createLicenseFileRequestJson(String firstName,
                                        String lastName,
                                        String email,
                                        String machineCode,
                                        String machineKey,
                                        String serialNumber, 
                                        String company,
                                        String industry,
                                        boolean subscribeToUpdates,
                                        String fmeServerUri,
                                        String publicIp,
                                        String fmeBuildVersion,
                                        String jobTitle) {
        // Same derivation as in run, so the machine code, key and request id in the JSON come from
        // the request code rather than straight from the arguments.
        LicenseRequestCode licenseRequestCode = getLicenseRequestCode(machineCode, machineKey);
        LicenseRequestMessage licenseRequestMessage =
            new LicenseRequestMessage(firstName, lastName, email,
                                      licenseRequestCode.getMachineCode(),
                                      licenseRequestCode.getMachineKey(),
                                      licenseRequestCode.getRequestId(),
                                      serialNumber, company, industry, subscribeToUpdates, fmeServerUri, publicIp, jobTitle);
        return generateJsonRequest(licenseRequestMessage, fmeBuildVersion);
    }
}
