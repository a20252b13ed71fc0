/*
 * Runs one pay-as-you-go license request of the given message type as a Runnable. It fetches
 * license server connection details, builds a request message from the stored machine and user
 * fields, submits it, and, when waitForResponse is set, polls for the server's verdict. Each step
 * is logged and, when enableSetStatus is set, stored as a PAYG status through
 * LicensingStatusHelper. A LicenseStartup request gets up to three submission attempts before the
 * PAYG license is disabled. Other failures go to one shared handler that counts update errors or
 * disables the license, depending on the type, and a non-null listener gets onCleanup whatever the
 * outcome.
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

import java.util.Locale;

/**
 * A client which sends a generic request message (depending on passed-in msgType parameter)
 * to the FME Cloud License Server
 */

public class LicensePAYGRequestClient extends LicensePAYGClient implements Runnable, IFMEServerInternalConstants {

    /**
     * Built from the same connection pool and key accessor this client receives; it supplies the
     * proxy configuration and stores each request status.
     */
    private LicensingStatusHelper statusHelper;
    /**
     * Null when reading the proxy configuration failed in the constructor; it is passed unchanged
     * to every server call, null included.
     */
    private IFMEProxyConfig proxyConfig;
    private LicensePAYGMsgType msgType;
    private String machineCode;
    private String machineKey;
    private String serialNumber;
    private String productName;
    private String fmeBuild;
    private Locale clientLocale;
    private String firstName;
    private String lastName;
    private String email;
    /**
     * When false, run ends once the request is submitted, so the type-specific failure handling
     * only reacts to errors raised before or during submission.
     */
    private boolean waitForResponse;
    private boolean enableSetStatus;
    /**
     * May be null; run checks for that before calling onCleanup.
     */
    private LicensingListener listener;

    /**
     * Instantiate the LicensePAYGRequestClient with the given params
     * 
     * @param msgType License PAYG message type (see LicensePAYGMsgType)
     * @param machineCode Machine code
     * @param machineKey Machine key
     * @param serialNumber Serial number of the license
     * @param fmeBuild FME build version
     * @param clientLocale Client locale
     * @param firstName First name of the user
     * @param lastName Last name of the user
     * @param email Email address of the user
     * @param waitForResponse If true, will wait for the response from the FME Cloud License Server
     * @param enableSetStatus If true, the status code and message of the FME Cloud License Server
     *        request attempt will be saved to the database
     * @param disableErrorLog If true, errors will not be logged
     */
    LicensePAYGRequestClient(FMEServerDBConnectionPool dbConn,
                             MessageLogger logger,
                             IFMEResourceBundle messageResourceBundle,
                             LicensingListener listener,
                             IFMEEncryptionKeyAccessorDB encryptionKeyAccessor,
                             String repoURI,
                             LicensePAYGMsgType msgType,
                             String machineCode,
                             String machineKey,
                             String serialNumber,
                             String productName,
                             String fmeBuild,
                             Locale clientLocale,
                             String firstName,
                             String lastName,
                             String email,
                             boolean waitForResponse,
                             boolean enableSetStatus,
                             boolean disableErrorLog) {
        super(dbConn, logger, messageResourceBundle, repoURI, disableErrorLog);

        statusHelper = new LicensingStatusHelper(dbConn, logger, messageResourceBundle, encryptionKeyAccessor);
        this.listener = listener;
        // A failure to read the proxy settings does not abort construction; requests then go out
        // with a null proxy config.
        try {
            proxyConfig = statusHelper.getProxyConfig();
        } catch (FMEServerException e) {
            proxyConfig = null;
        }
        this.msgType = msgType;
        // The machine code is normalised once here, and that stored form is used both to build the
        // message and to poll for the response.
        this.machineCode = prettyUpCode(machineCode);
        this.machineKey = machineKey;
        this.serialNumber = serialNumber;
        this.productName = productName;
        this.fmeBuild = fmeBuild;
        this.clientLocale = clientLocale;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.waitForResponse = waitForResponse;
        this.enableSetStatus = enableSetStatus;
        this.disableErrorLog = disableErrorLog;

    }



    /**
     * Gated by enableSetStatus: when it is false every call does nothing, even though run still
     * calls it at each step.
     */
    private void setStatus(IFMELicenseServerRequestStatus status) throws FMEServerException {
        if (enableSetStatus) {
            statusHelper.setStatus(status,
                                   LicensingStatusHelper.StatusType.PAYG);
        }
    }



    /**
     * Sends the request message to the FME Cloud License Server and, if
     * requested, waits for its response
     */

