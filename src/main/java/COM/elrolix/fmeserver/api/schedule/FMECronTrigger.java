package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.FMEServerUtils;
import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.Date;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Defines the parameters for a cron trigger
 *
 */
public class FMECronTrigger extends FMETrigger implements IFMECronTrigger, IFMEServerMessageConstants
{
	String cronExpression_;
	
	/**
	 * Constructor
	 * @param cronExpression the cron expression to construct this trigger with
	 */
	public FMECronTrigger(String cronExpression)
	{
		// A trigger built this way has no start or end bound, and both times serialize as empty
		// strings.
		this(null, null, cronExpression);
	}
	
	/**
	 * Constructor
	 * @param startTime start time of task after which the task will run
	 * @param endTime	end time of task after which the task will be terminated
	 * @param cronExpression	cron expression to be used to run the task
	 */
	public FMECronTrigger(Date startTime, Date endTime, String cronExpression)
	{
		this(startTime, endTime, cronExpression, FMETriggerRecurrenceType.cron);
	}

	/**
	 * @param type cron or basicCron
	 */
	public FMECronTrigger(Date startTime, Date endTime, String cronExpression, FMETriggerRecurrenceType type)
	{
		super(startTime, endTime, type);
		cronExpression_ = cronExpression;
	}
	
	/**
	 *  Constructor, internal use only
	 * @param node of the trigger xml element
	 */
	public FMECronTrigger(Node node)
	{
		super(node, FMETriggerRecurrenceType.cron);
		// A missing attribute yields an empty string here, not null.
		cronExpression_ = node.valueOf("@cronexpression");
	}
	
	@Override
	public String getCronExpression()
	{
		return FMEServerUtils.prettyUpString(cronExpression_);
	}
	
	/**
	 * Writes the CRONTRIGGER element used by FMETask. A null start or end time becomes an empty
	 * attribute, which FMETrigger.toDate reads back as null.
	 */
	static Element addElement(IFMECronTrigger cronTrigger, Element root)
	{
		Element elem = root.addElement("CRONTRIGGER");
		
		elem.addAttribute("starttime", fromDate(cronTrigger.getStartTime()));
		elem.addAttribute("endtime", fromDate(cronTrigger.getEndTime()));
		// The expression goes through prettyUpString via the getter, not as the raw field.
		elem.addAttribute("cronexpression", cronTrigger.getCronExpression());
		elem.addAttribute("type", cronTrigger.getType().toString());
		
		return elem;
	}

	@Override
	public void encodeTo(Element root)
	{
		addElement(this, root);
	}
	/**
	 * construct the cron trigger from the node passed in
	 * @param cronTriggerNode node to read the cron trigger from
	 * @return cron trigger built from the node
	 */
	public static IFMECronTrigger getCronTriggerFromNode(Node cronTriggerNode)
	{
		FMECronTrigger cronTrigger = null;
		
		// Takes the parent element and returns null when it has no CRONTRIGGER child.
		Node node = cronTriggerNode.selectSingleNode("./CRONTRIGGER");  //$NON-NLS-1$
		if (node != null)
		{
			cronTrigger = new FMECronTrigger(node);
		}
		
		return cronTrigger;
	}
}
