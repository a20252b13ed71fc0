/*
 * Sends schedule operations to the server as named request messages, and also builds trigger,
 * task-config and task objects locally. Each server method creates a message on the shared channel
 * and appends named string, id, map or object parts. It then sends the message with genericRequest
 * and reads the typed reply: a list, number, boolean, task or map. Task writes (schedule, update,
 * disable, add to scheduler) also carry the connection's credentials through
 * appendClientCredentials. Directive maps are checked before sending, and an invalid one raises
 * FMEServerException with text from the resource helper.
 */
package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/*
 * This is the schedule manager implementation class. All APIs are delegated
 * to the server.
 */
public class FMEScheduleManager implements IFMEScheduleManager, IFMEServerMessageConstants {

	/**
	 * Shared by every server call: each method builds its request from this channel and sends it
	 * back through it.
	 */
	private final IFMEServerChannel channel_;
	/**
	 * Used only to build the text of FMEServerException when directives are invalid.
	 */
	private final FMEServerResourceHelper resourceHelper_;
	/**
	 * Read only by appendClientCredentials, and read at call time, not in the constructor.
	 */
	private final IFMEServerConnectionInfo connectionInfo_;
	/**
	 * The directives for this {@link FMEScheduleManager} instance, 
	 * may be {@code null}.
	 */
	private final Map<String, String> directives_;
	
	/**
	 * Stores the given references as they are, without null checks.
	 */
	public FMEScheduleManager(
			FMEServerResourceHelper resourceHelper,
			IFMEServerChannel channelHelper,
			IFMEServerConnectionInfo connectionInfo,
			Map<String, String> directives) {
		resourceHelper_ = resourceHelper;
		channel_ = channelHelper;
		connectionInfo_ = connectionInfo;
		directives_ = directives;
	}

	@Override
	public IFMECronTrigger createCronTrigger(Date startTime, Date endTime,
			String cronExpression) {
		return new FMECronTrigger(startTime, endTime, cronExpression,
				FMETriggerRecurrenceType.cron);
	}
	
	/**
	 * Same as createCronTrigger except that the trigger is tagged basicCron instead of cron, so
	 * the two differ only in recurrence type.
	 */
	@Override
	public IFMECronTrigger createBasicCronTrigger(Date startTime, Date endTime,
			String cronExpression) {
		return new FMECronTrigger(startTime, endTime, cronExpression, 
				FMETriggerRecurrenceType.basicCron);
	}
	
	@Override
	public IFMEDateIntervalTrigger createDateIntervalTrigger(
			Date startTime, Date endTime,
			IFMEDateIntervalTrigger.IntervalUnit intervalUnit, int repeatInterval) {
		// Passes the interval settings through unchanged, with recurrence type interval.
		return new FMEDateIntervalTrigger(startTime, endTime, intervalUnit,
				repeatInterval, FMETriggerRecurrenceType.interval);
	}
	
	@Override
	public IFMEDateIntervalTrigger createDateIntervalTrigger(Date startTime) {
		// Start and end are both startTime, the unit is SECOND, the repeat interval is 0 and the
		// recurrence is none, so this trigger carries no repetition settings.
		return new FMEDateIntervalTrigger(startTime, startTime, 
				IFMEDateIntervalTrigger.IntervalUnit.SECOND, 0, FMETriggerRecurrenceType.none);
	}

	@Override
	public IFMETransformationTaskConfig createTransformationTaskConfig(
			String category, String name, String description,
			IFMETransformationRequest transformationRequest) {
		return new FMETransformationTaskConfig(category, name, description,
				transformationRequest);
	}
	
	@Override
	public IFMENotificationTaskConfig createNotificationTaskConfig(String category, String name,
			String description, List<String> topics, FMEAutomationLoggingMode loggingMode,
			String automationName, String runtimeUserName) {
		return new FMENotificationTaskConfig(category, name,
				description, topics, loggingMode, automationName, runtimeUserName);
	}

