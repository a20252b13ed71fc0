/*
 * Runs a pay-as-you-go licensing exchange with a remote license server. It downloads a JSON
 * descriptor holding a license path and Amazon SNS credentials, builds a request from usage
 * counters kept as job stats in the database, and publishes that request as JSON to an SNS topic.
 * It then polls an HTTP status file until a reply carrying the same request ID appears. A
 * "success" reply writes the returned limits and credits into job stats and enables pay-as-you-go;
 * any other status disables it and zeroes available credits. Database calls that throw
 * SQLException are wrapped in execute, so callers of those methods see FMEServerException.
 */
package COM.elrolix.fmeserver.licensing;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
import COM.elrolix.fmeserver.database.FMEServerDBAccess;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.JobStatType;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.proxy.AwsNetworkProxyHelper;
import COM.elrolix.fmewebservices.FMEHttpResponse;
import COM.elrolix.fmewebservices.FMEServerHttpUtils;
import COM.elrolix.fmewebservices.FMEWebServiceException;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.PublishRequest;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client ID lives in a database config row rather than in a field, so every instance built on
 * the same database reports the same ID.
 */
public class LicensePAYGClient extends ManagerBase implements IFMEServerInternalConstants {
    
    protected MessageLogger logger;
    private String licenseServerURI;
    /**
     * When true, only the three logError/logStackTrace helpers below are silenced; logger.inform
     * messages and thrown exceptions still happen.
     */
    protected boolean disableErrorLog;
    
    public LicensePAYGClient(FMEServerDBConnectionPool db, MessageLogger logger, IFMEResourceBundle resourceBundle, String licenseServerURI, boolean disableErrorLog) {
        super(db, logger, resourceBundle);
        this.logger = logger;
        this.licenseServerURI = licenseServerURI;
        this.disableErrorLog = disableErrorLog;
    }
    
    
    /**
     * Fetches the connection descriptor, a fixed JSON file name under licenseServerURI. A
     * transport failure, a non-2xx status and a missing or wrongly shaped key each end in
     * FMEServerException with its own resource message. The cause is logged first unless error
     * logging is disabled.
     */
    public LicenseRequestConnectionInfo fetchLicenseServerConnectionInfo(IFMEProxyConfig proxyConfig)
            throws FMEServerException {
        String url = licenseServerURI + "/fd051bfa60f85550ce1bee32f62f5239.json";

        FMEHttpResponse response;
        try {
            response = FMEServerHttpUtils.get(url, proxyConfig);
        } catch (FMEWebServiceException e) {
            logError(e.getLocalizedMessage());
            logStackTrace(e);
            throw new FMEServerException(logger.getMessageResourceString(kResLicMgrLicenseRequestInfoFetchFailure));
        }

        // check response status
        int status = response.getHttpStatus();
        // Only 200–299 counts as success, so a 302 or 404 both fail here; the response body is
        // logged as the error phrase.
        if (status < 200 || status >= 300) {
            String errorPhrase = response.getResponse();
            int errorCode = response.getHttpStatus();
            logError(kResLicMgrResponseError, Integer.valueOf(errorCode), errorPhrase);
            throw new FMEServerException(logger.getMessageResourceString(kResLicMgrGetConnectionInfoFileNotFoundFailure));
        }

        // extract connection info json
        String license_path;
        String topic_arn;
        String access_key;
        String secret_key;
        try {
            // Expected shape is {"fme_server_payg": {"license_path": ..., "sns_credentials":
            // {"topic_arn", "access_key", "secret_key"}}}. A missing key makes
            // getJSONObject/getString throw JSONException, caught below.
            JSONObject json_response = new JSONObject(response.getResponse());
            // fme server private json section
            JSONObject json_fme_server = json_response.getJSONObject("fme_server_payg");
            license_path = json_fme_server.getString("license_path");
            // sns credential section of fme server private json
            JSONObject json_sns_credentials = json_fme_server.getJSONObject("sns_credentials");
            topic_arn = json_sns_credentials.getString("topic_arn");
            access_key = json_sns_credentials.getString("access_key");
            secret_key = json_sns_credentials.getString("secret_key");
        } catch (JSONException e) {
            logError(e.getLocalizedMessage());
            logStackTrace(e);
            throw new FMEServerException(logger.getMessageResourceString(kResLicMgrLicenseRequestInfoParseFailure));
        }

        return new LicenseRequestConnectionInfo(
                access_key,
                secret_key,
                topic_arn,
                license_path);
    }

