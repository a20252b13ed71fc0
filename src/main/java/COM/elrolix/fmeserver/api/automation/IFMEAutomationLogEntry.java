package COM.elrolix.fmeserver.api.automation;

import java.util.Date;

/**
 * Represents a single event in an automation log.
 */
public interface IFMEAutomationLogEntry {
    /**
     * FMEAutomationManager.getAutomationLog sends these constant names as text, so renaming one
     * changes the values in the request.
     */
    public enum Severity {
        Inform,
        Warn,
        Error,
        /** A message that an automation action writes itself. */
        LogAction;
    }

    /**
     * Gets the line number in the log of this log entry.
     */
    public long getLineNumber();

    /**
     * Gets the time at which this log entry was created.
     */
    public Date getTime();

    /**
     * Gets the severity of this log entry.
     */
    public Severity getSeverity();

    /**
     * Gets the log message.
     */
    public String getMessage();
}