	@Override
	public List<String> getTaskCategories(Map<String, String> directives) 
			throws FMEServerException {
		IFMEServerRequestMessage requestMsg =
			channel_.createRequestMessage("SCHEDULE_GET_TASK_CATEGORIES");
		// A null map sends an empty limit. A non-null map must map TASK_CATEGORY_LIMIT to a
		// non-null value, or FMEServerException is thrown before anything is sent. Other keys are
		// not checked. Example: {TASK_CATEGORY_LIMIT=10} sends taskCategoryLimit "10", while {}
		// throws.
		if(directives == null) {
			requestMsg.appendString("taskCategoryLimit", "");
		} else {
			if(!directives.containsKey("TASK_CATEGORY_LIMIT")) {
				throw new FMEServerException(resourceHelper_.getMessageResourceString(
						"QSInvalidParameter", new Object[]{"directives", directives}));
			}
			String directiveValue = directives.get("TASK_CATEGORY_LIMIT");
			if(directiveValue == null) {
				throw new FMEServerException(resourceHelper_.getMessageResourceString(
						"QSInvalidParameter", new Object[]{"directives", directives}));
			}
			requestMsg.appendString("taskCategoryLimit", directiveValue);
		} 
		return channel_.genericRequest(requestMsg).getStringList();
	}

	@Override
	public long getNumTaskCategories(Map<String, String> directives)
			throws FMEServerException {
		IFMEServerRequestMessage requestMsg =
			channel_.createRequestMessage("SCHEDULE_GET_NUM_TASK_CATEGORIES");
		return channel_.genericRequest(requestMsg).getNumber();
	}

	@Override
	public IFMETask getTask(String category, String name)
			throws FMEServerException {
		IFMEServerRequestMessage requestMsg =
			channel_.createRequestMessage("SCHEDULE_GET_TASK");
		requestMsg.appendString("taskcategory", category);
		requestMsg.appendString("taskname", name);
		return channel_.genericRequest(requestMsg).getScheduleTask();
	}
	
	@Override
	public UUID getTaskOwnerIDByTaskID(UUID taskID) throws FMEServerException {
		IFMEServerRequestMessage requestMsg =
			channel_.createRequestMessage("SCHEDULE_GET_TASK_BY_ID");
		requestMsg.appendId("taskID", taskID);
		// The owner ID returned is the id part of the server's reply; nothing is checked locally.
		return channel_.genericRequest(requestMsg).getId();
	}

	@Override
	public boolean removeTask(String category, String name)
			throws FMEServerException {
		IFMEServerRequestMessage requestMsg =
			channel_.createRequestMessage("SCHEDULE_REMOVE_TASK");
		requestMsg.appendString("taskcategory", category);
		requestMsg.appendString("taskname", name);
		// The result comes straight from the server's boolean reply; no local lookup is made.
		return channel_.genericRequest(requestMsg).getBoolean();
	}

	/**
	 * Appends to the message the Client credential. If the connection that this
	 * channel was established with is a Token Authentication connection, then 
	 * the token is passed. Otherwise the UserID and password is passed.
	 */  	
	private void appendClientCredentials(IFMEServerRequestMessage requestMsg)
	{
		// On the token path the message gets userToken and clientAddress. Otherwise it gets the
		// user ID and password. Either way exactly two parts are appended.
		if (connectionInfo_.getCredentialType() == IFMEServerConnectionInfo.CredentialType.TOKEN)
		{
			//append token tag
			requestMsg.appendString("userToken", connectionInfo_.getToken());
			// Stays empty unless the connection directives hold a non-null CLIENT_ADDRESS, so
			// clientAddress is appended even when no address is known.
			String clientAddress = "";
			if(connectionInfo_.getDirectives() != null) {
				String clientAddressDirectiveValue = connectionInfo_.getDirectives().get("CLIENT_ADDRESS");
				if(clientAddressDirectiveValue != null) {
					clientAddress = clientAddressDirectiveValue;
				}
			} 
			//append client address
			requestMsg.appendString("clientAddress", clientAddress);
		}
		else
		{
			requestMsg.appendString("userID", connectionInfo_.getUserID());
			requestMsg.appendString("userPassword", connectionInfo_.getPassword());
		}
	}	
	
