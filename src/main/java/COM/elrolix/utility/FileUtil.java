package COM.elrolix.utility;

/**
 * File name helpers.
 */
public final class FileUtil {

	private FileUtil() {
	}

	/**
	 * Removes the characters that a file name may not hold on common file systems: control
	 * characters and \ / : * ? " < > |. For example "a/b:c" gives "abc".
	 */
	public static String stripIllegalFilenameCharacters(String name) {
		return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "");
	}
}
