package COM.elrolix.utility.packages;

/**
 * Compares package versions by semantic versioning precedence: "major.minor.patch", then an
 * optional "-pre.release" that ranks below the plain version, then "+build" that is ignored.
 */
public final class SemVer {

	private SemVer() {
	}

	/**
	 * @return below zero, zero or above zero as version a ranks below, equal to or above b;
	 *         for example "1.10.0" ranks above "1.9.2", and "2.0.0-beta" below "2.0.0"
	 */
	public static int compareAsStrings(String a, String b) {
		String[] partsA = stripBuild(a).split("-", 2);
		String[] partsB = stripBuild(b).split("-", 2);
		int result = compareIdentifiers(partsA[0].split("\\."), partsB[0].split("\\."), true);
		if (result != 0)
			return result;
		if (partsA.length == 1 || partsB.length == 1)
			return partsB.length - partsA.length;
		return compareIdentifiers(partsA[1].split("\\."), partsB[1].split("\\."), false);
	}

	private static String stripBuild(String version) {
		int plus = version.indexOf('+');
		return (plus < 0 ? version : version.substring(0, plus)).trim();
	}

	/**
	 * Numeric identifiers compare by value and rank below text ones. Missing core parts count as
	 * 0; a shorter pre-release list ranks below a longer one that it starts.
	 */
	private static int compareIdentifiers(String[] a, String[] b, boolean core) {
		int n = Math.max(a.length, b.length);
		for (int i = 0; i < n; i++) {
			if (!core && (i >= a.length || i >= b.length))
				return a.length - b.length;
			String x = i < a.length ? a[i] : "0";
			String y = i < b.length ? b[i] : "0";
			boolean numX = x.matches("\\d+");
			boolean numY = y.matches("\\d+");
			int result;
			if (numX && numY)
				result = new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y));
			else if (numX != numY)
				result = numX ? -1 : 1;
			else
				result = x.compareTo(y);
			if (result != 0)
				return result;
		}
		return 0;
	}
}
