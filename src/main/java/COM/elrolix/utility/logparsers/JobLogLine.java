package COM.elrolix.utility.logparsers;

import COM.elrolix.utility.SafeDateTimeFormatter;

/**
 * A line of a job log: {@code time|elapsed|duration|status|message}. Pipes inside the message are
 * kept. A line with fewer fields, such as the continuation of a long message, is all message.
 */
public class JobLogLine extends BaseLogLine {

	public JobLogLine(String line) {
		super(line);
	}

	@Override
	protected void parseLogLine() {
		String[] fields = rawLine.split("\\|", 5);
		if (fields.length < 5) {
			message = rawLine;
			return;
		}
		time = SafeDateTimeFormatter.logFileFormatter().getDate(fields[0].trim());
		elapsed = emptyToNull(fields[1]);
		duration = emptyToNull(fields[2]);
		status = emptyToNull(fields[3]);
		message = fields[4];
	}

	private static String emptyToNull(String field) {
		String trimmed = field.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}
}
