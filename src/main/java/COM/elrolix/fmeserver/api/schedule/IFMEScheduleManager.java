package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Tasks are identified by their category and name pair. The create methods only build config,
 * trigger and task objects, while scheduleTask, scheduleTaskWithOwner and updateTask write to the
 * schedule database. Being stored and being in the scheduler are separate: addToScheduler and
 * removeFromScheduler act on the scheduler, removeTask acts on the database, and disableTask both
 * disables the task and removes it from the scheduler. Trigger start and end times use
 * java.util.Date, while load and interval queries use OffsetDateTime.
 */
public interface IFMEScheduleManager {

    /**
     * Creates a transformation task configuration object using a transformation request.
     *
     * @param category
     *  Name of the category.
     * @param name
     *  Name of the transformation job.
     * @param description
     *  Text describing the transformation job.
     * @param transformationRequest
     *  Transformation request to be run.
     * @return a transformation task configuration object.
     */
    public IFMETransformationTaskConfig createTransformationTaskConfig(String category,
                                                                       String name,
                                                                       String description,
                                                                       IFMETransformationRequest transformationRequest);

    /**
     * Creates a notification task configuration object using an FME Automation.
     *
     * @param category
     *  Name of the category.
     * @param name
     *  Name of the transformation job.
     * @param description
     *  Text describing the transformation job.
     * @param topics
     *  A list of automation topics that will be notified.
     * @param loggingMode
     *  The automation's logging mode (console output).
     * @param automationName
     *  The name of the automation.
     * @param runtimeUserName
     *  The name of the automation's runtime user.
     * @return a notification task configuration object.
     */
    public IFMENotificationTaskConfig createNotificationTaskConfig(
            String category,
            String name,
            String description,
            List<String> topics,
            FMEAutomationLoggingMode loggingMode,
            String automationName,
            String runtimeUserName);

    /**
     * Creates an interval-based date trigger object.
     * 
     * @param startDate
     *  The date and time when the time trigger should become active.
     * @param endDate
     *  The date and time when the time trigger should stop being active.
     * @param intervalUnit
     *  How often the task should be executed (e.g. hourly, daily, weekly, monthly, yearly).
     * @param interval
     *  How often the task should be triggered, according to the intervalUnit.
     * @return an interval-based date trigger object using the specified values.
     */
    public IFMEDateIntervalTrigger createDateIntervalTrigger(Date startDate, Date endDate, IFMEDateIntervalTrigger.IntervalUnit intervalUnit, int interval);

    /**
     * Creates an interval-based date trigger object.
     *
     * @param endDate
     *  The date and time when the time trigger should stop being active.
     * @return an interval-based date trigger object using the specified values.
     */
    public IFMEDateIntervalTrigger createDateIntervalTrigger(Date endDate);


    /**
     * Creates a cron trigger object.
     * 
     * @param startTime
     *  The date and time when cron trigger should become active.
     * @param endTime
     *  The date and time when the cron trigger should stop being active.
     * @param cronExpressionString
     *  A string representing an expression conforming to Quartz's cron format.
     * @return a cron trigger object using the specified parameters.
     */
    public IFMECronTrigger createCronTrigger(Date startTime, Date endTime, String cronExpressionString);

    /**
     * Return a list of task categories in the schedule manager.
     * 
     * @return a list of all task categories.
     */
    public List<String> getTaskCategories(Map<String,String>filter) throws FMEServerException;

    /**
     * Counterpart of getTaskCategories that takes the same filter map and returns the number of
     * matching categories instead of the list.
     */
    public long getNumTaskCategories(Map<String,String>filter) throws FMEServerException;

    /**
     * Adds a new transformation task to the schedule database.
     * 
     * @param taskConfig
     *  Configuration options to start the new task.
     * @param trigger
     *  The trigger to start the task
     * @throws FMEServerException
     */
    public void scheduleTask(IFMETaskConfig taskConfig, IFMETrigger trigger) throws FMEServerException;

    /**
     * Returns the task matching the specified category and name.
     * 
     * @param category
     *  Name of the category.
     * @param taskName
     *  Name of the task.
     * @return the task matching the specified information.
     * @throws FMEServerException
     */
    public IFMETask getTask(String category, String taskName) throws FMEServerException;

