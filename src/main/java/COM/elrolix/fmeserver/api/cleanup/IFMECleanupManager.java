package COM.elrolix.fmeserver.api.cleanup;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationMigrationJob;

import java.util.List;
import java.util.Map;

/**
 * Handler for FME Server Cleanup API requests and responses.
 */
public interface IFMECleanupManager {
	/**
	 * Constructs a new {@link IFMELocation}.
	 *
	 * @param fullName  Full name of the location.
	 * @return an {@link IFMELocation} object.	 
	 */
	public IFMELocation createSpecificLocation(String fullName);
	
	/**
	 * Constructs a new {@link IFMEArchiveFileTask}.
	 *
	 * @param category      the category of the cleanup task
	 * @param name          the name of the cleanup task
	 * @param description   the description of the cleanup task
	 * @param source        the source {@link IFMELocation} to archive files from
	 * @param destinations  the list of destination ({@link IFMELocation}s) to archive files to
	 * @param isEnabled     <code>true</code> if the cleanup task is enabled, <code>false</code> otherwise
	 * @param fileFilter    a <code>String</code> filter used to select the files to be archived
	 * @param maxFileAge    the maximum age (as a long, in milliseconds) a file can be before it is archived	 
	 * @return an {@link IFMEArchiveFileTask} object.
	 */
	public IFMEArchiveFileTask createArchiveFileTask(String category, String name, String description, IFMELocation source, List<IFMELocation> destinations, boolean isEnabled, String fileFilter, long maxFileAge);

	/**
	 * Constructs a new {@link IFMEDeleteFileTask}.
	 *
	 * @param category      the category of the cleanup task
	 * @param name          the name of the cleanup task
	 * @param description   the description of the cleanup task
	 * @param source        the {@link IFMELocation} to delete files from
	 * @param fileFilter    a <code>String</code> filter used to select the files to be deleted
	 * @param maxFileAge    the maximum age (as a long, in milliseconds) a file can be before it is deleted	 
	 * @return an {@link IFMEDeleteFileTask} object.
	 */
	public IFMEDeleteFileTask createDeleteFileTask(String category, String name, String description, IFMELocation source, String fileFilter, long maxFileAge);
	
	/**
	 * Constructs a new {@link IFMEArchiveJobHistoryTask}.
	 *
	 * @param category      the category of the cleanup task
	 * @param name          the name of the cleanup task
	 * @param description   the description of the cleanup task
	 * @param destinations  the list of {@link IFMELocation}s (destination) to archive messages to
	 * @param isEnabled     <code>true</code> if the cleanup task is enabled, <code>false</code> otherwise
	 * @param maxJobAge     the maximum age of FME Server jobs (results and messages) to keep, any jobs older than this will be archived
	 * @return an {@link IFMEArchiveJobHistoryTask} object.
	 */	
	public IFMEArchiveJobHistoryTask createArchiveJobHistoryTask(String category, String name, String description, List<IFMELocation> destinations, boolean isEnabled, long maxJobAge);	

	/**
	 * Constructs a new {@link IFMEDeleteJobHistoryTask}.
	 *
	 * @param category      the category of the cleanup task
	 * @param name          the name of the cleanup task
	 * @param description   the description of the cleanup task
	 * @param maxJobAge     the maximum age of FME Server jobs (results and messages) to keep, any jobs older than this will be deleted
	 * @return an {@link IFMEDeleteJobHistoryTask} object.
	 */	
	public IFMEDeleteJobHistoryTask createJobHistoryTask(String category, String name, 	String description, long maxJobAge);

	/**
	 * Gets information about the file systems.
	 * 
	 * @param locations  the locations to get the file systems from
	 * @return a list of {@link IFMEFileSystemInfo} objects representing the currently available file systems
	 * @throws FMEServerException if there is problem getting filesystems.
	 */	
	public List<IFMEFileSystemInfo> getFileSystems(Map<String, String> locations) throws FMEServerException;

	/**
	 * Gets the definition of an existing Cleanup Task from the configuration.
	 * 
	 * @param category  category of the cleanup task to retrieve
	 * @param name      name of the cleanup task to retrieve
	 * @return the {@link IFMECleanupTask} representing the existing cleanup task, or <code>null</code>, 
	 * if no task exists in the list with the category and name
	 * @throws FMEServerException if there is problem getting cleanup task.
	 */	
	public IFMECleanupTask getTask(String category, String name) throws FMEServerException;

	/**
	 * Checks if the specified cleanup task exists.
	 * 
	 * @param category  category of the cleanup task to check
	 * @param name      name of the cleanup task to check
	 * @return <code>true</code> if a cleanup task with the given <code>category</code> and <code>name</code> already 
	 * exists, <code>false</code> otherwise
	 * @throws FMEServerException if there is problem getting cleanup task.
	 */
	boolean taskExists(String category, String name) throws FMEServerException;

