package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Represents a scheduled task
 *
 */
public class FMETask implements IFMETask, IFMEServerMessageConstants{
	
	private IFMETaskConfig taskConfig_ = null;
	private IFMETrigger trigger_ = null;
	private boolean isEnabled_ = true; // by default, is enabled.
	
	private String userName_ = ""; 
	private String owner_ = "";
	private boolean isShareable_;
	private String userRoles_ = "";
	
	/**
	 * Creates a FMETask object
	 * 
	 * @param taskConfig The task configuration object
	 * @param trigger The associated trigger
	 * @param isEnabled The enabled flag for the task
	 */
	public FMETask(IFMETaskConfig taskConfig, IFMETrigger trigger, boolean isEnabled)
	{
		// Delegates with a null owner and shareable false. The user name stays the empty string
		// default.
		this(taskConfig, trigger, isEnabled, null);
	}
	
	/**
	 * Creates a FMETask object
	 * 
	 * @param taskConfig The task configuration object
	 * @param trigger The associated trigger
	 * @param isEnabled The enabled flag for the task
	 * @param owner The owner name for the task
	 */
	public FMETask(IFMETaskConfig taskConfig, IFMETrigger trigger, boolean isEnabled, String owner)
	{
		this(taskConfig, trigger, isEnabled, owner, false);
	}
				
	/**
	 *  Constructor
	 * @param taskConfig A task config object
	 * @param trigger A trigger object. (A cron trigger or a date interval trigger)
	 * @param isEnabled The new enabled state of the task
	 * @param owner the owner of the task
	 * @param isShareable is this task shareable or not
	 */
	public FMETask(IFMETaskConfig taskConfig, IFMETrigger trigger, boolean isEnabled, String owner, boolean isShareable)
	{
		taskConfig_ = taskConfig;
		trigger_ = trigger;
		isEnabled_ = isEnabled;
		owner_ = owner;
		isShareable_ = isShareable;
	}
	/**
	 *   Constructor (internal)
	 * @param node the node of the Task xml element
	 */
	public FMETask(Node node){
		// Boolean.valueOf is true only for "true" in any case, so a missing or empty attribute
		// makes the task disabled.
		isEnabled_ = Boolean.valueOf(node.valueOf("@is_enabled"));
		userName_ = node.valueOf("@username");  //$NON-NLS-1$
		owner_ = node.valueOf("@owner");
		isShareable_ = Boolean.valueOf(node.valueOf("@isshareable"));
		
		//  <TRANSFORMATIONTASKCONFIG>
		Node taskConfigNode = node.selectSingleNode("./TRANSFORMATIONTASKCONFIG");  //$NON-NLS-1$
		// Without a TRANSFORMATIONTASKCONFIG child, taskConfig_ stays null.
		if(taskConfigNode != null)
		{
			taskConfig_=new FMETransformationTaskConfig(taskConfigNode);
		}		
		
		// <DATEINTERVALTRIGGER>
		Node dateIntervalTriggerNode = node.selectSingleNode("./DATEINTERVALTRIGGER");  //$NON-NLS-1$
		// If both trigger elements are present, the date interval trigger wins. With neither,
		// trigger_ stays null and addElement writes no trigger.
		if(dateIntervalTriggerNode != null)
		{
			trigger_ = new FMEDateIntervalTrigger(dateIntervalTriggerNode);
		}	
		else
		{
			// <CRONTRIGGER>
			Node cronTriggerNode = node.selectSingleNode("./CRONTRIGGER");  //$NON-NLS-1$
			if(cronTriggerNode != null)
			{
				trigger_ = new FMECronTrigger(cronTriggerNode);
			}	
		}
	}
	
	@Override
	public IFMETaskConfig getTaskConfig()
	{
		return taskConfig_;
	}

	@Override
	public IFMETrigger getTrigger()
	{
		return trigger_;
	}
	
	@Override
	public boolean getIsEnabled()
	{
		return isEnabled_;
	}
	
	@Override
	public void setIsEnabled(boolean isEnabled)
	{
		isEnabled_ = isEnabled;
	}
	
	@Override
	public String getUserName()
	{
		return FMEServerUtils.prettyUpString(userName_);
	}

	@Override
	public String getOwner()
	{
		return FMEServerUtils.prettyUpString(owner_);
	}

	@Override
	public boolean isShareable()
	{
		return isShareable_;
	}
	
	public void setUserName(String userName)
	{
		userName_ = userName;
	}
	
	public String getUserRoles()
	{
		return userRoles_;
	}
	
	public void setUserRoles(String userRoles)
	{
		userRoles_ = userRoles;
	}
	
	public static ArrayList<IFMETask> getTasksFromNode(Node tasksNode){
		ArrayList<IFMETask> tasks = new ArrayList<IFMETask>();	
			
		// Only direct TASK children are read. An element with none gives an empty list, never
		// null.
		List<Node> nodes = tasksNode.selectNodes("./TASK");  //$NON-NLS-1$
		for (Node node: nodes){
			FMETask task = new FMETask(node);
			tasks.add(task);
		}
		return tasks;
	}
	
	public static IFMETask getTaskFromNode(Node taskNode)
	{
		FMETask task = null;
		
		Node node = taskNode.selectSingleNode("./TASK");  //$NON-NLS-1$
		if (node != null)
		{
			task = new FMETask(node);
		}
		
		return task;
	}
	
	static Element addElement(IFMETask task, Element root)
	{
		// userRoles is not written, so it does not survive a round trip through XML.
		Element elem = root.addElement("TASK");
		
		elem.addAttribute("is_enabled", String.valueOf(task.getIsEnabled()));
		elem.addAttribute("username", task.getUserName());
		elem.addAttribute("owner", task.getOwner());
		elem.addAttribute("isshareable", String.valueOf(task.isShareable()));
		
		// Task Configuration
		IFMETransformationTaskConfig fmeTransformationTaskConfig =
				(IFMETransformationTaskConfig) task.getTaskConfig();
		FMETransformationTaskConfig.addElement(fmeTransformationTaskConfig, elem);
		
		// Trigger(Date Interval or Cron Trigger)
		IFMETrigger fmeTrigger = task.getTrigger();
		// Any trigger that is neither of the two known kinds is silently left out of the XML.
		if (fmeTrigger instanceof IFMEDateIntervalTrigger)
		{
			FMEDateIntervalTrigger.addElement((IFMEDateIntervalTrigger)fmeTrigger, elem);
		}
		else if (fmeTrigger instanceof IFMECronTrigger)
		{
			FMECronTrigger.addElement((IFMECronTrigger)fmeTrigger, elem);
		}

		return elem;
	}

	@Override
	public void encodeTo(Element root) {
		addElement(this, root);
	}
}
