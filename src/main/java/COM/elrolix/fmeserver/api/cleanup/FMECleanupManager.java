package COM.elrolix.fmeserver.api.cleanup;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;
import COM.elrolix.fmeserver.api.configuration.migration.IFMEConfigurationMigrationJob;

import java.util.List;
import java.util.Map;

/**
 * Client for cleanup settings. The create* methods only build local objects and contact no server.
 * Every other method sends one CU_* request over the channel and unwraps the reply. Tasks are
 * identified by category plus name.
 */
public class FMECleanupManager implements IFMECleanupManager, IFMEServerMessageConstants
{
  private IFMEServerChannel channel_ = null;

  /**
   * Only stores the channel, without checking it for null. Channel problems surface on the first
   * request.
   */
  public FMECleanupManager(IFMEServerChannel channel) throws FMEServerException
  {
    channel_ = channel;
  }

  /**
   * Creates a specific location.
   * <p>
   *
   * @param  fullPath the full path of the location.
   * @return A IFMELocation object for the specified path.
   */
  @Override
  public IFMELocation createSpecificLocation(String fullPath)
  {
    // No server call. The path is only wrapped in a local FMELocation.
    return new FMELocation(fullPath);
  }

  /**
   * Creates an enabled archive file task.
   * <p>
   *
   * @return IFMEArchiveFileTask object based on the specified request.
   */
  @Override
  public IFMEArchiveFileTask createArchiveFileTask(String category, String name, String description,
      IFMELocation source, List<IFMELocation> destinations, boolean compressFiles, String fileFilter, long maxFileAge)
  {
    // Nothing is sent to the server here. Pass the result to addTask to store it.
    return new FMEArchiveFileTask(category, name, description, true, source, destinations, compressFiles, fileFilter,
                                  maxFileAge);
  }

  /**
   * Creates an enabled delete file task.
   * <p>
   *
   * @return IFMEDeleteFileTask object based on the specified request.
   */
  @Override
  public IFMEDeleteFileTask createDeleteFileTask(String category, String name, String description, IFMELocation source,
      String fileFilter, long maxFileAge)
  {
    return new FMEDeleteFileTask(category, name, description, true, source, fileFilter, maxFileAge);
  }

  /**
   * Creates an enabled archive job history task.
   * <p>
   *
   * @return IFMEArchiveJobHistoryTask object based on the specified request.
   */
  @Override
  public IFMEArchiveJobHistoryTask createArchiveJobHistoryTask(String category, String name, String description,
      List<IFMELocation> destinations, boolean compressFiles, long maxJobAge)
  {
    return new FMEArchiveJobHistoryTask(category, name, description, true, destinations, compressFiles, maxJobAge);
  }

  /**
   * Creates an enabled delete job history task.
   * <p>
   *
   * @return IFMEDeleteJobHistoryTask object based on the specified request.
   */
  @Override
  public IFMEDeleteJobHistoryTask createJobHistoryTask(String category, String name, String description, long maxJobAge)
  {
    // Builds an FMEDeleteJobHistoryTask, matching the return type. It is always enabled and local
    // until added.
    return new FMEDeleteJobHistoryTask(category, name, description, true, maxJobAge);
  }

  /**
   * Not supported.
   * <p>
   *
   * @return always null.
   */
  @Override
  public List<IFMEFileSystemInfo> getFileSystems(Map<String, String> directives) throws FMEServerException
  {
    // The directives are not used. Callers must handle the null result.
    return null;
  }

  /**
   * Retrieves a cleanup task.
   * <p>
   *
   * @return A cleanup task requested by the user.
   */
  @Override
  public IFMECleanupTask getTask(String category, String name) throws FMEServerException
  {
    IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("CU_GETTASK");
    requestMsg.appendString("category", category);
    requestMsg.appendString("name", name);
    // Errors from the channel propagate as FMEServerException. Category and name together select
    // the task.
    return channel_.genericRequest(requestMsg).getCleanupTask();
  }

  /**
   * Checks if a cleanup task exists.
   * <p>
   *
   * @return true if the task exists; false otherwise.
   */
  @Override
  public boolean taskExists(String category, String name) throws FMEServerException
  {
    IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("CU_TASKEXISTS");
    requestMsg.appendString("category", category);
    requestMsg.appendString("name", name);
    return channel_.genericRequest(requestMsg).getBoolean();
  }

  /**
   * Returns a list of cleanup tasks.
   * <p>
   *
   * @return A list of cleanup tasks.
   */
  @Override
  public List<IFMECleanupTask> getTasks(Map<String, String> directives) throws FMEServerException
  {
    // The directives are not sent, so every call asks for the full task list.
    IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("CU_GETTASKS");
    return channel_.genericRequest(requestMsg).getCleanupTasks();
  }

