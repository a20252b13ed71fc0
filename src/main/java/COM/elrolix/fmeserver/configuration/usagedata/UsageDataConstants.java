/*
 * Holds the fixed names used by the usage-data feature: the schedule category and name, the JSON
 * keys of the request and deployment fields, and the keys of each per-feature section.
 */
package COM.elrolix.fmeserver.configuration.usagedata;

import COM.elrolix.fmeserver.configuration.ConfigurationManager;
import COM.elrolix.quartz.jobs.JobType;

public final class UsageDataConstants {

    /**
     * Private so the class only serves as a holder of constants and is never instantiated.
     */
    private UsageDataConstants() {}

    /**
     * The category is the fully qualified name of ConfigurationManager, so renaming or moving that
     * class changes the category.
     */
    public static final String kUsageDataScheduleCategory = ConfigurationManager.class.getName();
    /**
     * Taken from the SendUsageData job type's toString, which ties the schedule name to that enum
     * constant.
     */
    public static final String kUsageDataScheduleName = JobType.SendUsageData.toString();

    public static final String kUsageStatsID = "id";
    public static final String kCode = "code";
    public static final String kRequestVerifier = "verifier";
    public static final String kRequestID = "requestID";
    public static final String kRequestDate = "date";

    public static final String kDeploymentBuild = "build";
    public static final String kDeploymentVersion = "version";
    public static final String kDeploymentPlatform = "platform";
    public static final String kDeploymentDatabaseType = "database";
    public static final String kProxyEnabled = "proxyEnabled";
    public static final String kVersionControlEnabled = "versionControlEnabled";

    public static final String kAutomations = "automations";
    public static final String kSchedules = "schedules";
    public static final String kApps = "apps";
    public static final String kStreams = "streams";
    public static final String kCompletedJobs = "completedJobs";
    public static final String kWorkspaces = "workspaces";
    public static final String kEngines = "engines";
    public static final String kAccounts = "accounts";
    public static final String kNotifications = "notifications";

    /**
     * 86400 seconds per day times 7 days gives 604800.
     */
    public static final int kWeekInSeconds = 86400 * 7;

}