    /**
     * Returns the UUID of the owner of a task
     *
     * @param taskId UUID of the task to query
     * @return UUID of the owner of the task
     * @throws FMEServerException
     */
    public UUID getTaskOwnerIDByTaskID(UUID taskId) throws FMEServerException;

    /**
     * Removes a task from the schedule database.
     * 
     * @param category
     *  Name of the category.
     * @param taskName
     *  Name of the task.
     * @return true if the task was removed successfully, false otherwise.
     * @throws FMEServerException
     */
    public boolean removeTask(String category, String taskName) throws FMEServerException;

    /**
     * Returns true if the supplied category and task name already exists in the datastore.
     * 
     * @param category
     *  The category to check.
     * @param taskName
     *  The task name to check.
     * @return true if the supplied category and task name already exist in the datastore,
     *  false otherwise.
     */
    public boolean taskExists(String category, String taskName) throws FMEServerException;

    /**
     * Tests a filter map of key/values against all the scheduled tasks.
     * 
     * @param filter
     *  A map of key/value pairs, whose keys are attributes of the result elements, and the values
     *  are what is to be matched.
     * @param options
     *  A map of key/value pairs to modify the scope of the request.
     * @return a list of scheduled tasks that match the criteria.
     */
    public List<IFMETask> getTasks(Map<String, String> filter,
                                   Map<String, String> options) throws FMEServerException;

    /**
     * Same as {@link #getTasks(Map, Map)} with no schedule filter.
     */
    public List<IFMETask> getTasks(Map<String, String> filter) throws FMEServerException;

    /**
     * Tests a filter map of key/values against all the scheduled tasks.
     * 
     * @param filter
     *  A map of key/value pairs, whose keys are attributes of the result elements, and the values
     *  are what is to be matched.
     * @param options
     *  A map of key/value pairs to modify the scope of the request.
     * @return The number of scheduled tasks that match the criteria.
     */
    public long getNumTasks(Map<String, String> filter,
                            Map<String, String> options) throws FMEServerException;

    /**
     * Creates a new task with the specified parameters.
     * 
     * @param taskConfig
     *  Configuration options to start the task.
     * @param trigger
     *  The trigger to create the task
     * @param isEnabled
     *  true if the task should begin in an enabled state, false otherwise.
     * @param isShareable
     *  true if the task is marked as shareable, false otherwise.
     * @param options
     *  A map of key/value pairs to customize the scheduled job.
     * @return a new task with the specified parameters.
     */
    public IFMETask createTask(IFMETaskConfig taskConfig,
                               IFMETrigger trigger,
                               boolean isEnabled,
                               boolean isShareable,
                               Map<String, String> options);

    /**
     * Same as {@link #createTask(IFMETaskConfig, IFMETrigger, boolean, boolean, Map)} with
     * skip-if-job-running off.
     */
    public IFMETask createTask(IFMETaskConfig taskConfig,
                               IFMETrigger trigger,
                               boolean isEnabled,
                               Map<String, String> options);

    /**
     * Adds a new transformation task to the schedule database.
     * 
     * @param task
     *  Task to insert.
     * @throws FMEServerException
     */
    public void scheduleTask(IFMETask task) throws FMEServerException;

    /**
     * Adds a new transformation task to the schedule database.
     * 
     * @param task
     *  Task to insert.
     * @param owner
     *  UUID of the task's owner.
     * @throws FMEServerException
     */
    public void scheduleTaskWithOwner(IFMETask task,
                                      UUID owner) throws FMEServerException;

    /**
     * Modifies the task corresponding to the unique category/name pair.
     * 
     * @param task
     *  Task to insert.
     * @throws FMEServerException
     */
    public void updateTask(IFMETask task) throws FMEServerException;

    /**
     * Disables a task and deletes it from the scheduler.
     *
     * @param category
     *  Name of the category.
     * @param taskName
     *  Name of the task.
     * @throws FMEServerException
     */
    public void disableTask(String category, String taskName) throws FMEServerException;

