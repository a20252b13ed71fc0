package COM.elrolix.utility;

import COM.elrolix.fmeserver.api.FMEWWJDParser;

/**
 * Static access to the WWJD text encoding, in which special characters are written as named
 * macros such as {@code <space>}. Null stays null.
 */
public class WWJDParser {

	private static final FMEWWJDParser parser_ = new FMEWWJDParser();

	private WWJDParser() {
	}

	public static String wwjdEncode(String rawString) {
		return rawString == null ? null : parser_.wwjdEncode(rawString);
	}

	public static String wwjdDecode(String encodedString) {
		return encodedString == null ? null : parser_.wwjdDecode(encodedString);
	}
}
