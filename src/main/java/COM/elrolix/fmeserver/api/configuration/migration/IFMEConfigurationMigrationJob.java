package COM.elrolix.fmeserver.api.configuration.migration;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.Date;

/**
 * Represents a configuration migration job, such as the job currently
 * running on the server.
 */
public interface IFMEConfigurationMigrationJob extends IEncodable, IFMEConfigurationConstants
{
    /**
     * @return The type of the Configuration Migration Job.
     */
    MigrationJobType getType();

    /**
     * @return The date/time the job was started.
     */
    Date getTimeStarted();

    /**
     * @return The user that started the job.
     */
    String getUserName();

    /**
     * @return the job's status as last reported by the server, null if none was reported
     */
    MigrationJobStatus getStatus();

    /**
     * @return the job's result text, which holds the failure message of a failed job
     */
    String getResult();

    /**
     * Returns the shared resource that holds the job's package.
     */
    String getResourceName();

    /**
     * Returns the path of the job's package within its shared resource.
     */
    String getPackagePath();
}
