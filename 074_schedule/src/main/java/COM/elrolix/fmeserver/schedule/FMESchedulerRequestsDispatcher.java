/*
 * Routes schedule-related client requests, chosen by their request-type string, to a persistent
 * schedule manager and a running scheduler. Each request branch first declares its expected
 * parameters on the decoder and then reads them. It performs the request's authorization check
 * before delegating, and encodes the result as the response string. `init` must run before
 * `executeRequest` or `shutdown`, since it creates the manager and the scheduler that both share.
 * Adding, updating and removing a task hand the matching scheduler operation to the manager as a
 * callback, so stored and scheduled state are changed through one call.
 */
package COM.elrolix.fmeserver.schedule;

import COM.elrolix.fmeserver.FMEServerClientRequest;
import COM.elrolix.fmeserver.FMEServerMessageDecoder;
import COM.elrolix.fmeserver.FMEServerMessageDecoderException;
import COM.elrolix.fmeserver.FMEServerMessageEncoder;
import COM.elrolix.fmeserver.FMEServerRequestsDispatcherBase;
import COM.elrolix.fmeserver.ParamType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.schedule.FMETaskKey;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.api.schedule.IFMETaskConfig;
import COM.elrolix.fmeserver.api.schedule.IFMETransformationTaskConfig;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.plugin.AutomationsLogger;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.ds.PathObj;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import org.threeten.extra.Interval;

public class FMESchedulerRequestsDispatcher extends FMEServerRequestsDispatcherBase implements IFMEServerMessageConstants, IUtilityConstants, IFMEServerInternalConstants, IFMEInternalSecurityConstants, IFMESecurityConstants {

	/**
	 * Assigned in `init`; stays null until then.
	 */
	private MessageLogger msgLogger_ = null;
	/**
	 * Created in `init` and shared with the scheduler, which is built on top of it.
	 */
	private IScheduleManager scheduleManager_ = null;
	/**
	 * Created and started in `init`; the load, trigger and task-change operations all go through
	 * it.
	 */
	private FMEScheduler scheduler_ = null;
	private final IFMEAuthorizationProvider authorizationProvider_;
	private final IFMEResourceBundle resBundle_;
	
	public FMESchedulerRequestsDispatcher(final IFMEAuthorizationProvider authorizationProvider, final IFMEResourceBundle resBundle) {
        super(resBundle);
		authorizationProvider_ = authorizationProvider;
		resBundle_ = resBundle;
	}

	/**
	 * Builds the manager first because the scheduler constructor takes it, then initializes the
	 * scheduler with the properties and database parameters. The scheduler is started only if that
	 * initialization reports success. A failed scheduler init or an `FMEServerException` returns
	 * false, but `scheduleManager_` may already be assigned at that point.
	 */
	public boolean init(FMEServerDBConnectionPool db, Properties properties, MessageLogger msgLogger, AutomationsLogger automationLogger) {
		msgLogger_ = msgLogger;

			try {
				scheduleManager_ = new ScheduleManager(db, msgLogger_, resBundle_, authorizationProvider_);
				scheduler_ = new FMEScheduler(scheduleManager_, automationLogger);
				if(!scheduler_.init(properties, msgLogger_, db.getDbParams()))
					return false;
				scheduler_.start();
			} catch (FMEServerException e) {
				return false;
			}
		return true;
	}
	
	public void shutdown() {
		// Requires `init` to have created `scheduler_`.
		scheduler_.shutdown();
	}
	
