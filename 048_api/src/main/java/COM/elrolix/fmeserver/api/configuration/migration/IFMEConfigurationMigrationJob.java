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
}