    /**
     * The three logging helpers check disableErrorLog on each call, so the flag set in the
     * constructor governs every error path in this class.
     */
    protected void logError(int msgKey, Object... objects) {
        if (disableErrorLog) {
            return;
        }
        logger.error(msgKey, objects);
    }

    protected void logError(String msg) {
        if (disableErrorLog) {
            return;
        }
        logger.error(msg);
    }

    protected void logStackTrace(Throwable e) {
        if (disableErrorLog) {
            return;
        }
        logger.logStackTrace(e);
    }    
    
    /**
     * A fresh random UUID per request, with its dashes kept. getResponse compares it
     * case-insensitively with the requestId in the status file to tell this reply from an older
     * one.
     */
    private String generateRequestId() {
        return UUID.randomUUID().toString();
    }
    
    /**
     * A random UUID with its four dashes stripped, leaving 32 hex characters; this is the form
     * stored under "license_payg_clientid".
     */
    protected static String generateClientId() {
        return prettyUpCode(UUID.randomUUID().toString());
    }

    /**
     * Reads the "license_payg_clientid" config row, taking column 2 as the value. With no row it
     * generates an ID and adds one; with a null or empty value it generates an ID and updates the
     * row. Either way, later calls return the stored ID. The ResultSet is closed by
     * try-with-resources even if the insert or update throws.
     */
    private String getClientId() throws SQLException {
        String clientId;
        String strClientId;
        try (ResultSet rs = db_.getConfig("license_payg_clientid")) {
            if (rs.next()) {
                strClientId = rs.getString(2);
                if (strClientId == null || strClientId.isEmpty()) {
                    // Stored client ID is empty, so generate and store a new one
                    clientId = generateClientId();
                    db_.updateConfig("license_payg_clientid", clientId);
                } else {
                    clientId = strClientId;
                }
            } else {
                clientId = generateClientId();
                db_.addConfig("license_payg_clientid", clientId);
            }
        }
        return clientId;
    }
    
    /**
     * This getter and the ones below turn a long job stat into its decimal string, because the
     * request message carries strings; for example, 1500 becomes "1500".
     */
    private String getTotalCreditsUsed() throws SQLException, FMEServerException {
        return String.valueOf(db_.getLongJobStat(JobStatType.TOTAL_CREDITSUSED));
    }
    
    private String getDeltaCreditsUsed() throws SQLException, FMEServerException {
        return String.valueOf(db_.getLongJobStat(JobStatType.DELTA_CREDITSUSED));
    }

    private String getTotalEngineUptime() throws SQLException, FMEServerException {
        return String.valueOf(db_.getLongJobStat(JobStatType.TOTAL_ENGINEUPTIME));
    }

    private String getDeltaEngineUptime() throws SQLException, FMEServerException {
        return String.valueOf(db_.getLongJobStat(JobStatType.DELTA_ENGINEUPTIME));
    }

    private String getTotalElapsedTime() throws SQLException, FMEServerException {
        return String.valueOf(db_.getLongJobStat(JobStatType.TOTAL_ELAPSEDTIME));
    }

    private String getDeltaElapsedTime() throws SQLException, FMEServerException {
        return String.valueOf(db_.getLongJobStat(JobStatType.DELTA_ELAPSEDTIME));
    }
    
    /**
     * Unlike the others, this reads a live count of dynamic engines from the database, not a
     * stored job stat.
     */
    private String getNumEnginesAlive() throws SQLException {
        return String.valueOf(db_.getNumDynamicEnginesAlive());
    }

    private String getNumUpdateError() throws SQLException, FMEServerException {
        return String.valueOf(db_.getLongJobStat(JobStatType.NUM_ERROR));
    }
    
