package COM.elrolix.utility;

/**
 * Turns error codes of outside services into the plug-ins' rejection codes.
 */
public final class SafeErrorHandlingUtil {

	private SafeErrorHandlingUtil() {
	}

	/**
	 * "ERROR_" and the code in upper case with its words split by "_": "NotFound" gives
	 * "ERROR_NOT_FOUND", "InvalidClientTokenId" gives "ERROR_INVALID_CLIENT_TOKEN_ID". A code
	 * that is null or has no letter or digit gives "ERROR_UNKNOWN".
	 */
	public static String convertToRejectionCode(String errorCode) {
		String words = errorCode == null ? "" : errorCode
				.replaceAll("([a-z0-9])([A-Z])", "$1_$2")
				.replaceAll("[^A-Za-z0-9]+", "_")
				.replaceAll("^_+|_+$", "");
		return "ERROR_" + (words.isEmpty() ? "UNKNOWN" : words.toUpperCase(java.util.Locale.ENGLISH));
	}
}
