/*
 * Runs the configuration server process. main builds the single instance, initializes it, then
 * runs a request handler thread whose requests come back to handleFMEServerClientRequest.
 * initLoadConfigParams creates the migration, encryption, named-connection and other managers in
 * dependency order, stores five request dispatchers in fields and starts background node and
 * health threads. The request routing reads those fields, so it relies on that setup having
 * succeeded. Successful dispatches return "SUCCESS" plus a NUL and the dispatcher's payload, and
 * caught exceptions become error responses.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.configuration.ConfigurationRequestsDispatcher;
import COM.elrolix.fmeserver.configuration.migration.MigrationJobHandler;
import COM.elrolix.fmeserver.configuration.migration.MigrationJobQueue;
import COM.elrolix.fmeserver.configuration.migration.MigrationManager;
import COM.elrolix.fmeserver.configuration.migration.MigrationRequestsDispatcher;
import COM.elrolix.fmeserver.configuration.usagedata.DataCollectionRequestsDispatcher;
import COM.elrolix.fmeserver.encryption.EncryptionManager;
import COM.elrolix.fmeserver.encryption.EncryptionRequestsDispatcher;
import COM.elrolix.fmeserver.namedconnection.NamedConnectionManager;
import COM.elrolix.fmeserver.passwordRule.PasswordRuleRequestsDispatcher;
import COM.elrolix.fmeserver.project.IProjectManager;
import COM.elrolix.fmeserver.project.ProjectManager;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.utility.MessageLogger;

import java.nio.channels.SocketChannel;
import java.util.Locale;
import java.util.Properties;

/**
 * FMEServerConfiguration manages configuration of FME Server
 */
