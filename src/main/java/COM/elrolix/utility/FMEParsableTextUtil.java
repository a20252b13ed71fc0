package COM.elrolix.utility;

/**
 * FME parsable text writes special characters as named macros, such as {@code <opencurly>} for
 * '{'; it uses the WWJD macros. Null stays null.
 */
public class FMEParsableTextUtil {

	private FMEParsableTextUtil() {
	}

	public static String FMEParsableTextEncode(String text) {
		return WWJDParser.wwjdEncode(text);
	}

	public static String FMEParsableTextDecode(String text) {
		return WWJDParser.wwjdDecode(text);
	}
}
