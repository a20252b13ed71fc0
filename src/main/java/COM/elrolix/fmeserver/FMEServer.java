/*
 * Runs the server process: main builds one instance, runs the inherited init, starts a
 * request-handler thread and a post-install thread, and then waits for the request handler to end
 * before shutting the server down. During initialization, initLoadConfigParams registers the local
 * queue node and builds the request dispatchers in a fixed order, because later dispatchers take
 * managers produced by earlier ones; it then wires cross-references into the engine manager node
 * client. Each client request is decoded and routed by its exact type or type prefix to one
 * dispatcher, and the result comes back as a NUL-separated SUCCESS or ERROR response. A background
 * startup task waits for the post-install scripts; on the leader core's initial start it then
 * polls the core, notifier, relayer and queue until they answer, sends a startup system event, and
 * runs the PAYG startup request and dynamic configuration.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.activeperiods.ActivePeriodRequestsDispatcher;
import COM.elrolix.fmeserver.activeperiods.IActivePeriodStateManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.QueueMode;
import COM.elrolix.fmeserver.api.management.distributed.FMEProcessState;
import COM.elrolix.fmeserver.api.management.transformation.FMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeInfo;
import COM.elrolix.fmeserver.api.management.transformation.IFMEQueueNodeStatus;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.apps.IServerAppsManager;
import COM.elrolix.fmeserver.apps.ServerAppsRequestsDispatcher;
import COM.elrolix.fmeserver.automation.AutomationRequestsDispatcher;
import COM.elrolix.fmeserver.automation.logcleanup.AutomationDebugLogCleanupManager;
import COM.elrolix.fmeserver.automation.logcleanup.AutomationDebugLogCleanupService;
import COM.elrolix.fmeserver.events.SystemEventManager;
import COM.elrolix.fmeserver.internal.api.events.FMESystemEventClient;
import COM.elrolix.fmeserver.jobs.queue.IJobQueueNodeManager;
import COM.elrolix.fmeserver.jobs.queue.JobQueueNodeManager;
import COM.elrolix.fmeserver.licensing.LicensingRequestsDispatcher;
import COM.elrolix.fmeserver.licensing.PAYGLicensingManager;
import COM.elrolix.fmeserver.packages.PackageRequestsDispatcher;
import COM.elrolix.fmeserver.plugin.AutomationsLogger;
import COM.elrolix.fmeserver.project.ProjectRequestsDispatcher;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.crc.FMESecurityFactory;
import COM.elrolix.fmeserver.security.crc.IFMESecurity;
import COM.elrolix.fmeserver.streams.IStreamManager;
import COM.elrolix.fmeserver.streams.StreamJobService;
import COM.elrolix.fmeserver.streams.StreamManager;
import COM.elrolix.fmeserver.streams.StreamRequestsDispatcher;
import COM.elrolix.utility.DaemonThreadFactory;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/***************************************************************************
 FMEServer receives client requests over socket connections and dispatches
 them to the server's subsystems (transformations, repository, security,
 licensing and others).
 */
public final class FMEServer extends FMEServerBase implements IFMEServerInternalMessageConstants {
    /**
     * Each dispatcher field stays null until initLoadConfigParams assigns it. Routing in
     * handleFMEServerClientRequest calls these fields directly, so requests are only routed
     * correctly once initialization has returned true.
     */
    private RepositoryRequestsDispatcher repositoryRequestsDisp_;
    private TransformationRequestsDispatcher transformationManagerDisp_;
    private SecurityRequestsDispatcher securityRequestsDisp_;
    private LicensingRequestsDispatcher licRequestsDispatcher_;
    private ProjectRequestsDispatcher projectRequestsDispatcher_;
    private VersionControlRequestsDispatcher versionControlRequestsDispatcher_;
    private JobRouterRequestsDispatcher jobRouterRequestsDispatcher_;
    private LogManager logManager_;
    private PasswordResetRequestsDispatcher passwordResetRequestsDispatcher_;
    private AutomationRequestsDispatcher automationRequestsDispatcher_;
    private ServerAppsRequestsDispatcher appsRequestDispatcher_;
    private StreamRequestsDispatcher streamRequestsDispatcher_;
    private ActivePeriodRequestsDispatcher activePeriodRequestsDispatcher_;
    private PackageRequestsDispatcher packageRequestsDispatcher_;
    /**
     * Created once, when the instance is built. The same security object is handed to the PAYG
     * licensing manager, the transformation dispatcher and the licensing dispatcher, so all three
     * share it.
     */
    private final IFMESecurity security_ = FMESecurityFactory.create();
    /**
     * Set early in initLoadConfigParams and shared with the automation and transformation
     * dispatchers; additionalShutdown shuts it down when it was created.
     */
    private AutomationsLogger automationsLogger_;
    /**
     * Used in three places: initialization, where it is passed to the transformation and licensing
     * dispatchers; the startup task, which sends the startup request; and additionalShutdown,
     * which sends the shutdown request.
     */
    private PAYGLicensingManager paygLicensingManager_;
    /**
     * Built from the repository manager during initialization, but only used by the startup task,
     * and only when the ENABLE_DYNAMIC_CONFIG option is true.
     */
    private DynamicConfigurationManager dynamicConfigurationManager_;

    /**
     * The constructor is private, so main is the only place an instance is created. The two flags
     * are simply passed through to FMEServerBase.
     */
    private FMEServer() {
        super(true, true);
    }

    /**
     * Uses the shared setupLogFile helper, with the file name read from the
     * DIRECTORYSERVER_LOG_FILE_NAME property, and returns whatever that helper reports.
     */
    @Override
    boolean setupLdapLogfile(Locale currentLocale, String resPath) {
        return setupLogFile(currentLocale, resPath, configProperties_.getProperty("DIRECTORYSERVER_LOG_FILE_NAME"));
    }

