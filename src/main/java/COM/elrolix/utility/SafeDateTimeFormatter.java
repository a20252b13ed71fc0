package COM.elrolix.utility;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats and parses dates with one pattern, locale and time zone. Unlike SimpleDateFormat it may
 * be shared between threads.
 */
public class SafeDateTimeFormatter {

	/** The server's default form, with milliseconds and the UTC offset. */
	private static final String kDefaultPattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	private static final String kLogFilePattern = "yyyy-MM-dd HH:mm:ss";

	private final DateTimeFormatter formatter_;

	/** The default form in the default locale and time zone. */
	public SafeDateTimeFormatter() {
		this(Locale.getDefault(), TimeZone.getDefault());
	}

	/** The pattern in the default locale and time zone. */
	public SafeDateTimeFormatter(String pattern) {
		this(pattern, Locale.getDefault(), TimeZone.getDefault());
	}

	public SafeDateTimeFormatter(Locale locale, TimeZone timeZone) {
		this(kDefaultPattern, locale, timeZone);
	}

	public SafeDateTimeFormatter(String pattern, Locale locale, TimeZone timeZone) {
		formatter_ = DateTimeFormatter.ofPattern(pattern, locale).withZone(timeZone.toZoneId());
	}

	/** The formatter for time stamps in log files. */
	public static SafeDateTimeFormatter logFileFormatter() {
		return new SafeDateTimeFormatter(kLogFilePattern, Locale.ENGLISH, TimeZone.getDefault());
	}

	/** The current time in the default form. */
	public static String currentDateTime() {
		return new SafeDateTimeFormatter(Locale.ENGLISH, TimeZone.getDefault()).getDateTime(new Date());
	}

	/** The ID of the server's time zone, such as "Europe/Berlin". */
	public static String currentTimeZone() {
		return TimeZone.getDefault().getID();
	}

	/** Formats the date; null gives null. */
	public String getDateTime(Date date) {
		return date == null ? null : formatter_.format(date.toInstant());
	}

	/** Parses the text; null or text not in this pattern gives null. */
	public Date getDate(String dateTime) {
		if (dateTime == null)
			return null;
		try {
			return Date.from(Instant.from(formatter_.parse(dateTime)));
		} catch (DateTimeException e) {
			return null;
		}
	}
}
