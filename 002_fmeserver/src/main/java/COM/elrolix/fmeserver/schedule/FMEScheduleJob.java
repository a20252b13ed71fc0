/*
 * Implements the Quartz job that every schedule entry runs: execute reads the job type from the
 * job's data map, treating a missing type as a transformation, and hands off to one static action
 * per type. Each action opens an internal server session of the kind it needs in
 * try-with-resources, so the session is closed even on failure. Each action also rewraps its
 * checked failures as JobExecutionException for Quartz and the job listener. A transformation run
 * can write the submitted job ID back into the same data map, and FMEScheduleJobListener reads it
 * after the run to decide what to log. The logger comes from the scheduler context, not from the
 * job data.
 */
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
import COM.elrolix.utility.ILogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;

public class FMEScheduleJob implements Job
{

        /**
         * Keys into each job's JobDataMap; the two public ones are visible outside this package,
         * the rest only within it.
         */
        final static String FME_TRANSFORMATIONREQUEST_XML="fme_transformationrequest_xml";
        /**
         * Written by executeTransformationHelper as text after a successful submission; absent
         * when the run was skipped or failed before submitting.
         */
        final static String FME_SUBMITTED_JOBID="fme_submitted_jobid";
        public final static String FME_JOB_TYPE="fme_job_type";
        final static String FME_NOTIFICATION_TOPICS="fme_notification_topics";
        public final static String FME_LDAP_SERVER="fme_ldap_server";
        final static String FME_SOURCE_NAME="fme_source_name";
        final static String FME_SKIP_IF_JOB_RUNNING="fme_skip_if_job_running";


        /**
         * Key into the scheduler context rather than the job data map; getContextKey looks it up
         * there.
         */
        final static String FME_MESSAGE_LOGGER="fme_message_logger";

        /**
         * Stored under FME_JOB_TYPE by constant name and parsed back with valueOf, so renaming a
         * constant breaks any data map that holds the old name.
         */
        public enum JobType
        {
                Transformation, Notification, LdapSynchronize,
                CleanupDoCleanup, CleanupDoResourceCheck,
                SystemEventLicenseExpiry, SystemEventLicenseLowCredit,
                BroadcastSystemCheck,
        }

        @Override
        public void execute(JobExecutionContext context) throws JobExecutionException
        {
                JobDataMap data=context.getJobDetail().getJobDataMap();
                // Fetched before the type switch, so a failure reading the scheduler context fails
                // every job type, not only transformations.
                ILogger logger=getContextKey(context, FME_MESSAGE_LOGGER);
                JobType type=getTaskType(data);
                switch(type)
                {
                case Transformation:
                {
                        executeTransformation(data, logger);
                        break;
                }
                case Notification:
                {
                        executeNotification(data);
                        break;
                }
                case LdapSynchronize:
                {
                        executeLdapSynchronize(data);
                        break;
                }
                case CleanupDoCleanup:
                {
                        executeCleanupDoCleanup();
                        break;
                }
                case CleanupDoResourceCheck:
                {
                        executeCleanupDoResourceCheck();
                        break;
                }
                case SystemEventLicenseExpiry:
                {
                        executeSystemEventLicenseExpiryCheck();
                        break;
                }
                case SystemEventLicenseLowCredit:
                {
                        executeSystemEventLicenseLowCreditCheck();
                        break;
                }
                case BroadcastSystemCheck:
                {
                        executeBroadcastCheck();
                        break;
                }
                default:
                {
                        // Reached only if a constant is added to JobType without a matching case;
                        // the job then fails with the type name as its message.
                        throw new JobExecutionException(type.toString());
                }
                }
        }

        /**
         * Wraps XML parse and server failures so Quartz records the run as failed and passes the
         * exception to the job listener.
         */
        private static void executeTransformation(final JobDataMap data, final ILogger logger) throws JobExecutionException
        {
                try
                {
                        executeTransformationHelper(data, logger);
                }
                catch(DocumentException | FMEServerException e)
                {
                        throw new JobExecutionException(e);
                }
        }

        /**
         * The stored request XML is parsed before connecting, so malformed XML throws
         * DocumentException without opening a session. With skipping enabled, it counts this
         * schedule's QUEUED_OR_PULLED jobs. A count of 1, for example, logs an informational
         * message and returns without submitting or recording a job ID. Otherwise the new job ID
         * is stored in the data map as text.
         */
        static void executeTransformationHelper(final JobDataMap data, final ILogger logger) throws DocumentException, FMEServerException
        {
                String transformationRequestXml=data.getString(FME_TRANSFORMATIONREQUEST_XML);
                boolean skipIfJobRunning=data.getBooleanValue(FME_SKIP_IF_JOB_RUNNING);
                String sourceName=data.getString(FME_SOURCE_NAME);
                Document xmlDoc=DocumentHelper.parseText(transformationRequestXml);
                // The session is closed when the block exits, including the early return of a
                // skipped run.
                try (IFMEServerSession session=InternalClient.connect(Configuration.SessionType.Core))
                {
                        IFMETransformationRequest transformationRequest=FMETransformationRequest.getTransformationRequestFromNode(xmlDoc.getRootElement());
                        IFMETransformationManager transformationMgr=session.getTransformationManager();
                        if(skipIfJobRunning)
                        {
                                // The filter matches only jobs whose source is this schedule, by
                                // name, so jobs from other schedules never cause a skip.
                                final Map<String, String> filter=new HashMap<>();
                                filter.put("JOB_STATUS", "QUEUED_OR_PULLED");
                                filter.put("JOB_SOURCE_ID", sourceName);
                                filter.put("JOB_SOURCE_TYPE", "SCHEDULES");
                                long numJobsQueuedOrRunning=transformationMgr.getNumJobs(filter);
                                if(numJobsQueuedOrRunning>0)
                                {
                                        logger.inform(406440);
                                        return;
                                }
                        }
                        long jobID=transformationMgr.submitJob(transformationRequest);
                        // FMEScheduleJobListener reads this value after the run to log which job
                        // was submitted.
                        data.put(FME_SUBMITTED_JOBID, String.valueOf(jobID));
                }
        }