    public void run() {
        try {
            logger.inform(kResLicMgrPAYGLicenseRequestInitialized, new Object[] {msgType.toString()});
            LicenseRequestConnectionInfo licenseRequestConnectionInfo = null;
            LicensePAYGRequestMessage request = null;
            //only startup requests are retried, up to a limited number of attempts
            int kNumMaxRequestAttempts = 3;
            // Trace for LicenseStartup: attempt 1 fails, count 1 < 3, pause one second; attempt 2
            // fails the same way; attempt 3 fails, count 3 >= 3, so the license is disabled and
            // the exception rethrown. The loop ends either on success or on that throw, after at
            // most three submissions.
            int numAttempts = 0;
            boolean success;

            // Each attempt repeats all three steps from fetching connection details onward, rather
            // than resending the previous message.
            do {
                numAttempts++;

                try {
                    logger.inform(kResLicMgrPAYGFetchLicConnectionDetails);
                    setStatus(new FMELicenseServerRequestStatus(StatusCode.REQUESTING,
                                                                logger.getMessageResourceString(kResLicMgrPAYGFetchLicConnectionDetails)));
                    licenseRequestConnectionInfo = fetchLicenseServerConnectionInfo(proxyConfig);

                    logger.inform(kResLicMgrPAYGGeneratingLicRequest);
                    setStatus(new FMELicenseServerRequestStatus(StatusCode.REQUESTING,
                                                                logger.getMessageResourceString(kResLicMgrPAYGGeneratingLicRequest)));
                    // A new message is generated on every attempt, and the one from the successful
                    // attempt supplies the client and request ids used later for polling.
                    request = generateRequestMessage(
                        msgType, machineCode, machineKey, serialNumber, productName, fmeBuild,
                        clientLocale, firstName, lastName, email);

                    logger.inform(kResLicMgrPAYGSubmittingLicRequest);
                    setStatus(new FMELicenseServerRequestStatus(StatusCode.REQUESTING,
                                                                logger.getMessageResourceString(kResLicMgrPAYGSubmittingLicRequest)));
                    submitRequest(licenseRequestConnectionInfo, request, proxyConfig);

                    // Reached only when submitRequest returned without throwing, so the message's
                    // delta credit figure is handed to resetDeltas only for a request that was
                    // actually submitted.
                    resetDeltas(request.getDeltaCreditsUsed());
                    logger.inform(kResLicMgrPAYGSubmittedLicRequest);
                    success = true;
                } catch (FMEServerException e) {
                    success = false;
                    // Only LicenseStartup is retried; every other type rethrows at once to the
                    // outer handler.
                    if (msgType != LicensePAYGMsgType.LicenseStartup) {
                        throw e;
                    }
                    // The third failed startup attempt disables the PAYG license here before
                    // rethrowing; the outer handler then records FAILURE but takes no further
                    // startup-specific action.
                    if (numAttempts >= kNumMaxRequestAttempts) {
                        logError(kResLicMgrPAYGFailedToSendRequest);
                        logger.warn(kResLicMgrPAYGDisablingLicense);
                        disablePAYGLicense();
                        throw e;
                    }
                    try {
                        // One-second pause between startup attempts.
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                    }
                }
            } while (!success && numAttempts <= kNumMaxRequestAttempts);



            // The loop can only end here with success, so licenseRequestConnectionInfo and request
            // hold the values from the successful attempt.
            if (waitForResponse) {

                logger.inform(kResLicMgrPAYGFetchStatusFile);
                setStatus(new FMELicenseServerRequestStatus(StatusCode.REQUESTING,
                                                            logger.getMessageResourceString(kResLicMgrPAYGFetchStatusFile)));
                // Polling is bounded by 70 fetch retries and uses the connection info's license
                // path, the normalised machine code and the submitted message's client and request
                // ids.
                int maxNumFetchStatusRetries = 70;
                LicenseRequestStatusResponse lrStatusResponse =
                        getResponse(licenseRequestConnectionInfo.getLicensePath(), machineCode, request.getClientId(),
                                    request.getRequestId(), maxNumFetchStatusRetries, proxyConfig);
                String licenseServerStatusMsg = lrStatusResponse.getMsg();

                // A failure reported by the server arrives as a response, not an exception, so
                // this branch repeats the outer handler's actions: FAILURE status, then an error
                // count for scheduled updates or disabling for installed uploads; other types only
                // log.
                if (!lrStatusResponse.isSuccess()) {
                    setStatus(new FMELicenseServerRequestStatus(StatusCode.FAILURE,
                                                                licenseServerStatusMsg));
                    logError(kResLicMgrPAYGLicenseRequestFailFinished, licenseServerStatusMsg);
                    if (msgType == LicensePAYGMsgType.LicenseUpdateSchedule) {
                        //-----------------------------------------------------
                        // Error status was reported from the license server.
                        //-----------------------------------------------------
                        incrementLicenseUpdateErrorCount();
                    } else if (msgType == LicensePAYGMsgType.LicenseInstalledUpload) {
                        //-----------------------------------------------------
                        // A failure status was reported back from the
                        // license server.  Disable the PAYG license.
                        //-----------------------------------------------------
                        disablePAYGLicense();
                    }
                } else {
                    setStatus(new FMELicenseServerRequestStatus(StatusCode.SUCCESS,
                                                                licenseServerStatusMsg));

                    logger.inform(kResLicMgrPAYGLicenseRequestSuccessFinished, new Object[] {licenseServerStatusMsg});
                }
            }

        } catch (FMEServerException e) {
            // Every FMEServerException from the steps above lands here, including the one rethrown
            // after the last startup attempt.
            logger.inform(kResLicMgrPAYGInternetConnectionRequired);
            logError(e.getLocalizedMessage());
            // setStatus and the follow-up actions can throw too; that second error is only logged,
            // and when setStatus is what threw, the type-specific action is skipped.
            try {
                setStatus(new FMELicenseServerRequestStatus(StatusCode.FAILURE,
                                                            e.getLocalizedMessage()));
                if (msgType == LicensePAYGMsgType.LicenseUpdateSchedule) {
                    incrementLicenseUpdateErrorCount();
                } else if (msgType == LicensePAYGMsgType.LicenseInstalledUpload) {
                    // The upload failed; disable the PAYG license.
                    disablePAYGLicense();
                }
            } catch (FMEServerException y) {
                logError(y.getLocalizedMessage());
            }
        } finally {
            // Whatever the outcome, a non-null listener is told the request has ended.
            if (listener != null) {
                listener.onCleanup();
            }
        }
    }
}