    /**
     * Returns true only if every step below succeeds. Most failures log a fatal message and return
     * false at once, so dispatchers later in the sequence are left null. Two cases differ: queue
     * registration problems inside addQueue are only warnings, and a failure to start the health
     * thread is logged as an error.
     */
    @Override
    protected boolean initLoadConfigParams() {
        // Registers or updates the local queue node before any manager is built.
        // FMEServerException is handled inside addQueue, but a missing or non-numeric QUEUE_PORT
        // makes Integer.parseInt throw NumberFormatException, which leaves this method.
        addQueue();

        automationsLogger_ = new AutomationsLogger(dbPool_, msgLogger_, resBundle_, configProperties_,
                configProperties_.getProperty("AUTOMATIONS_SERVER_LOG_FILE_NAME"));

        final SystemEventManager systemEventManager = new SystemEventManager(dbPool_, msgLogger_, resBundle_);
        // The scheduler is shared later with the security, transformation and stream dispatchers.
        // It therefore has to initialize successfully before any of them is built.
        final FMEStandbyScheduler scheduler = new FMEStandbyScheduler();
        try {
            if (!scheduler.init(configProperties_, msgLogger_, dbPool_.getDbParams())) {
                msgLogger_.fatal(kResSchedulerInitFailed);
                return false;
            }
        } catch (final FMEServerException e) {
            msgLogger_.fatal(e.getLocalizedMessage());
            msgLogger_.fatal(kResSchedulerInitFailed);
            return false;
        }

        // Load in the repository now.
        // Initialization failure is a fatal error.
        final RepositoryManager repositoryManager_ = new RepositoryManager(dbPool_, msgLogger_, resBundle_,
                authorizationProvider_, keyAccessor_);
        if (!repositoryManager_.init(configProperties_, resourcePath_)) {
            msgLogger_.fatal(kResRepMgrInitFailed);
            return false;
        }

        dynamicConfigurationManager_ = new DynamicConfigurationManager(repositoryManager_, msgLogger_, resBundle_);


        // The PAYG licensing manager must be instantiated before the Transformation
        // Manager, which receives it during initialization
        paygLicensingManager_ = new PAYGLicensingManager(dbPool_, msgLogger_, resBundle_, security_,
                keyAccessor_, locale_, systemEventManager);
        if (!paygLicensingManager_.init(versionInfo_.getBuildString())) {
            msgLogger_.fatal(kResPAYGLicenseMgrInitFailed);
            return false;
        }
        msgLogger_.inform(kResPAYGLicenseMgrInitOK);

        // The Automation Requests Dispatcher must be instantiated before the Security Requests
        // Dispatcher to be successfully initialized by the Security Manager
        automationRequestsDispatcher_ = new AutomationRequestsDispatcher(authorizationProvider_, msgLogger_,
                resBundle_, dbPool_, keyAccessor_, automationsLogger_);
        msgLogger_.inform(kResAutomationDispatcherInitOK);

        // The job router manager and stream manager are created before the security dispatcher
        // because its init takes the stream manager. The repository dispatcher receives the same
        // job router manager later.
        final JobRouterManager jobRouterManager = new JobRouterManager(dbPool_, msgLogger_, resBundle_);
        final IStreamManager streamManager = new StreamManager(dbPool_, msgLogger_, resBundle_,
                jobRouterManager, configProperties_, authorizationProvider_, keyAccessor_);

        securityRequestsDisp_ = new SecurityRequestsDispatcher(authorizationProvider_, msgLogger_, ldapLogger_,
                resBundle_, authenticationProvider_);
        // Security init needs the automation manager, which is why the automation dispatcher has
        // to be constructed first.
        if (!securityRequestsDisp_.init(dbPool_, automationRequestsDispatcher_.getManager(), scheduler, streamManager,
                keyAccessor_)) {
            msgLogger_.fatal(kResSecurityDispatcherInitFailed);
            return false;
        }
        msgLogger_.inform(kResSecurityDispatcherInitOK);


        transformationManagerDisp_ = new TransformationRequestsDispatcher(authorizationProvider_, msgLogger_, resBundle_, security_,
                keyAccessor_, scheduler);
        // Transformation init depends on three earlier objects: the automation assembler, the
        // security manager from the security dispatcher, and the PAYG manager. Moving it above any
        // of them would pass an object that does not exist yet.
        if (!transformationManagerDisp_.init(dbPool_, configProperties_, resourcePath_, automationsLogger_,
                automationRequestsDispatcher_.getAssembler(), securityRequestsDisp_.getSecurityManager(),
                paygLicensingManager_)) {
            msgLogger_.fatal(kResTxDispatcherInitFailed);
            return false;
        }
        msgLogger_.inform(kResTxDispatcherInitOK);
        final ITransformationManager transformations = transformationManagerDisp_.transformations();
        // The automation dispatcher was built before the transformation manager existed, so the
        // transformation manager is handed to it afterwards through a setter.
        automationRequestsDispatcher_.setTransformationManager(transformations);
        // The job router comes from the transformation manager, so the job router and stream
        // dispatchers can only be built after this point.
        final FMEServerJobRouter jobRouter = transformations.getJobRouter();

        // The transformation manager has to be provided to the Active Period Requests Dispatcher
        activePeriodRequestsDispatcher_ = new ActivePeriodRequestsDispatcher(authorizationProvider_, resBundle_, msgLogger_);
        if (!activePeriodRequestsDispatcher_.init(dbPool_, transformations)) {
            msgLogger_.fatal(kResActivePeriodDispatcherInitFailed);
            return false;
        }
        msgLogger_.inform(kResActivePeriodDispatcherInitOK);

        packageRequestsDispatcher_ = new PackageRequestsDispatcher(authorizationProvider_, resBundle_,
                msgLogger_, keyAccessor_);
        if (!packageRequestsDispatcher_.init(dbPool_, configProperties_, resourcePath_)) {
            msgLogger_.fatal(kResPackageDispatcherInitFailed);
            return false;
        }
        msgLogger_.inform(kResPackageDispatcherInitOK);

        // The repository dispatcher gets its logger through init rather than through the
        // constructor, unlike most of the other dispatchers.
        repositoryRequestsDisp_ = new RepositoryRequestsDispatcher(authorizationProvider_, resBundle_);
        if (!repositoryRequestsDisp_.init(dbPool_, configProperties_, msgLogger_, resourcePath_,
                jobRouterManager, keyAccessor_)) {
            msgLogger_.fatal(kResRepositoryDispatcherInitFailed);
            return false;
        }
        msgLogger_.inform(kResRepositoryDispatcherInitOK);

        licRequestsDispatcher_ = new LicensingRequestsDispatcher(authorizationProvider_, resBundle_, msgLogger_,
                security_, versionInfo_.getBuildString());
        if (!licRequestsDispatcher_.init(dbPool_, transformationManagerDisp_.transformations(), configProperties_,
                resourcePath_, keyAccessor_, paygLicensingManager_, systemEventManager)) {
            msgLogger_.fatal(kResLicensingDispatcherInitFailed);
            return false;
        }
        msgLogger_.inform(kResLicensingDispatcherInitOK);

        // The apps dispatcher must come before the project dispatcher, because the project
        // dispatcher's init takes the server apps manager that apps init produces.
        appsRequestDispatcher_ = new ServerAppsRequestsDispatcher(authorizationProvider_, resBundle_, msgLogger_);
        final ISecurityManager securityManager = securityRequestsDisp_.getSecurityManager();
        if (!appsRequestDispatcher_.init(dbPool_, configProperties_, securityManager, keyAccessor_)) {
            msgLogger_.fatal(kResAppsDispatcherInitFailed);
            return false;
        }
        msgLogger_.inform(kResAppsDispatcherInitOK);

        projectRequestsDispatcher_ = new ProjectRequestsDispatcher(authorizationProvider_, resBundle_, msgLogger_);
        final IServerAppsManager serverAppsManager = appsRequestDispatcher_.getServerAppsManager();
        if (!projectRequestsDispatcher_.init(dbPool_, configProperties_, resourcePath_, keyAccessor_,
                automationRequestsDispatcher_.getAssembler(), serverAppsManager)) {
            msgLogger_.fatal(kResProjDispatcherInitFailed);
            return false;
        }

        msgLogger_.inform(kResProjDispatcherInitOK);

        // The job router dispatcher has no init step. It only needs the job router obtained from
        // the transformation manager, so the success message is logged straight after
        // construction.
        jobRouterRequestsDispatcher_ = new JobRouterRequestsDispatcher(resBundle_,
                msgLogger_, authorizationProvider_, dbPool_, jobRouter);
        msgLogger_.inform(kResJRManagerInitOK);

        versionControlRequestsDispatcher_ = new VersionControlRequestsDispatcher(authorizationProvider_,
                resBundle_, msgLogger_);
        if (!versionControlRequestsDispatcher_.init(dbPool_, configProperties_, resourcePath_, keyAccessor_)) {
            msgLogger_.fatal(kResVCDispatcherInitFailed);
            return false;
        }
        msgLogger_.inform(kResVCDispatcherInitOK);

        // The security manager fetched for the apps dispatcher is reused here and for the stream
        // dispatcher.
        passwordResetRequestsDispatcher_ = new PasswordResetRequestsDispatcher(
                authorizationProvider_, resBundle_, msgLogger_, securityManager);
        if (!passwordResetRequestsDispatcher_.init(dbPool_)) {
            msgLogger_.fatal(kResPRDispatcherInitFailed);
            return false;
        }
        msgLogger_.inform(kResPRDispatcherInitOK);

        // For dispatching log viewer messages.
        logManager_ = new LogManager(authorizationProvider_, resBundle_, msgLogger_, transformations);
        if (!logManager_.init(configProperties_, resourcePath_)) {
            msgLogger_.fatal(kResLogMgrInitFailed);
            return false;
        }
        msgLogger_.inform(kResLogMgrInitOK);

        streamRequestsDispatcher_ = new StreamRequestsDispatcher(authorizationProvider_, resBundle_,
                msgLogger_, securityManager);
        // Stream init needs the transformation manager, the job router and the scheduler, all of
        // which must already exist.
        if (!streamRequestsDispatcher_.init(dbPool_, transformationManagerDisp_.transformations(), jobRouter, scheduler)) {
            msgLogger_.fatal(kResStreamDispatcherInitFailed);
            return false;
        }
        msgLogger_.inform(kResStreamDispatcherInitOK);

        // These three services only exist after the stream and active period dispatchers have
        // initialized. They are attached to the engine manager node client last, so it never
        // receives an object that has not been built.
        final StreamJobService streamJobService = streamRequestsDispatcher_.streamJobService();
        transformationManagerDisp_.transformations().getEngineManagerNodeClient().setStreamJobService(streamJobService);
        final IActivePeriodStateManager activePeriodStateManager = activePeriodRequestsDispatcher_.getActivePeriodStateManager();
        transformationManagerDisp_.transformations().getEngineManagerNodeClient().setActivePeriodStateManager(activePeriodStateManager);
        transformationManagerDisp_.transformations().getEngineManagerNodeClient().setAutomationDebugLogCleanupService(
                new AutomationDebugLogCleanupService(msgLogger_, new AutomationDebugLogCleanupManager(dbPool_,
                        msgLogger_, resBundle_))
        );

        try {
            // This is the last step. If it throws, the error-level message is logged and
            // initialization reports failure even though every dispatcher is already built.
            startHealthNodeClientThread(Configuration.SessionType.Core);
        } catch (final FMEServerException e) {
            msgLogger_.error(e.getLocalizedMessage());
            return false;
        }

        return true;
    }

