/*
 * Holds one automation log line: its line number, timestamp, severity and message text. The Date
 * passed in is stored and returned as the same object, so a caller's later changes to it show
 * through getTime. The static toInt and fromInt helpers translate Severity to and from small
 * integer codes that do not depend on the enum's declaration order.
 */
package COM.elrolix.fmeserver.api.automation;

import java.util.Date;

public class FMEAutomationLogEntry implements IFMEAutomationLogEntry {
    public FMEAutomationLogEntry(
            long line,
            Date time,
            IFMEAutomationLogEntry.Severity severity,
            String message) {
        line_ = line;
        time_ = time;
        severity_ = severity;
        message_ = message;
    }

    public long getLineNumber() {
        return line_;
    }

    public Date getTime() {
        return time_;
    }

    public IFMEAutomationLogEntry.Severity getSeverity() {
        return severity_;
    }

    public String getMessage() {
        return message_;
    }

    /**
     * These are fixed wire codes (Inform 0, Warn 1, Error 2, LogAction 3), not ordinal(). fromInt is the
     * inverse, so both switches must change together.
     */
    public static int toInt(IFMEAutomationLogEntry.Severity severity) {
        // A null severity makes the switch itself throw NullPointerException before any case is
        // tested.
        switch (severity) {
            case Inform:
                return 0;
            case Warn:
                return 1;
            case Error:
                return 2;
            case LogAction:
                return 3;
        }
        // Reached only by a Severity constant that none of the cases above matches.
        throw new IllegalArgumentException("No severity with given mapping: " +
                                           severity.toString());
    }

    /**
     * Example: toInt(Severity.Warn) gives 1, and fromInt(1) gives back Warn. Any change to either
     * mapping must keep this round trip working for all four codes.
     */
    public static IFMEAutomationLogEntry.Severity fromInt(int i) {
        switch (i) {
            case 0:
                return IFMEAutomationLogEntry.Severity.Inform;
            case 1:
                return IFMEAutomationLogEntry.Severity.Warn;
            case 2:
                return IFMEAutomationLogEntry.Severity.Error;
            case 3:
                return IFMEAutomationLogEntry.Severity.LogAction;
        }
        // Any int outside 0 to 3, such as 4 or -1, is rejected here.
        throw new IllegalArgumentException("No severity with given mapping: " + i);
    }

    private final long line_;
    private final Date time_;
    private final IFMEAutomationLogEntry.Severity severity_;
    private final String message_;
}
