/*
 * A Quartz job that reads its task type from the job data map and runs the matching action.
 * Notification and transformation jobs use loggers that the scheduler places in its context under
 * `fme_message_logger` and `fme_automations_logger`. Each other listed type opens an internal
 * client session of a chosen type, calls one manager method and closes the session through
 * try-with-resources. `FMEServerException` from those calls becomes `JobExecutionException`, and
 * an unlisted type throws one carrying the type name. `executeNotificationHelper` is
 * package-visible so that `FMEScheduler` can run a notification directly, outside Quartz.
 */
package COM.elrolix.fmeserver.schedule;

import COM.elrolix.fmeserver.Configuration;
import COM.elrolix.fmeserver.InternalClient;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;
import COM.elrolix.fmeserver.api.notification.FMENotificationManager;
import COM.elrolix.fmeserver.api.notification.IFMENotification;
import COM.elrolix.fmeserver.api.notification.IFMENotificationManager;
import COM.elrolix.fmeserver.plugin.AutomationsLogger;
import COM.elrolix.quartz.jobs.JobType;
import COM.elrolix.quartz.utils.ScheduleJobUtils;
import COM.elrolix.quartz.utils.ScheduleTransformationUtils;
import COM.elrolix.utility.LogCallback;
import COM.elrolix.utility.MessageLogger;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class FMEScheduleJob implements Job
{
    @Override
    @SuppressWarnings({"nls", "unchecked"})
    public void execute(JobExecutionContext context) throws JobExecutionException
    {
        JobDataMap data = context.getJobDetail().getJobDataMap();

        // Both loggers are looked up by the keys that `FMEScheduler.start` puts into the scheduler
        // context before Quartz starts.
        MessageLogger logger = (MessageLogger) ScheduleJobUtils.getContextKey(context, "fme_message_logger");
        AutomationsLogger automationsLogger =
            (AutomationsLogger) ScheduleJobUtils.getContextKey(
                context,
                "fme_automations_logger");

        // The task type stored in the data map decides which branch runs.
        JobType type = ScheduleJobUtils.getTaskType(data);
        switch(type)
        {
            case Notification:
                executeNotification(data, logger, automationsLogger);
                break;
            case Transformation:
                ScheduleTransformationUtils.executeTransformation(data, logger);
                break;
            case LdapSynchronize:
                // The LDAP server to synchronise is named by the `fme_ldap_server` entry.
                execute(Configuration.SessionType.Core,
                        session -> session.getSecurityManager().getLdapServer(data.getString("fme_ldap_server")).synchronize());
                break;
            case AzureADSynchronize:
                // The tenant entry must be a UUID string; `UUID.fromString` throws
                // `IllegalArgumentException` for any other format, and that exception is not
                // turned into `JobExecutionException`.
                execute(
                    Configuration.SessionType.Core,
                    session ->
                    session.
                        getSecurityManager().
                        synchronizeAzureTenant(
                            UUID.fromString(data.getString("fme_azure_ad_tenant"))));
                break;
            case CleanupDoCleanup:
                execute(Configuration.SessionType.Cleanup,
                        session -> session.getCleanupManager().doCleanup());
                break;
            case CleanupDoResourceCheck:
                execute(Configuration.SessionType.Cleanup,
                        session -> session.getCleanupManager().doResourceCheck());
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
                // The job id is stored as a string and read back as a long.
                execute(Configuration.SessionType.Core,
                session -> session.getTransformationManager().resubmitJob(
                    data.getLongFromString("fme_resubmit_jobid")));
                break;
            case SendUsageData:
                execute(Configuration.SessionType.Configuration,
                        session -> session.getDataCollectionManager().sendUsageData());
                break;
            default:
                // Listed types without a case here land in this branch, and the type name becomes
                // the exception message.
                throw new JobExecutionException(type.toString());
            
        }
    }

    @SuppressWarnings({"nls", "unchecked"})
    private static void executeNotification(
            JobDataMap data, 
            MessageLogger logger,
            AutomationsLogger automationsLogger) 
                throws JobExecutionException
    {
        // Wraps the helper's checked exception so that Quartz receives `JobExecutionException`.
        try {
            executeNotificationHelper(data, logger, automationsLogger);
        } catch (FMEServerException e) {
            throw new JobExecutionException(e);
        }
    }
    
    @SuppressWarnings({"nls", "unchecked"})
    static void executeNotificationHelper(
        JobDataMap data,
        MessageLogger msgLogger,
        AutomationsLogger automationsLogger)
        throws FMEServerException
    {
        // The unchecked casts expect these exact value types in the map; a different type fails
        // with `ClassCastException`.
        List<String> topicNames =
            (List<String>)data.get("fme_notification_topics");
        UUID automationId = UUID.fromString((String) data.get("fme_automation_id"));
        FMEAutomationLoggingMode loggingMode = (FMEAutomationLoggingMode) data.get("fme_automation_logging_mode");
        String automationName = (String)data.get("fme_automation_name");

        
        // `LogCallback` receives both the message logger and a consumer that appends each entry to
        // the automations log, tagged with this automation's id, name and logging mode.
        LogCallback callback = new LogCallback(msgLogger,
            (entry) -> {
                automationsLogger.append(
                    entry,
                    automationId,
                    automationName,
                    loggingMode);
            });
        // The schedule message carries the runtime user name as a key and value pair.
        Map<String, String> message = FMENotificationManager.createScheduleMessage(
                new String[] {
                        "runtimeUserName", //$NON-NLS-1$
                        data.getString("fme_runtime_user_name")
                });

        // A Notifier session is opened for this one publish and closed by try-with-resources.
        try(IFMEServerSession session =
                InternalClient.connect(Configuration.SessionType.Notifier)) {
            IFMENotificationManager manager = session.getNotificationManager();
            IFMENotification notification = manager.createNotification(topicNames, message);
            manager.publishNotification(notification);
            
            // The trigger-fired message is written only after publishing succeeds.
            callback.inform(IFMEServerInternalConstants.kResScheduleTriggerFired, new Object[]{});
        } catch (FMEServerException e)
        {
            // The failure is logged through the callback, so it also reaches the automations log,
            // and then it is rethrown wrapped.
            callback.error(e.getLocalizedMessage());
            throw new FMEServerException(e);
        }
    }
    
    /**
     * Opens a session of the given type, passes it to `function`, and turns `FMEServerException`
     * into `JobExecutionException`.
     */
    private static void execute(
            Configuration.SessionType type,
            SessionFunction function)
                throws JobExecutionException {
        
        try (IFMEServerSession session = InternalClient.connect(type)) {
            function.send(session);
        } catch (FMEServerException e) {
            throw new JobExecutionException(e);
        }
    }
    
    @FunctionalInterface
    private interface SessionFunction {
        void send(IFMEServerSession session) throws FMEServerException;
    }
}
