package COM.elrolix.fmeserver.api.activeperiods;

import COM.elrolix.fmeserver.api.IEncodable;
import COM.elrolix.utility.ds.FormattedDate;

import java.util.Date;
import java.util.UUID;

import org.dom4j.Element;

/**
 * A period in which engine assignment rules apply: a date range, a daily time window and the
 * days of the week it recurs on (day codes separated by spaces, e.g. "MON WED FRI"). Encoded as
 * an ACTIVEPERIOD element.
 */
public class FMEActivePeriod implements IEncodable {
	private final UUID id_;
	private final String name_;
	private final String description_;
	private final Date startDate_;
	private final Date endDate_;
	private final Date startTime_;
	private final Date endTime_;
	private final String recurrence_;

	public FMEActivePeriod(UUID id, String name, String description, Date startDate, Date endDate, Date startTime,
			Date endTime, String recurrence) {
		id_ = id;
		name_ = name;
		description_ = description;
		startDate_ = startDate;
		endDate_ = endDate;
		startTime_ = startTime;
		endTime_ = endTime;
		recurrence_ = recurrence;
	}

	public UUID getId() {
		return id_;
	}

	public String getName() {
		return name_;
	}

	public String getDescription() {
		return description_;
	}

	public Date getStartDate() {
		return startDate_;
	}

	public Date getEndDate() {
		return endDate_;
	}

	public Date getStartTime() {
		return startTime_;
	}

	public Date getEndTime() {
		return endTime_;
	}

	public String getRecurrence() {
		return recurrence_;
	}

	@Override
	public void encodeTo(Element root) {
		Element elem = root.addElement("ACTIVEPERIOD");
		elem.addAttribute("id", id_.toString());
		elem.addAttribute("name", name_);
		elem.addAttribute("description", description_);
		elem.addAttribute("startdate", FormattedDate.formatDate(startDate_));
		elem.addAttribute("enddate", FormattedDate.formatDate(endDate_));
		elem.addAttribute("starttime", FormattedDate.formatDate(startTime_));
		elem.addAttribute("endtime", FormattedDate.formatDate(endTime_));
		elem.addAttribute("recurrence", recurrence_);
	}
}
