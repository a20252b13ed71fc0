/*
 * Re-downloads an existing license file from the licensing server as a background job and records
 * progress as REFRESH-typed statuses. Unlike a new request, run submits nothing and polls no
 * status file: it looks up the connection info, generates a request code, then tries the download.
 * A found file and a missing file are both stored as SUCCESS and differ only in message; only an
 * FMEServerException produces FAILURE. The listener gets onComplete when a file arrives and
 * onCleanup whenever run ends.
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

/**
 * Implementing IFMEServerInternalConstants lets run use the kResLicMgr message constants without
 * qualification.
 */
public class LicenseRefreshClient extends LicenseClient 
    implements Runnable, IFMEServerInternalConstants{

	private LicensingStatusHelper statusHelper;
	/**
	 * Null when the proxy lookup in the constructor fails, and then passed as null to both server
	 * calls.
	 */
	private IFMEProxyConfig proxyConfig;
	private LicensingListener listener;
	
    LicenseRefreshClient(
    		FMEServerDBConnectionPool db,
    		MessageLogger logger,
    		IFMEResourceBundle resourceBundle,
            String machineCode,
            String machineKey,
            String licenseFilePath,
            String licenseServerURI,
            String fmeBuildVersion,
            LicensingListener listener,
            IFMEEncryptionKeyAccessorDB keyAccessor) {
    	
    	super(logger, machineCode, machineKey, licenseFilePath, licenseServerURI, fmeBuildVersion);
    	
    	this.statusHelper = new LicensingStatusHelper(db, logger, resourceBundle, keyAccessor);

		// on error fall back to no proxy
		try {
	    	this.proxyConfig = this.statusHelper.getProxyConfig();
		}
		catch (FMEServerException e) {
			this.proxyConfig = null;
		}
		
    	this.listener = listener;
    	
    	logger.inform(kResLicMgrLicenseRequestInitialized);
    }

    // wrapper for status manipulation in the backing store
    private void setStatus(IFMELicenseServerRequestStatus status) throws FMEServerException {
    	// Writes under REFRESH, so a refresh's records are typed apart from LicenseRequestClient's
    	// REQUEST records.
    	this.statusHelper.setStatus(status, LicensingStatusHelper.StatusType.REFRESH);
    }
    
    /**
     * Synchronously fetch the new license file and record the outcome
     * as a refresh status. The listener is always cleaned up afterwards.
     */
	public void run() { 

        IFMELicenseServerRequestStatus status = null;

		try {
        	// initial step before main work
            logger.inform(kResLicMgrFetchLicConnectionDetails);
	        status =
	        	new FMELicenseServerRequestStatus(
	        			IFMELicenseServerRequestStatus.StatusCode.REQUESTING, 
	        			this.logger.getMessageResourceString(kResLicMgrFetchLicConnectionDetails));
	        setStatus(status);

            //
            // fetch base url
            //
	        
            LicenseRequestConnectionInfo licenseRequestConnectionInfo = fetchLicenseServerConnectionInfo(proxyConfig);
            logger.inform(kResLicMgrFetchLicRequestCode);
	        status =
	        	new FMELicenseServerRequestStatus(
	        			IFMELicenseServerRequestStatus.StatusCode.REQUESTING, 
	        			this.logger.getMessageResourceString(kResLicMgrFetchLicRequestCode));
	        setStatus(status);
            
            //
            // generate our unique machine code/key and a unique request id used to track the requested license file
            //
	        
            LicenseRequestCode licenseRequestCode = getLicenseRequestCode(machineCode, machineKey);
            // Only the machine code from the generated request code is used below; the request id
            // plays no part in a refresh.
            logger.inform(kResLicMgrFetchLicFile);
            status = new FMELicenseServerRequestStatus(
            		IFMELicenseServerRequestStatus.StatusCode.REQUESTING,
            		logger.getMessageResourceString(kResLicMgrFetchLicFile));
            setStatus(status);

            //
            // fetch the existing license file
            //
            
            int maxNumRetries = 8;
            // Passes 8 as the retry limit. A false return means no file was obtained and leads to
            // the no-file branch rather than to an exception.
            boolean licenseFetched =  fetchLicenseFileFromLicenseServer(
            		licenseRequestConnectionInfo.getLicensePath(),
            		licenseRequestCode.getMachineCode(),
            		maxNumRetries,
                    proxyConfig);
            if (licenseFetched) {
                status = new FMELicenseServerRequestStatus(
                		IFMELicenseServerRequestStatus.StatusCode.SUCCESS,
                		logger.getMessageResourceString(kResLicMgrLicenseRefreshFileFound));
                setStatus(status);
                logger.inform(kResLicMgrLicenseRefreshFileFound);
                
                // notify the listener of success
                this.listener.onComplete();
            }
            else {
                // A missing file is still recorded as SUCCESS, with the no-file-found message, and
                // onComplete is not called.
                status = new FMELicenseServerRequestStatus(
                		IFMELicenseServerRequestStatus.StatusCode.SUCCESS,
                		logger.getMessageResourceString(kResLicMgrLicenseRefreshNoFileFound));
                setStatus(status);
                logger.inform(kResLicMgrLicenseRefreshNoFileFound);
            }
        }
        catch(FMEServerException exc) {
        	
            logger.error(exc.getLocalizedMessage());     
            
            // mark the license request as failed
            try {
                // The failure status text is the exception's localized message; if storing it also
                // fails, that error is only logged.
                status = new FMELicenseServerRequestStatus(
                		IFMELicenseServerRequestStatus.StatusCode.FAILURE,
                		exc.getLocalizedMessage());
                setStatus(status);
            }
            catch(FMEServerException statusExc) {
                logger.error(statusExc.getLocalizedMessage());
            }
        }
        finally {
        	// Runs on every exit from the try, including after onComplete and after an unchecked
        	// exception, so onCleanup always follows any onComplete call.
        	this.listener.onCleanup();
        }

        return;
	}
	
}
