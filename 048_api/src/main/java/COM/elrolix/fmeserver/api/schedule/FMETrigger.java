package COM.elrolix.fmeserver.api.schedule;

import COM.elrolix.fmeserver.api.IFMEServerMessageConstants;
import COM.elrolix.utility.SafeDateTimeFormatter;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.dom4j.Node;

/**
 * Base trigger holding the start and end time
 *
 */
public class FMETrigger implements IFMETrigger, IFMEServerMessageConstants{
	private Date startTime_;
	private Date endTime_;

	/**
	 *   Constructor
	 * @param startTime the start time for this trigger
	 * @param endTime	the end time for this trigger
	 */
	protected FMETrigger(Date startTime, Date endTime)
	{
		// Either time may be null, meaning that bound is not set.
		startTime_ = startTime;
		endTime_ = endTime;
	}
	
	/**
	 * Constructor, used internally.
	 * @param node the Trigger node
	 */
	protected FMETrigger(Node node){
		startTime_ = toDate(node.valueOf("@starttime"));
		endTime_ = toDate(node.valueOf("@endtime"));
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