        /**
         * A missing key means Transformation; a name that matches no constant makes valueOf throw
         * IllegalArgumentException. Used by execute and by FMEScheduleJobListener before and after
         * each run.
         */
        static JobType getTaskType(final JobDataMap data)
        {
                if(!data.containsKey(FME_JOB_TYPE))
                {
                        // without a type set, the job is a transformation
                        return JobType.Transformation;
                }
                return JobType.valueOf(data.getString(FME_JOB_TYPE));
        }

        /**
         * Reads a value from the Quartz scheduler context and casts it, unchecked, to the type the
         * caller expects; a SchedulerException while getting the context is rethrown as
         * JobExecutionException.
         */
        @SuppressWarnings("unchecked")
        private static <T> T getContextKey(final JobExecutionContext jobContext, final String key) throws JobExecutionException
        {
                try
                {
                        SchedulerContext context=jobContext.getScheduler().getContext();
                        return (T)context.get(key);
                }
                catch(SchedulerException | ClassCastException e)
                {
                        throw new JobExecutionException(e);
                }
        }

        private static void executeNotification(final JobDataMap data) throws JobExecutionException
        {
                try
                {
                        executeNotificationHelper(data);
                }
                catch(FMEServerException e)
                {
                        throw new JobExecutionException(e);
                }
        }

        /**
         * Publishes a notification built from the fixed "schedule" message to the topics stored
         * under FME_NOTIFICATION_TOPICS, which must hold a List of topic-name strings. The cast is
         * unchecked, so a wrong element type only shows up when the list is used.
         */
        static void executeNotificationHelper(final JobDataMap data) throws FMEServerException
        {
                @SuppressWarnings("unchecked")
                final List<String> topicNames=(List<String>)data.get(FME_NOTIFICATION_TOPICS);

                // The message is built before the session is opened, so building it needs no
                // connection.
                Map<String, String> message=FMENotificationManager.createScheduleMessage("schedule");
                try (IFMEServerSession session=InternalClient.connect(Configuration.SessionType.Notifier))
                {
                        IFMENotificationManager manager=session.getNotificationManager();
                        IFMENotification notification=manager.createNotification(topicNames, message);
                        manager.publishNotification(notification);
                }
        }

        /**
         * Synchronises the LDAP server named in the data map through a Core session; the name is
         * passed on exactly as stored.
         */
        private static void executeLdapSynchronize(final JobDataMap data) throws JobExecutionException
        {
                String serverName=data.getString(FME_LDAP_SERVER);
                try (IFMEServerSession session=InternalClient.connect(Configuration.SessionType.Core))
                {
                        session.getSecurityManager().getLdapServer(serverName).synchronize();
                }
                catch(FMEServerException e)
                {
                        throw new JobExecutionException(e);
                }
        }

        /**
         * The two cleanup actions both use a Cleanup-type session and differ only in which
         * cleanup-manager call they make.
         */
        private static void executeCleanupDoCleanup() throws JobExecutionException
        {
                try (IFMEServerSession session=InternalClient.connect(Configuration.SessionType.Cleanup))
                {
                        session.getCleanupManager().doCleanup();
                }
                catch(FMEServerException e)
                {
                        throw new JobExecutionException(e);
                }
        }

        private static void executeCleanupDoResourceCheck() throws JobExecutionException
        {
                try (IFMEServerSession session=InternalClient.connect(Configuration.SessionType.Cleanup))
                {
                        session.getCleanupManager().doResourceCheck();
                }
                catch(FMEServerException e)
                {
                        throw new JobExecutionException(e);
                }
        }

        /**
         * Both license actions use a Core session and ask the licensing manager to raise the
         * matching system event.
         */
        private static void executeSystemEventLicenseExpiryCheck() throws JobExecutionException
        {
                try (IFMEServerSession session=InternalClient.connect(Configuration.SessionType.Core))
                {
                        session.getLicensingManager().systemEventForLicenseExpiry();
                }
                catch(FMEServerException e)
                {
                        throw new JobExecutionException(e);
                }
        }

        private static void executeSystemEventLicenseLowCreditCheck() throws JobExecutionException
        {
                try (IFMEServerSession session=InternalClient.connect(Configuration.SessionType.Core))
                {
                        session.getLicensingManager().systemEventForLicenseLowCredit();
                }
                catch(FMEServerException e)
                {
                        throw new JobExecutionException(e);
                }
        }

        /**
         * Runs the configuration manager's broadcast check through a Configuration-type session;
         * as in the other actions, only FMEServerException is wrapped.
         */
        private static void executeBroadcastCheck() throws JobExecutionException
        {
                try (IFMEServerSession session=InternalClient.connect(Configuration.SessionType.Configuration))
                {
                        session.getConfigurationManager().broadcastCheck(null);
                }
                catch(FMEServerException e)
                {
                        throw new JobExecutionException(e);
                }
        }

}