    @Override
    protected void initLogConfigParamsAdditional() {
        //No other actions required
    }

    @Override
    protected String getLogConfigPath(final Properties configProperties) {
        // SERVER_LOG_CONFIG_PATH takes priority. LOG_CONFIG_PATH is used only when the first
        // property is absent, and the result is null if neither is set.
        final String configPath = configProperties_.getProperty("SERVER_LOG_CONFIG_PATH");
        if (configPath == null)
            return configProperties_.getProperty("LOG_CONFIG_PATH");

        return configPath;
    }
    @Override
    protected String getLogFileName(final Properties configProperties) {
        // Returns null when SERVER_LOG_FILE_NAME is not set.
        return configProperties_.getProperty("SERVER_LOG_FILE_NAME");
    }

    @Override
    protected void additionalShutdown() {
        // The shutdown message is written only when the logger was set up. The remaining steps run
        // either way; after a failed start the members set by initLoadConfigParams may be null.
        if (msgLogger_.isValid())
            msgLogger_.inform(kResServerShutdown);

        if (automationsLogger_ != null)
            automationsLogger_.shutdown();

        // A failure in the PAYG shutdown request is logged and swallowed, so the shutdown does not
        // stop at this step.
        try {
            // The shutdown request is sent only when PAYG licensing is enabled, matching the
            // condition under which the startup task sends its startup request.
            if (paygLicensingManager_ != null && paygLicensingManager_.isPAYGLicenseEnabled()) {
                paygLicensingManager_.shutdownPAYGRequest();
            }
        } catch (final FMEServerException e) {
            msgLogger_.error(e.getLocalizedMessage());
        }
    }


