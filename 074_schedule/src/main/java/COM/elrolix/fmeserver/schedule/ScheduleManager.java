/*
 * Stores and reads scheduled tasks through the inherited database pool db_. It lists and counts
 * categories and tasks, adds, updates, imports, disables and removes tasks, and ranks or
 * aggregates run statistics. Every read turns result-set rows into FMETask objects through
 * getTaskHelper, which relies on fixed column positions and parses the stored XML request back
 * into a task config. Every write goes through insertTaskHelper, which validates the task,
 * encrypts password parameters and serializes the config to XML. It then runs the caller's
 * optional SchedulerAction, writes the row, and rebuilds the schedule's workspace and topic
 * dependency rows. Public methods wrap their database work in the inherited execute helper.
 */
package COM.elrolix.fmeserver.schedule;

import COM.elrolix.fmeserver.FMEServerManagerBase;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerRuntimeException;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.schedule.FMECronTrigger;
import COM.elrolix.fmeserver.api.schedule.FMEDateIntervalTrigger;
import COM.elrolix.fmeserver.api.schedule.FMETask;
import COM.elrolix.fmeserver.api.schedule.FMETaskConfig;
import COM.elrolix.fmeserver.api.schedule.FMETaskKey;
import COM.elrolix.fmeserver.api.schedule.FMETaskStatistics;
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
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.ds.PathObj;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.time.Instant;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.threeten.extra.Interval;

