package COM.elrolix.fmeserver.api.configuration.migration;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.sharedresource.IFMEPath;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 *  The methods in the class allow the caller to do data migrations
 * 
 */
public interface IFMEConfigurationMigrationManager {
	
	/**
	 * Synchronously runs a Data Migration Export job.
	 * 
	 * @param packageFilename
	 *            Name of the file to write the export data.
	 * @param directives
	 *            A dictionary of all the directives that the FME Server will
	 *            apply during the export. For a list of supported directives,
	 *            see IFMEConfigurationConstants.
	 * @param configFilter
	 *            The filter to apply to the export, defining what to export.
	 * @param skipValidation
	 *            Skip validation
	 * @param skipMissingItems
	 *            Skip items exported from the system that cannot be located, do
	 *            not export them
	 * @param userId
	 *            id of the user performing this task
	 * @return The ID of the job. This can be used to get details of the job.
	 *         Pass the id to the method 
	 *         @see #getJob(long).
	 */
	long exportPackage(IFMEConfigurationConstants.MigrationContentType contentType, String sharedResourceName, IFMEPath path, String packageFilename, Map<String, String> directives, IFMEConfigurationFilter configFilter, boolean skipValidation, boolean skipMissingItems, UUID userId) throws FMEServerException;

	/**
	 * Synchronously runs a Data Migration Export job.
	 * 
	 * @param packageFilename
	 *            Name of the file to write the export data.
	 * @param directives
	 *            A dictionary of all the directives that the FME Server will
	 *            apply during the export. For a list of supported directives,
	 *            see IFMEConfigurationConstants.
	 * @param configFilter
	 *            The filter to apply to the export, defining what to export.
	 * @param userId
	 *            id of the user performing this task
	 * @return The ID of the job. This can be used to get details of the job.
	 *         Pass the id to the method 
	 *         @see #getJob(long).
	 */
	long exportPackage(IFMEConfigurationConstants.MigrationContentType contentType, String sharedResourceName, IFMEPath path, String packageFilename, Map<String, String> directives, IFMEConfigurationFilter configFilter, UUID userId) throws FMEServerException;

	/**
	 * Synchronously runs a Data Migration Export job.
	 * 
	 * @param packageFilename
	 *            Name of the file to write the export data.
	 * @param directives
	 *            A dictionary of all the directives that the FME Server will
	 *            apply during the export. For a list of supported directives,
	 *            see IFMEConfigurationConstants.
	 * @param configFilter
	 *            The filter to apply to the export, defining what to export.
	 * @return The ID of the job. This can be used to get details of the job.
	 *         Pass the id to the method 
	 *         @see #getJob(long).
	 */
	long exportPackage(IFMEConfigurationConstants.MigrationContentType contentType, String sharedResourceName, IFMEPath path, String packageFilename, Map<String, String> directives, IFMEConfigurationFilter configFilter) throws FMEServerException;

	/**
	 * Asynchronously runs a Data Migration Export job.
	 * 
	 * @param directives
	 *            A dictionary of all the directives that the FME Server will
	 *            apply during the export. For a list of supported directives,
	 *            see IFMEConfigurationConstants.
	 * @param configFilter
	 *            The filter to apply to the export, defining what to export.
	 * @param skipValidation
	 *            Skip validation
	 * @param skipMissingItems
	 *            Skip items exported from the system that cannot be located, do
	 *            not export them
	 * @param userId
	 *            id of the user performing this task
	 * @return The ID of the job. This can be used to get details of the job.
	 *         Pass the id to the method 
	 *         @see #getJob(long).
	 */

	long exportPackageJob(IFMEConfigurationConstants.MigrationContentType contentType, String sharedResourceName, IFMEPath retrievalPath, Map<String, String> directives, IFMEConfigurationFilter configFilter, Map<String, String> nmDirectives, boolean skipValidation, boolean skipMissingItems, UUID userId) throws FMEServerException;

	/**
	 * Asynchronously runs a Data Migration Export job.
	 * 
	 * @param directives
	 *            A dictionary of all the directives that the FME Server will
	 *            apply during the export. For a list of supported directives,
	 *            see IFMEConfigurationConstants.
	 * @param configFilter
	 *            The filter to apply to the export, defining what to export.
	 * @param userId
	 *            id of the user performing this task
	 * @return The ID of the job. This can be used to get details of the job.
	 *         Pass the id to the method 
	 *         @see #getJob(long).
	 */
	long exportPackageJob(IFMEConfigurationConstants.MigrationContentType contentType, String sharedResourceName, IFMEPath retrievalPath, Map<String, String> directives, IFMEConfigurationFilter configFilter, Map<String, String> nmDirectives, UUID userId) throws FMEServerException;
	