    /**
     * Returns the list of tasks owned by the specified owner.
     * 
     * @param owner
     *  Owner of the tasks.
     * @param filters
     *  Search filters to apply to the description or name of the task.
     * @return the list of tasks owned by the specified owner.
     * @throws FMEServerException
     */
    public List<IFMETask> getTasksOwned(String owner, Map<String, String> filters) throws FMEServerException;

    /**
     * Returns the number of tasks owned by the specified owner.
     * 
     * @param owner
     *  Owner of the tasks.
     * @param filters
     *  Search filters to apply to the description or name of the task.
     * @return the number of tasks owned by the specified owner.
     * @throws FMEServerException
     */
    public long getNumTasksOwned(String owner, Map<String, String> filters) throws FMEServerException;

    /**
     * Triggers a scheduled job with the schedule name provided to the schedule id
     * 
     * @param category
     *  Category of the schedule job.
     * @param taskName
     *  Name of task being triggered.
     * @param userId
     *  User id
     * @param scheduleid
     *  Schedule id assigned to the job.
     * @throws FMEServerException
     */
    public void triggerSchedule(String category, String taskName, String userId, UUID scheduleid) throws FMEServerException;

    /**
     * Creates a cron trigger object.
     * 
     * @param startTime
     *  If not null, set the cron trigger's start date and time to this value.
     * @param endTime
     *  If not null, set the cron trigger's end date and time to this value.
     * @param cronExpression
     *  Cron expression that conforms to Quartz's cron format.
     * @return a cron trigger object using the specified parameters.
     */
    public IFMECronTrigger createBasicCronTrigger(Date startTime, Date endTime, String cronExpression);

    /**
     * Resets the metrics of a scheduled job
     * 
     * @param category
     *  Category of the schedule job.
     * @param taskName
     *  Name of task being reset.
     * @throws FMEServerException
     */
    public boolean resetScheduleJobMetrics(String category, String taskName) throws FMEServerException;

    /**
     * Gets the average load of each day for the next <code>numIntervals</code> months, starting
     * at the specified month and year.
     * 
     * @param year
     *  Year for which to start summing the load for each day.
     * @param month
     *  Month for which to start summing the load for each day.
     * @param numIntervals
     *  Number of months to calculate the load for.
     * @return average load of the tasks for each day of specified number of months.
     * @throws FMEServerException
     */
    public Map<OffsetDateTime, Double> getMonthlyTaskLoad(int year, int month, int numIntervals) throws FMEServerException;

    /**
     * Gets the average load of each interval starting at <code>start</code> and ending at
     * <code>end</code>.
     *
     * @param start
     *  The start date and time of the intervals.
     * @param end
     *  The end date and time of the intervals.
     * @param intervalMins
     *  The interval period in minutes.
     * @return a table of load averages for each interval.
     * @throws FMEServerException
     */
    public Map<OffsetDateTime, Double> getIntervalTaskLoad(OffsetDateTime start, OffsetDateTime end, int intervalMins) throws FMEServerException;

    /**
     * Gets the list of currently running tasks during the specified interval.
     * 
     * @param start 
     *  The start date and time to query the current tasks.
     * @param end 
     *  The end date and time to query the current tasks.
     * @param intervalMins 
     *  The length of the interval to check for running tasks. 
     * @return a list of tasks running within the specified interval. 
     * @throws FMEServerException
     */
    public List<IFMETask> getIntervalTasks(OffsetDateTime start, OffsetDateTime end, int intervalMins) throws FMEServerException;
    /**
     * Updates the last triggered date time of the task.
     *
     * @param taskId UUID of the task
     * @throws FMEServerException
     */
    public void updateLastTriggered(UUID taskId) throws FMEServerException;

    /**
     * Adds a task to the scheduler.
     *
     * @param task   Task to be added.
     * @throws FMEServerException on error.
     */
    public void addToScheduler(IFMETask task) throws FMEServerException;

    /**
     * Removes a task from the scheduler.
     *
     * @param category  Category of task to delete.
     * @param name      Name of task to delete.
     * @throws FMEServerException on error.
     */
    public void removeFromScheduler(String category, String name) throws FMEServerException;

    /**
     * Remove tag from an existing schedule.
     *
     * @param tagName   Tag corresponding to a set of schedules.
     * @throws FMEServerException on error.
     */
    public void removeTag(String tagName) throws FMEServerException;
}
