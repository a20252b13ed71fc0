/*
 * Runs the cleanup server process. main constructs the server and initializes it through the
 * inherited init. It then starts a request-handler thread, blocks until that thread ends, and
 * shuts down. During initialization, initLoadConfigParams creates and initializes the cleanup
 * request dispatcher. After that, handleFMEServerClientRequest routes each incoming request by
 * type and sends every CU_-prefixed request to the dispatcher. It turns each caught exception type
 * into an ERROR response. A response is a status word and a payload separated by a NUL character.
 */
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

public class FMEServerCleanup extends FMEServerBase
implements IFMEServerInternalConstants,
       IFMEServerMessageConstants,
       IFMEServerInternalMessageConstants,
       IUtilityConstants {

    /**
     * Null until initLoadConfigParams runs, and handleRequestCleanup depends on it being set.
     */
    private FMECleanupRequestsDispatcher cuRequestsDisp_ = null;

    private FMEServerCleanup() {
    }

    /**
     * Returning false reports an initialization failure. The dispatcher is given the pooled
     * database access along with the inherited authorization provider and resource bundle.
     */
    protected boolean initLoadConfigParams() {
        // create the Cleanup Task Requests Dispatcher
        cuRequestsDisp_ = new FMECleanupRequestsDispatcher(authorizationProvider_, resBundle_);
        if (!cuRequestsDisp_.init(dbPool_, configProperties_, msgLogger_)){
            msgLogger_.fatal(kResCleanupDispatcherInitFailed, new Object[0]);
            return false;
        }
        msgLogger_.inform(kResCleanupMgrInitOK, new Object[0]);

        return true;
    }

    protected void initLogConfigParamsAdditional() {
        // no need to do anything -- using FMECleanup log config
    }

    /**
     * Reads the configProperties_ field rather than the argument. A cleanup-specific path takes
     * priority. When CLEANUP_LOG_CONFIG_PATH is unset, it falls back to LOG_CONFIG_PATH, which may
     * itself be null.
     */
    protected String getLogConfigPath(Properties configProperties) {
        String configPath = configProperties_.getProperty("CLEANUP_LOG_CONFIG_PATH");
        if (configPath == null){
            return configProperties_.getProperty("LOG_CONFIG_PATH");
        }
        return configPath;
    }

    protected String getLogFileName(Properties configProperties) {
        // Returns null when CLEANUP_LOG_FILE_NAME is not set.
        return configProperties_.getProperty("CLEANUP_LOG_FILE_NAME");
    }

    /** {@inheritDoc} */
    @Override
    protected void additionalShutdown() {

        // Notify the User that the Cleanup is shutting down
        if (msgLogger_.isValid()) {
            msgLogger_.inform(kResServerShutdown, new Object[0]);
        }

    }

    public static void main(String[] args) {
        try {
            // check the number of command line arguments
            if (args.length < 1) {
                // Every startup failure below ends with exit status 1. Because System.exit does
                // not return, fmeServer is non-null once past the constructor block.
                System.err.println("Not enough command line arguments");
                System.err.println("Usage is: FME Server <configFilePath>");
                System.exit(1);
            }

            // instantiate the FMEServer
            FMEServerCleanup fmeServer = null;
            try {
                fmeServer = new FMEServerCleanup();
            } catch (Exception ex) {
                System.err.println("Exception thrown in FME Server constructor.");
                System.err.println("FME Server shutting down.");
                ex.printStackTrace();
                System.exit(1);
            }

            // init the FME Server instance
            if (!fmeServer.init(args)) {
                MessageLogger log = fmeServer.getMessageLogger();
                // Falls back to standard error when the logger is not valid, so the failure is
                // still reported.
                if (fmeServer.getMessageLogger().isValid()) {
                    log.error(kResServerInitFailed, new Object[0]);
                    log.error(kResServerShutdown, new Object[0]);
                }
                else {
                    System.err.println("FME Server initialization failed.");
                    System.err.println("FME Server shutting down.");
                }
                System.exit(1);
            }

            // call the main body
            MessageLogger log = fmeServer.getMessageLogger();
            // Everything from here to the join runs inside this try. The finally block therefore
            // shuts the server down both after the handler thread ends and after an exception, and
            // main blocks on the join until the handler's run returns.
            try {
                // Notify the User that the FME Server has successfully started.
                log.inform(kResServerStartup, new Object[0]);

                // start up the Request Handler
                final FMECleanupRequestHandler requestHandler = new FMECleanupRequestHandler(fmeServer);
                if (!requestHandler.init(fmeServer.getConfigProperties(), log)) {
                    log.error(kResRequestHandlerInitFailed, new Object[0]);
                    // shutdown is called explicitly here because System.exit never returns, so the
                    // finally block below would not run.
                    fmeServer.shutdown();
                    System.exit(1);
                }

                final Thread requestHandlerThread = new Thread(requestHandler);
                requestHandlerThread.setName("RequestHandler-Thread");
                requestHandlerThread.start();

                log.inform(kResRequestHandlerThreadStarted, new Object[0]);

                // The process state is reported as started only after the handler thread has been
                // started.
                log.inform(kResServerRunning, new Object[0]);

                // Report to the monitor the FME Server process state
                reportProcessState(FMEProcessState.STARTED, log);

                // wait for the request handler thread to terminate
                requestHandlerThread.join();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                log.fatal(kResUnhandledException, new Object[0]);
                log.logStackTrace(ex);
            }
            finally {
                // cleanup the FME Server
                fmeServer.shutdown();
            }
        }
        catch (Throwable t) {
            // Last resort for anything thrown outside the inner try, including errors as well as
            // exceptions.
            t.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Used by the Request Handler to process client requests.
     */
    FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel channel) {

        // Session and shutdown types are matched by exact name, and cleanup types by the CU_
        // prefix. Anything else gets the unknown-request response. Each exception type maps to an
        // ERROR response. Decoder failures are rebuilt from their tokens, and authorization
        // failures are logged as warnings and prefixed with "Authorization Error: ".
        try {
            FMEServerClientRequest clientRequest = getClientRequest(apiVersion, clientFullRequest, channel);
            if (clientRequest.matchRequestType("SERVER_SESSION_INIT")) {
                return handleRequestServerSessionInit(clientRequest);
            } else if (clientRequest.matchRequestType("SERVER_SESSION_GET_PROP")) {
                return handleRequestSessionSessionGetProperty(clientRequest);
            } else if (clientRequest.matchRequestTypePrefix("CU_")) {
                return handleRequestCleanup(clientRequest);
            } else if (clientRequest.matchRequestType("SHUTDOWN")) {
                return handleRequestShutdown(clientRequest);
            } else {
                return handleRequestUnknown(clientRequest);
            }
        } catch (FMEServerMessageDecoderException ex) {
            String errorMsg = resBundle_.getMessage(kResConfigParamInvalidType, ex.getTokens());
            msgLogger_.error(errorMsg);
            return new FMEServerResponse("ERROR" + '\0' + errorMsg);
        } catch (FMEServerMessageEncoderException ex) {
            String errorMsg = ex.getLocalizedMessage();
            msgLogger_.error(errorMsg);
            return new FMEServerResponse("ERROR" + '\0' + errorMsg);
        } catch (FMEServerAuthorizationException ex) {
            String errorMsg = ex.getLocalizedMessage();
            msgLogger_.warn(kResMessageDump, new Object[]{errorMsg});
            return new FMEServerResponse("ERROR" + '\0' + "Authorization Error: " + errorMsg);
        } catch (FMEServerException ex) {
            String errorMsg = ex.getLocalizedMessage();
            msgLogger_.error(errorMsg);
            return new FMEServerResponse("ERROR" + '\0' + FMEServerException.getMessageFromException(ex));
        }
    }

    private FMEServerResponse handleRequestCleanup(FMEServerClientRequest clientRequest)
        throws FMEServerException, FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException {
        // The success response is SUCCESS, then a NUL, then the dispatcher's encoded payload. Any
        // exception passes up to handleFMEServerClientRequest, which builds the ERROR response
        // instead.
        return new FMEServerResponse("SUCCESS" + '\0' + cuRequestsDisp_.executeRequest(clientRequest));
    }
}
