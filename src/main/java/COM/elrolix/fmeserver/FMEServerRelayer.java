package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.encryption.FMEEncryptionException;
import COM.elrolix.fmeserver.encryption.FMEEncryptionKeyAccessorFile;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessor;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Properties;

/**
 * The FMEServerRelayer is a concrete implementation of an FME Server that
 * relays FMEServer operations to registered publishers through a
 * relayer request dispatcher.
 */
public final class FMEServerRelayer extends FMEServerBase 
	implements IFMEServerMessageConstants, IFMEServerInternalMessageConstants,
	        IUtilityConstants {
	
	/**
	 * Stays null until initLoadConfigParams succeeds; the SYS_RUNTIME_REFRESH_ENCKEY_PROXY request
	 * refreshes it before the dispatcher.
	 */
	private IFMEEncryptionKeyAccessor keyAccessor_ = null;
	/**
	 * Created in initLoadConfigParams only after the key accessor exists, because its init needs
	 * that accessor.
	 */
	private RelayerRequestsDispatcher relayRequestDisp_ = null;
	
	/**
     * Constructor
     */
    private FMEServerRelayer() {
        // The constructor is private, so main is the only place an instance is made.
        super();
    } 
        
	/**
     * Initializes the FMEServerRelayer specific configuration parameters. 
     * 
     * @return true on success, false otherwise.
     */
    @Override
    protected boolean initLoadConfigParams() {
    	// Init the encryption key accessor.
    	try {
    		// A failure here stops init before the dispatcher is built, so the dispatcher never
    		// runs without a key accessor.
    		keyAccessor_ = new FMEEncryptionKeyAccessorFile(configProperties_);
    	} catch (FMEEncryptionException e) {
            msgLogger_.fatal(401924);
            return false;
    	}
    	
    	// Make an instance of a relayer request dispatcher.
    	relayRequestDisp_ = new RelayerRequestsDispatcher(authorizationProvider_, msgLogger_, resBundle_);
    	
    	// Init the relayer request dispatcher.
    	if (!relayRequestDisp_.init(dbPool_, configProperties_, super.keyAccessor_)) {
            // Init fails here if the dispatcher cannot start, and the caller logs the shutdown.
            msgLogger_.fatal(kResRelayDispatcherInitFailed);
    		return false;
    	} else {
            msgLogger_.inform(kResRelayDispatcherInitOK);
        }
    	
    	return true;
    }

    /**
     * Initializes the additional logging configuration parameters.
     */
    @Override
    protected void initLogConfigParamsAdditional() {
    }

    /**
     * Gets the log configuration path.
     * 
     * @return the log configuration path.
     */
    @Override
    protected String getLogConfigPath(Properties configProperties) {
    	// The relayer-specific path wins; LOG_CONFIG_PATH is the fallback, and null comes back
    	// when neither is set. Both lookups read the configProperties_ field, not the argument.
    	String configPath = configProperties_.getProperty("RELAYER_LOG_CONFIG_PATH");
    	if (configPath == null) {
            return configProperties_.getProperty("LOG_CONFIG_PATH");
    	} else {
            return configPath;
        }
    }

    /**
     * Gets the log file name.
     * 
     * @return the log file name.
     */
    @Override
    protected String getLogFileName(Properties configProperties) {
    	// There is no fallback name here; an unset key yields null.
    	return configProperties_.getProperty("RELAYER_LOG_FILE_NAME");
    }

    /**
     * Logs the shutdown message if the logger is valid.
     */
    @Override
    protected void additionalShutdown() {
        // Skipped when the logger never became valid, so shutdown can run after a failed logging
        // setup.
        if (msgLogger_.isValid()) {
            msgLogger_.inform(kResServerShutdown);
        }
    }

	/**
     * The entry point When the FME Server is run in "FME Server Mode"
     * @param args String[]
     */
    public static void main(String[] args) {
    	
    	try {
    		// Make sure there is at least one command line argument.
    		// The usage is:
    		//		java COM.elrolix.fmeserver.FMEServer <configFilePath>
    		if (args.length < 1) {
                // Exit code 1 comes before any server object exists, so there is nothing to shut
                // down.
                System.err.println("Not enough command line arguments");
                System.err.println("Usage is: FME Server <configFilePath>");
                System.exit(1);
    		}
    		
    		// Start the FME Server.
    		FMEServerRelayer fmeServer = null;
    		try {
    			fmeServer = new FMEServerRelayer();
    		} catch (Exception ex) {
                System.err.println("Exception thrown in FME Server constructor.");
                System.err.println("FME Server shutting down.");
                ex.printStackTrace();
                System.exit(1);
    		}
    		
    		// Initialize the server with the supplied configuration file.
    		if (!fmeServer.init(args)) {
    			
                // The logger may not be valid if init failed early, so stderr is the fallback.
                MessageLogger log = fmeServer.getMessageLogger();
                
                if (log.isValid()) {
                    log.error(kResServerInitFailed);
                    log.error(kResServerShutdown);
                } else {
                    System.err.println("FME Server initialization failed.");
                    System.err.println("FME Server shutting down.");
                }
                
                System.exit(1);
    		}
    		
    		// Now that the FME Server is initialized, start it's main processing.
    		// A server request handler is started up.  The server request handler
    		// listens for incoming requests to "the FME Server".
    		MessageLogger log = fmeServer.getMessageLogger();
    		try {
                log.inform(kResServerStartup);
                FMEServerRelayerRequestHandler requestHandler =
                        new FMEServerRelayerRequestHandler(fmeServer);
                if (!requestHandler.init(fmeServer.getConfigProperties(), log)) {
                	log.error(kResRequestHandlerInitFailed);
 
                	// Shutdown the FME Server.
                    fmeServer.shutdown();
                    // System.exit does not return, so the finally below never runs on this path;
                    // that is why shutdown is called just above.
                    System.exit(1);
                }

                Thread requestHandlerThread = new Thread(requestHandler);
                requestHandlerThread.setName("RequestHandler-Thread");
                requestHandlerThread.start();

                log.inform(kResRequestHandlerThreadStarted);
                log.inform(kResServerRunning);
                
                // Report the started state
                reportProcessState(FMEProcessState.STARTED, log);
                
                // Blocks main until the request handler thread ends; the finally then shuts the
                // server down, also after an exception.
                requestHandlerThread.join();
            } catch (Exception ex) {
                ex.printStackTrace();
                log.fatal(kResUnhandledException);
                log.logStackTrace(ex);
            } finally {
                // Shutdown the FME Server normally.
                fmeServer.shutdown();
            }
    		
    	} catch (Throwable t) {
    		// Catches Errors as well as exceptions, so any escape from startup ends the process
    		// with code 1.
    		t.printStackTrace();
    		System.exit(1);
    	}
    }
    
    /**
     * Processes the request to register a Publisher node with the
     * Relayer.
     * 
     * @param sscFMEServerRegistration the registration server socket channel.
     */
    void handlePublisherRegistrationRequest(ServerSocketChannel sscFMEServerRegistration) {
    	// Register the Publisher with the Relayer by a separate
    	// registration port and handshake.
    	relayRequestDisp_.getPublisherManager().registerPublisher(sscFMEServerRegistration);
    }

    /**
     * Processes the supplied request from client. Returns the response to be 
     * send back to the client.
     * 
     * @param clientFullRequest - request from the client 
     * @param apiVersion - encap version used by this client request. 
     * @return server response message to the client 
     */
    FMEServerResponse 
        handleFMEServerClientRequest(String clientFullRequest, 
        							 int apiVersion, 
        							 SocketChannel socketChannel) {
    	
        // Every branch assigns a response or throws; the catches below turn the listed exceptions
        // into an ERROR response, so only unchecked exceptions reach the caller.
        FMEServerResponse response = null;
        
        try {
        	FMEServerClientRequest clientRequest = 
        		getClientRequest(apiVersion, clientFullRequest, socketChannel);
        	
            // Parse the client request and forward it to the 
            // appropriate handler.
            if (clientRequest.matchRequestType("SERVER_SESSION_INIT")) {
                // Exact types are tested before the prefix families, and the first matching branch
                // wins; a new type starting with RM_ or SYS_RUNTIME_ lands in those handlers.
                response = handleRequestServerSessionInit(clientRequest);
            } else if (clientRequest.matchRequestType("SERVER_SESSION_GET_PROP")) {
                response = handleRequestSessionSessionGetProperty(clientRequest);
            } else if (clientRequest.matchRequestTypePrefix("RM_")) {
            	response = handleRequestRelay(clientRequest);        	
            } else if (clientRequest.matchRequestTypePrefix("SYS_RUNTIME_")) {
                response = handleRequestSysRuntime(clientRequest);
            } else if (clientRequest.matchRequestType("SHUTDOWN")) {
                response = handleRequestShutdown(clientRequest);
            } else {
                response = handleRequestUnknown(clientRequest);
            }
            
        } catch (FMEServerMessageDecoderException ex) {
        	// Decoder errors are rebuilt from a message resource and the exception's tokens; the
        	// other cases use the exception's own localized text.
        	String errorMsg = resBundle_.getMessage(
        		kResConfigParamInvalidType, ex.getTokens());
            msgLogger_.error(errorMsg);
            // Responses are a status word, a NUL separator, then the body, e.g. "ERROR\0bad
            // request".
            response = new FMEServerResponse("ERROR" + "\0" +
                    errorMsg);
        } catch (FMEServerMessageEncoderException ex) {
            String errorMsg = ex.getLocalizedMessage();
            msgLogger_.error(errorMsg);
            response = new FMEServerResponse("ERROR" + "\0" +
                    errorMsg);
        } catch (FMEServerAuthorizationException ex) {
            String errorMsg = ex.getLocalizedMessage();
            // Authorization failures are logged as warnings, not errors, and the client text gets
            // an "Authorization Error: " prefix.
            msgLogger_.warn(kResMessageDump, errorMsg);
            response = new FMEServerResponse("ERROR" + "\0" +
                    "Authorization Error: " + errorMsg);
        } catch (FMEServerException ex) {
            String errorMsg = ex.getLocalizedMessage();
            msgLogger_.error(errorMsg);
            response = new FMEServerResponse("ERROR" + "\0" +
            		FMEServerException.getMessageFromException(ex));
        }
        
        return response;
    }
    
    /**
     * Handles the relay of a request through the relayer request dispatcher.
     * 
     * @param clientRequest
     * @return Server's response.
     * @throws FMEServerException
     * @throws FMEServerMessageDecoderException
     * @throws FMEServerMessageEncoderException
     * @throws FMEServerAuthorizationException
     */
    private FMEServerResponse handleRequestRelay(FMEServerClientRequest clientRequest)
    	throws FMEServerException, FMEServerMessageDecoderException,
		       FMEServerMessageEncoderException, FMEServerAuthorizationException {

    	// A relay failure arrives as an exception handled by the caller, so this path only ever
    	// builds SUCCESS.
    	FMEServerResponse response = 
    		new FMEServerResponse("SUCCESS" + 
    				"\0" + relayRequestDisp_.executeRequest(clientRequest));
    	return response;
    }
    
    /**
     * Handles "SYS_RUNTIME_*" requests from client
     * @param clientRequest 
     * @return the server response message to the client
     * @throws FMEServerException 
     */
    private FMEServerResponse handleRequestSysRuntime(FMEServerClientRequest clientRequest)
            throws FMEServerMessageDecoderException, FMEServerMessageEncoderException,
                   FMEServerAuthorizationException, FMEServerException {

        FMEServerResponse response = null;
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);
        
        // Credential.
        if (!authorizationProvider_.isSuperUser(decoder.getIdentity()) && 
            !authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
            // Super users skip the credential check; everyone else needs a permitted request
            // credential. The check runs before any runtime action below.
            throwAuthorizationException(decoder.getRequestCredential());
        }
        
        boolean success;
        if (clientRequest.matchRequestType("SYS_RUNTIME_REFRESH")) {
        	success = relayRequestDisp_.runtimeRefresh();
        } else if (clientRequest.matchRequestType("SYS_RUNTIME_PAUSE")) {
        	success = relayRequestDisp_.runtimePause(); 
        } else if (clientRequest.matchRequestType("SYS_RUNTIME_RESUME")) {
        	success = relayRequestDisp_.runtimeResume();
        } else if (clientRequest.matchRequestType("SYS_RUNTIME_REFRESH_ENCKEY_PROXY")
                || clientRequest.matchRequestType("SYS_RUNTIME_REFRESH_PROXY")) {
        	try {
				// The local key is refreshed first; if that fails, the error is wrapped and the
				// dispatcher refresh is not attempted.
				keyAccessor_.refresh();
			} catch (FMEEncryptionException e) {
				throw new FMEServerException(e);
			}
        	success = relayRequestDisp_.refreshProxy();
        } else {
            // An unrecognized SYS_RUNTIME_ type reaches the unknown-request handler only after
            // passing the authorization check.
            return handleRequestUnknown(clientRequest);
        }
        // A false result still goes out as SUCCESS; the status word means the request was handled,
        // and the boolean carries the outcome.
        response = new FMEServerResponse("SUCCESS" + "\0" +
                encoder.encodeBoolean(success));
        return response;
    }
}
