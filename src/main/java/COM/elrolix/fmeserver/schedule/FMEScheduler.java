/*
 * Turns the standby scheduler into an active one. `start` places the loggers in the Quartz context
 * and adds schedule, job and trigger listeners before starting Quartz. Tasks are removed by
 * category and name, or all at once. `triggerSchedule` runs a single task once on a one-thread
 * executor, building the same job data a Quartz job would use. `shutdown` stops Quartz if it was
 * started and then stops the executor.
 */
package COM.elrolix.fmeserver.schedule;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.schedule.FMETask;
import COM.elrolix.fmeserver.api.schedule.IFMENotificationTaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.api.schedule.IFMETaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETransformationTaskConfig;
import COM.elrolix.fmeserver.plugin.AutomationsLogger;
import COM.elrolix.quartz.utils.ScheduleJobUtils;
import COM.elrolix.quartz.utils.ScheduleTransformationUtils;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.dom4j.DocumentException;
import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;

public class FMEScheduler extends FMEStandbyScheduler {

    /**
     * With a single thread, manually triggered tasks run one at a time in the order they were
     * submitted.
     */
    private final ExecutorService executor_ =
        Executors.newFixedThreadPool(1);
    
    private final IScheduleManager scheduleManager_;
    private final AutomationsLogger automationsLogger_;
    
    public FMEScheduler(
        IScheduleManager scheduleManager,
        AutomationsLogger automationsLogger) {
        scheduleManager_ = scheduleManager;
        automationsLogger_ = automationsLogger;
    }
    
    @Override
    protected void start() throws FMEServerException {

        // Context entries and listeners are added after the parent's start and before
        // `scheduler_.start`, so jobs that fire at once already find their loggers and are logged.
        super.start();
        
        try {
            // Add context values to be used by the jobs
            SchedulerContext context = scheduler_.getContext();
            context.put("fme_message_logger", msgLogger_);
            context.put(
                "fme_automations_logger",
                automationsLogger_);
            
            // Scheduler listener for schedule events
            scheduler_.getListenerManager().addSchedulerListener(new FMEScheduleListener(scheduleManager_,
                    msgLogger_));
            
            // Job listener for logging
            scheduler_.getListenerManager().addJobListener(new FMEScheduleJobListener(msgLogger_));
            
            // Trigger listener for logging
            scheduler_.getListenerManager().addTriggerListener(new FMEScheduleTriggerListener(msgLogger_));
            
            // Now we can start the scheduler
            scheduler_.start();
            
            
        
        } catch (SchedulerException e) {
            msgLogger_.logStackTrace(e);
            throw new FMEServerException(e);
        }
    }
    
	public void shutdown() {
		
		try {
			msgLogger_.inform(IFMEServerInternalConstants.kResSchedulerShutdown, new Object[]{});
			// Quartz is shut down only when it exists and has been started.
			if (scheduler_ != null && scheduler_.isStarted()) {
				scheduler_.shutdown();
			}
		}
		catch (SchedulerException se) {
			// A scheduler failure is logged at inform level, and the executor is still stopped
			// afterwards.
			msgLogger_.inform(se.getLocalizedMessage());
		}
		// `shutdownNow` drops queued triggered tasks and interrupts the one that is running.
		executor_.shutdownNow();
	}
    
    public void clear() throws FMEServerException {
        try {
            msgLogger_.inform(IFMEServerInternalConstants.kResRemovingAllScheduleTasks, new Object[]{});
            scheduler_.clear();
        } catch (SchedulerException e) {
            msgLogger_.logStackTrace(e);
            throw new FMEServerException(e);
        }
    }
    
    public void removeTask(String category, String name) throws FMEServerException {
        try {
            msgLogger_.inform(IFMEServerInternalConstants.kResRemovingScheduleTask, new Object[]{category, name});
            // `JobKey.jobKey` takes the name first and the group second, and the category is used
            // as the group.
            scheduler_.deleteJob(JobKey.jobKey(name, category));
        } catch (SchedulerException e) {
            msgLogger_.logStackTrace(e);
            throw new FMEServerException(e);
        }
    }
    
    // Runs the task once, asynchronously, outside of the quartz scheduler
    void triggerSchedule(
            IFMETask task, 
            String runtimeUserName,
            UUID runtimeUserID)
    {
        Function function;

        IFMETaskConfig taskConfig = task.getTaskConfig();
        // The config type picks which job data map is built and which helper runs it.
        if(taskConfig instanceof IFMETransformationTaskConfig)
        {
            // The task must be an `FMETask` to supply its id; any other `IFMETask` implementation
            // fails this cast.
            final JobDataMap jobDataMap =
                ScheduleJobUtils.buildTransformationJob((IFMETransformationTaskConfig)taskConfig,
                                                        task.getUserID(),
                                                        task.getIsSkipIfJobRunning(),
                                                        ((FMETask) task).getId(),
                                                        runtimeUserName,
                                                        runtimeUserID);

            function = () -> ScheduleTransformationUtils.executeTransformationHelper(
                    jobDataMap,
                    msgLogger_);
        }
        else if(taskConfig instanceof IFMENotificationTaskConfig)
        {
            final JobDataMap jobDataMap =
                ScheduleJobUtils.buildNotificationJob((IFMENotificationTaskConfig)taskConfig, runtimeUserName);
            function = () -> FMEScheduleJob.executeNotificationHelper(
                    jobDataMap,
                    msgLogger_,
                    automationsLogger_);
        }
        else
        {
            // An unsupported config type throws to the caller at once, before anything is queued.
            throw new ClassCastException(taskConfig.getClass().getSimpleName());
        }
        
        // The caller returns at once; any exception from the task is only logged on the executor
        // thread.
        executor_.submit(() -> {
            try {
                function.execute();
            } catch (Exception e) {
                msgLogger_.error(
                    IFMEServerInternalConstants.kResErrorWhileTriggering, 
                    new Object[] {e.getLocalizedMessage()});
            } 
        });
    }
    
    @FunctionalInterface
    private interface Function {
        void execute() throws DocumentException, FMEServerException;
    }
}
