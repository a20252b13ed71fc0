package COM.elrolix.fmeserver.schedule;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMETransformationManager;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.plugin.AutomationsLogger;
import COM.elrolix.utility.ILogger;
import COM.elrolix.utility.LogCallback;
import COM.elrolix.utility.MessageLogger;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import org.xml.sax.InputSource;

/**
 * The class that implements the Quartz job interface and is executed by the
 * scheduler thread.
 * 
 */
public class FMEScheduleJob implements Job {
    // the key used to access the transformation request xml in the job detail
    final static String FME_TRANSFORMATIONREQUEST_XML = "fme_transformationrequest_xml";

    // the key used to access the submitted job's id after submission during job
    // execution
    final static String FME_SUBMITTED_JOBID = "fme_submitted_jobid";

    // the key used to access the job type in the job detail; missing means a
    // transformation
    public final static String FME_JOB_TYPE = "fme_job_type";

    // the key used to access the notification topics in the job detail
    final static String FME_NOTIFICATION_TOPICS = "fme_notification_topics";

    // the key used to access the LDAP server in the job detail
    public final static String FME_LDAP_SERVER = "fme_ldap_server";

    // the key used to access the Azure Active Directory (Azure AD) tenant in
    // the job details
    public final static String FME_AZURE_AD_TENANT = "fme_azure_ad_tenant";

    // the key used to access the schedule name in the job detail
    final static String FME_SOURCE_NAME = "fme_source_name";

    final static String FME_SKIP_IF_JOB_RUNNING = "fme_skip_if_job_running";

    // the key used to access the automation id that the job belongs to in the
    // job detail
    final static String FME_AUTOMATION_ID = "fme_automation_id";

    // the key used to access the user id for the job in the job detail
    final static String FME_USER_ID = "fme_user_id";

    // the key used to access the message logger in the scheduler context
    final static String FME_MESSAGE_LOGGER = "fme_message_logger";

    // the key used to access the automations logger in the scheduler context
    final static String FME_AUTOMATIONS_LOGGER = "fme_automations_logger";

    // the key used to access the original job's job id for resubmission
    static final String FME_RESUBMIT_JOBID = "fme_resubmit_jobid";

    /**
     * Lets lambdas throw the checked FMEServerException, which the standard functional interfaces
     * do not allow.
     */
    @FunctionalInterface
    private interface SessionFunction {
        void send(IFMEServerSession session) throws FMEServerException;
    }

    /**
     * Constant names are matched against the stored FME_JOB_TYPE string, so renaming one stops
     * existing job data from resolving.
     */
    public enum JobType {
        Transformation, Notification, LdapSynchronize, AzureADSynchronize, CleanupDoCleanup, CleanupDoResourceCheck,
        SystemEventLicenseExpiry, SystemEventLicenseLowCredit, BroadcastSystemCheck, StreamRebalanceJobs,
        ResubmitJob
    }

    /**
     * Both loggers are read before dispatch, so a scheduler context failure stops every job type,
     * not only the ones that log.
     */
    public void execute(JobExecutionContext context) throws JobExecutionException {
        JobDataMap data = context.getJobDetail().getJobDataMap();

        MessageLogger logger = getContextKey(context, FME_MESSAGE_LOGGER);
        AutomationsLogger automationsLogger = getContextKey(context, FME_AUTOMATIONS_LOGGER);

        JobType type = getTaskType(data);

        switch (type) {
        case Transformation:
            executeTransformation(data, logger);
            break;
        case Notification:
            executeNotification(data, logger, automationsLogger);
            break;
        case LdapSynchronize:
            execute(Configuration.SessionType.Core,
                    session -> session.getSecurityManager().getLdapServer(data.getString(FME_LDAP_SERVER))
                            .synchronize());
            break;
        case AzureADSynchronize:
            execute(Configuration.SessionType.Core, session -> session.getSecurityManager()
                    .synchronizeAzureTenant(UUID.fromString(data.getString(FME_AZURE_AD_TENANT))));
            break;
        case CleanupDoCleanup:
            execute(Configuration.SessionType.Cleanup, session -> session.getCleanupManager().doCleanup());
            break;
        case CleanupDoResourceCheck:
            execute(Configuration.SessionType.Cleanup, session -> session.getCleanupManager().doResourceCheck());
            break;
        case SystemEventLicenseExpiry:
            execute(Configuration.SessionType.Core,
                    session -> session.getLicensingManager().systemEventForLicenseExpiry());
            break;
        case SystemEventLicenseLowCredit:
            execute(Configuration.SessionType.Core,
                    session -> session.getLicensingManager().systemEventForLicenseLowCredit());
            break;
        case BroadcastSystemCheck:
            execute(Configuration.SessionType.Configuration,
                    session -> session.getConfigurationManager().broadcastCheck(null));
            break;
        case StreamRebalanceJobs:
            execute(Configuration.SessionType.Core,
                    session -> session.getStreamManager().rebalanceAllStreams());
            break;
        case ResubmitJob:
            execute(Configuration.SessionType.Core,
                    session -> session.getTransformationManager().resubmitJob(data.getLongFromString(FME_RESUBMIT_JOBID)));
            break;
        default:
            // Reached only if a JobType constant is added without a matching case.
            throw new JobExecutionException(type.toString());
        }
    }

    private static void executeTransformation(JobDataMap data, ILogger logger) throws JobExecutionException {
        try {
            executeTransformationHelper(data, logger);
        } catch (DocumentException | FMEServerException e) {
            throw new JobExecutionException(e);
        }
    }