    /**
     * Passes an incoming engine registration request to the engine manager
     * for processing.
     */
    void handleFMEEngineRegistrationRequest(final SocketChannel socketChannel) {
        // No response is returned. The socket channel goes straight to the transformation
        // dispatcher for engine registration.
        transformationManagerDisp_.registerFMEEngine(socketChannel);
    }

    /**
     * Parses out client requests and dispatches
     * them for execution.
     */
    FMEServerResponse handleFMEServerClientRequest(final String clientFullRequest,
                                                   final int apiVersion, final SocketChannel channel) {
        // Checks run in this order and the first match wins. A type matched exactly here never
        // reaches a later prefix test; for example, SYS_RUNTIME_CONFIGURE goes to transformations
        // while SYS_RUNTIME_REFRESH is handled further down. A type that matches nothing falls
        // through to handleRequestUnknown.
        try {
            final FMEServerClientRequest clientRequest = getClientRequest(apiVersion, clientFullRequest, channel);

            if (clientRequest.matchRequestType("SERVER_SESSION_INIT"))
                return handleRequestServerSessionInit(clientRequest);

            if (clientRequest.matchRequestType("SERVER_SESSION_GET_PROP"))
                return handleRequestSessionSessionGetProperty(clientRequest);

            // The transformation dispatcher receives several exact types plus every type with the
            // TM_ prefix.
            if (clientRequest.matchRequestType("JOB_REQUEST") || clientRequest.matchRequestType("GET_JOB_RESULT_STRING")
                    || clientRequest.matchRequestType("ABORT_JOB_REQUEST") || clientRequest.matchRequestType("ABORT_UTILITY_ENGINE_JOB_REQUEST")
                    || clientRequest.matchRequestTypePrefix("TM_") || clientRequest.matchRequestType("SYS_RUNTIME_CONFIGURE")) {
                return handleRequestTransformation(clientRequest);
            }

            if (clientRequest.matchRequestType("GET_MODE")) {
                // The mode is fixed, so every GET_MODE request is answered with SUCCESS, a NUL
                // character, then QSERVERRICH.
                final QueueMode mode = QueueMode.QSERVERRICH;
                return new FMEServerResponse("SUCCESS\0" + mode.name());
            }

            if (clientRequest.matchRequestTypePrefix("LOG_"))
                return handleRequestLog(clientRequest);

            if (clientRequest.matchRequestTypePrefix("REP_"))
                return handleRequestRepository(clientRequest);

            if (clientRequest.matchRequestTypePrefix("SEC_"))
                return handleRequestSecurity(clientRequest);

            if (clientRequest.matchRequestTypePrefix("LIC_"))
                return handleRequestConfigLicensing(clientRequest);

            if (clientRequest.matchRequestTypePrefix("PROJ_"))
                return handleRequestProject(clientRequest);

            if (clientRequest.matchRequestTypePrefix("VERSIONCONTROL_"))
                return handleRequestVersionControl(clientRequest);

            if (clientRequest.matchRequestTypePrefix("PASSWORDRESET_"))
                return handleRequestPasswordReset(clientRequest);

            if (clientRequest.matchRequestTypePrefix("JR_"))
                return handleRequestJobRouter(clientRequest);

            // Automation and app requests are wrapped inline rather than through a helper, but
            // they get the same SUCCESS-plus-NUL response format as every other dispatcher result.
            if (clientRequest.matchRequestTypePrefix("AUTOMATION_")) {
                final String response = automationRequestsDispatcher_.executeRequest(clientRequest);
                return new FMEServerResponse("SUCCESS\0" + response);
            }

            if (clientRequest.matchRequestTypePrefix("APP_")) {
                final String response = appsRequestDispatcher_.executeRequest(clientRequest);
                return new FMEServerResponse("SUCCESS\0" + response);
            }

            if (clientRequest.matchRequestTypePrefix("STREAM_"))
                return handleRequestStream(clientRequest);

            if (clientRequest.matchRequestTypePrefix("ACTIVEPERIOD_"))
                return handleRequestActivePeriod(clientRequest);

            if (clientRequest.matchRequestTypePrefix("PACKAGE_"))
                return handleRequestPackage(clientRequest);

            if (clientRequest.matchRequestType("SYS_RUNTIME_REFRESH"))
                return handleRequestSysRefresh(clientRequest);

            if (clientRequest.matchRequestType("SHUTDOWN")) {
                // Logger events are disabled before the shutdown message is logged, then the
                // request is handed to handleRequestShutdown.
                msgLogger_.setEnableLoggerEvents(false);
                msgLogger_.inform(kResServerShutdownInitiated);
                return handleRequestShutdown(clientRequest);
            }

            return handleRequestUnknown(clientRequest);

        } catch (final FMEServerMessageDecoderException ex) {
            // A decoding failure is reported with the invalid-parameter message, filled with the
            // tokens carried by the exception. The same text is logged and returned after ERROR
            // and a NUL character.
            final String errorMsg = resBundle_.getMessage(kResConfigParamInvalidType, ex.getTokens());
            msgLogger_.error(errorMsg);
            return new FMEServerResponse("ERROR\0" + errorMsg);
        } catch (final FMEServerMessageEncoderException ex) {
            final String errorMsg = ex.getLocalizedMessage();
            msgLogger_.error(errorMsg);
            return new FMEServerResponse("ERROR\0" + errorMsg);
        } catch (final FMEServerAuthorizationException ex) {
            final String errorMsg = ex.getLocalizedMessage();
            // Authorization failures are logged at inform level, not as errors. The client gets
            // the message after an "Authorization Error: " prefix.
            msgLogger_.inform(kResMessageDump, new Object[]{errorMsg});
            return new FMEServerResponse("ERROR\0Authorization Error: " + errorMsg);
        } catch (final FMEServerException ex) {
            final FMEServerException.FMEServerExceptionType exType = ex.getExceptionType();

            // NOT_READY failures are not logged at all. Conflict, not-found, authentication,
            // authorization and unprocessable-request failures are logged at inform level, any
            // other kind as an error, and every kind still produces a response built from the
            // exception.
            if (exType != FMEServerException.FMEServerExceptionType.NOT_READY) {
                if (exType == FMEServerException.FMEServerExceptionType.CONFLICT
                        || exType == FMEServerException.FMEServerExceptionType.NOT_FOUND
                        || exType == FMEServerException.FMEServerExceptionType.AUTHENTICATION
                        || exType == FMEServerException.FMEServerExceptionType.AUTHORIZATION
                        || exType == FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST)
                    msgLogger_.inform(ex.getLocalizedMessage());
                else
                    msgLogger_.error(ex.getLocalizedMessage());
            }
            return FMEServerResponse.createFromException(ex);
        } catch (final RuntimeException e) {
            msgLogger_.error(e.getLocalizedMessage());
            return FMEServerResponse.createFromException(e);
        }
    }

