/*
 * Runs one scheduled FME Server task each time Quartz fires a trigger. execute reads three shared
 * objects from the scheduler context (configuration properties, session pool, logger) and a job
 * type from the job's own data map, then passes control to one handler per type. Each handler
 * checks out a server session through createSession on a port picked by a property name and
 * default, calls a single manager operation, and closes the session when its try-with-resources
 * block ends. Checked server and XML errors become JobExecutionException. The transformation
 * handler also writes the submitted job id back into the job data map.
 */
package COM.elrolix.fmeserver.schedule;

import COM.elrolix.fmeserver.FMEServerInternalSessionManager;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerSessionConnectionPool;
import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMETransformationManager;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.utility.ILogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;

/** Implements a quartz Job class for FME Server */
public class FMEScheduleJob implements Job {
    /**
     * Job data map key for the transformation request as XML text, parsed with dom4j in
     * executeTransformationHelper.
     */
    static final String FME_TRANSFORMATIONREQUEST_XML = "fme_transformationrequest_xml";
    /**
     * Written by executeTransformationHelper after a successful submit, holding the job id as a
     * decimal string.
     */
    static final String FME_SUBMITTED_JOBID = "fme_submitted_jobid";
    /** Job type */
    public static final String FME_JOB_TYPE = "fme_job_type";
    /**
     * Job data map key whose value is cast unchecked to List<String> and used as the topic names
     * of the notification.
     */
    static final String FME_NOTIFICATION_TOPICS = "fme_notification_topics";
    /** Ldap Server */
    public static final String FME_LDAP_SERVER = "fme_ldap_server";

    // Job arguments
    static final String FME_SOURCE_NAME = "fme_source_name";
    static final String FME_SKIP_IF_JOB_RUNNING = "fme_skip_if_job_running";

    // Scheduler Context keys
    static final String FME_CONFIG_PROPERTIES = "fme_configuration_properties";
    /**
     * Scheduler context keys, shared by every run of every job. A key missing from the context
     * yields null from getContextKey instead of an exception.
     */
    static final String FME_SESSION_POOL = "fme_session_pool";
    static final String FME_MESSAGE_LOGGER = "fme_message_logger";

