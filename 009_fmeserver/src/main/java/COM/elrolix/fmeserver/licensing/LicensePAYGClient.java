/*
 * Talks to a license server for pay-as-you-go licensing in three steps that a caller runs in
 * order. First it fetches a JSON document giving a license path and SNS credentials. Then it
 * publishes to that SNS topic a JSON request built from usage counters read from the database.
 * Finally it polls a status file under the license path until the file carries the request's id. A
 * success status writes the server's limits and credit balance into job statistics and clears the
 * error counter, while any other status disables the license; database work runs inside execute
 * transactions inherited from ManagerBase.
 */
package COM.elrolix.fmeserver.licensing;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.IFMEProxyConfig;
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

public class LicensePAYGClient extends ManagerBase implements IFMEServerInternalConstants {
	
	protected MessageLogger logger;
    /**
     * Base URI for both the connection-info JSON and the per-client status files read by
     * getResponse.
     */
    private String licenseServerURI;
    /**
     * When true, logError and logStackTrace drop their output; logger.inform and logger.warn
     * messages are still written.
     */
    protected boolean disableErrorLog;
    
    public LicensePAYGClient(FMEServerDBConnectionPool db, MessageLogger logger, IFMEResourceBundle resourceBundle,
			String licenseServerURI, boolean disableErrorLog) {
		super(db, logger, resourceBundle);
		this.logger = logger;
		this.licenseServerURI = licenseServerURI;
		this.disableErrorLog = disableErrorLog;
	}
    
    /**
     * Any transport failure, non-2xx reply, or JSON lacking one of the required keys ends in an
     * FMEServerException with its own message key (409006, 409004, 409005), so callers never get
     * partial connection info.
     */
    public LicenseRequestConnectionInfo fetchLicenseServerConnectionInfo(IFMEProxyConfig proxyConfig) throws FMEServerException {
    	
		// get the topic_arn from the server
    	// Note: use an obfuscated name
    	String url = licenseServerURI + "/" + "fd051bfa60f85550ce1bee32f62f5239" + ".json";
        FMEHttpResponse response;
        try {
            response = FMEServerHttpUtils.get(url, proxyConfig);
        } catch (FMEWebServiceException e) {
            logError(e.getLocalizedMessage());
            logStackTrace(e);
            throw new FMEServerException(logger.getMessageResourceString(409006));
        }
		
        // parse the JSON response
        int status = response.getHttpStatus();
		// Only 2xx counts as success; the reply body is logged beside the code under message
		// 409012.
		if (status < 200 || status >= 300) {
			String errorPhrase = response.getResponse();
			int errorCode = response.getHttpStatus();
			logError(409012, errorCode, errorPhrase);
			throw new FMEServerException(logger.getMessageResourceString(409004));
		}
		
        String license_path;
		String topic_arn;
		String access_key;
		String secret_key;
		try {
			// get the topic_arn from the server
			JSONObject json_response = new JSONObject(response.getResponse());
			// Expected shape is {fme_server_payg: {license_path, sns_credentials: {topic_arn,
			// access_key, secret_key}}}; getString throws JSONException for any missing key.
			JSONObject json_fme_server = json_response.getJSONObject("fme_server_payg");
			license_path = json_fme_server.getString("license_path");
			JSONObject json_sns_credentials = json_fme_server.getJSONObject("sns_credentials");
			topic_arn = json_sns_credentials.getString("topic_arn");
			access_key = json_sns_credentials.getString("access_key");
			secret_key = json_sns_credentials.getString("secret_key");
		} catch (JSONException e) {
			logError(e.getLocalizedMessage());
            logStackTrace(e);
            throw new FMEServerException(logger.getMessageResourceString(409005));
		}
		
		return new LicenseRequestConnectionInfo(access_key, secret_key, topic_arn, license_path);
		
    }
    
    /**
     * Each of the three logging helpers checks disableErrorLog first, so a client built with it
     * set stays silent about errors but still reports progress through logger.inform.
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
	 * A fresh UUID for each request; getResponse compares it, ignoring case, with the status
	 * file's requestId to tell this reply from an older one.
	 */
	private String generateRequestId() {
	    return UUID.randomUUID().toString();
	}

	/**
	 * Random UUID with its hyphens removed, giving 32 hex characters.
	 */
	protected static String generateClientId() {
		return prettyUpCode(UUID.randomUUID().toString());
	}
	
	/**
	 * Keeps the client id the same across requests by reading config key license_payg_clientid,
	 * taking the value from column 2. When the row is missing, a new id is generated and stored
	 * with addConfig; when its value is null or empty, a new id is stored with updateConfig.
	 */
	private String getClientId() throws SQLException {
		try (ResultSet rs = db_.getConfig("license_payg_clientid")) {
			if (rs.next()) {
				String strClientId = rs.getString(2);
				if (strClientId == null || strClientId.isEmpty()) {
					String clientId = generateClientId();
					db_.updateConfig("license_payg_clientid", clientId);
					return clientId;
				}
				return strClientId;
			} else {
				String clientId = generateClientId();
				db_.addConfig("license_payg_clientid", clientId);
				return clientId;
			}
		}
	}
	