    private FMEServerResponse handleRequestPackage(final FMEServerClientRequest clientRequest)
            throws FMEServerException, FMEServerAuthorizationException, FMEServerMessageDecoderException {
        // As with the other helpers below, the dispatcher's result string follows SUCCESS and a
        // NUL character. Any exception a dispatcher throws propagates to the catch blocks of
        // handleFMEServerClientRequest, which build the ERROR response.
        return new FMEServerResponse("SUCCESS\0" + packageRequestsDispatcher_.executeRequest(clientRequest));
    }


    private FMEServerResponse handleRequestStream(final FMEServerClientRequest clientRequest)
            throws FMEServerException, FMEServerMessageEncoderException,
            FMEServerAuthorizationException, FMEServerMessageDecoderException {
        // Stream requests go to the dispatcher that also provided the stream job service to the
        // engine manager node client.
        return new FMEServerResponse("SUCCESS\0" + streamRequestsDispatcher_.executeRequest(clientRequest));
    }

    private FMEServerResponse handleRequestActivePeriod(final FMEServerClientRequest clientRequest)
            throws FMEServerException, FMEServerMessageEncoderException,
            FMEServerAuthorizationException, FMEServerMessageDecoderException {
        // Active period requests go to the dispatcher whose state manager was attached to the
        // engine manager node client during initialization.
        return new FMEServerResponse("SUCCESS\0" + activePeriodRequestsDispatcher_.executeRequest(clientRequest));
    }

    /**
     * Dispatch transformation manager requests.
     *
     * @param clientRequest the client request to be processed.
     * @return the result string message of the request.
     */
    private FMEServerResponse handleRequestTransformation(final FMEServerClientRequest clientRequest)
            throws FMEServerException, FMEServerMessageDecoderException, FMEServerMessageEncoderException,
            FMEServerAuthorizationException {
        // Dispatch the request
        return new FMEServerResponse("SUCCESS\0" + transformationManagerDisp_.executeRequest(clientRequest));
    }

