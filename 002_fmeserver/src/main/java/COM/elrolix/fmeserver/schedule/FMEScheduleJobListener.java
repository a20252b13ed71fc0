/*
 * Logs the progress of scheduled jobs. Before a run it logs transformation jobs only. After a run
 * it warns about a job of any type that threw, then for transformations reports the job ID that
 * FMEScheduleJob stored in the data map, or warns that none was submitted.
 */
package COM.elrolix.fmeserver.schedule;

import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.utility.MessageLogger;

import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobListener;

public class FMEScheduleJobListener implements JobListener, IFMEServerInternalConstants
{
        private MessageLogger msgLogger_;

        FMEScheduleJobListener(MessageLogger messageLogger)
        {
                msgLogger_=messageLogger;
        }

        public String getName()
        {
                return FMEScheduleJobListener.class.getName();
        }

        @Override
        public void jobExecutionVetoed(JobExecutionContext jobExecutionContext)
        {
        }

        @Override
        public void jobToBeExecuted(JobExecutionContext jobExecutionContext)
        {
                JobDetail job=jobExecutionContext.getJobDetail();
                // Job group and name serve as the task's category and name in the log message.
                if(FMEScheduleJob.getTaskType(job.getJobDataMap())!=FMEScheduleJob.JobType.Transformation)
                {
                        return;
                }
                String category=job.getKey().getGroup();
                String name=job.getKey().getName();
                msgLogger_.inform(406409, category, name);
        }

        @Override
        public void jobWasExecuted(JobExecutionContext jobExecutionContext, JobExecutionException jobExecutionException)
        {
                JobDetail job=jobExecutionContext.getJobDetail();

                final String category=job.getKey().getGroup();
                final String name=job.getKey().getName();

                // This warning comes before the type check, so failures of every job type are
                // reported, not only transformations.
                if(jobExecutionException!=null)
                {
                        msgLogger_.warn(406427, category, name, jobExecutionException.getLocalizedMessage());
                }
                if(FMEScheduleJob.getTaskType(job.getJobDataMap())!=FMEScheduleJob.JobType.Transformation)
                {
                        return;
                }
                final JobDataMap data=job.getJobDataMap();
                final String jobID=data.getString(FMEScheduleJob.FME_SUBMITTED_JOBID);
                final boolean skipIfJobRunning=data.getBooleanValue(FMEScheduleJob.FME_SKIP_IF_JOB_RUNNING);
                // A missing ID with skipping enabled is the expected result of a run skipped
                // because an earlier one was still queued or running, so nothing more is logged;
                // any exception has already been warned about above.
                if(jobID==null && skipIfJobRunning)
                {
                        return;
                }
                // With skipping off, a submission that threw before the ID was written produces
                // both the failure warning above and this no-job warning.
                if(jobID==null)
                {
                        msgLogger_.warn(406411, category, name);
                }
                else
                {
                        msgLogger_.inform(406410, jobID, category, name);
                }
        }
}
