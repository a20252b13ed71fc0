package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;

import java.time.OffsetDateTime;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Use the IFMEScheduleManager interface to create a unit of work (task) and
 * schedule it to run. The task is scheduled according to a trigger. Currently
 * IFMEServer supports DateIntervalTrigger and CronTrigger. The IFMEScheduleManager
 * interface includes a set of functions for creating tasks and triggers,
 * and a set of functions for managing the tasks on your server. To obtain the
 * IFMEScheduleManager, call the FMEServer.getSChedulerManager() function.
 * 
 */
public interface IFMEScheduleManager 
{
	/**
	 * Create an instance of IFMETransformationTaskConfig. This object will run a workspace.
	 * 
	 * @param name The name cannot not be null or empty
	 * @param description Can be null or empty
	 * @param jobCategory The category of the job. If null or empty the job will be given the "default" category
	 * @param request Cannot be null
	 * @return A new instance of IFMETransformationTaskConfig
	 */
	public IFMETransformationTaskConfig createTransformationTaskConfig(String name, String description, String jobCategory, IFMETransformationRequest request);
	
	/**
	 * Create an instance of IFMENotificationTaskConfig. This object will email
	 * a list of users.
	 * 
	 * @param name The name cannot not be null or empty
	 * @param description Can be null or empty
	 * @param jobCategory The category of the job. If null or empty the job will be given the "default" category
	 * @param recipients Cannot be null or empty
	 * @return A new instance of IFMENotificationTaskConfig
	 */
	public IFMENotificationTaskConfig createNotificationTaskConfig(String name, String description, String jobCategory,List<String> recipients);
	
	/**
	* Trigger that fires at the specified date/time and time intervals
	* 
	* @param startDate Cannot be null
	* @param endDate Can be null. Indicates that the trigger will not expire.
	* @param intervalUnit The unit of the interval.
	* @param unitInterval The interval on witch the trigger fires. 
	* @return A new instance of IFMEDateIntervalTrigger
	*/
	public IFMEDateIntervalTrigger createDateIntervalTrigger(Date startDate, Date endDate, IFMEDateIntervalTrigger.IntervalUnit intervalUnit, int unitInterval);
	
	/**
	* Trigger that fires at the specified date/time  once.
	* 
	* @param startDate Cannot be null.
	* @return A new instance of IFMEDateIntervalTrigger
	*/
	public IFMEDateIntervalTrigger createDateIntervalTrigger(Date startDate);
	
	/**
	 * Provides an easy creation of CRON triggers with <b>"*"</b> (all) values
	 * and uses the crontab format of
	 * 
	 * <p><code> minute hour dayofmonth month dayofweek </code></p>
	 * 
	 * <p>Restrictions imposed by the Quartz scheduler:</p>
	 * <ul>
	 * <li><p>You can't define a value for both the dayofmonth and dayofweek 
	 * columns. Use <em>?</em> in one of them to represent <em>no value</em>.</p></li>
	 * 
	 * <li><p>The hour column accept values in the range <em>0-23</em>.</p></li>
	 * 
	 * <li><p>The dayofmonth column accepts values in the range <em>1-31</em>.</p></li>
	 * 
	 * <li><p>The month column accepts values in the range <em>1-12</em>.</p></li>
	 * 
	 * <li><p>The month column accepts <em>JAN-DEC</em> or <em>jan-dec</em> values.</p></li>
	 * 
	 * <li><p>The dayofweek columns accepts values in the range <em>1-7</em>
	 * and 1 represents Sunday.</p></li>
	 * 
	 * <li><p>The dayofweek columns accepts <em>SUN-SAT</em> or <em>sun-sat</em> values.</p></li>
	 * 
	 * <li><p>The minute column and hour column specify the time to run the 
	 * schedule in the timezone specified by the time property.</p></li>
	 * </ul> 
	 * 
	 * @param startDateInclusive If null the trigger may fire immediately.
	 * @param endDateInclusive If null the trigger has no end date and will continue to be applied to scheduled tasks.
	 * @param cronExpression based on crontab format (see above).
	 * @return A new instance of IFMECronTrigger.
	 */
	public IFMECronTrigger createCronTrigger(Date startDateInclusive, Date endDateInclusive, String cronExpression);
	
