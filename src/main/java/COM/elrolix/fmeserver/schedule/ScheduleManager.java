/*
 * Stores, reads and deletes scheduled tasks in the database and keeps their tags, security record
 * and dependency rows in step. Most operations run their database work inside the inherited
 * execute wrapper. Every read goes through the row mapper getTaskHelper, which turns one
 * result-set row into an FMETask with its trigger, parsed XML config, run statistics and tags.
 * Every create and update goes through insertTaskHelper: validate, encrypt password parameters,
 * encode the config as XML, run the optional scheduler action, write the task row, then tags and
 * dependencies. Statistics rows are streamed to rank tasks by estimated load or to build a heat
 * map.
 */
package COM.elrolix.fmeserver.schedule;

import COM.elrolix.fmeserver.FMEServerManagerBase;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerRuntimeException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEJsonParameter;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.schedule.FMECronTrigger;
import COM.elrolix.fmeserver.api.schedule.FMEDateIntervalTrigger;
import COM.elrolix.fmeserver.api.schedule.FMETask;
import COM.elrolix.fmeserver.api.schedule.FMETaskConfig;
import COM.elrolix.fmeserver.api.schedule.FMETaskKey;
import COM.elrolix.fmeserver.api.schedule.FMETaskStatistics;
import COM.elrolix.fmeserver.api.schedule.FMETransformationTaskConfig;
import COM.elrolix.fmeserver.api.schedule.FMETriggerRecurrenceType;
import COM.elrolix.fmeserver.api.schedule.IFMECronTrigger;
import COM.elrolix.fmeserver.api.schedule.IFMEDateIntervalTrigger;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.api.schedule.IFMETaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETransformationTaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETrigger;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBUtils;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEAuthorizationHelper;
import COM.elrolix.fmeserver.security.FMEEncryption;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.fmeserver.sharedresource.FMESharedResourceClient;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.ds.PathObj;
import COM.elrolix.utility.i18n.IFMEResourceBundle;
import COM.elrolix.utility.jsonparameters.JsonParameterParser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.json.JSONObject;

/**
 * Declares no fields of its own; all state lives in the database reached through the inherited
 * db_, with msgLogger_ and resBundle_ used for warnings and messages.
 */
public class ScheduleManager extends FMEServerManagerBase implements IFMEServerMessageConstants, IUtilityConstants, IFMEServerInternalConstants, IFMEInternalSecurityConstants, IScheduleManager {

    public ScheduleManager(FMEServerDBConnectionPool db, MessageLogger msgLogger,
                           IFMEResourceBundle resBundle, IFMEAuthorizationProvider authorizationProvider) {
        super(db, msgLogger, resBundle, authorizationProvider);
    }

    /**
     * Collects the first column of each returned row, in the order the query returns them, with
     * paging done by the query; no rows gives an empty list.
     */
    @Override
    public List<String> getTaskCategories(final IFMEIdentity identity, final long startIndex, final long numResults) throws FMEServerException {
        return execute(() -> {
            List<String> categories = new ArrayList<>();
            try(ResultSet rs = db_.getScheduleTaskCategories(identity, startIndex, numResults)) {
                while (rs.next()) {
                    categories.add(rs.getString(1));
                }
                return categories;
            }
        });
    }

