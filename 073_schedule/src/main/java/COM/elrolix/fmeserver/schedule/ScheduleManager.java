/*
 * Stores, reads and removes scheduled tasks in the database through the inherited db_ handle, with
 * each public method running its work as a lambda passed to the inherited execute and casting the
 * result back. Reads map every result-set row through getTaskHelper, which turns a fixed column
 * layout into a trigger, a task config decoded from stored XML, and a task. Every add, update and
 * import goes through insertTaskHelper, which checks names, existence and end time, encrypts
 * password parameters, writes the config as XML, runs the optional scheduler action, and then
 * writes the row and rebuilds the task's dependency rows. removeTask likewise runs the scheduler
 * action before deleting the row and its "Schedules" resource entry.
 */
package COM.elrolix.fmeserver.schedule;

import COM.elrolix.fmeserver.FMEServerManagerBase;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerException.FMEServerExceptionType;
import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.schedule.FMECronTrigger;
import COM.elrolix.fmeserver.api.schedule.FMEDateIntervalTrigger;
import COM.elrolix.fmeserver.api.schedule.FMETask;
import COM.elrolix.fmeserver.api.schedule.FMETaskConfig;
import COM.elrolix.fmeserver.api.schedule.FMETriggerRecurrenceType;
import COM.elrolix.fmeserver.api.schedule.IFMECronTrigger;
import COM.elrolix.fmeserver.api.schedule.IFMEDateIntervalTrigger;
import COM.elrolix.fmeserver.api.schedule.IFMEDateIntervalTrigger.IntervalUnit;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.api.schedule.IFMETaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETransformationTaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETrigger;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.database.FMEServerDBUtils;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.schedule.FMESchedulerRequestsDispatcher.SchedulerAction;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Holds no fields of its own; every method works through the db_, resBundle_ and msgLogger_
 * members inherited from the base class.
 */
