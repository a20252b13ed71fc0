package COM.elrolix.utility.logparsers;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import COM.elrolix.utility.SafeDateTimeFormatter;

/**
 * A line of a migration task log, as MessageLogger writes it:
 * {@code yyyy-MM-dd HH:mm:ss   LEVEL   message}. Other lines, such as stack trace frames, are all
 * message.
 */
public class MigrationLogLine extends BaseLogLine {

	private static final Pattern kLinePattern = Pattern.compile("^(\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}) +([A-Z]+) +(.*)$");

	public MigrationLogLine(String line) {
		super(line);
	}

	@Override
	protected void parseLogLine() {
		Matcher m = kLinePattern.matcher(rawLine);
		if (!m.matches()) {
			message = rawLine;
			return;
		}
		time = SafeDateTimeFormatter.logFileFormatter().getDate(m.group(1));
		status = m.group(2);
		message = m.group(3);
	}
}