    /**
     * Gathers the client ID and every counter through separate execute calls, one after another,
     * and adds a new request ID. The caller has to pass this message's client ID and request ID on
     * to getResponse so the reply can be matched. Any database failure surfaces as
     * FMEServerException before a message is built.
     */
    protected LicensePAYGRequestMessage generateRequestMessage(LicensePAYGMsgType msgType, String machineCode, String machineKey, String serialNumber, String productName, String fmeBuild, Locale clientLocale, String firstName, String lastName, String email) throws FMEServerException {
        String clientId = execute(() -> getClientId());
        String totalCreditsUsed = execute(() -> getTotalCreditsUsed());
        String deltaCreditsUsed = execute(() -> getDeltaCreditsUsed());
        String requestId = generateRequestId();
        String totalEngineUptime = execute(() -> getTotalEngineUptime());
        String deltaEngineUptime = execute(() -> getDeltaEngineUptime());
        String totalElapsedTime = execute(() -> getTotalElapsedTime());
        String deltaElapsedTime = execute(() -> getDeltaElapsedTime());
        String numEnginesAlive = execute(() -> getNumEnginesAlive());
        String numUpdateError = execute(() -> getNumUpdateError());
        LicensePAYGRequestMessage request = new LicensePAYGRequestMessage(
                msgType,
                machineCode,
                machineKey,
                serialNumber,
                productName,
                fmeBuild,
                clientId,
                totalCreditsUsed,
                deltaCreditsUsed,
                requestId,
                clientLocale,
                totalEngineUptime,
                deltaEngineUptime,
                totalElapsedTime,
                deltaElapsedTime,
                numEnginesAlive,
                numUpdateError,
                firstName,
                lastName,
                email);
        return request;
    }
    
    /**
     * Sets the three delta counters to zero outright and then subtracts the reported delta credits
     * from available credits. For example, "25" increments AVAILABLE_CREDITS by -25, while "0" or
     * a negative value leaves it untouched. A non-numeric string makes parseLong throw only after
     * the deltas are already zeroed.
     */
    protected void resetDeltas(String deltaCreditsUsed) throws FMEServerException {
        execute(() -> {
            db_.setJobStat(JobStatType.DELTA_CREDITSUSED, 0L);
            db_.setJobStat(JobStatType.DELTA_ENGINEUPTIME, 0L);
            db_.setJobStat(JobStatType.DELTA_ELAPSEDTIME, 0L);
            long deltaCreditsUsedLong = Long.parseLong(deltaCreditsUsed);
            if (deltaCreditsUsedLong > 0) {
                db_.incrementJobStat(JobStatType.AVAILABLE_CREDITS, -deltaCreditsUsedLong);
            }
        });
    }

    /**
     * Builds an SNS client from the descriptor's static keys and a proxy-aware client
     * configuration. It points the client at the topic's regional endpoint, logs a summary of the
     * request, and publishes the JSON body to the topic.
     */
    public void submitRequest(
            LicenseRequestConnectionInfo connectInfo,
            LicensePAYGRequestMessage request, 
            IFMEProxyConfig proxyConfig)
            throws FMEServerException {
        AWSCredentials credentials = new BasicAWSCredentials(connectInfo.getAccessKey(), connectInfo.getSecretKey());
        ClientConfiguration clientConfiguration = AwsNetworkProxyHelper.getClientConfiguration(proxyConfig);
        AmazonSNSClient sns = new AmazonSNSClient(credentials, clientConfiguration);
        String topicARN = connectInfo.getTopicARN();
        
        // Get the region from the topicARN
        String[] arnParts = topicARN.split(":"); 
        // An ARN reads arn:partition:service:region:account:name. For example,
        // "arn:aws:sns:us-west-2:123456789012:t" gives "us-west-2" and the endpoint
        // sns.us-west-2.amazonaws.com. An ARN with fewer than four parts throws
        // ArrayIndexOutOfBoundsException here, outside the try, so it is not wrapped.
        String region = arnParts[3];  // arnParts[0] = arn, arnParts[1] = partition , arnParts[2] = service name (sns), arnParts[3] = region
        if (region.isEmpty())
            throw new FMEServerException(logger.getMessageResourceString(kResLicMgrUnableSetRegion));
        String serviceEndpoint = "sns." + region + ".amazonaws.com";
        // The endpoint has to be set before publish; otherwise the client would not be aimed at
        // the topic's region.
        sns.setEndpoint(serviceEndpoint);

        try {
            logger.inform(
                    kResLicMgrPAYGClientInfo,
                    request.getClientId(),
                    request.getTotalCreditsUsed(),
                    request.getDeltaCreditsUsed(),
                    request.getClientLocale(),
                    request.getTotalEngineUptime(),
                    request.getDeltaEngineUptime(),
                    request.getTotalElapsedTime(),
                    request.getDeltaElapsedTime(),
                    request.getNumEnginesAlive(),
                    request.getNumUpdateError(),
                    request.getFirstName(),
                    request.getLastName(),
                    request.getEmail());
            String licenseRequest = generateJsonRequest(request);
            final PublishRequest publishRequest = new PublishRequest(topicARN, licenseRequest);
            sns.publish(publishRequest);
            // shutdown releases the client's resources and runs only when publish returns without
            // throwing.
            sns.shutdown();
        } catch (Exception e) { // Catch all exception under FMEServerException
            // Wrapping keeps the method's contract to FMEServerException, whatever the SNS or JSON
            // layer throws.
            throw new FMEServerException(e);
        }
    }

