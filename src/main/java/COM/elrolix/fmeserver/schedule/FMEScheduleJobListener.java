/*
 * A Quartz job listener that writes job events to the message logger. An execution exception is
 * logged as a warning for every job type. Submission start and outcome are logged only for
 * transformation jobs, and a transformation skipped because a job was already running is not
 * reported.
 */
package COM.elrolix.fmeserver.schedule;

import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.quartz.jobs.JobType;
import COM.elrolix.quartz.utils.ScheduleJobUtils;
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
		msgLogger_ = messageLogger;
	}

	@Override
	public String getName()
	{
		// Quartz identifies listeners by name, and the class name keeps that name stable.
		return FMEScheduleJobListener.class.getName();
	}

	@Override
	public void jobExecutionVetoed(JobExecutionContext jobExecutionContext)
	{

	}

	@Override
	public void jobToBeExecuted(JobExecutionContext jobExecutionContext)
	{
		JobDetail job = jobExecutionContext.getJobDetail();
        
        // Jobs other than transformations get no "submitting" message.
        if (ScheduleJobUtils.getTaskType(job.getJobDataMap()) != JobType.Transformation) {
            return;
        }
        
		// The job key's group is reported as the category.
		String category = job.getKey().getGroup();
		String name = job.getKey().getName();

		msgLogger_.inform(kResSubmittingJob, new Object[]{category, name});

	}

	@Override
	public void jobWasExecuted(JobExecutionContext jobExecutionContext, JobExecutionException jobExecutionException)
	{
        JobDetail job = jobExecutionContext.getJobDetail();

        String category = job.getKey().getGroup();
        String name = job.getKey().getName();
        
        // Runs before the type check, so a failed job of any type is logged.
        if (jobExecutionException != null) {
            msgLogger_.warn(
                kResJobSubmissionGenError,
                new Object[]{
                    category, 
                    name, 
                    jobExecutionException.getLocalizedMessage()
                });
        }
        
        if (ScheduleJobUtils.getTaskType(job.getJobDataMap()) != JobType.Transformation) {
            return;
        }
        
		JobDataMap data = job.getJobDataMap();
		// A missing submitted job id means no transformation job was submitted on this run.
		String jobID = data.getString("fme_submitted_jobid");
		boolean skipIfJobRunning = data.getBooleanValue("fme_skip_if_job_running");
		
        // With no id and the skip flag set, nothing is logged; with no id and the flag false, a
        // failure warning is logged; with an id, the submission is logged.
        if (jobID == null && skipIfJobRunning) {
            // The transformation was not started because it was skipped
            return;
        }
		
		if (jobID == null) {
			msgLogger_.warn(kResJobSubmissionFailed, new Object[]{category, name});
		} else {
			msgLogger_.inform(kResJobSubmitted, new Object[]{jobID, category, name});
		}
	}

}
