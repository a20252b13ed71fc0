/*
 * Starts and runs the relayer process. main checks for a config path argument, builds and
 * initializes the server, and starts a request handler thread. It then blocks until that thread
 * ends and shuts down in a finally block. Initialization creates the RelayerRequestsDispatcher
 * first and then the failover thread, which shares that dispatcher. Client requests come back from
 * the handler into handleFMEServerClientRequest, which routes them by request type to session,
 * relay, runtime, shutdown or unknown handlers. It turns each checked failure into an ERROR
 * response.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.failover.FMEServerFailover;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Properties;

/**
 * The entry point FME Server.
 */
public final class FMEServerRelayer
        extends FMEServerBase
        implements IFMEServerMessageConstants, IFMEServerInternalMessageConstants, IUtilityConstants {
    
    // Member variables
    private FMEServerFailover fmeFailover_ = null;
    /**
     * Created in initLoadConfigParams and shared by the relay and runtime request paths and by the
     * failover, so it must exist before initializeFailover runs.
     */
    private RelayerRequestsDispatcher relayRequestDisp_ = null;

    /////////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructor and Initialization
    /////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Default Constructor
     */
    private FMEServerRelayer() {
    }
    
    /**
     * The dispatcher must initialize against db_ and configProperties_ before failover starts,
     * because the failover is handed this dispatcher. On failure a fatal message is logged and
     * false is returned without creating the failover.
     */
    protected boolean initLoadConfigParams() {
        // Create the dispatcher that handles relay requests.
        relayRequestDisp_ = new RelayerRequestsDispatcher(authorizationProvider_, msgLogger_, resBundle_);      
        if(!relayRequestDisp_.init(db_, configProperties_)) {
            msgLogger_.fatal(408209, new Object[0]);
            return false;
        }
        initializeFailover();
        return true;

    }
    
    protected void initLogConfigParamsAdditional() {      
    }
    
    /**
     * Reads configProperties_ rather than the parameter. The relayer-specific
     * RELAYER_LOG_CONFIG_PATH wins, otherwise LOG_CONFIG_PATH is used, which may itself be null.
     */
    protected String getLogConfigPath(Properties configProperties) {
        String configPath = configProperties_.getProperty("RELAYER_LOG_CONFIG_PATH");
        if(configPath == null) {
        	return configProperties_.getProperty("LOG_CONFIG_PATH");
        }
    	return configPath;
    }
    
    /**
     * There is no fallback key, so a missing RELAYER_LOG_FILE_NAME returns null.
     */
    protected String getLogFileName(Properties configProperties) {
    	return configProperties_.getProperty("RELAYER_LOG_FILE_NAME");
    }
    
    protected void additionalShutdown() {
        // The shutdown message is logged only when the logger is valid.
        if (msgLogger_.isValid()) {
            msgLogger_.inform(401828, new Object[0]);
        }
    }

    /**
     * Main method.
     * 
     * @param args The command line arguments.
     */
    public static void main(String[] args) {
        try {
            // Check the number of arguments.
            if (args.length < 1) {
                // With no config path argument, usage is printed to stderr and the process exits
                // with status 1.
                System.err.println("Not enough command line arguments");
                System.err.println("Usage is: FME Server <configFilePath>");
                System.exit(1);
            }

            // Create a new instance of the relayer.
            FMEServerRelayer fmeServer = null;
            try {
                // Construction failure is reported on stderr rather than through the logger, since
                // no logger exists yet; the process exits with status 1.
                fmeServer = new FMEServerRelayer();
            } catch (Exception ex) {
                System.err.println("Exception thrown in FME Server constructor.");
                System.err.println("FME Server shutting down.");
                ex.printStackTrace();
                System.exit(1);
            }

            // Initialize the server.
            if (!fmeServer.init(args)) {

                // Log an error message and exit.
                MessageLogger log = fmeServer.getMessageLogger();
                // If the logger is not valid after a failed init, the failure is printed to stderr
                // instead.
                if (log.isValid()) {
                    log.error(401825, new Object[0]);
                    log.error(401828, new Object[0]);
                } else {
                    System.err.println("FME Server initialization failed.");
                    System.err.println("FME Server shutting down.");
                }
                System.exit(1);
            }

            // Get the message logger.
            MessageLogger log = fmeServer.getMessageLogger();
            
            try {
                
                // Log message indicating that FME Server is starting.
                log.inform(401826, new Object[0]);

                // Create FMEServerRequestHandler
                FMEServerRelayerRequestHandler requestHandler = 
                      new FMEServerRelayerRequestHandler(fmeServer);
                // If request handler init fails, the server is shut down before the exit with
                // status 1.
                if (!requestHandler.init(fmeServer.getConfigProperties(), log)) {
                    log.error(401810, new Object[0]);
                    fmeServer.shutdown();
                    System.exit(1);
                }

                // The handler runs on its own named thread. main later joins it, so the process
                // lives as long as the handler loop does.
                Thread requestHandlerThread = new Thread(requestHandler);
                requestHandlerThread.setName("RequestHandler-Thread");
                requestHandlerThread.start();
                
                log.inform(401906, new Object[0]);

                // Log message indicating that FME Server has started.
                log.inform(401827, new Object[0]);
                
                // STARTED is reported only after the handler thread is running and the startup
                // messages are logged.
                reportProcessState(FMEProcessState.STARTED, log);

                // Main thread of execution waits for the request handler to complete.
                requestHandlerThread.join();

            } catch (Exception ex) {
                // Any exception during startup or the join is logged as fatal; the finally block
                // still shuts the server down.
                ex.printStackTrace();
                log.fatal(401850, new Object[0]);
                log.logStackTrace(ex);
            } finally {
                // be nice to database and release its resources
                fmeServer.shutdown();
            }

        } catch (Throwable t) {
            // The outer catch covers anything thrown outside the inner try, including errors, and
            // exits with status 1.
            t.printStackTrace();
            System.exit(1);
        }
    }

    void handlePublisherRegistrationRequest(ServerSocketChannel sscFMEServerRegistration) {
        // Registration on the given server socket channel is delegated to the dispatcher's
        // publisher manager.
        relayRequestDisp_.getPublisherManager().registerPublisher(sscFMEServerRegistration);
    }

    /**
     * Checks run in a fixed order: exact SERVER_SESSION_INIT, exact SERVER_SESSION_GET_PROP,
     * prefix RM_, prefix SYS_RUNTIME_, exact SHUTDOWN, else unknown. For example
     * "RM_GET_PUBLISHERS" goes to handleRequestRelay. Responses are a status token and payload
     * separated by a NUL character.
     */
    FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel channel) {
        try {
            // GET CLIENT REQUEST FROM TYPESAFE ENCODED STRING PARAMETER LIST
            FMEServerClientRequest clientRequest =
                    getClientRequest(apiVersion, clientFullRequest, channel);

            // SERVER_SESSION_INIT
            if (clientRequest.matchRequestType("SERVER_SESSION_INIT")) {
                // fmeFailover_ is null here when failover init failed.
                return handleRequestServerSessionInit(clientRequest, fmeFailover_);
            }
            // SERVER_SESSION_GET_PROP
            if (clientRequest.matchRequestType("SERVER_SESSION_GET_PROP")) {
                return handleRequestSessionSessionGetProperty(clientRequest);
            }
            // RM_XXX
            if (clientRequest.matchRequestTypePrefix("RM_")) {
                return handleRequestRelay(clientRequest);
            }
            // SYS_RUNTIME_XXX
            if (clientRequest.matchRequestTypePrefix("SYS_RUNTIME_")) {
                return handleRequestSysRuntime(clientRequest);
            }
            // SHUTDOWN
            if (clientRequest.matchRequestType("SHUTDOWN")) {
                return handleRequestShutdown(clientRequest);
            }
            // UNKNOWN REQUEST TYPE
            return handleRequestUnknown(clientRequest);

        } catch (FMEServerMessageDecoderException ex) {
            // Decoder failures are turned into a localized message built from the exception's
            // tokens.
            String errorMsg =
                    resBundle_.getMessage(
                            402673,
                            ex.getTokens());
            msgLogger_.error(errorMsg);
            return new FMEServerResponse("ERROR\0" + errorMsg);
        } catch (FMEServerMessageEncoderException ex) {
            String errorMsg = ex.getLocalizedMessage();
            msgLogger_.error(errorMsg);
            return new FMEServerResponse("ERROR\0" + errorMsg);
        } catch (FMEServerAuthorizationException ex) {
            // Authorization failures are logged as warnings, not errors, and their response text
            // is prefixed with "Authorization Error: ".
            String errorMsg = ex.getLocalizedMessage();
            msgLogger_.warn(401941, new Object[] { errorMsg });
            return new FMEServerResponse("ERROR"
                    + "\0Authorization Error: " + errorMsg);
        } catch (FMEServerException ex) {
            // The response uses FMEServerException.getMessageFromException, while the log uses the
            // localized message.
            String errorMsg = ex.getLocalizedMessage();
            msgLogger_.error(errorMsg);
            return new FMEServerResponse("ERROR"
                    + "\0" + FMEServerException.getMessageFromException(ex));
        }
    }

    /**
     * The dispatcher's result string follows "SUCCESS\0"; any exception it throws propagates to
     * the catches in handleFMEServerClientRequest.
     */
    private FMEServerResponse handleRequestRelay(FMEServerClientRequest clientRequest)
            throws FMEServerException, FMEServerMessageDecoderException,
            FMEServerMessageEncoderException, FMEServerAuthorizationException {
        return new FMEServerResponse(
                "SUCCESS\0" + relayRequestDisp_.executeRequest(clientRequest));
    }

    /**
     * Either a super user identity or a permitted request credential passes the check; otherwise
     * throwAuthorizationException is called with the credential. Only the three exact runtime
     * types are handled. Another name, such as SYS_RUNTIME_STOP, reaches handleRequestUnknown only
     * after passing authorization.
     */
    private FMEServerResponse handleRequestSysRuntime(FMEServerClientRequest clientRequest)
            throws FMEServerMessageDecoderException, FMEServerMessageEncoderException,
            FMEServerAuthorizationException, FMEServerException {

        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);
        
        // determine if current user is permitted to perform this request
        if (!(authorizationProvider_.isSuperUser(decoder.getIdentity())
              || authorizationProvider_.isPermitted(decoder.getRequestCredential()))) {
              throwAuthorizationException(decoder.getRequestCredential());
        }
        
        // select processing based on the request 
        boolean success;
        if (clientRequest.matchRequestType("SYS_RUNTIME_REFRESH")) {
            success = relayRequestDisp_.runtimeRefresh();
        } else if (clientRequest.matchRequestType("SYS_RUNTIME_PAUSE")) {
            success = relayRequestDisp_.runtimePause();
        } else if (clientRequest.matchRequestType("SYS_RUNTIME_RESUME")) {
            success = relayRequestDisp_.runtimeResume();
        } else {
            return handleRequestUnknown(clientRequest);
        }

        // prepare the response
        return new FMEServerResponse(
                "SUCCESS\0" + encoder.encodeBoolean(success));
    }

    /**
     * The failover runs on its own thread inside a "FMEFailover" thread group. If its init fails,
     * fmeFailover_ is reset to null, so session init requests then receive null.
     */
    private synchronized void initializeFailover() {
        // Create and start the FME Failover here
        msgLogger_.inform(408301, new Object[0]);
        fmeFailover_ = new FMERelayerFailover(resBundle_, msgLogger_, resourcePath_, relayRequestDisp_);
        if(fmeFailover_.init(configProperties_)) {
            ThreadGroup fmeFailoverThreadGroup = new ThreadGroup("FMEFailover");
            String threadName = "Failover-Thread";
            Thread fmeFailoverThread = new Thread(fmeFailoverThreadGroup, fmeFailover_);
            fmeFailoverThread.setName(threadName);
            fmeFailoverThread.start();
            msgLogger_.inform(408302, new Object[0]);
        } else {
            fmeFailover_ = null;
        }
    }
}
