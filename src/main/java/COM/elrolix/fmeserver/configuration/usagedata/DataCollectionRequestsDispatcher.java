/*
 * Serves usage-data requests by building a data collection manager and a usage statistics manager
 * in init and routing each request type of executeRequest to them. init must have returned true
 * before executeRequest is called, because both managers stay unset until then. init brings up the
 * repository manager, configuration manager and standby scheduler in that order, returning false
 * with a fatal log at the first failure. It then builds the domain managers and one collector per
 * data area and hands them all to the DataCollectionManager. executeRequest answers with an empty
 * reply in remote engine mode and otherwise checks for the internal super user before each
 * supported operation.
 */
package COM.elrolix.fmeserver.configuration.usagedata;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.FMEServerClientRequest;
import COM.elrolix.fmeserver.FMEServerMessageDecoder;
import COM.elrolix.fmeserver.FMEServerMessageDecoderException;
import COM.elrolix.fmeserver.FMEServerMessageEncoder;
import COM.elrolix.fmeserver.FMEServerRequestsDispatcherBase;
import COM.elrolix.fmeserver.FMEServerVersionInfo;
import COM.elrolix.fmeserver.JobRouterManager;
import COM.elrolix.fmeserver.NotificationManager;
import COM.elrolix.fmeserver.ParamType;
import COM.elrolix.fmeserver.RepositoryManager;
import COM.elrolix.fmeserver.VersionControlManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.apps.ServerAppsManager;
import COM.elrolix.fmeserver.automation.AutomationManager;
import COM.elrolix.fmeserver.configuration.ConfigurationManager;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.encryption.IFMEEncryptionKeyAccessorDB;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.fmeserver.schedule.ScheduleManager;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.streams.StreamManager;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.Base64;
import java.util.Properties;

public class DataCollectionRequestsDispatcher extends FMEServerRequestsDispatcherBase{

    private final IFMEAuthorizationProvider authorizationProvider_;
    private final IFMEResourceBundle resBundle_;

    private final MessageLogger logger_;
    private DataCollectionManager dataCollectionManager_;
    private UsageStatisticsManager usageStatisticsManager_;

    /**
     * Evaluated once per instance, after the base constructor has run, from the inherited
     * configuration_; an absent property means false, so requests are handled normally.
     */
    private final boolean remoteEngineMode_
            = configuration_.getOptBooleanOrDefault(Configuration.PropertyKey.REMOTE_ENGINE_MODE, false);

