/*
 * Wraps one instruction handed to an engine. It is a RUN_JOB carrying a JobRequest, a UTILITY
 * carrying a UtilityEngineRequest, or a bare type with no payload. Each constructor sets one
 * payload at most and nulls the other, so at most one Optional getter is non-empty. reset clears
 * both payloads and turns the instance into WAKEUP.
 */
package COM.elrolix.fmeserver.jobs;

import COM.elrolix.fmeserver.JobRequest;
import COM.elrolix.fmeserver.jobs.utilityengine.UtilityEngineRequest;

import java.util.Optional;

public class JobCommand
{
    private JobCommandType type;
    private JobRequest jobRequest;
    private UtilityEngineRequest utilityRequest;

    public JobCommand(JobCommandType type)
    {
        this.type = type;
        this.jobRequest = null;
        this.utilityRequest = null;
    }

    public JobCommand(JobRequest jobRequest)
    {
        this.type = JobCommandType.RUN_JOB;
        this.jobRequest = jobRequest;
        this.utilityRequest = null;
    }

    public JobCommand(UtilityEngineRequest utilityRequest)
    {
        this.type = JobCommandType.UTILITY;
        this.jobRequest = null;
        this.utilityRequest = utilityRequest;
    }

    public JobCommandType getType()
    {
        return this.type;
    }

    /**
     * Empty when the command was built from a type alone, from a utility request, or after reset.
     */
    public Optional<JobRequest> getJobRequest()
    {
        return Optional.ofNullable(this.jobRequest);
    }

    public Optional<UtilityEngineRequest> getUtilityRequest()
    {
        return Optional.ofNullable(this.utilityRequest);
    }

    public void reset()
    {
        this.type = JobCommandType.WAKEUP;
        this.jobRequest = null;
        this.utilityRequest = null;
    }
}
