package COM.elrolix.utility.string;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of values in one string, separated by spaces. A value that is empty or holds whitespace
 * or a quote is put in double quotes, with each quote inside doubled: [a, b c, say "hi"] gives
 * {@code a "b c" "say ""hi"""}.
 */
public final class QuoteDelimitedFormat {

	private QuoteDelimitedFormat() {
	}

	public static String encode(Collection<? extends CharSequence> values) {
		StringBuilder sb = new StringBuilder();
		for (CharSequence value : values) {
			if (sb.length() > 0)
				sb.append(' ');
			String s = value.toString();
			if (s.isEmpty() || s.chars().anyMatch(c -> c == '"' || Character.isWhitespace(c)))
				sb.append('"').append(s.replace("\"", "\"\"")).append('"');
			else
				sb.append(s);
		}
		return sb.toString();
	}

	/** The values of the string; none for null or blank. An unclosed quote runs to the end. */
	public static Collection<CharSequence> decodeList(String encoded) {
		List<CharSequence> values = new ArrayList<>();
		int n = encoded == null ? 0 : encoded.length();
		int i = 0;
		while (i < n) {
			if (Character.isWhitespace(encoded.charAt(i))) {
				i++;
				continue;
			}
			StringBuilder value = new StringBuilder();
			if (encoded.charAt(i) == '"') {
				for (i++; i < n; i++) {
					char c = encoded.charAt(i);
					if (c == '"') {
						if (i + 1 < n && encoded.charAt(i + 1) == '"')
							i++;
						else {
							i++;
							break;
						}
					}
					value.append(c);
				}
			} else {
				for (; i < n && !Character.isWhitespace(encoded.charAt(i)); i++)
					value.append(encoded.charAt(i));
			}
			values.add(value.toString());
		}
		return values;
	}

	/**
	 * A single value: the text of one quoted value, or the string as it is when it is not one
	 * quoted value.
	 */
	public static String decode(String encoded) {
		if (encoded == null)
			return null;
		String s = encoded.trim();
		if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"'
				&& s.substring(1, s.length() - 1).replace("\"\"", "").indexOf('"') < 0)
			return s.substring(1, s.length() - 1).replace("\"\"", "\"");
		return encoded;
	}
}
