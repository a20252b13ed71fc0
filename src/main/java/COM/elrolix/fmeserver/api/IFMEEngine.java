/*
 * Declares a read-only, encodable view of one FME engine: its manager node, instance, host,
 * platform, build, transaction port, success and failure counts with their maximums, its type, and
 * the job it is running.
 */
package COM.elrolix.fmeserver.api;

import COM.elrolix.fmeserver.api.management.distributed.FMEEngineType;

/**
 * Interface that defines the basic attributes of an FMEEngine instance.
 *
 */
public interface IFMEEngine extends IEncodable {
    public String getEngineManagerNodeName();

    public String getFMEInstanceName();

    public String getFMEHostName();

    public String getFMEPlatform();

    public int getFMEBuildNumber();

    public int getTransactionPort();

    public int getResultSuccessCount();

    public int getResultFailureCount();

    public int getMaxTransactionResultSuccess();

    public int getMaxTransactionResultFailure();

    /**
     * The job is given by its numeric ID, matching the long that IFMEJob.getID returns.
     */
    public long getCurrentJobID();

    public FMEEngineType getEngineType();
}
