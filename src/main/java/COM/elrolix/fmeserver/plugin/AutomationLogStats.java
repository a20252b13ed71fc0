/*
 * Counts how many automation log entries have Warn severity and how many have Error severity, by
 * grouping the list once by severity and keeping both totals.
 */
package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogEntry.Severity;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class AutomationLogStats {
    long numWarnings;
    long numErrors;

    private AutomationLogStats(long numWarnings, long numErrors) {
        this.numWarnings = numWarnings;
        this.numErrors = numErrors;
    }

    static AutomationLogStats create(List<AutomationsLogEntry> entries) {
        Map<Severity, Long> numEntriesBySeverity = entries.stream().collect(Collectors.groupingBy(e -> e.severity, Collectors.counting()));
        // A severity that is absent gets no map key, so getOrDefault gives 0, not null; an empty
        // list yields 0 and 0.
        return new AutomationLogStats(numEntriesBySeverity.getOrDefault(Severity.Warn, 0L), numEntriesBySeverity.getOrDefault(Severity.Error, 0L));
    }
}
