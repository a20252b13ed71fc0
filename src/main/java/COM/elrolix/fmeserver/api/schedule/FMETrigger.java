package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.utility.SafeDateTimeFormatter;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Base trigger holding the start and end time
 *
 */
public abstract class FMETrigger implements IFMETrigger, IFMEServerMessageConstants{
	private Date startTime_;
	private Date endTime_;
	private FMETriggerRecurrenceType type_;

	/**
	 *   Constructor
	 * @param startTime the start time for this trigger
	 * @param endTime	the end time for this trigger
	 * @param type how the trigger recurs
	 */
	protected FMETrigger(Date startTime, Date endTime, FMETriggerRecurrenceType type)
	{
		type_ = type;
		// Either time may be null, meaning that bound is not set.
		startTime_ = startTime;
		endTime_ = endTime;
	}
	
	/**
	 * Constructor, used internally.
	 * @param node the Trigger node
	 * @param defaultType the recurrence type when the node has no type attribute
	 */
	protected FMETrigger(Node node, FMETriggerRecurrenceType defaultType){
		startTime_ = toDate(node.valueOf("@starttime"));
		endTime_ = toDate(node.valueOf("@endtime"));
		String type = node.valueOf("@type");
		type_ = type.isEmpty() ? defaultType : FMETriggerRecurrenceType.valueOf(type);
	}

	/**
	 * Reads the date interval or cron trigger that is a child of the task node, or null. A date
	 * interval trigger wins when both are present.
	 */
	public static IFMETrigger decodeFrom(Element taskNode)
	{
		IFMETrigger trigger = FMEDateIntervalTrigger.getDateIntervalTriggerFromNode(taskNode);
		return trigger != null ? trigger : FMECronTrigger.getCronTriggerFromNode(taskNode);
	}

	@Override
	public FMETriggerRecurrenceType getType()
	{
		return type_;
	}
	
	@Override
	public Date getEndTime()
	{
		return endTime_;
	}
	
	@Override
	public Date getStartTime()
	{
		return startTime_;
	}
	/**
	 * Converts a date string to a date object
	 * @param dateVal date string to be converted
	 * @return converted date object
	 */
	public static Date toDate(String dateVal)
	{
		// A null or empty string means no bound, matching fromDate, which writes null as "".
		if(dateVal == null || dateVal.equalsIgnoreCase(""))
			return null;
		// The pattern has no zone and no milliseconds, so it is read in the JVM default zone.
		// Sub-second precision is lost on a round trip, so 10:00:00.750 reads back as 10:00:00.
		Date safeDateVal = new SafeDateTimeFormatter("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH, TimeZone.getDefault()).getDate(dateVal);
		// An unparseable string becomes null, giving the same result as an empty one.
		if(safeDateVal == null){
			return null;
		}
		return new Date(safeDateVal.getTime());
	}
	
	/**
	 * converts a date object to a date string
	 * @param toFormat date to be converted
	 * @return converted date string
	 */
	public static String fromDate(Date toFormat){
		if(toFormat == null)
			return "";
		// Must use the same pattern and zone as toDate, or written times will not parse back to
		// the same instant.
		SafeDateTimeFormatter dateTimeFormatter = new SafeDateTimeFormatter("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH, TimeZone.getDefault());
		return dateTimeFormatter.getDateTime(toFormat);
	}
}
