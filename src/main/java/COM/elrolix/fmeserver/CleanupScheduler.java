/*
 * Reschedules two repeating cleanup jobs, a resource check and a cleanup task, on a shared standby
 * scheduler using intervals read from the cleanup configuration. Each update unschedules the job
 * under the shared category and name, registers a repeat-forever job whose data map carries its
 * job type, and logs the interval; a SchedulerException is rethrown as FMEServerException with a
 * localized message.
 */
package COM.elrolix.fmeserver;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.cleanup.IFMECleanupConfig;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.schedule.FMEStandbyScheduler;
import COM.elrolix.quartz.jobs.JobType;
import COM.elrolix.utility.MessageLogger;

import java.util.HashMap;
import java.util.Map;

import org.quartz.SchedulerException;

public class CleanupScheduler implements IFMEServerInternalConstants {

    /**
     * Supplied by the caller and used by both update methods, so both jobs sit in the same
     * scheduler under the same category.
     */
    private final FMEStandbyScheduler scheduler_;
    
    public CleanupScheduler(FMEStandbyScheduler scheduler) {
        scheduler_ = scheduler;
    }
    
    /**
     * Uses the watch interval; the job name and its fme_job_type entry are both the
     * CleanupDoResourceCheck string.
     */
    public void updateResourceCheckerSchedule(final IFMECleanupConfig config,
    		final MessageLogger logger) throws FMEServerException {
        final String category = "COM.elrolix.fmeserver.CleanupManager";
        final String name = JobType.CleanupDoResourceCheck.toString();
        final long interval = config.getWatchInterval();
        final Map<String, String> jobData = new HashMap<>();
        jobData.put("fme_job_type", JobType.CleanupDoResourceCheck.toString());
        try {
            // Unscheduling first lets each call replace the job registered under this category and
            // name before the new one is added.
            scheduler_.unscheduleTask(category, JobType.CleanupDoResourceCheck.toString());
            scheduler_.scheduleRepeatForeverTask(category, name,
                    (int) interval, jobData);
            logger.inform(INFO_408836, interval);
        } catch (SchedulerException e) {
            throw new FMEServerException(
                    logger.getMessageResourceString(
                            ERROR_408837,
                            e.getLocalizedMessage()));
        }
    }
    
    /**
     * Mirrors the resource-check update but uses the task interval and CleanupDoCleanup, logging
     * INFO_408835 instead of INFO_408836; both methods report failure with ERROR_408837.
     */
    public void updateCleanupTaskSchedule(final IFMECleanupConfig config,
    		final MessageLogger logger) throws FMEServerException {
        final String category = "COM.elrolix.fmeserver.CleanupManager";
        final String name = JobType.CleanupDoCleanup.toString();
        final long interval = config.getTaskInterval();
        final Map<String, String> jobData = new HashMap<>();
        jobData.put("fme_job_type", JobType.CleanupDoCleanup.toString());
        try {
            scheduler_.unscheduleTask(category, JobType.CleanupDoCleanup.toString());
            scheduler_.scheduleRepeatForeverTask(category, name,
                    (int) interval, jobData);
            logger.inform(INFO_408835, interval);
        } catch (SchedulerException e) {
            throw new FMEServerException(
                    logger.getMessageResourceString(
                            ERROR_408837,
                            e.getLocalizedMessage()));
        }
    }
    
}