	/**
	 * Each of these stat getters returns a long job statistic as a decimal string, the form
	 * LicensePAYGRequestMessage takes.
	 */
	private String getTotalCreditsUsed() throws SQLException {
		return String.valueOf(db_.getLongJobStat(JobStatType.TOTAL_CREDITSUSED));
	}
	
	private String getDeltaCreditsUsed() throws SQLException {
		return String.valueOf(db_.getLongJobStat(JobStatType.DELTA_CREDITSUSED));
	}
	
	private String getDeltaEngineUptime() throws SQLException {		
		return String.valueOf(db_.getLongJobStat(JobStatType.DELTA_ENGINEUPTIME));
	}
	
	private String getNumUpdateError() throws SQLException {		
		return String.valueOf(db_.getLongJobStat(JobStatType.NUM_ERROR));
	}
	
	/**
	 * Takes the first column of the first row as the engine count; an empty result gives 0.
	 */
	private String getNumEnginesAlive() throws SQLException {
		long numDynamicEngines = 0;
		try (ResultSet rs = db_.getNumDynamicEngines()) {
			if (rs.next()) {
				numDynamicEngines = rs.getInt(1);
			}
		}
		return String.valueOf(numDynamicEngines);
	}
	
	/**
	 * The client id and all counters are read in one execute transaction, and every call gets a
	 * new request id.
	 */
	protected LicensePAYGRequestMessage generateRequestMessage (LicensePAYGMsgType msgType, String machineCode, String machineKey, String serialNumber, String fmeBuild, Locale clientLocale) throws FMEServerException {
		return (LicensePAYGRequestMessage) this.execute((ManagerBase.Transaction) () -> {
			String clientId = getClientId();
			String totalCreditsUsed = getTotalCreditsUsed();
			String deltaCreditsUsed = getDeltaCreditsUsed();
			String requestId = generateRequestId();
			String deltaEngineUptime = getDeltaEngineUptime();
			String numEnginesAlive = getNumEnginesAlive();
			String numUpdateError = getNumUpdateError();

			LicensePAYGRequestMessage request = new LicensePAYGRequestMessage(msgType, machineCode, machineKey, serialNumber,
					fmeBuild, clientId, totalCreditsUsed, deltaCreditsUsed, requestId, clientLocale, deltaEngineUptime,
					numEnginesAlive, numUpdateError);
			return request;
		});
	}
	
	/**
	 * Called after a publish succeeds. It zeroes the credit and uptime deltas and subtracts the
	 * delta just reported from the local AVAILABLE_CREDITS, all in one transaction. For example,
	 * "25" lowers available credits by 25, while "0" or a negative value leaves them unchanged.
	 */
	protected void resetDeltas(String deltaCreditsUsed) throws FMEServerException {
		this.execute((ManagerBase.TransactionWithoutReturn) () -> {
			db_.setJobStat(JobStatType.DELTA_CREDITSUSED, 0L);
			db_.setJobStat(JobStatType.DELTA_ENGINEUPTIME, 0L);
			
			long deltaCreditsUsedLong = Long.parseLong(deltaCreditsUsed);
			if (deltaCreditsUsedLong > 0) {
				db_.incrementJobStat(JobStatType.AVAILABLE_CREDITS, -deltaCreditsUsedLong);
			}
		});
	}
		    
    /**
     * Builds a new SNS client for each call from the fetched keys and the proxy settings, then
     * points it at the region taken from the topic ARN. Any exception while logging, serializing
     * or publishing the request is rethrown wrapped in an FMEServerException.
     */
    public void submitRequest(LicenseRequestConnectionInfo connectInfo, LicensePAYGRequestMessage request, IFMEProxyConfig proxyConfig) throws FMEServerException {    	
    	AWSCredentials credentials = new BasicAWSCredentials(connectInfo.getAccessKey(), connectInfo.getSecretKey());
    	ClientConfiguration clientConfiguration = AwsNetworkProxyHelper.getClientConfiguration(proxyConfig);
    	AmazonSNSClient sns = new AmazonSNSClient(credentials, clientConfiguration);
    	
    	String topicARN = connectInfo.getTopicARN();
    	// the region is the fourth field of the topic ARN
    	String region = topicARN.split(":")[3];
    	// An ARN with an empty region field fails with message 409007 before anything is
    	// published.
    	if (!region.isEmpty()) {
    		sns.setEndpoint("sns." + region + ".amazonaws.com");
    	} else {
    		throw new FMEServerException(logger.getMessageResourceString(409007));
    	}

    	try {
    		logger.inform(409047,
    				request.getClientId(), request.getTotalCreditsUsed(), request.getDeltaCreditsUsed(), request.getClientLocale(), 
    				request.getDeltaEngineUptime(), request.getNumEnginesAlive(), request.getNumUpdateError());
    	    String licenseRequest = generateJsonRequest(request);
    	    PublishRequest publishRequest = new PublishRequest(topicARN, licenseRequest);
    	    sns.publish(publishRequest);
    	    sns.shutdown();

    	} catch (Exception e) {
    		throw new FMEServerException(e);
    	}
		
    }
    
