/*
 * Builds schedule triggers, task configs and tasks locally, and runs schedule queries and changes
 * on the server through one shared channel. Each server call creates a named request message,
 * appends its fields, sends it with genericRequest and reads the typed result from the reply.
 * Objects from the create methods reach the server only when passed to scheduleTask or updateTask.
 * Those calls also append the caller's credentials taken from the connection info. The list
 * queries check the TASK_LIMIT directive before anything is sent.
 */
package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.FMEServerException;
import COM.elrolix.fmeserver.api.FMEServerResourceHelper;
import COM.elrolix.fmeserver.api.IFMEServerChannel;
import COM.elrolix.fmeserver.api.IFMEServerConnectionInfo;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.fmeserver.api.IFMEServerRequestMessage;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class FMEScheduleManager implements IFMEScheduleManager, IFMEServerMessageConstants
{
	private IFMEServerChannel 				channel_			= null;
	/**
	 * Used only to build the message text of the exceptions thrown for bad directives.
	 */
	private	FMEServerResourceHelper			resourceHelper_		= null;
	/**
	 * Read on every scheduleTask and updateTask call to pick token or user ID and password
	 * credentials.
	 */
	private IFMEServerConnectionInfo		connectionInfo_  	= null;
	private Map<String, String>				directives_			= null;
	
	/**
	 * This constructor is for internal use only.
	 * @param channelHelper A channel between client and server.
	 * @throws FMEServerException  Declared for callers; not thrown by this constructor.
	 */
	public FMEScheduleManager(FMEServerResourceHelper resourceHelper, IFMEServerChannel channelHelper, 
			IFMEServerConnectionInfo connectionInfo, Map<String, String> directives) throws FMEServerException
	{
		resourceHelper_ = resourceHelper;
		channel_ = channelHelper;
		connectionInfo_ = connectionInfo;
		directives_ = directives;
	}
	
	@Override
	public IFMECronTrigger createCronTrigger(Date startTime, Date endTime, String cronExpression)
	{
		return new FMECronTrigger(startTime, endTime, cronExpression);
	}
	
	@Override
	public IFMEDateIntervalTrigger createDateIntervalTrigger(Date startTime, Date endTime, IFMEDateIntervalTrigger.IntervalUnit intervalUnit, int repeatInterval)
	{
		return new FMEDateIntervalTrigger(startTime, endTime, intervalUnit, repeatInterval);
	}
	
	@Override
	public IFMEDateIntervalTrigger createDateIntervalTrigger(Date startTime)
	{
		// Start and end are the same instant and the repeat interval is 0, so the trigger covers a
		// single point in time; the four-argument constructor still gives it the interval
		// recurrence type.
		return new FMEDateIntervalTrigger(startTime, startTime, IFMEDateIntervalTrigger.IntervalUnit.SECOND,  0);
	}
	
	@Override
	public IFMETransformationTaskConfig createTransformationTaskConfig(String category, String name, String description, IFMETransformationRequest transformationRequest)
	{
		return new FMETransformationTaskConfig(category, name, description, transformationRequest);
	}
	
	@Override
	public IFMETask getTask(String category, String name) throws FMEServerException
	{
		// The category and name pair identifies the task on the server; the same two fields are
		// sent by removeTask and taskExists.
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("SCHEDULE_GET_TASK");
		requestMsg.appendString("taskcategory", category);
		requestMsg.appendString("taskname", name);
		
		return channel_.genericRequest(requestMsg).getScheduleTask();
	}

	@Override
	public boolean removeTask(String category, String name) throws FMEServerException
	{
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("SCHEDULE_REMOVE_TASK");
		requestMsg.appendString("taskcategory", category);
		requestMsg.appendString("taskname", name);
		return channel_.genericRequest(requestMsg).getBoolean();
	}
	/**
	 *  Used internally to append different credentials to the request
	 * @param requestMsg the request message
	 * @throws FMEServerException  Thrown when an error has occurred on the server.  This does not include transport errors.
	 */
	private void appendClientCredentials(IFMEServerRequestMessage requestMsg) throws FMEServerException
	{
		// A token login sends the token and a client address; any other credential type sends the
		// user ID and password instead.
		if(connectionInfo_.getCredentialType() == IFMEServerConnectionInfo.CredentialType.TOKEN)
		{
			requestMsg.appendString("userToken", connectionInfo_.getToken());
			// Stays empty when the connection has no directives or no CLIENT_ADDRESS entry, so the
			// clientAddress field is always sent with a token.
			String clientAddress = "";
			if(connectionInfo_.getDirectives() != null)
			{
				String clientAddressDirectiveValue = (String) connectionInfo_.getDirectives().get("CLIENT_ADDRESS");
				if(clientAddressDirectiveValue != null)
				{
					clientAddress = clientAddressDirectiveValue;
				}
			}
			requestMsg.appendString("clientAddress", clientAddress);
		}
		else
		{
			requestMsg.appendString("userID", connectionInfo_.getUserID());
			requestMsg.appendString("userPassword", connectionInfo_.getPassword());
		}
	}
	
	@Override
	public void scheduleTask(IFMETaskConfig taskConfig, IFMETrigger trigger) throws FMEServerException
	{
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("SCHEDULE_TASK");
		// Owner is left null and the task is enabled; use createTask and the one-argument
		// scheduleTask to schedule a disabled task.
		IFMETask task = new FMETask(taskConfig, trigger, true);
		requestMsg.append("taskObject", task);
		// Credentials go in after the task object, in the same message.
		appendClientCredentials(requestMsg);
		// The reply is not read; a server-side failure reaches the caller only as an
		// FMEServerException.
		channel_.genericRequest(requestMsg);
	}

	@Override
	public boolean taskExists(String category, String name) throws FMEServerException
	{
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("SCHEDULE_TASK_EXISTS");
		requestMsg.appendString("taskcategory", category);
		requestMsg.appendString("taskname", name);
		return channel_.genericRequest(requestMsg).getBoolean();
	}
	/**
	 *{@inheritDoc}  
	 * <p> The <code>TASK_LIMIT</code> directive is supported. A non-null map without it causes an exception.
	 */
	@Override
	public List<IFMETask> getTasks(Map<String, String> directives) throws FMEServerException 
	{
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("SCHEDULE_GET_TASKS");
		// A null map sends an empty taskLimit. A map holding TASK_LIMIT sends its value, e.g.
		// {"TASK_LIMIT":"50"} sends "50". A map with no such key, or with the key mapped to null,
		// throws before any request is sent.
		if(directives == null)
		{
			requestMsg.appendString("taskLimit", "");
		}
		else if(directives.containsKey("TASK_LIMIT")){
			// containsKey is true even when the key is mapped to null, so the value is checked
			// again here.
			String directiveValue = (String) directives.get("TASK_LIMIT");if(directiveValue == null)
			{
				throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives",directives}));
			}
			else
			{
				requestMsg.appendString("taskLimit", directiveValue);
			}
		}
		else
		{
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives",directives}));
		}
		
		return channel_.genericRequest(requestMsg).getScheduleTasks();
	}
	/**
	 *{@inheritDoc}  
	 * <p> The directives parameter is currently not used.
	 */
	@Override
	public long getNumTasks(Map<String, String> directives) throws FMEServerException
	{
		// No fields are appended, so the count covers all tasks that the server returns a count
		// for.
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("SCHEDULE_GET_NUMTASKS");
		return channel_.genericRequest(requestMsg).getNumber();
	}
	/**
	 *{@inheritDoc}
	 * <p> The directives parameter is currently not used.
	 */
	@Override	
	public IFMETask createTask(IFMETaskConfig taskConfig,
			IFMETrigger trigger, boolean isEnabled,
			Map<String, String> directives)
	{
		// Builds the task locally with a null owner; nothing is sent until the task is passed to
		// scheduleTask or updateTask.
		return new FMETask(taskConfig, trigger, isEnabled);
	}
	/**
	 *{@inheritDoc}
	 */
	@Override
	public void scheduleTask(IFMETask task) throws FMEServerException
	{
		// Same message as the two-argument form, but the caller's own enabled flag, owner and
		// shareable values travel with the task.
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("SCHEDULE_TASK");
		requestMsg.append("taskObject", task);
		appendClientCredentials(requestMsg);
		channel_.genericRequest(requestMsg);
	}
	/**
	 *{@inheritDoc}
 	 */
	@Override
	public void updateTask(IFMETask task) throws FMEServerException
	{
		// The task object carries its own category and name, which are its key on the server.
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("SCHEDULE_UPDATE_TASK");
		requestMsg.append("taskObject", task);
		appendClientCredentials(requestMsg);
		channel_.genericRequest(requestMsg);
	}
	/**
	 *{@inheritDoc}  
	 * <p> The <code>TASK_LIMIT</code> directive is supported. A non-null map without it causes an exception.
	 */
	@Override
	public List<IFMETask> getTasks(String userName, Map<String, String> directives) throws FMEServerException 
	{
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("SCHEDULE_GET_TASKS_BYUSER");
		// The user name is appended before taskLimit, so a directives error still comes after it,
		// but nothing has been sent by then.
		appendUserName(requestMsg, userName);
		if(directives == null)
		{
			requestMsg.appendString("taskLimit", "");
		}
		else if(directives.containsKey("TASK_LIMIT")){
			String directiveValue = (String) directives.get("TASK_LIMIT");
			if(directiveValue == null)
			{
				throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives",directives}));
			}
			else
			{
				requestMsg.appendString("taskLimit", directiveValue);
			}
		}
		else
		{
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives",directives}));
		}
		return channel_.genericRequest(requestMsg).getScheduleTasks();
	}
	/**
	 *{@inheritDoc}  
	 * <p> The directives parameter is currently not used.
	 */
	@Override
	public long getNumTasks(String userName, Map<String, String> directives) throws FMEServerException 
	{
		// Only the optional username field is sent; the directives are ignored.
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("SCHEDULE_GET_NUMTASKS_BYUSER");
		appendUserName(requestMsg, userName);
		return channel_.genericRequest(requestMsg).getNumber();
	}
	/**
	 *{@inheritDoc}  
	 * <p> The <code>TASK_LIMIT</code> directive is supported. A non-null map without it causes an exception.
	 */
	@Override
	public List<IFMETask> getTasksOwned(String userName, Map<String, String> directives) throws FMEServerException
	{
		// Same directive rules as getTasks, but the request selects tasks by owner instead of by
		// user.
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("SCHEDULE_GET_TASKS_BYOWNER");
		appendUserName(requestMsg, userName);
		if(directives == null)
		{
			requestMsg.appendString("taskLimit", "");
		}
		else if(directives.containsKey("TASK_LIMIT")){
			String directiveValue = (String) directives.get("TASK_LIMIT");
			if(directiveValue == null)
			{
				throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives",directives}));
			}
			else
			{
				requestMsg.appendString("taskLimit", directiveValue);
			}
		}
		else
		{
			throw new FMEServerException(resourceHelper_.getMessageResourceString("QSInvalidParameter", new Object[]{"directives",directives}));
		}
		return channel_.genericRequest(requestMsg).getScheduleTasks();
	}
	/**
	 *{@inheritDoc}  
	 * <p> The directives parameter is currently not used.
	 */
	@Override
	public long getNumTasksOwned(String userName, Map<String, String> directives) throws FMEServerException
	{
		IFMEServerRequestMessage requestMsg = channel_.createRequestMessage("SCHEDULE_GET_NUMTASKS_BYOWNER");
		appendUserName(requestMsg, userName);
		return channel_.genericRequest(requestMsg).getNumber();
	}
	/**
	 * Appends the user name to the request when one is given.
	 */
	private void appendUserName(IFMEServerRequestMessage request, String userName)
	{
		// A null user name leaves the username field out of the request entirely; the server then
		// decides which tasks to return.
		if(userName != null)
		{
			request.appendString("username", userName);
		}
	}	
}