    /** Job types */
    public enum JobType {
        Transformation,
        Notification,
        LdapSynchronize,
        CleanupDoCleanup,
        CleanupDoResourceCheck,
        SystemEventLicenseExpiry,
        SystemEventLicenseLowCredit,
        BroadcastSystemCheck
    }

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        // Retrieve data map containing parameters.
        JobDataMap data = context.getJobDetail().getJobDataMap();
        // Configuration properties
        Properties properties = getContextKey(context,FME_CONFIG_PROPERTIES);
        // Pool of FME Server sessions
        @SuppressWarnings("unchecked")
        FMEServerSessionConnectionPool pool = (FMEServerSessionConnectionPool)getContextKey(context,FME_SESSION_POOL);
        // Logger
        ILogger logger = getContextKey(context,FME_MESSAGE_LOGGER);
        // Which task are we performing?
        JobType type = getTaskType(data);
        // Only Transformation uses the logger, and only Transformation, Notification and
        // LdapSynchronize read further values from the job data map.
        switch (type) {
            case Transformation:
                executeTransformation(data,pool,properties,logger);
                break;
            case Notification:
                executeNotification(data,pool,properties);
                break;
            case LdapSynchronize:
                executeLdapSynchronize(data,pool,properties);
                break;
            case CleanupDoCleanup:
                executeCleanupDoCleanup(pool, properties);
                break;
            case CleanupDoResourceCheck:
                executeCleanupDoResourceCheck(pool, properties);
                break;
            case SystemEventLicenseExpiry:
                executeSystemEventLicenseExpiryCheck(pool, properties);
                break;
            case SystemEventLicenseLowCredit:
                executeSystemEventLicenseLowCreditCheck(pool, properties);
                break;
            case BroadcastSystemCheck:
                executeBroadcastCheck(pool, properties);
                break;
            // Reached only if a constant is added to JobType without a case here; the message is
            // the constant's name.
            default:
                throw new JobExecutionException(type.toString());
        }
    }

    /**
     * Wraps the parse and server exceptions from the helper, since Job.execute may only throw
     * JobExecutionException.
     */
    private static void executeTransformation(JobDataMap data, FMEServerSessionConnectionPool pool, Properties properties, ILogger logger) throws JobExecutionException {
        try {
            executeTransformationHelper(data,pool,properties,logger);
        } catch (DocumentException | FMEServerException e) {
            throw new JobExecutionException(e);
        }
    }

    /**
     * The XML is parsed before a session is checked out, so malformed text fails with
     * DocumentException without taking a session from the pool.
     */
    static void executeTransformationHelper(JobDataMap data, FMEServerSessionConnectionPool pool, Properties properties, ILogger logger)
            throws DocumentException, FMEServerException {
        // Retrieve xml transformation request
        String transformationRequestXml = data.getString(FME_TRANSFORMATIONREQUEST_XML);
        // Should we skip this request if the same source id is already queued or running?
        boolean skipIfJobRunning = data.getBooleanValue(FME_SKIP_IF_JOB_RUNNING);
        String sourceName = data.getString(FME_SOURCE_NAME);
        // Parse into transformation request
        Document xmlDoc = DocumentHelper.parseText(transformationRequestXml);
        // Create session
        try (IFMEServerSession session = createSession(pool, properties,
                "REQUEST_PORT","7071")) {
            // Built from the root element of the parsed document, so the request element must be
            // the document root.
            IFMETransformationRequest transformationRequest = FMETransformationRequest.getTransformationRequestFromNode(xmlDoc.getRootElement());
            IFMETransformationManager transformationMgr = session.getTransformationManager();
            if (skipIfJobRunning) {
                // Filter to determine whether source is already queued or running for scheduling.
                Map<String,String> filter = new HashMap<>();
                // Counts jobs still queued or pulled whose source is this schedule's name.
                // Example: if an earlier run from the same schedule is still queued, the count is
                // 1, so this run logs and returns without submitting.
                filter.put("JOB_STATUS", "QUEUED_OR_PULLED");
                filter.put("JOB_SOURCE_ID",sourceName);
                filter.put("JOB_SOURCE_TYPE", "SCHEDULES");
                long numJobsQueuedOrRunning = transformationMgr.getNumJobs(filter);
                if (numJobsQueuedOrRunning > 0) {
                    // On a skip, the early return leaves FME_SUBMITTED_JOBID holding whatever the
                    // previous run stored.
                    logger.inform(406440);
                    return;
                }
            }
            // Example: a returned id of 42 is stored as "42". Quartz persists changes to the map
            // only for jobs configured to keep their data.
            long jobID = transformationMgr.submitJob(transformationRequest);
            // Update job data with jobID
            data.put(FME_SUBMITTED_JOBID,String.valueOf(jobID));
        }
    }

    /**
     * Resolves the handler for execute. A missing key gives Transformation. A value that names no
     * constant makes valueOf throw IllegalArgumentException, which is unchecked and leaves execute
     * without being wrapped.
     */
    static JobType getTaskType(JobDataMap data) {
        if (!data.containsKey(FME_JOB_TYPE)) {
            // Default job type when none is given
            return JobType.Transformation;
        }
        return JobType.valueOf(data.getString(FME_JOB_TYPE));
    }

    /**
     * T is inferred from the variable the caller assigns to. SchedulerException from reading the
     * scheduler context is wrapped as JobExecutionException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T getContextKey(JobExecutionContext jobContext, String key) throws JobExecutionException {
        T result;
        try {
            SchedulerContext context = jobContext.getScheduler().getContext();
            result = (T)context.get(key);
        } catch (SchedulerException | ClassCastException e) {
            throw new JobExecutionException(e);
        }
        return result;
    }

    private static void executeNotification(JobDataMap data, FMEServerSessionConnectionPool pool, Properties properties) throws JobExecutionException {
        try {
            executeNotificationHelper(data,pool,properties);
        } catch (FMEServerException e) {
            throw new JobExecutionException(e);
        }
    }

    /**
     * A single message is built with the fixed label "schedule" and published once, so every
     * notifier subscribed to any listed topic gets the same message.
     */
    static void executeNotificationHelper(JobDataMap data, FMEServerSessionConnectionPool pool, Properties properties) throws FMEServerException {
        @SuppressWarnings("unchecked")
        List<String> topicNames = (List<String>)data.get(FME_NOTIFICATION_TOPICS);

        // Create notification
        Map<String,String> message = FMENotificationManager.createScheduleMessage("schedule");

        // Send notification (to all notifiers subscribed to topic)
        try (IFMEServerSession session = createSession(pool,properties,
                "NOTIFIER_REQUEST_PORT",
                "7072")) {
            // Uses the notifier port, "NOTIFIER_REQUEST_PORT" with default "7072", not the general
            // request port.
            IFMENotificationManager manager = session.getNotificationManager();
            IFMENotification notification = manager.createNotification(topicNames, message);
            manager.publishNotification(notification);
        }
    }

    private static void executeLdapSynchronize(JobDataMap data, FMEServerSessionConnectionPool pool, Properties properties) throws JobExecutionException {
        // Looks up the LDAP server by the name stored in the job data and synchronizes it inside
        // the same session.
        String serverName = data.getString(FME_LDAP_SERVER);
        try (IFMEServerSession session = createSession(pool,properties,
                "REQUEST_PORT",
                "7071")) {
            session.getSecurityManager().getLdapServer(serverName).synchronize();
        } catch (FMEServerException e) {
            throw new JobExecutionException(e);
        }
    }
    /**
     * The port setting is read through portProperty, with portDefault as fallback, for example
     * "REQUEST_PORT" and "7071". An empty directives map goes to getInternalInfo and then, with
     * the connection info, to checkOut, so entries added there reach the pool. The caller owns the
     * returned session and must close it, and every caller here does so with try-with-resources.
     */
    private static IFMEServerSession createSession(FMEServerSessionConnectionPool pool, Properties properties, String portProperty, String portDefault) throws FMEServerException {
        Map<String,String> directives = new HashMap<>();
        IFMEServerConnectionInfo info = FMEServerInternalSessionManager.getInternalInfo(portProperty, portDefault, properties, directives);
        return (IFMEServerSession)pool.checkOut(info, directives);
    }

    /**
     * Runs a cleanup pass on the cleanup port, "CLEANUP_REQUEST_PORT" with default "7081".
     */
    private static void executeCleanupDoCleanup(FMEServerSessionConnectionPool pool, Properties properties) throws JobExecutionException {
        try (IFMEServerSession session = createSession(pool, properties,
                "CLEANUP_REQUEST_PORT", "7081")) {
            session.getCleanupManager().doCleanup();
        } catch (FMEServerException e) {
            throw new JobExecutionException(e);
        }
    }

    /**
     * Uses the same cleanup port as executeCleanupDoCleanup but calls the resource check.
     */
    private static void executeCleanupDoResourceCheck(FMEServerSessionConnectionPool pool, Properties properties) throws JobExecutionException {
        try (IFMEServerSession session = createSession(pool, properties,
                "CLEANUP_REQUEST_PORT", "7081")) {
            session.getCleanupManager().doResourceCheck();
        } catch (FMEServerException e) {
            throw new JobExecutionException(e);
        }
    }

    /**
     * Asks the licensing manager to raise its license-expiry system event on the general request
     * port.
     */
    private static void executeSystemEventLicenseExpiryCheck(FMEServerSessionConnectionPool pool, Properties properties) throws JobExecutionException {
        try (IFMEServerSession session = createSession(pool, properties,
                "REQUEST_PORT", "7071")) {
            session.getLicensingManager().systemEventForLicenseExpiry();
        } catch (FMEServerException e) {
            throw new JobExecutionException(e);
        }
    }

    /**
     * Same session setup as the expiry check; only the licensing call differs.
     */
    private static void executeSystemEventLicenseLowCreditCheck(FMEServerSessionConnectionPool pool, Properties properties) throws JobExecutionException {
        try (IFMEServerSession session = createSession(pool, properties,
                "REQUEST_PORT", "7071")) {
            session.getLicensingManager().systemEventForLicenseLowCredit();
        } catch (FMEServerException e) {
            throw new JobExecutionException(e);
        }
    }

    /**
     * Uses the configuration port, "CONFIGURATION_REQUEST_PORT" with default "7077", for the
     * broadcast check.
     */
    private static void executeBroadcastCheck(FMEServerSessionConnectionPool pool, Properties properties) throws JobExecutionException {
        try (IFMEServerSession session = createSession(pool, properties,
                "CONFIGURATION_REQUEST_PORT", "7077")) {
            session.getConfigurationManager().broadcastCheck();
        } catch (FMEServerException e) {
            throw new JobExecutionException(e);
        }
    }
}