    /**
	 * Tells us if we are about to run out of attempts to get a response to
	 * this request from the server. If so, the client should accept the
	 * response that is already there.
	 * 
	 * Returns true if the client should fall back to that response.
	 * 
	 */
	private boolean fallbackToCachedResponse(int attemptCount, int maxNumRetries) {
		// With maxNumRetries 70 this turns true once attemptCount reaches 60, so only the last ten
		// polls accept a reply whose requestId differs.
		if (10 + attemptCount >= maxNumRetries) {
			logger.inform(409040);
			return true;
		}
		return false;
	}
    
    /**
     * Returns success true as soon as a status file is parsed whose requestId matches, or, near
     * the end, has any requestId, whatever its status field says. It returns false with message
     * 409022 only when every attempt fails.
     */
    protected LicenseRequestStatusResponse getResponse(String licensePath, String machineCode, String clientId, String requestId, int maxNumRetries, IFMEProxyConfig proxyConfig) {
    	long kRetryDelayMillis = 1000;
    	int attemptCount = 0;
		while (attemptCount < maxNumRetries) {
			logger.inform(409041);
			try {
				
				// The status path is
				// <licenseServerURI>/<licensePath>/fmepayg-<machineCode>-<clientId>-license.status,
				// with hyphens stripped from both codes.
				FMEHttpResponse response = FMEServerHttpUtils.get(licenseServerURI + "/" + licensePath + "/" 
						+ "fmepayg" + "-" + prettyUpCode(machineCode) + "-" + prettyUpCode(clientId) + "-" + "license" + ".status", proxyConfig);
				int status = response.getHttpStatus();
				// A non-2xx reply sleeps here and continues. The finally block below still counts
				// the attempt, and the loop-end sleep is skipped, so each attempt waits one
				// second.
				if (status < 200 || status >= 300) {
					logger.inform(409044);
					// wait a second before trying again
					try {
						Thread.sleep(kRetryDelayMillis);
					} catch (InterruptedException e) { /* nothing */}
					continue;
				}
				
				JSONObject json_response = new JSONObject(response.getResponse());
				
				String str_requestId = json_response.getString("requestId");
				if (!(requestId.equalsIgnoreCase(str_requestId))) {
					if (fallbackToCachedResponse(attemptCount, maxNumRetries)) {
						// We cannot get this request's response, so we
						// use the one that is there.
					} else {
						logger.inform(409044);
						// wait a second before trying again
						try {
							Thread.sleep(kRetryDelayMillis);
						} catch (InterruptedException e) { /* nothing */}
						continue;
					}
				}
				
				String str_message = json_response.getString("message");
				String str_totalCreditsAvailable = json_response.getString("totalCreditsAvailable");
				String str_clientUpdateInterval = json_response.getString("clientUpdateInterval");
				String str_maxNumErrorClientUpdateInterval = json_response.getString("maxNumErrorClientUpdateInterval");
				String str_clientUpdateCreditThreshold = json_response.getString("clientUpdateCreditThreshold");
				String str_maxNumEngines = json_response.getString("maxNumEngines");
				String str_allowNegativeCredit = json_response.getString("allowNegativeCredit");
				String str_timePrecision = json_response.getString("timePrecision");
				String str_status = json_response.getString("status");

				// update the database with the new configuration
				if (str_status.equalsIgnoreCase("success")) {
					updatePAYGConfig(true, str_clientUpdateInterval,
							str_maxNumErrorClientUpdateInterval, str_clientUpdateCreditThreshold,
							str_totalCreditsAvailable, str_maxNumEngines,
							str_allowNegativeCredit, str_timePrecision);
					logger.inform(409045, str_totalCreditsAvailable, str_clientUpdateInterval, str_maxNumErrorClientUpdateInterval, 
							str_clientUpdateCreditThreshold, str_maxNumEngines, str_timePrecision, str_allowNegativeCredit);
					return new LicenseRequestStatusResponse(true, str_message);
				} else {
					// any other status disables the PAYG license
					disablePAYGLicense();
					logger.inform(409046, str_status);
					return new LicenseRequestStatusResponse(true, str_message);
				}
				
	        } catch (Exception e) {
	        	// Network, parsing and database errors are logged at inform level and retried
	        	// until attempts run out.
	        	logger.inform(e.getLocalizedMessage());
	        } finally {
				// Runs on every path out of the try, continue included, so each poll uses up one
				// attempt.
				attemptCount++;
			}
			// wait a second before trying again
			try {
				Thread.sleep(kRetryDelayMillis);
			} catch (InterruptedException e) { /* nothing */}
		}

		return new LicenseRequestStatusResponse(false, logger.getMessageResourceString(409022));
    
    }
    
