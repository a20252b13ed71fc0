package COM.elrolix.utility;

import java.util.Date;

/**
 * A logger that writes messages looked up by their key in a message bundle.
 */
public interface ILogger {

	/** The level of a log entry. */
	enum Severity { Stats, Debug, Inform, Warn, Error, Fatal }

	/** One message as it was logged. */
	class LogEntry {
		public final Date date;
		public final Severity severity;
		/** The message key, or null for a message logged as plain text. */
		public final Integer key;
		public final String message;

		public LogEntry(Date date, Severity severity, Integer key, String message) {
			this.date = date;
			this.severity = severity;
			this.key = key;
			this.message = message;
		}
	}

	LogEntry inform(int msgKey, Object... parms);

	LogEntry warn(int msgKey, Object... parms);

	LogEntry warn(String msg);

	LogEntry error(int msgKey, Object... parms);

	/** Returns the message for the key with the parameters filled in. */
	String getMessage(int msgKey, Object... parms);
}
