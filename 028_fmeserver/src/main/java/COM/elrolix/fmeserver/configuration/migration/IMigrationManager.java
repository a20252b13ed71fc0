package COM.elrolix.fmeserver.configuration.migration;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEPropertyAccessor;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationConstants;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationFilter;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationMigrationJob;

import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.Map;

/**
 * Configuration migration APIs
 *
 */
public interface IMigrationManager {

    /**
     * Configuration properties
     *
     * @return Properties for migration process
     */
    IFMEPropertyAccessor getProperties();

    /**
     * Content of the configuration package
     *
     * @return Filter for migrated content
     */
    IFMEConfigurationFilter getContentFilter();

    /**
     * Import the content of configuration package to the running server
     *
     * @param contentType       System and/or Projects
     * @param sysImportMode     Insert or Update
     * @param projImportMode    Insert or Update (projects)
     * @param disableProjectItems Disable project items after an import is performed
     * @param nmDirectiveArgs   Map of possible NM directive arguments (Key ==> "--linux_folder", Value ==> Linux path
     * @param packagePath       Configuration package location
     * @param packageName       Direct configuration package name, takes precedence over package path (optional)
     * @param pauseNotification keepTopic(N) subscriptions or delete them
     * @param resourceName      Resource name of the configuration package
     * @param nmDirectives      Command line format of all multi-platform NM substitution directives
     * @param excludeSensitiveInfo     Remove user and user groups
     * @return Identifier of submitted job
     * @throws FMEServerException Configuration exception
     */
    long insertMigrationImportJob( IMigrationConstants.FMEConfigurationContentType contentType, IMigrationConstants.FMEConfigurationImportMode sysImportMode, IMigrationConstants.FMEConfigurationImportMode projImportMode,
                                   boolean disableProjectItems, Map<String, String> nmDirectiveArgs, String packagePath, String packageName, boolean pauseNotification, String resourceName,
                                   String nmDirectives, boolean excludeSensitiveInfo) throws FMEServerException;

    /**
     * Create a configuration package
     *
     * @param contentType       System and/or Projects
     * @param components        Select what components to export
     * @param nmDirectiveArgs   Map of possible NM directive arguments (Key ==> "--linux_folder", Value ==> Linux path
     * @param packagePath       Optional destination directory
     * @param packageName       Optional configuration package name
     * @param excludeSensitiveInfo     Remove user and user groups
     * @param resourceName      Resource name of the configuration package
     * @param nmDirectives      Command line format of all NM directives
     * @param pauseNotification keepTopic(N) subscriptions or delete them
     * @return Identifier of submitted job
     * @throws FMEServerException Configuration exception
     */
    long insertMigrationExportJob( IMigrationConstants.FMEConfigurationContentType contentType, IFMEConfigurationFilter components, Map<String, String> nmDirectiveArgs,
                                   String packagePath, String packageName, boolean excludeSensitiveInfo, String resourceName, String nmDirectives, boolean pauseNotification) throws FMEServerException;

    /**
     * Update a job to indicate that it has been processed
     *
     * @param jobId  The ID of the job to update
     * @param status Status must be FAILED or SUCCEEDED
     * @param reason Reason of job failure
     * @throws FMEServerException Configuration exception
     */
    void updateMigrationJobDoneById(long jobId, IFMEConfigurationConstants.MigrationJobStatus status, String reason) throws FMEServerException;

    /**
     * Update a job to indicate that it has started
     *
     * @param jobId  The ID of the job to update
     * @param status IN_PROCESS
     * @throws FMEServerException Configuration exception
     */
    void updateMigrationJobStatusById(long jobId, IFMEConfigurationConstants.MigrationJobStatus status) throws FMEServerException;

    /**
     * Check if some Import/Export jobs are running
     *
     * @return true if some jobs are running
     * @throws FMEServerException Configuration exception
     */
    boolean hasRunningJob() throws FMEServerException;

    /**
     * Validate that the server state is compatible for a migration process
     *
     * @return true if an import or export is in process
     * @throws FMEServerException Configuration exception
     */
    boolean hasInProcessJob() throws FMEServerException;

    /**
     * Import/Export jobs that are IN_PROCESS, QUEUED or NOT_QUEUED
     *
     * @return Import/Export jobs
     * @throws FMEServerException Configuration exception
     */
    List<IFMEConfigurationMigrationJob> getRunningJobs() throws FMEServerException;

    /**
     * All configuration migration jobs(running or done)
     *
     * @return List of configuration migration jobs
     * @throws FMEServerException Configuration exception
     */
    List<IFMEConfigurationMigrationJob> getJobs() throws FMEServerException;

    /**
     * All configuration migration jobs (running or done)
     *
     * @param packageName Get all configuration jobs match this package name
     * @return List of configuration migration jobs matching the package name
     * @throws FMEServerException Configuration exception
     */
    List<IFMEConfigurationMigrationJob> getJobs(String packageName) throws FMEServerException;

    /**
     * All configuration migration jobs (running or done)
     *
     * @param contentType  Get all configuration jobs match this content type
     * @return List of configuration migration jobs matching the content type
     * @throws FMEServerException Configuration exception
     */
    List<IFMEConfigurationMigrationJob> getJobs(IMigrationConstants.FMEConfigurationContentType contentType) throws FMEServerException;

    /**
     * All configuration migration jobs (running or done)
     *
     * @param packageName Get all configuration jobs match this package name
     * @param contentType  Get all configuration jobs match this content type
     * @return List of configuration migration jobs matching the package name and content type
     * @throws FMEServerException Configuration exception
     */
    List<IFMEConfigurationMigrationJob> getJobs(String packageName, IMigrationConstants.FMEConfigurationContentType contentType) throws FMEServerException;

    /**
     * Get a specific job
     *
     * @param jobId Unique identifier of the job (any type, any status)
     * @return Configuration migration job
     * @throws FMEServerException Configuration exception
     */
    IFMEConfigurationMigrationJob getJob(long jobId) throws FMEServerException;

    /**
     * Delete a DONE migration job (import/export)
     *
     * @param deleteJobId Identifier of the job
     * @throws FMEServerException Configuration exception
     */
    void deleteCompletedJobById(long deleteJobId) throws FMEServerException;

    /**
     * Delete a list of DONE migration job (import/export)
     *
     * @param deleteJobIds List of job Ids
     * @throws FMEServerException Configuration exception
     */
    void deleteCompletedJobs(List<Long> deleteJobIds) throws FMEServerException;

    /**
     * Parse job log file (import or export) and add log lines to the output channel
     *
     * @param outputChannel Channel that receives messages
     * @param detailedLog   Return all log content if true, only last pass and results otherwise
     * @param jobId         Identifier of a job
     * @throws FMEServerException Configuration exception
     */
    void getJobLog(long jobId, SocketChannel outputChannel, boolean detailedLog) throws FMEServerException;
}
