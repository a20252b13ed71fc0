package COM.elrolix.quartz.jobs;

/**
 * The kinds of scheduled job. A job's type is stored by name under "fme_job_type" in its data map,
 * so renaming a constant stops stored jobs of that type from resolving.
 */
public enum JobType {
    Transformation, Notification, LdapSynchronize, AzureADSynchronize, CleanupDoCleanup, CleanupDoResourceCheck,
    SystemEventLicenseExpiry, SystemEventLicenseLowCredit, BroadcastSystemCheck, StreamRebalanceJobs,
    ResubmitJob, SendUsageData
}
