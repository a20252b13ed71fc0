/*
 * Dispatches schedule requests from clients to a schedule manager and a running scheduler. init
 * must run first, since it builds both objects and starts the scheduler. executeRequest then
 * switches on the request type. For each type it declares the parameters it expects, decodes them
 * and, for most types, sets a security parameter and asks the authorization provider before
 * touching any task. The result is encoded into the reply string. Adding, updating and removing a
 * task hand the manager a SchedulerAction that applies the same change to the in-memory scheduler,
 * so the stored and the live schedules are changed together.
 */
package COM.elrolix.fmeserver.schedule;

import COM.elrolix.fmeserver.FMEServerClientRequest;
import COM.elrolix.fmeserver.FMEServerMessageDecoder;
import COM.elrolix.fmeserver.FMEServerMessageDecoderException;
import COM.elrolix.fmeserver.FMEServerMessageEncoder;
import COM.elrolix.fmeserver.FMEServerMessageEncoderException;
import COM.elrolix.fmeserver.FMEServerRequestsDispatcherBase;
import COM.elrolix.fmeserver.ParamType;
import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.IFMEIdentity;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.schedule.FMETask;
import COM.elrolix.fmeserver.api.schedule.IFMETask;
import COM.elrolix.fmeserver.database.FMEServerDBConnectionPool;
import COM.elrolix.fmeserver.messages.IFMEServerInternalConstants;
import COM.elrolix.fmeserver.security.FMEServerAuthorizationException;
import COM.elrolix.fmeserver.security.IFMEAuthorizationProvider;
import COM.elrolix.fmeserver.security.IFMEInternalSecurityConstants;
import COM.elrolix.fmeserver.security.IFMESecurityConstants;
import COM.elrolix.utility.IUtilityConstants;
import COM.elrolix.utility.MessageLogger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class FMESchedulerRequestsDispatcher extends FMEServerRequestsDispatcherBase implements IFMEServerMessageConstants, IUtilityConstants, IFMEServerInternalConstants, IFMEInternalSecurityConstants, IFMESecurityConstants
{
	/**
	 * Stays null until init runs, as do the manager and scheduler below.
	 */
	private MessageLogger msgLogger_ = null;
	private IScheduleManager scheduleManager_ = null;
	private FMEScheduler scheduler_ = null;
	private final IFMEAuthorizationProvider authorizationProvider_;
	private final IFMEResourceBundle resBundle_;

	public FMESchedulerRequestsDispatcher(IFMEAuthorizationProvider authorizationProvider, IFMEResourceBundle resourceBundle) {
		super(resourceBundle);
		authorizationProvider_ = authorizationProvider;
		resBundle_ = resourceBundle;
	}

	/**
	 * Builds the manager first, because the scheduler is constructed from it. Returns false, with
	 * no exception, if the scheduler rejects its configuration or an FMEServerException is thrown
	 * while building either object.
	 */
	public boolean init(FMEServerDBConnectionPool db, Properties configProperties, MessageLogger msgLogger)
	{
		msgLogger_ = msgLogger;
		try
		{
			scheduleManager_ = new ScheduleManager(db, msgLogger_, resBundle_, authorizationProvider_);
			scheduler_ = new FMEScheduler(scheduleManager_);
			if (!scheduler_.init(configProperties, msgLogger_, db.getDbParams()))
			{
				return false;
			}
			// Reached only after the scheduler's own init has succeeded.
			scheduler_.start();
		}
		catch (FMEServerException e)
		{
			return false;
		}
		return true;
	}

	public void shutdown()
	{
		// Requires a prior call to init, because scheduler_ is null until then.
		scheduler_.shutdown();
	}

	/**
	 * Each case follows the same order. setParam declares a parameter before it is read.
	 * setSecurityParam names the protected resource before isPermitted checks the request
	 * credential. An unrecognised request type ends in an FMEServerException carrying a
	 * resource-bundle message.
	 */
	public String executeRequest(FMEServerClientRequest clientRequest) throws FMEServerException, FMEServerMessageDecoderException, FMEServerMessageEncoderException, FMEServerAuthorizationException
	{
    FMEServerMessageDecoder decoder = new FMEServerMessageDecoder(clientRequest);
		FMEServerMessageEncoder encoder = new FMEServerMessageEncoder(clientRequest);

		switch (clientRequest.getRequestType()) {

		case "SCHEDULE_GET_TASK_CATEGORIES":
			decoder.setParam("taskCategoryLimit", ParamType.STRING);
			String userName = decoder.getIdentity().getID();
			final String limitFilter = decoder.getString("taskCategoryLimit");
			// With no limit, the list starts at offset 0 and the user's category count is passed
			// as the second bound, so every category is covered.
			if (limitFilterNotExist(limitFilter))
			{ //Limit filter not added.
				return encoder.encodeStringList(scheduleManager_.getTaskCategories(decoder.getIdentity(), 0, scheduleManager_.getNumTaskCategories(userName)));
			}
			// The two parsed values become the second and third arguments, in place of 0 and the
			// total count.
			final long[] limitFilterParams = parseLimitFilterParams(limitFilter);
			return encoder.encodeStringList(scheduleManager_.getTaskCategories(decoder.getIdentity(), limitFilterParams[0], limitFilterParams[1]));

		case "SCHEDULE_GET_NUM_TASK_CATEGORIES":
			return encoder.encodeLong(scheduleManager_.getNumTaskCategories(decoder.getIdentity().getID()));

		case "SCHEDULE_GET_TASK":
			decoder.setParam("taskcategory", ParamType.STRING);
			decoder.setParam("taskname", ParamType.STRING);
			String category = decoder.getString("taskcategory");
			String name = decoder.getString("taskname");
			// The permission is checked against this one schedule, identified by the ID built from
			// its category and name, before the task is read.
			decoder.setSecurityParam("schedule", FMEScheduleUtils.getNameID(category, name));
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			return encoder.encode(scheduleManager_.getTask(decoder.getIdentity(), category, name));

		case "SCHEDULE_REMOVE_TASK":
			decoder.setParam("taskcategory", ParamType.STRING);
			decoder.setParam("taskname", ParamType.STRING);
			category = decoder.getString("taskcategory");
			name = decoder.getString("taskname");
			// The check comes before removal, so a refused caller leaves the stored task and the
			// live schedule untouched.
			decoder.setSecurityParam("schedule", FMEScheduleUtils.getNameID(category, name));
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			return encoder.encodeBoolean(removeTask(category, name));

		case "SCHEDULE_TASK":
			decoder.setParam("taskObject", ParamType.IFMETASK);
			IFMETask task = (IFMETask) decoder.getParam("taskObject");
			// A new task is checked against the whole "Schedules" category, since no per-schedule
			// ID applies to a task being created.
			decoder.setSecurityParam("category", "Schedules");
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			// The owner is computed from the caller and the owner the task claims. That owner's
			// roles are then looked up and stamped on the task before it is stored.
			String owner = computeOwner(authorizationProvider_, decoder.getIdentity(), task.getOwner());
			List<String> roles = scheduleManager_.getRoles(owner);
			setTaskSecurity(task, owner, roles);
			return encoder.encodeString(addTask(task, owner));

		case "SCHEDULE_UPDATE_TASK":
			decoder.setParam("taskObject", ParamType.IFMETASK);
			task = (IFMETask) decoder.getParam("taskObject");
			// Category and name come from the submitted task itself, so they decide which schedule
			// the permission check covers.
			category = task.getTaskConfig().getCategory();
			name = task.getTaskConfig().getName();
			decoder.setSecurityParam("schedule", FMEScheduleUtils.getNameID(category, name));
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			// Unlike creation, an update stamps the caller's own ID and roles on the task,
			// whatever owner the task names.
			setTaskSecurity(task, decoder.getRequestCredential().getIdentity());
			return encoder.encodeString(updateTask(task));

		case "SCHEDULE_TASK_EXISTS":
			decoder.setParam("taskcategory", ParamType.STRING);
			decoder.setParam("taskname", ParamType.STRING);
			category = decoder.getString("taskcategory");
			name = decoder.getString("taskname");
			decoder.setSecurityParam("schedule", FMEScheduleUtils.getNameID(category, name));
			// A caller who is not permitted gets false instead of an exception, the same reply as
			// for a task that does not exist.
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				return encoder.encodeBoolean(false);
			}
			return encoder.encodeBoolean(scheduleManager_.taskExists(category, name));

		case "SCHEDULE_GET_TASKS":
			decoder.setParam("taskLimit", ParamType.STRING);
			decoder.setParam("scheduleExcludeRequest", ParamType.BOOLEAN);
			decoder.setParam("scheduleSort", ParamType.STRING);
			decoder.setParam("scheduleFilter", ParamType.STRINGMAP);
			userName = decoder.getIdentity().getID();
			final String limit = decoder.getString("taskLimit");

			// A missing exclude flag defaults to false, and the sort order may be null.
			final boolean optional_schedules_exclude_request = decoder.getBooleanOptional("scheduleExcludeRequest", false);
			final String optional_order = decoder.getStringNullable("scheduleSort");
			final Map<String, String> scheduleFilter = (Map<String, String>) decoder.getParam("scheduleFilter");
			// The filter is checked before any query runs, so a filter on another user's schedules
			// is refused early.
			checkScheduleFilteringAuthorization(scheduleFilter, decoder);
			if (limitFilterNotExist(limit))
			{ //Limit filter not added.
				return encoder.encode(scheduleManager_.getTasks(scheduleFilter, optional_order, decoder.getIdentity(), 0,
						scheduleManager_.getNumTasks(scheduleFilter, userName), optional_schedules_exclude_request));
			}
			final long[] params = parseLimitFilterParams(limit);
			return encoder.encode(scheduleManager_.getTasks(scheduleFilter, optional_order, decoder.getIdentity(), params[0], params[1], optional_schedules_exclude_request));

		case "SCHEDULE_GET_NUMTASKS":
			decoder.setParam("scheduleFilter", ParamType.STRINGMAP);
			Map<String, String> scheduleFilter2 = (Map<String, String>) decoder.getParam("scheduleFilter");
			checkScheduleFilteringAuthorization(scheduleFilter2, decoder);
			return encoder.encodeLong(scheduleManager_.getNumTasks(scheduleFilter2, decoder.getIdentity().getID()));

		case "SCHEDULE_GET_TASKS_BYOWNER":
			decoder.setParam("username", ParamType.STRING);
			decoder.setParam("scheduleExcludeRequest", ParamType.BOOLEAN);
			decoder.setParam("taskLimit", ParamType.STRING);
			// The username is optional. userAuthorizationCheck returns the name whose schedules
			// are then counted or listed.
			final String schedOwner = userAuthorizationCheck(authorizationProvider_, decoder.getStringNullable("username"), decoder.getIdentity());
			final String limit2 = decoder.getString("taskLimit");

			final boolean optional_schedules_exclude_request2 = decoder.getBooleanOptional("scheduleExcludeRequest", false);
  
			if (limitFilterNotExist(limit2))
			{ // Limit filter not added.
				// As with categories, having no limit means offset 0 and the owner's full task
				// count.
				return encoder.encode(scheduleManager_.getTasksByOwner(decoder.getIdentity(), schedOwner, 0, scheduleManager_.getNumTasksByOwner(schedOwner), optional_schedules_exclude_request2));
			}
			final long[] params2 = parseLimitFilterParams(limit2);
			return encoder.encode(scheduleManager_.getTasksByOwner(decoder.getIdentity(), schedOwner, params2[0], params2[1], optional_schedules_exclude_request2));

		case "SCHEDULE_GET_NUMTASKS_BYOWNER":
			decoder.setParam("username", ParamType.STRING);
			final String schedOwner2 = userAuthorizationCheck(authorizationProvider_, decoder.getStringNullable("username"), decoder.getIdentity());
			return encoder.encodeLong(scheduleManager_.getNumTasksByOwner(schedOwner2));

		case "SCHEDULE_TRIGGER_SCHEDULE":
			decoder.setParam("taskcategory", ParamType.STRING);
			decoder.setParam("taskname", ParamType.STRING);
			category = decoder.getString("taskcategory");
			name = decoder.getString("taskname");
			decoder.setSecurityParam("schedule", FMEScheduleUtils.getNameID(category, name));
			if (!authorizationProvider_.isPermitted(decoder.getRequestCredential())) {
				throwAuthorizationException(decoder.getRequestCredential());
			}
			// The task is loaded through the manager with the caller's identity and then passed to
			// the scheduler to fire. The reply itself carries no value.
			triggerSchedule(decoder.getIdentity(), category, name);
			return encoder.encodeVoid();
		default:
			throw new FMEServerException(resBundle_.getMessage(406402, new Object[] {}));
		}
	}

	/**
	 * A null identity leaves the task unchanged. A null ID becomes an empty user name, while the
	 * identity's roles are still applied.
	 */
	private void setTaskSecurity(final IFMETask task, final IFMEIdentity identity) {
		if (identity != null) {
			String userName = "";
			if (identity.getID() != null) {
				userName = identity.getID();
			}
			setTaskSecurity(task, userName, identity.getRoles());
		}
	}

	private void setTaskSecurity(IFMETask task, String owner, List<String> roles) {
		// The task must be an FMETask, or the cast fails. A null task is skipped.
		FMETask baseTask = (FMETask) task;
		if (baseTask != null) {
			baseTask.setUserName(owner);
			// Roles are joined with single spaces, so the list ["admin", "fmeuser"] is stored as
			// "admin fmeuser".
			baseTask.setUserRoles(StringUtils.join(roles, " "));
		}
	}

	private boolean removeTask(final String category, final String name) throws FMEServerException
	{
		// The lambda takes the task out of the live scheduler, and the manager decides when to run
		// it as part of removal.
		return scheduleManager_.removeTask(category, name, () -> {
			scheduler_.removeTask(category, name);
		});
	}
	
	private String updateTask(final IFMETask task) throws FMEServerException
	{
		// Reschedules the changed task in the live scheduler through the action given to the
		// manager, and returns the manager's result.
		return scheduleManager_.updateTask(task, () -> {
			scheduler_.scheduleTask(task);
		});
	}

	private String addTask(final IFMETask task, String owner) throws FMEServerException
	{
		// The same scheduleTask action used for updates is given to the manager when a new task is
		// added, and the manager's string result becomes the reply.
		return scheduleManager_.addTask(task, owner, () -> {
			scheduler_.scheduleTask(task);
		}); 
	}

	private void triggerSchedule(final IFMEIdentity identity, final String category, final String name) throws FMEServerException
	{
		// Loading through the manager applies its identity-based lookup before the scheduler
		// receives the task.
		IFMETask task = scheduleManager_.getTask(identity, category, name);
		scheduler_.triggerSchedule(task);
	}

	private void checkScheduleFilteringAuthorization(final Map<String, String> scheduleFilter, final FMEServerMessageDecoder decoder) throws FMEServerAuthorizationException, FMEServerMessageDecoderException {
		// Only the SCHEDULE_OWNER key triggers a check, and any other filter keys are passed
		// through unchecked.
		if (scheduleFilter.containsKey("SCHEDULE_OWNER"))
		{ // Viewing a particular user's schedules
			userAuthorizationCheck(authorizationProvider_,
					scheduleFilter.get("SCHEDULE_OWNER"), decoder.getIdentity());
		}
	}

	/**
	 * This is the callback type taken by the manager's add, update and remove methods. The lambdas
	 * in this class implement it, and any FMEServerException they throw can propagate from
	 * execute.
	 */
	public interface SchedulerAction
	{
		void execute() throws FMEServerException;
	}
}