    /**
     * Dispatches log viewer requests.
     *
     * @param clientRequest the client request to be executed.
     * @return the result string of the request.
     */
    private FMEServerResponse handleRequestLog(final FMEServerClientRequest clientRequest)
            throws FMEServerException, FMEServerMessageDecoderException,
            FMEServerMessageEncoderException, FMEServerAuthorizationException {
        // The log manager was built with the transformation manager, which gives it access to job
        // state when answering log requests.
        return new FMEServerResponse("SUCCESS\0" + logManager_.executeRequest(clientRequest));
    }

    /**
     * Dispatch repository requests
     *
     * @param clientRequest the client request to be processed.
     * @return the result string message of the request.
     */
    private FMEServerResponse handleRequestRepository(final FMEServerClientRequest clientRequest)
            throws FMEServerException, FMEServerMessageDecoderException,
            FMEServerMessageEncoderException, FMEServerAuthorizationException {
        // Covers every REP_ request type.
        return new FMEServerResponse("SUCCESS\0" + repositoryRequestsDisp_.executeRequest(clientRequest));
    }

    /**
     * Dispatch Security requests
     *
     * @param clientRequest the client request to be processed.
     * @throws FMEServerException
     * @throws FMEServerMessageDecoderException
     * @throws FMEServerMessageEncoderException
     * @throws FMEServerAuthorizationException
     */
    private FMEServerResponse handleRequestSecurity(final FMEServerClientRequest clientRequest)
            throws FMEServerException, FMEServerMessageDecoderException,
            FMEServerMessageEncoderException, FMEServerAuthorizationException {
        // Covers every SEC_ request type.
        return new FMEServerResponse("SUCCESS\0" + securityRequestsDisp_.executeRequest(clientRequest));
    }

    /**
     * Dispatch Configuration Licensing requests
     *
     * @param clientRequest the client request to be processed.
     * @return the result string message of the request.
     */
    private FMEServerResponse handleRequestConfigLicensing(final FMEServerClientRequest clientRequest)
            throws FMEServerException, FMEServerMessageDecoderException,
            FMEServerMessageEncoderException, FMEServerAuthorizationException {
        // Covers every LIC_ request type.
        return new FMEServerResponse("SUCCESS\0" + licRequestsDispatcher_.executeRequest(clientRequest));
    }

    /**
     * Dispatch project registry requests
     *
     * @param clientRequest the client request to be processed.
     * @throws FMEServerException
     * @throws FMEServerMessageDecoderException
     * @throws FMEServerMessageEncoderException
     * @throws FMEServerAuthorizationException
     */
    private FMEServerResponse handleRequestProject(final FMEServerClientRequest clientRequest)
            throws FMEServerException, FMEServerMessageDecoderException,
            FMEServerMessageEncoderException, FMEServerAuthorizationException {
        // Covers every PROJ_ request type.
        return new FMEServerResponse("SUCCESS\0" + projectRequestsDispatcher_.executeRequest(clientRequest));
    }

    /**
     * Dispatch version control registry requests
     *
     * @param clientRequest the client request to be processed.
     * @throws FMEServerException
     * @throws FMEServerMessageDecoderException
     * @throws FMEServerMessageEncoderException
     * @throws FMEServerAuthorizationException
     */
    private FMEServerResponse handleRequestVersionControl(final FMEServerClientRequest clientRequest)
            throws FMEServerException, FMEServerMessageDecoderException,
            FMEServerMessageEncoderException, FMEServerAuthorizationException {
        // Covers every VERSIONCONTROL_ request type.
        return new FMEServerResponse("SUCCESS\0"
                + versionControlRequestsDispatcher_.executeRequest(clientRequest));
    }

    private FMEServerResponse handleRequestJobRouter(final FMEServerClientRequest clientRequest)
            throws FMEServerException, FMEServerMessageDecoderException,
            FMEServerMessageEncoderException, FMEServerAuthorizationException {
        // Covers every JR_ request type; this dispatcher was built without an init step.
        return new FMEServerResponse("SUCCESS\0" + jobRouterRequestsDispatcher_.executeRequest(clientRequest));
    }

    /**
     * Dispatch password reset requests
     *
     * @param clientRequest the client request to be processed.
     * @throws FMEServerException
     * @throws FMEServerMessageDecoderException
     * @throws FMEServerMessageEncoderException
     * @throws FMEServerAuthorizationException
     */
    private FMEServerResponse handleRequestPasswordReset(final FMEServerClientRequest clientRequest)
            throws FMEServerException, FMEServerMessageDecoderException,
            FMEServerMessageEncoderException, FMEServerAuthorizationException {
        // Covers every PASSWORDRESET_ request type.
        return new FMEServerResponse("SUCCESS\0"
                + passwordResetRequestsDispatcher_.executeRequest(clientRequest));
    }

    /**
     * Refreshes the runtime after checking that the requesting user is a
     * super user or has permission for the request.
     *
     * @param clientRequest the client request to be processed.
     * @throws FMEServerMessageDecoderException
     * @throws FMEServerMessageEncoderException
     * @throws FMEServerAuthorizationException
     */
    private FMEServerResponse handleRequestSysRefresh(final FMEServerClientRequest clientRequest)
            throws FMEServerMessageDecoderException, FMEServerMessageEncoderException,
            FMEServerAuthorizationException, FMEServerException {
        // The decoder supplies the caller's identity and request credential. The encoder formats
        // the boolean result in the client's protocol.
        final FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
        final FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

        // Check the client credentials
        if (!authorizationProvider_.isSuperUser(decoder.getIdentity())) {
            if (!authorizationProvider_.isPermitted(decoder.getRequestCredential()))
                throwAuthorizationException(decoder.getRequestCredential());
        }

        // The runtime refresh is delegated to the transformation dispatcher. Its true or false
        // outcome is encoded into the SUCCESS response.
        final boolean result = transformationManagerDisp_.refreshRuntime();
        return new FMEServerResponse("SUCCESS\0" + encoder.encodeBoolean(result));
    }