    /**
     * Writes each non-null reply value as a job statistic in one transaction and clears the update
     * error counter. Numbers are parsed with Long.valueOf, and allowNegativeCredit with
     * Boolean.valueOf, which yields true only for "true" ignoring case. A failing transaction is
     * logged through logError and not rethrown, so getResponse still reports success.
     */
    private void updatePAYGConfig(boolean isPAYGEnabled, final String clientUpdateInterval, final String maxNumErrorClientUpdateInterval,
    		final String clientUpdateCreditThreshold, final String totalCreditsAvailable, 
    		final String maxNumEngines, final String allowNegativeCredit, final String timePrecision) {
		try {
			this.execute((ManagerBase.TransactionWithoutReturn) () -> {
				db_.updateConfig("license_payg_is_enabled", String.valueOf(isPAYGEnabled));
				// set the update interval
				if (clientUpdateInterval != null) {
					db_.setJobStat(JobStatType.UPDATEINTERVAL, Long.valueOf(clientUpdateInterval).longValue());
				}
				// set the maximum number of update errors
				if (maxNumErrorClientUpdateInterval != null) {
					db_.setJobStat(JobStatType.MAXNUMERROR_UPDATEINTERVAL, Long.valueOf(maxNumErrorClientUpdateInterval).longValue());
				}
				// set the threshold of credits to be reached before next update
				if (clientUpdateCreditThreshold != null) {
					db_.setJobStat(JobStatType.UPDATECREDITTHRESHOLD, Long.valueOf(clientUpdateCreditThreshold).longValue());
				}
				// set the total credits available to the pay as you go user
				if (totalCreditsAvailable != null) {
					db_.setJobStat(JobStatType.AVAILABLE_CREDITS, Long.valueOf(totalCreditsAvailable).longValue());
				}				
				// set the maximum number of engines to be used in the pay as you go model
				if (maxNumEngines != null) {
					db_.setJobStat(JobStatType.MAXNUMENGINES, Long.valueOf(maxNumEngines).longValue());
				}
				// set the flag to allow negative credits for pay as you go accounts or not
				if (allowNegativeCredit != null) {
					db_.setJobStat(JobStatType.ALLOWNEGATIVECREDIT, Boolean.valueOf(allowNegativeCredit).booleanValue());
				}
				// set the time precision
				if (timePrecision != null) {
					db_.setJobStat(JobStatType.TIMEPRECISION, Long.valueOf(timePrecision).longValue());
				}
				
				// reset the update error counter
				resetLicenseUpdateErrorCount();
				
			});
		} catch (FMEServerException e) {
            logError(e.getLocalizedMessage());
            logStackTrace(e);
        } 
	}
    
    /**
     * Builds the JSON body that submitRequest publishes, with one key per request getter it reads.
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
        json.put("deltaEngineUptime", request.getDeltaEngineUptime());
        json.put("numEnginesAlive", request.getNumEnginesAlive());
        return json.toString();
    }
    
    /**
     * Removes every hyphen, so "1a-2b" becomes "1a2b"; it is applied to client ids and to the
     * machine code in status file names.
     */
    protected static String prettyUpCode(String code) {
    	return code.replace("-", "");
    }

	/**
	 * Adds one to NUM_ERROR in its own transaction; updatePAYGConfig sets it back to zero after a
	 * successful status reply.
	 */
	protected void incrementLicenseUpdateErrorCount() throws FMEServerException {
		this.execute((ManagerBase.Transaction) () -> db_.incrementJobStat(JobStatType.NUM_ERROR, 1L));
	}
    
	private void resetLicenseUpdateErrorCount() throws SQLException {
		db_.setJobStat(JobStatType.NUM_ERROR, 0L);
	}
	
	/**
	 * Turns the license off and zeroes AVAILABLE_CREDITS together in one execute transaction.
	 */
	protected void disablePAYGLicense() throws FMEServerException {
		this.execute((ManagerBase.TransactionWithoutReturn) () -> {
			db_.disablePAYGLicense();
			db_.setJobStat(JobStatType.AVAILABLE_CREDITS, 0L);
		});
	}
	

}