  /**
   * Returns the number of cleanup tasks.
   * <p>
   *
   * @return The number of cleanup tasks.
   */
  @Override
  public long getNumTasks(Map<String, String> directives) throws FMEServerException
  {
    IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("CU_GETNUMTASKS");
    // The directives are not sent here either.
    return channel_.genericRequest(requestMsg).getNumber();
  }

  /**
   * Adds a cleanup task.
   * <p>
   */
  @Override
  public void addTask(IFMECleanupTask task) throws FMEServerException
  {
    IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("CU_ADDTASK");
    // The task is encoded whole under cuTaskObject. addTask and updateTask send the same payload
    // and differ only in the request name.
    requestMsg.append("cuTaskObject", task);
    channel_.genericRequest(requestMsg);
  }

  /**
   * Updates a cleanup task.
   * <p>
   */
  @Override
  public void updateTask(IFMECleanupTask task) throws FMEServerException
  {
    IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("CU_UPDATETASK");
    requestMsg.append("cuTaskObject", task);
    channel_.genericRequest(requestMsg);
  }

  /**
   * Removes a cleanup task.
   * <p>
   *
   * @return the server's result of the removal.
   */
  @Override
  public boolean removeTask(String category, String name) throws FMEServerException
  {
    IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("CU_REMOVETASK");
    requestMsg.appendString("category", category);
    requestMsg.appendString("name", name);
    // Returns the server's reply as is. Any meaning of false is decided by the server.
    return channel_.genericRequest(requestMsg).getBoolean();
  }

  /**
   * Executes cleanup tasks immediately.
   * <p>
   */
  @Override
  public void doCleanup() throws FMEServerException
  {
    IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("CU_DOCLEANUP");
    channel_.genericRequest(requestMsg);
  }

  @Override
  public void doResourceCheck() throws FMEServerException
  {
    channel_.genericRequest(channel_.createRequestMessage("CU_DORESOURCECHECK"));
  }

  /**
   * Creates a cleanup configuration option object.
   * <p>
   *
   * @return The configuration option object.
   */
  @Override
  public IFMECleanupConfig createCleanupConfig(long watchInterval, long taskInterval, String warningNotificationTopic,
      long warningMinDiskSizeGigabyte, long warningMinDiskSizePercent, IFMECleanupConfig.CleanupConfigOp warningOp,
      String criticalNotificationTopic, long criticalMinDiskSizeGigabyte, long criticalMinDiskSizePercent,
      IFMECleanupConfig.CleanupConfigOp criticalOp)
  {
    // A local object only. It affects the server only once passed to updateCleanupConfig.
    return new FMECleanupConfig(watchInterval, taskInterval, warningNotificationTopic, warningMinDiskSizeGigabyte,
                                warningMinDiskSizePercent, warningOp, criticalNotificationTopic,
                                criticalMinDiskSizeGigabyte, criticalMinDiskSizePercent, criticalOp);
  }

  /**
   * Retrieves the cleanup configuration option object.
   * <p>
   *
   * @return The configuration option object.
   */
  @Override
  public IFMECleanupConfig getCleanupConfig() throws FMEServerException
  {
    IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("CU_GETCLEANUPCONFIG");
    return channel_.genericRequest(requestMsg).getCleanupConfig();
  }

  /**
   * Updates the cleanup configuration option object.
   * <p>
   */
  @Override
  public void updateCleanupConfig(IFMECleanupConfig config) throws FMEServerException
  {
    IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("CU_UPDATECLEANUPCONFIG");
    // The whole config is sent under cuConfigObject, so every field, not just changed ones, is
    // written.
    requestMsg.append("cuConfigObject", config);
    channel_.genericRequest(requestMsg);
  }

  /**
   * Resets the cleanup configuration option object.
   * <p>
   */
  @Override
  public void resetCleanupConfig() throws FMEServerException
  {
    IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("CU_RESETCLEANUPCONFIG");
    // Carries no arguments. What the reset restores is decided by the server.
    channel_.genericRequest(requestMsg);
  }

  /**
   * Returns the list of running migration jobs.
   * <p>
   *
   * @return A list of migration jobs.
   */
  @Override
  public List<IFMEConfigurationMigrationJob> getRunningMigrationJobs() throws FMEServerException
  {
    // Reached through the cleanup manager, but the reply holds configuration migration jobs.
    IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("CU_CONFIG_MIG_GET_RUNNING_JOB");
    return channel_.genericRequest(requestMsg).getMigrationJobs();
  }
}
