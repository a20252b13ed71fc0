package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationFilter;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationMigrationJob;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEImport;

import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Creates, updates, lists and deletes configuration import and export jobs. Each job is addressed
 * by the long ID returned from the insert methods.
 */
public interface IMigrationManager {

    /**
     * Inserts the given import job.
     *
     * @param config         Import Configuration
     * @return The job ID of the job.
     * @throws FMEServerException if an error occurs
     */
    long insertMigrationImportJob(final ImportConfiguration config) throws FMEServerException;

    /**
     * Inserts the given export job.
     *
     * @param resourceName The export resource name.
     * @param contentType  The type of the content.
     * @return The job ID of the job.
     * @throws FMEServerException if an error occurs
     */
    long insertMigrationExportJob(IMigrationConstants.FMEConfigurationContentType contentType, IFMEConfigurationFilter filter,
                                  Map<String, String> nmDirectives,
                                  String packageDirectory, String packageName, boolean excludeSensitiveInfo, String resourceName,
                                  UUID userId, boolean pauseNotification,
                                  boolean disableProjectItems,
                                  boolean skipValidation) throws FMEServerException;

    /**
     * Updates the status of the job for the given job ID.
     *
     * @param jobId   The job ID of the job to update.
     * @param status  The job status value to replace with.
     * @throws FMEServerException if an error occurs
     */
    void updateMigrationJobDoneById(long jobId, IFMEConfigurationConstants.MigrationJobStatus status, String logFileWithPath) throws FMEServerException;

    /**
     * Updates the status of the job for the given job ID.
     *
     * @param jobId   The job ID of the job to update.
     * @param status  The job status value to replace with.
     * @throws FMEServerException if an error occurs
     */
    void updateMigrationJobStatusById(long jobId, IFMEConfigurationConstants.MigrationJobStatus status) throws FMEServerException;

    /**
     * Updates the status of the import job for the given job ID.
     *
     * @param jobId        The job ID of the job to update.
     * @param status       The job status value to replace with.
     * @throws FMEServerException if an error occurs
     */
    void updateImportStatusById(long jobId, ImportStatus status) throws FMEServerException;

    /**
     * Records the name of the primary project for the import job with the given ID.
     */
    void setImportPrimaryProject(final long jobId, final String name) throws FMEServerException;

    /**
     * Marks the given import job as having generated its preview.
     */
    void setImportPreviewGenerated(long jobId) throws FMEServerException;

    /**
     * Marks the given import job as failed and records the path of its log file. This is the
     * import-specific counterpart of updateMigrationJobDoneById, which also takes a log path.
     */
    void setImportFailed(long jobId, String logFileWithPath) throws FMEServerException;


    /**
     * Returns true if there are any running job.
     *
     * @return true if there are any running job
     * @throws FMEServerException if an error occurs
     */
    boolean hasRunningJob() throws FMEServerException;

    /**
     * Gets all the scheduled and running job.
     *
     * @return All the scheduled and running job.
     * @throws FMEServerException if an error occurs
     */
    List<IFMEConfigurationMigrationJob> getRunningJobs() throws FMEServerException;

    /**
     * Returns a list of all import/export job in the system.
     *
     * @return A list of all import/export job in the system.
     * @throws FMEServerException if an error occurs
     */
    List<IFMEConfigurationMigrationJob> getJobs() throws FMEServerException;

    /**
     * Returns a list of all import/export job with the given resource name in the system.
     *
     * @param resourceName The resource name of the import/export job.
     * @return List of all of the running/scheduled export job with the given resource name in the system.
     * @throws FMEServerException if an error occurs
     */
    List<IFMEConfigurationMigrationJob> getJobs(String resourceName) throws FMEServerException;

    /**
     * Returns a list of all import/export job with the given type.
     *
     * @param contentType The content type of the job to be retrieved.
     * @return List of all of the running/scheduled export job with the given content type in the system.
     * @throws FMEServerException if an error occurs
     */
    List<IFMEConfigurationMigrationJob> getJobs(IMigrationConstants.FMEConfigurationContentType contentType) throws FMEServerException;

    /**
     * Returns a list of all import/export job with the given resource name and type in the system.
     *
     * @param resourceName The resource name of the import/export job.
     * @param contentType  The content type of the job to be retrieved.
     * @return List of all of the running/scheduled export job with the given resource name and content type in the system.
     * @throws FMEServerException if an error occurs
     */
    List<IFMEConfigurationMigrationJob> getJobs(String resourceName, IMigrationConstants.FMEConfigurationContentType contentType) throws FMEServerException;

    /**
     * Returns the import/export job with the given job ID in the system.
     *
     * @param jobId The job id of the job in the system
     * @return IFMEConfigurationMigrationJob object with the given job ID.
     * @throws FMEServerException if an error occurs
     */
    IFMEConfigurationMigrationJob getJob(final long jobId) throws FMEServerException;


    /**
     * Deletes the completed job with the given ID.
     *
     * @param jobId The job id of the job.
     * @throws FMEServerException if an error occurs
     */
    void deleteCompletedJobById(final long jobId) throws FMEServerException;

    /**
     * Deletes the list of completed jobs of the given job IDs.
     *
     * @param jobIds The job ids of the job requested to delete.
     * @throws FMEServerException if an error occurs
     */
    void deleteCompletedJobs(final List<Long> jobIds) throws FMEServerException;

    /**
     * Retrieve a migration manager job's migration task's log file, the script file and the report.
     *
     * @param jobId      The job Id of which to get the file information.
     * @param socket     The socket channel to which the information will be written.
     * @param stream     Specify whether the stream mode is on.
     * @throws FMEServerException if an error occurs
     */
    void getJobLog(final long jobId, final SocketChannel socket, final boolean stream) throws FMEServerException;

    /**
     * Returns the import details for the given job ID. The ID is the one returned by
     * insertMigrationImportJob.
     */
    IFMEImport getImport(final long jobId) throws FMEServerException;
}