	/**
	 * Creates an instance of a Cron Trigger that can be used with a
	 * job. it provides an easy entry point to specify the firing 
	 * intervals. However, this constructor only supports <em>*</em>
	 * values in all columns.
	 * 
	 * <p>If you need to have &lt;numb&gt;-&lt;numb&gt; values use 
	 * ScheduleManager.createCronTrigger(Date, Date, String).</p>
	 * 
	 * <p>Restrictions imposed by the Quartz scheduler:</p>
	 * <ul>
	 * <li><p>You can't define a value for both the dayofmonth and dayofweek 
	 * columns. Use <em>?</em> in one of them to represent <em>no value</em>.</p></li>
	 * 
	 * <li><p>The hour column accept values in the range <em>0-23</em>.</p></li>
	 * 
	 * <li><p>The dayofmonth column accepts values in the range <em>1-31</em>.</p></li>
	 * 
	 * <li><p>The month column accepts values in the range <em>1-12</em>.</p></li>
	 * 
	 * <li><p>The month column accepts <em>JAN-DEC</em> or <em>jan-dec</em> values.</p></li>
	 * 
	 * <li><p>The dayofweek columns accepts values in the range <em>1-7</em>
	 * and 1 represents Sunday.</p></li>
	 * 
	 * <li><p>The dayofweek columns accepts <em>SUN-SAT</em> or <em>sun-sat</em> values.</p></li>
	 * 
	 * <li><p>The minute column and hour column specify the time to run the 
	 * schedule in the timezone specified by the time property.</p></li>
	 * </ul>
	 * 
	 * @param startDateInclusive If null the trigger may fire immediately.
	 * @param endDateInclusive If null the trigger has no end date and will continue to be applied to scheduled tasks.
	 * @param cronExpression based on CRON format, refer to Quartz documentation for details.
	 * @return A new instance of IFMECronTrigger.
	 */
	public IFMECronTrigger createBasicCronTrigger(Date startDateInclusive, Date endDateInclusive, String cronExpression);
	
	/**
	 * Resets that daily metrics for a schedule
	 * 
	 * If the schedule is currently running, this operation will be locked until the scheduled task completes its execution.
	 * 
	 * @param username Username of the user who owns the schedule to reset. If the user isn't currently an admin user, the username which issues this request needs to match the username parameter.
	 * @param scheduleName The name of the schedule which will have its metrics reset.
	 * @return true if the schedule was successfully reset, otherwise false.
	 * @throws FMEServerException
	 */
	public boolean resetScheduleJobMetrics(String username, String scheduleName) throws FMEServerException;
	
	/**
	 * Retrieves a unique a list of unique task / schedule categories. The list may include <b>"Default"</b>
	 * if there are one more tasks without category and the category is not specified in the qualifier.
	 * 
	 * @param qualifier  Key / value parameters, see below.
	 *  - <b>category:</b> Specify multiple categories together to filter and only return the categories specified. If no value is entered, all categories are returned.
	 *  
	 *  - <b>dotted.category:</b> Restrict schedule categories to the provided category. Passing Default will return the Default category.
	 *  
	 *  - <b>include.default:</b> Include the Default category in the returned results.
	 *  
	 *  - <b>not_equal:</b> Exclude specific schedule categories.
	 *  Note that if both category and not_equal are specified, then an error will be thrown if any 
	 *  category specified through the category parameter is also specified using the not_equal parameter.
	 *  
	 *  - <b>queue_category:</b> Fetch tasks that are associated with this queue category.
	 *  
	 *  - <b>queue_type:</b> Fetch tasks that are associated with a FME Server queue of this type.
	 * 
	 * @throws FMEServerException
	 */
	public List<String> getTaskCategories(Map<String, String> qualifier) throws FMEServerException;
	