    /**
     * Returns parse and server errors unwrapped; executeTransformation converts them for Quartz.
     */
    static void executeTransformationHelper(JobDataMap data, ILogger logger)
            throws DocumentException, FMEServerException {
        // parse the transformation request
        String transformationRequestXml = data.getString(FME_TRANSFORMATIONREQUEST_XML);
        boolean skipIfJobRunning = data.getBooleanValue(FME_SKIP_IF_JOB_RUNNING);
        String sourceName = data.getString(FME_SOURCE_NAME);
        // Parsed before connecting, so a missing or malformed user id fails without opening a
        // session; its runtime exception is not wrapped in JobExecutionException.
        UUID userId = UUID.fromString(data.getString(FME_USER_ID));

        // connect to the fme server
        try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Core)) {

            // get the transformation manager
            IFMETransformationManager transformationMgr = session.getTransformationManager();

            // general guard against concurrent runs of this schedule
            if (skipIfJobRunning) {
                // see if there is another job queued or running with this source
                Map<String, String> filter = new HashMap<>();
                // Counts jobs from this same schedule that are still queued or pulled; the check
                // runs before the XML is parsed, so a skipped run never reports bad XML.
                filter.put("JOB_STATUS", "QUEUED_OR_PULLED");
                filter.put("JOB_SOURCE_ID", sourceName);
                filter.put("JOB_SOURCE_TYPE", "SCHEDULES");
                long numJobsQueuedOrRunning = transformationMgr.getNumJobs(filter);
                if (numJobsQueuedOrRunning > 0) {
                    // Skipping returns without submitting, so FME_SUBMITTED_JOBID is not written
                    // on this run.
                    logger.inform(406440, new Object[0]);
                    return;
                }
            }

            // external entities are never resolved
            SAXReader reader = new SAXReader();
            // Every external entity or DTD reference resolves to empty content, so parsing the
            // request never loads anything from files or the network.
            reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document xmlDoc = reader.read(new StringReader(transformationRequestXml));
            IFMETransformationRequest transformationRequest = FMETransformationRequest
                    .getTransformationRequestFromNode(xmlDoc.getRootElement());

            // submit the job, get the job id
            long jobID = transformationMgr.submitJob(transformationRequest, userId);

            // save the job id back to the map
            data.put(FME_SUBMITTED_JOBID, String.valueOf(jobID));
        }
    }

    static JobType getTaskType(JobDataMap data) {
        // default to transformation when no type is set
        if (!data.containsKey(FME_JOB_TYPE))
            return JobType.Transformation;
        // valueOf is case-sensitive and throws IllegalArgumentException for any name that is not
        // an exact JobType constant.
        return JobType.valueOf(data.getString(FME_JOB_TYPE));
    }

    private static <T> T getContextKey(JobExecutionContext jobContext, String key) throws JobExecutionException {
        try {
            SchedulerContext context = jobContext.getScheduler().getContext();
            // Returns null when the key is absent from the scheduler context.
            return (T) context.get(key);
        } catch (SchedulerException | ClassCastException e) {
            throw new JobExecutionException(e);
        }
    }

    /**
     * Wraps FMEServerException for Quartz; runtime exceptions from the helper pass through
     * unchanged.
     */
    private static void executeNotification(JobDataMap data, MessageLogger logger,
            AutomationsLogger automationsLogger) throws JobExecutionException {
        try {
            executeNotificationHelper(data, logger, automationsLogger);
        } catch (FMEServerException e) {
            throw new JobExecutionException(e);
        }
    }

    static void executeNotificationHelper(JobDataMap data, MessageLogger logger,
            AutomationsLogger automationsLogger) throws FMEServerException {
        // The topic list is stored as a raw object; a value that is not a list of strings fails
        // here or later.
        List<String> topicNames = (List<String>) data.get(FME_NOTIFICATION_TOPICS);

        Map<String, String> message = FMENotificationManager.createScheduleMessage("schedule");

        try {
            try (IFMEServerSession session = InternalClient.connect(Configuration.SessionType.Notifier)) {
                IFMENotificationManager manager = session.getNotificationManager();
                IFMENotification notification = manager.createNotification(topicNames, message);
                manager.publishNotification(notification);
                // Parsed only after publishing, so the notification has already gone out if the
                // automation id is malformed.
                UUID automationId = UUID.fromString((String) data.get(FME_AUTOMATION_ID));
                LogCallback callback = new LogCallback(logger, s -> automationsLogger.append(s, automationId));
                callback.inform(406446, new Object[0]);
            }
        } catch (FMEServerException e) {
            // The failure goes to both the message log and this automation's log before being
            // rethrown.
            UUID automationId = UUID.fromString((String) data.get(FME_AUTOMATION_ID));
            LogCallback callback = new LogCallback(logger, s -> automationsLogger.append(s, automationId));
            callback.error(e.getLocalizedMessage());
            throw new FMEServerException(e);
        }
    }

    /**
     * The session is closed before the exception is wrapped; only FMEServerException is converted,
     * and runtime exceptions from the lambda, such as a bad tenant UUID, propagate unchanged.
     */
    private static void execute(Configuration.SessionType type, SessionFunction function) throws JobExecutionException {
        try {
            try (IFMEServerSession session = InternalClient.connect(type)) {
                function.send(session);
            }
        } catch (FMEServerException e) {
            throw new JobExecutionException(e);
        }
    }
}
