package COM.elrolix.utility.ds;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import COM.elrolix.utility.SafeDateTimeFormatter;

/**
 * A date that prints itself in a given format, and the date conversions of the API's messages.
 */
public class FormattedDate extends Date {

	private static final long serialVersionUID = 1L;
	private static final SafeDateTimeFormatter kFormatter = new SafeDateTimeFormatter(Locale.ENGLISH, TimeZone.getDefault());

	private final transient DateFormat format_;

	private FormattedDate(DateFormat format, Date date) {
		super(date.getTime());
		format_ = format;
	}

	/** Returns the date such that toString uses the format; null stays null. */
	public static Date wrap(DateFormat format, Date date) {
		return date == null ? null : new FormattedDate(format, date);
	}

	@Override
	public String toString() {
		if (format_ == null)
			return super.toString();
		synchronized (format_) {
			return format_.format(this);
		}
	}

	/** Formats in the server's default form; null gives "". */
	public static String formatDate(Date date) {
		return date == null ? "" : kFormatter.getDateTime(date);
	}

	/** Formats a date sent out of the server, such as a message's time. */
	public static String formatDateOutput(Date date) {
		return formatDate(date);
	}

	/** Parses the server's default form; null, empty or another form gives null. */
	public static Date parseDateValue(String value) {
		return value == null || value.isEmpty() ? null : kFormatter.getDate(value);
	}

	/**
	 * Parses a date given from outside: the default form, ISO 8601 with or without an offset
	 * (without one, local time), "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd". Null, empty or another
	 * form gives null.
	 */
	public static Date parseDateInput(String value) {
		if (value == null || value.trim().isEmpty())
			return null;
		String text = value.trim();
		Date date = parseDateValue(text);
		if (date != null)
			return date;
		ZoneId zone = ZoneId.systemDefault();
		try {
			return Date.from(OffsetDateTime.parse(text).toInstant());
		} catch (DateTimeParseException e) {
			// try the next form
		}
		try {
			return Date.from(LocalDateTime.parse(text.replace(' ', 'T')).atZone(zone).toInstant());
		} catch (DateTimeParseException e) {
			// try the next form
		}
		try {
			return Date.from(LocalDate.parse(text, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay(zone).toInstant());
		} catch (DateTimeParseException e) {
			return null;
		}
	}

	/**
	 * Turns a PHP/MySQL style date format such as "%b %d, %Y - %H:%i:%s %P" into a DateFormat.
	 * Unknown codes and other text are kept as literal text.
	 */
	public static DateFormat createPHPFormat(String phpFormat) {
		StringBuilder pattern = new StringBuilder();
		for (int i = 0; i < phpFormat.length(); i++) {
			char c = phpFormat.charAt(i);
			String code = null;
			if (c == '%' && i + 1 < phpFormat.length()) {
				code = phpCode(phpFormat.charAt(i + 1));
				if (code != null)
					i++;
			}
			if (code != null)
				pattern.append(code);
			else if (c == '\'')
				pattern.append("''");
			else if (Character.isLetter(c))
				pattern.append('\'').append(c).append('\'');
			else
				pattern.append(c);
		}
		return new SimpleDateFormat(pattern.toString());
	}

	private static String phpCode(char code) {
		switch (code) {
		case 'a': return "EEE";
		case 'W': return "EEEE";
		case 'b': return "MMM";
		case 'M': return "MMMM";
		case 'c': return "M";
		case 'm': return "MM";
		case 'd': return "dd";
		case 'e': return "d";
		case 'j': return "DDD";
		case 'y': return "yy";
		case 'Y': return "yyyy";
		case 'H': return "HH";
		case 'k': return "H";
		case 'h': case 'I': return "hh";
		case 'l': return "h";
		case 'i': return "mm";
		case 's': case 'S': return "ss";
		case 'p': case 'P': return "a";
		case '%': return "%";
		default: return null;
		}
	}
}
