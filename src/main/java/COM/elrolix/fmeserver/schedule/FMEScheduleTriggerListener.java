/*
 * Watches Quartz triggers only to report misfires; it never vetoes a run and ignores fired and
 * completed events.
 */
package COM.elrolix.fmeserver.schedule;

import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;

import org.quartz.JobExecutionContext;
import org.quartz.Trigger;
import org.quartz.TriggerListener;

public class FMEScheduleTriggerListener implements TriggerListener, IFMEServerInternalConstants
{
        private MessageLogger msgLogger_= null;

        FMEScheduleTriggerListener(MessageLogger messageLogger)
        {
                msgLogger_=messageLogger;
        }

        public String getName()
        {
                return FMEScheduleTriggerListener.class.getName();
        }

        @Override
        public void triggerFired(Trigger trigger, JobExecutionContext jobExecutionContext)
        {
        }

        /**
         * Always false, so every fired trigger runs its job; skipping a run is decided inside
         * FMEScheduleJob instead.
         */
        @Override
        public boolean vetoJobExecution(Trigger trigger, JobExecutionContext jobExecutionContext)
        {
                return false;
        }

        /**
         * Logs the trigger's group and name, the same pair the other listeners treat as a task's
         * category and name.
         */
        @Override
        public void triggerMisfired(Trigger trigger)
        {
                if(trigger.getPreviousFireTime()!=null)
                {
                        // not a new task starting for the first time - must be a missed schedule
                        // as opposed to an overdue first scheduling to be honored
                        msgLogger_.inform(kResTriggerMisfired, trigger.getKey().getGroup(), trigger.getKey().getName());
                }
        }

        @Override
        public void triggerComplete(Trigger trigger, JobExecutionContext jobExecutionContext, Trigger.CompletedExecutionInstruction instructionCode)
        {
        }

}