    public DataCollectionRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider, IFMEResourceBundle resBundle, MessageLogger logger) {
        super(resBundle);
        authorizationProvider_ = authorizationProvider;
        resBundle_ = resBundle;
        logger_ = logger;
    }

    /**
     * Returns true only when the repository manager, configuration manager and scheduler all
     * initialize; the configuration manager is given the repository manager, so the repository
     * must be initialized first.
     */
    public boolean init(FMEServerDBConnectionPool db, Properties configProperties, String resourcePath, IFMEEncryptionKeyAccessorDB keyAccessor, FMEServerVersionInfo versionInfo) {
        RepositoryManager repositoryManager = new RepositoryManager(db, logger_, resBundle_, authorizationProvider_, keyAccessor);
        if (!repositoryManager.init(configProperties, resourcePath)) {
            logger_.fatal(kResRepMgrInitFailed);
            return false;
        }

        ConfigurationManager configurationManager = new ConfigurationManager(db, resBundle_, logger_, repositoryManager, keyAccessor, versionInfo);
        // The statistics manager is assigned before the configuration check, so after a
        // configuration failure it is set while dataCollectionManager_ is still null.
        usageStatisticsManager_ = new UsageStatisticsManager(db, logger_, resBundle_);
        if (!configurationManager.init()) {
            logger_.fatal(kResConfInitFailed);
            return false;
        }

        var scheduler = new FMEStandbyScheduler();
        // The scheduler can fail by returning false or by throwing FMEServerException; both cases
        // log the same fatal message and make init return false.
        try {
            if (!scheduler.init(configProperties, logger_, db.getDbParams())) {
                logger_.fatal(kResSchedulerInitFailed);
                return false;
            }
        } catch (FMEServerException e) {
            logger_.fatal(kResSchedulerInitFailed);
            return false;
        }

        // These managers get no init call here and only feed the collectors below; securityManager
        // is shared by the apps manager and the accounts collector, and jobRouterManager is passed
        // into the stream manager.
        VersionControlManager versionControlManager = new VersionControlManager(db, resBundle_, logger_, authorizationProvider_, keyAccessor);
        AutomationManager automationManager = new AutomationManager(db, logger_, resBundle_, keyAccessor);
        ScheduleManager scheduleManager = new ScheduleManager(db, logger_, resBundle_, authorizationProvider_);
        COM.elrolix.fmeserver.SecurityManager securityManager = new COM.elrolix.fmeserver.SecurityManager(db, logger_, resBundle_);
        ServerAppsManager serverAppsManager = new ServerAppsManager(db, authorizationProvider_, logger_, resBundle_, securityManager, keyAccessor);
        JobRouterManager jobRouterManager = new JobRouterManager(db, logger_, resBundle_);
        StreamManager streamManager = new StreamManager(db, logger_, resBundle_, jobRouterManager, configProperties, authorizationProvider_, keyAccessor);
        NotificationManager notificationManager = new NotificationManager(db, authorizationProvider_, logger_, resBundle_, keyAccessor);

        // Each collector covers one area of usage data and uses the same pool, logger and resource
        // bundle; most also take the manager that owns their area.
        var deploymentInfoCollector = new DeploymentInfoCollector(db, logger_, resBundle_, versionInfo);
        var enabledStateCollector = new EnabledStateCollector(db, logger_, resBundle_, configurationManager, versionControlManager);
        var automationsDataCollector = new AutomationsDataCollector(db, logger_, resBundle_, automationManager);
        var schedulesDataCollector = new SchedulesDataCollector(db, logger_, resBundle_, scheduleManager);
        var streamsDataCollector = new StreamsDataCollector(db, logger_, resBundle_, streamManager);
        var workspacesDataCollector = new WorkspacesDataCollector(repositoryManager, db, logger_, resBundle_);
        var enginesDataCollector = new EnginesDataCollector(db, logger_, resBundle_);
        var accountsDataCollector = new AccountsDataCollector(db, logger_, resBundle_, securityManager);
        var appsDataCollector = new AppsDataCollector(db, logger_, resBundle_, serverAppsManager);
        var notificationsDataCollector = new NotificationsDataCollector(db, logger_, resBundle_, notificationManager);
        var jobsDataCollector = new JobsDataCollector(db, logger_, resBundle_);

        // The scheduler, configuration manager and statistics manager travel with the collectors,
        // while usageStatisticsManager_ is also kept here so ID requests can reach it directly.
        dataCollectionManager_ = new DataCollectionManager(
                db,
                logger_,
                resBundle_,
                scheduler,
                configurationManager,
                usageStatisticsManager_,
                deploymentInfoCollector,
                enabledStateCollector,
                automationsDataCollector,
                schedulesDataCollector,
                streamsDataCollector,
                workspacesDataCollector,
                enginesDataCollector,
                accountsDataCollector,
                appsDataCollector,
                notificationsDataCollector,
                jobsDataCollector
        );
        return true;
    }

    public String executeRequest(FMEServerClientRequest clientRequest)
            throws FMEServerAuthorizationException, FMEServerMessageDecoderException, FMEServerException {

        var decoder = new FMEServerMessageDecoder(clientRequest);
        var encoder = new FMEServerMessageEncoder(clientRequest);

        // In remote engine mode every request type, including unknown ones, gets an empty reply
        // with no authorization check and no work done.
        if(remoteEngineMode_) {
            return encoder.encodeVoid();
        }

        switch (clientRequest.getRequestType()) {
            case "DATA_COLLECTION_SEND_USAGE_DATA":
                ensureInternalSuperUser(decoder);
                dataCollectionManager_.sendUsageData();
                return encoder.encodeVoid();
            case "DATA_COLLECTION_COLLECT_USAGE_DATA":
                ensureInternalSuperUser(decoder);
                // The raw bytes are Base64-encoded so they fit in a string reply; for example 3
                // bytes become 4 characters.
                byte[] collectedData = dataCollectionManager_.collectUsageData();
                return encoder.encodeString(Base64.getEncoder().encodeToString(collectedData));
            case "DATA_COLLECTION_INIT_USAGE_DATA":
                ensureInternalSuperUser(decoder);
                // The statistics ID is initialized before the usage data schedule is set up.
                usageStatisticsManager_.initializeUsageStatsID();
                dataCollectionManager_.initializeUsageDataSchedule();
                return encoder.encodeVoid();
            case "DATA_COLLECTION_GET_USAGE_STATISTICS_ID":
                ensureInternalSuperUser(decoder);
                return encoder.encodeId(usageStatisticsManager_.getUsageStatisticsID());
            case "DATA_COLLECTION_UPDATE_CONFIG_IS_ENABLED":
                // The boolean parameter is registered with the decoder before getBoolean reads it,
                // and the super-user check comes before the value is used.
                decoder.setParam("isEnabled", ParamType.BOOLEAN);
                ensureInternalSuperUser(decoder);
                var isEnabled = decoder.getBoolean("isEnabled");
                dataCollectionManager_.updateDataCollectionEnabled(isEnabled);
                return encoder.encodeVoid();
            default:
                // Unsupported request types throw, with the type string passed into the message.
                throw new FMEServerException(resBundle_.getMessage(kResMigManagerUnsupportedRequest, clientRequest.getRequestType()));
        }
    }

    /**
     * Passes silently for the internal super user; otherwise hands the request credential to the
     * base class's throwAuthorizationException.
     */
    private void ensureInternalSuperUser(FMEServerMessageDecoder decoder) throws FMEServerMessageDecoderException, FMEServerAuthorizationException {
        if (!authorizationProvider_.isInternalSuperUser(decoder.getIdentity())) {
            throwAuthorizationException(decoder.getRequestCredential());
        }
    }
}
