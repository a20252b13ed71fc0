/*
 * Builds automation log entries that add event, automation and logging-mode data to a generic log
 * entry. An entry comes either from a logger entry, whose severity is mapped onto the automation
 * severity scale, or from a plain message, which is stamped with the current time and LogAction
 * severity. Both paths end in the full constructor, which stores the fields and adds two header
 * strings naming the automation and the event.
 */
package COM.elrolix.fmeserver.plugin;

import COM.elrolix.fmeserver.api.automation.FMEAutomationLoggingMode;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogEntry;
import COM.elrolix.fmeserver.api.automation.IFMEAutomationLogEntry.Severity;
import COM.elrolix.utility.GenericLogEntry;
import COM.elrolix.utility.ILogger;

import java.util.Date;
import java.util.UUID;

public class AutomationsLogEntry extends GenericLogEntry<IFMEAutomationLogEntry.Severity> {
    final UUID eventId;
    final UUID automationId;
    final String automationName;
    final FMEAutomationLoggingMode loggingMode;

    private AutomationsLogEntry(
            ILogger.LogEntry entry,
            UUID correlationId,
            UUID automationId,
            String automationName,
            FMEAutomationLoggingMode loggingMode
    ) {
        // Maps the logger severity before delegating; the correlation id passed here is stored as
        // the event id.
        this(entry.date, convert(entry.severity), entry.key, entry.message, correlationId, automationId, automationName, loggingMode);
    }

    private AutomationsLogEntry(
            Date date,
            Severity severity,
            Integer key,
            String message,
            UUID eventId,
            UUID automationId,
            String automationName,
            FMEAutomationLoggingMode loggingMode
    ) {
        super(date, severity, key, message);
        this.eventId = eventId;
        this.automationId = automationId;
        this.automationName = automationName;
        this.loggingMode = loggingMode;

        // The first header calls automationId.toString(), so a null automation id throws
        // NullPointerException, while a null event id just gives the header no-event.
        addHeaders(new String[]{
            automationName + " (" + automationId.toString() + ")",
            eventId != null ? "event (" + eventId + ")" : "no-event"
        });
    }

    static AutomationsLogEntry create(
            ILogger.LogEntry entry,
            UUID eventId,
            UUID automationId,
            String automationName,
            FMEAutomationLoggingMode loggingMode
    ) {
        return new AutomationsLogEntry(entry, eventId, automationId, automationName, loggingMode);
    }

    static AutomationsLogEntry create(
            String message,
            UUID eventId,
            UUID automationId,
            String automationName,
            FMEAutomationLoggingMode loggingMode
    ) {
        // Message-only entries have no key and use LogAction severity, so they are never counted
        // as warnings or errors.
        return new AutomationsLogEntry(
                new Date(),
                Severity.LogAction,
                null,
                message,
                eventId,
                automationId,
                automationName,
                loggingMode
        );
    }

    private static Severity convert(ILogger.Severity severity) {
        Severity result;

        // Several logger levels share one target: Stats, Debug and Inform all become Inform, and
        // Fatal becomes Error, so a Fatal entry counts as an error in the stats.
        switch (severity) {
            case Stats, Debug, Inform -> result = Severity.Inform;
            case Warn -> result = Severity.Warn;
            case Error, Fatal -> result = Severity.Error;
            default -> throw new IncompatibleClassChangeError();
        }

        return result;
    }

    boolean isWarningOrError() {
        return severity.equals(Severity.Warn) || severity.equals(Severity.Error);
    }
}