	@Override
	public void scheduleTask(IFMETaskConfig taskConfig, IFMETrigger trigger)
			throws FMEServerException {
		// Wraps the config and trigger in a new task with a random ID, enabled and not skipping
		// while a job runs, then schedules it with no owner.
		scheduleTask(new FMETask(taskConfig, trigger, 
				true, false));
	}

	@Override
	public boolean taskExists(String category, String name)
			throws FMEServerException {
		IFMEServerRequestMessage requestMsg =
			channel_.createRequestMessage("SCHEDULE_TASK_EXISTS");
		requestMsg.appendString("taskcategory", category);
		requestMsg.appendString("taskname", name);
		return channel_.genericRequest(requestMsg).getBoolean();
	}

	@Override
	public List<IFMETask> getTasks(Map<String, String> directives, Map<String, String> scheduleFilter)
			throws FMEServerException {
		IFMEServerRequestMessage requestMsg =
			channel_.createRequestMessage("SCHEDULE_GET_TASKS");
		// Directives are checked and appended before the filter, and an invalid directive throws
		// before the request is sent.
		parseScheduleDirectives(requestMsg, directives);
		parseScheduleFilters(requestMsg, scheduleFilter);
		return channel_.genericRequest(requestMsg).getScheduleTasks();
	}

	@Override
	public List<IFMETask> getTasks(Map<String, String> directives) throws FMEServerException {
		// The null filter becomes an empty scheduleFilter map in parseScheduleFilters.
		return getTasks(directives, null);
	}

	@Override
	public long getNumTasks(Map<String, String> directives, Map<String, String> scheduleFilter)
			throws FMEServerException {
		IFMEServerRequestMessage requestMsg = channel_
				.createRequestMessage("SCHEDULE_GET_NUMTASKS");
		parseScheduleFilters(requestMsg, scheduleFilter);
		return channel_.genericRequest(requestMsg).getNumber();
	}

	@Override
	public IFMETask createTask(IFMETaskConfig taskConfig,
			IFMETrigger trigger, 
			boolean isEnabled,
			boolean skipIfJobRunning,
			Map<String, String> directives){
		// Builds the task locally with a random ID; nothing reaches the server until it is passed
		// to scheduleTask, updateTask or addToScheduler.
		return new FMETask(taskConfig, trigger, isEnabled, skipIfJobRunning);
	}

	@Override
	public IFMETask createTask(IFMETaskConfig taskConfig, IFMETrigger trigger,
			boolean isEnabled, Map<String, String> directives) {
		// skipIfJobRunning defaults to false in this overload.
		return createTask(taskConfig, trigger, isEnabled, false, directives);
	}

	@Override
	public void scheduleTask(IFMETask task) throws FMEServerException {
		scheduleTaskWithOwner(task, null);
	}

	@Override
	public void scheduleTaskWithOwner(IFMETask task, 
			UUID owner)  throws FMEServerException {
		final IFMEServerRequestMessage requestMsg = 
			channel_.createRequestMessage("SCHEDULE_TASK");
		
		// The whole task object is appended. A null owner leaves out ownerId, so the request then
		// carries only the task and the credentials.
		requestMsg.append("taskObject", task);
		if (owner != null) {
			requestMsg.appendId("ownerId", owner);
		}
		
		// Credentials are appended after the task and owner parts, and the reply is not read.
		appendClientCredentials(requestMsg);
		channel_.genericRequest(requestMsg);
		
	}

	@Override
	public void updateTask(IFMETask task) throws FMEServerException {
		IFMEServerRequestMessage requestMsg = 
			channel_.createRequestMessage("SCHEDULE_UPDATE_TASK");
		
		// Same message shape as scheduleTaskWithOwner, but under SCHEDULE_UPDATE_TASK and with no
		// owner part.
		requestMsg.append("taskObject", task);
		appendClientCredentials(requestMsg);
		channel_.genericRequest(requestMsg);
		
	}
	
