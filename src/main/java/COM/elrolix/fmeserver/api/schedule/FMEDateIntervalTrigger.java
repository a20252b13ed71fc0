package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;

import java.util.Date;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Defines the parameters for a date interval trigger
 *
 */
public class FMEDateIntervalTrigger extends FMETrigger implements IFMEDateIntervalTrigger, IFMEServerMessageConstants
{
	IntervalUnit intervalUnit_;
	int repeatInterval_;
	
	/**
	 *   Constructor 
	 * @param intervalUnit the interval unit for this interval trigger
	 * @param repeatInterval the repeat interval for this interval trigger
	 */
	public FMEDateIntervalTrigger(IntervalUnit intervalUnit, int repeatInterval)
	{
		this(null, null, intervalUnit, repeatInterval);
	}
	
	/**
	 *  Constructor for the trigger
	 * @param startTime the starting time for this interval trigger
	 * @param endTime the end time for this interval trigger
	 * @param intervalUnit the interval unit for this interval trigger
	 * @param repeatInterval the repeat interval for this interval trigger
	 */
	public FMEDateIntervalTrigger(Date startTime, Date endTime, IntervalUnit intervalUnit, int repeatInterval){
		this(startTime, endTime, intervalUnit, repeatInterval, FMETriggerRecurrenceType.interval);
	}

	/**
	 * @param type interval, or none for a trigger that runs once
	 */
	public FMEDateIntervalTrigger(Date startTime, Date endTime, IntervalUnit intervalUnit, int repeatInterval,
			FMETriggerRecurrenceType type){
		super(startTime, endTime, type);
		intervalUnit_ = intervalUnit;
		repeatInterval_ = repeatInterval;
	}
	
	/**
	 *   Constructor (internal)
	 * @param node the node of the trigger xml element
	 */
	public FMEDateIntervalTrigger(Node node){
		super(node, FMETriggerRecurrenceType.interval);
		// The value must match an IntervalUnit constant name exactly, as written by toString in
		// addElement. If the attribute is missing or unknown, this throws instead of defaulting.
		intervalUnit_ = IntervalUnit.valueOf(node.valueOf("@intervalunit"));
		// A missing or non-numeric repeatinterval throws NumberFormatException, because
		// Integer.valueOf rejects an empty string.
		repeatInterval_ = Integer.valueOf(node.valueOf("@repeatinterval"));
	}

	@Override
	public IntervalUnit getIntervalUnit()
	{
		return intervalUnit_;
	}
	@Override
	public int getRepeatInterval()
	{
		return repeatInterval_;
	}
	
	static Element addElement(IFMEDateIntervalTrigger dateIntervalTrigger, Element root)
	{
		Element elem = root.addElement("DATEINTERVALTRIGGER");
		
		elem.addAttribute("starttime", fromDate(dateIntervalTrigger.getStartTime()));
		elem.addAttribute("endtime", fromDate(dateIntervalTrigger.getEndTime()));
		// Must stay the inverse of IntervalUnit.valueOf in the node constructor, or stored tasks
		// will not read back. A null unit fails here with a NullPointerException.
		elem.addAttribute("intervalunit", dateIntervalTrigger.getIntervalUnit().toString());
		elem.addAttribute("repeatinterval", String.valueOf(dateIntervalTrigger.getRepeatInterval()));
		elem.addAttribute("type", dateIntervalTrigger.getType().toString());
		
		return elem;
	}

	@Override
	public void encodeTo(Element root)
	{
		addElement(this, root);
	}
	/**
	 * get the Date interval trigger from the node passed in
	 * @param dateIntervalTriggerNode node in which we get the date interval trigger
	 * @return the date interval trigger build from the node
	 */
	public static IFMEDateIntervalTrigger getDateIntervalTriggerFromNode(Node dateIntervalTriggerNode)
	{
		FMEDateIntervalTrigger dateIntervalTrigger = null;
		
		// Takes the parent element and returns null when it has no DATEINTERVALTRIGGER child.
		Node node = dateIntervalTriggerNode.selectSingleNode("./DATEINTERVALTRIGGER");  //$NON-NLS-1$
		if (node != null)
		{
			dateIntervalTrigger = new FMEDateIntervalTrigger(node);
		}
		
		return dateIntervalTrigger;
	}

}