    /**
     * Returns true during the last ten attempts, i.e. when attemptCount + 10 >= maxNumRetries.
     * With maxNumRetries 30, attempts 20 through 29 return true; with 10 or fewer, every attempt
     * does. A true result lets getResponse accept a status file whose requestId does not match.
     */
    private boolean fallbackToCachedResponse(int attemptCount, int maxNumRetries) {
        if (attemptCount + 10 >= maxNumRetries) {
            logger.inform(kResLicMgrPAYGFallbackToCachedResponse);
            return true;
        }
        return false;
    }

    /**
     * Polls the status file up to maxNumRetries times, about one second apart. It returns
     * success=true for any reply it accepts, whether the status is "success" or not. It returns
     * false only after the attempts run out, and it returns false at once, with no request, if
     * maxNumRetries is 0 or less.
     */
    protected LicenseRequestStatusResponse getResponse(String licensePath, String machineCode, String clientId, String requestId, int maxNumRetries, IFMEProxyConfig proxyConfig) {
        long kRetryDelayMillis = 1000;
        
        for (int attemptCount = 0; attemptCount < maxNumRetries; attemptCount++) {

            logger.inform(kResLicMgrPAYGFetchingStatus);

            try {
                // Try to open the response file
                final FMEHttpResponse response = FMEServerHttpUtils.get(licenseServerURI + "/" + licensePath + "/fmepayg-" + prettyUpCode(machineCode) + "-" +  prettyUpCode(clientId) + "-license.status", proxyConfig);
                int status = response.getHttpStatus();
                if (status >= 200 && status < 300) {
                    // extract response json
                    JSONObject json_response = new JSONObject(response.getResponse());

                    // A body that is not JSON, or one without requestId, throws JSONException; the
                    // outer catch logs it and waits, and the loop retries.
                    String str_requestId = json_response.getString("requestId");

                    // Exit retry loop and go to fallback if retries are running out.                    
                    if (!(requestId.equalsIgnoreCase(str_requestId))
                            && !fallbackToCachedResponse(attemptCount, maxNumRetries)) {
                        // requestIds do not match, try again
                        logger.inform(kResLicMgrPAYGStatusNotYetAvailable);
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e) {
                            // not the end of the world if we're woken up prematurely
                        }
                        continue;
                    }

                    // All nine keys below must be present, or the outer catch treats the reply as
                    // one more failed attempt; the settings are read before status is checked.
                    String str_message = json_response.getString("message");
                    String str_totalCreditsAvailable = json_response.getString("totalCreditsAvailable");
                    String str_clientUpdateInterval = json_response.getString("clientUpdateInterval");
                    String str_maxNumErrorClientUpdateInterval = json_response.getString("maxNumErrorClientUpdateInterval");
                    String str_clientUpdateCreditThreshold = json_response.getString("clientUpdateCreditThreshold");
                    String str_maxNumEngines = json_response.getString("maxNumEngines");
                    String str_allowNegativeCredit = json_response.getString("allowNegativeCredit");
                    String str_timePrecision = json_response.getString("timePrecision");
                    String str_status = json_response.getString("status");

                    // The comparison ignores case, so "SUCCESS" also enables pay-as-you-go.
                    if (str_status.equalsIgnoreCase("success")) {
                        // enable PAYG and write what we got to the database
                        updatePAYGConfig(true, str_clientUpdateInterval, str_maxNumErrorClientUpdateInterval, str_clientUpdateCreditThreshold, str_totalCreditsAvailable, str_maxNumEngines, str_allowNegativeCredit, str_timePrecision);
                        logger.inform(kResLicMgrPAYGCreditsAvailable,
                                str_totalCreditsAvailable,
                                str_clientUpdateInterval,
                                str_maxNumErrorClientUpdateInterval,
                                str_clientUpdateCreditThreshold,
                                str_maxNumEngines,
                                str_timePrecision,
                                str_allowNegativeCredit);
                        return new LicenseRequestStatusResponse(true, str_message);
                    } else {
                        // disable PAYG
                        disablePAYGLicense();
                        logger.inform(kResLicMgrPAYGLicenseDisabledSummary, str_status);
                        return new LicenseRequestStatusResponse(true, str_message);
                    }
                } else {
                    // response file not available yet, try again
                    logger.inform(kResLicMgrPAYGStatusNotYetAvailable);
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        // not the end of the world if we're woken up prematurely
                    }
                    continue;
                }
            } catch (Exception e) { // Catch all exception
                // Failures are reported at inform level, not through logError, so they appear even
                // when error logging is disabled.
                logger.inform(e.getLocalizedMessage());
                try {
                    Thread.sleep(kRetryDelayMillis);
                } catch (InterruptedException ex) { // NOSONAR. We do not wish to propagate the exception
                }
            }
        }
        // timed out without getting a usable response
        return new LicenseRequestStatusResponse(false, logger.getMessageResourceString(kResLicMgrStatusRequestTimedOut));
    }
    
    /**
     * Runs two execute calls in order: the first sets the enabled flag, the second writes the
     * settings and resets the error counter. If the first throws, the second is skipped. Errors
     * are logged, not rethrown, so callers cannot tell that the write failed.
     */
    private void updatePAYGConfig(boolean isPAYGEnabled, String clientUpdateInterval, String maxNumErrorClientUpdateInterval, String clientUpdateCreditThreshold, String totalCreditsAvailable, String maxNumEngines, String allowNegativeCredit, String timePrecision) {
        try {
            execute(() -> {
                if (isPAYGEnabled) {
                    db_.enablePAYGLicense();
                } else {
                    db_.disablePAYGLicense();
                }
            });          
            execute(() -> {
                updateDBHelper(db_, clientUpdateInterval, maxNumErrorClientUpdateInterval,
                        clientUpdateCreditThreshold, totalCreditsAvailable, maxNumEngines,
                        allowNegativeCredit, timePrecision, true, "PERMANENT");
                resetLicenseUpdateErrorCount();
            });
        } catch (FMEServerException e) {
            logError(e.getLocalizedMessage());
            logStackTrace(e);
        }
    }

    /**
     * Offline path: it uses fixed strings for the update interval, the error limit and the credit
     * threshold, stores online mode false, and takes the expiry from the caller. It throws
     * SQLException directly, since it does not go through execute.
     */
    public static void updateOfflineDBHelper(FMEServerDBAccess db, String totalCreditsAvailable,
            String maxNumEngines, String allowNegativeCredit, String timePrecision, String expiryDate)
            throws SQLException {
        updateDBHelper(db, "86400", "7",
                "3600", totalCreditsAvailable, maxNumEngines, allowNegativeCredit,
                timePrecision, false, expiryDate);
    }

    /**
     * A null argument skips its stat, keeping the previous value. A non-numeric string throws
     * NumberFormatException part-way, after earlier stats are written. Boolean.valueOf gives true
     * only for "true" in any case, so "yes" stores false. Online mode and expiry are always
     * written, and a null expiry becomes "PERMANENT".
     */
    private static void updateDBHelper(FMEServerDBAccess db, String clientUpdateInterval,
            String maxNumErrorClientUpdateInterval, String clientUpdateCreditThreshold, String totalCreditsAvailable,
            String maxNumEngines, String allowNegativeCredit, String timePrecision, boolean isOnlineMode,
            String expiryDate) throws SQLException {
        if (clientUpdateInterval != null) {
            db.setJobStat(JobStatType.UPDATEINTERVAL, Long.valueOf(clientUpdateInterval));
        }
        if (maxNumErrorClientUpdateInterval != null) {
            db.setJobStat(JobStatType.MAXNUMERROR_UPDATEINTERVAL, Long.valueOf(maxNumErrorClientUpdateInterval));
        }
        if (clientUpdateCreditThreshold != null) {
            db.setJobStat(JobStatType.UPDATECREDITTHRESHOLD, Long.valueOf(clientUpdateCreditThreshold));
        }
        if (totalCreditsAvailable != null) {
            db.setJobStat(JobStatType.AVAILABLE_CREDITS, Long.valueOf(totalCreditsAvailable));
        }
        if (maxNumEngines != null) {
            db.setJobStat(JobStatType.MAXNUMENGINES, Long.valueOf(maxNumEngines));
        }
        if (allowNegativeCredit != null) {
            db.setJobStat(JobStatType.ALLOWNEGATIVECREDIT, Boolean.valueOf(allowNegativeCredit));
        }
        if (timePrecision != null) {
            db.setJobStat(JobStatType.TIMEPRECISION, Long.valueOf(timePrecision));
        }
        db.setJobStat(JobStatType.ONLINEMODE, isOnlineMode);
        db.setJobStat(JobStatType.EXPIRYDATE,
                expiryDate == null ? "PERMANENT" : expiryDate);
    }
    
    /**
     * Builds the SNS message body with one key per request field. In org.json, put with a null
     * value removes the key, so a null field is absent rather than written as null.
     */
    protected static String generateJsonRequest(LicensePAYGRequestMessage request) {
        JSONObject json = new JSONObject();
        json.put("msgType", request.getMsgType());
        json.put("machineCode", request.getMachineCode());
        json.put("machineKey", request.getMachineKey());
        json.put("serialNumber", request.getSerialNumber());
        json.put("fmeBuild", request.getFmeBuild());
        json.put("clientId", request.getClientId());
        json.put("totalCreditsUsed", request.getTotalCreditsUsed());
        json.put("deltaCreditsUsed", request.getDeltaCreditsUsed());
        json.put("requestId", request.getRequestId());
        json.put("clientLocale", request.getClientLocale());
        json.put("totalEngineUptime", request.getTotalEngineUptime());
        json.put("deltaEngineUptime", request.getDeltaEngineUptime());
        json.put("totalElapsedTime", request.getTotalElapsedTime());
        json.put("deltaElapsedTime", request.getDeltaElapsedTime());
        json.put("numEnginesAlive", request.getNumEnginesAlive());
        json.put("firstName", request.getFirstName());
        json.put("lastName", request.getLastName());
        json.put("email", request.getEmail());
        return json.toString();
    }

    /**
     * Removes every hyphen, so "a-b-c" becomes "abc". It is applied both to new client IDs and to
     * the codes in the status-file name, so the two agree.
     */
    protected static String prettyUpCode(String code) {
        return code.replace("-", "");
    }
    
    /**
     * NUM_ERROR is what getNumUpdateError reports in each request; updatePAYGConfig sets it back
     * to zero after a successful reply.
     */
    protected void incrementLicenseUpdateErrorCount() throws FMEServerException {
        execute(() -> db_.incrementJobStat(JobStatType.NUM_ERROR, 1L));
    }

    /**
     * Not wrapped in execute because its only caller here already runs inside an execute lambda in
     * updatePAYGConfig.
     */
    private void resetLicenseUpdateErrorCount() throws SQLException {
        db_.setJobStat(JobStatType.NUM_ERROR, 0L);
    }
    
    /**
     * Disabling and zeroing available credits happen in one execute call, and any database failure
     * surfaces as FMEServerException.
     */
    protected void disablePAYGLicense() throws FMEServerException {
        execute(() -> {
            db_.disablePAYGLicense();
            db_.setJobStat(JobStatType.AVAILABLE_CREDITS, 0L);
        });
    }
}
