/*
 * Declares the schedule manager's operations: paged task and category queries, adding, updating,
 * importing, removing and disabling tasks, keeping job metrics, and schedule statistics. Most
 * methods throw FMEServerException. The two nested single-method interfaces let a caller pass in
 * the per-task computation that getTaskKeys and getHeatMap use, which keeps those statistics
 * separate from how a task's load is estimated.
 */
package COM.elrolix.fmeserver.schedule;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.schedule.FMETaskKey;
import COM.elrolix.fmeserver.api.schedule.FMETaskStatistics;
import COM.elrolix.fmeserver.api.schedule.FMETriggerRecurrenceType;
import COM.elrolix.fmeserver.api.schedule.IFMETask;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.threeten.extra.Interval;

public interface IScheduleManager
{
  /**
   * Its shape fits FMEStandbyScheduler.computeEstimatedLoad with the block held fixed, and that
   * method returns Duration.ZERO for a task that has no trigger.
   */
  public interface EstimatedLoadFunction
  {
    public Duration get(FMETaskStatistics task);
  }

  /**
   * Its shape fits FMEStandbyScheduler.getHeatMapData with the block list held fixed, which yields
   * one entry per execution rather than one summed entry per interval.
   */
  public interface HeatMapDataFunction
  {
    public Stream<Map.Entry<Interval, Double>> get(FMETaskStatistics task);
  }

  /**
   * offset and max page the result list.
   */
  public List<String> getTaskCategories(IFMEIdentity requestor, long offset, long max) throws FMEServerException;

  public long getNumTaskCategories(IFMEIdentity requestor) throws FMEServerException;

  public List<IFMETask> getTasks(Map<String, String> queryMap, String category, IFMEIdentity principal, long offset, long max, boolean includeDisabled) throws FMEServerException;


  public List<IFMETask> getTasks(List<FMETaskKey> ids, IFMEIdentity user) throws FMEServerException;

  public List<IFMETask> getAllTasks(IFMEIdentity requestor, boolean includeDisabled) throws FMEServerException;

  public long getNumTasks(Map<String, String> queryMap, IFMEIdentity requestor) throws FMEServerException;

  /**
   * The result is an Optional, so callers must handle a category and name that match no task.
   */
  public Optional<UUID> getTaskID(String category, String taskName) throws FMEServerException;

  public IFMETask getTask(IFMEIdentity requestor, String category, String taskName) throws FMEServerException;

  public UUID getScheduleIDByTaskID(IFMEIdentity requestor, UUID id) throws FMEServerException;

  public boolean taskExists(UUID id) throws FMEServerException;

  /**
   * The UUID overload above is the non-deprecated way to check whether a task exists.
   */
  @Deprecated
  public boolean taskExists(String category, String taskName) throws FMEServerException;

  public String addTask(IFMETask task, UUID sessionId, UUID userId, FMESchedulerRequestsDispatcher.SchedulerAction resType) throws FMEServerException;

  public String updateTask(IFMETask fmeTask, UUID sessionID, FMESchedulerRequestsDispatcher.SchedulerAction resType) throws FMEServerException;

  public void importAddTask(IFMETask task, UUID sessionID, UUID userID, FMESchedulerRequestsDispatcher.SchedulerAction resType) throws FMEServerException;

  public void importUpdateTask(IFMETask fmeTask, UUID sessionID, FMESchedulerRequestsDispatcher.SchedulerAction resType) throws FMEServerException;

  public boolean removeTask(String category, String taskName, FMESchedulerRequestsDispatcher.SchedulerAction resType) throws FMEServerException;

  public void disableTask(String category, String taskName) throws FMEServerException;

  public List<IFMETask> getTasksByOwner(IFMEIdentity requestor, String query, long offset, long max, boolean includeDisabled) throws FMEServerException;

  public long getNumTasksByOwner(String fmeUserName) throws FMEServerException;

  public boolean removeJobMetrics(String category, String jobName) throws FMEServerException;

  public boolean replaceJobMetrics(String category, String jobName, long numWaiting, long numRunning, long taskId, long originalTaskId) throws FMEServerException;

  public void updateTaskLastTriggered(UUID id) throws FMEServerException;


  List<FMETaskKey> getTaskKeys(int minutes, EstimatedLoadFunction func);

  Map<FMETriggerRecurrenceType, Long> getScheduleTaskCountsByRecurrenceType() throws FMEServerException;

  Map<Instant, Double> getHeatMap(HeatMapDataFunction func);

  void removeTag(String fileTagType) throws FMEServerException;
}
