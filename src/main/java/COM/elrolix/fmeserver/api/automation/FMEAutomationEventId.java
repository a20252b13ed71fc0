/*
 * Holds one event's id and time and maps it to and from AUTOMATION_EVENT_ID XML elements, with
 * both values stored as attributes. encodeTo writes one element under the given root, and
 * decodeListFrom reads every such child of a root.
 */
package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.FMEServerUtils;

import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMEAutomationEventId implements IFMEAutomationEventId {
	private final Date time_;
	private final UUID eventId_;

	public FMEAutomationEventId(Date time, UUID eventId) {
		time_ = time;
		eventId_ = eventId;
	}

	@Override
	public Date getTime() {
		return time_;
	}

	@Override
	public UUID getEventId() {
		return eventId_;
	}

	@Override
	public void encodeTo(Element root) {
		Element node = root.addElement("AUTOMATION_EVENT_ID");
		node.addAttribute("id", eventId_.toString());
		node.addAttribute("time", FMEServerUtils.formatDate(time_));
	}

	public static List<IFMEAutomationEventId> decodeListFrom(Element root) {
		// A malformed id makes UUID.fromString throw IllegalArgumentException, and a missing one
		// makes it throw NullPointerException.
		return root.elements("AUTOMATION_EVENT_ID").stream()
			.map(e -> new FMEAutomationEventId(FMEServerUtils.parseDateValue(e.attributeValue("time")), UUID.fromString(e.attributeValue("id"))))
			.collect(Collectors.toList());
	}
}
