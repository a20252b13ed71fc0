/*
 * Instruction kinds for JobCommand; its payload constructors pick RUN_JOB and UTILITY.
 */
package COM.elrolix.fmeserver.jobs;

public enum JobCommandType
{
    RUN_JOB,
    WAKEUP,
    REFRESH,
    UTILITY,
}
