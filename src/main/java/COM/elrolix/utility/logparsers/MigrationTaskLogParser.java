/*
 * Parses migration task logs by turning each raw line into a MigrationLogLine and parsing it
 * immediately, before the base class fills gaps and applies filters.
 */
package COM.elrolix.utility.logparsers;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class MigrationTaskLogParser extends BaseLogParser<MigrationLogLine> {

	public MigrationTaskLogParser(File logFile, int limit, int offset, Map<String, Boolean> filters, String sortOrder,
			String filterString) throws IOException {
		super(filters, filterString);
	}

	@Override
	protected MigrationLogLine createLogLine(final String line) {
		final MigrationLogLine migrationLogLine = new MigrationLogLine(line);
		migrationLogLine.parseLogLine();
		return migrationLogLine;
	}
}