    /**
     * Add the local instance queue passed in with the configuration params
     * to the database.
     */
    private void addQueue() {
        final IJobQueueNodeManager queueNodeManager =
                new JobQueueNodeManager(dbPool_, msgLogger_, resBundle_);
        // The same QUEUE_HOST and QUEUE_PORT properties are read again by testQueueConnection, so
        // the node registered here and the node tested at startup share a host and port.
        final String queueHost = configProperties_.getProperty("QUEUE_HOST");
        final int queuePort = Integer.parseInt(configProperties_.getProperty("QUEUE_PORT"));
        // The node is keyed by a name derived from the host. For example, QUEUE_HOST "qhost" gives
        // "qhost node", so restarting on the same host finds the existing entry instead of adding
        // a duplicate.
        final String queueName = queueHost + " node";

        try {
            if (!queueNodeManager.queueNodeExists(queueName)) {
                queueNodeManager.addQueueNode(new FMEQueueNodeInfo(queueName, queueHost, queuePort));
                msgLogger_.inform(kResQueueNodeAddedQueueNode, new Object[]{queueHost});
            } else {
                // For an existing node only the port is overwritten. The host is already implied
                // by the name used to look the node up.
                final IFMEQueueNodeInfo queueNodeInfo = queueNodeManager.getQueueNode(queueName);
                queueNodeInfo.setPort(queuePort);
                queueNodeManager.updateQueueNode(queueNodeInfo);
                msgLogger_.inform(kResQueueNodeConfigUpdated, new Object[]{queueHost});
            }
        } catch (final FMEServerException e) {
            // Queue registration errors are warnings only, and initialization continues
            // afterwards.
            msgLogger_.warn(kResQueueNodeErrorOccurred, new Object[] { e.getMessage() });
        }
    }

