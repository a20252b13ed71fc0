/*
 * Holds one raw log line and the fields that a subclass's parseLogLine fills; the parser may later
 * fill null fields from earlier lines.
 */
package COM.elrolix.utility.logparsers;

import java.util.Date;

public abstract class BaseLogLine {
	public long number;
	public Date time = null;
	public String status = null;
	public String message = null;
	public String elapsed = null;
	public String duration = null;
	public String rawLine;
	public BaseLogLine(String line) {
		rawLine = line;
	}
	protected abstract void parseLogLine();
}
