package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The manager that manages the {@link IFMETask}'s in FME Server.
 * <p>  
 * This class provides the functionality to manage tasks in FME Server:
 * add, modify, delete and query.
 */
public interface IFMEScheduleManager
{
    /**
     * Creates an instance of an {@link IFMETransformationTaskConfig} for the specified
     * category and task name with the specified {@link IFMETransformationRequest}.
     * <p>
     * For example:
     * <pre>
     * IFMETransformationRequest transReq =
     *                  serverConn.getRequestFactory().createTransformationRequest();
     * transReq.setRepository("Samples");
     * transReq.setWorkspace("austinApartments.fmw");
     *
     * IFMETransformationTaskConfig config =
     *                  scheduleManager.createTransformationTaskConfig("JavaCategory", "JavaTask", null, transReq);
     * </pre>
     * 
     * @param category  the category designation for the task, in other words, a
     *                  user defined ID to group the task belongs to.
     * @param name      the name of the task.
     * @param description description of the task.                 
     * @param transReq the transformation request that specifies the actions performed
     *                 by the task.
     * 
     * @return The <code>IFMETransformationTaskConfig</code> instance matching the
     *         specifications.
     */
    public IFMETransformationTaskConfig createTransformationTaskConfig(String category, 
                                  String name, 
                                  String description,
                                  IFMETransformationRequest transReq);

    /**
     * Creates a date interval based trigger that defines the schedule of an {@link IFMETask}.
     * 
     * @param startTime when the trigger is enabled
     * @param endTime when the trigger is disabled 
     * @param intervalUnit       the time unit on which the intervals are based.
     * @param intervalValue      combines with {@code intervalUnit} to define the time
     *                           interval of the schedule. In other words, the task will be
     *                           run once every {@code intervalValue} {@code intervalUnit}.
     */
    public IFMEDateIntervalTrigger createDateIntervalTrigger(Date startTime, 
                                             Date endTime,
                                             IFMEDateIntervalTrigger.IntervalUnit intervalUnit, 
                                             int intervalValue);
    
    /**
     * Creates an interval based date trigger that takes in a start date.
     * 
     * @param startTime fire time of the trigger
     */
    public IFMEDateIntervalTrigger createDateIntervalTrigger(Date startTime);

    /**
     * Creates a Cron based trigger that defines the schedule of an {@link IFMETask}.
     * 
     * @param startTime when the trigger is enabled
     * @param endTime when the trigger is disabled
     * @param cronExpression a Cron expression string representing the schedule.
     */
    public IFMECronTrigger createCronTrigger(Date startTime, 
                         Date endTime,
                         String cronExpression);
    
    /**
     * Schedules the given task to run defined by the trigger.
     * 
     * @param taskConfig task configuration that specifies the task
     * @param trigger    defines the start or end time of a task
     * 
     * @throws FMEServerException if the server request failed. 
     */
    public void scheduleTask(IFMETaskConfig taskConfig, 
        IFMETrigger trigger) throws FMEServerException;
    
    /**
     * Get the {@link IFMETask} for the specified category/name.
     * 
     * @param category the category that the task belongs to
     * @param taskName the name of the task
     * 
     * @return task specified
     * @throws FMEServerException if the server request failed. 
     */
    public IFMETask getTask(String category, String taskName) throws FMEServerException;
    
    /**
     * Removes an existing {@link IFMETask} from the FME Server.
     * 
     * @param category the category that the specified task belongs to.
     * @param name the name of the task to be removed. 
     * @throws FMEServerException if the server request failed.
     */
    public boolean removeTask(String category, String name) throws FMEServerException;
    
    /**
     * Query if an {@link IFMETask} exists in the FME Server.
     * @param category the category that the specified task belongs to.
     * @param name the name of the specified task.
     * @return <code>true</code> if the specified task exists; 
     * <code>false</code> otherwise.
     * 
     * @throws FMEServerException if the server request failed.
     */
    public boolean taskExists(String category, String name) throws FMEServerException;

    /**
     * Gets all tasks in FME Server that match the filtering conditions. 
     * 
     * @param filter a map containing filtering criteria.
     * 
     * @return a list of all tasks.
     * @throws FMEServerException if the server request failed.
     */
    public List<IFMETask> getTasks(Map<String, String> filter) 
        throws FMEServerException;
    
    /**
     * Gets the total number of tasks that match the filtering criteria.
     * 
     * @param filter a map containing filter criteria.
     * @throws FMEServerException if the server request failed.
     */
    public long getNumTasks(Map<String, String> filter) 
        throws FMEServerException;
    
    /** 
     * Creates an {@link IFMETask} to be scheduled in FME Server.
     * <p>
     * This method creates a task instance in memory; the newly created instance must 
     * be passed to {@link #scheduleTask(IFMETask)} to complete the scheduling. 
     * 
     * @param taskConfig the configuration of the task
     * @param trigger defines when the task is run
     * @param shareable whether the task can be shared
     * @param properties a map containing the properties/values pairs of the task
     */
    public IFMETask createTask(IFMETaskConfig taskConfig, 
                                       IFMETrigger trigger, 
                                       boolean shareable, 
                                       Map<String, String> properties);
    
    /**
     * Schedules the given task.
     * 
     *@param taskConfig the {@code IFMETask} instance to be scheduled to run. 
     *
     *@throws FMEServerException if the server request failed.
     */
    public void scheduleTask(IFMETask taskConfig) throws FMEServerException;
    
    /** 
     * Updates an existing task defined in FME Server.
     * 
     * @param task task object with updated values
     * @throws FMEServerException if the server request failed. 
     */
    public void updateTask(IFMETask task) throws FMEServerException;

    /**
     * Gets all tasks in FME Server under the given base category that match the filtering conditions.
     * This extended form of {@link #getTasks(Map)} works the same way with the addition of the
     * <code>baseCategory</code> parameter. 
     * 
     * @param baseCategory base category to consider
     * @param filter a map containing filtering criteria.
     * 
     * @return a list of tasks matching filtering conditions
     * @throws FMEServerException if the server request failed.
     */
    public List<IFMETask> getTasks(String baseCategory, Map<String, String> filter) 
        throws FMEServerException;
    
    /**
     * Gets the total number of tasks under the given base category that match the filtering criteria.
     * 
     * @param baseCategory base category to consider
     * @param filter a map containing filtering criteria.
     * @throws FMEServerException if the server request failed.
     * 
     * @see #getTasks(String, Map)
     */
    public long getNumTasks(String baseCategory, Map<String, String> filter) 
        throws FMEServerException;
    
    /**
     * Gets the tasks in FME Server designated as "owned" by the current session/owner connection
     * under the given base category that match the filtering criteria.
     * 
     * @param baseCategory base category to consider
     * @param filter a map containing filtering criteria.
     * @return a list of all owned tasks that match filtering criteria.
     * @throws FMEServerException if the server request failed.
     */
    public List<IFMETask> getTasksOwned(String baseCategory, Map<String, String> filter) throws FMEServerException;

    /**
     * Gets the total number of owned tasks that match the passed filtering criteria.
     * 
     * @param baseCategory base category to consider
     * @param filter a map containing filtering criteria.
     * @throws FMEServerException if the server request failed.
     * 
     * @see #getTasksOwned(String, Map)
     */
    public long getNumTasksOwned(String baseCategory, Map<String, String> filter) throws FMEServerException;
}
