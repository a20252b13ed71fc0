/*
 * Holds a page of automation log entries together with a total count, and converts them to and
 * from XML. encodeTo writes an AUTOMATION_LOG element with totalCount and one ENTRY per entry,
 * with line, time and severity as attributes and the message as text. decodeFrom reads the same
 * shape back, so the two methods must change together.
 */
package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.FMEServerUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.dom4j.Element;

public class FMEAutomationLog implements IFMEAutomationLog {
	private final List<IFMEAutomationLogEntry> entries_;
	private long totalCount_;

	public FMEAutomationLog(List<IFMEAutomationLogEntry> entries, long totalCount) {
		// The list is stored as passed and is not copied. getEntries returns a read-only view, but
		// changes made through the caller's reference still show in it.
		entries_ = entries;
		totalCount_ = totalCount;
	}

	@Override
	public List<IFMEAutomationLogEntry> getEntries() {
		return Collections.unmodifiableList(entries_);
	}

	@Override
	public long getTotalCount() {
		return totalCount_;
	}

	@Override
	public void encodeTo(Element root) {
		Element node = root.addElement("AUTOMATION_LOG");
		node.addAttribute("totalCount", Long.toString(totalCount_));
		for (IFMEAutomationLogEntry entry : entries_) {
			Element element = node.addElement("ENTRY");
			element.addAttribute("line", Long.toString(entry.getLineNumber()));
			element.addAttribute("time", FMEServerUtils.formatDate(entry.getTime()));
			element.addAttribute("severity", entry.getSeverity().toString());
			element.setText(entry.getMessage());
		}
	}

	public static IFMEAutomationLog decodeFrom(Element root) {
		Element node = root.element("AUTOMATION_LOG");

		// Throws NumberFormatException if totalCount is missing or not a number. Severity.valueOf
		// needs the exact constant name, so decoding reverses encodeTo only while
		// Severity.toString returns that name.
		long totalCount = Long.parseLong(node.attributeValue("totalCount"));
		List<IFMEAutomationLogEntry> entries = node.elements("ENTRY").stream().map(
			element -> new FMEAutomationLogEntry(Long.valueOf(element.attributeValue("line")),
				FMEServerUtils.parseDateValue(element.attributeValue("time")),
				IFMEAutomationLogEntry.Severity.valueOf(element.attributeValue("severity")),
				element.getText())).collect(Collectors.toList());

		return new FMEAutomationLog(entries, totalCount);
	}

}
