package COM.elrolix.utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * One log message with a severity of the caller's kind, and headers that say what it belongs to.
 */
public class GenericLogEntry<S> {

	public final Date date;
	public final S severity;
	/** The message key, or null for a message logged as plain text. */
	public final Integer key;
	public final String message;
	private final List<String> headers_ = new ArrayList<>();

	public GenericLogEntry(Date date, S severity, Integer key, String message) {
		this.date = date;
		this.severity = severity;
		this.key = key;
		this.message = message;
	}

	protected void addHeaders(String[] headers) {
		headers_.addAll(Arrays.asList(headers));
	}

	public List<String> getHeaders() {
		return headers_;
	}

	/** "[header] ... key : message". */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (String header : headers_)
			sb.append('[').append(header).append("] ");
		return sb.append(MessageLogger.createMessageWithKey(key, message)).toString();
	}
}
