/*
 * Reacts to Quartz scheduler-wide events. Lifecycle changes and errors are written to the message
 * logger by resource key. When a trigger is finalized, meaning it will fire no more, the matching
 * task is disabled through IScheduleManager. The job and trigger add, remove, pause and resume
 * callbacks, standby and data-cleared do nothing.
 */
package COM.elrolix.fmeserver.schedule;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;

import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SchedulerException;
import org.quartz.SchedulerListener;
import org.quartz.Trigger;
import org.quartz.TriggerKey;

public class FMEScheduleListener implements SchedulerListener, IFMEServerInternalConstants
{
        /**
         * Used only by triggerFinalized, to check for and disable the task that a finished trigger
         * belongs to.
         */
        private IScheduleManager scheduleManager_;
        private MessageLogger msgLogger_;

        /**
         * Static, so finalize handling is serialised across every instance of this listener in the
         * JVM, not only within one.
         */
        private static final Object tasklock=new Object();

        FMEScheduleListener(IScheduleManager scheduleManager, MessageLogger messageLogger)
        {
                scheduleManager_=scheduleManager;
                msgLogger_=messageLogger;
        }

        @Override
        public void jobAdded(JobDetail jobDetail)
        {
        }

        @Override
        public void jobDeleted(JobKey jobKey)
        {
        }

        @Override
        public void jobScheduled(Trigger trigger)
        {
        }

        @Override
        public void jobUnscheduled(TriggerKey triggerKey)
        {
        }

        @Override
        public void jobPaused(JobKey jobKey)
        {
        }

        @Override
        public void jobsPaused(String groupName)
        {
        }

        @Override
        public void jobResumed(JobKey jobKey)
        {
        }

        @Override
        public void jobsResumed(String groupName)
        {
        }

        /**
         * Scheduler errors are logged at informational level with the Quartz message and the
         * exception's text, followed by its stack trace.
         */
        @Override
        public void schedulerError(String message, SchedulerException exception)
        {
                msgLogger_.inform(kResInternalSchedulerError, message, exception.getLocalizedMessage());
                msgLogger_.logStackTrace(exception);
        }

        @Override
        public void schedulerInStandbyMode()
        {
        }

        @Override
        public void schedulerShutdown()
        {
                msgLogger_.inform(kResInternalSchedulerShutdown);
        }

        @Override
        public void schedulerShuttingdown()
        {
                msgLogger_.inform(kResInternalSchedulerShuttingDown);
        }

        @Override
        public void schedulerStarted()
        {
                msgLogger_.inform(kResInternalSchedulerStarted);
        }

        @Override
        public void schedulerStarting()
        {
                msgLogger_.inform(kResInternalSchedulerStarting);
        }

        @Override
        public void schedulingDataCleared()
        {
        }

        /**
         * The trigger's group and name are used as the task's category and name: a trigger keyed
         * group "A", name "b" disables task b in category A. If that task no longer exists,
         * nothing is logged or changed. Manager failures are only logged as a stack trace, since
         * this callback declares no exceptions.
         */
        @Override
        public void triggerFinalized(Trigger trigger)
        {
                synchronized(tasklock)
                {
                        try
                        {
                                String category=trigger.getKey().getGroup();
                                String name=trigger.getKey().getName();
                                // The check and the disable run under the same lock, so two
                                // finalize callbacks cannot interleave between them.
                                if(!scheduleManager_.taskExists(category, name))
                                {
                                        return;
                                }
                                msgLogger_.inform(kResDisablingScheduledTask, category, name);
                                scheduleManager_.disableTask(category, name);
                        }
                        catch(FMEServerException e)
                        {
                                msgLogger_.logStackTrace(e);
                        }

                }
        }

        @Override
        public void triggersPaused(String triggerGroup)
        {
        }

        @Override
        public void triggersResumed(String triggerGroup)
        {
        }

        @Override
        public void triggerPaused(TriggerKey triggerKey)
        {
        }

        @Override
        public void triggerResumed(TriggerKey triggerKey)
        {
        }
}