	/**
	 * Gets the list of cleanup tasks provided by the FME Server.
	 *
	 * @param args  the optional constraints on the selection
	 * @return the list containing all of the {@link IFMECleanupTask} representing the existing cleanup tasks,
	 * if none exist, a zero-length list is returned.
	 * @throws FMEServerException if there is problem getting cleanup tasks.
	 */	
	public List<IFMECleanupTask> getTasks(Map<String, String> args) throws FMEServerException;

	/**
	 * Gets the number of cleanup tasks provided by the FME Server.
	 * 
	 * @param args  The optional constraints of category or name.
	 * @return the number of available cleanup tasks
	 * @throws FMEServerException if there is problem getting cleanup tasks.
	 */
	public long getNumTasks(Map<String, String> args) throws FMEServerException;

	/**
	 * Adds a cleanup task to the FME Server's configuration.
	 *
	 * @param task  the {@link IFMECleanupTask} to add as a cleanup task
	 * @throws FMEServerException if there is problem adding cleanup task.
	 */	
	public void addTask(IFMECleanupTask task) throws FMEServerException;

	/**
	 * Updates a cleanup task to the FME Server's configuration.
	 *
	 * @param task  the {@link IFMECleanupTask} to update as a cleanup task
	 * @throws FMEServerException if there is problem updating cleanup task.
	 */	
	public void updateTask(IFMECleanupTask task) throws FMEServerException;

	/**
	 * Removes a cleanup task from the FME Server's configuration.
	 *
	 * @param category  the <code>category</code> of the cleanup task to remove
	 * @param name      the <code>name</code> of the cleanup task to remove
	 * @return <code>true</code> if the cleanup task was removed successfully
	 * @throws FMEServerException if there is problem removing cleanup task.
	 */	
	public boolean removeTask(String category, String name) throws FMEServerException;

	/**
	 * Performs on-demand cleanup by executing all enabled cleanup tasks.
	 * 
	 * @throws FMEServerException if there is problem running cleanup task.
	 */
	public void doCleanup() throws FMEServerException;

	/**
	 * Runs the resource (disk space) check now.
	 *
	 * @throws FMEServerException if the check cannot be run.
	 */
	public void doResourceCheck() throws FMEServerException;

	/**
	 * Constructs a new {@link IFMECleanupConfig}.
	 *
	 * @param deleteFileMaxAge  the maximum age (as a long, in milliseconds) a file can be before it is deleted
	 * @param deleteJobMaxAge   the maximum age (as a long, in milliseconds), of the FME Server jobs to keep, any jobs older than this will be deleted
	 * @param deleteLocation    the delete location (full path)
	 * @param minFreeSpace      minimum amount of free space (as a long, in megabytes)  
	 * @param maxFreeSpace      maximum amount of free space (as a long, in megabytes)     
	 * @param archiveOp         the {@link IFMECleanupConfig.CleanupConfigOp} comparison operation  
	 * @param archiveFileMaxAge the maximum age (as a long, in milliseconds) a file can be before it is archived
	 * @param archiveJobMaxAge  the maximum age (as a long, in milliseconds), of the FME Server jobs to keep, any jobs older than this will be archived
	 * @param archiveLocation   the archive location (full path)  
	 * @param deleteOp          the {@link IFMECleanupConfig.CleanupConfigOp} comparison operation
	 * 
	 * @return the created {@link IFMECleanupConfig} instance.
	 * 	
	 */
	public IFMECleanupConfig createCleanupConfig(long deleteFileMaxAge, long deleteJobMaxAge, String deleteLocation, long minFreeSpace, long maxFreeSpace, IFMECleanupConfig.CleanupConfigOp archiveOp, String archiveLocation, long archiveFileMaxAge, long archiveJobMaxAge, IFMECleanupConfig.CleanupConfigOp deleteOp);

	/** 
	 * Gets the current cleanup configuration of the server.
	 * 
     * @return the {@link IFMECleanupConfig} object that represents the current FME Server automated cleanup configuration
     * @throws FMEServerException if there is problem getting cleanup configuration.
	 */
	public IFMECleanupConfig getCleanupConfig() throws FMEServerException;

	/** 
	 * Updates the cleanup configuration with the given configuration
	 * 
     * @param config  the {@link IFMECleanupConfig} object to be set to the FME Server
     * @throws FMEServerException if there is problem setting cleanup configuration.
	 */
	public void updateCleanupConfig(IFMECleanupConfig config) throws FMEServerException;

	/** 
	 * Resets the cleanup configuration to the default values
	 * 
     * @throws FMEServerException if there is problem resetting cleanup configuration.
	 */
	public void resetCleanupConfig() throws FMEServerException;

	/**
	 * Returns information about the currently running migration jobs.
	 * 
     * @return a list of {@link IFMEConfigurationMigrationJob} objects, containing information about the currently
     * running migration jobs, if there is currently no job running, the returned list will be empty
     * @throws FMEServerException if there is problem getting running jobs.
	 */
	public List<IFMEConfigurationMigrationJob> getRunningMigrationJobs() throws FMEServerException;
}
