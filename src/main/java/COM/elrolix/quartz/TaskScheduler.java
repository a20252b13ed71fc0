/*
 * Turns a schedule task into one Quartz job and its trigger. The old job is deleted,
 * ScheduleJobUtils builds a data map according to the task config's type, and the job is scheduled
 * with a trigger from buildTrigger. Scheduler failures are logged with their stack trace and
 * rethrown as FMEServerException, while the ClassCastException for an unknown config type is not
 * caught.
 */
package COM.elrolix.quartz;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.schedule.FMETask;
import COM.elrolix.fmeserver.api.schedule.FMETrigger;
import COM.elrolix.fmeserver.api.schedule.IFMECronTrigger;
import COM.elrolix.fmeserver.api.schedule.IFMEDateIntervalTrigger;
import COM.elrolix.fmeserver.api.schedule.IFMENotificationTaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.api.schedule.IFMETaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETransformationTaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETrigger;
import COM.elrolix.quartz.utils.ScheduleJobUtils;
import COM.elrolix.utility.MessageLogger;

import java.util.Date;
import java.util.UUID;

import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.CronScheduleBuilder;
import org.quartz.DateBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * Puts a schedule task into a Quartz scheduler: one job and one trigger, both keyed by the task's
 * name and category.
 */
public final class TaskScheduler {

    private TaskScheduler() {
    }

    /**
     * Replaces any job of the same key. A disabled task is only removed. Returns the first fire
     * time ("" for a disabled task).
     */
    public static String scheduleTask(Scheduler scheduler, IFMETask task, UUID userID,
            Class<? extends Job> jobClass, MessageLogger msgLogger) throws FMEServerException {
        IFMETaskConfig taskConfig = task.getTaskConfig();
        String category = taskConfig.getCategory();
        String name = taskConfig.getName();
        try {
            JobKey jobKey = JobKey.jobKey(name, category);
            // Deleting before the enabled check is what clears a disabled task. Quartz's deleteJob
            // also removes the job's triggers, so the new trigger can reuse the same key.
            scheduler.deleteJob(jobKey);
            if (!task.getIsEnabled())
                return "";

            JobDataMap data;
            // Transformation jobs get null runtime user values, so fme_user_id holds userID. The
            // task must be an FMETask, because its id becomes the job's source name.
            if (taskConfig instanceof IFMETransformationTaskConfig)
                data = ScheduleJobUtils.buildTransformationJob((IFMETransformationTaskConfig) taskConfig, userID,
                        task.getIsSkipIfJobRunning(), ((FMETask) task).getId(), null, null);
            else if (taskConfig instanceof IFMENotificationTaskConfig)
                data = ScheduleJobUtils.buildNotificationJob((IFMENotificationTaskConfig) taskConfig,
                        ((IFMENotificationTaskConfig) taskConfig).getRuntimeUserName());
            else
                throw new ClassCastException(taskConfig.getClass().getSimpleName());

            JobDetail job = JobBuilder.newJob(jobClass).withIdentity(jobKey).usingJobData(data).build();
            // scheduleJob returns the first time the trigger will fire, and FMETrigger.fromDate
            // turns that into the returned string.
            Date firstFire = scheduler.scheduleJob(job, buildTrigger(task.getTrigger(), name, category));
            return FMETrigger.fromDate(firstFire);
        } catch (SchedulerException e) {
            msgLogger.logStackTrace(e);
            throw new FMEServerException(e);
        }
    }

    /**
     * Cron triggers (cron and basicCron) use the Quartz cron expression. Interval triggers repeat
     * every repeatInterval units; an interval of 0 or less fires once at the start time.
     */
    private static Trigger buildTrigger(IFMETrigger fmeTrigger, String name, String category) {
        TriggerBuilder<Trigger> builder = TriggerBuilder.newTrigger().withIdentity(name, category);
        Date start = fmeTrigger.getStartTime();
        // A task without a start time starts when it is scheduled.
        builder.startAt(start != null ? start : new Date());
        if (fmeTrigger instanceof IFMECronTrigger) {
            builder.withSchedule(CronScheduleBuilder.cronSchedule(((IFMECronTrigger) fmeTrigger).getCronExpression()));
        } else {
            // Every trigger that is not a cron trigger is taken to be a date interval trigger.
            IFMEDateIntervalTrigger interval = (IFMEDateIntervalTrigger) fmeTrigger;
            // This early return also drops the end time, and with no schedule set Quartz fires the
            // trigger once.
            if (interval.getRepeatInterval() <= 0)
                return builder.build();
            // The unit is matched by constant name, so each interval unit needs a
            // DateBuilder.IntervalUnit of the same name. For example, repeatInterval 2 with unit
            // HOUR fires every two hours from the start.
            builder.withSchedule(CalendarIntervalScheduleBuilder.calendarIntervalSchedule()
                    .withInterval(interval.getRepeatInterval(), DateBuilder.IntervalUnit.valueOf(interval.getIntervalUnit().name())));
        }
        if (fmeTrigger.getEndTime() != null)
            builder.endAt(fmeTrigger.getEndTime());
        return builder.build();
    }
}
