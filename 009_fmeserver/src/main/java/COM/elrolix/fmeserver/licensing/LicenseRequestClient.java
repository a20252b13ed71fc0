/*
 * Runs a license file request against the licensing server as a background job and records its
 * progress in the backing store. The constructor copies the user inputs, builds a status helper
 * and loads the proxy settings. run then steps through connection lookup, request code generation,
 * message building, submission, status polling and license download, writing a REQUEST-typed
 * status after each stage. Any FMEServerException stops the sequence and is stored as a FAILURE
 * status; the listener is told only of success. A static helper builds the same request message
 * without contacting the server and returns it as JSON.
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
 * Class encapsulating the logic to generate a license file request
 * to the licensing server.
 */
public class LicenseRequestClient extends LicenseClient 
    implements Runnable, IFMEServerInternalConstants{

    // Notes about use of fields:
    //  - logger is readily available for logging
    //  - statusHelper provides an abstraction for managing status records in the underlying backing store
    //  - proxyConfig may or may not be set depending if a proxy is being configured
    private LicensingStatusHelper statusHelper;
    /**
     * Left null when loading the proxy settings fails; the same reference, null or not, is passed
     * to each server call in run.
     */
    private IFMEProxyConfig proxyConfig;
    
	// purely user inputs
    private String category;
    private String salesSource;
    private String firstName;
    private String lastName;
    private String email;
    private String serialNumber;
    private String fmeServerUri;
    private String publicIp;
    
	// callback when asynch request is complete
	private LicensingListener listener;

    /**
     * Package-private. The DB pool, resource bundle and key accessor are used only to build the
     * status helper, while the machine code, key, path, URI and build values go to LicenseClient.
     */
    LicenseRequestClient(
    		FMEServerDBConnectionPool db,
    		MessageLogger logger,
    		IFMEResourceBundle resourceBundle,
            String machineCode,
            String machineKey,
            String licenseFilePath,
            String licenseServerURI,
            String category,
            String salesSource,
            String firstName,
            String lastName,
            String email,
            String serialNumber,
            String fmeServerUri,
            String fmeBuildVersion,
            String publicIp,
        	LicensingListener listener,
            IFMEEncryptionKeyAccessorDB keyAccesor) {
    	
    	super(logger, machineCode, machineKey, licenseFilePath, licenseServerURI, fmeBuildVersion);
    	
    	// Built before the proxy lookup below, because that lookup reads through this helper.
    	this.statusHelper = new LicensingStatusHelper(db, logger, resourceBundle, keyAccesor);
    	
        // purely user inputs
        this.category = category;
        this.salesSource = salesSource;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.serialNumber = serialNumber;
        this.fmeServerUri = fmeServerUri;
        this.publicIp = publicIp;
        
    	this.listener = listener;
    	
		// on error fall back to no proxy
		try {
	    	this.proxyConfig = this.statusHelper.getProxyConfig();
		}
		catch (FMEServerException e) {
			this.proxyConfig = null;
		}

    	logger.inform(409001);
    }

    // wrapper for status manipulation in the backing store
    private void setStatus(IFMELicenseServerRequestStatus status) throws FMEServerException {
    	// Tags every status with REQUEST, keeping these records apart from the REFRESH statuses
    	// that LicenseRefreshClient writes through the same helper class.
    	this.statusHelper.setStatus(status, LicensingStatusHelper.StatusType.REQUEST);
    }
    
    /**
     * Run procedure suitable to being called from within a thread.
     */
	public void run() { 

        IFMELicenseServerRequestStatus status = null;

		// Each stage below follows the same pattern: log a message id, then store a REQUESTING
		// status whose text is that id's resource string. The stored record therefore names the
		// last stage reached when a later step fails. If setStatus itself throws, the run stops
		// there and goes to the catch.
		try {
        	// initial step before main work
            logger.inform(409013);
	        status =
	        	new FMELicenseServerRequestStatus(
	        			IFMELicenseServerRequestStatus.StatusCode.REQUESTING, 
	        			this.logger.getMessageResourceString(409013));
	        setStatus(status);

            //
            // fetch base url
            //
	        
            LicenseRequestConnectionInfo licenseRequestConnectionInfo = fetchLicenseServerConnectionInfo(proxyConfig);
            logger.inform(409014);
	        status =
	        	new FMELicenseServerRequestStatus(
	        			IFMELicenseServerRequestStatus.StatusCode.REQUESTING, 
	        			this.logger.getMessageResourceString(409014));
	        setStatus(status);
            
            //
            // generate our unique machine code/key and a unique request id used to track the requested license file
            //
	        
            LicenseRequestCode licenseRequestCode = getLicenseRequestCode(machineCode, machineKey);
            logger.inform(409015);
            status = new FMELicenseServerRequestStatus(
            		IFMELicenseServerRequestStatus.StatusCode.REQUESTING,
            		logger.getMessageResourceString(409015));
            setStatus(status);

            //
            // generate message object wrapper and message response code
            //

            LicenseRequestMessage licenseRequestMessage = new LicenseRequestMessage(
                    salesSource,
                    firstName,
                    lastName,
                    email,
                    licenseRequestCode.getMachineCode(),
                    licenseRequestCode.getMachineKey(),
                    licenseRequestCode.getRequestId(),
                    category,
                    serialNumber,
                    fmeServerUri,
                    publicIp);
            // The message carries the machine code, key and request id produced by
            // getLicenseRequestCode, not the raw constructor values.
            logger.inform(409016);
            status = new FMELicenseServerRequestStatus(
            		IFMELicenseServerRequestStatus.StatusCode.REQUESTING,
            		logger.getMessageResourceString(409016));
            setStatus(status);

            //
            // submit the request
            //

            submitRequestToGenerateLicenseFile(
            		licenseRequestConnectionInfo,
            		licenseRequestMessage,
                    proxyConfig);
            // Reached only if the submission returned without throwing.
            logger.inform(409019);
            status = new FMELicenseServerRequestStatus(
            		IFMELicenseServerRequestStatus.StatusCode.REQUESTING,
            		logger.getMessageResourceString(409019));
            setStatus(status);
            
            //
            // fetch the status file
            //
            
            int maxNumFetchStatusRetries = 60;
            // Polls with the license path from the connection info plus the generated machine code
            // and request id, passing 60 as the retry limit.
            LicenseRequestStatusResponse lrStatusResponse =
                fetchStatusFileFromLicenseServer(
                    licenseRequestConnectionInfo.getLicensePath(),
                    licenseRequestCode.getMachineCode(),
                    licenseRequestCode.getRequestId(),
                    maxNumFetchStatusRetries,
                    proxyConfig);

            String licenseServerStatusMsg = lrStatusResponse.getMsg();
            // An unsuccessful response ends the run as FAILURE, with the server's own message as
            // the status text; the license download is not attempted.
            if (! lrStatusResponse.isSuccess()){
            	
                status = new FMELicenseServerRequestStatus(
                        IFMELicenseServerRequestStatus.StatusCode.FAILURE,
                        licenseServerStatusMsg);    		// since the msg originates from the remote server
                setStatus(status);
                
                // purely server side log, it will have already been marked for the status record
                logger.error(licenseServerStatusMsg);
            }
            else {
                
                logger.inform(409017);
                status = new FMELicenseServerRequestStatus(
                		IFMELicenseServerRequestStatus.StatusCode.REQUESTING,
                		logger.getMessageResourceString(409017));
                setStatus(status);

    			int maxNumRetries = 10;
                // The download uses the machine code but not the request id and passes 10 as the
                // retry limit; a false return, not an exception, signals that no file was
                // obtained.
                boolean licenseFetched =  fetchLicenseFileFromLicenseServer(
                		licenseRequestConnectionInfo.getLicensePath(),
                		licenseRequestCode.getMachineCode(),
                		maxNumRetries,
                        proxyConfig);
                // On success the stored status text is the server message from the status poll.
                // onComplete runs only after the SUCCESS status is written, so if setStatus throws
                // first the listener is not called.
                if (licenseFetched) {
                    status = new FMELicenseServerRequestStatus(
                            IFMELicenseServerRequestStatus.StatusCode.SUCCESS,
                            licenseServerStatusMsg);
                    setStatus(status);
                    logger.inform(licenseServerStatusMsg);
                    
                    // purely server side log, it will have already been marked for the status record
                    logger.inform(409002);

                    // notify the listener of success
                    this.listener.onComplete();
                }
                else {
                    status = new FMELicenseServerRequestStatus(
                            IFMELicenseServerRequestStatus.StatusCode.FAILURE,
                            logger.getMessageResourceString(409018));
                    setStatus(status);
                    logger.error(409018);
                }
            }
        }
        catch(FMEServerException exc) {
        	
            // Logged before the status write, so the error is recorded even when the backing store
            // cannot be reached.
            logger.error(exc.getLocalizedMessage());     
            
            // mark the license request as failed
            try {
                // The failure status uses the exception's localized message. A second
                // FMEServerException from setStatus is only logged, leaving the stored status at
                // whatever stage was last written.
                status = new FMELicenseServerRequestStatus(
                		IFMELicenseServerRequestStatus.StatusCode.FAILURE,
                		exc.getLocalizedMessage());
                setStatus(status);
            }
            catch(FMEServerException statusExc) {
                logger.error(statusExc.getLocalizedMessage());
            }
        }

        return;
	}
	
	/**
	 * Builds the JSON for a license file request.
	 */
    static String createLicenseFileRequestJson(
    		String salesSource,
    		String firstName,
            String lastName,
    		String email,
    		String machineCode,
			String machineKey,
			String category,
			String serialNumber,
			String fmeServerUri,
			String publicIp,
			String fmeBuildVersion) throws FMEServerException {
    	
        // Calls the same static getLicenseRequestCode as run, so no instance, status record or
        // network access is needed; a failure there propagates to the caller as
        // FMEServerException.
        LicenseRequestCode licenseRequestCode = getLicenseRequestCode(machineCode, machineKey);

        LicenseRequestMessage licenseRequestMessage = new LicenseRequestMessage(
                salesSource,
                firstName,
                lastName,
                email,
                licenseRequestCode.getMachineCode(),
                licenseRequestCode.getMachineKey(),
                licenseRequestCode.getRequestId(),
                category,
                serialNumber,
                fmeServerUri,
                publicIp);
        
    	// fmeBuildVersion is not part of the message object and is passed to generateJsonRequest
    	// alongside it.
    	return generateJsonRequest(licenseRequestMessage, fmeBuildVersion);
    }
     
}
