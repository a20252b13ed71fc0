/*
 * Runs a server process that answers named-connection requests plus a few session and control
 * requests. main builds the object, hands the command-line arguments to the base-class init,
 * starts an FMEConnectionRequestHandler on its own thread, and waits for that thread before
 * shutting down. The base-class hook initLoadConfigParams is overridden to build the
 * named-connection dispatcher, copy JSON database types into the database, and start the
 * health-node client thread. Incoming requests go through handleFMEServerClientRequest, which
 * picks a handler by request type and turns exceptions into ERROR responses. The NC_ and
 * runtime-refresh handlers both use the dispatcher built in initLoadConfigParams.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.namedconnection.JsonDatabaseTypeFileManager;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;

import java.nio.channels.SocketChannel;
import java.util.Locale;
import java.util.Properties;

/**
 * Entry point to start up a instance of a Connection process.
 * Responsible for connectionRequestHandler's setup, using configuration parameter
 * inputs from the command line and config file.
 */
public class FMEServerConnection extends FMEServerBase 
                                        implements IFMEServerInternalConstants,
                                                   IFMEServerMessageConstants, 
                                                   IFMEServerInternalMessageConstants,
                                                   IUtilityConstants
{
    /**
     * Stays null until initLoadConfigParams runs; the NC_ and SYS_RUNTIME_REFRESH handlers call it
     * without a null check.
     */
    private NamedConnectionRequestsDispatcher nameConnectionDisp_ = null;

    /**
     * Private, so main is the only place an instance is created.
     */
    private FMEServerConnection()
    {
    }

    /**
     * No LDAP log file is set up for this process.
     */
    @Override
    boolean setupLdapLogfile(Locale locale, String logFileName) {
        return false;
    }

    /**
     * override parent method to instantiate the named connection dispatcher
     */
    @Override
    protected boolean initLoadConfigParams() 
    {
        // The dispatcher is created first so that a failure in its init can stop start-up before
        // anything else is loaded.
        nameConnectionDisp_ = new NamedConnectionRequestsDispatcher(authorizationProvider_, resBundle_);
        if (!nameConnectionDisp_.init(dbPool_, msgLogger_, keyAccessor_)) {
            msgLogger_.fatal(kResNameConnectionDispatcherInitFailed);
            // Returning false reports the failure to the caller; the JSON type loading and the
            // health-node thread are not attempted.
            return false;
        }
        
        try {
            // Database types shipped as JSON files; without their folder the process runs on with
            // the types already stored.
            JsonDatabaseTypeFileManager typeFiles = new JsonDatabaseTypeFileManager(dbPool_, authorizationProvider_, msgLogger_, resBundle_);
            typeFiles.init();
            typeFiles.loadJsonDatabaseTypesToDatabase();
        } catch (FMEServerException e) {
            // Only a warning: a missing folder or a bad JSON file from init or loading does not
            // fail start-up, unlike the dispatcher and health-node steps.
            msgLogger_.warn(e.getLocalizedMessage());
        }
        try {
            startHealthNodeClientThread(Configuration.SessionType.Connections);
        } catch (FMEServerException e) {
            msgLogger_.error(e.getLocalizedMessage());
            // Failing to start the health-node client thread stops start-up, just as a dispatcher
            // failure does.
            return false;
        }
        msgLogger_.inform(kResNameConnectionDispatcherInitOK);
        return true;
    }

    @Override
    protected void initLogConfigParamsAdditional() {
        // NOP
    }

    @Override
    protected String getLogConfigPath(Properties configProperties)
    {
        // The connection-specific key wins. If only LOG_CONFIG_PATH is set, that value is used; if
        // neither is set, the result is null.
        String logConfigPath = configProperties_.getProperty("CONNECTION_LOG_CONFIG_PATH");
        if (logConfigPath == null)
        {
            logConfigPath = configProperties_.getProperty("LOG_CONFIG_PATH"); // use default
        }
        return logConfigPath;
    }

    @Override
    protected String getLogFileName(Properties configProperties)
    {
        // Has no fallback key, so this is null when CONNECTION_LOG_FILE_NAME is absent.
        return configProperties_.getProperty("CONNECTION_LOG_FILE_NAME");
    }


    /**
     * additional clean up, to be overriden
     */
    @Override
    protected void additionalShutdown() {
        // The message is logged only when the logger is valid; otherwise nothing is written.
        if (msgLogger_.isValid()) {
            msgLogger_.inform(kResServerShutdown);
        }
    }


    /**
     * Starts the connection process and runs the request handler until it finishes.
     */
    public static void main(String[] args) {
        try{
            // Only the first argument is required (the config file path), and it is handed on to
            // init with the rest of args.
            if (args.length < 1) 
            {
                System.err.println("Not enough command line arguments");
                System.err.println("Usage is: FME Server <configFilePath>");
                System.exit(1);
            }
            FMEServerConnection fmeServer = null;
            try
            {
                fmeServer = new FMEServerConnection();
            }
            catch(Exception ex)
            {
                System.err.println("Exception thrown in FME Server constructor.");
                System.err.println("FME Server shutting down.");
                ex.printStackTrace();
                System.exit(1);
            }

            // If init fails, the failure is reported through the message logger when it is usable,
            // and to stderr otherwise. The process then exits with status 1.
            if (!fmeServer.init(args))
            {
                MessageLogger log = fmeServer.getMessageLogger();

                if (fmeServer.getMessageLogger().isValid())
                {
                    log.error(kResServerInitFailed);
                    log.error(kResServerShutdown);
                }
                else
                {
                    System.err.println("FME Server initialization failed.");
                    System.err.println("FME Server shutting down.");
                }

                System.exit(1);
            }

            MessageLogger log = fmeServer.getMessageLogger();

            try 
            {
                log.inform(kResServerStartup);

                // setup handler to deal with incoming client requests
                FMEConnectionRequestHandler requestHandler = new FMEConnectionRequestHandler(fmeServer);
                // If the handler cannot be set up, shutdown is called here directly. System.exit
                // does not return, so the finally block below never runs on this path.
                if (!requestHandler.init(fmeServer.getConfigProperties(), log)) 
                {
                    log.error(kResRequestHandlerInitFailed);
                    fmeServer.shutdown();
                    System.exit(1);
                }
                Thread requestHandlerThread = new Thread(requestHandler);
                requestHandlerThread.setName("requesthandler");
                requestHandlerThread.start();

                log.inform(kResRequestHandlerThreadStarted);
                log.inform(kResServerRunning);

                reportProcessState(FMEProcessState.STARTED, log);

                // Blocks main until the request handler's run method returns. Only then does the
                // finally block shut the server down.
                requestHandlerThread.join();
            } 
            catch (Exception ex) 
            {
                ex.printStackTrace();
                log.fatal(kResUnhandledException);
                log.logStackTrace(ex);
            }
            finally 
            {
                // Runs both after a normal join and after a logged exception, so shutdown happens
                // exactly once on these paths.
                fmeServer.shutdown();
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            System.exit(1);
        }
    }

    FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel channel)
    {
        try {
            FMEServerClientRequest clientRequest = this.getClientRequest(apiVersion, clientFullRequest, channel);
            // Exact type names are checked first; any type starting with NC_ goes to the
            // dispatcher, and anything unmatched falls to the unknown-request handler.
            if (clientRequest.matchRequestType("SERVER_SESSION_INIT")) {
                return handleRequestServerSessionInit(clientRequest);
            } else if (clientRequest.matchRequestType("SERVER_SESSION_GET_PROP")) {
                return handleRequestSessionSessionGetProperty(clientRequest);
            }
            else if (clientRequest.matchRequestTypePrefix("NC_")) {
                return handleRequestNamedConnection(clientRequest);
            }
            else if (clientRequest.matchRequestType("SYS_RUNTIME_REFRESH")) {
                return handleRequestSysRefresh(clientRequest);
            }
            else if (clientRequest.matchRequestType("SHUTDOWN")) {
                return handleRequestShutdown(clientRequest);
            }
            else {
                return handleRequestUnknown(clientRequest);
            }
        } catch(FMEServerMessageDecoderException ex) {
            String errorMsg = resBundle_.getMessage(kResConfigParamInvalidType, ex.getTokens());
            msgLogger_.error(errorMsg);
            // Every error reply starts with ERROR and a NUL separator before the message, which
            // matches the SUCCESS and NUL prefix used by the handlers.
            return new FMEServerResponse("ERROR\0" + errorMsg);
        } catch(FMEServerException ex) {
            String errorMsg = ex.getLocalizedMessage();
            msgLogger_.error(errorMsg);
            return new FMEServerResponse("ERROR\0" + errorMsg);
        } catch(FMEServerAuthorizationException ex) {
            String errorMsg = ex.getLocalizedMessage();
            msgLogger_.warn(kResMessageDump, errorMsg);
            // Authorization failures are logged as warnings rather than errors, and the reply
            // message is prefixed with Authorization Error.
            return new FMEServerResponse("ERROR\0" + "Authorization Error: " + errorMsg);
        } 
    }

    /**
     * Any exception thrown by the dispatcher passes up to handleFMEServerClientRequest, which
     * turns it into an ERROR reply. So this method only ever builds SUCCESS replies.
     */
    private FMEServerResponse handleRequestNamedConnection(FMEServerClientRequest clientRequest)
            throws FMEServerException, FMEServerMessageDecoderException, FMEServerMessageEncoderException,
            FMEServerAuthorizationException {
        // we assume clientRequest is of type NC_*
        // everything should be in the same response/return (SUCCESS/token) or exception thrown (ERROR/token)

        return new FMEServerResponse("SUCCESS\0" +
                nameConnectionDisp_.executeRequest(clientRequest));
    }


    private FMEServerResponse handleRequestSysRefresh(FMEServerClientRequest clientRequest)
        throws FMEServerMessageDecoderException, FMEServerMessageEncoderException,
        FMEServerAuthorizationException, FMEServerException
    {
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        // only super users or permitted requests may refresh the runtime
        if ( ! (authorizationProvider_.isSuperUser(decoder.getIdentity()) 
                || authorizationProvider_.isPermitted(decoder.getRequestCredential())) ) 
        {
            // Reached only when the caller is neither a super user nor permitted by the request
            // credential, so the runtime is not refreshed.
            throwAuthorizationException(decoder.getRequestCredential());
        }
        
        // The dispatcher's boolean result is encoded with the encoder built for this same request
        // and sent after the SUCCESS and NUL prefix.
        return new FMEServerResponse("SUCCESS\0" +
                    encoder.encodeBoolean(nameConnectionDisp_.refreshRuntime()));
    }
}