public class ScheduleManager extends FMEServerManagerBase
                             implements IFMEServerMessageConstants, IUtilityConstants, IFMEServerInternalConstants,
                                        IFMEInternalSecurityConstants, IScheduleManager {

  public ScheduleManager(FMEServerDBConnectionPool db,
      MessageLogger messageLogger,
      IFMEResourceBundle resourceBundle,
      IFMEAuthorizationProvider authorizationProvider) {

    super(db, messageLogger, resourceBundle, authorizationProvider);
  }

  @Override
  public List<String> getTaskCategories(final IFMEIdentity identity,
                                        final long startIndex,
                                        final long numResults) throws FMEServerException {

    // The query is scoped to the caller's identity ID and paged by startIndex and numResults;
    // column 1 of each row is the category name, and no rows gives an empty list.
    return (List<String>)execute(() -> {
      final List<String> categories = new ArrayList<>();
      try (final ResultSet rs = db_.getScheduleTaskCategories(identity.getID(), startIndex, numResults)) {
        while (rs.next()) {
          categories.add(rs.getString(1));
        }
      }
      return categories; 
    });
  }

  @Override
  public long getNumTaskCategories(final String userName) throws FMEServerException {

    return (long)execute(() -> {
      long numCategories = 0;
      try (final ResultSet rs = db_.getNumScheduleTaskCategories(userName)) {
        // A count query is expected to return exactly one row, so an empty result is treated as an
        // error (message 406438) rather than as a count of zero.
        if (rs.next()) {
          numCategories = rs.getLong(1);
        } else {
          throw new FMEServerException(resBundle_.getMessage(406438));
        }
      }
      return numCategories; 
    });
    
  }

  // Removes the task given category and name. Returns true if successful.
  @Override
  public boolean removeTask(final String category,
                            final String name,
                            final SchedulerAction schedulerAction) throws FMEServerException {

    return (boolean)execute(() -> {

      boolean successful = false;

      // The existence check comes first so that a missing task throws NOT_FOUND before the
      // scheduler action runs, leaving the scheduler untouched.
      ensureTaskExists(category, name);

      if (schedulerAction != null)  {
        // The scheduler action runs before any database deletion; if it throws, the task row and
        // its resource entry both stay in place.
        schedulerAction.execute();
      }

      // A failed row deletion only logs a warning; the resource cleanup below still runs, and the
      // returned flag reflects the task row alone.
      successful = db_.removeScheduleTaskByName(category, name);

      if (!successful) {
        msgLogger_.warn(406425, category, name);
      }

      // The resource key from getNameID is the same key insertTaskHelper uses when it adds the
      // task and grants the owner's permissions.
      if (!db_.removeApplicationResourceByName("Schedules", FMEScheduleUtils.getNameID(category, name))) {
        msgLogger_.warn(406426, category, name);
      }
      
      return successful; 
    });
  }

  // disables the task given category and name. Returns true if successful
  @Override
  public boolean disableTask(final String category,
                             final String name) throws FMEServerException {

    // No existence check is made here, so the result is whatever the database call reports for a
    // missing task.
    return (boolean)execute(() -> db_.disableScheduleTaskByName(category, name));
  }

  // adds the task given task (includes category and name). Returns name of task added
  @Override
  public String addTask(final IFMETask task,
                        final String owner,
                        final SchedulerAction schedulerAction) throws FMEServerException {

    // New tasks must not already exist, their end time is checked, and the owner is granted
    // permissions on the new resource.
    return (String)execute(() -> insertTaskHelper(task, owner, false, false, schedulerAction));
  }

  // updates the task information given task (includes category and name). Returns name of task updated
  @Override
  public String updateTask(final IFMETask task,
                           final SchedulerAction schedulerAction) throws FMEServerException {

    // Updates pass a null owner because only the add path uses the owner, to grant permissions;
    // the existing permissions stay as they are.
    return (String)execute(() -> insertTaskHelper(task, null, true, false, schedulerAction));
  }

  @Override
  public String importAddTask(final IFMETask task,
                              final String owner,
                              final SchedulerAction schedulerAction) throws FMEServerException {

    // The import flag only skips the check that a recurring task's end time is not in the past;
    // the existence rules match addTask.
    return (String)execute(() -> insertTaskHelper(task, owner, false, true, schedulerAction));
  }

  @Override
  public String importUpdateTask(final IFMETask task,
                                 final SchedulerAction schedulerAction) throws FMEServerException {

    // Same as updateTask except that the past end-time check is skipped.
    return (String)execute(() -> insertTaskHelper(task, null, true, true, schedulerAction));
  }

  // gets all task categories
  // it can be empty but is never null
  @Override
  public List<String> getAllTaskCategories() throws FMEServerException {

    return (List<String>)execute(() -> {
      final List<String> taskCategories = new ArrayList<>(); 
      // Unlike getTaskCategories, this query takes no identity and no paging, so it lists
      // categories of every owner.
      try (final ResultSet rs = db_.getAllScheduleTaskCategories()) {
        while (rs.next()) {
          final String categoryName = rs.getString(1);
          taskCategories.add(categoryName);
        }
      }
      return taskCategories; 
    });
  }

  // gets all tasks based on category
  @Override
  public List<IFMETask> getTasksByCategory(final IFMEIdentity identity, final String category) throws FMEServerException {

    return (List<IFMETask>)execute(() -> {
      final List<IFMETask> fmeTasks = new ArrayList<>();
      try (final ResultSet rs = db_.getScheduleTasksByCategory(category, identity.getID())) {
        // The sharing permission depends only on the identity, so it is computed once per call
        // instead of once per row.
        final boolean isPermittedToShare = isPermittedToShare(identity);
        while (rs.next()) {
          // Passing false keeps the full transformation request in each decoded task config.
          final IFMETask task = getTaskHelper(rs, identity, isPermittedToShare, false);
          fmeTasks.add(task);
        }
      }
      return fmeTasks; 
    }); 
  }

  @Override
  public List<IFMETask> getTasks(final Map<String, String> scheduleFilter,
                       final String sortOrder,
                       final IFMEIdentity identity,
                       final long startIndex,
                       final long numResults,
                       final boolean excludeTransformationRequest) throws FMEServerException {

    return (List<IFMETask>)execute(() -> {
      // numResults only sets the list's starting capacity; the paging itself is done by the
      // database query.
      final List<IFMETask> fmeTasks = new ArrayList<>((int)numResults);
      try (final ResultSet rs = db_.getScheduleTasks(scheduleFilter, sortOrder, identity.getID(), startIndex, numResults)) {
        final boolean isPermittedToShare = isPermittedToShare(identity);
        while (rs.next()) {
          final IFMETask task = getTaskHelper(rs, identity, isPermittedToShare, excludeTransformationRequest);
          fmeTasks.add(task);
        }
      }
      return fmeTasks; 
    });
  }

  @Override
  public long getNumTasks(final Map<String, String> scheduleFilter, final String userName) throws FMEServerException {

    return (long)execute(() -> {
      long numScheduledTasks = 0;
      try (final ResultSet rs = db_.getNumScheduleTasks(scheduleFilter, userName)) {
        if (rs.next()) {
          // Same single-row count rule as getNumTaskCategories, reporting message 406408 if no row
          // comes back.
          numScheduledTasks = rs.getLong(1);
        } else {
          throw new FMEServerException(resBundle_.getMessage(406408));
        }
      }
      return numScheduledTasks; 
    });

  }

  // gets all tasks based on owner
  @Override
  public List<IFMETask> getTasksByOwner(final IFMEIdentity identity,
                              final String userName,
                              final long startIndex,
                              final long numResults,
                              final boolean excludeTransformationRequest) throws FMEServerException {

    return (List<IFMETask>)execute(() -> {
      final List<IFMETask> fmeTasks = new ArrayList<>((int)numResults);
      // The query filters by owner name only, not by the caller's identity, and true is passed as
      // the sharing permission, so shareability comes from isShareable with the identity and the
      // owner.
      try (final ResultSet rs = db_.getScheduleTasksByOwner(userName, startIndex, numResults)) {
        while (rs.next()) {
          final IFMETask task = getTaskHelper(rs, identity, true, excludeTransformationRequest);
          fmeTasks.add(task);
        }
      }
      return fmeTasks; 
    });
  }

  @Override
  public long getNumTasksByOwner(final String userName) throws FMEServerException {

    return (long)execute(() -> {
      long numScheduledTasks = 0;
      try (final ResultSet rs = db_.getNumScheduleTasksByOwner(userName)) {
        if (rs.next()) {
          // An empty count result throws with the same message 406408 used by getNumTasks.
          numScheduledTasks = rs.getLong(1);
        } else {
          throw new FMEServerException(resBundle_.getMessage(406408));
        }
      }
      return numScheduledTasks; 
    });

  }

  // retrieves the task information given task category and name. Throws if the task does not exist.
  @Override
  public IFMETask getTask(final IFMEIdentity identity, final String category, final String name) throws FMEServerException {

    return (IFMETask)execute(() -> {
      // Existence is checked and the row is then fetched by a separate query; if that second query
      // finds no row, null is returned.
      ensureTaskExists(category, name);
      IFMETask fmeTask = null;
      try (final ResultSet rs = db_.getScheduleTaskByName(category, name)) {
        // only the first result is used
        if (rs.next()) {
          fmeTask = getTaskHelper(rs, identity, isPermittedToShare(identity), false);
        }
      }
      return fmeTask; 
    });
  }

  // retrieves the user ID on record for the owner of the task task category and name. Returns null if task does not exist.
  @Override
  public String getTaskUserID(final String category, final String name) throws FMEServerException {

    return (String)execute(() -> {
      String userID = null;
      try (final ResultSet rs = db_.getScheduleTaskByName(category, name)) {
        if (rs.next()) {
          // Column 5 is the column getTaskHelper stores as the task's user name.
          userID = rs.getString(5);
        }
      }
      return userID; 
    });
  }

  // Checks if a task exists
  @Override
  public boolean taskExists(final String category, final String name) throws FMEServerException {

    return (boolean)execute(() -> taskExistsHelper(category, name));
  }

  private boolean taskExistsHelper(final String category, final String name) throws SQLException{

    // The database call reports a missing task as -1, so any other ID means the task exists.
    return db_.getScheduleTaskID(category, name) != -1L ? true : false;
  }

  /**
   * Expects the column order written by addScheduleTask: 2 to 4 are category, name and
   * description, 5 and 6 the user name and roles, 7 the task XML, 8 to 12 the trigger fields, and
   * 13 to 16 enabled, owner, skip-if-running and trigger type. Column 1 is not read here.
   */
  private IFMETask getTaskHelper(final ResultSet rs,
                        final IFMEIdentity identity,
                        final boolean isPermittedToShare,
                        final boolean excludeTransformationRequest) throws FMEServerException, SQLException {

    final String categoryStr = rs.getString(2);
    final String nameStr = rs.getString(3);
    final String description = rs.getString(4);
    final String userName = rs.getString(5);
    final String userRoles = rs.getString(6);
    final String taskRequest = rs.getString(7);

    final Date starttime = rs.getTimestamp(8);
    final Date endtime = rs.getTimestamp(9);
    final String cronexpression = rs.getString(10);
    final String intervalunit = rs.getString(11);
    final int repeatinterval = rs.getInt(12);

    final boolean isEnabled = rs.getBoolean(13);
    final String owner = rs.getString(14);
    final boolean skipIfJobRunning = rs.getBoolean(15);
    
    // The trigger type is stored as an integer, converted to its enum name and then to the enum,
    // so an unknown stored name throws from valueOf.
    final FMETriggerRecurrenceType type = FMETriggerRecurrenceType.valueOf(FMEServerDBUtils.triggerTypeIntegerToString(rs.getInt(16)));
    IFMETrigger trigger;

    // Both cron variants rebuild a cron trigger and ignore the interval columns; interval and
    // every other type build a date-interval trigger, so for those the stored unit text must match
    // an IntervalUnit constant name.
    if (type.equals(FMETriggerRecurrenceType.cron)){
      trigger = new FMECronTrigger(starttime, endtime, cronexpression, FMETriggerRecurrenceType.cron);
    } else if (type.equals(FMETriggerRecurrenceType.basicCron)){
      trigger = new FMECronTrigger(starttime, endtime, cronexpression, FMETriggerRecurrenceType.basicCron);
    } else if (type.equals(FMETriggerRecurrenceType.interval)){
      trigger = new FMEDateIntervalTrigger(starttime, endtime, IntervalUnit.valueOf(intervalunit), repeatinterval, FMETriggerRecurrenceType.interval);
    } else {
      trigger = new FMEDateIntervalTrigger(starttime, endtime, IntervalUnit.valueOf(intervalunit), repeatinterval, FMETriggerRecurrenceType.none);
    }
    final Document xmlDoc;
    try {
      // Column 7 holds the XML that insertTaskHelper writes under a ROOT element; a parse failure
      // is rethrown wrapped in FMEServerException.
      xmlDoc = DocumentHelper.parseText(taskRequest);
    } catch (final DocumentException e) {
      throw new FMEServerException(e);
    }
    final IFMETaskConfig taskConfig = FMETaskConfig.decodeFrom(xmlDoc.getRootElement(), excludeTransformationRequest);
    // Category, name and description are set from their own columns after the XML is decoded.
    taskConfig.setCategory(categoryStr);
    taskConfig.setName(nameStr);
    taskConfig.setDescription(description);

    // Shareability is worked out per row from the caller, that row's owner and the precomputed
    // permission flag.
    final FMETask task = new FMETask(taskConfig, trigger, isEnabled, owner, isShareable(identity, owner, isPermittedToShare), skipIfJobRunning);
    task.setUserName(userName);
    task.setUserRoles(userRoles);
    return task;
  }

  /**
   * The updateTask and importTask flags select among the four public write paths; owner is read
   * only when adding, and the returned value is the task name.
   */
  private String insertTaskHelper(final IFMETask task,
                                  final String owner,
                                  final boolean updateTask,
                                  final boolean importTask,
                                  final SchedulerAction schedulerAction) throws SQLException, FMEServerException {

    final IFMETaskConfig taskConfig = task.getTaskConfig();
    final IFMETrigger trigger = task.getTrigger();
    final boolean isEnabled = task.getIsEnabled();
    final boolean skipIfJobRunning = task.getIsSkipIfJobRunning();

    // check legal name for both category and name
    final String category = taskConfig.getCategory();
    // Category and name must each pass isLegalName; the error message lists the characters shown
    // here as not allowed.
    if (!FMEServerUtils.isLegalName(category)) {
      throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                   resBundle_.getMessage(403479, category, "\\/:*?\"<>|&='+%#"));
    }
    final String name = taskConfig.getName();
    if (!FMEServerUtils.isLegalName(name)) {
      throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                   resBundle_.getMessage(403479, name, "\\/:*?\"<>|&='+%#"));
    }

    // ensure updating a task that exists or does not exist already as desired
    if (!taskExistsHelper(category, name)) {
      if (updateTask) {
        throw new FMEServerException(FMEServerExceptionType.NOT_FOUND,
                                     resBundle_.getMessage(406420, category, name));       
      }
    } 
    else if (!updateTask) {
      throw new FMEServerException(FMEServerExceptionType.CONFLICT,
                                   resBundle_.getMessage(406418, category, name));       
    }
    final String description = taskConfig.getDescription();
    // Defaults for fields the trigger type does not set: cron triggers leave repeatInterval at 0
    // and intervalUnit null, interval triggers leave cronExpression null, and any other trigger
    // leaves start and end times null too.
    Date startTime = null;
    Date endTime = null;
    int repeatInterval = 0;
    IntervalUnit intervalUnit = null;
    String cronExpression = null;

    if (trigger instanceof IFMEDateIntervalTrigger) {
      final IFMEDateIntervalTrigger dateIntervalTrigger = (IFMEDateIntervalTrigger)trigger;
      startTime = dateIntervalTrigger.getStartTime();
      endTime = dateIntervalTrigger.getEndTime();
      repeatInterval = dateIntervalTrigger.getRepeatInterval();
      intervalUnit = dateIntervalTrigger.getIntervalUnit();
    } else if (trigger instanceof IFMECronTrigger) {
      final IFMECronTrigger cronTrigger = (IFMECronTrigger)trigger;
      startTime = cronTrigger.getStartTime();
      endTime = cronTrigger.getEndTime();
      cronExpression = cronTrigger.getCronExpression();
    }

    // check valid times
    // the end time of a recurring task must not lie in the past, unless importing
    if (!importTask && 
       ((trigger instanceof IFMECronTrigger) || 
        (trigger instanceof IFMEDateIntervalTrigger && repeatInterval > 0)) && 
        endTime != null && endTime.getTime() < (new Date()).getTime()) {

      throw new FMEServerException(FMEServerExceptionType.UNPROCESSABLE_REQUEST,
                                   resBundle_.getMessage(406419, category, name));
    }

    if (taskConfig instanceof IFMETransformationTaskConfig) {
      final IFMETransformationTaskConfig transformationTaskConfig = (IFMETransformationTaskConfig)taskConfig;
      final IFMETransformationRequest transformationRequest = transformationTaskConfig.getTransformationRequest();
      final Map<String, String> parameters = transformationRequest.getPublishedParameters();
      for (final Map.Entry<String, String> param : parameters.entrySet()) {
        final String paramName = param.getKey();
        // The name match ignores case, so a parameter named "dbPassword" is encrypted too; the
        // encrypted value replaces the plain one in the request before the config is serialized,
        // so the stored XML holds the encrypted form.
        if (paramName.toUpperCase().contains("PASSWORD")) {
          String paramValue = param.getValue();
          try {
            paramValue = FMEEncryption.encryptPassword(param.getValue());
          } catch (final FMEServerException e) {
            // The warning names the parameter and task, and the exception is rethrown before
            // anything has been written to the database or passed to the scheduler.
            msgLogger_.warn(406424, paramName, name, e.getMessage());
            throw e;
          }
          transformationRequest.setPublishedParameter(paramName, paramValue);
        }
      }
    }

    final String userID; 
    final String userRoles; 

    final Document xml = DocumentHelper.createDocument();
    // The ROOT element written here is the root that getTaskHelper later decodes the config from.
    taskConfig.encodeTo(xml.addElement("ROOT"));
    final String taskRequest = xml.asXML();
    userID = task.getUserName();
    userRoles = task.getUserRoles();

    if (schedulerAction != null)  {
      // The scheduler action runs only after all checks and the XML encoding pass, and before the
      // database write, so a failing action leaves the database unchanged.
      schedulerAction.execute();
    }
    if (updateTask) {
      // A null interval unit is stored as an empty string; an update keeps the task's existing
      // resource ID and permissions.
      db_.updateScheduleTask(category, name, description, userID, userRoles, taskRequest, startTime, endTime, cronExpression,
                             intervalUnit == null ? "" : intervalUnit.toString(),
                             repeatInterval, isEnabled, skipIfJobRunning, trigger.getType());
    } else {
      // The name ID links the task row to its "Schedules" resource; the owner is granted
      // permissions on it right after the row is added.
      final String nid = FMEScheduleUtils.getNameID(category, name);
      db_.addScheduleTask(category, name, description, userID, userRoles, taskRequest, startTime, endTime, cronExpression,
                          intervalUnit == null ? "" : intervalUnit.toString(),
                          repeatInterval, isEnabled, nid, skipIfJobRunning, trigger.getType());
      
      FMEAuthorizationHelper.addSecurityPermissions(db_, "Schedules", nid, owner);
    }

    if (taskConfig instanceof IFMETransformationTaskConfig) {
      final IFMETransformationRequest request = ((IFMETransformationTaskConfig)taskConfig).getTransformationRequest();
      // Topics are the values of notification directives whose keys start with jobfailure_topic or
      // jobsuccess_topic, with duplicates removed; for example jobsuccess_topic=A and
      // jobfailure_topic=A give the single topic A.
      final List<String> topics = request.getNMDirectives().entrySet().stream()
          .filter(directive -> directive.getKey().startsWith("jobfailure_topic") ||
              directive.getKey().startsWith("jobsuccess_topic"))
          .map(Entry::getValue)
          .distinct()
          .collect(Collectors.toList());
      final String path = request.getWorkspacePath();
      // Dependencies are rebuilt only for transformation tasks, and only after the row exists,
      // because the task ID is looked up from the database.
      updateDependenciesForSchedule(category, name, getRepositoryFromPath(path), getWorkspaceFromPath(path), topics);
    }

    return name;
  }

  private String getRepositoryFromPath(String workspacePath) {
    final PathObj path = PathObj.of(workspacePath);
    // The segment at index 0 of the parsed workspace path is used as the repository name, paired
    // with getWorkspaceFromPath, which takes the leaf.
    return path.at(0).toString();
  }

  private String getWorkspaceFromPath(String workspacePath) {
    final PathObj path = PathObj.of(workspacePath);
    return path.leaf();
  }

  private void updateDependenciesForSchedule(String category, String name, String repository, String workspace, List<String> topics) throws SQLException {
    long taskId = db_.getScheduleTaskID(category, name);
    // Deleting all existing dependency rows first makes each update replace the task's
    // dependencies rather than add to them.
    db_.deleteDependenciesForSchedule(taskId);
    long repositoryId = db_.getRepositoryId(repository);
    long itemId = db_.getItemId(repositoryId, workspace);
    // The workspace dependency is recorded only when both the repository and the item resolve to
    // valid IDs; otherwise it is skipped without error.
    if (FMEServerDBUtils.isValidId(repositoryId) && FMEServerDBUtils.isValidId(itemId)) {
      db_.insertDependencyForSchedule(taskId, "WORKSPACE", String.valueOf(itemId));
    }
    for (String topic : topics) {
      // Topics with no matching row are skipped; only the first matching row's ID is recorded,
      // stored as text under the type "TOPIC".
      try (final ResultSet rs = db_.getTopicIDByName(topic)) {
        if (rs.next()) {
          long topicId = rs.getLong(1);
          db_.insertDependencyForSchedule(taskId, "TOPIC", String.valueOf(topicId));
        }
      }
    }
  }

  private void ensureTaskExists(final String category, final String name) throws FMEServerException, SQLException {

    // Used by removeTask and getTask; it reports the same NOT_FOUND message (406420) as the update
    // path in insertTaskHelper.
    if (!taskExistsHelper(category, name)) {
      throw new FMEServerException(FMEServerExceptionType.NOT_FOUND,
                                   resBundle_.getMessage(406420, category, name));
    }
  }

  @Override
  public List<String> getRoles(final String userName) throws FMEServerException {

    return (List<String>)execute(() -> {
      final List<String> roles = new ArrayList<>();
      // Column 1 of each row is a role name assigned to the user; a user with no roles gives an
      // empty list.
      try (final ResultSet rs = db_.getAssignedUserRolesByUserName(userName)) {
        while (rs.next()) {
          roles.add(rs.getString(1));
        }
      }
      return roles;
    });
  }

}
