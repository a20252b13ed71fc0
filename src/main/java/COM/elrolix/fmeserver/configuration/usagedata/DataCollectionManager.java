package COM.elrolix.fmeserver.configuration.usagedata;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.licensing.IFMELicenseStatus;
import COM.elrolix.fmeserver.api.licensing.IFMELicensingManager;
import COM.elrolix.fmeserver.configuration.ConfigurationManager;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.ManagerBase;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.quartz.jobs.JobType;
import COM.elrolix.utility.DaemonThreadFactory;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;
import org.quartz.SchedulerException;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

/**
 * Manages the configuration of usage data collection.
 * One schedule is created which runs weekly
 * and sends the latest data.
 */
public class DataCollectionManager extends ManagerBase {

    private final ExecutorService usageDataExecutor_;

    private final FMEStandbyScheduler scheduler_;
    private final ConfigurationManager configurationManager_;
    private final UsageStatisticsManager usageStatisticsManager_;
    private final DeploymentInfoCollector deploymentInfoCollector_;
    private final EnabledStateCollector enabledStateCollector_;
    private final AutomationsDataCollector automationsDataCollector_;
    private final SchedulesDataCollector schedulesDataCollector_;
    private final StreamsDataCollector streamsDataCollector_;
    private final WorkspacesDataCollector workspacesDataCollector_;
    private final EnginesDataCollector enginesDataCollector_;
    private final AccountsDataCollector accountsDataCollector_;
    private final AppsDataCollector appsDataCollector_;
    private final NotificationsDataCollector notificationsDataCollector_;
    private final JobsDataCollector jobsDataCollector_;

    /**
     * Constructor
     * @param db
     * @param msgLogger
     * @param resourceBundle
     * @param scheduler
     * @param configurationManager
     * @param usageStatisticsManager
     * @param deploymentInfoCollector
     * @param enabledStateCollector
     * @param automationsDataCollector
     * @param schedulesDataCollector
     * @param streamsDataCollector
     * @param workspacesDataCollector
     * @param enginesDataCollector
     * @param accountsDataCollector
     * @param appsDataCollector
     * @param notificationsDataCollector
     * @param jobsDataCollector
     */
    public DataCollectionManager(FMEServerDBConnectionPool db,
                                 MessageLogger msgLogger,
                                 IFMEResourceBundle resourceBundle,
                                 FMEStandbyScheduler scheduler,
                                 ConfigurationManager configurationManager,
                                 UsageStatisticsManager usageStatisticsManager,
                                 DeploymentInfoCollector deploymentInfoCollector,
                                 EnabledStateCollector enabledStateCollector,
                                 AutomationsDataCollector automationsDataCollector,
                                 SchedulesDataCollector schedulesDataCollector,
                                 StreamsDataCollector streamsDataCollector,
                                 WorkspacesDataCollector workspacesDataCollector,
                                 EnginesDataCollector enginesDataCollector,
                                 AccountsDataCollector accountsDataCollector,
                                 AppsDataCollector appsDataCollector,
                                 NotificationsDataCollector notificationsDataCollector,
                                 JobsDataCollector jobsDataCollector) {
        super(db, msgLogger, resourceBundle);
        this.scheduler_ = scheduler;
        this.configurationManager_ = configurationManager;
        this.usageStatisticsManager_ = usageStatisticsManager;
        // The executor is created per manager instance, and its thread names start with
        // "usage-data-".
        this.usageDataExecutor_ = buildUsageDataExecutor();
        this.deploymentInfoCollector_ = deploymentInfoCollector;
        this.enabledStateCollector_ = enabledStateCollector;
        this.automationsDataCollector_ = automationsDataCollector;
        this.schedulesDataCollector_ = schedulesDataCollector;
        this.streamsDataCollector_ = streamsDataCollector;
        this.workspacesDataCollector_ = workspacesDataCollector;
        this.enginesDataCollector_ = enginesDataCollector;
        this.accountsDataCollector_ = accountsDataCollector;
        this.appsDataCollector_ = appsDataCollector;
        this.notificationsDataCollector_ = notificationsDataCollector;
        this.jobsDataCollector_ = jobsDataCollector;
    }