	/**
	 * Gets the number of  unique task / schedule categories. This number may include <b>"Default"</b>
	 * if there are one more schedules without category.
	 * 
	 * @param qualifier Key / value parameters, see below.
	 *  - <b>category:</b> Specify multiple categories together to filter and only return the categories specified. If no value is entered, all categories are returned.
	 *  
	 *  - <b>dotted.category:</b> Restrict schedule categories to the provided category. Passing Default will return the Default category.
	 *  
	 *  - <b>include.default:</b> Include the Default category in the returned results.
	 *  
	 *  - <b>not_equal:</b> Exclude specific schedule categories.
	 *  Note that if both category and not_equal are specified, then an error will be thrown if any 
	 *  category specified through the category parameter is also specified using the not_equal parameter.
	 *  
	 *  - <b>queue_category:</b> Fetch tasks that are associated with this queue category.
	 *  
	 *  - <b>queue_type:</b> Fetch tasks that are associated with a FME Server queue of this type.
	 * @return The total number of unique categories.
	 * @throws FMEServerException
	 */
	public long getNumTaskCategories(Map<String, String> qualifier) throws FMEServerException;
	
	/**
	 * Trigger a schedule to run immediately. The system will trigger a scheduled 
	 * task with the specified name owned by the specified username. This operation
	 * will be ignored if the task is currently running.
	 * 
	 * @param username Username of the user who owns the schedule to trigger.
	 * @param scheduleName The name of the schedule which will be triggered.
	 * @throws FMEServerException
	 */
	public void triggerSchedule(String username, String scheduleName) throws FMEServerException;
	
	/**
	 * Gets an existing task and its associated triggers.
	 * 
	 * When querying for a task belonging to a different user or when the owning user is not known,
	 * use ~ (wilndcard) for the username parameter to return the appropriate task.
	 * 
	 * @param username
	 * @param taskName
	 * @return An instance of a task
	 * @throws FMEServerException
	 */
	public IFMETask getTask(String username, String taskName) throws FMEServerException;

	/**
	 * Removes the task and causes FME Server to stop running it immediately. Be careful!
	 * 
	 * <p> It is the user's responsibility to make sure that the task isn't 
	 * currently running.</p>
	 * 
	 * @param username
	 * @param taskName
	 * @throws FMEServerException
	 */
	public boolean removeTask(String username, String taskName) throws FMEServerException; 
		
	/**
	 * Check if a task exists
	 * 
	 * @param username The user this command will run as and to which the task will belong.
	 * @param taskName The name of the task.
	 * @return True if the task exists otherwise False
	 */
	public boolean taskExists(String username, String taskName) throws FMEServerException;
	
	/**
	 * List tasks
	 * 
	 * @param qualifier Key / value parameters, see below. All keys are case insensitive.
	 *  - <b>username:</b> Specify the name of users whose schedules or system tasks are retrieved. 
	 *  Multiple users can be specified in a comma delimited value. Both task and notification 
	 *  types of tasks can be specified using this field. If this field is empty, no task will 
	 *  be returned.
	 *  - <b>name:</b> Specify the name of schedules to fetch in a comma delimited value.  This 
	 *  parameter can be used to filter scheduled tasks or system tasks. If username is not populated, 
	 *  `~` or `@system` must be provided to fetch only schedules or system tasks respectively.
	 *  - <b>repository:</b> Filter tasks by a repository.
	 *  - <b>is_enabled:</b> Only tasks that have enabled set equal to this value are returned.
	 * @param sortBy - sorted ascending unless a <b>descending</b> entry is in the Map
	 * @return List of zero or more tasks
	 * @throws FMEServerException
	 */
	public List<IFMETask> getTasks(Map<String,String> qualifier, Map<String,String> sortBy) throws FMEServerException;
	
	/**
	 * Gets the number of tasks
	 * 
	 * @param qualifier
	 * @param sortBy - <b>not</b> required because only the count is returned, please see getTasks
	 * 
	 * @return The total number of tasks
	 * @throws FMEServerException
	 */
	public long getNumTasks(Map<String,String> qualifier, Map<String,String> sortBy) throws FMEServerException;

