/*
 * Parses job logs: each raw line becomes a JobLogLine, parsed at once, so that the base class can
 * filter on its status and message.
 */
package COM.elrolix.utility.logparsers;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class JobLogParser extends BaseLogParser<JobLogLine> {

	public JobLogParser(File logFile, int limit, int offset, Map<String, Boolean> filter, String sortOrder,
			String filterString) throws IOException {
		super(filter, filterString);
	}
	
	@Override
	protected JobLogLine createLogLine(final String line) {
		final JobLogLine jobLogLine = new JobLogLine(line);
		jobLogLine.parseLogLine();
		return jobLogLine;
	}
	
}