	@Override
	public void disableTask(String category, String name)
			throws FMEServerException {
		IFMEServerRequestMessage requestMsg =
			channel_.createRequestMessage("SCHEDULE_DISABLE_TASK");
		requestMsg.appendString("taskcategory", category);
		requestMsg.appendString("taskname", name);

		// The task is identified by category and name. Unlike removeTask or taskExists, this
		// request also carries credentials.
		appendClientCredentials(requestMsg);
		channel_.genericRequest(requestMsg);
	}

	@Override
	public List<IFMETask> getTasksOwned(String userName,
			Map<String, String> directives) throws FMEServerException {
		IFMEServerRequestMessage requestMsg = 
				channel_.createRequestMessage("SCHEDULE_GET_TASKS_BYOWNER");
		// A null userName leaves the username part out. The directives are then checked and
		// appended as in getTasks.
		appendUserName(requestMsg, userName);
		parseScheduleDirectives(requestMsg, directives);
		return channel_.genericRequest(requestMsg).getScheduleTasks();
	}

	@Override
	public long getNumTasksOwned(String userName, Map<String, String> directives)
			throws FMEServerException {
		IFMEServerRequestMessage requestMsg = 
				channel_.createRequestMessage("SCHEDULE_GET_NUMTASKS_BYOWNER");
		appendUserName(requestMsg, userName);
		return channel_.genericRequest(requestMsg).getNumber();
	}
	
	@Override
	public void triggerSchedule(String category, String name, String runtimeUserName, 
			UUID runtimeUserID) throws FMEServerException {
		IFMEServerRequestMessage requestMsg =
			channel_.createRequestMessage("SCHEDULE_TRIGGER_SCHEDULE");
		requestMsg.appendString("taskcategory", category);
		requestMsg.appendString("taskname", name);
		// The task runs under the given runtime user name and ID, and no client credentials are
		// appended to this request.
		requestMsg.appendString("taskRuntimeUserName", runtimeUserName);
		requestMsg.appendId("taskRuntimeUserID", runtimeUserID);
		
		channel_.genericRequest(requestMsg);
	}
	
	@Override
	public boolean resetScheduleJobMetrics(String category, String name) throws FMEServerException {
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("SCHEDULE_RESET_JOBMETRICS");
		requestMsg.appendString("taskcategory", category);
		requestMsg.appendString("taskname", name);
		return channel_.genericRequest(requestMsg).getBoolean();
	}
	
	@Override
	public Map<OffsetDateTime, Double> getMonthlyTaskLoad(int year, int month, 
			int offset) throws FMEServerException {
		IFMEServerRequestMessage request = 
				channel_.createRequestMessage("SCHEDULE_GET_MONTHLY_LOAD");
		// Year, month and offset are sent as plain decimal text; for example month 3 goes as "3",
		// with no zero padding. Reply keys are read with OffsetDateTime.parse and values with
		// Double.parseDouble.
		request.appendString("calendarYear", Integer.toString(year));
		request.appendString("calendarMonth", Integer.toString(month));
		request.appendString("calendarOffset", Integer.toString(offset));
		return channel_.genericRequest(request).getMap(OffsetDateTime::parse, Double::parseDouble);
	}

	@Override
	public Map<OffsetDateTime, Double> getIntervalTaskLoad(OffsetDateTime start, OffsetDateTime end,
			int interval) throws FMEServerException {
		IFMEServerRequestMessage request = 
				channel_.createRequestMessage("SCHEDULE_GET_INTERVAL_LOAD");
		// Bounds are sent in OffsetDateTime.toString ISO-8601 form, including the offset. A null
		// bound throws NullPointerException before anything is sent.
		request.appendString("startDateTime", start.toString());
		request.appendString("endDateTime", end.toString());
		request.appendString("interval", Integer.toString(interval));
		return channel_.genericRequest(request).getMap(OffsetDateTime::parse, Double::parseDouble);
	}

	@Override
	public List<IFMETask> getIntervalTasks(OffsetDateTime start, OffsetDateTime end,
			int limit) throws FMEServerException {
		IFMEServerRequestMessage request = 
				channel_.createRequestMessage("SCHEDULE_GET_INTERVAL_TASKS");
		request.appendString("startDateTime", start.toString());
		request.appendString("endDateTime", end.toString());
		// A limit of zero or less leaves out taskLimit; for example limit 0 sends only the two
		// bounds.
		if (limit > 0) {
			request.appendString("taskLimit", Integer.toString(limit));
		} 
		return channel_.genericRequest(request).getScheduleTasks();
	}
	