public final class FMEServerConfiguration extends FMEServerBase
        implements IFMEServerInternalMessageConstants
{
    /**
     * Each dispatcher stays null until initLoadConfigParams reaches its assignment, so requests
     * routed to it before a successful init find no dispatcher.
     */
    private MigrationRequestsDispatcher migRequestsDispatcher_;
    private ConfigurationRequestsDispatcher confRequestsDispatcher_;
    private EncryptionRequestsDispatcher encryptionRequestsDispatcher_;
    private PasswordRuleRequestsDispatcher passwordRuleRequestsDispatcher_;
    private DataCollectionRequestsDispatcher dataCollectionRequestsDispatcher_;

    /**
     * Private, so only main creates an instance.
     */
    private FMEServerConfiguration(){}

    /**
     * Returns false without doing any setup.
     */
    @Override
    boolean setupLdapLogfile(Locale locale, String resourcePath) {
        return false;
    }

    // overrides method in parent
    @Override
    protected boolean initLoadConfigParams(){

        // The project and security managers are built only to be handed to MigrationJobHandler.
        IProjectManager projectManager = new ProjectManager(dbPool_, authorizationProvider_, msgLogger_,
                resBundle_, keyAccessor_);

        ISecurityManager securityManager = new SecurityManager(dbPool_, msgLogger_, resBundle_);

        MigrationJobHandler migrationJobHandler = new MigrationJobHandler(msgLogger_, resBundle_, keyAccessor_, projectManager, securityManager);

        // Each failing init logs and returns false at once, so later components and the background
        // threads are never created.
        if (!migrationJobHandler.init(configProperties_, resourcePath_, dbPool_, versionInfo_))
        {
            msgLogger_.fatal(kResMigHandlerInitFailed);
            return false;
        }
        msgLogger_.inform(kResMigHandlerInitOK);

        // migrationManager must exist before encryptionManager and migRequestsDispatcher, which
        // both receive it.
        MigrationManager migrationManager = new MigrationManager(dbPool_, msgLogger_, resBundle_, authorizationProvider_, keyAccessor_);
        if (!migrationManager.init(configProperties_, resourcePath_)){
            msgLogger_.fatal(kResMigManagerInitFailed);
            return false;
        }
        msgLogger_.inform(kResMigManagerInitOK);

        // The configuration dispatcher is stored in its field before init runs, so it stays set
        // even when its init fails.
        confRequestsDispatcher_ = new ConfigurationRequestsDispatcher(authorizationProvider_, resBundle_, msgLogger_);
        if (!confRequestsDispatcher_.init(dbPool_, configProperties_, resourcePath_, keyAccessor_, versionInfo_))
        {
            // there was an error initializing the requests dispatcher
            msgLogger_.fatal(kResConfDispatcherInitFailed);
            return false;
        }
        msgLogger_.inform(kResConfDispatcherInitOK);

        NamedConnectionManager namedConnectionMgr = new NamedConnectionManager(dbPool_, authorizationProvider_, msgLogger_, resBundle_);
        // A failure here is logged at error rather than fatal level, but still aborts
        // initialization.
        if (!namedConnectionMgr.init(keyAccessor_)) {
            msgLogger_.error(kResNamedConnectionMgrInitFailed);
            return false;
        }

        // Needs migrationManager and namedConnectionMgr, so it is built after both have
        // initialized.
        EncryptionManager encryptionManager = new EncryptionManager(dbPool_, authorizationProvider_, msgLogger_, resBundle_, migrationManager, namedConnectionMgr);
        if ( !encryptionManager.init(configProperties_, resourcePath_) ){
            msgLogger_.fatal(kResEncMgrInitFailed);
            return false;
        }
        msgLogger_.inform(kResEncMgrInitOK);

        // The queue wraps the job handler initialized above and is only passed on to
        // migRequestsDispatcher.
        MigrationJobQueue migrationJobQueue = new MigrationJobQueue(migrationJobHandler, msgLogger_, resBundle_);

        encryptionRequestsDispatcher_ = new EncryptionRequestsDispatcher(authorizationProvider_, resBundle_, encryptionManager);

        migRequestsDispatcher_ = new MigrationRequestsDispatcher(authorizationProvider_, resBundle_, msgLogger_, migrationManager, migrationJobQueue, encryptionManager);

        // This dispatcher has no init step, and its OK message is logged right after construction.
        passwordRuleRequestsDispatcher_ = new PasswordRuleRequestsDispatcher(authorizationProvider_, resBundle_, msgLogger_, dbPool_);
        msgLogger_.inform(kResPasswordRuleDispatcherInitOK);


        // Like the configuration dispatcher, this one is assigned before its init call.
        dataCollectionRequestsDispatcher_ = new DataCollectionRequestsDispatcher(authorizationProvider_, resBundle_, msgLogger_);

        if (!dataCollectionRequestsDispatcher_.init(dbPool_, configProperties_, resourcePath_, keyAccessor_, versionInfo_))
        {
            msgLogger_.fatal(kResDataCollectionDispatcherInitFailed);
            return false;
        }
        msgLogger_.inform(kResDataCollectionDispatcherInitOK);


        // The threads start only after every component above succeeded; an FMEServerException from
        // either start is logged and fails init.
        try
        {
            startConfigurationNodeClientThread();
            startHealthNodeClientThread(Configuration.SessionType.Configuration);
        } catch (FMEServerException e)
        {
            msgLogger_.error(e.getLocalizedMessage());
            return false;
        }


        return true;
    }

    private void startConfigurationNodeClientThread() throws FMEServerException
    {
        // The node name comes from the global Configuration, not from configProperties_.
        String nodeName = Configuration.configuration().getString(Configuration.PropertyKey.NODE_NAME);

        ConfigurationNodeClient configurationNodeClient = new ConfigurationNodeClient(dbPool_, msgLogger_, resBundle_, nodeName, configProperties_);

        // No reference to the thread is kept, so nothing later joins or stops it from here.
        Thread fmeConfigurationNodeClientThread = new Thread(configurationNodeClient);
        fmeConfigurationNodeClientThread.setName("fmeconfigurationnodeclient");
        fmeConfigurationNodeClientThread.start();
    }

    protected void initLogConfigParamsAdditional()
    {
        // no additional properties to load
    }

    /**
     * Delegates to the static logConfigPath, passing the configProperties_ field.
     */
    protected String getLogConfigPath(Properties configProperties)
    {
        return logConfigPath(configProperties_);
    }

    /**
     * Finds the log config file path
     * @param configProperties properties
     * @return log config path
     */
    public static String logConfigPath(Properties configProperties)
    {
        // The configuration-specific key wins. With both keys set, its value is returned; with
        // only LOG_CONFIG_PATH set, that value is returned; with neither set, the result is null.
        final String configPath = configProperties.getProperty("CONFIGURATION_LOG_CONFIG_PATH");
        if (configPath == null)
        {
            return configProperties.getProperty("LOG_CONFIG_PATH");
        }
        return configPath;
    }

    protected String getLogFileName(Properties configProperties)
    {
        // Unlike logConfigPath there is no fallback key, so this is null when the property is
        // absent.
        return configProperties.getProperty("CONFIGURATION_LOG_FILE_NAME");
    }


    /**
     * Uses migRequestsDispatcher_, which is set only by a completed initLoadConfigParams. The
     * shutdown hook also runs after a failed start, when it is still null.
     */
    protected void additionalShutdown()
    {
        if (msgLogger_.isValid())
            msgLogger_.inform(kResServerShutdown);

        if (migRequestsDispatcher_ != null)
            migRequestsDispatcher_.onShutdown();
    }

    /**
     * Checks run top to bottom and the first match wins, with exact types checked before prefixes.
     * For example, "CONFIG_MIG_X" goes to the migration dispatcher, and anything unmatched goes to
     * handleRequestUnknown. The catch clauses are tried in order, so the last one only sees
     * FMEServerExceptions the earlier ones did not catch.
     */
    FMEServerResponse handleFMEServerClientRequest(String clientFullRequest, int apiVersion, SocketChannel channel) {
        try {
            FMEServerClientRequest clientRequest = getClientRequest(apiVersion, clientFullRequest, channel);

            if (clientRequest.matchRequestType("SERVER_SESSION_INIT")) {
                return handleRequestServerSessionInit(clientRequest);
            } else if (clientRequest.matchRequestType("SERVER_SESSION_GET_PROP")) {
                return handleRequestSessionSessionGetProperty(clientRequest);
            } else if (clientRequest.matchRequestTypePrefix("CONFIG_MIG_")) {
                return handleRequestConfigMig(clientRequest);
            } else if (clientRequest.matchRequestTypePrefix("CONFIG_MNG_")) {
                return handleRequestConfig(clientRequest);
            }else if (clientRequest.matchRequestTypePrefix("ENCRYPT_")) {
                return handleRequestEncryption(clientRequest);
            }else if (clientRequest.matchRequestTypePrefix("PASSWORD_")) {
                return handleRequestPasswordRule(clientRequest);
            }else if (clientRequest.matchRequestTypePrefix("DATA_COLLECTION_")) {
                return handleRequestDataCollection(clientRequest);
            } else if (clientRequest.matchRequestType("SYS_RUNTIME_REFRESH")) {
                return handleRequestSysRefresh(clientRequest);
            } else if (clientRequest.matchRequestType("SHUTDOWN")) {
                return handleRequestShutdown(clientRequest);
            } else {
                return handleRequestUnknown(clientRequest);
            }
        } catch (FMEServerMessageDecoderException ex) {
            // Decoder errors are reported with the invalid-type resource message, filled from the
            // exception's tokens, and returned after "ERROR" and a NUL.
            String errorMsg = resBundle_.getMessage(kResConfigParamInvalidType, ex.getTokens());
            msgLogger_.error(errorMsg);
            return new FMEServerResponse("ERROR\0" + errorMsg);
        } catch (FMEServerMessageEncoderException ex) {
            String errorMsg = ex.getLocalizedMessage();
            msgLogger_.error(errorMsg);
            return new FMEServerResponse("ERROR\0" + errorMsg);
        } catch (FMEServerAuthorizationException ex) {
            // Authorization failures are logged only as warnings, and the client text gets an
            // "Authorization Error: " prefix.
            String errorMsg = ex.getLocalizedMessage();
            msgLogger_.warn(kResMessageDump, new Object[]{errorMsg});
            return new FMEServerResponse("ERROR\0" + "Authorization Error: " + errorMsg);
        } catch (FMEServerException ex) {
            // Here the response is built by createFromException instead of a hand-made ERROR
            // string.
            msgLogger_.error(ex.getLocalizedMessage());
            return FMEServerResponse.createFromException(ex);
        }
    }

    /**
     * The dispatcher's return value is appended after the NUL separator; the same pattern holds
     * for the other dispatcher handlers below.
     */
    private FMEServerResponse handleRequestConfigMig(FMEServerClientRequest clientRequest)
            throws FMEServerException,
            FMEServerMessageDecoderException,
            FMEServerMessageEncoderException,
            FMEServerAuthorizationException {
        return new FMEServerResponse("SUCCESS\0" +
                migRequestsDispatcher_.executeRequest(clientRequest));
    }

    private FMEServerResponse handleRequestConfig(FMEServerClientRequest clientRequest)
            throws FMEServerException,
            FMEServerMessageDecoderException,
            FMEServerMessageEncoderException,
            FMEServerAuthorizationException {
        return new FMEServerResponse("SUCCESS\0" +
                confRequestsDispatcher_.executeRequest(clientRequest));
    }

    private FMEServerResponse handleRequestEncryption(FMEServerClientRequest clientRequest)
            throws FMEServerException,
            FMEServerMessageDecoderException,
            FMEServerMessageEncoderException,
            FMEServerAuthorizationException {
        return new FMEServerResponse("SUCCESS\0" +
                encryptionRequestsDispatcher_.executeRequest(clientRequest));
    }

    private FMEServerResponse handleRequestPasswordRule(FMEServerClientRequest clientRequest)
            throws FMEServerException,
            FMEServerMessageDecoderException,
            FMEServerMessageEncoderException,
            FMEServerAuthorizationException {
        return new FMEServerResponse("SUCCESS\0" +
                passwordRuleRequestsDispatcher_.executeRequest(clientRequest));
    }



    /**
     * Unlike the other handlers, it declares no FMEServerMessageEncoderException.
     */
    private FMEServerResponse handleRequestDataCollection(FMEServerClientRequest clientRequest)
            throws FMEServerException,
            FMEServerAuthorizationException,
            FMEServerMessageDecoderException
    {
        return new FMEServerResponse("SUCCESS\0" +
                dataCollectionRequestsDispatcher_.executeRequest(clientRequest));
    }

    /**
     * Handles system runtime refresh requests.
     * @param clientRequest client request object
     * @return client response object
     * @throws FMEServerMessageDecoderException if there is any error in decoding
     * @throws FMEServerMessageEncoderException if there is any error in encoding
     * @throws FMEServerAuthorizationException if the user is not a super user and has no permission
     */
    private FMEServerResponse handleRequestSysRefresh(FMEServerClientRequest clientRequest)
            throws FMEServerMessageDecoderException, FMEServerMessageEncoderException,
            FMEServerAuthorizationException
    {
        FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        // The request passes if the identity is a super user or the request credential is
        // permitted; only when both checks fail is throwAuthorizationException called. The reply
        // just encodes true; no refresh work is done in this method.
        if (!authorizationProvider_.isSuperUser(decoder.getIdentity())
                && !authorizationProvider_.isPermitted(decoder.getRequestCredential())){
            throwAuthorizationException(decoder.getRequestCredential());
        }
        return new FMEServerResponse("SUCCESS\0" + encoder.encodeBoolean(true));
    }

    /**
     * Main entry point for FME Server
     * @param args command line arguments; the first is the config file path
     * @noinspection CallToPrintStackTrace
     */
    public static void main(String[] args){
        // The outer Throwable catch makes anything that escapes print its trace and exit with
        // status 1.
        try {
            // check the number of arguments, must be greater or equal to 1
            if (args.length < 1) {
                System.err.println("Not enough command line arguments");
                System.err.println("Usage is: FME Server <configFilePath>");
                System.exit(1);
            }

            FMEServerConfiguration fmeServer = null;
            // get the fme server here
            try {
                // A constructor failure prints to stderr and exits with status 1.
                fmeServer = new FMEServerConfiguration();
            } catch (Exception ex) {
                System.err.println("Exception thrown in FME Server constructor.");
                System.err.println("FME Server shutting down.");
                ex.printStackTrace();
                System.exit(1);
            }

            // init FME Server
            if (!fmeServer.init(args)) {
                // The logger may not be usable when init fails, so isValid picks between the log
                // and stderr.
                MessageLogger log = fmeServer.getMessageLogger();
                if (log.isValid()) {
                    log.error(kResServerInitFailed);
                    log.error(kResServerShutdown);
                } else {
                    System.err.println("FME Server initialization failed.");
                    System.err.println("FME Server shutting down.");
                }
                // initialization failed, so exit
                System.exit(1);
            }

            // Reached only after init succeeded, so the logger is used without a validity check.
            MessageLogger log = fmeServer.getMessageLogger();
            try {
                // start our fme server request handler thread.
                log.inform(kResServerStartup);

                // create request handler thread, and pass our fme server as
                // request handler to it

                RequestHandlerBase requestHandler = new FMEServerConfigurationRequestHandler(fmeServer);

                // initialize the request handler
                if (!requestHandler.init(fmeServer.getConfigProperties(), log)) {

                    // there was an error initializing the request handler
                    log.error(kResRequestHandlerInitFailed);
                    // Shut down explicitly here, since System.exit does not return and the finally
                    // below will not run.
                    fmeServer.shutdown();
                    System.exit(1);
                }

                Thread requestHandlerThread = new Thread(requestHandler);
                requestHandlerThread.setName("requesthandler");

                // start our request handler in a separate thread
                requestHandlerThread.start();
                log.inform(kResRequestHandlerThreadStarted);

                log.inform(kResServerRunning);
                // STARTED is reported only after the request handler thread has been started.
                reportProcessState(FMEProcessState.STARTED, log);

                // wait on the request handler thread
                requestHandlerThread.join(); // shouldn't really return
                // Reached only if the request handler thread ends; the finally block then shuts
                // the server down.
                log.warn(kResRequestHandlerTerminated);
            } catch (Exception ex) {
                ex.printStackTrace();
                log.fatal(kResUnhandledException);
                log.logStackTrace(ex);
            } finally {
                // Runs after a normal return from join or a caught Exception.
                fmeServer.shutdown();
            }
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

}