public class ScheduleManager
extends FMEServerManagerBase
implements IFMEServerMessageConstants, IUtilityConstants, IFMEServerInternalConstants, IFMEInternalSecurityConstants, IScheduleManager {

    /**
     * Adds no state of its own; db_, msgLogger_ and resBundle_ used throughout are not declared in
     * this class.
     */
    public ScheduleManager(final FMEServerDBConnectionPool db, final MessageLogger messageLogger,
            final IFMEResourceBundle resourceBundle, final IFMEAuthorizationProvider authorizationProvider) {
        super(db, messageLogger, resourceBundle, authorizationProvider);
    }

    @Override
    public List<String> getTaskCategories(final IFMEIdentity identity, final long startIndex, final long numResults) throws FMEServerException {
        return execute(() -> {
            final List<String> categories = new ArrayList<>();
            try (ResultSet rs = db_.getScheduleTaskCategories(identity.getUserName(), startIndex, numResults)) {
                while (rs.next()) {
                    categories.add(rs.getString(1));
                }
                return categories;
            }
        });
    }

    @Override
    public long getNumTaskCategories(final String userName) throws FMEServerException {
        return execute(() -> {
            try (ResultSet rs = db_.getNumScheduleTaskCategories(userName)) {
                if (rs.next()) {
                    return rs.getLong(1);
                } else {
                    throw new FMEServerException(resBundle_.getMessage(406438));
                }
            }
        });
    }

    @Override
    public boolean removeTask(final String category, final String name, final FMESchedulerRequestsDispatcher.SchedulerAction schedulerAction) throws FMEServerException {
        return execute(() -> {
            ensureTaskExists(category, name);
            if (schedulerAction != null) {
                schedulerAction.execute();
            }
            boolean result = db_.removeScheduleTaskByName(category, name);
            if (!result) {
                msgLogger_.warn(406425, category, name);
            }
            // Uses the same name ID that insertTaskHelper registers permissions under, so the
            // permission resource added on insert is removed here.
            if (!db_.removeApplicationResourceByName("Schedules",
                    FMEScheduleUtils.getNameID(category, name))) {
                msgLogger_.warn(406426, category, name);
            }

            return result;
        });
    }

    @Override
    public void disableTask(final String category, final String name) throws FMEServerException {
        execute(() -> db_.disableScheduleTaskByName(category, name));
    }

    @Override
    public String addTask(final IFMETask task, final UUID user, final UUID owner, final FMESchedulerRequestsDispatcher.SchedulerAction schedulerAction) throws FMEServerException {
        return execute(() -> insertTaskHelper(task, user, owner, false, false, schedulerAction));
    }

    @Override
    public String updateTask(final IFMETask task, final UUID user,
            final FMESchedulerRequestsDispatcher.SchedulerAction schedulerAction) throws FMEServerException {
        return execute(() -> insertTaskHelper(task, user, null, true, false, schedulerAction));
    }

    @Override
    public void importAddTask(final IFMETask task, final UUID user, final UUID owner, final FMESchedulerRequestsDispatcher.SchedulerAction schedulerAction) throws FMEServerException {
        execute(() -> insertTaskHelper(task, user, owner, false, true, schedulerAction));
    }

    @Override
    public void importUpdateTask(final IFMETask task, final UUID user, final FMESchedulerRequestsDispatcher.SchedulerAction schedulerAction) throws FMEServerException {
        execute(() -> insertTaskHelper(task, user, null, true, true, schedulerAction));
    }

    @Override
    public List<String> getAllTaskCategories() throws FMEServerException {
        return execute(() -> {
            final List<String> taskCategories = new ArrayList<>();
            try (ResultSet rs = db_.getAllScheduleTaskCategories()) {
                while (rs.next()) {
                    taskCategories.add(rs.getString(1));
                }
                return taskCategories;
            }
        });
    }

    @Override
    public List<IFMETask> getTasksByCategory(final IFMEIdentity identity, final String category) throws FMEServerException {
        return execute(() -> {
            final List<IFMETask> fmeTasks = new ArrayList<>();
            try (ResultSet rs = db_.getScheduleTasksByCategory(category, identity.getUserName())) {
                final boolean isPermittedToShare = isPermittedToShare(identity);
                while (rs.next()) {
                    fmeTasks.add(getTaskHelper(rs, identity, isPermittedToShare, false));
                }
                return fmeTasks;
            }
        });
    }

    @Override
    public List<IFMETask> getTasks(final Map<String, String> scheduleFilter, final String sortOrder,
            final IFMEIdentity identity, final long startIndex, final long numResults, final boolean excludeTransformationRequest) throws FMEServerException {
        return ScheduleManager.includeAutomations(scheduleFilter)
                ? getScheduleAndAutomationTasks(sortOrder, identity, startIndex, numResults, excludeTransformationRequest)
                : getScheduleTasks(scheduleFilter, sortOrder, identity, startIndex, numResults, excludeTransformationRequest);
    }

    @Override
    public List<IFMETask> getAllTasks(final IFMEIdentity identity, final boolean excludeTransformationRequest) throws FMEServerException {
        return execute(() -> {
            final List<IFMETask> tasks = new ArrayList<>();
            try (ResultSet rs = db_.getAllScheduleTasks(identity.getUserName())) {
                final boolean isPermittedToShare = isPermittedToShare(identity);
                while (rs.next()) {
                    tasks.add(getTaskHelper(rs, identity, isPermittedToShare, excludeTransformationRequest));
                }
                return tasks;
            }
        });
    }

    private List<IFMETask> getScheduleTasks(final Map<String, String> scheduleFilter, final String sortOrder,
            final IFMEIdentity identity, final long startIndex, final long numResults, final boolean excludeTransformationRequest) throws FMEServerException {
        return execute(() -> {
            final List<IFMETask> fmeTasks = new ArrayList<>((int) numResults);
            try (ResultSet rs =
                    db_.getScheduleTasks(scheduleFilter, sortOrder, identity.getUserName(), startIndex, numResults)) {
                final boolean isPermittedToShare = isPermittedToShare(identity);
                while (rs.next()) {
                    fmeTasks.add(getTaskHelper(rs, identity, isPermittedToShare, excludeTransformationRequest));
                }
            }
            return fmeTasks;
        });
    }

    private List<IFMETask> getScheduleAndAutomationTasks(String sortOrder,
            IFMEIdentity identity, long startIndex, long numResults, boolean excludeTransformationRequest) throws FMEServerException {
        return execute(() -> {
            List<IFMETask> fmeTasks = new ArrayList<>((int) numResults);
            try (ResultSet rs = db_.getScheduleAndAutomationTasks(sortOrder, identity.getUserName(), startIndex, numResults)) {
                boolean isPermittedToShare = isPermittedToShare(identity);
                while (rs.next()) {
                    fmeTasks.add(getTaskHelper(rs, identity, isPermittedToShare, excludeTransformationRequest));
                }
            }
            return fmeTasks;
        });
    }

    @Override
    public long getNumTasks(final Map<String, String> scheduleFilter, final String userName) throws FMEServerException {
        return includeAutomations(scheduleFilter) ? getNumScheduleAndAutomationTasks(userName) : getNumScheduleTasks(scheduleFilter, userName);
    }

    private static boolean includeAutomations(Map<String, String> scheduleFilter) {
        // Boolean.parseBoolean is true only for "true" in any letter case; a missing key gives
        // null and therefore false.
        return Boolean.parseBoolean(scheduleFilter.get("SCHEDULE_INCLUDE_AUTOMATIONS"));
    }

    private long getNumScheduleTasks(final Map<String, String> scheduleFilter, final String userName) throws FMEServerException {
        // A missing count row raises message 406408 instead of returning zero.
        return execute(() -> {
            try (ResultSet rs = db_.getNumScheduleTasks(scheduleFilter, userName)) {
                if (rs.next()) {
                    return rs.getLong(1);
                } else {
                    throw new FMEServerException(resBundle_.getMessage(406408));
                }
            }
        });
    }

    private long getNumScheduleAndAutomationTasks(String userName) throws FMEServerException {
        // Counts schedules and automations together; a missing count row raises message 406408.
        return execute(() -> {
            try (ResultSet rs = db_.getNumScheduleAndAutomationTasks(userName)) {
                if (rs.next()) {
                    return rs.getLong(1);
                } else {
                    throw new FMEServerException(resBundle_.getMessage(406408));
                }
            }
        });
    }

    @Override
    public List<IFMETask> getTasksByOwner(final IFMEIdentity identity, final String userName,
            final long startIndex, final long numResults, final boolean excludeTransformationRequest) throws FMEServerException {
        return execute(() -> {
            final List<IFMETask> fmeTasks = new ArrayList<>((int) numResults);
            try (ResultSet rs = db_.getScheduleTasksByOwner(userName, startIndex, numResults)) {
                while (rs.next()) {
                    fmeTasks.add(getTaskHelper(rs, identity, true, excludeTransformationRequest));
                }
                return fmeTasks;
            }
        });
    }

    @Override
    public long getNumTasksByOwner(final String userName) throws FMEServerException {
        // A missing count row raises message 406408, the same message the other task counts use.
        return execute(() -> {
            try (ResultSet rs = db_.getNumScheduleTasksByOwner(userName)) {
                if (rs.next()) {
                    return rs.getLong(1);
                } else {
                    throw new FMEServerException(resBundle_.getMessage(406408));
                }
            }
        });
    }

    @Override
    public Optional<UUID> getTaskID(String category, String name) throws FMEServerException {
        return execute(() -> db_.getScheduleTaskID(category, name));
    }

    @Override
    public IFMETask getTask(final IFMEIdentity identity, final String category, final String name)
            throws FMEServerException {
        // Converts an empty lookup into a NOT_FOUND exception carrying the category and name.
        return execute(() -> getTaskHelper(FMETaskKey.create(category, name), identity, isPermittedToShare(identity))
                        .orElseThrow(() -> new FMEServerException(
                                FMEServerException.FMEServerExceptionType.NOT_FOUND, resBundle_.getMessage(406420, category, name))));
    }

    private Optional<IFMETask> getTaskHelper(final FMETaskKey key, final IFMEIdentity identity, final boolean isPermittedToShare) throws SQLException, FMEServerException {

        try (ResultSet results = db_.getScheduleTaskByName(key.getCategory(), key.getName())) {
            return results.next() ? Optional.of(getTaskHelper(results, identity, isPermittedToShare, false)) : Optional.empty();
        }

    }

    @Override
    public boolean taskExists(final UUID taskID) throws FMEServerException {
        return execute(() -> db_.scheduleTaskExists(taskID));
    }

    @Override
    public boolean taskExists(final String category, final String name) throws FMEServerException {
        return execute(() -> taskExistsHelper(category, name));
    }

    @Override
    public boolean removeJobMetrics(String category, String name) throws FMEServerException {
        return execute(() -> db_.resetScheduleMetrics(category, name));
    }

    @Override
    public List<FMETaskKey> getTaskKeys(int limit, EstimatedLoadFunction estimatedLoad) {
        try {
            return execute(() -> {
                return ResultSetSpliterator.stream(db_.getScheduledTaskStatistics())
                        .map(this::getTaskStatisticsHelper)
                        .map(task -> new AbstractMap.SimpleEntry<>(task.getKey(), estimatedLoad.get(task)))
                            .filter(entry -> !entry.getValue().isZero())
                            .sorted((l, r) -> r.getValue().compareTo(l.getValue()))
                            .limit(limit)
                        .map(Map.Entry::getKey)
                        .collect(Collectors.toList());
            });
        } catch (FMEServerException e) {
            // This method declares no checked exception, so the checked failure is rethrown as a
            // runtime exception.
            throw new FMEServerRuntimeException(e);
        }
    }

    @Override
    public List<IFMETask> getTasks(List<FMETaskKey> keys, IFMEIdentity identity) throws FMEServerException {
        return execute(() -> {
            final List<IFMETask> tasks = new ArrayList<>();
            final boolean isPermittedToShare = isPermittedToShare(identity);
            for (FMETaskKey key : keys) {
                getTaskHelper(key, identity, isPermittedToShare).ifPresent(tasks::add);
            }
            return tasks;
        });
    }

    @Override
    public Map<Instant, Double> getHeatMap(HeatMapDataFunction heatMap) {
        try {
            return execute(() -> ResultSetSpliterator.stream(db_.getScheduledTaskStatistics())
                    .map(this::getTaskStatisticsHelper)
                    .flatMap(heatMap::get)
                    .collect(Collectors.groupingBy(entry -> entry.getKey().getStart(),
                            Collectors.summingDouble(Map.Entry::getValue))));
        } catch (FMEServerException e) {
            // Checked failures become runtime exceptions because the method declares none.
            throw new FMEServerRuntimeException(e);
        }
    }



    private boolean taskExistsHelper(String category, String name) throws SQLException {
        // Throws raw SQLException, so it is meant for use inside execute lambdas and other helpers
        // that declare it.
        return db_.getScheduleTaskID(category, name).isPresent();
    }

    /**
     * Builds the trigger object from stored columns: cron and basicCron both use a cron trigger
     * tagged with their type, while interval, none and any other type use a date-interval trigger.
     * For those, the stored unit string must be the exact name of an IntervalUnit constant, or
     * valueOf throws.
     */
    private static IFMETrigger getFMETrigger(final FMETriggerRecurrenceType type, final Date starttime,
            final Date endtime, final String cronexpression, final String intervalunit, final int repeatinterval) {

        switch (type) {
            case cron:
                return new FMECronTrigger(starttime, endtime, cronexpression, FMETriggerRecurrenceType.cron);
            case basicCron:
                return  new FMECronTrigger(starttime, endtime, cronexpression, FMETriggerRecurrenceType.basicCron);
            case interval:
                return  new FMEDateIntervalTrigger(starttime, endtime,
                        IFMEDateIntervalTrigger.IntervalUnit.valueOf(intervalunit),
                        repeatinterval,
                        FMETriggerRecurrenceType.interval);
            case none:
            default:
                return  new FMEDateIntervalTrigger(starttime, endtime,
                        IFMEDateIntervalTrigger.IntervalUnit.valueOf(intervalunit),
                        repeatinterval,
                        FMETriggerRecurrenceType.none);
        }
    }

    /**
     * Reads columns 1 to 4 of a statistics row: category (null becomes ""), name, run count and
     * total elapsed time. The average uses integer division and is 0 when there are no runs,
     * avoiding a divide by zero; for example, 3 runs totalling 1000 give 333. SQLException is
     * wrapped because this runs inside stream map, which cannot throw checked exceptions.
     */
    private FMETaskStatistics getTaskStatisticsHelper(ResultSet rs) {
        try {
            final String category = Optional.ofNullable(rs.getString(1)).orElse("");
            final String name = rs.getString(2);
            final long totalRuns = rs.getLong(3);
            final long avgElapsedTime = totalRuns > 0 ? rs.getLong(4) / totalRuns : 0;
            return new FMETaskStatistics(FMETaskKey.create(category, name), avgElapsedTime);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Maps one row using fixed column positions, so every query feeding it must return the same
     * column layout: IDs in 1, 16 and 21; text in 2 to 6, 9, 10 and 13; times in 7 and 8; run
     * totals in 17 to 19, divided by the run count in 20.
     */
    private IFMETask getTaskHelper(
            final ResultSet rs,
            final IFMEIdentity identity,
            final boolean isPermittedToShare,
            final boolean excludeTransformationRequest) throws FMEServerException, SQLException {

        final UUID id = db_.getUuid(rs, 1);
        // A null category or description is turned into an empty string; name, user and owner are
        // kept as read, even when null.
        final String categoryStr = Optional.ofNullable(rs.getString(2)).orElse("");
        final String nameStr = rs.getString(3);
        final String description = Optional.ofNullable(rs.getString(4)).orElse("");
        final String userName = rs.getString(5);
        final String taskRequest = rs.getString(6);

        final Date starttime = rs.getTimestamp(7);
        final Date endtime = rs.getTimestamp(8);
        final String cronexpression = rs.getString(9);
        final String intervalunit = rs.getString(10);
        final int repeatinterval = rs.getInt(11);
        final boolean isEnabled = rs.getBoolean(12);
        final String owner = rs.getString(13);
        final boolean skipIfJobRunning = rs.getBoolean(14);
        // The trigger type is stored as an integer and goes integer, then name, then enum
        // constant.
        final FMETriggerRecurrenceType type = FMETriggerRecurrenceType.valueOf(FMEServerDBUtils.triggerTypeIntegerToString(rs.getInt(15)));
        final UUID userId = db_.getUuid(rs, 16);
        final UUID ownerId = db_.getUuid(rs, 21);
        final long totalRuns = rs.getLong(20);
        // Each average is a stored total divided by the run count with integer division, or 0 with
        // no runs; for example, 4 runs with total CPU 10 give 2.
        final long avgElapsedTime = totalRuns > 0 ? rs.getLong(17) / totalRuns : 0;
        final long avgCpuTime = totalRuns > 0 ? rs.getLong(18) / totalRuns : 0;
        final long avgPeakMemUsage = totalRuns > 0 ? rs.getLong(19) / totalRuns : 0;

        IFMETrigger fmeTrigger = getFMETrigger(type, starttime, endtime, cronexpression, intervalunit, repeatinterval);

        Document xmlDoc;
        try {
            // The stored request is the XML written by insertTaskHelper; malformed XML is rethrown
            // as an FMEServerException.
            xmlDoc = DocumentHelper.parseText(taskRequest);
        } catch (final DocumentException e) {
            throw new FMEServerException(e);
        }

        final IFMETaskConfig taskConfig = FMETaskConfig.create(categoryStr, nameStr, description,
                xmlDoc.getRootElement(), excludeTransformationRequest);

        // Run statistics are attached only to transformation task configs; other config types
        // ignore them.
        if (taskConfig instanceof IFMETransformationTaskConfig) {
            IFMETransformationTaskConfig config = (IFMETransformationTaskConfig)taskConfig;
            config.setAvgElapsedTime(avgElapsedTime);
            config.setAvgCpuTime(avgCpuTime);
            config.setAvgPeakMemUsage(avgPeakMemUsage);
            config.setTotalRuns(totalRuns);
        }

        // Shareability is decided per task from the requesting identity, the owner name and the
        // precomputed permission flag.
        return new FMETask(id, taskConfig, fmeTrigger, isEnabled, userId,
                userName, ownerId, owner, isShareable(identity, owner, isPermittedToShare), skipIfJobRunning);
    }

    /**
     * Steps run in a fixed order: validate names, check existence against the mode, read trigger
     * fields, reject a past end time, encrypt passwords, build the XML, run the scheduler action,
     * write the row, then rebuild dependencies. A failure in any earlier step leaves the database
     * and the scheduler action untouched. Returns the task name.
     */
    private String insertTaskHelper(final IFMETask task, final UUID user, final UUID owner, final boolean updateTask,
            final boolean importTask, final FMESchedulerRequestsDispatcher.SchedulerAction schedulerAction)
            throws SQLException, FMEServerException {

        final IFMETaskConfig taskConfig = task.getTaskConfig();
        final IFMETrigger trigger = task.getTrigger();
        final boolean isEnabled = task.getIsEnabled();
        final boolean skipIfJobRunning = task.getIsSkipIfJobRunning();

        // Pre Condition Checks
        // Check for name/category
        final String category = taskConfig.getCategory();
        // The character string passed to the message is only the text shown to the user; the
        // actual rule is whatever isLegalName checks.
        if (!FMEServerUtils.isLegalName(category)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(403479, category, "\\/:*?\"<>|&='+%#"));
        }

        final String name = taskConfig.getName();
        if (!FMEServerUtils.isLegalName(name)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                    resBundle_.getMessage(403479, name, "\\/:*?\"<>|&='+%#"));
        }

        // Existence matrix: missing and update raises NOT_FOUND, existing and add raises CONFLICT,
        // the other two cases proceed.
        if (!taskExistsHelper(category, name)) {
            if (updateTask) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(406420, category, name));
            }
        } else if (!updateTask) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.CONFLICT,
                    resBundle_.getMessage(406418, category, name));
        }

        final String description = taskConfig.getDescription();

        // parse out trigger
        Date startTime = null;
        // These defaults stay null or 0 for triggers that are neither date-interval nor cron, and
        // are stored that way.
        Date endTime = null;
        int repeatInterval = 0;
        IFMEDateIntervalTrigger.IntervalUnit intervalUnit = null;
        String cronExpression = null;
        if (trigger instanceof IFMEDateIntervalTrigger) {
            final IFMEDateIntervalTrigger dateIntervalTrigger = (IFMEDateIntervalTrigger) trigger;
            startTime = dateIntervalTrigger.getStartTime();
            endTime = dateIntervalTrigger.getEndTime();
            repeatInterval = dateIntervalTrigger.getRepeatInterval();
            intervalUnit = dateIntervalTrigger.getIntervalUnit();
        } else if (trigger instanceof IFMECronTrigger) {
            final IFMECronTrigger cronTrigger = (IFMECronTrigger) trigger;
            startTime = cronTrigger.getStartTime();
            endTime = cronTrigger.getEndTime();
            cronExpression = cronTrigger.getCronExpression();
        }

        // Because && binds tighter than ||, this means cron, or interval with a positive repeat;
        // one-off interval triggers and all imports skip the check. Example: a cron trigger whose
        // end time was an hour ago is rejected as UNPROCESSABLE_REQUEST.
        if (!importTask && (trigger instanceof IFMECronTrigger || trigger instanceof IFMEDateIntervalTrigger && repeatInterval > 0)) {
            if (endTime != null && endTime.getTime() < new Date().getTime()) {
                throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                        resBundle_.getMessage(406419, category, name));
            }
        }

        // Encrypt password parameters
        if (taskConfig instanceof IFMETransformationTaskConfig) {
            final IFMETransformationTaskConfig transformationTaskConfig = (IFMETransformationTaskConfig) taskConfig;
            final IFMETransformationRequest transformationRequest =
                    transformationTaskConfig.getTransformationRequest();
            final Map<String, String> parameters = transformationRequest.getPublishedParameters();
            for (final Map.Entry<String, String> param : parameters.entrySet()) {
                final String paramName = param.getKey();
                // Matches any parameter name containing PASSWORD in any letter case, such as
                // "db_password"; the encrypted value is written back into the task's own request
                // before it is serialized.
                if (paramName.toUpperCase().contains("PASSWORD")) {
                    String paramValue = param.getValue();
                    // If encryption fails, a warning is logged and the task is not saved.
                    try {
                        paramValue = FMEEncryption.encryptPassword(param.getValue());
                    } catch (final FMEServerException e) {
                        msgLogger_.warn(406424, paramName, name, e.getMessage());
                        throw e;
                    }
                    transformationRequest.setPublishedParameter(paramName, paramValue);
                }
            }
        }

        // Build XML doc
        final Document xml = DocumentHelper.createDocument();
        // The config is encoded under a ROOT element, which getTaskHelper later reads back as the
        // document root.
        taskConfig.encodeTo(xml.addElement("ROOT"));
        final String taskRequest = xml.asXML();

        // The action runs only after every validation and encryption step has passed and before
        // the row is written, so a throwing action prevents the write.
        if (schedulerAction != null) {
            schedulerAction.execute();
        }

        // Insert or update
        if (updateTask) {
            // The ID is looked up again at write time; NOT_FOUND is raised if the task disappeared
            // after the earlier existence check.
            final UUID taskID = db_.getScheduleTaskID(category, name).orElseThrow(() -> {
                return new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                        resBundle_.getMessage(406420, category, name));
            });
            // A null interval unit is stored as an empty string, because the column takes text.
            db_.updateScheduleTask(taskID, description, user, taskRequest, startTime, endTime, cronExpression,
                    intervalUnit == null ? "" : intervalUnit.toString(), repeatInterval, isEnabled, skipIfJobRunning,
                    trigger.getType());
        } else {
            final String nid = FMEScheduleUtils.getNameID(category, name);
            // The cast requires the incoming task to be an FMETask; any other IFMETask
            // implementation fails here with a ClassCastException.
            db_.addScheduleTask(((FMETask) task).getId(), category, name, description, user, taskRequest, startTime,
                    endTime, cronExpression, intervalUnit == null ? "" : intervalUnit.toString(), repeatInterval,
                    isEnabled, nid, skipIfJobRunning, trigger.getType());

            // permissions
            FMEAuthorizationHelper.addSecurityPermissions(db_, "Schedules", nid, owner);
        }

        // Match the request's workspace and notification topics with repository/workspace/topic rows to create
        // the schedule's dependency entries.
        if (taskConfig instanceof IFMETransformationTaskConfig) {
            final IFMETransformationRequest request = ((IFMETransformationTaskConfig) taskConfig).getTransformationRequest();

            // Only notification directives whose keys start with the job-failure or job-success
            // topic prefixes count, and duplicate topic names are collapsed.
            final List<String> topics = request.getNMDirectives().entrySet().stream()
                    .filter(directive -> directive.getKey().startsWith("jobfailure_topic")
                            || directive.getKey().startsWith("jobsuccess_topic"))
                    .map(Map.Entry::getValue)
                    .distinct()
                    .collect(Collectors.toList());
            final String path = request.getWorkspacePath();
            // Both the repository and the workspace are derived from the same workspace path
            // before the dependencies are rebuilt.
            updateDependenciesForSchedule(category, name, getRepositoryFromPath(path), getWorkspaceFromPath(path), topics);
        }

        return name;
    }

    private String getRepositoryFromPath(String workspacePath) {
        // The element at index 0 of the parsed workspace path is taken as the repository name.
        PathObj path = PathObj.of(workspacePath);
        return path.at(0).toString();
    }

    private String getWorkspaceFromPath(String workspacePath) {
        // Get path without the repository.
        PathObj path = PathObj.of(workspacePath);
        // The leaf of the parsed path is taken as the workspace name.
        return path.leaf();
    }

    private void updateDependenciesForSchedule(String category, String name, String repository, String workspace,
            List<String> topics) throws SQLException {

        // Does nothing when no task ID is found. Otherwise all existing dependencies are deleted
        // first, so the new set fully replaces the old one.
        final Optional<UUID> optTaskID = db_.getScheduleTaskID(category, name);
        if (optTaskID.isPresent()) {
            final UUID taskId = optTaskID.get();
            db_.deleteDependenciesForSchedule(taskId);

            long repositoryId = db_.getRepositoryId(repository);
            long itemId = db_.getItemId(repositoryId, workspace);
            // A workspace dependency is added only when both the repository ID and the item ID
            // pass isValidId; otherwise the schedule keeps no workspace dependency.
            if (FMEServerDBUtils.isValidId(repositoryId) && FMEServerDBUtils.isValidId(itemId)) {
                db_.insertDependencyForSchedule(taskId, "WORKSPACE", String.valueOf(itemId));
            }

            // A topic is only added as a dependency for the schedule if its ID is found by name.
            for (String topic : topics) {
                // Each topic is looked up separately; only the first row's ID is used, and unknown
                // topics are skipped.
                try (ResultSet rs = db_.getTopicIDByName(topic)) {
                    if (rs.next()) {
                        long topicId = rs.getLong(1);
                        db_.insertDependencyForSchedule(taskId, "TOPIC", String.valueOf(topicId));
                    }
                }
            }
        }
    }

    /**
     * Shared guard that raises NOT_FOUND with the category and name when no task ID exists for the
     * pair.
     */
    private void ensureTaskExists(final String category, final String name) throws FMEServerException, SQLException {
        if (!taskExistsHelper(category, name)) {
            throw new FMEServerException(FMEServerException.FMEServerExceptionType.NOT_FOUND,
                    resBundle_.getMessage(406420, category, name));
        }
    }
}
