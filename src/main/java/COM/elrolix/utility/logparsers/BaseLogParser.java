/*
 * Reads a log file line by line and turns each line into a T through createLogLine. The file is
 * read from the end when the sort order is "-time" and from the start otherwise. Each line
 * inherits missing fields from the line before it, is filtered by status and message text, and is
 * kept only if it falls inside the page given by offset and limit. init adds to the list and
 * counters without resetting them.
 */
package COM.elrolix.utility.logparsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang.StringUtils;

public abstract class BaseLogParser<T extends BaseLogLine> {
	
	public interface LogFilters {
		public static final String kKeywordLogErrorFilter = "LOG_ERROR";
		public static final String kKeywordLogWarnFilter = "LOG_WARN";
		public static final String kKeywordLogInformFilter = "LOG_INFORM";
	}
	public interface LogLineStatus {
		public final static String error = "ERROR";
		public final static String fatal = "FATAL";
		public final static String warn = "WARN";
		public final static String inform = "INFORM";
		public final static String stats = "STATS";
	}
    
	protected final List<T> lines = new LinkedList<T>();
    protected long numIncludedLines = 0;        // the number of log lines that pass the filters
    protected long currentLineNum = 0;          // the total number of log lines processed
    /**
     * Counts the matching lines skipped so far before the page begins.
     */
    protected int offsetCount = 0;              // the number used to match offset 
    /**
     * The last line created, whether included or not; it supplies the fallback values.
     */
    protected T previousLine = null;     
    // Filter settings.
    protected final boolean noFilter;
    protected final boolean filterByError;
    protected final boolean filterByWarn;
    protected final boolean filterByInform;
    protected final String filterString;
    
	/**
	 * A filter is on only when its key maps to TRUE; a missing key or a null value counts as off.
	 * When all three are off, lines of every status pass.
	 */
	public BaseLogParser(final Map<String,Boolean> filters, final String filterString) throws IOException {
        this.filterByError = filters.get(LogFilters.kKeywordLogErrorFilter) != null && filters.get(LogFilters.kKeywordLogErrorFilter);
        this.filterByWarn = filters.get(LogFilters.kKeywordLogWarnFilter) != null && filters.get(LogFilters.kKeywordLogWarnFilter);
        this.filterByInform = filters.get(LogFilters.kKeywordLogInformFilter) != null && filters.get(LogFilters.kKeywordLogInformFilter);
        this.noFilter = filterByError == false && filterByWarn == false && filterByInform == false;
        this.filterString = filterString;
	}
	
	public void init(final String sortOrder, final File logFile, final int limit, final int offset) throws IOException {
		// Paging applies only when both values are non-negative; with a limit of -1, every
		// matching line is kept.
		final boolean applyPagination = offset >= 0 && limit >= 0;
        
        // Only the exact value "-time" reads backward; null or any other value reads forward.
        if(StringUtils.isNotEmpty(sortOrder) && sortOrder.equals("-time")) {
        	try (ReversedLinesFileReader reader = ReversedLinesFileReader.builder().setFile(logFile).setCharset(StandardCharsets.UTF_8).get()) {
        		readFile(reader::readLine, limit, offset, applyPagination);
        	}
            // Reading backward counted lines from the end of the file, so the numbers are turned
            // into positions from the start.
            reverseLineNumbers();
        } else {
        	try (InputStream is = new FileInputStream(logFile);
        			InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8);
        			BufferedReader reader = new BufferedReader(isr)) {
        		readFile(reader::readLine, limit, offset, applyPagination);
        	}
        }
	}
    
    public long getNumIncludedLines() {
    	return numIncludedLines;
    }
    
    public Collection<T> getLogLines() {
    	return lines;
    }
    
    protected abstract T createLogLine(String line);
	
    private void readFile(Reader reader, final int limit, final int offset, final boolean applyPagination) throws IOException {
        String line = reader.readLine();
        while (line != null) {
            addLine(line, limit, offset, applyPagination);
            line = reader.readLine();
        }
    }
	
    private void addLine(final String line, final int limit, final int offset, final boolean applyPagination) {
    	// The fill-in runs before previousLine is replaced, so it sees the prior line. Because the
    	// filled line becomes the next fallback, values carry forward over many lines.
    	T logLine = ensureValidLine(createLogLine(line));
        previousLine = logLine;
        currentLineNum++;
        if (includeLine(logLine)) {
            numIncludedLines++;
            // A full page stops storing lines, but matches are still counted in numIncludedLines.
            final boolean paginationLimitReached = applyPagination && lines.size() == limit;
            if (paginationLimitReached) {
                return;
            }
            final boolean offsetIndexReached = offsetCount >= offset && lines.size() != limit;
            // With offset 2 and limit 3, matches 1 and 2 are skipped, matches 3 to 5 are stored,
            // and later matches are only counted.
            if(applyPagination && !offsetIndexReached) {
                offsetCount ++;
                return;
            }
            // The number is the 1-based count of every line read, not only of matching ones.
            logLine.number = currentLineNum;
            lines.add(logLine);
        }
    }
    
    private boolean includeLine(final T line) {
        // check to see if it should be included in the filter
        String status = line.status;
        // A status that is still null after the fill-in is treated as INFORM.
        if (status == null) {
            status = LogLineStatus.inform;
        }
        final boolean errorLine = this.filterByError && (status.equals(LogLineStatus.error) || status.equals(LogLineStatus.fatal));
        final boolean warnLine = this.filterByWarn && status.equals(LogLineStatus.warn);
        // STATS lines pass the inform filter, and FATAL lines pass the error filter.
        final boolean informLine = this.filterByInform && (status.equals(LogLineStatus.inform) || status.equals(LogLineStatus.stats));
        boolean shouldIncludeLine = this.noFilter || errorLine || warnLine || informLine;

        // if a filter string search is defined, use that to filter out lines too
        if(this.filterString != null) {
            // StringUtils returns false for a null message, so such lines drop out whenever a
            // filter string is set.
            shouldIncludeLine = shouldIncludeLine && StringUtils.containsIgnoreCase(line.message, this.filterString);
        }
        return shouldIncludeLine;
    }
    
    private void reverseLineNumbers() {
        // set the line number from the last line read
        for (T line : lines) {
            line.number = currentLineNum - line.number + 1;
        }
    }
    
    private T ensureValidLine(T line) {
        if(previousLine == null) {
            return line;
        }
        // Only these four fields are carried over; the message and number are never inherited.
        line.duration = (line.duration == null ? previousLine.duration : line.duration);
        line.elapsed = (line.elapsed == null ? previousLine.elapsed : line.elapsed);
        line.status = (line.status == null ? previousLine.status : line.status);
        line.time = (line.time == null ? previousLine.time : line.time);   
        return line;
    }
    
    /**
     * Lets readFile take either reader's readLine as a method reference.
     */
    private interface Reader {
        String readLine() throws IOException;
    }
    
}