    /**
     * @param args command line args - expects a single parameter indicating
     *             the configuration properties file to use.
     */
    public static void main(final String[] args) {
        try {
            // System.exit does not return, so the code after this check always runs with at least
            // one argument.
            if (args.length < 1) {
                System.err.println("Not enough command line arguments");
                System.err.println("Usage is: FME Server <configFilePath>");
                System.exit(1);
            }

            FMEServer fmeServer = null;
            try {
                fmeServer = new FMEServer();
            } catch (final Exception ex) {
                System.err.println("Exception thrown in FME Server constructor.");
                System.err.println("FME Server shutting down.");
                ex.printStackTrace();
                System.exit(1);
            }

            if (!fmeServer.init(args)) {
                final MessageLogger log = fmeServer.getMessageLogger();
                // When the logger could not be set up, the failure goes to standard error instead.
                if (log.isValid()) {
                    log.error(kResServerInitFailed);
                    log.error(kResServerShutdown);
                } else {
                    System.err.println("FME Server initialization failed.");
                    System.err.println("FME Server shutting down.");
                }
                System.exit(1);
            }

            final MessageLogger log = fmeServer.getMessageLogger();
            final Properties configProperties = fmeServer.getConfigProperties();
            final IFMEResourceBundle resBundle = fmeServer.resBundle_;

            try {
                log.inform(kResServerStartup);

                // Create and initialize the request handler
                final RequestHandler requestHandler = new RequestHandler(fmeServer);
                if (!requestHandler.init(configProperties, log)) {
                    log.error(kResRequestHandlerInitFailed);
                    // System.exit does not return and skips the finally block below, so shutdown
                    // has to be called explicitly before exiting here.
                    fmeServer.shutdown();
                    System.exit(1);
                }

                // Request handler needs to be on a separate thread because
                // main will be used to check the server status.
                final Thread requestHandlerThread = new Thread(requestHandler);
                requestHandlerThread.setName("requesthandler");
                requestHandlerThread.start();
                log.inform(kResRequestHandlerThreadStarted);

                // Run post-install scripts on their own thread
                final PostInstallHandler postInstallHandler =
                        new PostInstallHandler(fmeServer.dbPool_, log, resBundle, configProperties);
                final Thread postInstallScriptsThread = new Thread(postInstallHandler, "post-install-thread");
                postInstallScriptsThread.start();

                log.inform(kResServerRunning);
                reportProcessState(FMEProcessState.STARTED, log);

                //Ensure the status of services in an asynchronous manner
                fmeServer.checkServerStartup(postInstallScriptsThread);

                // Wait for the request handler thread to exit after a
                // shutdown request was made.
                requestHandlerThread.join();
                log.warn(kResRequestHandlerTerminated);

            } catch (final Exception ex) {
                ex.printStackTrace();
                log.fatal(kResUnhandledException);
                log.logStackTrace(ex);
            } finally {
                // Runs after a normal end and after any Exception from the startup sequence, so
                // shutdown happens in both cases.
                fmeServer.shutdown();
            }
        } catch (final Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }

    private void checkServerStartup(Thread postInstallScriptsThread) {
        // The executor has a single daemon thread, so a pending startup task does not keep the
        // process alive on its own.
        final ThreadFactory threadFactory = DaemonThreadFactory.createWithPrefix("startup-thread-");
        final ExecutorService executorService = Executors.newSingleThreadExecutor(threadFactory);
        final Runnable runnable = () -> {
            msgLogger_.inform(kResServerStartupThreadStarted);
            try {
                // The startup checks begin only after the post-install thread finishes. If the
                // wait is interrupted, the checks start without waiting further.
                postInstallScriptsThread.join();
            } catch (final InterruptedException ignored) {
                // Ignored: continue with the startup checks
            }
            try {
                boolean isLeaderCore = transformationManagerDisp_.transformations().isLeaderEngineManagerNode();
                // The polling, the startup event, PAYG startup and dynamic configuration all run
                // only on the leader core and only on an initial start; otherwise the task only
                // logs its start and finish messages.
                if (isLeaderCore && isInitialStart_) {
                    final List<IFMEServerConnectionInfo> info = buildStartupConnectionInfo();

                    pollEssentialProcesses(info);

                    // pollEssentialProcesses returns even after all its attempts fail, so PAYG
                    // startup and dynamic configuration still run when the startup event was never
                    // sent.
                    if(paygLicensingManager_.isPAYGLicenseEnabled()){
                        paygLicensingManager_.startupPAYGRequest();
                    }

                    if (Configuration.configuration().getOptBooleanOrDefault(Configuration.PropertyKey.ENABLE_DYNAMIC_CONFIG, false)) {
                        dynamicConfigurationManager_.updateConfigurations();
                    }
                }
            } catch (final FMEServerException e) {
                msgLogger_.error(kResServerStartupUnableToGetStatus, new Object[] { e.getLocalizedMessage() });
            }
            msgLogger_.inform(kResServerStartupThreadFinished);
        };
        executorService.execute(runnable);
        // shutdown lets the queued task run to completion but accepts no new tasks. The worker
        // thread therefore ends after this single task, and this method does not wait for it.
        executorService.shutdown();
    }

    private List<IFMEServerConnectionInfo> buildStartupConnectionInfo() {
        // The order, Core then Notifier then Relayer, is the order in which connectToProcesses
        // tries the processes, so an earlier failure stops the later ones from being tried in that
        // attempt.
        final List<IFMEServerConnectionInfo> info = new ArrayList<>();
        info.add(InternalClient.getConnectionInfo(Configuration.SessionType.Core));
        info.add(InternalClient.getConnectionInfo(Configuration.SessionType.Notifier));
        info.add(InternalClient.getConnectionInfo(Configuration.SessionType.Relayer));
        return info;
    }

    private void pollEssentialProcesses(final List<IFMEServerConnectionInfo> processConnectionInfo) {
        final FMEServerSessionConnectionPool pool = new FMEServerSessionConnectionPool(300);

        // A failed attempt sleeps 3000 ms, so the sleeps alone add up to 2400 × 3 s = 7200 s, two
        // hours, before polling stops. After that the method returns without sending the startup
        // event and without logging a final error.
        final int kMaxAttempts = 2400;
        int numAttempts = 0;

        while (numAttempts < kMaxAttempts) {
            // An attempt succeeds only when every process and the queue answer. Any
            // FMEServerException raised inside this try counts as one failed attempt and is
            // retried after the sleep.
            try {
                connectToProcesses(pool, processConnectionInfo);
                Map<String, String> header = FMENotificationManager.createMessage("system-event");
                String body = resBundle_.getMessage(kResServerStartupReady);
                FMESystemEventClient.submitSystemEvent("SYSTEMEVENT_SERVER_STARTUP", header, body, msgLogger_);
                msgLogger_.inform(kResServerStartupEventSent);
                // The startup system event is sent once, on the first fully successful attempt,
                // and polling stops there.
                return;
            } catch (final FMEServerException e) {
                msgLogger_.inform(kResServerStartUnableToConnectToProcess, new Object[] { e.getLocalizedMessage() });
                try {
                    Thread.sleep(3000);
                } catch (final InterruptedException ignored) {
                    // Ignored: the next attempt follows
                }
                ++numAttempts;
            }
        }
    }

    private void connectToProcesses(final FMEServerSessionConnectionPool pool,
                                    final List<IFMEServerConnectionInfo> infoList)
            throws FMEServerException {
        final Map<String, String> directives = FMEServerInternalSessionManager.getInternalDirectives();
        // host and port live outside the loop so that the catch block can name the entry that
        // failed. For example, if Core and Notifier connect but Relayer fails, the message names
        // Relayer's host and port.
        String host = "";
        Integer port = null;
        try {
            for (final IFMEServerConnectionInfo info : infoList) {
                host = info.getHost();
                port = info.getPort();
                // The session is only checked out to prove that the process accepts a connection,
                // and it is closed straight away.
                IFMEServerSession ignored = pool.checkOut(info, directives);
                if (ignored != null)
                    ignored.close();
                msgLogger_.inform(kResServerStartConnectToProcess, new Object[] { host, port });
            }

        } catch (final FMEServerException e) {
            // The original exception's message is replaced by one that names the host and port
            // that could not be reached.
            throw new FMEServerException(resBundle_.getMessage(kResServerStartConnectToProcessFail,
                    new Object[] { host, port }));
        }

        // The queue is tested only after every listed process has connected. Its exception
        // propagates unchanged and counts as a failed attempt in pollEssentialProcesses.
        testQueueConnection();
    }

    private void testQueueConnection() throws FMEServerException {
        final String queueHost = configProperties_.getProperty("QUEUE_HOST");
        final int queuePort = Integer.parseInt(configProperties_.getProperty("QUEUE_PORT"));

        // test the status of the queue - is it listening and responding
        IFMEQueueNodeStatus queueNodeStatus = transformationManagerDisp_.transformations()
                .testQueueNode(new FMEQueueNodeInfo("Test connection node", queueHost, queuePort));

        // A queue that does not respond successfully becomes an FMEServerException, which the
        // polling loop retries.
        if (!queueNodeStatus.isSuccess())
            throw new FMEServerException(resBundle_.getMessage(kResQueueFailedToConnect));
    }
}