	/**
	 * Asynchronously runs a Data Migration Export job.
	 * 
	 * @param directives
	 *            A dictionary of all the directives that the FME Server will
	 *            apply during the export. For a list of supported directives,
	 *            see IFMEConfigurationConstants.
	 * @param configFilter
	 *            The filter to apply to the export, defining what to export.
	 * @return The ID of the job. This can be used to get details of the job.
	 *         Pass the id to the method 
	 *         @see #getJob(long).
	 */

	long exportPackageJob(IFMEConfigurationConstants.MigrationContentType contentType, String sharedResourceName, IFMEPath retrievalPath, Map<String, String> directives, IFMEConfigurationFilter configFilter, Map<String, String> nmDirectives) throws FMEServerException;
	
	/**
	 * Synchronously runs a Data Migration Import job.
	 * 
	 * @param packageFilename
	 *            Name of the file that contains the data to import.
	 * @param directives
	 *            A dictionary of all the directives that the FME Server will
	 *            apply during the import. For a list of supported directives,
	 *            see IFMEConfigurationConstants.
	 * @return The ID of the job. This can be used to get details of the job.
	 *         Pass the id to the method 
	 *         @see #getJob(long).
	 */
	long importPackage(IFMEConfigurationConstants.MigrationContentType contentType, String sharedResourceName, IFMEPath path, String packageFilename, Map<String, String> directives) throws FMEServerException;

	/**
	 * Asynchronously runs a Data Migration Import job.
	 * 
	 * @param directives
	 *            A dictionary of all the directives that the FME Server will
	 *            apply during the import. For a list of supported directives,
	 *            see IFMEConfigurationConstants.
	 * @return The ID of the job. This can be used to get details of the job.
	 *         Pass the id to the method 
	 *         @see #getJob(long).
	 */
	long importPackageJob(IFMEConfigurationConstants.MigrationContentType contentType, String sharedResourceName, IFMEPath path, Map<String, String> directives, Map<String, String> nmDirectives) throws FMEServerException;

	
	/**
	 * Sets up a Data Migration Import job, either generating a preview or
	 * creating a quick import.
	 * 
	 * @param contentType
	 *            The content type for this import
	 * @param sharedResourceName
	 *            The name of the data package shared resource
	 * @param path
	 *            Path to the data package shared resource
	 * @param skipPreview 
	 *            Skip the preview step
	 * @param userId 
     *            id of the user performing this task
	 * @return The ID of the job. This can be used to get details of the job.
	 *         Pass the id to the method 
	 *         @see #getJob(long).
	 */
	long setupImportPackageJob(IFMEConfigurationConstants.MigrationContentType contentType, 
	                           String sharedResourceName, 
	                           IFMEPath path, 
	                           boolean skipPreview, 
	                           UUID userId) throws FMEServerException;
	
    /**
     * Indicates a data migration import job is ready to proceed
     * 
     * @param id
     *            The job id
     * @param userId 
     *            id of the user performing this task
     */
	void runReadyImportJob(long id, UUID userId) throws FMEServerException;
	
    /**
     * Have the server regenerate the preview data for a pending migration job
     * 
     * @param id
     *            The job id
     * @param userId 
     *            id of the user performing this task
     */
	void regeneratePreview(long id, UUID userId) throws FMEServerException;

	/**
	 * Gets the list of import and export jobs that are executing.
	 * 
	 * @return Returns a list of job objects that describe all the jobs that are
	 *         currently running.
	 */
	List<IFMEConfigurationMigrationJob> getRunningJobs() throws FMEServerException;

	/**
	 * Gets a list of migration jobs for the server. The list can be filtered
	 * based on the following dictionary:
	 * 
	 * MIG_TASK_USER - Filter the list by user MIG_TASK_CONTENT_TYPE - Filter
	 * the list jobs that contain this type of data
	 * 
	 * @param selectCriteria
	 *            The filter used to trim the job list. Null filter returns all
	 *            jobs
	 * @return List of IFMEConfigurationMigrationJob objects.
	 */
	List<IFMEConfigurationMigrationJob> getJobs(Map<String, String> selectCriteria) throws FMEServerException;

	/**
	 * Gets a migration job
	 * 
	 * @param id
	 *            The ID of the job to be obtained
	 * @return A IFMEConfigurationMigrationJob object
	 */
	IFMEConfigurationMigrationJob getJob(long id) throws FMEServerException;

	/**
	 * Delete a completed migration job
	 * 
	 * @param id
	 *            The ID of the job to be deleted
	 */
	void deleteCompletedJob(long id) throws FMEServerException;

	/**
	 * Deletes the specified jobs from FME Server
	 * 
	 * @param IDs
	 *            A list of the IDs of the jobs to delete
	 */
	void deleteCompletedJobsByIDs(List<Long> IDs) throws FMEServerException;

	/**
	 * Gets the migration job log file.
	 * 
	 * @param id
	 *            The ID of the job to extract the log file
	 * @param filename
	 *            The destination of the file
	 */
	void getJobLog(long id, String filename) throws FMEServerException;
}
