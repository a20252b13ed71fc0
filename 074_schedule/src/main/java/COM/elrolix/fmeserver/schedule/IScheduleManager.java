/*
 * Defines the contract for managing scheduled tasks: paged, filtered and sorted queries over tasks
 * and task categories, plus add, update, import, remove and disable operations. Writes carry a
 * transaction UUID and the dispatcher action that triggered them. Two query methods take
 * caller-supplied functions over per-task statistics, so callers decide how load and heat-map
 * values are derived.
 */
package COM.elrolix.fmeserver.schedule;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.schedule.FMETaskKey;
import COM.elrolix.fmeserver.api.schedule.FMETaskStatistics;
import COM.elrolix.fmeserver.api.schedule.IFMETask;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import org.threeten.extra.Interval;

public interface IScheduleManager {

    List<String> getTaskCategories(IFMEIdentity user, long offset, long limit) throws FMEServerException;

    long getNumTaskCategories(String filter) throws FMEServerException;

    List<String> getAllTaskCategories() throws FMEServerException;

    /**
     * The filter maps field names to values; getNumTasks takes the same filter and sort field, so
     * a caller can pair a page with its total.
     */
    List<IFMETask> getTasks(Map<String, String> filter, String sortField, IFMEIdentity user, long offset, long limit, boolean sortAscending) throws FMEServerException;

    List<IFMETask> getTasks(List<FMETaskKey> keys, IFMEIdentity user) throws FMEServerException;

    List<IFMETask> getAllTasks(IFMEIdentity user, boolean sortAscending) throws FMEServerException;

    long getNumTasks(Map<String, String> filter, String sortField) throws FMEServerException;

    Optional<UUID> getTaskID(String taskName, String repositoryName) throws FMEServerException;

    IFMETask getTask(IFMEIdentity user, String id, String name) throws FMEServerException;

    List<IFMETask> getTasksByCategory(IFMEIdentity user, String category) throws FMEServerException;

    boolean taskExists(UUID taskID) throws FMEServerException;

    /**
     * Prefer the UUID overload; this one identifies a task by an id string and a name.
     */
    @Deprecated
    boolean taskExists(String id, String name) throws FMEServerException;

    /**
     * Only the add variants take the authenticated user's UUID; updates identify the task through
     * the task object itself.
     */
    String addTask(IFMETask t, UUID authenticatedUsername, UUID transactionID, FMESchedulerRequestsDispatcher.SchedulerAction originalAction) throws FMEServerException;

    String updateTask(IFMETask t, UUID transactionID, FMESchedulerRequestsDispatcher.SchedulerAction originalAction) throws FMEServerException;

    /**
     * Unlike addTask and updateTask, the import variants return nothing.
     */
    void importAddTask(IFMETask t, UUID authenticatedUsername, UUID transactionID, FMESchedulerRequestsDispatcher.SchedulerAction originalAction) throws FMEServerException;

    void importUpdateTask(IFMETask t, UUID transactionID, FMESchedulerRequestsDispatcher.SchedulerAction originalAction) throws FMEServerException;

    boolean removeTask(String id, String name, FMESchedulerRequestsDispatcher.SchedulerAction originalAction) throws FMEServerException;

    void disableTask(String id, String name) throws FMEServerException;

    List<IFMETask> getTasksByOwner(IFMEIdentity user, String owner, long offset, long limit, boolean sortAscending) throws FMEServerException;

    long getNumTasksByOwner(String owner) throws FMEServerException;

    boolean removeJobMetrics(String taskID, String executionID) throws FMEServerException;

    /**
     * The offset here is an int, unlike the long offsets used by the paged queries above.
     */
    List<FMETaskKey> getTaskKeys(int offset, EstimatedLoadFunction groupFunction);

    Map<Instant, Double> getHeatMap(HeatMapDataFunction function);

    interface EstimatedLoadFunction {
        /**
         * Maps one task's statistics to an estimated load as a Duration.
         */
        Duration get(FMETaskStatistics statistics);
    }

    interface HeatMapDataFunction {
        /**
         * Yields weighted intervals for one task; getHeatMap returns its result keyed by Instant.
         */
        Stream<Map.Entry<Interval, Double>> get(FMETaskStatistics statistics);
    }
}