    /**
     * A count query is expected to return one row; no row at all is treated as a failure and
     * raises an exception rather than returning 0.
     */
    @Override
    public long getNumTaskCategories(final IFMEIdentity identity) throws FMEServerException {
        return execute(() -> {
            try(ResultSet rs = db_.getNumScheduleTaskCategories(identity)) {
                if (!rs.next()) {
                    throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumTaskCategories));
                }
                return rs.getLong(1);
            }
        });
    }

    /**
     * Order matters: the existence check comes first, so a missing task fails with NOT_FOUND
     * before the scheduler action runs. The action then runs before any row is deleted. A failed
     * delete of the task row or of its security record is only logged; the return value reflects
     * the task-row delete alone.
     */
    @Override
    public boolean removeTask(final String category, final String name, final FMESchedulerRequestsDispatcher.SchedulerAction schedulerAction) throws FMEServerException {
        return execute(() -> {
            ensureTaskExists(category, name);
            if (schedulerAction != null) {
                schedulerAction.execute();
            }
            // The ID is read only after the action has run; if no row matches by then, this throws
            // NOT_FOUND instead of deleting.
            UUID taskID = db_.getScheduleTaskID(category, name).orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResScheduleTaskDoestNotExist, category, name)));
            boolean result = db_.removeScheduleTaskByID(taskID);
            if (!result) {
                msgLogger_.warn(kResScheduleFailedToRemoveTask, category, name);
            }
            // The security record is keyed by the task UUID's string form under the "Schedules"
            // application, so it can only be found through the ID read above.
            if (!db_.removeApplicationResourceByName("Schedules", taskID.toString())) {
                msgLogger_.warn(kResScheduleFailedToRemoveTaskSecurity, category, name);
            }
            return result;
        });
    }

    /**
     * Delegates straight to the database with no existence check of its own.
     */
    @Override
    public void disableTask(final String category, final String name) throws FMEServerException {
        execute(()-> db_.disableScheduleTaskByName(category, name));
    }

    /**
     * The four add, update and import entry points differ only in the flags they pass to
     * insertTaskHelper. Update passes updateTask=true, which requires an existing task and passes
     * a null owner. Import passes importTask=true, which skips the past-end-time check.
     */
    @Override
    public String addTask(IFMETask task, UUID user, UUID owner, FMESchedulerRequestsDispatcher.SchedulerAction schedulerAction) throws FMEServerException {
        return execute(()-> insertTaskHelper(task, user, owner, false, false, schedulerAction));
    }

    @Override
    public String updateTask(final IFMETask task, UUID user, final FMESchedulerRequestsDispatcher.SchedulerAction schedulerAction) throws FMEServerException {
        return execute(()-> insertTaskHelper(task, user, null, true, false, schedulerAction));
    }

    /**
     * Import variants run the same insert path but discard the returned task name.
     */
    @Override
    public void importAddTask(IFMETask task, UUID user, UUID owner, FMESchedulerRequestsDispatcher.SchedulerAction schedulerAction) throws FMEServerException {
        execute(()-> insertTaskHelper(task, user, owner, false, true, schedulerAction));
    }

    @Override
    public void importUpdateTask(final IFMETask task, UUID user, final FMESchedulerRequestsDispatcher.SchedulerAction schedulerAction) throws FMEServerException {
        execute(()-> insertTaskHelper(task, user, null, true, true, schedulerAction));
    }

    /**
     * When the filter's SCHEDULE_INCLUDE_AUTOMATIONS entry is true, the combined query is used and
     * none of the other filter entries are passed on; only the sort order, identity and paging
     * are.
     */
    @Override
    public List<IFMETask> getTasks(final Map<String, String> scheduleFilter, final String sortOrder, final IFMEIdentity identity,
        final long startIndex, final long numResults, final boolean excludeTransformationRequest) throws FMEServerException {
        return includeAutomations(scheduleFilter)?
            getScheduleAndAutomationTasks(sortOrder, identity, startIndex, numResults, excludeTransformationRequest):
            getScheduleTasks(scheduleFilter, sortOrder, identity, startIndex, numResults, excludeTransformationRequest);
    }

    /**
     * No paging. Rows are selected by the caller's user name, and the share permission is computed
     * once for the whole call rather than once per row.
     */
    @Override
    public List<IFMETask> getAllTasks(IFMEIdentity identity, boolean excludeTransformationRequest) throws FMEServerException {
        return execute(()-> {
            List<IFMETask> tasks = new ArrayList<>();
            try(ResultSet rs = db_.getAllScheduleTasks(identity.getUserName())) {
                boolean isPermittedToShare = isPermittedToShare(identity);
                while (rs.next()) {
                    tasks.add(getTaskHelper(rs, identity, isPermittedToShare, excludeTransformationRequest));
                }
                return tasks;
            }
        });
    }

    /**
     * The list is only pre-sized from numResults; the query decides how many rows actually come
     * back.
     */
    private List<IFMETask> getScheduleTasks(final Map<String, String> scheduleFilter, final String sortOrder, final IFMEIdentity identity,
                                           final long startIndex, final long numResults, final boolean excludeTransformationRequest) throws FMEServerException{
        return execute(() -> {
            List<IFMETask> fmeTasks = new ArrayList<>((int)numResults);
            try(ResultSet rs = db_.getScheduleTasks(scheduleFilter, sortOrder, identity, startIndex, numResults)) {
                boolean isPermittedToShare = isPermittedToShare(identity);
                while (rs.next()) {
                    fmeTasks.add(getTaskHelper(rs, identity, isPermittedToShare, excludeTransformationRequest));
                }
                return fmeTasks;
            }
        });
    }

    /**
     * Same row mapping as getScheduleTasks, but over the combined query, which takes no filter
     * map.
     */
    private List<IFMETask> getScheduleAndAutomationTasks(String sortOrder, IFMEIdentity identity, long startIndex, long numResults, boolean excludeTransformationRequest) throws FMEServerException{
        return execute(() -> {
            List<IFMETask> fmeTasks = new ArrayList<>((int)numResults);
            try(ResultSet rs = db_.getScheduleAndAutomationTasks(sortOrder, identity, startIndex, numResults)) {
                boolean isPermittedToShare = isPermittedToShare(identity);
                while (rs.next()) {
                    fmeTasks.add(getTaskHelper(rs, identity, isPermittedToShare, excludeTransformationRequest));
                }
                return fmeTasks;
            }
        });
    }

    /**
     * Uses the same include-automations test as getTasks, so a count and a page fetched with the
     * same filter come from the same query family.
     */
    @Override
    public long getNumTasks(final Map<String, String> scheduleFilter, final IFMEIdentity identity) throws FMEServerException {
        return includeAutomations(scheduleFilter)?
            getNumScheduleAndAutomationTasks(identity):
            getNumScheduleTasks(scheduleFilter, identity);
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, so "TRUE" selects
     * automations while "yes", "1" or a missing key (null) do not. The map itself must not be
     * null.
     */
    private static boolean includeAutomations(Map<String, String> scheduleFilter) {
        return Boolean.parseBoolean(scheduleFilter.get("SCHEDULE_INCLUDE_AUTOMATIONS"));
    }

    /**
     * Count of filtered schedule tasks; a query that returns no row raises
     * kResUnableGetNumberTasks.
     */
    private long getNumScheduleTasks(final Map<String, String> scheduleFilter, final IFMEIdentity identity) throws FMEServerException{
        return execute(()-> {
            try(ResultSet rs = db_.getNumScheduleTasks(scheduleFilter, identity)) {
                if (!rs.next()) {
                    throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumberTasks));
                }
                return rs.getLong(1);
            }
        });
    }

    /**
     * Count for the combined schedule-and-automation query, with the same no-row failure as the
     * plain count.
     */
    private long getNumScheduleAndAutomationTasks(IFMEIdentity identity) throws FMEServerException{
        return execute(()-> {
            try(ResultSet rs = db_.getNumScheduleAndAutomationTasks(identity)) {
                if (!rs.next()) {
                    throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumberTasks));
                }
                return rs.getLong(1);
            }
        });
    }

    /**
     * Passes true as the share permission for every row, so shareability depends only on the
     * identity and each task's owner. The identity is not used to pick rows; userName is.
     */
    @Override
    public List<IFMETask> getTasksByOwner(final IFMEIdentity identity, final String userName, final long startIndex, final long numResults, final boolean excludeTransformationRequest) throws FMEServerException {
        return execute(()-> {
            List<IFMETask> fmeTasks = new ArrayList<>((int)numResults);
            try(ResultSet rs = db_.getScheduleTasksByOwner(userName, startIndex, numResults)) {
                while (rs.next()) {
                    fmeTasks.add(getTaskHelper(rs, identity, true, excludeTransformationRequest));
                }
                return fmeTasks;
            }
        });
    }

    /**
     * Count matching getTasksByOwner; no result row is an error, not zero.
     */
    @Override
    public long getNumTasksByOwner(final String userName) throws FMEServerException {
        return execute(()-> {
            try(ResultSet rs = db_.getNumScheduleTasksByOwner(userName)) {
                if (!rs.next()) {
                    throw new FMEServerException(resBundle_.getMessage(kResUnableGetNumberTasks));
                }
                return rs.getLong(1);
            }
        });
    }

    /**
     * Returns an empty Optional when no task has this category and name.
     */
    @Override
    public Optional<UUID> getTaskID(String category, String name) throws FMEServerException {
        return execute(() -> db_.getScheduleTaskID(category, name));
    }

    /**
     * Reads one task by its key with the caller's share permission and turns an absent row into
     * NOT_FOUND.
     */
    @Override
    public IFMETask getTask(final IFMEIdentity identity, final String category, final String name) throws FMEServerException {
        return execute(()-> getTaskHelper(FMETaskKey.create(category, name), identity, isPermittedToShare(identity))
                .orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResScheduleTaskDoestNotExist, category, name))));
    }

    /**
     * Returns the owner ID the database holds for taskID. Name and category are read only to fill
     * the NOT_FOUND message and default to empty strings when missing.
     */
    @Override
    public UUID getScheduleIDByTaskID(IFMEIdentity identity, UUID taskID) throws FMEServerException {
        return execute(() -> {
            String name = db_.getScheduleNameByTaskID(taskID).orElse("");
            String category = db_.getScheduleCategoryByTaskID(taskID).orElse("");
            return db_.getScheduleOwnerIDByTaskID(taskID)
                .orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResScheduleTaskDoestNotExist, category, name)));
        });
    }

    /**
     * Maps only the first matching row and always keeps the transformation request, since
     * excludeTransformationRequest is fixed to false here.
     */
    private Optional<IFMETask> getTaskHelper(FMETaskKey key, IFMEIdentity identity, boolean isPermittedToShare) throws SQLException, FMEServerException {
        try(ResultSet results = db_.getScheduleTaskByName(key.getCategory(), key.getName())) {
            return results.next() ? Optional.of(getTaskHelper(results, identity, isPermittedToShare, false)) : Optional.empty();
        }
    }

    /**
     * Existence by task UUID, answered directly by the database.
     */
    @Override
    public boolean taskExists(UUID taskID) throws FMEServerException {
        return execute(()-> db_.scheduleTaskExists(taskID));
    }

    /**
     * Existence by category and name, through the same lookup insertTaskHelper uses.
     */
    @Override
    public boolean taskExists(final String category, final String name) throws FMEServerException {
        return execute(()-> taskExistsHelper(category, name));
    }

    /**
     * Resets the stored metric totals; averages are derived from those totals at read time, so
     * they reset too.
     */
    @Override
    public boolean removeJobMetrics(String category, String name) throws FMEServerException {
        return execute(()-> db_.resetScheduleMetrics(category, name));
    }

    /**
     * Overwrites the stored totals. getTaskHelper divides each total by totalRuns, so a zero
     * totalRuns makes every average read back as 0.
     */
    @Override
    public boolean replaceJobMetrics(String category, String name, long totalElapsedTime, long totalCPUTime, long totalPeakMemUsage, long totalRuns) throws FMEServerException {
        return execute(()-> db_.replaceScheduleMetrics(category, name, totalElapsedTime, totalCPUTime, totalPeakMemUsage, totalRuns));
    }

    /**
     * Records the trigger time through the database's last-update column for this task ID.
     */
    @Override
    public void updateTaskLastTriggered(UUID taskID) throws FMEServerException {
        execute(()-> db_.updateTaskLastUpdate(taskID));
    }

    /**
     * Ranks tasks by estimated load: each statistics row becomes FMETaskStatistics, estimatedLoad
     * scores it, zero scores are dropped, and the rest are sorted high to low and cut to limit.
     * Example: loads A=5, B=0, C=9 with limit 2 give [C, A]. The method declares no checked
     * exception, so a database failure is rethrown wrapped in FMEServerRuntimeException.
     */
    @Override
    public List<FMETaskKey> getTaskKeys(int limit, EstimatedLoadFunction estimatedLoad) {
        try {
            return execute(()-> ResultSetSpliterator.stream(db_.getScheduledTaskStatistics()).map(this::getTaskStatisticsHelper)
                    .map(task -> new AbstractMap.SimpleEntry<>(task.getKey(), estimatedLoad.get(task))).filter(e-> !e.getValue().isZero())
                    .sorted((l, r)-> r.getValue().compareTo(l.getValue())).limit(limit).map(Map.Entry::getKey).collect(Collectors.toList()));
        } catch (FMEServerException e) {
            throw new FMEServerRuntimeException(e);
        }
    }

    /**
     * Every recurrence type is seeded with 0 so types with no tasks still appear. Each row then
     * overwrites its type's count, with column 1 a stored type code and column 2 the count. A code
     * whose converted name has no enum constant makes valueOf throw IllegalArgumentException.
     */
    @Override
    public Map<FMETriggerRecurrenceType, Long> getScheduleTaskCountsByRecurrenceType() throws FMEServerException {
        return execute(()-> {
            Map<FMETriggerRecurrenceType, Long> typeCounts = new HashMap<>();
            for(FMETriggerRecurrenceType type: FMETriggerRecurrenceType.values()) {
                typeCounts.put(type, 0L);
            }
            try(ResultSet rs = db_.getScheduleTaskCountsByRecurrenceType()) {
                while (rs.next()) {
                    FMETriggerRecurrenceType type = FMETriggerRecurrenceType.valueOf(FMEServerDBUtils.triggerTypeIntegerToString(rs.getInt(1)));
                    long count = rs.getLong(2);
                    typeCounts.put(type, count);
                }
                return typeCounts;
            }
        });
    }

    /**
     * Output follows the order of keys; keys with no stored task are skipped silently rather than
     * failing.
     */
    @Override
    public List<IFMETask> getTasks(List<FMETaskKey> keys, IFMEIdentity identity) throws FMEServerException {
        return execute(()-> {
            List<IFMETask> tasks = new ArrayList<>();
            boolean isPermittedToShare = isPermittedToShare(identity);
            for(FMETaskKey key: keys) {
                getTaskHelper(key, identity, isPermittedToShare).ifPresent(tasks::add);
            }
            return tasks;
        });
    }

    /**
     * Each task's statistics are expanded by heatMap into entries, and entry values are summed per
     * start instant across all tasks. Example: two tasks giving 0.5 and 1.5 at the same start
     * produce a single 2.0 entry. A failure is wrapped the same way as in getTaskKeys.
     */
    @Override
    public Map<Instant, Double> getHeatMap(HeatMapDataFunction heatMap) {
        try {
            return execute(()-> ResultSetSpliterator.stream(db_.getScheduledTaskStatistics())
                    .map(this::getTaskStatisticsHelper).flatMap(heatMap::get)
                    .collect(Collectors.groupingBy(e -> e.getKey().getStart(), Collectors.summingDouble(Map.Entry::getValue))));
        } catch (FMEServerException e) {
            throw new FMEServerRuntimeException(e);
        }
    }

    /**
     * Deletes the tag by name through the database layer.
     */
    @Override
    public void removeTag(String tag) throws FMEServerException {
        execute(()-> db_.deleteScheduleTag(tag));
    }

    /**
     * Runs outside execute, so callers that are already inside an execute block can use it.
     */
    private boolean taskExistsHelper(String category, String name) throws SQLException {
        return db_.getScheduleTaskID(category, name).isPresent();
    }

    /**
     * cron and basicCron rows become cron triggers built from the cron expression; interval rows
     * become date-interval triggers. Every other type falls through to a date-interval trigger
     * marked none, which needs intervalunit to name an IntervalUnit constant.
     */
    private static IFMETrigger getFMETrigger(FMETriggerRecurrenceType type, Date starttime, Date endtime, String cronexpression, String intervalunit, int repeatinterval) {
        switch (type) {
            case cron:
                return new FMECronTrigger(starttime, endtime, cronexpression, FMETriggerRecurrenceType.cron);
            case basicCron:
                return new FMECronTrigger(starttime, endtime, cronexpression, FMETriggerRecurrenceType.basicCron);
            case interval:
                return new FMEDateIntervalTrigger(starttime, endtime, IFMEDateIntervalTrigger.IntervalUnit.valueOf(intervalunit), repeatinterval, FMETriggerRecurrenceType.interval);
            default:
                return new FMEDateIntervalTrigger(starttime, endtime, IFMEDateIntervalTrigger.IntervalUnit.valueOf(intervalunit), repeatinterval, FMETriggerRecurrenceType.none);
        }
    }

    /**
     * Column 1 is the category (null becomes ""), 2 the name, 3 the run count and 4 the total
     * elapsed time. The average uses integer division: a total of 1000 over 3 runs gives 333, and
     * zero runs gives 0. SQLException is wrapped unchecked because this runs inside stream map
     * calls.
     */
    private FMETaskStatistics getTaskStatisticsHelper(ResultSet rs) {
        try {
            String category = Optional.ofNullable(rs.getString(1)).orElse("");
            String name = rs.getString(2);
            long totalRuns = rs.getLong(3);
            long avgElapsedTime = totalRuns > 0 ? (rs.getLong(4) / totalRuns) : 0;
            return new FMETaskStatistics(FMETaskKey.create(category, name), avgElapsedTime);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads every column by position, so each query feeding it must return this layout: 1 id, 2
     * category, 3 name, 4 description, 5 user name, 6 XML request, 7–8 start and end, 9 cron, 10
     * interval unit, 11 repeat, 12 enabled, 13 owner name, 14 skip-if-running, 15 type code, 16
     * user ID, 17–19 elapsed, CPU and peak-memory totals, 20 run count, 21 owner ID, 22 last
     * updated.
     */
    private IFMETask getTaskHelper(ResultSet rs, IFMEIdentity identity, boolean isPermittedToShare, boolean excludeTransformationRequest) throws FMEServerException, SQLException {
        UUID id = db_.getUuid(rs, 1);
        // A null category or description becomes an empty string; the name is not defaulted.
        String categoryStr = Optional.ofNullable(rs.getString(2)).orElse("");
        String nameStr = rs.getString(3);
        String description = Optional.ofNullable(rs.getString(4)).orElse("");
        String userName = rs.getString(5);
        String taskRequest = rs.getString(6);

        Date starttime = rs.getTimestamp(7);
        Date endtime = rs.getTimestamp(8);
        String cronexpression = rs.getString(9);
        String intervalunit = rs.getString(10);
        int repeatinterval = rs.getInt(11);
        boolean isEnabled = rs.getBoolean(12);
        String owner = rs.getString(13);
        boolean skipIfJobRunning = rs.getBoolean(14);

        FMETriggerRecurrenceType type = FMETriggerRecurrenceType.valueOf(FMEServerDBUtils.triggerTypeIntegerToString(rs.getInt(15)));
        UUID userID = db_.getUuid(rs, 16);

        UUID ownerID = db_.getUuid(rs, 21);

        long totalRuns = rs.getLong(20);
        long totalElapsedTime = rs.getLong(17);
        long totalCpuTime = rs.getLong(18);
        long totalPeakMemUsage = rs.getLong(19);

        // The averages use integer division guarded against zero runs; for example, 10 total over
        // 4 runs gives 2.
        long avgElapsedTime = totalRuns > 0 ? (rs.getLong(17) / totalRuns) : 0;
        long avgCpuTime = totalRuns > 0 ? (rs.getLong(18) / totalRuns) : 0;
        long avgPeakMemUsage = totalRuns > 0 ? (rs.getLong(19) / totalRuns) : 0;
        Date lastUpdatedDate = rs.getTimestamp(22);
        IFMETrigger fmeTrigger = getFMETrigger(type, starttime, endtime, cronexpression, intervalunit, repeatinterval);

        // The stored request must be well-formed XML; a parse failure is rethrown as
        // FMEServerException, so one bad row fails the whole list being read.
        Document xmlDoc;
        try {
            xmlDoc = DocumentHelper.parseText(taskRequest);
        } catch (DocumentException e) {
            throw new FMEServerException(e);
        }

        // The config type is chosen from the root element written by insertTaskHelper; only
        // transformation configs receive the run statistics below.
        IFMETaskConfig taskConfig = FMETaskConfig.create(categoryStr, nameStr, description, xmlDoc.getRootElement(),
                excludeTransformationRequest);
        if(taskConfig instanceof FMETransformationTaskConfig) {
            FMETransformationTaskConfig config = (FMETransformationTaskConfig) taskConfig;
            config.setAvgElapsedTime(avgElapsedTime);
            config.setAvgCpuTime(avgCpuTime);
            config.setAvgPeakMemUsage(avgPeakMemUsage);
            config.setTotalRuns(totalRuns);
            config.setTotalElapsedTime(totalElapsedTime);
            config.setTotalCpuTime(totalCpuTime);
            config.setTotalPeakMemUsage(totalPeakMemUsage);
        }

        // Tags come from a separate query, one per mapped row.
        List<String> tags = db_.getTagsByScheduleID(id);

        // Shareability is decided per task from the caller, the task's owner name and the
        // permission computed by the caller of this method.
        FMETask task = new FMETask(id, taskConfig, fmeTrigger, isEnabled, userID, userName, ownerID, owner, isShareable(identity, owner, isPermittedToShare), skipIfJobRunning, lastUpdatedDate);
        task.setTags(tags);
        return task;
    }

    /**
     * task must be a concrete FMETask, since it is cast to read its ID and tags. Names are
     * validated before any existence lookup. Transformation parameters are changed in place before
     * the XML is built, so the stored request carries the encrypted values and the sourceID
     * directive. The scheduler action runs after all checks and encoding but before the task row
     * is written, so if the action throws, no task row is written.
     */
    private String insertTaskHelper(IFMETask task, UUID user, UUID owner, boolean updateTask, boolean importTask, FMESchedulerRequestsDispatcher.SchedulerAction schedulerAction) throws SQLException, FMEServerException {
        IFMETaskConfig taskConfig = task.getTaskConfig();
        IFMETrigger trigger = task.getTrigger();
        boolean isEnabled = task.getIsEnabled();
        boolean skipIfJobRunning = task.getIsSkipIfJobRunning();
        String category = taskConfig.getCategory();
        // Category is checked before name. The character list only fills the error message; the
        // actual test is isLegalName.
        if (!FMEServerUtils.isLegalName(category)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResRepContainsInvalidCharacter, category, "\\/:*?\"<>|&='+%#"));
        }
        String name = taskConfig.getName();
        if (!FMEServerUtils.isLegalName(name)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResRepContainsInvalidCharacter, name, "\\/:*?\"<>|&='+%#"));
        }
        // Add with an existing key fails with CONFLICT; update with a missing key fails with
        // NOT_FOUND.
        if (!taskExistsHelper(category, name)) {
            if (updateTask) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResScheduleTaskDoestNotExist, category, name));
            }
        } else {
            if (!updateTask) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT, resBundle_.getMessage(kResScheduleTaskExists, category, name));
            }
        }

        String description = taskConfig.getDescription();

        // A trigger of neither kind leaves null times, no cron expression, no unit and a zero
        // repeat interval.
        Date startTime = null;
        Date endTime = null;
        int repeatInterval = 0;
        IFMEDateIntervalTrigger.IntervalUnit intervalUnit = null;
        String cronExpression = null;

        // A task that already has a last-updated date keeps it; otherwise the current time is
        // stored.
        Timestamp now = new Timestamp(new Date().getTime());
        Timestamp lastUpdatedDate = (task.getLastUpdatedDate() == null) ? now : new Timestamp(task.getLastUpdatedDate().getTime());

        if(trigger instanceof IFMEDateIntervalTrigger) {
            IFMEDateIntervalTrigger dateIntervalTrigger = (IFMEDateIntervalTrigger)trigger;
            startTime = dateIntervalTrigger.getStartTime();
            endTime = dateIntervalTrigger.getEndTime();
            repeatInterval = dateIntervalTrigger.getRepeatInterval();
            intervalUnit = dateIntervalTrigger.getIntervalUnit();
        } else if(trigger instanceof IFMECronTrigger) {
            IFMECronTrigger cronTrigger = (IFMECronTrigger)trigger;
            startTime = cronTrigger.getStartTime();
            endTime = cronTrigger.getEndTime();
            cronExpression = cronTrigger.getCronExpression();
        }
        // Skipped on import. A cron trigger, or an interval trigger whose repeat interval is above
        // 0, may not end in the past. Example: an interval trigger with repeat 0 and a past end
        // time passes, while the same trigger with repeat 5 fails with UNPROCESSABLE_REQUEST.
        if (!importTask && (trigger instanceof IFMECronTrigger || (trigger instanceof IFMEDateIntervalTrigger && repeatInterval > 0)) && (endTime != null) && endTime.getTime() < new Date().getTime()) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, resBundle_.getMessage(kResScheduleTaskInvalidTime, category, name));
        }

        Long itemID = null;
        Set<String> sharedResources = new HashSet<>();
        if(taskConfig instanceof IFMETransformationTaskConfig) {
            IFMETransformationTaskConfig transformationTaskConfig = (IFMETransformationTaskConfig) taskConfig;
            IFMETransformationRequest transformationRequest = transformationTaskConfig.getTransformationRequest();
            // The sourceID directive records the incoming task's ID inside the stored request.
            transformationRequest.setTMDirective("sourceID", ((FMETask) task).getId().toString());
            Map<String, String> parameters = transformationRequest.getPublishedParameters();
            for (Map.Entry<String, String> param : parameters.entrySet()) {
                String paramName = param.getKey();
                // Any published parameter whose name contains PASSWORD in any letter case is
                // encrypted in place. If encryption fails, a warning is logged and the task is not
                // stored.
                if (paramName.toUpperCase().contains("PASSWORD")) {
                    String paramValue = param.getValue();
                    try {
                        paramValue = FMEEncryption.encryptPassword(param.getValue());
                    } catch (FMEServerException e) {
                        msgLogger_.warn(kResUnableToEncryptScheduleProp, paramName, name, e.getMessage());
                        // Rethrowing stops the whole insert before anything is written for this
                        // task.
                        throw e;
                    }
                    transformationRequest.setPublishedParameter(paramName, paramValue);
                }
            }
            // The repository is the path element at index 0 and the workspace is the path's leaf;
            // the item ID is stored with the task row.
            String workspace = getWorkspaceFromPath(transformationRequest.getWorkspacePath());
            long repositoryID = db_.getRepositoryId(getRepositoryFromPath(transformationRequest.getWorkspacePath()));
            itemID = db_.getItemId(repositoryID, workspace);
            // Shared-resource dependencies come from the published parameters together with the
            // workspace's JSON parameter definitions.
            sharedResources = getSharedDependenciesSet(itemID, parameters);
        }

        // The config is encoded under a ROOT element and stored as text; getTaskHelper parses it
        // back and hands the root element to FMETaskConfig.create.
        Document xml = DocumentHelper.createDocument();
        taskConfig.encodeTo(xml.addElement("ROOT"));
        String taskRequest = xml.asXML();
        if (schedulerAction != null) {
            schedulerAction.execute();
        }
        UUID scheduleID = ((FMETask)task).getId();
        // On update, the row ID is re-read by category and name, so the incoming task's ID is not
        // used for the row. Existing tags are cleared here so the assignment below replaces them
        // rather than adding to them.
        if (updateTask) {
            scheduleID = db_.getScheduleTaskID(category, name)
                    .orElseThrow(() -> new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResScheduleTaskDoestNotExist, category, name)));
            db_.updateScheduleTask(scheduleID, description, user, taskRequest, startTime, endTime, cronExpression,
                    intervalUnit == null ? "" : intervalUnit.toString(), repeatInterval, isEnabled, skipIfJobRunning,
                    trigger.getType(), itemID, lastUpdatedDate);
            db_.clearScheduleAssignedTags(scheduleID);
        } else {
            db_.addScheduleTask(scheduleID, category, name, description, user, taskRequest, startTime, endTime,
                    cronExpression, intervalUnit == null ? "" : intervalUnit.toString(), repeatInterval, isEnabled,
                    skipIfJobRunning, trigger.getType(), itemID, lastUpdatedDate);
            // Security permissions are created only for a new task, using the owner; updates never
            // touch them, which is why update passes a null owner.
            FMEAuthorizationHelper.addSecurityPermissions(db_, "Schedules", ((FMETask) task).getId(), name, owner);
        }
        assignTagsCreateIfAbsent(scheduleID, ((FMETask) task).getTags());

        // Topics are the values of NM directives whose keys start with jobfailure_topic or
        // jobsuccess_topic, with duplicates removed. Example: jobsuccess_topic=A,
        // jobfailure_topic=A and jobfailure_topic_2=B give [A, B].
        if(taskConfig instanceof IFMETransformationTaskConfig) {
           IFMETransformationRequest request = ((IFMETransformationTaskConfig) taskConfig).getTransformationRequest();
           List<String> topics = request.getNMDirectives()
                   .entrySet()
                   .stream()
                   .filter( directive -> directive.getKey().startsWith("jobfailure_topic") || directive.getKey().startsWith("jobsuccess_topic") )
                   .map(Map.Entry::getValue)
                   .distinct()
                   .collect(Collectors.toList());
           String path = request.getWorkspacePath();
           updateDependenciesForSchedule(category, name, getRepositoryFromPath(path), getWorkspaceFromPath(path), topics, sharedResources);
        }
        // Returns the validated task name, not its ID.
        return name;
    }

    /**
     * True when the lookup returns any row for the name.
     */
    private boolean sharedResourceExistsHelper(final String name) throws SQLException {
        try (ResultSet rs = db_.getSharedResourceIDByName(name)) {
            return rs.next();
        }
    }

    /**
     * Collects IDs into a set so the same tag is linked once. Example: ["a", "a"] with "a" already
     * stored gives one insertion.
     */
    private void assignTagsCreateIfAbsent(UUID scheduleID, List<String> tags) throws SQLException {
        Set<UUID> tagIDs = new HashSet<>(getScheduleTagIdsCreateIfAbsent(tags));
        for(UUID tagID: tagIDs) {
            db_.insertScheduleAssignedTag(scheduleID, tagID);
        }
    }

    /**
     * An empty list returns at once without querying. Otherwise all stored tag IDs are loaded once
     * and missing names are created. The result follows the order of tags.
     */
    public List<UUID> getScheduleTagIdsCreateIfAbsent(List<String> tags) throws SQLException {
        if(tags.isEmpty()) {
            return Collections.emptyList();
        }
        List<UUID> tagIds = new ArrayList<>(tags.size());
        Map<String, UUID> existingTagIds = db_.getAllScheduleTagIds();
        for(String tag: tags) {
            UUID tagId = existingTagIds.get(tag);
            if(tagId != null) {
                tagIds.add(tagId);
            } else {
                tagIds.add(db_.createScheduleTag(tag));
            }
        }
        return tagIds;
    }

    /**
     * Takes the path element at index 0 of the workspace path.
     */
    private String getRepositoryFromPath(String workspacePath) {
        return PathObj.of(workspacePath).at(0).toString();
    }

    /**
     * Takes the leaf of the workspace path.
     */
    private String getWorkspaceFromPath(String workspacePath) {
        return PathObj.of(workspacePath).leaf();
    }

    /**
     * Loads the workspace item's JSON parameter definitions keyed by name; Collectors.toMap throws
     * IllegalStateException if two share a name. Each definition that has a published value is
     * decoded. List results add each element and string results add the string; null and any other
     * type add nothing.
     */
    private Set<String> getSharedDependenciesSet(Long itemID, Map<String, String> publishedParameters) throws SQLException {
        Set<String> sharedResources = new HashSet<>();
        Map<String, JSONObject> jsonParameters = db_.getAllJsonParametersHelper(itemID).stream().
                collect(Collectors.toMap(IFMEJsonParameter::getName, params -> new JSONObject(params.getJsonFormat())));
        for(Map.Entry<String, JSONObject> param: jsonParameters.entrySet()) {
            String publishedParameterValue = publishedParameters.get(param.getKey());
            if(publishedParameterValue == null) {
                continue;
            }
            Object decodedValues = JsonParameterParser.decodeJsonParameterValue(param.getValue(), publishedParameterValue);

            if (decodedValues == null) {
                continue;
            }

            if(decodedValues instanceof List) {
                for (String resource : (List<String>) decodedValues) {
                    addToSharedResourceList(resource, sharedResources);
                }
            } else if(decodedValues instanceof String) {
                String parameterValueString = (String)decodedValues;
                addToSharedResourceList(parameterValueString, sharedResources);
            }
        }
        return sharedResources;
    }

    /**
     * Keeps the original unresolved path rather than the resource name, and only when a shared
     * resource with that name exists; a path that yields no name is ignored.
     */
    private void addToSharedResourceList(String resource, Set<String> sharedResources) throws SQLException {
        String resourceName = FMESharedResourceClient.getSharedResourceNameFromUnresolvedPath(resource);
        if (resourceName == null) {
            return;
        }

        if(sharedResourceExistsHelper(resourceName)) {
            sharedResources.add(resource);
        }
    }

    /**
     * Replaces all dependency rows for the task: existing rows are deleted first, then workspace,
     * topic and shared-resource rows are inserted. Does nothing when the task is not found. The
     * workspace row is written only when both the repository ID and the item ID are valid. Topics
     * with no matching row are skipped.
     */
    private void updateDependenciesForSchedule(String category, String name, String repository, String workspace,
                                                      List<String> topics, Set<String> sharedResources) throws SQLException {

        Optional<UUID> optTaskID = db_.getScheduleTaskID(category, name);
        if (optTaskID.isPresent()) {
            UUID taskId = optTaskID.get();
            db_.deleteDependenciesForSchedule(taskId);

            long repositoryId = db_.getRepositoryId(repository);
            long itemId = db_.getItemId(repositoryId, workspace);
            if (FMEServerDBUtils.isValidId(repositoryId) && FMEServerDBUtils.isValidId(itemId)) {
                db_.insertDependencyForSchedule(taskId, "WORKSPACE", String.valueOf(itemId));
            }

            for (String topic : topics) {
                try (ResultSet rs = db_.getTopicIDByName(topic)) {
                    if (rs.next()) {
                        long topicId = rs.getLong(1);
                        db_.insertDependencyForSchedule(taskId, "TOPIC", String.valueOf(topicId));
                    }
                }
            }

            for (String resource : sharedResources) {
                db_.insertDependencyForSchedule(taskId, "SHAREDRESOURCEPATH", resource);
            }
        }
    }

    /**
     * Raises NOT_FOUND for a missing category and name pair; used by removeTask before the
     * scheduler action runs.
     */
    private void ensureTaskExists(String category, String name) throws FMEServerException, SQLException {
        if (!taskExistsHelper(category, name)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(kResScheduleTaskDoestNotExist, category, name));
        }
    }
}
