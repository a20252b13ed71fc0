package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.nio.channels.SocketChannel;
import java.util.Properties;

/**
 * Shared Resource component of FME Server.
 */
public class FMEServerSharedResource extends FMEServerBase
    implements IFMEServerInternalConstants, IFMEServerMessageConstants,
               IFMEServerInternalMessageConstants, IUtilityConstants {


    // No public constructor
    private FMEServerSharedResource() {

    }


    /**
     * Load the appropriate config params from the config file.
     *
     * @return true if the load succeeded
     */
    protected boolean initLoadConfigParams() {

        // Create and initialize the FME Server Requests Dispatcher.
        mpRequestsDisp_ = new FMESharedResourceRequestsDispatcher(msgLogger_, authorizationProvider_, resBundle_);
        // If the dispatcher cannot initialize, the failure is logged as fatal and false is
        // returned, so startup aborts before any request can reach a missing dispatcher.
        if (!mpRequestsDisp_.init(db_, configProperties_, resourcePath_)) {
            msgLogger_.fatal(405420);
            return false;
        }
        msgLogger_.inform(405419);

        return true;
    }


    protected void initLogConfigParamsAdditional() {
        // This method is empty because there is currently no additional configuration to do.
    }


    /**
     * Fetch, based on the configuration, the path of the log configuration file.
     *
     * @param configProperties the configuration properties.
     * @return the log configuration file path.
     */
    protected String getLogConfigPath(Properties configProperties) {
        // The shared-resource-specific path takes precedence; LOG_CONFIG_PATH is the fallback, and
        // the result is null when neither key is set.
        String configPath = configProperties_.getProperty("SHAREDRESOURCE_LOG_CONFIG_PATH");
        if (configPath == null) {
            return configProperties_.getProperty("LOG_CONFIG_PATH");
        } else {
            return configPath;
        }
    }


    /**
     * Fetch, based on the configuration, the file used for the log messages.
     *
     * @param configProperties the configuration properties.
     * @return the log file name to use.
     */
    protected String getLogFileName(Properties configProperties) {
        // Null when the key is absent from the configuration.
        return configProperties_.getProperty("SHAREDRESOURCE_LOG_FILE_NAME");
    }


    /**
     * Any additional shutdown processing should be performed in this method.
     */
    protected void additionalShutdown() {
        // The logger may not be usable when shutdown follows a failed init, so the shutdown
        // message is logged only when it is valid.
        if (msgLogger_.isValid()) {
            msgLogger_.inform(401828);
        }
    }


    /**
     * Main routine for FME Server Shared Resource execution.
     * <p>
     * Once command line arguments are verified, an instance of FMEServerSharedResource
     * is created, then its init method invoked.  If the initialization is successful,
     * the FMESharedResourceRequestHandler is created to begin accepting and processing client
     * requests.
     * <p>
     * The command line argument is:  &lt;configFilePath&gt;
     * where &lt;configFilePath&gt; is the path for the FME Server configuration file.
     */
    public static void main(String args[]) {
        FMEServerSharedResource fmeServer = null;

        try {
            // Check command line args.
            if (args.length < 1) {
                System.err.println("Not enough command line arguments");
                System.err.println("Usage is: FME Server <configFilePath>");
                // Exits here, so fmeServer below is never reached while still null.
                System.exit(1);
            }

            // Create and initialize the FME Server.
            try {
                fmeServer = new FMEServerSharedResource();
            }
            catch (Exception ex) {
                System.err.println("Exception thrown in FME Server constructor.");
                System.err.println("FME Server shutting down.");
                ex.printStackTrace();
                System.exit(1);
            }

            // A valid logger receives both messages; otherwise stderr is the only place the
            // failure can be reported.
            if (!fmeServer.init(args)) {
                MessageLogger log = fmeServer.getMessageLogger();
                if (fmeServer.getMessageLogger().isValid()) {
                    log.error(401825);
                    log.error(401828);
                }
                else {
                    // If logger not valid, write to std err.
                    System.err.println("FME Server initialization failed.");
                    System.err.println("FME Server shutting down.");
                }
                System.exit(1);
            }

            // Create and initialize the FME Server Request Handler.
            // This will start the listener listening for request.
            MessageLogger log = fmeServer.getMessageLogger();

            try {
                log.inform(401826);

                // Create the request handler thread and launch it.
                FMESharedResourceRequestHandler requestHandler = new FMESharedResourceRequestHandler(fmeServer);

                // System.exit does not return, so the finally block's shutdown would not run;
                // shutdown is called explicitly before exiting.
                if (!requestHandler.init(fmeServer.getConfigProperties(), log)) {
                    log.error(401810);
                    fmeServer.shutdown();
                    System.exit(1);
                }

                Thread requestHandlerThread = new Thread(requestHandler);
                requestHandlerThread.setName("RequestHandler-Thread");

                //
                // START the thread to start executing requests
                //
                requestHandlerThread.start();

                // Startup of request handler completed.
                log.inform(401906);

                // Completed succesfully
                log.inform(401827);

                // STARTED is reported only once the handler thread is running; join then blocks
                // main until that thread ends, after which finally releases resources.
                reportProcessState(FMEProcessState.STARTED, log);
                // Attempt to Join request handler.
                requestHandlerThread.join();
            }
            catch (Exception ex) {
               // Failures while starting or joining the handler are logged, and main then returns
               // without an exit code of 1 once finally has run.
               ex.printStackTrace();
               log.fatal(401850);
               log.logStackTrace(ex);
            }
            finally {
                // Do a shutdown of resources.
                fmeServer.shutdown();
            }
        }
        catch (Throwable t) {
            // Catches anything outside the inner block, including errors thrown by shutdown in
            // finally, and exits with status 1.
            t.printStackTrace();
            System.exit(1);
        }
    }


    /**
     * SERVER_SESSION_INIT and SERVER_SESSION_GET_PROP are matched exactly, but any type starting
     * with "SR_" goes to the dispatcher. Checked failures become ERROR responses instead of
     * propagating to the request handler.
     */
    FMEServerResponse handleFMEServerClientRequest(String clientFullRequest,  int fmeServerAPIVersion, SocketChannel clientSocketChannel) {
        try {
            FMEServerClientRequest clientRequest = getClientRequest(fmeServerAPIVersion, clientFullRequest, clientSocketChannel);

            if (clientRequest.matchRequestType("SERVER_SESSION_INIT")) {
                return this.handleRequestServerSessionInit(clientRequest, null);
            }
            else
            if (clientRequest.matchRequestType("SERVER_SESSION_GET_PROP")) {
                return this.handleRequestSessionSessionGetProperty(clientRequest);
            }
            else
            if (clientRequest.matchRequestTypePrefix("SR_")) {
                return handleRequestSharedResource(clientRequest);
            }
            else
            if (clientRequest.matchRequestType("SYS_RUNTIME_REFRESH")) {
                return handleRequestSysRefresh(clientRequest);
            }
            else
            if (clientRequest.matchRequestType("SHUTDOWN")) {
                return handleRequestShutdown(clientRequest);
            }
            else {
                return handleRequestUnknown(clientRequest);
            }
        } catch (FMEServerMessageDecoderException ex) {
	        String errorMsg = resBundle_.getMessage(402673, ex.getTokens());
	        msgLogger_.error(errorMsg);
	        // Responses are a status word, a NUL separator, then the payload.
	        return new FMEServerResponse("ERROR\0" + errorMsg);
        } catch (FMEServerMessageEncoderException ex) {
        	String errorMsg = ex.getLocalizedMessage();
	        msgLogger_.error(errorMsg);
	        return new FMEServerResponse("ERROR\0" + errorMsg);
        } catch (FMEServerAuthorizationException ex) {
	        String errorMsg = ex.getLocalizedMessage();
	        // Authorization failures are logged as warnings, not errors, and the reply is prefixed
	        // with "Authorization Error: ".
	        msgLogger_.warn(401941, new Object[]{errorMsg});
	        return new FMEServerResponse("ERROR\0" + "Authorization Error: " + errorMsg);
        } catch (FMEServerException ex) {
	        String errorMsg = ex.getLocalizedMessage();
	        msgLogger_.error(errorMsg);
	        return new FMEServerResponse("ERROR\0" + FMEServerException.getMessageFromException(ex));
        }
    }
  
 
    // **********************************************************************
    //
    //                  P   R   I   V   A   T   E
    //
    // **********************************************************************

    private FMEServerResponse handleRequestSharedResource(FMEServerClientRequest clientRequest) throws FMEServerException, FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException {
        // The dispatcher's result becomes the payload of a SUCCESS response; its exceptions are
        // turned into ERROR responses by the caller.
        return new FMEServerResponse("SUCCESS\0" +
                                            mpRequestsDisp_.executeRequest(clientRequest));
    }
    
    private FMEServerResponse handleRequestSysRefresh(FMEServerClientRequest fmeServerClientRequest) 
        throws FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException, FMEServerException {
        
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(fmeServerClientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(fmeServerClientRequest);
        // A superuser identity skips the credential check; any other caller must hold a permitted
        // request credential.
        if (!authorizationProvider_.isSuperUser(decoder.getIdentity()) && 
            !authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
            throwAuthorizationException(decoder.getRequestCredential());
        }
        // The refresh outcome is returned as an encoded boolean, so a refresh that reports false
        // still produces a SUCCESS status.
        return new FMEServerResponse("SUCCESS\0" +
                encoder.encodeBoolean(mpRequestsDisp_.refreshRuntime()));
    }  
    

    // MEMBER VARIABLES.
    private FMESharedResourceRequestsDispatcher mpRequestsDisp_ = null;

}
