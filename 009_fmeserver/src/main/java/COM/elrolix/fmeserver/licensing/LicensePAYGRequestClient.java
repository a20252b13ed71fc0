/*
 * Runs one pay-as-you-go license exchange on a thread. It fetches connection info, builds the
 * request from database counters, publishes it and resets the deltas, then, if asked, polls for
 * the server's reply. Progress is logged and, when enableSetStatus is set, also recorded through
 * LicensingStatusHelper under the PAYG status type. Only LicenseStartup requests are retried;
 * after a final failure, LicenseUpdateSchedule raises the update error count and
 * LicenseInstalledUpload disables the license.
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

import java.util.Locale;

public class LicensePAYGRequestClient extends LicensePAYGClient implements Runnable, IFMEServerInternalConstants {

    private LicensingStatusHelper statusHelper;
    private IFMEProxyConfig proxyConfig;
    private LicensePAYGMsgType msgType;
    private String machineCode;
    private String machineKey;
    private String serialNumber;
    private String fmeBuild;
    private Locale clientLocale;
    private boolean waitForResponse;
    private boolean enableSetStatus;
    private LicensingListener listener;

    /**
     * A failure reading the proxy settings does not stop construction, because the client goes on
     * with a null proxyConfig. The machine code is stored without hyphens, matching the form used
     * in status file names.
     */
    LicensePAYGRequestClient(FMEServerDBConnectionPool db,
            MessageLogger logger, IFMEResourceBundle resourceBundle,
            LicensingListener listener, IFMEEncryptionKeyAccessorDB keyAccessor, String licenseServerURI,
            LicensePAYGMsgType msgType, String machineCode, String machineKey, String serialNumber, String fmeBuild, Locale clientLocale, boolean waitForResponse, boolean enableSetStatus,
			boolean disableErrorLog) {
    	super(db, logger, resourceBundle, licenseServerURI, disableErrorLog);
        this.statusHelper = new LicensingStatusHelper(db, logger, resourceBundle, keyAccessor);
        this.listener = listener;
		try {
			proxyConfig = statusHelper.getProxyConfig();
		} catch (FMEServerException e) {
			proxyConfig = null;
		}
        this.msgType = msgType;
        this.machineCode = prettyUpCode(machineCode);
        this.machineKey = machineKey;
        this.serialNumber = serialNumber;
        this.fmeBuild = fmeBuild;
        this.clientLocale = clientLocale;
        this.waitForResponse = waitForResponse;
        this.enableSetStatus = enableSetStatus;
        this.disableErrorLog = disableErrorLog;
    }
    
	/**
	 * Status updates are skipped entirely when enableSetStatus is false, but logging still
	 * happens.
	 */
	private void setStatus(IFMELicenseServerRequestStatus status) throws FMEServerException {
		if (enableSetStatus) {
			statusHelper.setStatus(status, LicensingStatusHelper.StatusType.PAYG);
		}
	}

	@Override
	public void run() {
	    try {
	        // delegate the work to our superclass
	        logger.inform(409042, msgType.toString());
	        
	        LicenseRequestConnectionInfo licenseRequestConnectionInfo = null;
	        
	        LicensePAYGRequestMessage request = null;
	        
			// A startup request gets at most three tries, one second apart, and any other type
			// rethrows on its first failure. The third failed startup disables the license and
			// rethrows, so the loop only ends with success true, leaving
			// licenseRequestConnectionInfo and request non-null for the polling below.
			int kNumMaxRequestAttempts = 3;
			int numAttempts = 0;
			boolean success;
			do {
				numAttempts++;
				
				try {
					
					logger.inform(409034);
					setStatus(new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.REQUESTING, logger.getMessageResourceString(409034)));
					licenseRequestConnectionInfo = fetchLicenseServerConnectionInfo(proxyConfig);
					
					logger.inform(409035);
					setStatus(new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.REQUESTING, logger.getMessageResourceString(409035)));
			        request = generateRequestMessage(msgType, machineCode, machineKey, serialNumber, fmeBuild, clientLocale);        		
					
					logger.inform(409036);
					setStatus( new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.REQUESTING, logger.getMessageResourceString(409036)));					
					submitRequest(licenseRequestConnectionInfo, request, proxyConfig);
					
					// Deltas are cleared only after the publish returns, so a failed publish
					// leaves them in the database to be reported by the next request.
					resetDeltas(request.getDeltaCreditsUsed());
					
					logger.inform(409043);
					success = true;

				} catch (FMEServerException e) {
					success = false;
					
					// Only the startup request is retried; any other request
					// propagates the exception to the caller.
					if (msgType != LicensePAYGMsgType.LicenseStartup) {
						throw e;
					}
					
					if (numAttempts >= kNumMaxRequestAttempts) {
						// We do not have a license and have tried to get one a few times.
						// Give up.
						logError(409049);
						logger.warn(409050);
						disablePAYGLicense();
						throw e;
					}
					
					// Something went wrong with the network, the license server
					// or the proxy. Try again.
				    try {
				        Thread.sleep(1000);
			        } catch (InterruptedException e1) { /* nothing */ }
	
				}
			} while (!success && numAttempts <= kNumMaxRequestAttempts);
	
	        if (waitForResponse){
	        	
    			logger.inform(409037);
    			setStatus(new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.REQUESTING, logger.getMessageResourceString(409037)));
        		// With 70 polls and one-second pauses the wait lasts roughly 70 seconds, and from
        		// attemptCount 60 on any cached reply is accepted.
        		int maxNumFetchStatusRetries = 70;
    			LicenseRequestStatusResponse lrStatusResponse = getResponse(licenseRequestConnectionInfo.getLicensePath(), machineCode, request.getClientId(), request.getRequestId(), maxNumFetchStatusRetries, proxyConfig);
    			
    			String licenseServerStatusMsg = lrStatusResponse.getMsg();
    			
    			// isSuccess is false only when no status file could be read in time. A non-success
    			// status in the file has already disabled the license inside getResponse.
    			if (!lrStatusResponse.isSuccess()){
    				setStatus(new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.FAILURE, licenseServerStatusMsg));
    				logError(409039, licenseServerStatusMsg);
    				
    				// This is the same per-type follow-up as in the catch block below.
    				if (msgType == LicensePAYGMsgType.LicenseUpdateSchedule) {
    					incrementLicenseUpdateErrorCount();
	    			} else if (msgType == LicensePAYGMsgType.LicenseInstalledUpload) {
	    				disablePAYGLicense();
	    			}
    				
    				return;
    			}
    			else{
    				setStatus(new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.SUCCESS, licenseServerStatusMsg));				
    				logger.inform(409038, licenseServerStatusMsg);
    			}
	        	
	        	
	        }
	    
	    
	    } catch (FMEServerException e) {
	    	logger.inform(409059);
	    	logError(e.getLocalizedMessage());
	    	
			// Just complain and go home.	    	
			try {
				setStatus(new FMELicenseServerRequestStatus(IFMELicenseServerRequestStatus.StatusCode.FAILURE, e.getLocalizedMessage()));
				
				if (msgType == LicensePAYGMsgType.LicenseUpdateSchedule) {
					incrementLicenseUpdateErrorCount();
    			} else if (msgType == LicensePAYGMsgType.LicenseInstalledUpload) {
    				disablePAYGLicense();
    			}
				
			} catch (FMEServerException e1) {
				logError(e1.getLocalizedMessage());
				// Something is really broken with the DB so we might never
				// get the status back to the UI.
			}

	    } finally {
	    	// This runs after success, failure or the early return above, so onCleanup is called
	    	// on every exit.
	    	if (listener != null) {
	    		listener.onCleanup();
	    	}
	    }
	}
	
	
}