	@Override
	public void updateLastTriggered(UUID taskID) throws FMEServerException {
		IFMEServerRequestMessage request = 
				channel_.createRequestMessage("SCHEDULE_UPDATE_LAST_TRIGGERED");
		request.appendId("taskID", taskID);
		// Only the task ID is sent, and the reply is not read.
		channel_.genericRequest(request);
	}
	
	@Override
	public void addToScheduler(IFMETask task) throws FMEServerException {
		final IFMEServerRequestMessage requestMsg = 
			channel_.createRequestMessage("SCHEDULE_ADD_TO_SCHEDULER");
		
		requestMsg.append("taskObject", task);
		
		// Credentials are required here as they are for scheduleTask and updateTask.
		appendClientCredentials(requestMsg);
		channel_.genericRequest(requestMsg);
	}	
	
	@Override
	public void removeFromScheduler(String category, String name) throws FMEServerException {
		final IFMEServerRequestMessage requestMsg = 
				channel_.createRequestMessage("SCHEDULE_REMOVE_FROM_SCHEDULER");
		
		requestMsg.appendString("taskcategory", category);
		requestMsg.appendString("taskname",name);
		//no client credentials needed
		channel_.genericRequest(requestMsg);

	}

	@Override
	public void removeTag(String name) throws FMEServerException {
		final IFMEServerRequestMessage requestMsg = 
				channel_.createRequestMessage("SCHEDULE_DELETE_TAG");
			
		requestMsg.appendString("tagName", name);

		channel_.genericRequest(requestMsg);
	}
	
	private void appendUserName(IFMEServerRequestMessage request, String userName) {
		// A null name omits the username part entirely rather than sending it empty.
		if (userName != null) {
			request.appendString("username", userName);
		}
	}
	
	private void 
	    parseScheduleDirectives(IFMEServerRequestMessage request, Map<String, String> directives) 
	    throws FMEServerException {
		// Null directives send an empty taskLimit and nothing else.
		if (directives == null) {
			request.appendString("taskLimit", "");
			return;
		}
		// Writes TASK_LIMIT into the caller's map, so the map must be mutable and keeps the entry
		// after the call. An unmodifiable map throws UnsupportedOperationException here. Because
		// of this step, taskLimit is always appended.
		if (!directives.containsKey("TASK_LIMIT")) {
			directives.put("TASK_LIMIT", "");
		}
		// Entries are appended in the map's iteration order. A null value or an unknown key throws
		// partway through, so the request is never sent. Example: {SCHEDULE_SORT=name} becomes
		// {SCHEDULE_SORT=name, TASK_LIMIT=}, which appends scheduleSort "name" and taskLimit "".
		for (Map.Entry<String, String> entry : directives.entrySet()) {
			final String directiveName = entry.getKey();
			final String directiveValue = entry.getValue();
			if (directiveValue == null) {
				throw new FMEServerException(resourceHelper_
						.getMessage("QSInvalidParameter", 
								"directives", directives));
			}
			switch (directiveName) {
			case "TASK_LIMIT":
				request.appendString("taskLimit", directiveValue);
				break;
				
			case "SCHEDULE_EXCLUDE_TRANSFORMATION_REQ":
                request.appendString("scheduleExcludeRequest", directiveValue);
                break;
			case "SCHEDULE_SORT":
                request.appendString("scheduleSort", directiveValue);
                break;
			default:
				throw new FMEServerException(resourceHelper_
						.getMessage("QSInvalidParameter", 
								"directives", directives));
			}
		}
	}
	
	private void parseScheduleFilters(IFMEServerRequestMessage request, Map<String, String> scheduleFilter) {
		// Null becomes an empty map, so scheduleFilter is always appended.
		if(scheduleFilter == null) 
			scheduleFilter = Collections.<String, String>emptyMap();

		request.appendStringMap("scheduleFilter", scheduleFilter);
	}
}