    /**
     * Build the ThreadPoolExecutor for sending usage data.
     * A single worker thread with a queue of one and DiscardOldestPolicy ensures
     * that at most one pending send remains queued.
     *
     * @return ThreadPoolExecutor
     */
    private ThreadPoolExecutor buildUsageDataExecutor() {
        ThreadFactory threadFactory = DaemonThreadFactory.createWithPrefix("usage-data-");
        RejectedExecutionHandler handler = new ThreadPoolExecutor.DiscardOldestPolicy();
        // Core and max are both 1, so keep-alive has no effect. With a queue of one, a third
        // submission drops the waiting task in favour of the newest. At most one send runs and one
        // waits.
        return new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(1),
                threadFactory,
                handler);
    }

    /**
     * Sends usage data task for execution using the usageDataExecutor
     * @throws FMEServerException
     */
    public void sendUsageData() throws FMEServerException {
        // When collection is off, snapshot job counts are still cleared, so they don't pile up
        // until it is turned back on.
        if (this.isDataCollectionEnabled()) {
            // The returned Future is ignored, so exceptions from the worker stay inside it and are
            // not seen here. The proxy config is read at submit time, not when the worker runs.
            this.usageDataExecutor_.submit(new UsageDataWorker(this.msgLogger_, configurationManager_.getProxyConfig(), this));
        } else {
            this.cleanupData();
        }
    }

    /**
     * Generates usage data report
     * @return byte array containing usage data report
     * @throws FMEServerException
     */
    public byte[] collectUsageData() throws FMEServerException {
        if (this.isDataCollectionEnabled()) {
            return this.generateCollectionRequest();
        }
        // Counts are cleared before failing, which matches the disabled path of sendUsageData.
        this.cleanupData();
        throw new FMEServerException(resBundle_.getMessage(IFMEServerInternalConstants.kResUsageDataDisabled));
    }

    /**
     * Set the usage data schedule every week.
     * @throws FMEServerException
     */
    public void initializeUsageDataSchedule() throws FMEServerException {
        Map<String, String> jobData = new HashMap<String, String>();
        jobData.put("fme_job_type", JobType.SendUsageData.toString());
        try {
            // Unscheduling first makes repeated initialization replace the schedule instead of
            // adding a second one.
            this.scheduler_.unscheduleTask(UsageDataConstants.kUsageDataScheduleCategory, UsageDataConstants.kUsageDataScheduleName);
            this.scheduler_.scheduleRepeatForeverTask(UsageDataConstants.kUsageDataScheduleCategory, UsageDataConstants.kUsageDataScheduleName, UsageDataConstants.kWeekInSeconds, jobData);
            this.msgLogger_.inform(IFMEServerInternalConstants.kResUsageDataScheduledWithInterval, UsageDataConstants.kWeekInSeconds);
        } catch (SchedulerException e) {
            throw new FMEServerException(e);
        }
    }

    /**
     * Generates a json report containing statistics on FME Server
     *
     * @return byte array containing json data
     * @throws FMEServerException
     */
    public byte[] generateCollectionRequest() throws FMEServerException {
        // this method generates a new request ID and request time for every collection request
        String requestID = this.generateRequestID();
        String requestDate = this.generateRequestDate();
        String build = this.deploymentInfoCollector_.getBuildNumber();

        JSONObject json = new JSONObject();
        json.put("requestID", requestID);
        json.put("date", requestDate);
        // generate a hash using the requestID, requestDate, and the build number
        json.put("verifier", this.getVerifier(requestID, requestDate, build));

        json.put("id", this.usageStatisticsManager_.getUsageStatisticsID().toString());

        json.put("code", this.deploymentInfoCollector_.getCode());
        json.put("database", this.deploymentInfoCollector_.getDatabaseType());
        json.put("platform", this.deploymentInfoCollector_.getPlatform());
        json.put("version", this.deploymentInfoCollector_.getVersion());
        json.put("build", build);

        json.put("proxyEnabled", this.enabledStateCollector_.getProxyState());
        json.put("versionControlEnabled", this.enabledStateCollector_.getVersionControlState());

        json.put("automations", this.automationsDataCollector_.getData());
        json.put("schedules", this.schedulesDataCollector_.getData());
        json.put("streams", this.streamsDataCollector_.getData());
        json.put("workspaces", this.workspacesDataCollector_.getData());
        json.put("engines", this.enginesDataCollector_.getData());
        json.put("accounts", this.accountsDataCollector_.getData());
        json.put("apps", this.appsDataCollector_.getData());
        json.put("notifications", this.notificationsDataCollector_.getData());
        json.put("completedJobs", this.jobsDataCollector_.getData());

        // Once the usage data has been collected, clear the snapshot job counts.
        this.cleanupData();

        // Compress json data into a byte array.
        byte[] jsonBytes = json.toString().getBytes(StandardCharsets.UTF_8);
        // The payload is the UTF-8 JSON text, zlib-compressed.
        return ZlibCompressionUtils.compress(jsonBytes);
    }

    /**
     * Never throws. A failure to clear is only logged at debug level, so callers carry on.
     */
    public void cleanupData() {
        try {
            this.jobsDataCollector_.clearSnapshotJobCounts();
        } catch (FMEServerException e) {
            this.msgLogger_.debug(IFMEServerInternalConstants.kResDataCollectionJobSnapshotsClearFailed);
        }
    }

    /**
     * This verifier value is a SHA-256 hash of the request ID, the request date, and the build number.
     * It is used by the receiver to assess the validity of the request.
     */
    private String getVerifier(String requestID, String requestDate, String build) {
        // The three values are joined with no separator and hashed as UTF-8, giving 64 lowercase
        // hex characters.
        return DigestUtils.sha256Hex(requestID + requestDate + build);
    }

    /**
     * Generates a new request ID
     *
     * @return request ID
     */
    private String generateRequestID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Generates the date and time of a new request in ISO-8601 format
     *
     * @return request datetime
     */
    private String generateRequestDate() {
        // Instant.toString gives UTC ISO-8601 ending in "Z". Whole seconds keep the date string
        // and the verifier consistent.
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); // truncated to whole seconds
    }

    /**
     * Whether any data should be collected and sent or not.
     * @return true when data collection is enabled and licensed, false otherwise.
     * @throws FMEServerException
     */
    public boolean isDataCollectionEnabled() throws FMEServerException {
        // The license check opens a session, and short-circuiting skips it when collection is
        // disabled in config.
        return this.isDataCollectionConfigEnabled() && this.isLicensed();
    }

    /**
     * Whether data collection is enabled in the server configuration or not.
     * @return True if it is enabled, False otherwise.
     * @throws FMEServerException
     */
    private boolean isDataCollectionConfigEnabled() throws FMEServerException {
        // execute returns Object, and the transaction always yields a Boolean.
        return (Boolean)this.execute((ManagerBase.Transaction) () -> {
            try (ResultSet results = this.db_.getConfigProp("DATA_COLLECTION_ENABLED")) {
                if (!results.next()) {
                    // A missing config row means collection is disabled.
                    return false;
                }
                // Column 2 holds the value. Only "true", in any case, enables collection, and
                // anything else, null included, is false.
                return Boolean.valueOf(results.getString(2));
            }
        });
    }

    /**
     * Updates the enabled status for the data collection service based on the passed parameter.
     *
     * @param enabled
     */
    public void updateDataCollectionEnabled(boolean enabled) throws FMEServerException {
        // Stored as "true" or "false", which is what isDataCollectionConfigEnabled parses.
        this.execute((ManagerBase.TransactionWithoutReturn) () -> this.db_.updateConfigProp("DATA_COLLECTION_ENABLED", String.valueOf(enabled)));
    }

    /**
     * Is the FMEServer installation licensed or not
     * @return True if currently licensed, False otherwise.
     */
    private boolean isLicensed() throws FMEServerException {
        // try-with-resources closes the session on both return paths and on exceptions.
        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {
            IFMELicensingManager licensingManager = session.getLicensingManager();
            IFMELicenseStatus status = licensingManager.getLicenseStatus();
            if (!status.isLicensed()) {
                return false;
            }
            return true;
        }
    }
}
