package COM.elrolix.quartz.utils;

import COM.elrolix.fmeserver.api.FMETransformationRequest;
import COM.elrolix.fmeserver.api.schedule.IFMENotificationTaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETransformationTaskConfig;
import COM.elrolix.quartz.jobs.JobType;

import java.util.ArrayList;
import java.util.UUID;

import org.dom4j.DocumentHelper;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;

/**
 * Builds and reads the data maps of scheduled jobs.
 */
public final class ScheduleJobUtils {

    private ScheduleJobUtils() {
    }

    /**
     * The task type stored in the data map; a map without one is a transformation. valueOf is
     * case-sensitive and throws IllegalArgumentException for a name that is no JobType constant.
     */
    public static JobType getTaskType(JobDataMap data) {
        if (!data.containsKey("fme_job_type"))
            return JobType.Transformation;
        return JobType.valueOf(data.getString("fme_job_type"));
    }

    /** Returns the value stored under key in the scheduler context, or null when it is absent. */
    public static Object getContextKey(JobExecutionContext jobContext, String key) throws JobExecutionException {
        try {
            return jobContext.getScheduler().getContext().get(key);
        } catch (SchedulerException e) {
            throw new JobExecutionException(e);
        }
    }

    /**
     * The job runs the request as the runtime user when one is given, else as the task's user. The
     * task id is the job source, matching the sourceID directive ScheduleManager sets.
     */
    public static JobDataMap buildTransformationJob(IFMETransformationTaskConfig taskConfig, UUID userID,
            boolean skipIfJobRunning, UUID taskID, String runtimeUserName, UUID runtimeUserID) {
        JobDataMap data = new JobDataMap();
        data.put("fme_job_type", JobType.Transformation.toString());
        data.put("fme_transformationrequest_xml", FMETransformationRequest
                .addElement(taskConfig.getTransformationRequest(), DocumentHelper.createElement("ROOT")).asXML());
        data.put("fme_skip_if_job_running", skipIfJobRunning);
        data.put("fme_source_name", String.valueOf(taskID));
        data.put("fme_user_id", String.valueOf(runtimeUserID != null ? runtimeUserID : userID));
        if (runtimeUserName != null)
            data.put("fme_runtime_user_name", runtimeUserName);
        return data;
    }

    /** The task's category is the id of the automation that owns it. */
    public static JobDataMap buildNotificationJob(IFMENotificationTaskConfig taskConfig, String runtimeUserName) {
        JobDataMap data = new JobDataMap();
        data.put("fme_job_type", JobType.Notification.toString());
        data.put("fme_notification_topics", new ArrayList<>(taskConfig.getTopics()));
        data.put("fme_automation_id", taskConfig.getCategory());
        data.put("fme_automation_name", taskConfig.getAutomationName());
        data.put("fme_automation_logging_mode", taskConfig.getLoggingMode());
        data.put("fme_runtime_user_name", runtimeUserName);
        return data;
    }
}