	/**
	 * Each case calls `setParam` for a name before reading it through the decoder getters. An
	 * unrecognized request type throws an `FMEServerException` built from resource message 406402.
	 */
	public String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerException, FMEServerMessageDecoderException, FMEServerAuthorizationException {
		FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
		FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

		String requestType = clientRequest.getRequestType();

		switch (requestType) {
			case "SCHEDULE_GET_TASK_CATEGORIES": {
				decoder.setParam("taskCategoryLimit", ParamType.STRING);
				String userName = decoder.getIdentity().getUserName();
				String limitFilter = decoder.getString("taskCategoryLimit");
				// With no limit filter, the range runs from 0 up to the caller's total category
				// count, so every category is returned.
				if (limitFilterNotExist(limitFilter)) {
					return encoder.encodeStringList(scheduleManager_.getTaskCategories(decoder.getIdentity(), 0, scheduleManager_.getNumTaskCategories(userName)));
				}
				// The two parsed values are passed straight through as the range bounds of
				// `getTaskCategories`.
				long[] limitFilterParams = parseLimitFilterParams(limitFilter);
				return encoder.encodeStringList(scheduleManager_.getTaskCategories(decoder.getIdentity(), limitFilterParams[0], limitFilterParams[1]));
			}
			case "SCHEDULE_GET_NUM_TASK_CATEGORIES":
				return encoder.encodeLong(scheduleManager_.getNumTaskCategories(decoder.getIdentity().getUserName()));
			case "SCHEDULE_GET_TASK": {
				decoder.setParam("taskcategory", ParamType.STRING);
				decoder.setParam("taskname", ParamType.STRING);
				final String category = decoder.getString("taskcategory");
				final String name = decoder.getString("taskname");
				// task specific authorization check
				decoder.setSecurityParam("schedule", FMEScheduleUtils.getNameID(category, name));
				if(!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
					throwAuthorizationException(decoder.getRequestCredential());
				}
				return encoder.encode(scheduleManager_.getTask(decoder.getIdentity(), category, name));
			}
			case "SCHEDULE_REMOVE_TASK": {
				decoder.setParam("taskcategory", ParamType.STRING);
				decoder.setParam("taskname", ParamType.STRING);
				final String category = decoder.getString("taskcategory");
				final String name = decoder.getString("taskname");
				// task specific authorization check
				decoder.setSecurityParam("schedule", FMEScheduleUtils.getNameID(category, name));
				if(!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
					throwAuthorizationException(decoder.getRequestCredential());
				}
				return encoder.encodeBoolean(removeTask(category, name));
			}
			case "SCHEDULE_TASK": {
				decoder.setParam("taskObject", ParamType.IFMETASK);
				decoder.setParam("ownerId", ParamType.UUID);
				final IFMETask task = (IFMETask)decoder.getParam("taskObject");
				// general authorization check
				decoder.setSecurityParam("category", "Schedules");
				if(!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
					throwAuthorizationException(decoder.getRequestCredential());
				}
				// The repository execute check runs after the general check and before anything is
				// stored.
				ensureRepositoryRunPermissions(task, decoder);
				// `ownerId` is optional; the owner is resolved from it and the caller's identity,
				// then passed as both the acting user and the owner.
				UUID owner = computeOwnerId(authorizationProvider_, decoder.getIdentity(), (UUID) decoder.getParamNullable("ownerId"));
				return encoder.encodeString(addTask(task, owner, owner));
			}
			case "SCHEDULE_UPDATE_TASK": {
				decoder.setParam("taskObject", ParamType.IFMETASK);
				final IFMETask task = (IFMETask)decoder.getParam("taskObject");
				// Category and name come from the submitted task itself, so authorization covers
				// the task being overwritten.
				final String category = task.getTaskConfig().getCategory();
				final String name = task.getTaskConfig().getName();

				// task specific authorization check
				decoder.setSecurityParam("schedule", FMEScheduleUtils.getNameID(category, name));
				if(!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
					throwAuthorizationException(decoder.getRequestCredential());
				}
				ensureRepositoryRunPermissions(task, decoder);
				// The acting user recorded for the update is the id of the caller's credential
				// identity.
				return encoder.encodeString(updateTask(task, decoder.getRequestCredential().getIdentity().getId()));
			}
			case "SCHEDULE_DISABLE_TASK": {
				decoder.setParam("taskcategory", ParamType.STRING);
				decoder.setParam("taskname", ParamType.STRING);
				final String category = decoder.getString("taskcategory");
				final String name = decoder.getString("taskname");
				// task specific authorization check
				decoder.setSecurityParam("schedule", FMEScheduleUtils.getNameID(category, name));
				if(!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
					throwAuthorizationException(decoder.getRequestCredential());
				}
				scheduleManager_.disableTask(category, name);
				return encoder.encodeVoid();
			}
			case "SCHEDULE_TASK_EXISTS": {
				decoder.setParam("taskcategory", ParamType.STRING);
				decoder.setParam("taskname", ParamType.STRING);
				final String category = decoder.getString("taskcategory");
				final String name = decoder.getString("taskname");
				// task specific authorization check
				decoder.setSecurityParam("schedule", FMEScheduleUtils.getNameID(category, name));
				// Unlike the other per-task branches, a denial returns false instead of throwing.
				// A caller therefore gets the same answer whether the task is missing or not
				// permitted.
				if(!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
					return encoder.encodeBoolean(false);
				}
				return encoder.encodeBoolean(scheduleManager_.taskExists(category, name));
			}
			case "SCHEDULE_GET_TASKS": {
				decoder.setParam("taskLimit", ParamType.STRING);
				decoder.setParam("scheduleExcludeRequest", ParamType.BOOLEAN);
				decoder.setParam("scheduleSort", ParamType.STRING);
				decoder.setParam("scheduleFilter", ParamType.STRINGMAP);
				// The exclude flag defaults to false when absent, and the sort order may be null.
				boolean excludeTransformationRequest = decoder.getBooleanOptional("scheduleExcludeRequest", false);
				String sortOrder = decoder.getStringNullable("scheduleSort");
				@SuppressWarnings("unchecked")
				Map<String, String> scheduleFilter = (Map<String, String>) decoder.getParam("scheduleFilter");
				// Runs before the query so that owner or automations filters the caller may not
				// use are rejected first.
				checkScheduleFilteringAuthorization(scheduleFilter, decoder);
				long[] limitFilter = getLimitFilter(decoder.getString("taskLimit"));
				return encoder.encode(scheduleManager_.getTasks(scheduleFilter, sortOrder, decoder.getIdentity(), limitFilter[0], limitFilter[1], excludeTransformationRequest));
			}
			case "SCHEDULE_GET_NUMTASKS": {
				decoder.setParam("scheduleFilter", ParamType.STRINGMAP);
				@SuppressWarnings("unchecked")
				Map<String, String> scheduleFilter = (Map<String, String>) decoder.getParam("scheduleFilter");
				checkScheduleFilteringAuthorization(scheduleFilter, decoder);
				return encoder.encodeLong(scheduleManager_.getNumTasks(scheduleFilter, decoder.getIdentity().getUserName()));
			}
			case "SCHEDULE_GET_TASKS_BYOWNER": {
				decoder.setParam("username", ParamType.STRING);
				decoder.setParam("scheduleExcludeRequest", ParamType.BOOLEAN);
				decoder.setParam("taskLimit", ParamType.STRING);
				// The user name passed to the manager is the value returned by
				// `userAuthorizationCheck`, not the raw, possibly null, parameter.
				String userName = userAuthorizationCheck(authorizationProvider_, decoder.getStringNullable("username"), decoder.getIdentity());
				boolean excludeTransformationRequest = decoder.getBooleanOptional("scheduleExcludeRequest", false);
				long[] limitFilter = getLimitFilter(decoder.getString("taskLimit"));
				return encoder.encode(scheduleManager_.getTasksByOwner(decoder.getIdentity(), userName, limitFilter[0], limitFilter[1], excludeTransformationRequest));
			}
			case "SCHEDULE_GET_NUMTASKS_BYOWNER": {
				decoder.setParam("username", ParamType.STRING);
				String userName = userAuthorizationCheck(authorizationProvider_, decoder.getStringNullable("username"), decoder.getIdentity());
				return encoder.encodeLong(scheduleManager_.getNumTasksByOwner(userName));
			}
			case "SCHEDULE_TRIGGER_SCHEDULE": {
				decoder.setParam("taskcategory", ParamType.STRING);
				decoder.setParam("taskname", ParamType.STRING);
				final String category = decoder.getString("taskcategory");
				final String name = decoder.getString("taskname");
				// task specific authorization check
				decoder.setSecurityParam("schedule", FMEScheduleUtils.getNameID(category, name));
				if(!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
					throwAuthorizationException(decoder.getRequestCredential());
				}
				// Uses the same name ID as the permission check. The task is then loaded with the
				// caller's identity before it is fired.
				triggerSchedule(decoder.getIdentity(), category, name);						
				return encoder.encodeVoid();
			}
			case "SCHEDULE_RESET_JOBMETRICS": {
				decoder.setParam("taskcategory", ParamType.STRING);
				decoder.setParam("taskname", ParamType.STRING);
				final String category = decoder.getString("taskcategory");
				final String name = decoder.getString("taskname");
				// task specific authorization check
				decoder.setSecurityParam("schedule", FMEScheduleUtils.getNameID(category, name));
				if(!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
					throwAuthorizationException(decoder.getRequestCredential());
				}
				return encoder.encodeBoolean(scheduleManager_.removeJobMetrics(category, name));
			}
			case "SCHEDULE_GET_MONTHLY_LOAD": {
				decoder.setParam("calendarYear", ParamType.INT);
				decoder.setParam("calendarMonth", ParamType.INT);
				decoder.setParam("calendarOffset", ParamType.INT);
				try {
					int year = (int) decoder.getParam("calendarYear");
					int month = (int) decoder.getParam("calendarMonth");
					// `ZoneOffset.ofHours` throws `DateTimeException` outside -18..18. That
					// exception, like any from `getBlocks`, is turned into an
					// `UNPROCESSABLE_REQUEST` error below.
					ZoneOffset offset = ZoneOffset.ofHours((int)decoder.getParam("calendarOffset"));
					List<Interval> blocks = FMEStandbyScheduler.getBlocks(year, month, offset);
					// The heat-map function computes each task's data against the month's blocks.
					// The manager supplies the tasks and assembles the `Instant`-to-value map.
					Map<Instant, Double> map = scheduleManager_.getHeatMap(t -> scheduler_.getHeatMapData(t, blocks));
					// Keys are rendered at the requested offset, so an offset of -5 yields ISO
					// strings ending in "-05:00". Values are rendered with `Objects.toString`.
					return encoder.encodeToStringMap(map, t -> t.atOffset(offset).toString(), Objects::toString);			
				} catch (DateTimeException e) {
					throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getLocalizedMessage());
				}
			}
			case "SCHEDULE_GET_INTERVAL_LOAD": {
				decoder.setParam("startDateTime", ParamType.STRING);
				decoder.setParam("endDateTime", ParamType.STRING);
				decoder.setParam("interval", ParamType.INT);
				try {
					// Both bounds must be ISO offset date-times, such as "…T10:00+02:00". They are
					// normalized to `Instant`s, so differing offsets still compare correctly.
					Instant start = OffsetDateTime.parse((CharSequence) decoder.getParam("startDateTime")).toInstant();
					Instant end = OffsetDateTime.parse((CharSequence) decoder.getParam("endDateTime")).toInstant();
					int interval = (int) decoder.getParam("interval");
					// `Interval.of` throws `DateTimeException` when end is before start, which is
					// reported as an unprocessable request.
					Interval range = Interval.of(start, end);
					List<Interval> blocks = FMEStandbyScheduler.getBlocks(range, interval);
					Map<Instant, Double> map = scheduleManager_.getHeatMap(t -> scheduler_.getHeatMapData(t, blocks));
					// Unlike the monthly load, keys here are always rendered in UTC, ending in
					// "Z".
					return encoder.encodeToStringMap(map, t -> t.atOffset(ZoneOffset.UTC).toString(), Objects::toString);	
				} catch (DateTimeException e) {
					throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getLocalizedMessage());
				}
			}
			case "SCHEDULE_GET_INTERVAL_TASKS": {
				decoder.setParam("startDateTime", ParamType.STRING);
				decoder.setParam("endDateTime", ParamType.STRING);
				decoder.setParam("taskLimit", ParamType.INT);
				try {
				Instant start = OffsetDateTime.parse((CharSequence) decoder.getParam("startDateTime")).toInstant();
				Instant end = OffsetDateTime.parse((CharSequence) decoder.getParam("endDateTime")).toInstant();
				int limit = (int) decoder.getParam("taskLimit");
				Interval block = Interval.of(start, end);	
				// The manager selects up to `limit` task keys, ranked through the scheduler's
				// estimated load of each task within the block. Those keys are then expanded to
				// full tasks visible to the caller.
				List<FMETaskKey> taskKeys = scheduleManager_.getTaskKeys(limit, t -> scheduler_.computeEstimatedLoad(block, t));
				return encoder.encode(scheduleManager_.getTasks(taskKeys, decoder.getIdentity()));
				} catch (DateTimeException e) {
					throw new FMEServerException(FMEServerException.FMEServerExceptionType.UNPROCESSABLE_REQUEST, e.getLocalizedMessage());
				}
			}				
			default:
				throw new FMEServerException(resBundle_.getMessage(406402));
			}
	}
	
	/**
	 * The scheduler-side removal is passed as a callback, and the manager decides when and whether
	 * to invoke it.
	 */
	private boolean removeTask(final String category, final String name) throws FMEServerException {
		return scheduleManager_.removeTask(category, name, () -> scheduler_.removeTask(category, name));
	}
	
	private String updateTask(final IFMETask task, UUID user) throws FMEServerException {
		// The same user id is given to the manager and to the scheduler callback.
		return scheduleManager_.updateTask(task, user, () -> scheduler_.scheduleTask(task, user));
	}
	
	private String addTask(IFMETask task, UUID user, UUID owner) throws FMEServerException {
		// The callback schedules with `user`; `executeRequest` passes the resolved owner as both
		// `user` and `owner`.
		return scheduleManager_.addTask(task, user, owner, () -> scheduler_.scheduleTask(task, user));
	}	
	
	/**
	 * Loading through the manager with the caller's identity means a missing or hidden task
	 * surfaces as the manager's exception before anything is triggered.
	 */
	private void triggerSchedule(IFMEIdentity identity, String category, String name) throws FMEServerException {
		IFMETask task = scheduleManager_.getTask(identity, category, name);
		scheduler_.triggerSchedule(task);
	}
	
	/**
	 * Expects a non-null filter map; an absent key simply skips its check.
	 */
	private void checkScheduleFilteringAuthorization(Map<String, String> scheduleFilter, FMEServerMessageDecoder decoder) throws FMEServerAuthorizationException, FMEServerMessageDecoderException{
		if(scheduleFilter.containsKey("SCHEDULE_OWNER")) {
			// Only the presence of the key matters here, and the check is made against whatever
			// value it holds, including null.
			userAuthorizationCheck(authorizationProvider_, scheduleFilter.get("SCHEDULE_OWNER"), decoder.getIdentity());
		}
		
		// `Boolean.parseBoolean` yields true only for "true" in any letter case; an absent key
		// gives false, so no superuser check is made.
		boolean includeAutomations = Boolean.parseBoolean(scheduleFilter.get("SCHEDULE_INCLUDE_AUTOMATIONS"));
		if(includeAutomations && !authorizationProvider_.isSuperUser(decoder.getIdentity())) {
			throwAuthorizationException(decoder.getIdentity());
		}
	}
	
	/**
	 * With no limit given, the range defaults to `{0, 100}`; otherwise both values come from the
	 * shared parser.
	 */
	private long[] getLimitFilter(String limitFilter) throws FMEServerException{
		if (limitFilterNotExist(limitFilter)) {
			return new long[] {0L, 100L};
		} 
		return parseLimitFilterParams(limitFilter);
	}
	
	// validate if the user has permissions on the repository of the workspace
	private void ensureRepositoryRunPermissions(IFMETask task, FMEServerMessageDecoder decoder) throws FMEServerAuthorizationException, FMEServerMessageDecoderException, FMEServerException {
		IFMETaskConfig taskConfig = task.getTaskConfig();
		
		if (taskConfig instanceof IFMETransformationTaskConfig) {
			IFMETransformationRequest request = ((IFMETransformationTaskConfig) taskConfig).getTransformationRequest();
			String path = request.getWorkspacePath();
			String repository = getRepositoryFromPath(path);		
			
			IFMEIdentity identity = decoder.getIdentity();
			// Ensure user is permitted to execute on the repository level
			if(!authorizationProvider_.isInternalSuperUser(identity) && !authorizationProvider_.isResourcePermitted(identity.getUserName(), "REPOSITORY_EXECUTE", "Repositories", repository)) {
				throw new FMEServerAuthorizationException(msgLogger_.getMessageResourceString(406442, new Object[] {repository}));
			}
		}		
	}
	
	private String getRepositoryFromPath(String workspacePath) {
		// The repository is taken as the element at index 0 of the parsed workspace path.
		PathObj path = PathObj.of(workspacePath);
		return path.at(0).toString();
	}
	
	/**
	 * A no-argument, no-result action that may throw `FMEServerException`.
	 */
	public interface SchedulerAction {
		abstract void execute() throws FMEServerException;
	}
}
