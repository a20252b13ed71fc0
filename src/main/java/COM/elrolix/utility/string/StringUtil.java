package COM.elrolix.utility.string;

/**
 * String helpers.
 */
public class StringUtil {

	private StringUtil() {
	}

	public static String join(String separator, Iterable<? extends CharSequence> parts) {
		return String.join(separator, parts);
	}

	public static String join(char separator, String... parts) {
		return String.join(String.valueOf(separator), parts);
	}

	/** Removes the leading characters that occur in {@code chars}: "((a)" with "(" gives "a)". */
	public static String lstrip(String s, String chars) {
		int start = 0;
		while (start < s.length() && chars.indexOf(s.charAt(start)) >= 0)
			start++;
		return s.substring(start);
	}

	/** Removes the trailing characters that occur in {@code chars}: "(a))" with ")" gives "(a". */
	public static String rstrip(String s, String chars) {
		int end = s.length();
		while (end > 0 && chars.indexOf(s.charAt(end - 1)) >= 0)
			end--;
		return s.substring(0, end);
	}
}
