package COM.elrolix.fmeserver.api.automation;

import COM.elrolix.fmeserver.api.IEncodable;

import java.util.List;

/**
 * A page of automation log entries, with the number of entries that match in all.
 */
public interface IFMEAutomationLog extends IEncodable {
    public List<IFMEAutomationLogEntry> getEntries();
    public long getTotalCount();
}
