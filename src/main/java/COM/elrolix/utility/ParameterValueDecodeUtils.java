package COM.elrolix.utility;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the file paths that one published parameter value holds.
 */
public final class ParameterValueDecodeUtils {

	private ParameterValueDecodeUtils() {
	}

	/**
	 * Decodes the parsable text, then splits it into paths. One path with spaces comes in quotes,
	 * {@code "a b"}; several come quoted inside one more pair of quotes, {@code ""a b" "c""}
	 * (a name without spaces may go unquoted there). Any other text is one path as it is.
	 * @return the paths; none for null or blank
	 */
	public static List<String> decodeMultipleFiles(String parameterValue) {
		String value = FMEParsableTextUtil.FMEParsableTextDecode(parameterValue);
		List<String> files = new ArrayList<>();
		if (value == null || value.isBlank())
			return files;
		int n = value.length();
		if (n >= 2 && value.startsWith("\"") && value.endsWith("\"") && value.indexOf('"', 1) == n - 1) {
			files.add(value.substring(1, n - 1));
		} else if (n >= 4 && value.startsWith("\"") && value.endsWith("\"")) {
			int i = 1;
			int end = n - 1;
			while (i < end) {
				if (Character.isWhitespace(value.charAt(i))) {
					i++;
				} else if (value.charAt(i) == '"') {
					int close = value.indexOf('"', i + 1);
					if (close < 0 || close >= end)
						break;
					files.add(value.substring(i + 1, close));
					i = close + 1;
				} else {
					int j = i;
					while (j < end && !Character.isWhitespace(value.charAt(j)))
						j++;
					files.add(value.substring(i, j));
					i = j;
				}
			}
		} else {
			files.add(value);
		}
		return files;
	}
}
