package COM.elrolix.utility;

/**
 * String helpers.
 */
public final class StringProcessor {

	private StringProcessor() {
	}

	/** The items' texts joined by the separator; "" for null. */
	public static String join(Object[] items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; items != null && i < items.length; i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(items[i]);
		}
		return sb.toString();
	}
}