	/**
	 * Used to create a new task, it doesn't actually schedule it yet
	 * 
	 * @param taskConfig Transformation or Notification information
	 * @param trigger Defines the firing rules
	 * @param useFMETempDir Enable or disable fmetemp for designated job.
	 * @param taskIsEnabled By default a task is not enabled when started.
	 * @param taskToReplaceIsEnabled Only support with the basic setup
	 * @return A new instance of IFMETask
	 */
	public IFMETask createTask(IFMETaskConfig taskConfig, IFMETrigger trigger, boolean useFMETempDir, boolean taskIsEnabled, Map<String,String> taskToReplaceIsEnabled);
	
	/**
	 * The task will be scheduled and the server will run it when triggered. Use the 
	 * scheduleTaskWithOwner function instead of this one when the scheduling user/owner
	 * is different from the authenticated user.
	 * 
	 * @param task
	 */
	public void scheduleTask(IFMETask task) throws FMEServerException;
	
	
	/**
	 * The task will be scheduled and the server will run it when triggered. If 
	 * you want the scheduling user/owner to be the currently authenticated user, 
	 * use the scheduleTask function instead of this one. Assigning the owner to 
	 * a user requires that the current user is an administrator.
	 *  
	 * @param task
	 * @param ownerId
	 * @throws FMEServerException
	 */
	public void scheduleTaskWithOwner(IFMETask task, UUID ownerId) throws FMEServerException;
	
	/**
	 * Using the properties of the this argument to replace the task and trigger properties of
	 * a durable and persisted task on the server.
	 * 
	 * @param task
	 * @throws FMEServerException
	 */
	public void updateTask(IFMETask task) throws FMEServerException;

	/**
	 * Get the number of tasks owned by the input user
	 * 
	 * @param username
	 * @param qualifier Key / value parameters, see below. All keys are case insensitive.
	 *  - <b>username:</b> Specify the name of users whose schedules or system tasks are retrieved.
	 *  Multiple users can be specified in a comma delimited value. Both task and notification
	 *  types of tasks can be specified using this field. If this field is empty, no task will
	 *  be returned.
	 *  - <b>name:</b> Specify the name of schedules to fetch in a comma delimited value.  This
	 *  parameter can be used to filter scheduled tasks or system tasks. If username is not populated,
	 *  `~` or `@system` must be provided to fetch only schedules or system tasks respectively.
	 *  - <b>repository:</b> Filter tasks by a repository.
	 *  - <b>is_enabled:</b> Only tasks that have enabled set equal to this value are returned.
	 *  @return The total number of tasks
	 * @throws FMEServerException
	 */
	public long getNumTasksOwned(String username, Map<String,String> qualifier) throws FMEServerException;
	
	/**
	 * Get the tasks owned by this user
	 * 
	 * @param username
	 * @param qualifier Map of parameters to qualify the list of tasks
	 * @return List of zero or more tasks owned by this user
	 * @throws FMEServerException
	 */
	public List<IFMETask> getTasksOwned(String username, Map<String,String> qualifier) throws FMEServerException;
	
	/**
	 * Returns a list of the number of runs of all schedules by hour
	 * 
	 * @param year
	 * @param month
	 * @param hour of the day to count schedule runs
	 * @return Map of task load by hour
	 * @throws FMEServerException
	 */
	public Map<OffsetDateTime,Double> getMonthlyTaskLoad(int year, int month, int hour) throws FMEServerException;
	
	/**
	 * Returns a list of the number of runs of all schedules within the provided time frame
	 * 
	 * @param beginInterval (inclusive)
	 * @param endInterval  (inclusive)
	 * @param limit is the maximum number of results to return. If this is 0, all results are returned.
	 * @return Returns a list of schedules that completed, were started or failed within the specified date interval.
	 * @throws FMEServerException
	 */
	public List<IFMETask> getIntervalTasks(OffsetDateTime beginInterval, OffsetDateTime endInterval, int limit) throws FMEServerException;
	
	/**
	 * Returns counts of the number of runs at intervals within the time frame
	 * 
	 * @param beginInterval
	 * @param endInterval
	 * @param hours 
	 * @return Map of counts of task runs within provided hour intervals
	 * @throws FMEServerException
	 */
	public Map<OffsetDateTime,Double> getIntervalTaskLoad(OffsetDateTime beginInterval, OffsetDateTime endInterval, int hours) throws FMEServerException;
}
